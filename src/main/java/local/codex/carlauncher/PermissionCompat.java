/*
 * Forwards permission checks and requests to the platform's checkSelfPermission and
 * requestPermissions for specific activity and application types, passing arguments through
 * unchanged.
 */
package local.codex.carlauncher;

import local.codex.carlifeprobe.MainActivity;
import local.codex.carlifeprobe.ProjectionApplication;

/** Thin wrappers around the platform permission calls. */
public final class PermissionCompat {
  private PermissionCompat() {}

  public static int checkPermission(MainActivity activity, String permission) {
    // Returns the platform result, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
    return activity.checkSelfPermission(permission);
  }

  public static int checkPermission(ProjectionApplication application, String permission) {
    return application.checkSelfPermission(permission);
  }

  public static void requestPermissions(HomeActivity activity, String[] permissions, int request) {
    activity.requestPermissions(permissions, request);
  }

  public static void requestPermissions(MainActivity activity, String[] permissions, int request) {
    activity.requestPermissions(permissions, request);
  }
}
