/*
 * Describes one of seven fixed package-management operations for an Android user and turns it into
 * an argument list or a single-quoted shell string. All checks happen in the constructor: the
 * operation must be in 0..6, the user in 0..999, and DISABLE through RESTORE need a package name
 * that matches the pattern. arguments and shell depend on those checks.
 */
package local.codex.carlauncher.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 只允许预定义的包管理操作，并校验包名格式。*/
public final class ManagementCommand {
    /**
     * The constructor's range checks depend on this order: PROBE through CAPABILITIES are
     * contiguous, and DISABLE through RESTORE are the ones that need a package.
     */
    public static final int PROBE = 0;
    public static final int DISABLE = 1;
    public static final int ENABLE = 2;
    public static final int REMOVE = 3;
    public static final int RESTORE = 4;
    public static final int INSTALLED = 5;
    public static final int CAPABILITIES = 6;

    public final int operation;
    public final String packageName;
    public final int user;

    public ManagementCommand(int operation, String packageName, int user) {
        if (operation < PROBE || operation > CAPABILITIES || user < 0 || user > 999) {
            throw new IllegalArgumentException("Invalid operation");
        }
        // At least two dot-separated parts, the first starting with a letter: "com.example.app"
        // passes, "app" and "1com.x" fail.
        if (operation >= DISABLE && operation <= RESTORE
                && (packageName == null || !packageName.matches(
                "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))) {
            throw new IllegalArgumentException("Invalid package name");
        }
        this.operation = operation;
        this.packageName = packageName;
        this.user = user;
    }

    public List<String> arguments() {
        if (operation == PROBE) {
            return Arrays.asList("/system/bin/id");
        }
        if (operation == CAPABILITIES) {
            return Arrays.asList("/system/bin/cmd", "package", "help");
        }
        List<String> args = new ArrayList<>();
        // Example for user 10: /system/bin/cmd package install-existing --user 10 com.example.app.
        if (operation == RESTORE) {
            args.addAll(Arrays.asList(
                    "/system/bin/cmd", "package", "install-existing", "--user", "" + user,
                    packageName));
            return args;
        }
        // Example REMOVE for user 0: /system/bin/pm uninstall -k --user 0 com.example.app.
        args.add("/system/bin/pm");
        switch (operation) {
            case DISABLE:
                args.add("disable-user");
                break;
            case ENABLE:
                args.add("enable");
                break;
            case REMOVE:
                // -k 保留应用数据。
                args.addAll(Arrays.asList("uninstall", "-k"));
                break;
            case INSTALLED:
                args.addAll(Arrays.asList("list", "packages"));
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation");
        }
        args.addAll(Arrays.asList("--user", "" + user));
        // INSTALLED lists all packages for the user, so no package name is appended.
        if (operation != INSTALLED) args.add(packageName);
        return args;
    }

    public String shell() {
        StringBuilder value = new StringBuilder();
        for (String arg : arguments()) {
            if (value.length() != 0) value.append(' ');
            // Each argument is single-quoted and each embedded ' becomes '\'' (close, escaped
            // quote, reopen), so a'b turns into 'a'\''b'.
            value.append('\'').append(arg.replace("'", "'\\''")).append('\'');
        }
        return value.toString();
    }
}
