package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public class b_2 {

    public static final String b;

    static {
        // line separator exactly as PrintWriter writes it
        StringBuilderWriter buf = new StringBuilderWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        b = buf.toString();
        out.close();
    }

    /**
     * The platform file separator character.
     */
    public static final char a = File.separatorChar;

    public static int a(final InputStream input, final OutputStream output)
            throws IOException {
        final long count = b(input, output);
        // A count over Integer.MAX_VALUE returns -1 even though every byte was copied. b gives the
        // full long count.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }


    public static long b(final InputStream input, final OutputStream output)
            throws IOException {
        // Each call allocates a fresh 4096-byte buffer.
        return a(input, output, new byte[4096]);
    }


    public static long a(final InputStream input, final OutputStream output,
                                 final byte[] buffer)
            throws IOException {
        long count = 0;
        int n = 0;
        // Copies until end of stream. Neither stream is flushed or closed here.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
