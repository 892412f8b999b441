/*
 * Finds a privileged way to run package-management commands by trying Shizuku, then a local
 * wireless-debugging ADB connection, then root, and keeps the first one that works. Detection and
 * command execution both run on one worker thread. Each sets busy on the caller's thread before
 * queuing work and clears it in a callback posted back to the main thread, which is also where
 * backend, canRestore and the status text are updated. Every status string goes through update,
 * which forwards it to the caller's consumer and keeps it as detail for description. When a
 * Shizuku grant arrives through the permission hook, detection runs again. close removes the hook,
 * closes the backend and stops the worker.
 */
package local.codex.carlauncher.manage;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** 依次尝试 Shizuku、本机无线调试与 root，建立一个可用的管理授权。 */
public final class ManagementAccess implements AutoCloseable {
    private final Context context;
    private final Consumer<String> status;
    /**
     * Worker results are posted here so that busy, backend, canRestore and status changes happen
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a detection and a command never run at the same time on the worker.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AutoCloseable permissionHook;
    /**
     * Null means no usable authorization; ready, description and execute all check it.
     */
    private volatile ManagementBackend backend;
    private volatile boolean closed;
    /**
     * Stays true from the point work is queued until its main-thread callback runs; while true,
     * detect and execute refuse new work.
     */
    private boolean busy;
    /**
     * True only when the selected backend's package help output mentions install-existing on API
     * 24 or later; REMOVE and RESTORE depend on it.
     */
    private boolean canRestore;
    /**
     * Weak so a finished Activity is not kept alive; read after detection to launch CompatHelper.
     */
    private WeakReference<Activity> pendingActivity;
    private String detail = "未启用高级管理，只开放普通应用卸载";

