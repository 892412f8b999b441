/*
 * Keeps one CarLife receiver at process level so the connection outlives any Activity. Startup is
 * triggered by Application.onCreate, the boot broadcast and MainActivity. ensureListening is
 * synchronized and startListening returns once a receiver exists, so repeated calls set it up only
 * once. Setup passes the SDK its options, a persisted receiver id, the display size and the frame
 * rate, and wires in audio. Connection callbacks become short status strings kept in
 * connectionStatus and pushed to listeners: permission_required or unavailable, otherwise waiting,
 * handshake, connected, and back to waiting on detach.
 */
package local.codex.carlifeprobe;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.carlife.sdk.CarLifeContext;
import com.baidu.carlife.sdk.ConnectionChangeListener;
import com.baidu.carlife.sdk.internal.DisplaySpec;
import com.baidu.carlife.sdk.receiver.CarLife;
import com.baidu.carlife.sdk.receiver.CarLifeReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Owns the CarLife receiver independently from the projection Activity lifecycle. */
public class ProjectionApplication extends Application {
    /**
     * Fixed request rate; the display refresh rate goes separately to ProjectionPacing.
     */
    static final int REQUESTED_FRAME_RATE = 30;

    /**
     * Written from SDK callback threads and read from the UI thread, hence volatile; it reads
     * "starting" until the first publish.
     */
    private volatile String connectionStatus = "starting";
    /**
     * Copy-on-write lets publishStatus iterate while listeners are added or removed; addIfAbsent
     * keeps a listener from being called twice.
     */
    private final CopyOnWriteArrayList<Consumer<String>> statusListeners =
            new CopyOnWriteArrayList<>();
    private CarLifeReceiver receiver;

    public String connectionStatus() {
        return connectionStatus;
    }

    public void addStatusListener(Consumer<String> listener) {
        statusListeners.addIfAbsent(listener);
    }

    public void removeStatusListener(Consumer<String> listener) {
        statusListeners.remove(listener);
    }

    private void publishStatus(String status) {
        // Set before notifying, so a listener that reads connectionStatus() sees the new value;
        // listeners run on the publishing thread.
        connectionStatus = status;
        Log.i("CarLifeTiming", status + " elapsedMs=" + SystemClock.elapsedRealtime());
        for (Consumer<String> listener : statusListeners) {
            listener.accept(status);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureListening();
    }

    public boolean hasProjectionPermission() {
        // Below API 23 permissions are granted at install, so this is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts the listener as soon as the location requirement is available. */
    public synchronized void ensureListening() {
        // Leaves receiver null so a later call, such as MainActivity's after a grant, retries from
        // scratch.
        if (!hasProjectionPermission()) {
            publishStatus("permission_required");
            return;
        }
        try {
            startListening();
        } catch (RuntimeException | LinkageError error) {
            // Keep the app usable when the CarLife SDK cannot start.
            receiver = null;
            Log.e("CarLifeProbe", "CarLife startup unavailable", error);
            publishStatus("unavailable");
        }
    }

    /**
     * Not synchronized itself; it relies on ensureListening holding the lock.
     */
    void startListening() {
        if (receiver != null) {
            return;
        }

        Map<String, Integer> connectOptions = new HashMap<>();
        connectOptions.put("CONNECT_TYPE", 5);
        // 16 * 1024 = 16384.
        connectOptions.put("USB_MTU", 16 * 1024);
        connectOptions.put("I_FRAME_INTERVAL", 300);
        connectOptions.put("AUDIO_TRANSMISSION_MODE",
                ProjectionAudioChannel.selected(this));

        Map<String, Object> protocolOptions = new HashMap<>();
        protocolOptions.put("VEHICLE_PROTOCOL_VERSION", 4);
        protocolOptions.put("CONFIG_LOG_LEVEL", 4);

        // The Activity class comes from projectionActivity(), so a subclass can choose which
        // screen the SDK uses.
        CarLife.init(this, "20029999", receiverId(), connectOptions,
                projectionActivity(), protocolOptions);
        receiver = CarLife.receiver();
        new ProjectionAudioChannel(this).bind(receiver);

        // Request the display's real size as the projection resolution.
        Point displaySize = new Point();
        // getRealSize includes system bar areas, so the full panel is requested; for example, a
        // 1024x600 panel yields a 1024x600 spec at 30 fps.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(displaySize);
        ProjectionPacing.configure(display.getRefreshRate());
        DisplaySpec displaySpec = new DisplaySpec(this, displaySize.x, displaySize.y,
                REQUESTED_FRAME_RATE);
        receiver.setDisplaySpec(displaySpec);
        ProjectionAudio audio = new ProjectionAudio();
        // The same audio instance is captured by the listener below so a detach can reset it.
        receiver.registerTransportListener(audio);

        receiver.registerConnectionChangeListener(new ConnectionChangeListener() {
            @Override
            public void onConnectionAttached(CarLifeContext context) {
                publishStatus("handshake");
            }

            @Override
            public void onConnectionEstablished(CarLifeContext context) {
                publishStatus("connected");
            }

            @Override
            public void onConnectionDetached(CarLifeContext context) {
                publishStatus("waiting");
                audio.reset();
            }

            @Override
            public void onConnectionVersionNotSupprt(CarLifeContext context) {
                publishStatus("protocol_error");
            }

            @Override
            public void onConnectionAuthenFailed(CarLifeContext context) {
                publishStatus("auth_error");
            }
        });
        // Listeners are registered and waiting is published before connect, so no early callback
        // or status is missed.
        publishStatus("waiting");
        receiver.connect();
        Log.i("CarLifeProbe", "Hotspot receiver started, requesting "
                + displaySize.x + "x" + displaySize.y
                + " at " + REQUESTED_FRAME_RATE + " fps");
    }

    /**
     * Generated once per install and saved with apply; later calls read the stored value, so the
     * id stays the same across restarts.
     */
    private String receiverId() {
        SharedPreferences preferences = getSharedPreferences("projection", MODE_PRIVATE);
        String id = preferences.getString("receiverId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("receiverId", id).apply();
        }
        return id;
    }

    protected Class<? extends Activity> projectionActivity() {
        return MainActivity.class;
    }

    /**
     * Application.onCreate already runs before this, so the call normally hits the
     * existing-receiver guard; it retries startup if that earlier attempt failed. Other broadcast
     * actions are ignored.
     */
    public static final class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                ((ProjectionApplication) context.getApplicationContext())
                        .ensureListening();
            }
        }
    }
}
