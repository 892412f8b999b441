/*
 * Decides from the package name alone whether a package must never be changed, and builds a reason
 * text for the user. reason returns an empty string when removal is allowed. The checks run on
 * both sides: ManagementAccess.execute and ManagementUserService.execute call protectedName.
 */
package local.codex.carlauncher.manage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** 按包名识别系统、车机底层与授权组件，这些组件不允许修改。 */
public final class PackageProtection {
    /**
     * Exact, case-sensitive names; the substring rules below cover whole families.
     */
    private static final Set<String> CRITICAL = new HashSet<>(Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.shell",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.android.bluetooth",
            "com.hcn.bluetoothservice",
            "com.autochips.bluetooth",
            "moe.shizuku.privileged.api",
            "com.android.launcher3"));

    public static boolean protectedName(String packageName, String ownPackage) {
        // A null name counts as protected, as do the caller's own package and any name under
        // local.codex.carhome.
        if (packageName == null || packageName.equals(ownPackage)
                || packageName.startsWith("local.codex.carhome")
                || CRITICAL.contains(packageName)) {
            return true;
        }
        // Lowercased with Locale.ROOT so the checks ignore case: "com.vendor.CanBus.svc" contains
        // ".canbus". The checks are plain substrings, so ".audio" also matches ".audioplayer".
        String name = packageName.toLowerCase(Locale.ROOT);
        return name.startsWith("com.android.providers.")
                || name.contains(".mcu")
                || name.contains(".canbus")
                || name.contains(".autocan")
                || name.contains(".revers")
                || name.contains(".camera")
                || name.contains(".autosetting")
                || name.contains(".audio")
                || name.contains(".inputmethod");
    }
    /**
     * Checks run in order and the first match wins; uids below 10000 belong to the system and not
     * to normal apps.
     */
    public static String reason(String packageName, String ownPackage,
                                boolean system, int uid, boolean knownNonessential) {
        if (protectedName(packageName, ownPackage)) return "系统、车机关键功能或授权组件，已保护";
        if (uid < 10000) return "与系统共享权限的组件，已保护";
        if (system && !knownNonessential) return "未知用途的后台系统组件，暂不开放移除";
        return "";
    }
}
