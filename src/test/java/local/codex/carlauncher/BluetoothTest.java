/*
 * Exercises the Bluetooth pages and the music card against VendorBluetoothStandIn, together with
 * BluetoothTrack's lyric rules, BipObex over piped streams and cover art read from content URIs.
 * setUp clears BluetoothMusicSession's singleton, adds one paired phone and one device in range,
 * and makes the system Bluetooth browser services unbindable, so music comes only from the vendor
 * service or from media sessions a test adds. Delayed steps are driven by idling the main looper,
 * and waits poll until the page or the vendor's records reach the expected state.
 */
package local.codex.carlauncher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import local.codex.carlifeprobe.R;
import local.codex.standins.BipPeerStandIn;
import local.codex.standins.VendorBluetoothStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: Bluetooth music and connection, with the vendor service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {
    private Application app;
    private VendorBluetoothStandIn vendor;
    private VendorBluetoothStandIn.Device phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The session is one per process; each test is a fresh process.
        Field instance = BluetoothMusicSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Resetting the static field by reflection keeps a session from an earlier test from
        // carrying over.
        instance.set(null, null);
        vendor = new VendorBluetoothStandIn();
        phone = new VendorBluetoothStandIn.Device("11:22:33:44:55:66", "我的手机");
        // Only the first phone is paired; the second device is only in range, which the page lists
        // as pairable after a search.
        vendor.paired.put(phone.address, phone);
        noMediaBrowser();
        vendor.inRange.put("AA:BB:CC:DD:EE:FF",
                new VendorBluetoothStandIn.Device("AA:BB:CC:DD:EE:FF", "新手机"));
    }

    /** This head unit has no Bluetooth media browser service. */
    private void noMediaBrowser() {
        // Binding to either component fails, so the music card cannot use a system Bluetooth
        // browser service.
        for (String service : new String[] {
                "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService",
                "com.android.bluetooth.a2dpsink.mbs.A2dpMediaBrowserService"}) {
            shadowOf(app).declareComponentUnbindable(
                    new ComponentName("com.android.bluetooth", service));
        }
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within the given time, so posts delayed by up to that
        // amount fire.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A Bluetooth player's session as the system hands it out: its controller answers from the
     * shadow and records the transport commands that reach the session.
     */
    private MediaController playerSession(List<String> received) {
        // Every binder call other than asBinder is recorded by method name and answered with
        // false, zero or null by return type, so commands can be checked without a real player
        // behind the session.
        android.os.Binder session = new android.os.Binder();
        android.media.session.ISessionController binder =
                (android.media.session.ISessionController) java.lang.reflect.Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {android.media.session.ISessionController.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("asBinder")) return session;
                            received.add(method.getName());
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE
                                    : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                        });
        // The shadow answers metadata and playback state; only transport commands reach the
        // proxy's list.
        MediaController controller = new MediaController(app,
                new MediaSession.Token(1010, binder));
        shadowOf(controller).setPackageName("com.android.bluetooth");
        return controller;
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private BluetoothActivity openBluetoothPage() {
        // Opening through the home tile also checks which page the tile picks; the started intent
        // is then used to build that page.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Ui.tap(home, "蓝牙连接");
        Intent intent = started();
        assertEquals(BluetoothActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
    }

    @Test
    public void bluetoothPageConnectsPairsAndForgets() {
        vendor.register(app);
        BluetoothActivity page = openBluetoothPage();
        // The paired list comes from the vendor's paired map after register(), with one connect
        // button for the one paired phone.
        Ui.await("paired list", () -> Ui.texts(page).containsAll(
                Arrays.asList("车机蓝牙", "尚未连接手机", "我的手机", "已配对", "连接")));

        Ui.tap(page, "连接");
        Ui.await("connected", () -> Ui.texts(page).containsAll(
                Arrays.asList("电话与媒体已连接", "断开")));
        Ui.tap(page, "断开");
        Ui.await("disconnected", () -> Ui.texts(page).contains("尚未连接手机"));

        Ui.tap(page, "搜索设备");
        Ui.await("nearby found", () -> Ui.texts(page).containsAll(
                Arrays.asList("停止搜索", "新手机", "可配对")));
        Ui.tap(page, "配对");
        // Pairing stops the scan first.
        Ui.await("paired", () -> !Ui.texts(page).contains("可配对")
                && Ui.texts(page).contains("新手机") && Ui.texts(page).contains("搜索设备"));

        // The name text's grandparent is the row that takes the long press.
        View row = (View) Ui.find(page.getWindow().getDecorView(), "我的手机").getParent()
                .getParent();
        row.performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消配对", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await("forgotten", () -> !Ui.texts(page).contains("我的手机"));
        // Forgetting removes the phone from the vendor's paired map, not only from the page.
        assertFalse(vendor.paired.containsKey(phone.address));

        Ui.tap(page, "关闭蓝牙");
        Ui.await("off", () -> Ui.texts(page).contains("蓝牙已关闭"));

        Ui.tap(page, "通话与通讯录");
        // The calls entry starts the vendor's own Bluetooth activity by explicit component.
        assertEquals(new ComponentName("com.autochips.bluetooth",
                "com.autochips.bluetooth.MainBluetoothActivity"), started().getComponent());
    }

    @Test
    public void unavailableServiceAndFallbackPage() {
        vendor.register(app);
        // Declaring the adapter manager action unbindable makes binding fail while the vendor
        // package is still present, so the page reports the service as unavailable.
        shadowOf(app).declareActionUnbindable(
                "com.hcn.bluetooth.service.BluetoothAdapterManagerService");
        BluetoothActivity page = openBluetoothPage();
        Ui.await("unavailable", () -> Ui.texts(page).contains("原厂蓝牙服务不可用"));

        // Without the vendor package the home tile opens the system Bluetooth settings page.
        Application fresh = app;
        // Only the music service component is removed, and that alone sends the home tile to
        // BluetoothFallbackActivity.
        shadowOf(fresh.getPackageManager()).removeService(new ComponentName(
                VendorBluetoothStandIn.PACKAGE,
                "com.hcn.bluetooth.service.BluetoothMusicService"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Ui.tap(home, "蓝牙连接");
        Intent fallback = started();
        assertEquals(BluetoothFallbackActivity.class.getName(),
                fallback.getComponent().getClassName());
        BluetoothFallbackActivity system = Robolectric.buildActivity(
                BluetoothFallbackActivity.class, fallback).setup().get();
        Ui.tap(system, "打开系统蓝牙");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
    }

    @Test
    public void vendorMusicShowsLyricsAndTakesCommands() throws Exception {
        // The vendor reports connected music with controls on the paired phone before register(),
        // so the first query already finds a source.
        vendor.musicConnected = true;
        vendor.controls = true;
        vendor.musicDevice = phone;
        vendor.register(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Looper time moves 1300 ms ahead before waiting for the callback, as the other music
        // tests here also do.
        advance(1300);
        Ui.await("callback registered", vendor::hasCallback);
        // The title carries a lyric line, the artist field is song-artist and the album names the
        // song, the case lyricDetection shows is read as lyrics.
        vendor.sendTrack("故事的小黄花", "晴天-周杰伦", "晴天");
        Ui.await("card shows the song", () -> Ui.texts(home).containsAll(
                Arrays.asList("晴天", "周杰伦")));

        // Tapping the song on the card opens the music page, which also shows the lyric and the
        // phone's name.
        Ui.tap(home, "晴天");
        BluetoothMusicActivity page = Robolectric.buildActivity(BluetoothMusicActivity.class,
                started()).setup().get();
        Ui.await("lyric", () -> Ui.texts(page).containsAll(
                Arrays.asList("晴天", "周杰伦", "故事的小黄花", "我的手机")));

        home.findViewById(R.id.music_previous).performClick();
        // Each press sends one code to the vendor, and the list keeps them in press order.
        Ui.await("previous", () -> vendor.commands.equals(Arrays.asList(5)));
        // A press counts only once the session has the previous command's result.
        Field acting = BluetoothMusicSession.class.getDeclaredField("acting");
        acting.setAccessible(true);
        // acting is read by reflection and polled until false, so the next press is not lost while
        // the previous command is still pending.
        Ui.await("previous done", () -> {
            try {
                return !acting.getBoolean(BluetoothMusicSession.get(app));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        home.findViewById(R.id.music_play).performClick();
        // Play adds one more code and turns on the vendor's playing flag; the button's description
        // then changes to pause.
        Ui.await("play", () -> vendor.commands.equals(Arrays.asList(5, 0)) && vendor.playing);
        Ui.await("pause shown", () -> "暂停".contentEquals(
                home.findViewById(R.id.music_play).getContentDescription()));
        home.findViewById(R.id.music_next).performClick();
        Ui.await("next", () -> vendor.commands.equals(Arrays.asList(5, 0, 4)));

        // The compatibility switch off stops the vendor source.
        Ui.tap(home, "设置");
        // The compatibility switch starts on; turning it off must unregister the vendor callback
        // and leave the session with nothing available.
        Switch vendorSwitch = (Switch) Ui.find(home.getWindow().getDecorView(), "厂商蓝牙兼容兜底");
        assertTrue(vendorSwitch.isChecked());
        vendorSwitch.performClick();
        Ui.await("vendor stopped", () -> !vendor.hasCallback()
                && !BluetoothMusicSession.get(app).state().available);
    }

    @Test
    public void standardBluetoothSessionTakesPriority() {
        vendor.musicConnected = true;
        vendor.controls = true;
        vendor.register(app);
        // Notification listener access is what allows listing media sessions; the added session
        // comes from the Bluetooth package and offers only next and pause.
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(MediaAccess.listener(app), true);
        List<String> received = new CopyOnWriteArrayList<>();
        MediaController controller = playerSession(received);
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "标准歌曲")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "标准歌手").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PAUSE)
                .build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        advance(1300);
        Ui.await("standard session shown", () -> Ui.texts(home).containsAll(
                Arrays.asList("标准歌曲", "标准歌手")));
        // While the standard session plays, the vendor callback is never registered.
        assertFalse("the vendor link stays closed", vendor.hasCallback());
        home.findViewById(R.id.music_next).performClick();
        // next is among the session's actions, so it reaches the binder; previous is not, so it is
        // refused with a toast and reaches neither the session nor the vendor.
        Ui.await("next reached the session", () -> received.contains("next"));
        assertFalse(received.contains("previous"));
        BluetoothMusicSession.get(app).command(VendorBluetooth.PREVIOUS);
        assertEquals("当前媒体不支持此操作", ShadowToast.getTextOfLatestToast());
        assertTrue(vendor.commands.isEmpty());
    }

    @Test
    public void nothingAvailableAsksForMediaAccess() {
        // With no vendor registration and no listener access, the page offers the media access
        // button, which opens the notification listener settings.
        BluetoothMusicActivity page =
                Robolectric.buildActivity(BluetoothMusicActivity.class).setup().get();
        advance(1300);
        assertTrue(Ui.texts(page).contains("允许媒体访问"));
        Ui.tap(page, "允许媒体访问");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());
    }

    @Test
    public void lyricDetection() {
        // update() takes title, artist field and album plus a time in ms, and returns true only
        // when the track itself changed.
        BluetoothTrack track = new BluetoothTrack();
        // A title that names the song: an ordinary player.
        assertTrue(track.update(new String[] {"晴天", "周杰伦", "叶惠美"}, 0));
        assertEquals("晴天", track.song);
        assertEquals("", track.lyric);
        // A song-artist field whose song part is the album: lyrics arrive in the title.
        assertTrue(track.update(new String[] {"第一句", "晴天-周杰伦", "晴天"}, 0));
        assertEquals("周杰伦", track.artist);
        assertEquals("第一句", track.lyric);
        assertFalse("a new lyric line is the same track",
                track.update(new String[] {"第二句", "晴天-周杰伦", "晴天"}, 0));
        assertEquals("第二句", track.lyric);
        // An earlier '-' wins where the text before it is the title.
        track.clear();
        track.update(new String[] {"Song", "Song-Art-ist", ""}, 0);
        assertEquals("Song", track.song);
        assertEquals("Art-ist", track.artist);
        assertEquals("", track.lyric);
        // A stale title change with the same artist and album counts as lyrics too.
        track.clear();
        track.update(new String[] {"七里香", "周杰伦-七里香", "专辑"}, 0);
        assertEquals("七里香", track.song);
        track.clear();
        track.update(new String[] {"窗外的麻雀", "七里香-周杰伦", "专辑"}, 0);
        assertEquals("窗外的麻雀", track.song);
        // Traced: at 0 the song part 七里香 differs from the album, so the title 窗外的麻雀 is the song;
        // 6000 ms later a new title with the same artist field and album becomes the lyric and the
        // song falls back to 七里香.
        track.update(new String[] {"在电线杆上多嘴", "七里香-周杰伦", "专辑"}, 6000);
        assertEquals("七里香", track.song);
        assertEquals("在电线杆上多嘴", track.lyric);
    }

    private static byte[] image() {
        // A 40 by 30 red PNG, so the cover test can check the decoded size and a pixel.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Two pipes link BipObex to the peer: what the client writes reaches the peer's input, and
     * what the peer writes comes back on the client's input.
     */
    private static BipObex obexWith(BipPeerStandIn peer) throws IOException {
        PipedOutputStream toPeer = new PipedOutputStream();
        PipedInputStream peerIn = new PipedInputStream(toPeer, 8192);
        PipedOutputStream fromPeer = new PipedOutputStream();
        PipedInputStream clientIn = new PipedInputStream(fromPeer, 8192);
        // A daemon thread cannot keep the JVM alive if the peer stays blocked on a pipe after the
        // test ends.
        Thread thread = new Thread(() -> peer.serve(peerIn, fromPeer));
        thread.setDaemon(true);
        thread.start();
        return new BipObex(clientIn, toPeer);
    }

    @Test
    public void bipObexAgainstAPeer() throws Exception {
        // 10,000 bytes that repeat every 256, so the image matches only if every part arrives
        // complete and in order.
        byte[] image = new byte[10_000];
        for (int index = 0; index < image.length; index++) image[index] = (byte) index;
        BipObex obex = obexWith(new BipPeerStandIn(image, 3000));
        obex.connect();
        assertArrayEquals(image, obex.image("1234567"));
        try {
            // A handle of five digits fails with the Invalid BIP handle message.
            obex.image("12345");
            fail("a handle is seven digits");
        } catch (IOException expected) {
            assertEquals("Invalid BIP handle", expected.getMessage());
        }

        BipPeerStandIn refusing = new BipPeerStandIn(image, 3000);
        // refuse and badPacket each make connect() fail with its own message.
        refusing.refuse = true;
        try {
            obexWith(refusing).connect();
            fail("refused");
        } catch (IOException expected) {
            assertEquals("BIP session refused", expected.getMessage());
        }
        BipPeerStandIn broken = new BipPeerStandIn(image, 3000);
        broken.badPacket = true;
        try {
            obexWith(broken).connect();
            fail("bad packet");
        } catch (IOException expected) {
            assertEquals("Invalid OBEX packet size", expected.getMessage());
        }
    }

    @Test
    public void coverFromAContentUri() throws Exception {
        Uri art = Uri.parse(
                "content://com.android.bluetooth.avrcpcontroller.AvrcpCoverArtProvider/1");
        // The resolver returns the PNG for the art URI, which the source must read and decode as
        // the cover.
        shadowOf(app.getContentResolver()).registerInputStream(art,
                new java.io.ByteArrayInputStream(image()));
        Bitmap[] covers = new Bitmap[1];
        StandardMediaSource[] source = new StandardMediaSource[1];
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(MediaAccess.listener(app), true);
        MediaController controller = playerSession(new CopyOnWriteArrayList<>());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "歌")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, art.toString()).build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        source[0] = new StandardMediaSource(app, new android.os.Handler(
                android.os.Looper.getMainLooper()),
                snapshot -> covers[0] = snapshot == null ? null : snapshot.cover);
        // Art is fetched at most every 10 s of uptime.
        advance(10_001);
        // start() comes only after uptime passes 10 s, so the first fetch is not held back by that
        // limit.
        source[0].start();
        Ui.await("decoded cover", () -> covers[0] != null);
        // The decoded cover keeps the PNG's 40-pixel width and red colour.
        assertEquals(40, covers[0].getWidth());
        assertEquals(Color.RED, covers[0].getPixel(5, 5));
        source[0].stop();
    }

    @Test
    public void unreadableCoverStillPassesTheNewTrack() {
        Uri art = Uri.parse(
                "content://com.android.bluetooth.avrcpcontroller.AvrcpCoverArtProvider/2");
        shadowOf(app.getContentResolver()).registerInputStream(art,
                new java.io.ByteArrayInputStream("not an image".getBytes()));
        List<Object[]> passed = new CopyOnWriteArrayList<>();
        // Each track's metadata reaches the callback together with its cover, or null when there
        // is none.
        BluetoothArtwork artwork = new BluetoothArtwork(app,
                new android.os.Handler(android.os.Looper.getMainLooper()),
                (metadata, cover) -> passed.add(new Object[] {metadata, cover}));
        artwork.start();
        Intent track = new Intent("android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT");
        track.putExtra("android.bluetooth.avrcp-controller.profile.extra.METADATA",
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "旧歌")
                        .putBitmap(MediaMetadata.METADATA_KEY_ART,
                                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build());
        // The first track carries an embedded bitmap; the second only an art URI whose content is
        // not an image.
        app.sendBroadcast(track, android.Manifest.permission.BLUETOOTH_PRIVILEGED);
        Ui.idle();
        track = new Intent(track.getAction());
        track.putExtra("android.bluetooth.avrcp-controller.profile.extra.METADATA",
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "新歌")
                        .putString(MediaMetadata.METADATA_KEY_ART_URI, art.toString()).build());
        app.sendBroadcast(track, android.Manifest.permission.BLUETOOTH_PRIVILEGED);
        // The second track must arrive even though its art cannot be decoded.
        Ui.await("the new track without a cover", () -> passed.size() == 2);
        assertEquals("新歌", ((MediaMetadata) passed.get(1)[0])
                .getString(MediaMetadata.METADATA_KEY_TITLE));
        // The cover is null rather than the first track's bitmap, so an old cover never sticks to
        // a new track.
        assertEquals(null, passed.get(1)[1]);
        artwork.stop();
    }
}
