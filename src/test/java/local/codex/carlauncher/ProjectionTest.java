/*
 * Drives the projection flow under Robolectric: HomeActivity's projection tile, the application's
 * CarLife receiver bound on a loopback port, and a PhoneStandIn that connects to that port and
 * speaks the framed protocol. Progress is read from the tile's subtitle through Ui.await, which
 * idles the main looper while the receiver thread works, and started activities are taken from the
 * application shadow. The port is chosen once per class and passed through the
 * carlife.receiver.port system property, which CarLife.init reads when it binds; the test that
 * holds a port itself restores the property afterwards.
 */
package local.codex.carlauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.carlife.sdk.receiver.CarLifeReceiver;

import local.codex.carlifeprobe.ProjectionApplication;
import local.codex.carlifeprobe.R;
import local.codex.standins.PhoneStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: the CarLife projection and its audio channel, with a phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {
    private static final String CHANNEL = "20029999";
    private static int port;
    private Application app;

    @BeforeClass
    public static void receiverPort() {
        // Set before any receiver starts, since the property is read only when CarLife.init binds.
        port = Ui.freePort();
        System.setProperty("carlife.receiver.port", String.valueOf(port));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void awaitTile(HomeActivity home, String text) {
        // Polls the tile's subtitle for up to 10 s, idling the main looper so status posted from
        // the receiver thread is applied.
        Ui.await("tile " + text, () -> text.equals(Ui.subtitle(home, R.id.home_projection)));
    }

    private Intent nextStarted() {
        // Pops the oldest activity intent started on the application, or null; each call consumes
        // one, so the next call sees the following intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void phoneConnectsThroughHandshakeAndTouchesReachIt() throws Exception {
        // With the location permission granted, the click starts listening instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = home();
        home.findViewById(R.id.home_projection).performClick();
        awaitTile(home, "等待手机连接");
        // The projection page opens on the click itself, before any phone connects.
        assertEquals(ProjectionActivity.class.getName(),
                nextStarted().getComponent().getClassName());

        try (PhoneStandIn phone = new PhoneStandIn(port, 4, CHANNEL)) {
            // The options are read before READY is sent, so the tile still shows the handshake
            // state here.
            Map<String, Integer> config = phone.config();
            awaitTile(home, "正在与手机握手");
            assertEquals(1024, (int) config.get("width"));
            // Mode 0 is what a fresh application sends; the settings test changes it to 1.
            assertEquals(0, (int) config.get("AUDIO_TRANSMISSION_MODE"));
            // After READY the receiver reports the connection established and starts
            // ProjectionActivity from the application context, which the wait below picks up.
            phone.ready();
            awaitTile(home, "手机已连接");
            Intent[] started = new Intent[1];
            // The one-element array lets the lambda keep the intent it consumed, since nextStarted
            // removes it.
            Ui.await("projection brought up", () -> (started[0] = nextStarted()) != null);
            Intent projection = started[0];
            assertEquals(ProjectionActivity.class.getName(),
                    projection.getComponent().getClassName());

            ProjectionActivity page = Robolectric.buildActivity(ProjectionActivity.class,
                    projection).setup().get();
            // The test relies on the content root holding the surface as child 0 and the status
            // overlay as child 1.
            ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content))
                    .getChildAt(0);
            assertEquals("overlay hidden once connected", View.GONE,
                    root.getChildAt(1).getVisibility());
            SurfaceView surface = (SurfaceView) root.getChildAt(0);
            long now = SystemClock.uptimeMillis();
            // The touch reaches the phone as a TOUCH frame of int action, float x, float y, so the
            // three reads below match that order for ACTION_DOWN at (300, 200).
            surface.dispatchTouchEvent(
                    MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 200f, 0));
            DataInputStream touch = phone.next(CarLifeReceiver.TOUCH);
            assertEquals(MotionEvent.ACTION_DOWN, touch.readInt());
            assertEquals(300f, touch.readFloat(), 0.01f);
            assertEquals(200f, touch.readFloat(), 0.01f);

            // Copy-on-write because the listener may be called on a thread other than the one
            // polling the list in await.
            List<byte[]> played = new CopyOnWriteArrayList<>();
            ShadowAudioTrack.OnAudioDataWrittenListener listener =
                    (track, data, format) -> played.add(data);
            ShadowAudioTrack.addAudioDataListener(listener);
            try {
                // 44100 Hz, two channels and four PCM bytes: enough for one write to reach the
                // AudioTrack shadow.
                phone.audio(44100, 2, new byte[] {1, 2, 3, 4});
                Ui.await("phone audio played", () -> !played.isEmpty());
            } finally {
                // The listener is registered statically on ShadowAudioTrack, so it is removed even
                // on failure to keep it out of later tests.
                ShadowAudioTrack.removeAudioDataListener(listener);
            }
        }
        // A detach resets the audio and the receiver listens again.
        awaitTile(home, "等待手机连接");
        // A second connection on the same port shows the accept loop resumed after the detach.
        try (PhoneStandIn again = new PhoneStandIn(port, 4, CHANNEL)) {
            again.config();
            awaitTile(home, "正在与手机握手");
        }
    }

    @Test
    public void chosenAudioChannelReachesTheNextConnection() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ProjectionApplication) app).ensureListening();
        HomeActivity home = home();
        home.findViewById(R.id.home_settings).performClick();
        Ui.tap(home, "投屏音频通道：车机通道");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the Bluetooth channel, as the row text checked next confirms.
        shadowOf(dialog).clickOnItem(1);
        Ui.idle();
        assertTrue(Ui.texts(home).contains("投屏音频通道：蓝牙通道"));

        try (PhoneStandIn phone = new PhoneStandIn(port, 4, CHANNEL)) {
            // setConnectOption applies only from the next connection's CONFIG, so this fresh phone
            // sees mode 1.
            assertEquals(1, (int) phone.config().get("AUDIO_TRANSMISSION_MODE"));
        }
    }

    @Test
    public void refusedPhonesShowTheirStatus() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((ProjectionApplication) app).ensureListening();
        HomeActivity home = home();
        // Version 3 is refused before the channel is compared; the receiver sends REFUSED with its
        // reason and then closes the link.
        try (PhoneStandIn phone = new PhoneStandIn(port, 3, CHANNEL)) {
            assertTrue(phone.next(CarLifeReceiver.REFUSED).readUTF().contains("version"));
            awaitTile(home, "协议版本不兼容");
        }
        // Right version but a foreign channel, so the refusal names the channel instead.
        try (PhoneStandIn phone = new PhoneStandIn(port, 4, "10010001")) {
            assertTrue(phone.next(CarLifeReceiver.REFUSED).readUTF().contains("channel"));
            awaitTile(home, "投屏认证失败");
            try {
                // The session returns after REFUSED and the socket closes, so reading another
                // frame hits end of stream.
                phone.next(CarLifeReceiver.CONFIG);
                fail("a refused phone gets no configuration");
            } catch (EOFException expected) {
                // The receiver closed the link.
            }
        }
        // A refused session returns before the projection page is started, so no intent is
        // waiting.
        assertNull(nextStarted());
    }

    @Test
    public void permissionIsAskedAndADenialOpensNothing() {
        HomeActivity home = home();
        assertEquals("点击允许投屏权限", Ui.subtitle(home, R.id.home_projection));
        home.findViewById(R.id.home_projection).performClick();
        // The permission results below must be delivered with this same request code.
        assertEquals(760, shadowOf(home).getLastRequestedPermission().requestCode);
        // Drains whatever the click started, so the check after the denial sees only what the
        // denial caused.
        nextStarted();
        home.onRequestPermissionsResult(760,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted());

        // Granted in the shadow as well, so any permission check made while handling the result
        // also passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(760,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        awaitTile(home, "等待手机连接");
        assertEquals(ProjectionActivity.class.getName(),
                nextStarted().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsTheReceiver() {
        ProjectionApplication application = (ProjectionApplication) app;
        // Before the permission is granted the receiver is not listening.
        assertEquals("permission_required", application.connectionStatus());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The broadcast is delivered through the main looper, hence the idle before the status
        // check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertEquals("waiting", application.connectionStatus());
    }

    @Test
    public void aReceiverThatCannotStartIsUnavailable() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 takes a free loopback port and holds it for the whole block, so the receiver's
        // bind on it fails and init throws.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("carlife.receiver.port", String.valueOf(taken.getLocalPort()));
            HomeActivity home = home();
            home.findViewById(R.id.home_projection).performClick();
            awaitTile(home, "此设备暂无法启动投屏");
            ProjectionActivity page = Robolectric.buildActivity(ProjectionActivity.class,
                    nextStarted()).setup().get();
            assertTrue(Ui.texts(page).contains("此设备暂无法启动 CarLife，请返回桌面"));
            Ui.tap(page, "返回桌面");
            assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Restores the class port so later tests in the same JVM bind where they expect.
            System.setProperty("carlife.receiver.port", String.valueOf(port));
        }
    }
}
