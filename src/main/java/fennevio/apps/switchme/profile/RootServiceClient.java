/*
 * A process-wide client that drives a root-side command service. initShell opens an su shell,
 * starts the service there through RemoteServiceBuilder and wraps the resulting process entry in a
 * ShellBinder kept in remote, which connectRemote hands out while it is alive. Each public
 * operation builds a flat argument vector of words, with free-text values encoded by encodeValue,
 * and sends it through execute or executeWithStream, which check the "OK" status on the first
 * reply line. Replies that describe profiles or properties are walked with ProfileCursor and
 * parsed by parseProfileStream into Profile, StorageUsage or ProfileProps objects.
 */
package fennevio.apps.switchme.profile;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import fennevio.apps.switchme.ipc.CommandHandler;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tiny.lib.misc.App;
import tiny.lib.misc.shell.ProcessTable;
import tiny.lib.misc.shell.RootSession;
import tiny.lib.misc.util.StringUtils;
import tiny.lib.misc.util.ValueCodec;
import tiny.lib.remote.RemoteServiceBuilder;
import tiny.lib.remote.RemoteServiceClient;

public class RootServiceClient extends RemoteServiceClient {
	private final static Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Set by initShell; connectRemote returns it only while the binder is alive and answers a
	 * ping, and otherwise returns null.
	 */
	protected ShellBinder remote;

	/**
	 * Process-table entry of the service started by initShell, from which remote is built.
	 */
	private ProcessTable.Entry session;

	@Override
	public int getRemoteVersion(IInterface remote) {
		return getCompatVersion((ShellBinder) remote);
	}

	@Override
	protected IInterface toInterface(IBinder service) {
		return asInterface(service);
	}

	@Override
	protected IInterface createInterface() {
		return connectRemote();
	}

	public static RootServiceClient getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Null or empty input, a codec exception, or an empty encoding all turn into "=", which
	 * decodeValue maps back to "", so the remote side always receives a non-empty token;
	 * encodeValue("") gives "=".
	 */
	private static String encodeValue(String val) {
		String result = null;
		if (!StringUtils.isEmpty(val))
			try {
				result = ValueCodec.encode(toBytes(val), false);
			} catch (Exception e) {
				result = null;
			}
		if (StringUtils.isEmpty(result))
			result = "=";
		return result;

	}

	/**
	 * Uses the platform default charset; the fallback encodes as UTF-8 and keeps the first
	 * s.length() bytes.
	 */
	private static byte[] toBytes(String s) {
		try {
			return s.getBytes();
		} catch (Exception e) {
			ByteBuffer bbuf = UTF_8.encode(s);
			byte[] arr = new byte[s.length()];
			bbuf.get(arr, 0, s.length());
			return arr;
		}
	}

	/**
	 * Reverses encodeValue: null, "=" and an undecodable value all give "". The bytes are read as
	 * UTF-8 first, then with the platform charset, then copied one byte per char.
	 */
	private static String decodeValue(String val) {
		if (val == null)
			return "";
		if ("=".equals(val))
			return "";

		byte[] encData = ValueCodec.decode(val);
		if (encData == null)
			return "";

		try {
			return new String(encData, UTF_8);
		} catch (Throwable err) {
			// fall back to the platform charset below
		}

		try {
			return new String(encData);
		} catch (Exception e) {
			// fall back to a plain byte-to-char copy below
		}

		char[] chars = new char[encData.length];
		for (int i = 0; i < encData.length; i++)
			chars[i] = (char) encData[i];
		return String.valueOf(chars);
	}

	public List<Profile> listProfiles() throws RemoteException {
		// One reply holds several records in a row; each readProfile call stops at the next
		// "PROFILE:" header, so the loop collects one Profile per header.
		StreamList lines = execute("profile", "list", "details");
		// A failed command returns StreamList.FAILED rather than null; that list is empty, so its
		// cursor yields no profile and the result is an empty list.
		if (lines == null)
			return Collections.emptyList();
		else {
			List<Profile> profiles = new ArrayList<>();
			ProfileCursor<String> cur = new ProfileCursor<>(lines);
			Profile p;
			while ((p = readProfile(cur)) != null)
				profiles.add(p);

			return profiles;
		}
	}

