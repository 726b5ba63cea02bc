/*
 * Turns a binder into a typed local interface: codes in the call range have their interface token
 * checked and then reach the subclass's three-argument onTransact, and other codes go to Binder's
 * own handling.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** A local binder for one interface: each call, once its interface token checks out, reaches onTransact(code, data, reply). */
public abstract class StubBase extends Binder implements IInterface {

    // code names the subclass's call site; every stub checks and dispatches the same way.
    public StubBase(String descriptor, int code) {
        // Registers this object for the descriptor, so a caller in the same process gets it back
        // from queryLocalInterface without going through a parcel. The code argument is not
        // stored.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes past the call range are the system's own (ping, dump, interface query).
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // enforceInterface throws SecurityException when the caller wrote a different token, so
        // such calls never reach the subclass.
        data.enforceInterface(getInterfaceDescriptor());
        return onTransact(code, data, reply);
    }

    public abstract boolean onTransact(int code, Parcel data, Parcel reply);
}
