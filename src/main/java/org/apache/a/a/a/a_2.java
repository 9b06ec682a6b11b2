package org.apache.a.a.a;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link OutputStream} implementation that does nothing.
 */
public class a_2 extends OutputStream {

    /** Singleton instance, which can be shared. */
    public static final a_2 a = new a_2();

    /**
     * Does nothing.
     * 
     * @param b the data to be written (ignored)
     */
    @Override
    public void write(byte[] b) throws IOException {
        // no-op
    }
    
    /**
     * Does nothing.
     * 
     * @param b the data to be written (ignored)
     */
    @Override
    public void write(int b) {
        // no-op
    }

    /**
     * Does nothing.
     * 
     * @param b the data to be written (ignored)
     * @param off The start offset (ignored)
     * @param len The number of bytes to write (ignored)
     */
    @Override
    public void write(byte[] b, int off, int len) {
        // no-op
    }
}
