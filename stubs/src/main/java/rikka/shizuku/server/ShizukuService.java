/*
 * Stand-in for the Shizuku server, a program of the device (the privileged process the Shizuku app
 * starts over adb or root) that can't run here. start(context, "root" | "shell") hands its binder to
 * the app's ShizukuProvider as the server does, then answers the served Shizuku API as uid 0 or 2000
 * with the app's permission granted. Each user service the app binds is made by instantiating the
 * named class in this process, so its commands run on this machine as the current user. stop() is the
 * server going away.
 */
package rikka.shizuku.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;

public class ShizukuService extends IShizukuService.Stub {
    private static ShizukuService running;

    private final Context context;
    private final int uid;
    private final Map<String, IBinder> userServices = new HashMap<>();
    private final List<IShizukuServiceConnection> connections = new ArrayList<>();

    private ShizukuService(Context context, int uid) {
        this.context = context;
        this.uid = uid;
    }

    public static synchronized void start(Context context, String mode) {
        stop();
        running = new ShizukuService(context.getApplicationContext(), "root".equals(mode) ? 0 : 2000);
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(running));
        context.getContentResolver().call(
                Uri.parse("content://" + context.getPackageName() + ".shizuku"), "sendBinder", null, extras);
    }

    public static synchronized void stop() {
        if (running == null) return;
        for (IShizukuServiceConnection connection : running.connections) {
            try {
                connection.died();
            } catch (RemoteException ignored) {
            }
        }
        running = null;
        // What the client's death recipient does when the server's binder dies.
        Shizuku.onBinderReceived(null, null);
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", uid);
        reply.putInt("shizuku:attach-reply-version", getVersion());
        reply.putString("shizuku:attach-reply-secontext", getSELinuxContext());
        reply.putBoolean("shizuku:attach-reply-permission-granted", true);
        reply.putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false);
        application.bindApplication(reply);
    }

    @Override
    public synchronized int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        IBinder service = userServices.get(component.getClassName());
        if (service == null) {
            try {
                service = (IBinder) Class.forName(component.getClassName(), true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start user service " + component, e);
            }
            userServices.put(component.getClassName(), service);
        }
        connections.add(connection);
        connection.connected(service);
        return 0;
    }

    @Override
    public synchronized int removeUserService(IShizukuServiceConnection connection, Bundle options) {
        connections.remove(connection);
        return 0;
    }

    @Override
    public int getVersion() {
        return 13;
    }

    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public int checkPermission(String permission) {
        return 0;
    }

    @Override
    public String getSELinuxContext() {
        return uid == 0 ? "u:r:su:s0" : "u:r:shell:s0";
    }

    @Override
    public boolean checkSelfPermission() {
        return true;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void requestPermission(int requestCode) {
    }

    @Override
    public void exit() {
        stop();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException("not provided by this stand-in");
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
