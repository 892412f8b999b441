/*
 * Shows the phone projection full-screen, with a status text overlay on top of it. On creation it
 * checks the location permission, asks the shared application object to start its CarLife
 * receiver, then stacks a SurfaceView under the overlay. Surface callbacks pass the surface and
 * its size to the receiver, and touches on the surface go straight to it. Connection callbacks
 * rewrite the overlay and hide it once the session is established. Every receiver call checks for
 * null, because onCreate can return before the receiver is fetched.
 */
package local.codex.carlifeprobe;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.carlife.sdk.CarLifeContext;
import com.baidu.carlife.sdk.ConnectionChangeListener;
import com.baidu.carlife.sdk.internal.DisplaySpec;
import com.baidu.carlife.sdk.receiver.CarLife;
import com.baidu.carlife.sdk.receiver.CarLifeReceiver;

/** Full-screen CarLife projection surface with a connection status overlay. */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    private static final int REQUEST_LOCATION = 1;

    /**
     * The SDK may call these from a non-UI thread, so each one goes through showStatus, which
     * posts to the UI thread; a null message means the session is up and hides the overlay.
     */
    private final ConnectionChangeListener connection = new ConnectionChangeListener() {
        @Override
        public void onConnectionAttached(CarLifeContext context) {
            showStatus("手机已连接，正在握手");
        }

        @Override
        public void onConnectionEstablished(CarLifeContext context) {
            showStatus(null);
        }

        @Override
        public void onConnectionDetached(CarLifeContext context) {
            showStatus("连接已断开，等待手机重新发现");
        }

        @Override
        public void onConnectionVersionNotSupprt(CarLifeContext context) {
            showStatus("手机端协议版本不兼容");
        }

        @Override
        public void onConnectionAuthenFailed(CarLifeContext context) {
            showStatus("手机拒绝了车机端认证");
        }
    };

    /**
     * Stays null when permission is missing or the SDK is unavailable, which is why every
     * lifecycle and surface callback checks it first.
     */
    private CarLifeReceiver receiver;
    private TextView status;
    private View statusContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From API 23 fine location is a runtime permission; without it no UI is built, and a
        // grant later recreates the Activity so this method runs again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION);
            return;
        }

        ProjectionApplication application = (ProjectionApplication) getApplication();
        // Called again here because the application's own startup call only published
        // permission_required if the permission was not yet granted.
        application.ensureListening();
        // In this branch the overlay is the whole content, and no listener is registered, so
        // showStatus never runs with statusContainer still null.
        if ("unavailable".equals(application.connectionStatus())) {
            status = new TextView(this);
            status.setText("此设备暂无法启动 CarLife，请返回桌面");
            setContentView(createStatusContainer(status));
            return;
        }

        receiver = CarLife.receiver();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        SurfaceView projection = new SurfaceView(this);
        projection.getHolder().addCallback(this);
        // Returning true consumes every touch, so all gestures on the projection go to the
        // receiver.
        projection.setOnTouchListener((view, event) -> {
            receiver.onTouchEvent(event);
            return true;
        });
        root.addView(projection, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextSize(24);
        status.setText("等待 vivo 智能车载通过百度 CarLife 无线连接");
        statusContainer = createStatusContainer(status);
        // Added after the surface, so the overlay is drawn above it.
        root.addView(statusContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        receiver.registerConnectionChangeListener(connection);
        // Covers a session that came up before this listener was registered, so the overlay does
        // not stay visible over a live projection.
        if (receiver.isConnected()) {
            showStatus(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        // An empty result array counts as a refusal and closes the Activity, the same as a denial.
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (receiver != null) {
            receiver.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (receiver == null) {
            return;
        }
        // Requests video at the surface's actual size and 30 fps; for example a 1024x600 surface
        // gives a 1024x600 spec.
        receiver.setDisplaySpec(new DisplaySpec(this, width, height, 30));
        receiver.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (receiver != null) {
            // Detaches the surface from the receiver once the SurfaceView has released it.
            receiver.setSurface(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (receiver != null) {
            receiver.onActivityStarted();
        }
    }

    @Override
    protected void onStop() {
        if (receiver != null) {
            receiver.onActivityStopped();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            // Removes the same listener instance registered in onCreate; the receiver itself lives
            // on in the application.
            receiver.unregisterConnectionChangeListener(connection);
        }
        super.onDestroy();
    }

    private void showStatus(final String message) {
        runOnUiThread(() -> {
            Log.i("CarLifeProbe", message == null
                    ? "Wireless session established" : message);
            status.setText(message);
            statusContainer.setVisibility(message == null ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Hook for subclasses to wrap the status text; by default the text view is its own container,
     * so hiding the container hides the text.
     */
    protected View createStatusContainer(TextView statusView) {
        return statusView;
    }
}
