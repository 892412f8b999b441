/*
 * Builds a PackageInfo for the given name and label, installs it into Robolectric's shadow package
 * manager and, for launchable packages, registers a ".Main" activity with a MAIN plus LAUNCHER
 * intent filter so launcher queries resolve it. Every call takes the next uid from one shared
 * counter, and FLAG_SYSTEM is added on top of FLAG_INSTALLED for system packages.
 */
package local.codex.carlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import static org.robolectric.Shadows.shadowOf;

/** Installs packages into Robolectric's package manager, as a device would have them. */
final class Packages {
    /**
     * Static, so uids keep rising across every install in the JVM run, starting at 10100, and no
     * two installed packages get the same one.
     */
    private static int nextUid = 10100;

    private Packages() {
    }

    /** A package with one launcher activity, ".Main", when launchable. */
    static void install(Context context, String name, String label, boolean system,
            boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = nextUid++;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED
                | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launchable) {
            // The activity class is the package name plus ".Main", so "com.x" gives "com.x.Main".
            ComponentName main = new ComponentName(name, name + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main)
                    .nonLocalizedLabel = label;
            // Without this filter the activity exists but a MAIN plus LAUNCHER query would not
            // list it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }
}
