/*
 * Drives AppManagementActivity in Robolectric against AdbdStandIn, whose port() is published as
 * service.adb.tcp.port, and against ShizukuServerStandIn, checking activation and consent,
 * disabling, removal and restore, protected packages, the CompatHelper branches and command
 * validation. Each test opens a page, waits for its status line, then taps row actions and
 * confirms dialogs through the Ui helpers. setUp installs three packages; tearDown clears the adb
 * properties and the Shizuku binder so the next test starts with nothing detected.
 */
package local.codex.carlauncher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import local.codex.carlauncher.manage.CommandResult;
import local.codex.carlauncher.manage.CompatHelper;
import local.codex.carlauncher.manage.ManagementAccess;
import local.codex.carlauncher.manage.ManagementCommand;
import local.codex.carlauncher.manage.ManagementUserService;
import local.codex.standins.AdbdStandIn;
import local.codex.standins.ShizukuServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rikka.shizuku.Shizuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: app management, through the device's adbd stand-in and the Shizuku stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppManagementTest {
    /**
     * The preinstalled package whose row offers management actions in these tests.
     */
    private static final String RADIO = "com.vendor.radio";
    private Application app;
    private AdbdStandIn adbd;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adbd = new AdbdStandIn(app);
        // Only this property lets LocalAdbBackend find the port; tests that need no adb route
        // blank it again.
        ShadowSystemProperties.override("service.adb.tcp.port", String.valueOf(adbd.port()));
        // The radio and canbus packages are installed with the same flags, so canbus is shown as
        // protected for its name, not for how it was installed.
        Packages.install(app, RADIO, "收音机", true, true);
        Packages.install(app, "com.example.game", "小游戏", false, true);
        Packages.install(app, "com.hcn.canbus", "车身总线", true, true);
    }

    @After
    public void tearDown() throws Exception {
        adbd.close();
        // A null binder drops any Shizuku server a test registered, so it cannot carry over into
        // the next test.
        Shizuku.onBinderReceived(null, app.getPackageName());
        ShadowSystemProperties.override("service.adb.tcp.port", "");
        ShadowSystemProperties.override("service.adb.tls.port", "");
    }

    private AppManagementActivity open() {
        return Robolectric.buildActivity(AppManagementActivity.class).setup().get();
    }

    private static String status(AppManagementActivity page) {
        List<String> texts = Ui.texts(page);
        // The status line is the second text after the page title, so this depends on the page's
        // text order.
        return texts.get(texts.indexOf("高级应用管理") + 2);
    }

    private static void awaitStatus(AppManagementActivity page, String text) {
        Ui.await("status " + text, () -> status(page).equals(text));
    }

    /** The row of a package: its texts and its action button, if any. */
    private static View row(AppManagementActivity page, String packageName) {
        // Rows are built again from the adapter instead of being found on screen, so rows outside
        // the visible area are still found and the texts reflect the adapter's current data.
        ListView list = Ui.first(page.getWindow().getDecorView(), ListView.class);
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            View row = list.getAdapter().getView(index, null, list);
            if (Ui.find(row, packageName) != null) return row;
        }
        return null;
    }

    private static Button action(View row) {
        android.view.ViewGroup group = (android.view.ViewGroup) row;
        // The action button, when there is one, is the row's last child; a row ending in text
        // yields null.
        View last = group.getChildAt(group.getChildCount() - 1);
        return last instanceof Button ? (Button) last : null;
    }

    /** Taps a row's action, picks a choice when offered one (-1: none), and confirms. */
    private static void manage(AppManagementActivity page, String packageName, int choice) {
        action(row(page, packageName)).performClick();
        Ui.idle();
        if (choice >= 0) {
            // The choice dialog must be answered before the confirmation dialog appears; on the
            // radio row choice 0 is disable and 1 is removal, as the tests below show.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
            Ui.idle();
        }
        confirm();
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This takes the latest dialog, so it must follow straight after the step that opened the
        // confirmation.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    private boolean enabled(String name) throws Exception {
        // MATCH_UNINSTALLED_PACKAGES keeps the lookup working after the package is removed from
        // the current user.
        return app.getPackageManager().getApplicationInfo(name,
                PackageManager.MATCH_UNINSTALLED_PACKAGES).enabled;
    }

    private void activate(AppManagementActivity page) {
        // The first status shows the page found adbd without a prompt; setting consent before the
        // tap lets the first handshake succeed, so activation costs exactly one prompt.
        awaitStatus(page, "已检测到无线调试，点击启用预装管理完成授权");
        adbd.consent = true;
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "高级管理已启用 · 本机无线调试授权");
    }

    @Test
    public void disablingAPreinstalledAppRunsPmThroughAdbAndIsRecorded() throws Exception {
        AppManagementActivity page = open();
        activate(page);
        // One prompt in all: the check at page start showed none and the tap showed one.
        assertEquals(1, adbd.prompts);
        assertTrue(Ui.texts(row(page, RADIO)).contains("预装应用"));
        manage(page, RADIO, 0);
        Ui.await("disabled", () -> "已完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(enabled(RADIO));
        // Every argument is single-quoted and pm is called by absolute path for user 0; the
        // assertion pins this exact shell text.
        assertTrue(adbd.commands.contains(
                "'/system/bin/pm' 'disable-user' '--user' '0' '" + RADIO + "'"));
        Ui.await("row shows disabled", () -> Ui.texts(row(page, RADIO)).contains("已停用"));

        Ui.tap(page, "记录");
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        String report = shadowOf(history).getMessage().toString();
        // The record pairs the action label with its confirmed state, then the package on the next
        // line.
        assertTrue(report, report.contains("停用应用 · 已确认\n" + RADIO));

        // The restore path: enabling again.
        manage(page, RADIO, -1);
        // Enabling runs in the background, so the state is polled, and a failed lookup counts as
        // not yet enabled.
        Ui.await("enabled again", () -> {
            try {
                return enabled(RADIO);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void removalAndRestoreNeedInstallExisting() throws Exception {
        AppManagementActivity page = open();
        activate(page);
        // Removal for the current user turns the row's action into restore, and restoring brings
        // back the preinstalled label.
        manage(page, RADIO, 1);
        Ui.await("removed", () -> Ui.texts(row(page, RADIO)).contains("已从当前用户移除"));
        assertEquals("恢复", action(row(page, RADIO)).getText().toString());
        manage(page, RADIO, -1);
        Ui.await("restored", () -> Ui.texts(row(page, RADIO)).contains("预装应用"));

        // Without install-existing only disabling is offered, and removal is refused.
        page.finish();
        // Turning off install-existing before a new page is opened makes that page's check find no
        // way to restore.
        adbd.installExisting = false;
        AppManagementActivity second = open();
        // The key was accepted on the first page, so the second page connects without a prompt.
        awaitStatus(second, "高级管理已启用 · 本机无线调试授权");
        action(row(second, RADIO)).performClick();
        Ui.idle();
        // With disabling as the only choice, the tap goes straight to the confirmation dialog,
        // whose title names the action.
        AlertDialog only = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("停用应用", shadowOf(only).getTitle().toString());
        assertEquals("此系统没有可确认的恢复接口，请使用停用功能",
                refusal(ManagementCommand.REMOVE, RADIO));
    }

    /** What a fresh, ready ManagementAccess answers for a command it refuses. */
    private String refusal(int operation, String packageName) {
        // A second ManagementAccess with a no-op status callback; probe() works in the background,
        // so ready() is polled before executing.
        ManagementAccess access = new ManagementAccess(app, text -> { });
        try {
            access.probe();
            Ui.await("access ready", access::ready);
            // Comparing the command count before and after shows a refusal happens before anything
            // is sent to adbd.
            int before = adbd.commands.size();
            CommandResult[] refused = new CommandResult[1];
            access.execute(operation, packageName, result -> refused[0] = result);
            assertEquals("nothing reaches the shell", before, adbd.commands.size());
            // Reading refused[0] right after execute() relies on the callback having already run
            // for a refused command.
            return refused[0].output;
        } finally {
            // Closing in finally releases the extra connection even when an assertion fails.
            access.close();
        }
    }

    @Test
    public void protectedPackagesAreNeverOfferedOrRun() throws Exception {
        AppManagementActivity page = open();
        activate(page);
        View canbus = row(page, "com.hcn.canbus");
        // The protected row has no button, and neither does this app's own row, while an ordinary
        // app offers uninstall.
        assertTrue(Ui.texts(canbus).contains("预装应用 · 已保护"));
        assertNull(action(canbus));
        assertNull("this app's own row has no action", action(row(page, app.getPackageName())));
        assertEquals("卸载", action(row(page, "com.example.game")).getText().toString());

        // ManagementUserService is called directly with the process uid set to 2000; its JSON
        // answer for systemui has exit -1 and the protected message.
        ShadowProcess.setUid(2000);
        JSONObject refused = new JSONObject(new ManagementUserService()
                .execute(ManagementCommand.DISABLE, "com.android.systemui", 0));
        assertEquals(-1, refused.getInt("exit"));
        assertEquals("受保护组件不可修改", refused.getString("output"));
        // The same refusal text comes back through ManagementAccess for the canbus package.
        assertEquals("受保护组件不可修改", refusal(ManagementCommand.DISABLE, "com.hcn.canbus"));
    }

    @Test
    public void consentMessagesAndALostConnection() throws Exception {
        AppManagementActivity page = open();
        awaitStatus(page, "已检测到无线调试，点击启用预装管理完成授权");
        // No prompt yet, since connect() only checks the port until the key has been accepted.
        assertEquals("a probe never shows the prompt", 0, adbd.prompts);
        // With consent still off the tap runs a handshake, shows one prompt and fails, which
        // LocalAdbBackend reports as NeedsConsent with this text.
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "请在车机弹出的“允许调试”提示中选择允许，然后再次点击启用预装管理");
        assertEquals(1, adbd.prompts);

        adbd.consent = true;
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "高级管理已启用 · 本机无线调试授权");
        // With dropOn set to disable-user, that command ends in a lost connection: the status asks
        // for activation again, the app stays enabled and the activation button is usable again.
        adbd.dropOn = "disable-user";
        manage(page, RADIO, 0);
        awaitStatus(page, "授权连接已断开，请重新启用");
        assertTrue(enabled(RADIO));
        assertTrue("activation is offered again", Ui.find(page.getWindow().getDecorView(),
                "启用预装管理").isEnabled());
    }

    @Test
    public void wirelessDebuggingTlsPortIsNotTried() {
        // Only the TLS property holds the port, which LocalAdbBackend never reads, so neither the
        // check nor the tap reaches adbd and no prompt appears.
        ShadowSystemProperties.override("service.adb.tcp.port", "");
        ShadowSystemProperties.override("service.adb.tls.port", String.valueOf(adbd.port()));
        AppManagementActivity page = open();
        awaitStatus(page, "此系统暂无可用无线授权方式，只开放普通应用卸载");
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "此系统暂无可用无线授权方式，只开放普通应用卸载");
        assertEquals(0, adbd.prompts);
    }

    @Test
    public void shizukuRouteWithItsPermission() throws Exception {
        // Blanking the TCP port removes the adb route, leaving Shizuku as the only route.
        ShadowSystemProperties.override("service.adb.tcp.port", "");
        ShizukuServerStandIn server = new ShizukuServerStandIn(app);
        // Handing the server's binder to Shizuku makes the library treat a server as running;
        // idling lets its listeners run.
        Shizuku.onBinderReceived(server, app.getPackageName());
        Ui.idle();

        AppManagementActivity page = open();
        // Waits for the check to finish before the permission answer is set.
        Ui.await("probe done", () -> !status(page).startsWith("正在检查"));
        server.permissionAnswer = false;
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "未获得系统授权，普通应用仍可卸载");
        // Each tap asks the Shizuku server for permission once, so the count is 1 after the
        // refusal and 2 after the grant.
        assertEquals(1, server.requests);

        server.permissionAnswer = true;
        Ui.tap(page, "启用预装管理");
        awaitStatus(page, "高级管理已启用 · Shizuku / Sui 授权");
        assertEquals(2, server.requests);
    }

    /** A page of this app whose package carries the helper's installer as an asset. */
    public static final class BundlingActivity extends android.app.Activity {
        /**
         * Set by bundling() before CompatHelper looks at the assets.
         */
        android.content.res.AssetManager assets;

        @Override
        public android.content.res.AssetManager getAssets() {
            return assets;
        }
    }

    private BundlingActivity bundling() throws Exception {
        // A zip with one entry under assets/ is loaded through AssetManager's addAssetPath by
        // reflection; CompatHelper only opens and copies the entry, so its content is never
        // checked.
        java.io.File zip = new java.io.File(app.getCacheDir(), "bundle.zip");
        try (java.util.zip.ZipOutputStream out =
                     new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("assets/compat-helper.apk"));
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        android.content.res.AssetManager assets =
                android.content.res.AssetManager.class.getDeclaredConstructor().newInstance();
        android.content.res.AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(assets, zip.getPath());
        // Built but not set up: CompatHelper needs only its assets, package manager and files
        // folder.
        BundlingActivity activity = Robolectric.buildActivity(BundlingActivity.class).get();
        activity.assets = assets;
        return activity;
    }

    @Test
    public void compatHelperInstallsItsBundledPackage() throws Exception {
        BundlingActivity activity = bundling();
        assertTrue(CompatHelper.eligible(activity));
        // With install permission refused, launch stops at this package's unknown-sources settings
        // page under request code 752.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        CompatHelper.launch(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult sources =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(752, sources.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.intent.getAction());
        assertEquals("package:" + app.getPackageName(), sources.intent.getDataString());

        // Once allowed, the same call copies the asset into files/compat and starts the installer
        // under request code 751 with a FileProvider URI.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        CompatHelper.launch(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult install =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(751, install.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals("content://local.codex.carhome.portable.files/compat/compat-helper.apk",
                install.intent.getDataString());
        assertTrue(new java.io.File(app.getFilesDir(), "compat/compat-helper.apk").isFile());
    }

    @Test
    public void compatHelperBranches() throws Exception {
        AppManagementActivity page = open();
        try {
            // This page has no bundled asset and nothing is installed, so launch fails with the
            // not-bundled message before starting anything.
            CompatHelper.launch(page);
            fail("no helper to be had");
        } catch (Exception expected) {
            assertEquals("本应用未附带授权组件", expected.getMessage());
        }
        assertFalse(CompatHelper.eligible(app));

        Packages.install(app, "local.codex.carhome.compat", "授权组件", false, true);
        // A resolve info for the package's launch intent makes it launchable, so launch opens it
        // under request code 753.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                app.getPackageManager().getLaunchIntentForPackage("local.codex.carhome.compat"),
                new android.content.pm.ResolveInfo());
        assertTrue(CompatHelper.eligible(app));
        CompatHelper.launch(page);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(page).getNextStartedActivityForResult();
        assertEquals(753, started.requestCode);
        assertEquals("local.codex.carhome.compat", started.intent.getComponent().getPackageName());

        // The helper's answer goes back to detection, which tries adbd again.
        adbd.consent = true;
        // The result's message extra is shown as a toast, and detection runs again and now finds
        // adbd with consent on.
        shadowOf(page).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("message", "已开启无线调试"));
        assertEquals("已开启无线调试", ShadowToast.getTextOfLatestToast());
        awaitStatus(page, "高级管理已启用 · 本机无线调试授权");
    }

    @Test
    public void commandsAreValidated() {
        // Each name must be refused by the constructor: null, a bare word, a leading digit, a
        // semicolon, a space and quotes.
        String[] bad = {null, "android", "1com.x", "com.x;reboot", "com.x y", "com.'x'"};
        for (String name : bad) {
            try {
                new ManagementCommand(ManagementCommand.DISABLE, name, 0);
                fail(name);
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
        // Each pair is an operation and a user id, passed with a null package, and each
        // combination must be refused.
        for (int[] values : new int[][] {{-1, 0}, {7, 0}, {ManagementCommand.PROBE, 1000}}) {
            try {
                new ManagementCommand(values[0], null, values[1]);
                fail();
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
        // RESTORE becomes cmd package install-existing with every argument single-quoted and the
        // user id in place; an underscore in a name is accepted.
        assertEquals("'/system/bin/cmd' 'package' 'install-existing' '--user' '10' 'com.x_y'",
                new ManagementCommand(ManagementCommand.RESTORE, "com.x_y", 10).shell());
    }
}