    public ManagementAccess(Context context, Consumer<String> status) {
        this.context = context.getApplicationContext();
        this.status = status;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Registered only on API 23 and later, where ShizukuBackend.running can be true; a
            // grant reruns detection with prompts allowed but without compat setup.
            permissionHook = ShizukuPermissionHook.register(granted -> {
                if (closed) return;
                if (granted) detect(true, false);
                else update("未获得系统授权，普通应用仍可卸载");
            });
        }
    }

    public boolean ready() {
        return backend != null && !closed;
    }

    public boolean busy() {
        return busy;
    }

    public boolean canRestore() {
        return ready() && canRestore;
    }

    public String description() {
        return ready() ? "高级管理已启用 · " + backend.name() : detail;
    }

    /**
     * Silent check: no consent prompt, no compat setup, and root is tried only if it has succeeded
     * before.
     */
    public void probe() {
        detect(false, false);
    }

    public void activate(Activity activity) {
        // Stored before the early return, so a detection already running can still use the newest
        // Activity.
        pendingActivity = new WeakReference<>(activity);
        if (busy || closed || ready()) return;
        // If Shizuku is running but not granted, only the permission request is made; the hook
        // reruns detect when the user answers.
        if (ShizukuBackend.running() && !ShizukuBackend.granted()) {
            try {
                ShizukuPermissionHook.request();
                update("请在系统授权弹窗中允许应用管理");
                return;
            } catch (RuntimeException ignored) {
                // 请求失败时继续尝试其他授权方式。
            }
        }
        detect(true, true);
    }

    public void helperReturned(boolean enabled) {
        // Prompts are allowed but setup is not, so CompatHelper is not launched a second time.
        detect(true, false);
    }

    private void detect(boolean allowPrompt, boolean allowSetup) {
        // A second call while a detection or command is running is dropped, not queued.
        if (closed || busy) return;
        busy = true;
        update("正在检查可用的无线授权方式…");
        worker.execute(() -> {
            ManagementBackend found = null;
            // Kept as the message unless local ADB reports NeedsConsent.
            String failure = "此系统暂无可用无线授权方式，只开放普通应用卸载";
            try {
                // connect returns null when Shizuku is not granted; exceptions are ignored so
                // local ADB is tried next.
                found = ShizukuBackend.connect(context);
            } catch (Exception ignored) {
            }
            if (found == null) {
                LocalAdbBackend local = null;
                try {
                    local = LocalAdbBackend.connect(context, allowPrompt);
                    CommandResult probe = local.execute(
                            new ManagementCommand(ManagementCommand.PROBE, null, user()));
                    // Accepted only when id shows shell (uid 2000) or root (uid 0); for example
                    // output starting "uid=2000(shell)" matches, an app uid does not, and the
                    // connection is then closed.
                    if (probe.succeeded() && (probe.output.contains("uid=2000(")
                            || probe.output.contains("uid=0("))) {
                        found = local;
                    } else {
                        local.close();
                    }
                } catch (Exception e) {
                    if (local != null) local.close();
                    if (e instanceof LocalAdbBackend.NeedsConsent) {
                        // When prompting was allowed the backend's own message is shown; during a
                        // silent probe a hint to tap enable is shown instead.
                        failure = allowPrompt ? e.getMessage()
                                : "已检测到无线调试，点击启用预装管理完成授权";
                    }
                }
            }
            // True only for an activate call with nothing found and an eligible helper; it also
            // skips the root attempt so the helper is launched instead.
            boolean compatReady = found == null && allowPrompt && allowSetup
                    && CompatHelper.eligible(context);
            // Root is tried on interactive calls, or on silent ones only when root_used records an
            // earlier success.
            if (found == null && !compatReady && RootBackend.installed()
                    && (allowPrompt || context.getSharedPreferences(
                    "management", Context.MODE_PRIVATE).getBoolean("root_used", false))) {
                try {
                    RootBackend root = new RootBackend();
                    if (root.ready()) {
                        found = root;
                        try {
                            // Records the success so that later silent probes may use root again.
                            context.getSharedPreferences("management", Context.MODE_PRIVATE)
                                    .edit().putBoolean("root_used", true).apply();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            ManagementBackend selected = found;
            String finalFailure = failure;
            // An array so the posted lambda can read a value assigned inside the try block.
            boolean[] restoreReady = new boolean[1];
            if (selected != null) {
                try {
                    // install-existing is only checked on API 24 or later; if the capability
                    // command throws, the whole backend is discarded.
                    restoreReady[0] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            && selected.execute(new ManagementCommand(
                            ManagementCommand.CAPABILITIES, null, user()))
                            .output.contains("install-existing");
                } catch (Exception e) {
                    selected.close();
                    selected = null;
                    restoreReady[0] = false;
                }
            }
            ManagementBackend result = selected;
            main.post(() -> {
                busy = false;
                // close ran while the worker was busy, so a newly found backend is closed at once
                // instead of being kept.
                if (closed) {
                    if (result != null) result.close();
                    return;
                }
                // The previous backend is closed before it is replaced.
                if (backend != null) backend.close();
                backend = result;
                canRestore = restoreReady[0];
                if (compatReady && result == null) {
                    Activity activity = pendingActivity == null
                            ? null : pendingActivity.get();
                    // If the Activity is gone, nothing is launched and the status text is left
                    // unchanged.
                    if (activity == null || activity.isFinishing()) return;
                    try {
                        CompatHelper.launch(activity);
                        update("按系统提示安装或启用授权组件，然后允许调试连接");
                    } catch (Exception e) {
                        update("授权组件暂不可用：" + e.getMessage());
                    }
                    return;
                }
                update(result != null ? "高级管理已启用 · " + result.name() : finalFailure);
            });
        });
    }

    public void execute(int operation, String packageName,
                        Consumer<CommandResult> callback) {
        // Captured once, so a later backend change does not affect this command; checks failing
        // before busy is set call back at once with exit -1.
        ManagementBackend current = backend;
        if (current == null || busy || closed) {
            callback.accept(new CommandResult(-1, "尚未取得可用授权"));
            return;
        }
        // REMOVE is "uninstall -k", allowed only when install-existing can restore the package
        // later.
        if ((operation == ManagementCommand.REMOVE || operation == ManagementCommand.RESTORE)
                && !canRestore()) {
            callback.accept(new CommandResult(-1, "此系统没有可确认的恢复接口，请使用停用功能"));
            return;
        }
        if (PackageProtection.protectedName(packageName, context.getPackageName())) {
            callback.accept(new CommandResult(-1, "受保护组件不可修改"));
            return;
        }
        ManagementCommand command =
                new ManagementCommand(operation, packageName, user());
        busy = true;
        update("正在执行，请稍候…");
        worker.execute(() -> {
            CommandResult result;
            boolean healthy;
            try {
                result = current.execute(command);
                healthy = true;
            } catch (Exception e) {
                // Any exception is treated as a lost connection, and that backend is closed.
                result = new CommandResult(-1, "授权连接已断开，请重新启用。" + e.getMessage());
                current.close();
                healthy = false;
            }
            CommandResult finalResult = result;
            boolean finalHealthy = healthy;
            main.post(() -> {
                busy = false;
                if (closed) return;
                // Cleared only if the backend was not replaced while the command ran.
                if (!finalHealthy && backend == current) backend = null;
                callback.accept(finalResult);
                update(finalHealthy ? description() : "授权连接已断开，请重新启用");
            });
        });
    }

    public static int user() {
        // Android user id from the uid, e.g. 1010123 / 100000 = 10 and 10123 / 100000 = 0.
        return android.os.Process.myUid() / 100000;
    }

    private void update(String value) {
        detail = value;
        status.accept(value);
    }

    @Override
    public void close() {
        // Set first so the hook callback and pending main-thread callbacks see it and stop.
        closed = true;
        try {
            if (permissionHook != null) ResourceCloser.close(permissionHook);
        } catch (Exception ignored) {
        }
        if (backend != null) backend.close();
        backend = null;
        // Interrupts the running task and drops queued ones; a callback that is still posted
        // closes its backend because closed is true.
        worker.shutdownNow();
    }
}
