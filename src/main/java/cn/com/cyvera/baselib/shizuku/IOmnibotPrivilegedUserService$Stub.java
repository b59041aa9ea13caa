package cn.com.cyvera.baselib.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IOmnibotPrivilegedUserService$Stub extends Binder implements IOmnibotPrivilegedUserService {
    static final int TRANSACTION_cancel = 3;
    /**
     * This is still inside the 1..16777215 range checked in onTransact, so destroy calls have
     * their interface token enforced too.
     */
    static final int TRANSACTION_destroy = 16777115;
    static final int TRANSACTION_execute = 2;

    public static IOmnibotPrivilegedUserService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder from this same process gives back the real object, so no proxy or parceling is
        // used.
        IInterface localInterface = binder.queryLocalInterface("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
        if (localInterface instanceof IOmnibotPrivilegedUserService) {
            return (IOmnibotPrivilegedUserService) localInterface;
        }
        IOmnibotPrivilegedUserService$Stub$Proxy proxy = new IOmnibotPrivilegedUserService$Stub$Proxy();
        proxy.mRemote = binder;
        return proxy;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 are system transactions, which carry no interface token.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
        }
        if (code == 2) {
            String result = execute(data.readString());
            reply.writeNoException();
            reply.writeString(result);
        } else if (code == 3) {
            // cancel is one-way, so nothing is written to reply.
            cancel(data.readString());
        } else {
            if (code != TRANSACTION_destroy) {
                // Unknown codes go to Binder, which handles system transactions or returns false.
                return super.onTransact(code, data, reply, flags);
            }
            destroy();
            reply.writeNoException();
        }
        return true;
    }
}
