/*
 * Defines a Binder IPC contract for a service with three calls: one sends a command string and
 * returns the reply string, one cancels by a task id, and one tears the service down. A caller
 * turns an IBinder into this interface through Stub.asInterface. That gives the local object when
 * the service is in the same process, and otherwise a Proxy. The Proxy writes the interface token
 * and arguments into a Parcel and transacts by code. On the service side, Stub.onTransact checks
 * the token, reads the arguments in the same order and dispatches to the implementation.
 */
package cn.com.cyvera.baselib.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOmnibotPrivilegedUserService extends IInterface {
    void cancel(String taskId) throws RemoteException;

    void destroy();

    String execute(String command) throws RemoteException;

    abstract class Stub extends Binder implements IOmnibotPrivilegedUserService {
        static final int TRANSACTION_cancel = 3;
        /**
         * This code lies inside the range checked in onTransact, so destroy calls have their
         * interface token enforced like the others.
         */
        static final int TRANSACTION_destroy = 16777115;
        static final int TRANSACTION_execute = 2;

        public static IOmnibotPrivilegedUserService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The descriptor must match the token written by Proxy and enforced in onTransact. A
            // same-process binder registered under it is returned directly, with no parceling.
            IInterface localInterface = binder.queryLocalInterface("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
            if (localInterface instanceof IOmnibotPrivilegedUserService) {
                return (IOmnibotPrivilegedUserService) localInterface;
            }
            // mRemote is assigned after construction, and every Proxy method transacts through it,
            // so it must be set before any call.
            Proxy proxy = new Proxy();
            proxy.mRemote = binder;
            return proxy;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the user call range skip the token check and reach Binder's default
            // handling below.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
            }
            if (code == 2) {
                String result = execute(data.readString());
                // The no-exception header is written before the result because Proxy.execute calls
                // readException before readString.
                reply.writeNoException();
                reply.writeString(result);
            } else if (code == 3) {
                // No reply is written because Proxy.cancel transacts with a null reply parcel.
                cancel(data.readString());
            } else {
                // Any code other than the three known ones goes to Binder's default onTransact.
                if (code != TRANSACTION_destroy) {
                    return super.onTransact(code, data, reply, flags);
                }
                destroy();
                reply.writeNoException();
            }
            return true;
        }

        public static final class Proxy implements IOmnibotPrivilegedUserService {
            public IBinder mRemote;

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public final void cancel(String taskId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
                    data.writeString(taskId);
                    // one-way call, no reply expected
                    this.mRemote.transact(3, data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public final void destroy() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("cn.com.cyvera.baselib.shizuku.IOmnibotPrivilegedUserService");
                    this.mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    reply.readException();
                } catch (RemoteException e) {
                    // destroy declares no RemoteException, so a transport failure surfaces
                    // unchecked.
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
                    // Flag 0 makes the call synchronous, so it blocks until the service has
                    // written its reply.
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
