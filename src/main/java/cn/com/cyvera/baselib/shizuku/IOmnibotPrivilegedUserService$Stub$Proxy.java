package cn.com.cyvera.baselib.shizuku;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the binder interface; asInterface fills mRemote, and every call goes through it.
 */
public final class IOmnibotPrivilegedUserService$Stub$Proxy implements IOmnibotPrivilegedUserService {
    public IBinder mRemote;

    @Override
    public final IBinder asBinder() {
        return this.mRemote;
    }

    @Override
    public final void cancel(String taskId) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The token has to match the descriptor the stub enforces, or the remote side rejects
            // the call.
            data.writeInterfaceToken("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
            data.writeString(taskId);
            // one-way call, no reply expected
            this.mRemote.transact(3, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final void destroy() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
            this.mRemote.transact(IOmnibotPrivilegedUserService$Stub.TRANSACTION_destroy, data, reply, 0);
            // This rethrows any exception the service wrote into the reply.
            reply.readException();
        } catch (RemoteException e) {
            // destroy() declares no checked exception, so a dead or failed binder surfaces
            // unchecked here.
            throw new RuntimeException(e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final String execute(String shellCommand) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
            data.writeString(shellCommand);
            this.mRemote.transact(2, data, reply, 0);
            // This must run before readString, because the service writes the exception header
            // first.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
