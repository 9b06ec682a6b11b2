/*
 * Holds reply strings plus an optional binary stream; FAILED is one shared instance, empty unless
 * something modifies it.
 */
package fennevio.apps.switchme.profile;

import java.io.InputStream;
import java.util.ArrayList;

public class StreamList extends ArrayList<String>
{
	public static final StreamList FAILED = new StreamList();

	private InputStream stream;

	public InputStream getStream()
	{
		return stream;
	}

	public void setStream(InputStream stream)
	{
		this.stream = stream;
	}
}
