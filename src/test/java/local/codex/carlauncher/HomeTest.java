/*
 * Robolectric tests that drive the launcher's home activity the way a user would: tapping texts,
 * pressing back, answering started activities with results, and reading toasts and dialogs.
 * Packages, resolvable activities, media sessions and image content are staged in the shadow
 * package manager, content resolver and system services, usually before the activity is built, so
 * the pages under test see them. Results go through `shadowOf(...).receiveResult`, so the code
 * under test sees the same request-and-result round trip it would get on a device. The last test
 * calls the wallpaper store directly to check its scaling and atomic write rules without any UI.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.codex.carlifeprobe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 5, 6 and 7: home, drawer, wallpaper, settings links and the media source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * Refreshed before every test, so each test sees its own application, package manager and
     * files directory.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private HomeActivity home() {
        // `setup()` runs the activity through create, start, resume and visible, so its pages are
        // built and tappable on return.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private Intent started() {
        // Each call takes the next intent off the application's started-activity queue, so
        // repeated calls see successive launches, and null once nothing new was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a real, decodable PNG of the given size, filled with one colour, so the wallpaper
     * code gets a valid image whose width and height the tests can check after scaling.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private Uri image(String name, byte[] data) {
        Uri uri = Uri.parse("content://media.test/" + name);
        // The supplier builds a fresh stream on every open, so the same URI can be read more than
        // once, for example to read bounds and then decode.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** The full-page wallpaper view behind the current page. */
    private static ImageView wallpaper(Activity activity) {
        // Relies on the layout order: the content view's first child is a frame, and that frame's
        // first child is the wallpaper image. A different nesting makes these casts fail.
        View frame = ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        return (ImageView) ((android.view.ViewGroup) frame).getChildAt(0);
    }

    @Test
    public void homeShowsTilesAndBackReturnsHome() {
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The home page must show all six tile texts at once; `containsAll` ignores their order.
        assertTrue(Ui.texts(home).containsAll(Arrays.asList("CarLife", "点击允许投屏权限",
                "蓝牙音乐", "蓝牙连接", "全部应用", "设置")));
        // The second visible text is expected to end in 日, the day suffix of a Chinese date, so it
        // checks that a date line sits in that position.
        assertTrue(Ui.texts(home).get(1).endsWith("日"));
        Ui.tap(home, "设置");
        assertTrue(Ui.texts(home).contains("更换壁纸"));
        home.onBackPressed();
        assertTrue(Ui.texts(home).contains("全部应用"));
        Ui.tap(home, "全部应用");
        // Opens the drawer first so the HOME intent has a page to leave; `newIntent` then delivers
        // it to the running activity, which must switch back to the home tiles.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertTrue("a repeated home intent returns home", Ui.texts(home).contains("设置"));
    }

    @Test
    public void drawerListsOpensAndUninstalls() {
        // The last two booleans decide how each package shows up. The expected list below shows
        // the updater and the probe package absent, while the Bluetooth package gives the two
        // Bluetooth entries.
        Packages.install(app, "com.example.zebra", "Zebra Maps", false, true);
        Packages.install(app, "com.example.atlas", "Atlas", false, true);
        Packages.install(app, "com.vendor.radio", "Radio", true, true);
        Packages.install(app, "com.hcn.autoupdate", "Updater", true, true);
        Packages.install(app, "local.codex.carlifeprobe", "Probe", false, true);
        Packages.install(app, "com.autochips.bluetooth", "BT", true, true);
        // A launcher activity for the Bluetooth package is registered by hand, with a
        // MAIN/LAUNCHER filter, so the package manager resolves it like a normal app entry.
        ComponentName music = new ComponentName("com.autochips.bluetooth",
                "com.autochips.bluetooth.BtMusicActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(music);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(music, launcher);

        HomeActivity home = home();
        Ui.tap(home, "全部应用");
        GridView grid = Ui.first(home.getWindow().getDecorView(), GridView.class);
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < grid.getAdapter().getCount(); index++) {
            labels.add(label(grid, index));
        }
        // Latin labels come first in alphabetical order, then the Chinese ones, so Atlas leads
        // even though Zebra Maps was installed first.
        assertEquals(Arrays.asList("Atlas", "CarLife 无线投屏", "Radio", "Zebra Maps", "蓝牙电话",
                "蓝牙音乐"), labels);

        int atlas = labels.indexOf("Atlas");
        // Clicking needs the item's view as well as its position, so the cell is built through the
        // adapter.
        grid.performItemClick(grid.getAdapter().getView(atlas, null, grid), atlas, atlas);
        assertEquals(new ComponentName("com.example.atlas", "com.example.atlas.Main"),
                started().getComponent());

        int zebra = labels.indexOf("Zebra Maps");
        // A long press on Zebra, installed with the first flag false, must ask the system to
        // uninstall it and wait for a result.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, zebra, zebra);
        ShadowActivity.IntentForResult uninstall = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:com.example.zebra", uninstall.intent.getDataString());
        // Removes the package the way the system would before the result comes back, so the
        // refresh that the result triggers can no longer find it.
        shadowOf(app.getPackageManager()).removeActivity(
                new ComponentName("com.example.zebra", "com.example.zebra.Main"));
        shadowOf(app.getPackageManager()).removePackage("com.example.zebra");
        shadowOf(home).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        // The grid is looked up again in case the refresh built a new view, so a stale reference
        // is not checked.
        grid = Ui.first(home.getWindow().getDecorView(), GridView.class);
        assertEquals("the list refreshed", 5, grid.getAdapter().getCount());

        // After the refresh the order is Atlas, CarLife 无线投屏, Radio, 蓝牙电话, 蓝牙音乐, which puts Radio
        // at index 2.
        int radio = 2;
        assertEquals("Radio", label(grid, radio));
        // Radio was installed with the first flag true, and a long press on it must open the
        // management page instead of an uninstall.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, radio, radio);
        Intent manage = started();
        assertEquals(AppManagementActivity.class.getName(), manage.getComponent().getClassName());
        AppManagementActivity page =
                Robolectric.buildActivity(AppManagementActivity.class, manage).setup().get();
        assertTrue(Ui.texts(page).contains("com.vendor.radio"));
    }

    private static String label(GridView grid, int index) {
        // Assumes each cell is a LinearLayout whose second child is the label TextView.
        LinearLayout row = (LinearLayout) grid.getAdapter().getView(index, null, grid);
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void pickedImageBecomesTheWallpaperEverywhere() {
        HomeActivity home = home();
        Ui.tap(home, "设置");
        Ui.tap(home, "更换壁纸");
        Ui.tap(home, "选择图片");
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker's answer comes back as a result with the image URI as data, as a document
        // picker would return it.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(image("big.png", png(2560, 1600))));
        Ui.await("wallpaper shown", () -> Ui.texts(home).contains("当前使用自选图片，按屏幕比例居中显示"));
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) wallpaper(home).getDrawable())
                .getBitmap();
        // 2560×1600 scaled to a width of 1280 keeps the 16:10 ratio: 1600×1280/2560 = 800.
        assertEquals(1280, shown.getWidth());
        assertEquals(800, shown.getHeight());
        home.onBackPressed();
        Ui.tap(home, "全部应用");
        // The wallpaper view must stay visible on the drawer page too, not only on the home page.
        assertEquals(View.VISIBLE, wallpaper(home).getVisibility());

        // Kept after a restart.
        HomeActivity again = home();
        // A second activity reads the saved file again; the wait is there because the image may
        // load after setup returns.
        Ui.await("wallpaper loaded", () -> wallpaper(again).getVisibility() == View.VISIBLE);

        // An unreadable image gives the toast and keeps the old one.
        Ui.tap(again, "设置");
        Ui.tap(again, "更换壁纸");
        Ui.tap(again, "选择图片");
        pick = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(image("broken.png", new byte[] {1, 2, 3})));
        // A three-byte payload cannot be decoded, so the store must fail and the page must show
        // the toast while keeping the current wallpaper visible.
        Ui.await("toast", () -> "壁纸无法更新，请选择一张可打开的图片".equals(
                ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, wallpaper(again).getVisibility());

        Ui.tap(again, "恢复默认背景");
        Ui.await("default", () -> Ui.texts(again).contains("当前使用浅蓝玻璃背景"));
        assertEquals(View.GONE, wallpaper(again).getVisibility());
        // Restoring the default both hides the image view and deletes the stored file, so the next
        // start shows the glass background.
        assertFalse(new File(app.getFilesDir(), "wallpaper.image").exists());
    }

    @Test
    public void pickerFallsBackToGetContentThenAToast() {
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // picker must catch that and fall back.
        shadowOf(app).checkActivities(true);
        HomeActivity home = home();
        Ui.tap(home, "设置");
        Ui.tap(home, "更换壁纸");
        Ui.tap(home, "选择图片");
        // No picker resolves at all yet, so both attempts fail and the toast appears.
        assertEquals("车机上没有可用的图片选择器", ShadowToast.getTextOfLatestToast());

        // Only a GET_CONTENT picker with the openable category and image type is made to resolve,
        // so the launched action shows that the open-document attempt failed first and the
        // fallback was taken.
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(getContent, resolver("files"));
        Ui.tap(home, "选择图片");
        assertEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    /** Another launcher's home activity. */
    private void homeApp(String packageName) {
        // Called only for its side effect of installing packageName/.Main; the returned
        // ResolveInfo is not needed here.
        resolver(packageName);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(packageName, packageName + ".Main"), home);
    }

    /** An installed activity, packageName/.Main, that resolves the given intents. */
    private ResolveInfo resolver(String packageName) {
        // Registers the activity in the package manager, labelled with its package name, so
        // component lookups and the chooser can find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(packageName, packageName + ".Main")).nonLocalizedLabel =
                packageName;
        // A separate ResolveInfo for the same component, handed to `addResolveInfoForIntent` so
        // that the chosen intents resolve to it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        return info;
    }

    @Test
    public void settingsLinksWithAndWithoutTargets() {
        // First pass: nothing resolves, so the car settings row must be left out and every other
        // link must fall back to its own toast.
        shadowOf(app).checkActivities(true);
        HomeActivity home = home();
        Ui.tap(home, "设置");
        assertNull("no car settings row where it does not resolve",
                Ui.find(home.getWindow().getDecorView(), "原厂车机设置"));
        String[] rows = {"默认桌面", "Android 系统设置", "标准媒体访问授权"};
        String[] toasts = {"此系统未提供默认桌面设置入口", "系统设置入口不可用", "此系统未提供媒体访问授权入口"};
        for (int index = 0; index < rows.length; index++) {
            Ui.tap(home, rows[index]);
            assertEquals(toasts[index], ShadowToast.getTextOfLatestToast());
        }
        Ui.tap(home, "打开原厂桌面");
        assertEquals("没有其他可用桌面", ShadowToast.getTextOfLatestToast());

        android.content.pm.PackageManager pm = app.getPackageManager();
        for (String action : new String[] {Settings.ACTION_HOME_SETTINGS, Settings.ACTION_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}) {
            // Every settings action now resolves to one stand-alone settings activity.
            shadowOf(pm).addResolveInfoForIntent(new Intent(action), resolver("com.android.settings"));
        }
        homeApp("com.stock.launcher");
        shadowOf(pm).addActivityIfNotPresent(new ComponentName("com.hcn.autosetting",
                "com.hcn.autosetting.ui.SettingActivity"));
        // Leaving and opening the settings page again rebuilds it, so the car settings row, which
        // resolves only now, appears.
        home.onBackPressed();
        Ui.tap(home, "设置");
        String[][] opened = {{"默认桌面", Settings.ACTION_HOME_SETTINGS},
                {"Android 系统设置", Settings.ACTION_SETTINGS},
                {"系统蓝牙设置", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"标准媒体访问授权", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}};
        for (String[] link : opened) {
            Ui.tap(home, link[0]);
            assertEquals(link[0], link[1], started().getAction());
        }
        Ui.tap(home, "原厂车机设置");
        assertEquals("com.hcn.autosetting", started().getComponent().getPackageName());
        // With exactly one other home app, the launcher opens it directly and shows no chooser.
        Ui.tap(home, "打开原厂桌面");
        assertEquals(new ComponentName("com.stock.launcher", "com.stock.launcher.Main"),
                started().getComponent());

        // A second home app means two candidates, so the same tap must now show a chooser dialog.
        homeApp("com.other.launcher");
        Ui.tap(home, "打开原厂桌面");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("选择原厂桌面", shadowOf(choice).getTitle().toString());
        List<String> homes = new ArrayList<>();
        // The candidates' order is not fixed, so the test reads both and clicks by label, not by
        // position.
        for (int index = 0; index < 2; index++) {
            homes.add(choice.getListView().getAdapter().getItem(index).toString());
        }
        shadowOf(choice).clickOnItem(homes.indexOf("com.other.launcher"));
        assertEquals("com.other.launcher", started().getComponent().getPackageName());
    }

    @Test
    public void mediaSourceNeedsAccessThenStoresTheChoice() {
        HomeActivity home = home();
        Ui.tap(home, "设置");
        Ui.tap(home, "蓝牙媒体来源");
        // Without notification listener access, choosing a media source sends the user to grant
        // that access first.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().getAction());

        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(MediaAccess.listener(app), true);
        MediaSessionManager sessions = app.getSystemService(MediaSessionManager.class);
        // Two sessions are active: one from a music player and one owned by this app.
        for (String owner : new String[] {"com.music.player", app.getPackageName()}) {
            MediaController controller = new MediaController(app,
                    new MediaSession(app, owner).getSessionToken());
            shadowOf(controller).setPackageName(owner);
            shadowOf(sessions).addController(controller);
        }
        Packages.install(app, "com.music.player", "音乐", false, false);
        Ui.tap(home, "蓝牙媒体来源");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list has two entries; the second is written as the app label, a middle dot, then the
        // package name.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("音乐 · com.music.player", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        // The choice is stored under the key "source" in the "media_access" preferences, which the
        // test reads back directly.
        assertEquals("com.music.player", app.getSharedPreferences("media_access",
                Context.MODE_PRIVATE).getString("source", ""));
    }

    @Test
    public void wallpaperStoreScalesAndWritesAtomically() throws Exception {
        // 3000×1000 scaled to a width of 1280 gives 1000×1280/3000 = 426.67, which rounds to 427.
        Bitmap big = WallpaperStore.save(app, image("wide.png", png(3000, 1000)));
        assertEquals(1280, big.getWidth());
        assertEquals(427, big.getHeight());
        // An image already narrower than 1280 is kept at its own size, 640 here.
        Bitmap small = WallpaperStore.save(app, image("small.png", png(640, 400)));
        assertEquals(640, small.getWidth());

        AtomicFile file = new AtomicFile(new File(app.getFilesDir(), "atomic.image"));
        WallpaperStore.writeImage(file, small);
        Bitmap recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        try {
            // A recycled bitmap cannot be compressed, so the write throws partway through.
            WallpaperStore.writeImage(file, recycled);
            fail("a recycled bitmap can't be written");
        } catch (RuntimeException expected) {
            // The old image stays.
        }
        // The failed write must leave the earlier 640-wide image in place, since AtomicFile
        // replaces the file only when a write completes.
        assertEquals(640, WallpaperStore.readImage(file).getWidth());
        // Reading a file that was never written returns null instead of throwing.
        assertNull(WallpaperStore.readImage(new AtomicFile(new File(app.getFilesDir(), "none"))));
    }
}
