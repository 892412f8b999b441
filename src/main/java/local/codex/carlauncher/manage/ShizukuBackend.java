/*
 * Runs management commands in ManagementUserService through a Shizuku user-service binder. connect
 * posts the bind to the main thread, and the calling thread waits on a one-count latch for the
 * connection callback. It then checks that the remote uid is root or shell. execute forwards the
 * operation, package and user over the bridge and parses the JSON reply. close marks the backend
 * closed, drops the bridge and unbinds on the main thread; a connection that arrives after close
 * is unbound again.
 */
package local.codex.carlauncher.manage;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;

/** 通过 Shizuku / Sui 以 shell 或 root 身份执行管理命令。*/
public final class ShizukuBackend implements ManagementBackend {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Counted down by the connection callback, or by a failed bind, so the wait ends early in both
     * cases.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * The same args object is used to bind and to unbind.
     */
    private final Shizuku.UserServiceArgs args;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after close is not kept and triggers another unbind.
            if (!closed) bridge = IManagementBridge.Stub.asInterface(service);
            else close();
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once disconnected, execute throws IOException until a new backend is connected.
            bridge = null;
        }
    };
    private volatile IManagementBridge bridge;
    private volatile boolean closed;

    private ShizukuBackend(Context context) {
        args = new Shizuku.UserServiceArgs(new ComponentName(
                context, ManagementUserService.class))
                .daemon(false).debuggable(false).processNameSuffix("app_management")
                .version(1);
    }

    /**
     * Below API 23, and for pre-v11 Shizuku servers, this reports not running.
     */
    public static boolean running() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activeRunning();
    }

    private static boolean activeRunning() {
        try {
            return Shizuku.pingBinder() && !Shizuku.isPreV11();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean granted() {
        try {
            return running() && Shizuku.checkSelfPermission()
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 在主线程绑定用户服务，调用线程最多等待 6 秒。*/
    public static ShizukuBackend connect(Context context) throws Exception {
        // Null rather than an exception, so ManagementAccess moves on to the next backend.
        if (!granted()) return null;
        ShizukuBackend client = new ShizukuBackend(context);
        // The bind runs on the main looper while this thread waits, so connect has to be called
        // off the main thread or it will time out.
        client.main.post(() -> {
            try {
                Shizuku.bindUserService(client.args, client.connection);
            } catch (RuntimeException e) {
                client.connected.countDown();
            }
        });
        try {
            // Fails on a 6-second timeout, a failed bind, or a connection that arrived after
            // close.
            if (!client.connected.await(6, TimeUnit.SECONDS) || client.bridge == null) {
                throw new IOException("系统授权服务没有响应");
            }
            int uid = client.bridge.uid();
            if (uid != 0 && uid != 2000) {
                throw new SecurityException("系统授权身份无效");
            }
            return client;
        } catch (Exception e) {
            // Any failure, including a wrong uid, unbinds before the exception is passed on.
            client.close();
            throw e;
        }
    }

    @Override
    public String name() {
        return "Shizuku / Sui 授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        // A local copy, so a disconnect during the call cannot set it to null halfway through.
        IManagementBridge source = bridge;
        if (source == null || closed) throw new IOException("授权服务已断开");
        JSONObject result = new JSONObject(source.execute(
                command.operation, command.packageName, command.user));
        // getInt throws if exit is missing; optString gives an empty string if output is missing.
        return new CommandResult(result.getInt("exit"), result.optString("output"));
    }

    @Override
    public void close() {
        // Marked closed before the unbind runs, so a late onServiceConnected unbinds instead of
        // storing the bridge.
        closed = true;
        bridge = null;
        main.post(() -> {
            try {
                Shizuku.unbindUserService(args, connection, true);
            } catch (RuntimeException ignored) {
            }
        });
    }
}
