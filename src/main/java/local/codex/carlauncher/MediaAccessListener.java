package local.codex.carlauncher;

import android.service.notification.NotificationListenerService;

/** Refreshes the standard media session when notification access connects or disconnects. */
public final class MediaAccessListener extends NotificationListenerService {
  /**
   * Refreshes on both connect and disconnect, so the session source follows the current access
   * state.
   */
  @Override public void onListenerConnected() { BluetoothMusicSession.refreshStandard(); }
  @Override public void onListenerDisconnected() { BluetoothMusicSession.refreshStandard(); }
}