	public boolean isCompatible() throws RemoteException {
		StreamList data = execute("system", "compat");
		// Only success matters here; the reply content is ignored.
		return data != StreamList.FAILED;
	}

	public boolean isInitialized() throws RemoteException {
		StreamList result = execute("system", "inited");
		// The OK prefix is already stripped by execute, so a reply of "OK:1" arrives as "1" and
		// counts as initialized.
		return (result != null) && (result.get(0).startsWith("1"));
	}

	/**
	 * Initializes the system, then saves the active profile's settings as a new admin profile with
	 * this name. Returns null if the active profile cannot be read or the save fails.
	 */
	public Profile newProfile(String name) throws RemoteException {
		// The reply to init is not checked; a failure shows up as a null active profile below.
		execute("system", "init");
		Profile profile = getActiveProfile();
		if (profile == null)
			return null;
		profile.name = name;
		profile.created = System.currentTimeMillis();
		profile.lastSwitched = System.currentTimeMillis();
		profile.admin = true;

		return saveProfile(profile) ? profile : null;
	}

	public boolean removeProfile(Profile profile) throws RemoteException {
		return execute("profile", "remove", profile.getId()) != StreamList.FAILED;
	}

	public boolean switchProfile(Profile p, boolean isHot)
			throws RemoteException {
		List<String> cmd = new ArrayList<>();
		cmd.add("profile");
		cmd.add("switch");
		cmd.add(p.getId());
		if (isHot)
			cmd.add("hot");

		// The switch time is sent as an encoded key/value pair, in the same form saveProfile uses.
		cmd.add("last_switched");
		cmd.add(encodeValue(Long.toString(System.currentTimeMillis())));

		// The reply carries two status lines; the last one tells whether the switch went through.
		StreamList result = execute(cmd.toArray(new String[cmd.size()]));
		return result != StreamList.FAILED && !result.get(result.size() - 1).startsWith("ERR");
	}

	public boolean putProfileFile(Profile p, String relPath, InputStream in,
			long fileSize) throws RemoteException {
		// The file body is streamed to the service, and fileSize tells it how many bytes to
		// expect.
		StreamList result = executeWithStream(in, fileSize, "profile",
				"put_profile_file", p.getId(), relPath);
		return result != StreamList.FAILED;
	}

	public InputStream getProfileFile(Profile p, String relPath)
			throws RemoteException {
		// The file content comes back as the reply's stream rather than as lines.
		return execute("profile", "get_profile_file", p.getId(), relPath)
				.getStream();
	}

	public StorageUsage readProfileDetails(Profile profile)
			throws RemoteException {
		StreamList result = execute("profile", "info", profile.getId(),
				"verbose");
		if (result == null)
			return null;
		else {
			ProfileCursor<String> cur = new ProfileCursor<>(result);
			return parseDetails(cur);
		}
	}

	/**
	 * Non-global parsing, so lines before the first "PROFILE:" header are skipped; with no header
	 * the result is null.
	 */
	private StorageUsage parseDetails(ProfileCursor<String> cur) {
		StorageUsage profile = new StorageUsage();

		if (parseProfileStream(profile, cur, false))
			return profile;
		else
			return null;
	}

	/**
	 * Two round trips: the first line of "profile active" is the id, then "profile info" for that
	 * id is parsed.
	 */
	public Profile getActiveProfile() throws RemoteException {
		StreamList result = execute("profile", "active");
		if (result == null)
			return null;

		String id = result.get(0).trim();
		if (StringUtils.isEmpty(id))
			return null;
		else {
			StreamList profileStream = execute("profile", "info", id);
			if (profileStream == null)
				return null;
			else {
				ProfileCursor<String> cur = new ProfileCursor<>(profileStream);
				return readProfile(cur);
			}
		}
	}

