/*
 * Runs management commands through the first executable su in a fixed list of paths, passing the
 * shell text after -c with a 20 second limit.
 */
package local.codex.carlauncher.manage;

import java.io.File;
import java.util.Arrays;

/** 通过 su 以 root 身份执行管理命令。 */
final class RootBackend implements ManagementBackend {
    private static final String[] SU = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su", "/debug_ramdisk/su"};

    static boolean installed() {
        return su() != null;
    }

    private static String su() {
        // The list is searched on every call, so a su added or removed later is noticed; order
        // decides only when several paths exist.
        for (String path : SU) if (new File(path).canExecute()) return path;
        return null;
    }

    /** Asks su once: only an answer as uid 0 counts. */
    boolean ready() throws Exception {
        CommandResult result = run("id");
        // A zero exit is not enough: output such as uid=1000(system) with exit 0 still gives
        // false.
        return result.succeeded() && result.output.contains("uid=0(");
    }

    @Override
    public String name() {
        return "Root 授权";
    }

    @Override
    public CommandResult execute(ManagementCommand command) throws Exception {
        return run(command.shell());
    }

    private CommandResult run(String shell) throws Exception {
        String su = su();
        if (su == null) throw new IllegalStateException("未找到 su");
        return ProcessCommands.run(Arrays.asList(su, "-c", shell), 20);
    }

    @Override
    public void close() {
    }
}
