/*
 * Follows the Bluetooth media-browser service's session and, where the broadcast can be
 * registered, a track broadcast, and hands each track's metadata with a cover bitmap to the
 * listener on the main handler. start() registers the receiver and connects a MediaBrowser;
 * onConnected builds a MediaController, and both its callbacks and the broadcast feed receive().
 * receive() takes an embedded bitmap first, then a content URI from the cover-art provider decoded
 * on a shared single-thread executor, or, when the bridge check passed, a seven-digit genre handed
 * to BipCoverClient. A revision counter, raised by each receive() and by stop(), drops decode
 * results from older tracks, and stop() undoes what start() set up.
 */
package local.codex.carlauncher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

final class BluetoothArtwork {
    private static final ComponentName MEDIA_SERVICE = new ComponentName(
            "com.android.bluetooth",
            "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService");
    private static final ComponentName LEGACY_MEDIA_SERVICE = new ComponentName(
            "com.android.bluetooth",
            "com.android.bluetooth.a2dpsink.mbs.A2dpMediaBrowserService");
    private static final String TRACK_EVENT =
            "android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT";
    private static final String TRACK_METADATA =
            "android.bluetooth.avrcp-controller.profile.extra.METADATA";
    private static final String ART_PROVIDER =
            "com.android.bluetooth.avrcpcontroller.AvrcpCoverArtProvider";
    /**
     * Static, so decodes from every instance run one at a time, in the order they were queued.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler main;
    private final BiConsumer<MediaMetadata, Bitmap> listener;
    private final BipCoverClient bip;
    private MediaBrowser browser;
    private MediaController controller;
    private boolean registered;
    private boolean bridgeSupported;
    /**
     * A queued decode result is delivered only if the revision it captured still matches this
     * value when it reaches the main thread.
     */
    private int revision;
    private String deviceAddress;
    private MediaMetadata latestMetadata;
    private BiConsumer<PlaybackState, Long> playbackListener;
    private final MediaController.Callback mediaEvents =
            new MediaController.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadata metadata) {
                    receive(metadata);
                }

                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    receivePlayback(state);
                }
            };
    /**
     * Extras that are not MediaMetadata are ignored, so a malformed broadcast changes nothing.
     */
    private final BroadcastReceiver legacyEvents =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    Parcelable value = intent.getParcelableExtra(TRACK_METADATA);
                    if (value instanceof MediaMetadata) {
                        receive((MediaMetadata) value);
                    }
                }
            };

    BluetoothArtwork(
            Context context,
            Handler main,
            BiConsumer<MediaMetadata, Bitmap> listener) {
        this.context = context.getApplicationContext();
        this.main = main;
        this.listener = listener;
        // A cover is delivered only while connected and only if the latest track's genre still
        // equals the one that was fetched. For example, if "1234567" was requested and the track
        // then changes to "7654321", the late reply is ignored.
        bip = new BipCoverClient(main, (genre, cover) -> {
            MediaMetadata metadata = latestMetadata;
            if (browser != null
                    && metadata != null
                    && genre.equals(metadata.getString(
                    MediaMetadata.METADATA_KEY_GENRE))) {
                listener.accept(metadata, cover);
            }
        });
    }

    void start() {
        // Computed first because receive() and setDevice() read it for every later track.
        bridgeSupported = hasLegacyBridge();
        IntentFilter filter = new IntentFilter(TRACK_EVENT);
        // The permission argument limits senders to holders of BLUETOOTH_PRIVILEGED; API 33 and
        // later also take an explicit exported flag, which must be set to receive broadcasts from
        // the Bluetooth app.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                        legacyEvents,
                        filter,
                        Manifest.permission.BLUETOOTH_PRIVILEGED,
                        main,
                        Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(
                        legacyEvents,
                        filter,
                        Manifest.permission.BLUETOOTH_PRIVILEGED,
                        main);
            }
            // Set only on success, so stop() does not unregister a receiver that was never
            // registered, which would throw.
            registered = true;
        } catch (SecurityException error) {
            Log.d("CarHomeBluetooth", "Legacy Bluetooth media events unavailable", error);
        }
        // The field is set before connect(), and receive() ignores input while it is null, so no
        // track is delivered after stop().
        browser = new MediaBrowser(context, mediaService(),
                new MediaBrowser.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        // Guards against a connection callback arriving after stop() has cleared
                        // the browser.
                        if (browser == null || !browser.isConnected()) return;
                        // Drops any controller from an earlier connection so the callback is not
                        // registered twice.
                        detachController();
                        controller = new MediaController(context, browser.getSessionToken());
                        controller.registerCallback(mediaEvents, main);
                        // Pushes the current track and state at once instead of waiting for the
                        // first change callback.
                        receive(controller.getMetadata());
                        receivePlayback(controller.getPlaybackState());
                    }

                    @Override
                    public void onConnectionSuspended() {
                        detachController();
                    }
                }, null);
        try {
            browser.connect();
        } catch (SecurityException error) {
            Log.d("CarHomeBluetooth", "Bluetooth media browser unavailable", error);
        }
    }

    void stop() {
        // Invalidates any decode still running so its result is not posted.
        revision++;
        bip.stop();
        deviceAddress = null;
        latestMetadata = null;
        detachController();
        if (browser != null) browser.disconnect();
        browser = null;
        if (registered) context.unregisterReceiver(legacyEvents);
        registered = false;
    }

    void setDevice(String address) {
        // An unchanged address, including null to null, does nothing.
        if (TextUtils.equals(deviceAddress, address)) return;
        deviceAddress = address;
        // Without the bridge the client is given null rather than the address.
        bip.setDevice(bridgeSupported ? address : null);
        // Re-runs the latest track so its cover is looked up for the new device.
        if (latestMetadata != null) receive(latestMetadata);
    }

    /**
     * Prefers the legacy A2DP-sink service when it is installed; a lookup failure falls back to
     * the AVRCP controller service.
     */
    private ComponentName mediaService() {
        try {
            context.getPackageManager().getServiceInfo(LEGACY_MEDIA_SERVICE, 0);
            return LEGACY_MEDIA_SERVICE;
        } catch (PackageManager.NameNotFoundException ignored) {
            return MEDIA_SERVICE;
        }
    }

    /**
     * True only on API 28 with that exact device name, a Bluetooth package signed with the same
     * key as this app, and an asset whose format and bridge fields match; any exception gives
     * false.
     */
    private boolean hasLegacyBridge() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P
                || !"tb8163p3_bsp".equals(Build.DEVICE)) return false;
        if (context.getPackageManager().checkSignatures(
                context.getPackageName(), "com.android.bluetooth")
                != PackageManager.SIGNATURE_MATCH) return false;
        try {
            Context bluetooth = context.createPackageContext("com.android.bluetooth", 0);
            try (InputStream stream = bluetooth.getAssets().open(
                    "codex-cover-art-v1.json")) {
                byte[] bytes = new byte[16 * 1024];
                // The asset must arrive in one read of at most 16 KiB; an empty file, or any byte
                // left after that read, is rejected.
                int count = stream.read(bytes);
                if (count <= 0 || stream.read() != -1) return false;
                JSONObject manifest = new JSONObject(
                        new String(bytes, 0, count, StandardCharsets.UTF_8));
                return manifest.optInt("format") == 1 && "avrcp8-via-legacy-genre".equals(
                        manifest.optString("bridge"));
            }
        } catch (Exception error) {
            return false;
        }
    }

    private void detachController() {
        if (controller != null) controller.unregisterCallback(mediaEvents);
        controller = null;
        // Tells the playback listener that no state is available any more.
        receivePlayback(null);
    }

    void setPlaybackListener(BiConsumer<PlaybackState, Long> listener) {
        playbackListener = listener;
    }

    /**
     * The duration comes from the latest metadata, or 0 when there is none.
     */
    private void receivePlayback(PlaybackState state) {
        if (playbackListener != null) {
            playbackListener.accept(state, latestMetadata == null ? 0L : latestMetadata.getLong(
                    MediaMetadata.METADATA_KEY_DURATION));
        }
    }

    private void receive(MediaMetadata metadata) {
        // Ignores events before start() or after stop().
        if (browser == null) return;
        latestMetadata = metadata;
        // Re-sends playback so the listener pairs the current state with the new track's duration.
        if (controller != null) receivePlayback(controller.getPlaybackState());
        final int current = ++revision;
        // A null track cancels any cover request and tells the listener nothing is playing.
        if (metadata == null) {
            bip.request(null);
            listener.accept(null, null);
            return;
        }
        // Embedded bitmaps are tried in order: album art, art, display icon.
        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        }
        Uri art = artworkUri(metadata);
        String genre = bridgeSupported
                ? metadata.getString(MediaMetadata.METADATA_KEY_GENRE)
                : null;
        // Genre path only when there is neither a bitmap nor a provider URI: the cached cover,
        // possibly null, is shown at once and a fetch is requested. For example "0012345"
        // qualifies, "123" or "Rock" do not.
        if (bitmap == null && art == null && genre != null && genre.matches("[0-9]{7}")) {
            listener.accept(metadata, bip.cached(genre));
            bip.request(genre);
            return;
        }
        // Every other track cancels an outstanding genre request.
        bip.request(null);
        // An embedded bitmap wins over the URI; with neither, the track is passed without a cover.
        if (bitmap != null || art == null) {
            listener.accept(metadata, bitmap);
            return;
        }
        DECODER.execute(() -> {
            try {
                // Runs on the decoder thread, passing 640 as the size argument, so the main thread
                // is not blocked.
                Bitmap decoded = WallpaperStore.decodeImage(context, art, 640);
                // Posting back means revision is compared on the same thread that changes it.
                main.post(() -> {
                    if (current == revision) listener.accept(metadata, decoded);
                });
            } catch (IOException | RuntimeException error) {
                // On failure the track is still passed, without a cover.
                Log.d("CarHomeBluetooth", "Bluetooth cover could not be read", error);
                main.post(() -> {
                    if (current == revision) listener.accept(metadata, null);
                });
            }
        });
    }

    /**
     * Checks album art, art and display icon URIs in that order and returns the first content URI
     * whose authority is the Bluetooth cover-art provider; other schemes or authorities are
     * skipped, and null means none matched.
     */
    private static Uri artworkUri(MediaMetadata metadata) {
        String[] keys = {
                MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                MediaMetadata.METADATA_KEY_ART_URI,
                MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI};
        for (String key : keys) {
            String value = metadata.getString(key);
            if (value == null) continue;
            Uri uri = Uri.parse(value);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                    && ART_PROVIDER.equals(uri.getAuthority())) return uri;
        }
        return null;
    }
}