	public boolean saveProfile(Profile profile) throws RemoteException {
		// toArray yields alternating key and value entries; only the odd indexes (values) are
		// encoded. For ["name","Work","admin","1"] the keys go out plain and "Work" and "1" are
		// encoded.
		String[] profileData = profile.toArray();

		for (int i = 1; i < profileData.length; i += 2)
			profileData[i] = encodeValue(profileData[i]);

		List<String> cmd = new ArrayList<>();
		cmd.add("profile");
		cmd.add("set");
		cmd.add(profile.getId());
		Collections.addAll(cmd, profileData);

		return execute(cmd.toArray(new String[cmd.size()])) != StreamList.FAILED;
	}

	public ProfileProps loadSystemProps() throws RemoteException {
		StreamList result = execute("system", "props");
		// Global mode accepts properties without a "PROFILE:" header, so the parser's false return
		// is ignored and props is returned even with no header.
		if (result == StreamList.FAILED)
			return null;
		else {
			ProfileProps props = new ProfileProps();
			parseProfileStream(props,
					new ProfileCursor<String>(result), true);
			return props;
		}
	}

	public boolean setSystemProps(KeyValue props) throws RemoteException {
		// Same key/value layout as saveProfile, but with no profile id in the command.
		String[] propsData = props.toArray();

		for (int i = 1; i < propsData.length; i += 2)
			propsData[i] = encodeValue(propsData[i]);

		List<String> cmd = new ArrayList<>();
		cmd.add("system");
		cmd.add("set");
		for (String s : propsData)
			cmd.add(s);

		return execute(cmd.toArray(new String[cmd.size()])) != StreamList.FAILED;
	}

	public Profile createProfile(String name, boolean createClone,
			boolean adminProfile, Profile cloneFrom) throws RemoteException {
		// The command reads "profile create", then "clone <id>" or "none", then encoded admin,
		// created and name pairs; cloneFrom is read only when createClone is true.
		List<String> cmd = new ArrayList<>();
		cmd.add("profile");
		cmd.add("create");
		if (createClone) {
			cmd.add("clone");
			cmd.add(cloneFrom.getId());
		} else
			cmd.add("none");

		cmd.add("admin");
		// The admin flag goes out as the encoded text "1" or "0".
		cmd.add(encodeValue(Long.toString(adminProfile ? 1 : 0)));

		cmd.add("created");
		cmd.add(encodeValue(Long.toString(System.currentTimeMillis())));

		cmd.add("name");
		cmd.add(encodeValue(name));

		List<String> reply = execute(cmd.toArray(new String[cmd.size()]));
		if ((reply == null) || (reply.isEmpty()))
			return null;
		else {
			// The first reply line carries the new profile's id, which is then re-read with
			// "profile info".
			String id = reply.get(0).trim();
			if (StringUtils.isEmpty(id))
				return null;
			else {
				StreamList profileStream = execute("profile", "info", id);
				if (profileStream == null)
					return null;
				else {
					ProfileCursor<String> cur = new ProfileCursor<>(profileStream);
					return readProfile(cur);
				}
			}
		}
	}

	public void uninitialize() throws RemoteException {
		execute("system", "uninit");
	}

	/**
	 * A reply whose first line starts with "OK" is returned with that prefix and one following ':'
	 * removed, so "OK:42" becomes "42". Any other reply yields the shared, empty StreamList.FAILED,
	 * which callers test for.
	 */
	public StreamList execute(String... cmd) throws RemoteException {
		StreamList result = ((ShellBinder) getInterface()).exec(cmd);
		String col = result.get(0);
		if (col.startsWith("OK")) {
			// Drops "OK" and then one optional colon: "OK:42" becomes "42", and a bare "OK"
			// becomes "".
			col = col.substring(2);
			result.set(0, col.startsWith(":") ? col.substring(1) : col);

			return result;
		} else
			return StreamList.FAILED;
	}

	public StreamList executeWithStream(InputStream in, long inSize,
			String... cmd) throws RemoteException {
		// Same status handling as execute, with the input stream and its size passed to the
		// service.
		StreamList result = ((ShellBinder) getInterface()).execWithStream(in,
				inSize, cmd);
		String col = result.get(0);
		if (col.startsWith("OK")) {
			col = col.substring(2);
			result.set(0, col.startsWith(":") ? col.substring(1) : col);

			return result;
		} else
			return StreamList.FAILED;
	}

