/*
 * Base class for the receiving side of a binder interface. It registers itself under a descriptor,
 * and it checks the interface token on user transaction codes before passing them to
 * dispatchTransaction for subclasses to handle. By default dispatchTransaction returns false,
 * which marks the code as unknown.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above the last user transaction code are handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the caller's token differs from this
            // descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // A system code that Binder does not handle still reaches dispatchTransaction, without a
        // token check.
        return dispatchTransaction(code, data, reply, flags);
    }
}
