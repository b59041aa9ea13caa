package cn.com.cyvera.baselib.shizuku;

import android.os.IInterface;
import android.os.RemoteException;

public interface IOmnibotPrivilegedUserService extends IInterface {
    void cancel(String taskId) throws RemoteException;

    /**
     * Declared without RemoteException, so the proxy turns transport failures into
     * RuntimeException.
     */
    void destroy();

    String execute(String command) throws RemoteException;
}
