/*
 * Objects that can be filled one key/value pair at a time and flattened into a string array; the
 * nested class holds a single pair and returns it as a two-element array.
 */
package fennevio.apps.switchme.profile;

public interface KeyValue
{
	public void set(String key, String value);

	public String[] toArray();

	public static class KeyValueImpl implements KeyValue
	{
		private String key;
		private String value;

		public KeyValueImpl(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public void set(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public String[] toArray()
		{
			return new String[] { key, value };
		}
	}
}
