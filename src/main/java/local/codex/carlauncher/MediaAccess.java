/*
 * Checks whether the app's notification listener is enabled and lists active media sessions. It
 * also lets the user pick a preferred session package, stored under key source in the media_access
 * preferences, where the empty string means automatic detection. choose sends the user to the
 * listener settings first when access is missing.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers for notification-listener access and active media sessions. */
final class MediaAccess {
  static ComponentName listener(Context context) {
    return new ComponentName(context, MediaAccessListener.class);
  }

  static boolean allowed(Context context) {
    // From API 27 the notification manager answers directly; older systems read the secure
    // setting, a colon-separated list of flattened component names.
    if (Build.VERSION.SDK_INT >= 27) {
      try {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .isNotificationListenerAccessGranted(listener(context));
      } catch (RuntimeException ignored) {
        return false;
      }
    }
    String enabled =
        Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
    if (enabled == null) return false;
    for (String candidate : enabled.split(":")) if (listener(context).equals(
        ComponentName.unflattenFromString(candidate))) return true;
    return false;
  }

  static List<MediaController> sessions(Context context) {
    try {
      return ((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE))
          .getActiveSessions(allowed(context) ? listener(context) : null);
    } catch (RuntimeException ignored) {
      return Collections.emptyList();
    }
  }

  static void authorize(Activity activity) {
    try {
      activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    } catch (RuntimeException ignored) {
      Toast.makeText(activity, "此系统未提供媒体访问授权入口", Toast.LENGTH_LONG).show();
    }
  }

  static void choose(Activity activity) {
    if (!allowed(activity)) { authorize(activity); return; }
    List<String> packages = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // packages and labels stay parallel, so the chosen index maps straight to a package; index 0
    // is the empty automatic entry.
    packages.add(""); labels.add("自动识别蓝牙媒体");
    for (MediaController controller : sessions(activity)) {
      // Skips this app's own session and any package already listed.
      if (controller.getPackageName().equals(activity.getPackageName())
          || packages.contains(controller.getPackageName())) continue;
      packages.add(controller.getPackageName());
      try {
        labels.add(activity.getPackageManager().getApplicationLabel(
            activity.getPackageManager().getApplicationInfo(controller.getPackageName(), 0))
            + " · " + controller.getPackageName());
      } catch (Exception ignored) { labels.add(controller.getPackageName()); }
    }
    String current = activity.getSharedPreferences("media_access", Activity.MODE_PRIVATE)
        .getString("source", "");
    new AlertDialog.Builder(activity).setTitle("蓝牙媒体来源")
        .setSingleChoiceItems(labels.toArray(new String[0]),
            Math.max(0, packages.indexOf(current)), (dialog, selected) -> {
              activity.getSharedPreferences("media_access", Activity.MODE_PRIVATE).edit()
                  .putString("source", packages.get(selected)).apply();
              BluetoothMusicSession.refreshStandard();
              dialog.dismiss();
            })
        .setNegativeButton("取消", null).show();
  }
}
