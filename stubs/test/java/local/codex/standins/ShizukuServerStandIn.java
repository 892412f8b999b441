/*
 * Stand-in for the Shizuku server (a privileged host service, not rebuilt): the binder the served
 * Shizuku API talks to, handed in through Shizuku.onBinderReceived. It answers version, uid and
 * the permission check, asks the "user" (permissionAnswer) on a permission request, and on
 * bindUserService creates the user service in this same process, which it marks as running as
 * the shell user, as Shizuku's own process would.
 */
package local.codex.standins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import org.robolectric.shadows.ShadowProcess;

import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuServerStandIn extends IShizukuService.Stub {
    private static final int SHELL = 2000;
    private final Context context;
    private IShizukuApplication application;
    private IBinder userService;
    /** Whether this app holds the permission, and what the user answers when asked. */
    public volatile boolean granted;
    public volatile boolean permissionAnswer;
    public volatile int requests;

    public ShizukuServerStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        // This is always the shell uid here, while a Shizuku server started as root answers 0.
        return SHELL;
    }

    @Override
    public int checkPermission(String permission) {
        return context.checkPermission(permission, 0, SHELL);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args)
            throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION,
                ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION,
                ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) {
        requests++;
        // The user answers the server's dialog later, so the result comes from another thread.
        new Thread(() -> {
            granted = permissionAnswer;
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted);
            try {
                application.dispatchRequestPermissionResult(requestCode, reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }, "ShizukuPermissionDialog").start();
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args)
            throws RemoteException {
        if (!granted) throw new SecurityException("Permission denied");
        // One instance serves every later call whatever component, tag or version the arguments
        // name, and it lives in the caller's process, where Shizuku gives a user service its own
        // process. Setting the uid changes what the whole test process reports as its uid.
        if (userService == null) {
            ComponentName component =
                    args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
            try {
                userService = (IBinder) Class.forName(component.getClassName())
                        .getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            ShadowProcess.setUid(SHELL);
        }
        connection.connected(userService);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        // The service's destroy() ends its process; here that would be the test's, so it stays.
        return 0;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        // This and the other throwing methods below are not served here, where the Shizuku server
        // answers them.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        return "u:r:shell:s0";
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid,
            int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
