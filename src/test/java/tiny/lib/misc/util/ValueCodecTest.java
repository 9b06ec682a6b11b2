/*
 * Tests ValueCodec's text form of byte arrays. Bytes with newlines must encode to one line with no
 * CR, LF or '=', and decode back unchanged. An empty array encodes as "=", and input that is not
 * valid Base64 decodes to null.
 */
package tiny.lib.misc.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueCodecTest {
    @Test
    public void bytesWithNewlinesRoundTripOnOneLine() {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // Every third byte, starting at 0, is '\n'. Others keep the low eight bits of i, for
            // example i=4 gives 4 and i=200 gives -56.
            data[i] = (byte) (i % 3 == 0 ? '\n' : i);
        }
        String text = ValueCodec.encode(data, false);
        assertFalse(text.contains("\n") || text.contains("\r") || text.contains("="));
        assertArrayEquals(data, ValueCodec.decode(text));

        byte[] name = "Work\r\nHome".getBytes(UTF_8);
        assertArrayEquals(name, ValueCodec.decode(ValueCodec.encode(name, true)));
    }

    @Test
    public void emptyValueIsEqualsSign() {
        assertEquals("=", ValueCodec.encode(new byte[0], false));
        assertArrayEquals(new byte[0], ValueCodec.decode("="));
        assertNull(ValueCodec.decode("not base64!"));
    }
}