	private Profile readProfile(ProfileCursor<String> cur) {
		Profile profile = new Profile();
		if (parseProfileStream(profile, cur, false))
			return profile;
		else
			return null;
	}

	/**
	 * Fills props from one record. "PROFILE:<id>" sets id and opens the record; "PROP:k=v" lines
	 * have their value decoded; any other "k:v" line is stored raw. Outside global mode, lines
	 * before the header are ignored. Returns whether a header was seen.
	 */
	private boolean parseProfileStream(KeyValue props,
			ProfileCursor<String> cur, boolean globalMode) {
		if ((cur == null) || (!cur.hasNext()))
			return false;
		if (props == null)
			return false;
		boolean found = false;
		while (cur.hasNext()) {
			String line = cur.next();
			if (StringUtils.isEmpty(line))
				continue;

			if (line.startsWith("PROFILE:")) {
				if (!found)
					props.set("id",
							line.substring("PROFILE:".length()));
				else {
					// Steps back so that the next call starts on this second header.
					cur.previous();
					break;
				}

				found = true;
				continue;
			}
			if (line.startsWith("PROP:")) {
				if (!globalMode)
					if (!found)
						continue;

				line = line.substring("PROP:".length());

				int dlm = line.indexOf('=');
				// Lines with no '=' or with an empty key, such as "PROP:=x", are skipped.
				if (dlm < 1)
					continue;

				String k = line.substring(0, dlm);
				props.set(k, decodeValue(line.substring(dlm + 1)));

				continue;
			}

			if ((!globalMode) && (!found))
				continue;

			int dlm = line.indexOf(':');
			if (dlm < 1)
				continue;

			String k = line.substring(0, dlm);
			// A line like "size:1024" stores "1024" under "size" without decoding.
			props.set(k, line.substring(dlm + 1));
		}

		return found;
	}

	/**
	 * Forward cursor over a list whose size is fixed at construction; previous is meant to be
	 * called only after next, to undo one step.
	 */
	static class ProfileCursor<T> {
		private List<T> items;
		private int position;
		private int size;

		public ProfileCursor(List<T> list) {
			if (list == null)
				throw new NullPointerException();
			this.items = list;
			this.position = 0;
			this.size = items.size();
		}

		public boolean hasNext() {
			return (position < size);
		}

		public T next() {
			return items.get(position++);
		}

		public T previous() {
			return items.get(--position);
		}
	}

	protected ShellBinder asInterface(IBinder service) {
		return (ShellBinder) service;
	}

	@Override
	protected Class<?> getRemoteClass() {
		return CommandHandler.class;
	}

	protected ShellBinder connectRemote() {
		return ((remote != null) && (remote.isBinderAlive()) && (remote
				.pingBinder())) ? asInterface(remote) : null;
	}

	@Override
	protected int initShell() {
		try {
			// Opens the root shell by running "su -c sh".
			RootSession sess = RootSession.create(false, "su", "-c", "sh");
			RemoteServiceBuilder builder = new RemoteServiceBuilder();

			session = builder
					.setRemoteClass(getRemoteClass())
					.setFilter(new RemoteServiceBuilder.Filter() {
						@Override
						public boolean accept(ProcessTable.Entry info) {
							// Only processes flagged neither daemon nor system are accepted.
							if (info.daemon)
								return false;

							if (info.system)
								return false;

							return true;
						}
					}).start(sess, App.getContext());
			remote = new ShellBinder(session);

			// 0 means the service started and remote is set; any exception gives -1 and leaves
			// remote unchanged.
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public int getCompatVersion(ShellBinder remote) {
		return 1;
	}

	public boolean isSupported() {
		return true;
	}

	@Override
	protected String getServiceName() {
		return "switchme";
	}

	@Override
	protected int getMinVersion() {
		return 1;
	}

	/**
	 * Holder class, so the instance is created on the first getInstance call under the JVM's
	 * class-initialization guarantee.
	 */
	private static class InstanceHolder {
		private static RootServiceClient INSTANCE = new RootServiceClient();
	}
}
