package tiny.lib.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client of a remote service process that is started on demand.
 */
public abstract class RemoteServiceClient {

    public abstract int getRemoteVersion(IInterface remote);

    protected abstract IInterface toInterface(IBinder service);

    /**
     * Returns the live interface, or null when there is none.
     */
    protected abstract IInterface createInterface();

    protected abstract Class<?> getRemoteClass();

    /**
     * Starts the remote; returns 0 on success.
     */
    protected abstract int initShell();

    protected abstract String getServiceName();

    protected abstract int getMinVersion();

    /**
     * Returns the live interface, starting the remote when there is none. A remote older than
     * getMinVersion() is refused.
     */
    public synchronized IInterface getInterface() throws RemoteException {
        IInterface remote = createInterface();
        if ((remote == null) && (initShell() == 0))
            remote = createInterface();
        if (remote == null)
            throw new RemoteException(getServiceName() + ": remote not started");
        if (getRemoteVersion(remote) < getMinVersion())
            throw new RemoteException(getServiceName() + ": remote version below " + getMinVersion());
        return remote;
    }
}
