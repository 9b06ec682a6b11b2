/*
 * Presents a socket session as an IBinder that speaks a protocol of Java modified-UTF strings. A
 * ping sends "ping" and expects "OK". exec sends "exec" and its parameters, then either an end
 * marker or a length-prefixed binary payload. It then collects reply strings until an end or
 * binary marker. The standard binder methods are inert, so only these calls carry traffic.
 */
package fennevio.apps.switchme.profile;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import fennevio.apps.switchme.ipc.CommandHandler.LimitedInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;

import tiny.lib.log.Logger;
import tiny.lib.misc.ipc.SocketServer.Session;

class ShellBinder implements IBinder, IInterface
{
	private Session session;
	private final DataInputStream input;
	private final DataOutputStream output;

	public ShellBinder(Session session)
	{
		this.session = session;
		output = new DataOutputStream(session.socket.getOutputStream());
		input = new DataInputStream(session.socket.getInputStream());
	}

	@Override
	public synchronized boolean pingBinder()
	{
		// Any I/O failure, or any reply other than "OK", counts as not alive; each call is a full
		// round trip over the socket.
		try
		{
			output.writeUTF("ping");
			output.flush();
			return (input.readUTF().equals("OK"));
		} catch (Exception ex)
		{
		}
		return false;
	}

	@Override
	public synchronized boolean isBinderAlive()
	{
		return pingBinder();
	}

	public synchronized StreamList exec(String... params) throws RemoteException
	{
		return execWithStream(null, 0, params);
	}

	/**
	 * Synchronized together with ping, so a request and its reply never interleave with another
	 * call on the shared streams. A parameter longer than 65535 encoded bytes makes writeUTF
	 * throw, which surfaces as a RemoteException.
	 */
	public synchronized StreamList execWithStream(InputStream stream, long length, String... params) throws RemoteException
	{
		try
		{
			output.writeUTF("exec");
			for (String sz : params)
			{
				output.writeUTF(sz);
			}

			// A null stream or a length of 0 sends no payload, only the end marker.
			if (stream != null && length != 0)
			{
				output.writeUTF("%BINARY%");
				output.writeLong(length);
				org.apache.commons.io.IOUtils.copy(stream, output);
				output.flush();
			} else
			{
				output.writeUTF("%END%");
				output.flush();
			}

			StreamList responses = new StreamList();
			while (true)
			{
				String sz = input.readUTF();
				if ("%END%".equals(sz))
				{
					break;
				} else if ("%BINARY%".equals(sz))
				{
					// The reply stream reads from the socket input, capped at the announced
					// length, and it ends the reply; any strings already read stay in the list.
					long streamLength = input.readLong();
					Logger.log("SMService", "Got binary data of %s bytes", streamLength);

					LimitedInputStream limStream = new LimitedInputStream(streamLength, input);
					Logger.log("SMService", "Got stream: %s", limStream);

					responses.setStream(limStream);
					break;
				}
				responses.add(sz);
			}
			return responses;
		} catch (Exception ex)
		{
			// Every failure is logged and rethrown as a bare RemoteException, so callers never
			// receive a partial list.
			Logger.logException("SMService", ex);
		}
		throw new RemoteException();
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	public void dump(FileDescriptor fd, String[] args) throws RemoteException
	{

	}

	@Override
	public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException
	{

	}

	// Hidden in the SDK, abstract in the platform's IBinder.
	public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
			android.os.ShellCallback callback, android.os.ResultReceiver resultReceiver) throws RemoteException
	{

	}

	@Override
	public String getInterfaceDescriptor() throws RemoteException
	{
		return null;
	}

	@Override
	public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException
	{

	}

	@Override
	public IInterface queryLocalInterface(String descriptor)
	{
		return null;
	}

	@Override
	public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		return false;
	}

	@Override
	public boolean unlinkToDeath(DeathRecipient recipient, int flags)
	{
		return false;
	}
}
