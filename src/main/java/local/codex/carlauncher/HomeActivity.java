/*
 * Launcher home screen that swaps between four full-screen pages (home tiles, app drawer,
 * wallpaper chooser, settings), rebuilding the entire content view from code each time a page is
 * shown. Every page starts from page(), which lays the saved wallpaper and a tint over the default
 * background and clears references to wallpaper-page views, so later callbacks only touch views
 * that are on screen. currentPage gates the listeners: the Bluetooth music listener and the
 * projection status listener update home views only while the home page is showing. Wallpaper
 * loading, saving and clearing run on a background thread, and a request counter makes sure only
 * the newest result reaches the UI. All sizes pass through layoutScale(), which shrinks the layout
 * on screens smaller than 1024x600 dp.
 */
package local.codex.carlauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import local.codex.carlifeprobe.ProjectionApplication;
import local.codex.carlifeprobe.ProjectionAudioChannel;
import local.codex.carlifeprobe.R;

public final class HomeActivity extends Activity {
    /**
     * Package of the projection app, used for a fixed drawer label and for the hidden direct-entry
     * package.
     */
    private static final String PROJECTION = "local.codex.carlifeprobe";
    /**
     * Vendor Bluetooth package; its launcher activities are relabelled in the drawer by class
     * name.
     */
    private static final String BLUETOOTH = "com.autochips.bluetooth";
    /**
     * Vendor car-settings package; its settings activity is reached by an explicit class name and
     * is offered only when it resolves.
     */
    private static final String CAR_SETTINGS = "com.hcn.autosetting";
    private static final int FOREGROUND = GlassUi.INK;
    private static final int MUTED = GlassUi.MUTED;
    /**
     * Request codes that onActivityResult uses to tell the picker result from the uninstall
     * result.
     */
    private static final int PICK_WALLPAPER = 1;
    private static final int UNINSTALL_APP = 2;

    /**
     * Records which page was built last, so listeners, back handling and activity results act only
     * on the page that is showing.
     */
    private enum Page { HOME, APPS, WALLPAPER, SETTINGS }
    private Page currentPage = Page.HOME;

    /**
     * Packages left out of the drawer, on top of this launcher's own package, which
     * launchableApps() always skips.
     */
    private static final Set<String> HIDDEN_FROM_DRAWER = new HashSet<>(Arrays.asList(
            "com.hcn.autoupdate",
            "com.hcn.canupgrade",
            "com.hcn.mcuupgrade",
            PROJECTION + ".direct"));

    private LinearLayout projectionTile;
    private LinearLayout managementTile;
    private ImageView wallpaperPreview;
    private ImageView wallpaperView;
    private View wallpaperScrim;
    private TextView wallpaperDescription;
    /**
     * Last bitmap delivered by a wallpaper operation; null means the default background is used.
     */
    private Bitmap wallpaper;
    /**
     * True from the start of a wallpaper operation until its result is handled; wallpaper actions
     * show a toast instead of starting while it is set.
     */
    private boolean wallpaperBusy;
    /**
     * Generation counter for wallpaper operations; each call to updateWallpaper() increments it,
     * and only the result whose number still matches is applied.
     */
    private int wallpaperRequest;
    private BluetoothMusicSession musicSession;
    /**
     * Card from the most recent home page; it is replaced each time showHome() runs.
     */
    private BluetoothMusicCard musicCard;
    private final Consumer<BluetoothMusicSession.State> musicListener =
            state -> {
                if (currentPage != Page.HOME || musicCard == null) return;
                musicCard.render(state);
            };
    private final Consumer<String> projectionListener =
            event -> runOnUiThread(this::refreshProjectionStatus);
    private String projectionStatus = "正在读取状态";
    private String managementStatus = "卸载与恢复应用";

    /**
     * Builds the home page before the wallpaper finishes loading, so the first frame shows the
     * default background. The startup load passes reportFailure=false, so a missing or unreadable
     * saved wallpaper just leaves the default background.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        GlassUi.fullscreen(this);
        musicSession = BluetoothMusicSession.get(this);
        showHome();
        Context app = getApplicationContext();
        updateWallpaper(() -> WallpaperStore.load(app), false);
    }

    /**
     * A new home intent while the launcher is already running always returns to the home page,
     * even from the drawer or settings.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GlassUi.fullscreen(this);
        if (currentPage != Page.HOME) showHome();
    }

    /**
     * Listeners are registered only between onStart and onStop. Status is read again right away
     * because events raised while stopped were not delivered.
     */
    @Override protected void onStart() {
        super.onStart();
        GlassUi.fullscreen(this);
        musicSession.observe(musicListener);
        ((ProjectionApplication) getApplication()).addStatusListener(projectionListener);
        refreshProjectionStatus();
    }

    @Override protected void onStop() {
        musicSession.remove(musicListener);
        ((ProjectionApplication) getApplication()).removeStatusListener(projectionListener);
        super.onStop();
    }

    /**
     * Maps the application's connection status code to the text shown on the projection tile; any
     * code not listed, including not started yet, shows the service-starting text. The tile is
     * touched only on the home page, where projectionTile belongs to the current layout.
     */
    private void refreshProjectionStatus() {
        switch (((ProjectionApplication) getApplication()).connectionStatus()) {
            case "connected": projectionStatus = "手机已连接"; break;
            case "handshake": projectionStatus = "正在与手机握手"; break;
            case "permission_required": projectionStatus = "点击允许投屏权限"; break;
            case "auth_error": projectionStatus = "投屏认证失败"; break;
            case "unavailable": projectionStatus = "此设备暂无法启动投屏"; break;
            case "protocol_error": projectionStatus = "协议版本不兼容"; break;
            case "waiting": projectionStatus = "等待手机连接"; break;
            default: projectionStatus = "服务启动中"; break;
        }
        if (currentPage == Page.HOME) setTileStatus(projectionTile, "CarLife", projectionStatus);
    }

    /**
     * Back goes to the home page from any other page; only on the home page is the default back
     * behaviour used.
     */
    @Override public void onBackPressed() {
        if (currentPage != Page.HOME) {
            showHome();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Requests fine location first when the application reports no projection permission. Request
     * code 760 brings the result back to onRequestPermissionsResult, which calls this method
     * again, so the listener and activity start only once permission is held.
     */
    private void openProjection() {
        ProjectionApplication app = (ProjectionApplication) getApplication();
        if (!app.hasProjectionPermission()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 760);
            return;
        }
        app.ensureListening();
        open(new Intent(this, ProjectionActivity.class), "CarLife 无法打开");
    }

    /**
     * Retries opening projection only when the first requested permission was granted; denial or
     * an empty result leaves the screen as it is.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 760
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) openProjection();
    }

    /**
     * Home layout: a clock row on top, then a body split about 1.1:1 between the large projection
     * tile and a column of two tile pairs (music card with Bluetooth, apps with settings). The
     * view IDs let these tiles be found by ID.
     */
    private void showHome() {
        currentPage = Page.HOME;
        LinearLayout root = page();
        root.setPadding(dp(27), dp(14), dp(26), dp(42));

        LinearLayout top = horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout clock = vertical();
        clock.setPadding(dp(5), 0, 0, 0);
        // Large bold time with a smaller date below; both use TextClock, so they update on their
        // own without a timer.
        clock.addView(clock("HH:mm", 46, FOREGROUND));
        clock.addView(clock("M月d日", 18, MUTED));
        top.addView(clock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = horizontal();
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyLp.setMargins(0, dp(15), 0, dp(37));
        root.addView(body, bodyLp);

        projectionTile = tile(
                "CarLife",
                projectionStatus,
                R.drawable.ic_lg_carlife,
                GlassUi.MAIN_SURFACE,
                GlassUi.BLUE,
                true,
                this::openProjection);
        projectionTile.setId(R.id.home_projection);
        LinearLayout.LayoutParams projectionLp = new LinearLayout.LayoutParams(0, -1, 1.1f);
        projectionLp.rightMargin = dp(18);
        body.addView(projectionTile, projectionLp);

        LinearLayout secondary = vertical();
        body.addView(secondary, new LinearLayout.LayoutParams(0, -1, 1));
        musicCard = new BluetoothMusicCard(this, musicSession, this::openBluetoothMusic);
        musicCard.setId(R.id.home_music);
        // Renders the current session state at once instead of waiting for the next listener
        // callback.
        musicCard.render(musicSession.state());
        View bluetooth = tile(
                "蓝牙连接",
                "设备与配对",
                R.drawable.ic_lg_bluetooth,
                GlassUi.PHONE_SURFACE,
                GlassUi.BLUE,
                false,
                this::openBluetooth);
        addPair(secondary, musicCard, bluetooth);
        View apps = tile(
                "全部应用",
                "打开与卸载应用",
                R.drawable.ic_lg_apps,
                GlassUi.BUTTON_SURFACE,
                GlassUi.BLUE,
                false,
                this::showDrawer);
        apps.setId(R.id.home_apps);
        View settings = tile(
                "设置",
                "桌面与设备",
                R.drawable.ic_lg_car,
                GlassUi.CAR_SURFACE,
                GlassUi.GREEN,
                false,
                this::showSettings);
        settings.setId(R.id.home_settings);
        addPair(secondary, apps, settings);

    }

    /**
     * Settings page: a scrolling list of action rows, a vendor Bluetooth compatibility group, and
     * a fixed version label below the scroll area.
     */
    private void showSettings() {
        currentPage = Page.SETTINGS;
        LinearLayout root = page();
        root.addView(GlassUi.header(this, "设置", this::showHome));

        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout list = vertical();
        scroll.addView(list);

        // The row label includes the current audio channel. The dialog callback rebuilds this page
        // so the label shows the new choice.
        settingsAction(
                list,
                "投屏音频通道：" + ProjectionAudioChannel.label(this),
                R.drawable.ic_lg_music,
                () -> ProjectionAudioChannel.showDialog(this, this::showSettings));
        TextView audioHint = label(
                "修改后下次投屏生效。蓝牙通道需先连接车机的蓝牙媒体音频，"
                        + "并由手机端支持。",
                15,
                MUTED,
                false);
        // label() makes single-line text, so hints are set back to multi-line to wrap.
        audioHint.setSingleLine(false);
        audioHint.setPadding(dp(16), dp(8), dp(16), 0);
        list.addView(audioHint);
        settingsAction(list, "更换壁纸", R.drawable.ic_lg_wallpaper, this::showWallpaperOptions);
        settingsAction(list, "默认桌面", R.drawable.ic_lg_home, this::showHomePicker);

        LinearLayout management = settingsAction(
                list,
                "高级应用管理",
                R.drawable.ic_lg_apps,
                () -> startActivity(new Intent(this, AppManagementActivity.class)));
        management.setId(R.id.settings_management);

        settingsAction(list, "Android 系统设置", R.drawable.ic_lg_android, () -> openSettings(Settings.ACTION_SETTINGS));
        settingsAction(list, "打开原厂桌面", R.drawable.ic_lg_open_external, this::openStockHome);
        Intent carIntent = new Intent().setClassName(CAR_SETTINGS, CAR_SETTINGS + ".ui.SettingActivity");
        // The car-settings row is added only when its explicit activity resolves;
        // openCarSettings() still falls back to system settings in case it disappears later.
        if (getPackageManager().resolveActivity(carIntent, 0) != null) {
            settingsAction(list, "原厂车机设置", R.drawable.ic_lg_car, this::openCarSettings);
        }
        settingsAction(list, "标准媒体访问授权", R.drawable.ic_lg_music, () -> MediaAccess.authorize(this));
        settingsAction(list, "蓝牙媒体来源", R.drawable.ic_lg_music, () -> MediaAccess.choose(this));
        LinearLayout compatibilityGroup = vertical();
        compatibilityGroup.setBackground(GlassUi.settingsPanel(this));
        compatibilityGroup.setPadding(dp(16), dp(8), dp(16), dp(12));
        LinearLayout.LayoutParams groupLp =
                new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        groupLp.topMargin = dp(12);
        list.addView(compatibilityGroup, groupLp);
        Switch vendorSwitch = new Switch(this);
        vendorSwitch.setText("厂商蓝牙兼容兜底");
        vendorSwitch.setTextSize(19);
        vendorSwitch.setTextColor(FOREGROUND);
        // When vendor support is missing, the switch is disabled and shown off whatever the stored
        // value; when support exists, the preference defaults to on.
        boolean supported = VendorBluetooth.supported(this);
        vendorSwitch.setEnabled(supported);
        // getPreferences() uses this activity's private preference file, so the key is read and
        // written only through this activity.
        vendorSwitch.setChecked(supported && getPreferences(MODE_PRIVATE).getBoolean("vendor_bluetooth", true));
        compatibilityGroup.addView(vendorSwitch, new LinearLayout.LayoutParams(-1, dp(60)));
        TextView vendorHint = label(supported
                ? "标准媒体会话无可用数据时，尝试已适配的车机接口"
                : "未发现兼容厂商接口，可使用系统蓝牙设置", 15, MUTED, false);
        vendorHint.setSingleLine(false);
        compatibilityGroup.addView(vendorHint);
        LinearLayout vendorTools = vertical();
        compatibilityGroup.addView(vendorTools);
        settingsSubAction(
                vendorTools,
                "蓝牙连接",
                R.drawable.ic_lg_bluetooth,
                this::openBluetooth);
        settingsSubAction(
                vendorTools,
                "蓝牙音乐",
                R.drawable.ic_lg_music,
                this::openBluetoothMusic);
        // The vendor tool rows follow the switch: visible when it is on, removed from layout when
        // it is off.
        vendorTools.setVisibility(vendorSwitch.isChecked() ? View.VISIBLE : View.GONE);
        // Toggling stores the choice, shows or hides the vendor tools, and asks the music session
        // to re-check its standard source so the change applies without a restart.
        vendorSwitch.setOnCheckedChangeListener((view, enabled) -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("vendor_bluetooth", enabled).apply();
            vendorTools.setVisibility(enabled ? View.VISIBLE : View.GONE);
            BluetoothMusicSession.refreshStandard();
        });
        settingsSubAction(
                compatibilityGroup,
                "系统蓝牙设置",
                R.drawable.ic_lg_bluetooth,
                () -> openSettings(Settings.ACTION_BLUETOOTH_SETTINGS));

        TextView version = label("版本 0.3.1", 14, MUTED, false);
        version.setGravity(Gravity.CENTER);
        root.addView(version, new LinearLayout.LayoutParams(-1, dp(32)));

    }

    /**
     * Adds a full-width action row 56 dp tall with a 12 dp top gap, a settings surface and no
     * elevation, and returns it so callers can set an ID or restyle it.
     */
    private LinearLayout settingsAction(
            LinearLayout parent,
            String title,
            int iconRes,
            Runnable action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(56));
        lp.topMargin = dp(12);
        LinearLayout row = GlassUi.action(this, title, iconRes, GlassUi.BLUE, action);
        row.setBackground(GlassUi.settingsSurface(this));
        row.setElevation(0f);
        parent.addView(row, lp);
        return row;
    }

    /**
     * Builds the row through settingsAction(), then replaces its background with a ripple over the
     * panel drawable, so rows inside a panel blend with it but still show touch feedback.
     */
    private void settingsSubAction(
            LinearLayout parent,
            String title,
            int iconRes,
            Runnable action) {
        LinearLayout row =
                settingsAction(parent, title, iconRes, action);
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x182f7dff),
                null,
                GlassUi.settingsPanel(this)));
    }

    /**
     * App drawer: a header, a hint line and a grid of launchable apps. Tap launches the exact
     * component; long press starts uninstall.
     */
    private void showDrawer() {
        currentPage = Page.APPS;
        LinearLayout root = page();
        root.addView(
                GlassUi.header(this, "全部应用", this::showHome),
                new LinearLayout.LayoutParams(-1, -2));
        root.addView(label("轻触打开应用，长按可卸载已安装的应用", 17, MUTED, false),
                new LinearLayout.LayoutParams(-1, dp(38)));

        GridView grid = new GridView(this);
        // Column count follows screen width: for example 800 dp wide gives 4 columns and 720 dp
        // gives 3.
        int columns = getResources().getConfiguration().screenWidthDp >= 780 ? 4 : 3;
        grid.setNumColumns(columns);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(dp(16));
        grid.setHorizontalSpacing(dp(16));
        grid.setSelector(android.R.color.transparent);
        AppsAdapter adapter = new AppsAdapter(launchableApps());
        grid.setAdapter(adapter);
        // The launch intent targets the stored component directly, so when one package has several
        // launcher activities, each one starts its own entry.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            AppEntry app = adapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(app.component);
            open(intent, app.label + "无法打开");
        });
        // Returning true consumes the long press so the item click does not also fire.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            AppEntry app = adapter.getItem(position);
            uninstallApp(app);
            return true;
        });
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, 0, 1);
        gridLp.topMargin = dp(18);
        root.addView(grid, gridLp);

    }

    /**
     * System apps and updated system apps go to AppManagementActivity with the package name as an
     * extra. Other apps get the system uninstall prompt, and EXTRA_RETURN_RESULT makes it report
     * back under UNINSTALL_APP so the drawer can refresh.
     */
    private void uninstallApp(AppEntry app) {
        ApplicationInfo appInfo = app.info.activityInfo.applicationInfo;
        if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            startActivity(new Intent(this, AppManagementActivity.class)
                    .putExtra("package", app.component.getPackageName()));
            return;
        }
        Intent intent = new Intent(
                Intent.ACTION_UNINSTALL_PACKAGE,
                Uri.fromParts("package", app.component.getPackageName(), null));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try {
            startActivityForResult(intent, UNINSTALL_APP);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, "无法打开系统卸载确认", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists every launcher activity except this app's own and the hidden packages. The seen set
     * drops duplicate components, and the list is sorted with a locale-aware Collator so labels
     * order by the default locale's rules instead of by raw code points.
     */
    private List<AppEntry> launchableApps() {
        PackageManager pm = getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppEntry> result = new ArrayList<>();
        Set<ComponentName> seen = new HashSet<>();
        for (ResolveInfo resolved : pm.queryIntentActivities(query, 0)) {
            String packageName = resolved.activityInfo.packageName;
            if (getPackageName().equals(packageName) || HIDDEN_FROM_DRAWER.contains(packageName)) {
                continue;
            }
            ComponentName component = new ComponentName(packageName, resolved.activityInfo.name);
            if (seen.add(component)) result.add(new AppEntry(
                    component, resolved, activityLabel(resolved, pm)));
        }
        final Collator collator = Collator.getInstance();
        result.sort((left, right) -> collator.compare(left.label, right.label));
        return result;
    }

    /**
     * The vendor Bluetooth package gets per-activity labels: a class name ending in
     * .BtMusicActivity counts as music and every other activity as phone. The projection package
     * gets a fixed label; all others use the system label.
     */
    private String activityLabel(ResolveInfo resolved, PackageManager pm) {
        if (BLUETOOTH.equals(resolved.activityInfo.packageName)) {
            return resolved.activityInfo.name.endsWith(".BtMusicActivity")
                    ? "蓝牙音乐" : "蓝牙电话";
        }
        if (PROJECTION.equals(resolved.activityInfo.packageName)) return "CarLife 无线投屏";
        return resolved.loadLabel(pm).toString();
    }

    private void openSettings(String action) {
        open(new Intent(action), "系统设置入口不可用");
    }

    /**
     * Opens the default-home chooser when the system provides one; otherwise opens general
     * settings. The toast appears only if even that fails.
     */
    private void showHomePicker() {
        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        open(intent.resolveActivity(getPackageManager()) != null
                ? intent : new Intent(Settings.ACTION_SETTINGS), "此系统未提供默认桌面设置入口");
    }

    /**
     * Collects home activities other than this launcher and the system settings package. With none
     * it shows a toast, with exactly one it opens it directly, and with several it offers a list
     * whose indexes match the homes list.
     */
    private void openStockHome() {
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homes = new ArrayList<>();
        for (ResolveInfo resolved : getPackageManager().queryIntentActivities(probe, 0)) {
            if (!getPackageName().equals(resolved.activityInfo.packageName)
                    && !"com.android.settings".equals(resolved.activityInfo.packageName)) {
                homes.add(resolved);
            }
        }
        if (homes.isEmpty()) {
            Toast.makeText(this, "没有其他可用桌面", Toast.LENGTH_SHORT).show();
        } else if (homes.size() == 1) {
            openOtherHome(homes.get(0));
        } else {
            CharSequence[] labels = new CharSequence[homes.size()];
            for (int index = 0; index < labels.length; ++index) {
                labels[index] = homes.get(index).loadLabel(getPackageManager());
            }
            new AlertDialog.Builder(this)
                    .setTitle("选择原厂桌面")
                    .setItems(labels, (dialog, index) -> openOtherHome(homes.get(index)))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Targets the chosen home by explicit class so the system does not route the home intent back
     * to this launcher.
     */
    private void openOtherHome(ResolveInfo home) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setClassName(home.activityInfo.packageName, home.activityInfo.name);
        open(intent, "该桌面不可用");
    }

    private void openCarSettings() {
        Intent intent = new Intent().setClassName(
                CAR_SETTINGS, CAR_SETTINGS + ".ui.SettingActivity");
        open(getPackageManager().resolveActivity(intent, 0) != null
                ? intent : new Intent(Settings.ACTION_SETTINGS), "设置入口不可用");
    }

    /**
     * Picks the vendor Bluetooth screen when vendor support is detected, and the fallback screen
     * otherwise.
     */
    private void openBluetooth() {
        Class<?> target = VendorBluetooth.supported(this)
                ? BluetoothActivity.class
                : BluetoothFallbackActivity.class;
        startActivity(new Intent(this, target));
    }

    private void openBluetoothMusic() {
        startActivity(new Intent(this, BluetoothMusicActivity.class));
    }

    /**
     * Central launcher for outside intents: it adds a new-task flag (needed to start another app's
     * task from here) and reset-if-needed, then turns a missing target or a denied start into the
     * given toast instead of a crash.
     */
    private void open(Intent intent, String failureMessage) {
        try {
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ex) {
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refuses to open while a wallpaper operation runs, so pick and restore cannot overlap. The
     * page sets wallpaperPreview and wallpaperDescription, which applyWallpaper() fills in at the
     * end.
     */
    private void showWallpaperOptions() {
        if (wallpaperBusy) {
            Toast.makeText(this, "正在处理壁纸，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        currentPage = Page.WALLPAPER;
        LinearLayout root = page();
        root.addView(
                GlassUi.header(this, "更换壁纸", this::showHome),
                new LinearLayout.LayoutParams(-1, -2));
        wallpaperDescription = label("", 17, MUTED, false);
        root.addView(wallpaperDescription, new LinearLayout.LayoutParams(-1, dp(42)));

        LinearLayout body = horizontal();
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyLp.topMargin = dp(16);
        root.addView(body, bodyLp);

        FrameLayout previewFrame = new FrameLayout(this);
        GlassUi.card(previewFrame, GlassUi.MAIN_SURFACE);
        previewFrame.setClipToOutline(true);
        // The default background sits under the preview image, so with no wallpaper the preview
        // shows what the default screen looks like.
        View previewBackground = new View(this);
        previewBackground.setBackground(GlassUi.background(this));
        previewFrame.addView(
                previewBackground,
                new FrameLayout.LayoutParams(-1, -1));
        wallpaperPreview = new ImageView(this);
        wallpaperPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewFrame.addView(
                wallpaperPreview,
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(0, -1, 1.3f);
        previewLp.rightMargin = dp(24);
        body.addView(previewFrame, previewLp);

        LinearLayout actions = vertical();
        body.addView(actions, new LinearLayout.LayoutParams(0, -1, 1));
        actions.addView(tile(
                "选择图片",
                "从车机或 U 盘中选择",
                R.drawable.ic_lg_wallpaper,
                GlassUi.DEBUG_SURFACE,
                GlassUi.PURPLE,
                false,
                this::pickWallpaper), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout.LayoutParams restoreLp = new LinearLayout.LayoutParams(-1, 0, 1);
        restoreLp.topMargin = dp(18);
        actions.addView(tile(
                "恢复默认背景",
                "使用浅蓝玻璃背景",
                R.drawable.ic_restore,
                GlassUi.PHONE_SURFACE,
                GlassUi.BLUE,
                false,
                () -> {
                    if (wallpaperBusy) {
                        Toast.makeText(this, "正在处理壁纸，请稍候", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Context app = getApplicationContext();
                    // Restore clears the stored image and returns a null bitmap, which
                    // applyWallpaper() treats as showing the default background. reportFailure is
                    // true so a failed clear shows a toast.
                    updateWallpaper(() -> {
                        WallpaperStore.clear(app);
                        return null;
                    }, true);
                }), restoreLp);

        applyWallpaper();
    }

    /**
     * Tries the document picker first, limited to local content. If no activity handles it, the
     * same intent is retried as GET_CONTENT, and only when both fail does the user see the
     * no-picker toast.
     */
    private void pickWallpaper() {
        if (wallpaperBusy) {
            Toast.makeText(this, "正在处理壁纸，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            startActivityForResult(picker, PICK_WALLPAPER);
        } catch (ActivityNotFoundException ignored) {
            try {
                picker.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(picker, PICK_WALLPAPER);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "车机上没有可用的图片选择器", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uninstall success rebuilds the drawer so the removed app disappears, but only if the drawer
     * is still showing. A cancelled pick or a result without a URI leaves the wallpaper unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UNINSTALL_APP && resultCode == RESULT_OK && currentPage == Page.APPS) {
            showDrawer();
        }
        if (requestCode != PICK_WALLPAPER || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;

        Context app = getApplicationContext();
        Uri source = data.getData();
        updateWallpaper(() -> WallpaperStore.save(app, source), true);
    }

    /**
     * Background step that returns the bitmap to show, or null for the default background, and may
     * fail with IOException.
     */
    private interface WallpaperOperation {
        Bitmap run() throws IOException;
    }

    /**
     * Runs the operation on a new thread and posts the outcome to the UI thread. Each call takes a
     * new request number; a result is dropped when the activity is destroyed or a newer call has
     * started. For example, if the startup load (1) finishes after a restore (2) has begun, load 1
     * is ignored and busy stays set until restore 2 reports.
     */
    private void updateWallpaper(
            WallpaperOperation operation,
            boolean reportFailure) {
        wallpaperBusy = true;
        final int request = ++wallpaperRequest;
        new Thread(() -> {
            try {
                Bitmap loaded = operation.run();
                runOnUiThread(() -> {
                    if (isDestroyed() || request != wallpaperRequest) return;
                    wallpaperBusy = false;
                    wallpaper = loaded;
                    applyWallpaper();
                });
            } catch (IOException | RuntimeException ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed() || request != wallpaperRequest) return;
                    wallpaperBusy = false;
                    if (reportFailure) {
                        Toast.makeText(
                                this,
                                "壁纸无法更新，请选择一张可打开的图片",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "LauncherWallpaper").start();
    }

    /**
     * Updates the full-screen wallpaper layers on every page, and the preview and description only
     * when the wallpaper page is showing. The preview and description are set and cleared together
     * in page() and showWallpaperOptions(), so checking one covers both.
     */
    private void applyWallpaper() {
        wallpaperView.setImageBitmap(wallpaper);
        boolean visible = wallpaper != null;
        wallpaperView.setVisibility(visible ? View.VISIBLE : View.GONE);
        wallpaperScrim.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (wallpaperPreview != null) {
            wallpaperPreview.setImageBitmap(wallpaper);
            wallpaperDescription.setText(wallpaper == null
                    ? "当前使用浅蓝玻璃背景"
                    : "当前使用自选图片，按屏幕比例居中显示");
        }
    }

    /**
     * Starts each page from scratch, layering the default background, the wallpaper image, a tint
     * and the content column, and installs it as the content view. It clears the wallpaper-page
     * references first so applyWallpaper() never writes to views from a replaced page.
     */
    private LinearLayout page() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(GlassUi.background(this));
        wallpaperPreview = null;
        wallpaperDescription = null;
        wallpaperView = new ImageView(this);
        wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(wallpaperView, new FrameLayout.LayoutParams(-1, -1));
        wallpaperScrim = new View(this);
        // Tint over the wallpaper: lighter alpha in the middle than at the top and bottom, which
        // keeps text readable near the edges.
        wallpaperScrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xa6eaf3ff, 0x75eaf3ff, 0xa6eaf3ff}));
        frame.addView(wallpaperScrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout root = vertical();
        root.setPadding(dp(28), dp(24), dp(28), dp(28));
        frame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        applyWallpaper();
        setContentView(frame);
        return root;
    }

    /**
     * Adds a row that takes an equal share of the parent's height and splits it into two
     * equal-width views with a 16 dp gap. Only rows after the first get a top margin.
     */
    private void addPair(LinearLayout parent, View left, View right) {
        LinearLayout row = horizontal();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        if (parent.getChildCount() != 0) {
            lp.topMargin = dp(16);
        }
        parent.addView(row, lp);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -1, 1);
        leftLp.rightMargin = dp(16);
        row.addView(left, leftLp);
        row.addView(right, new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Builds a clickable card whose children are always icon (0), title (1) and, when the subtitle
     * is non-empty, subtitle (2); setTileStatus() depends on that order. A prominent tile gets
     * wider padding, an 88 dp icon on a badge background and larger text.
     */
    private LinearLayout tile(
            String title,
            String subtitle,
            int iconRes,
            int color,
            int accent,
            boolean prominent,
            Runnable action) {
        LinearLayout tile = vertical();
        tile.setGravity(Gravity.CENTER_VERTICAL);
        int sidePadding = dp(prominent ? 40 : 28);
        tile.setPadding(sidePadding, dp(6), sidePadding, dp(6));
        GlassUi.card(tile, color);
        tile.setFocusable(true);
        tile.setContentDescription(subtitle.isEmpty() ? title : title + "，" + subtitle);
        tile.setOnClickListener(view -> action.run());
        ImageView icon = GlassUi.icon(this, iconRes, prominent ? Color.WHITE : accent);
        if (prominent) {
            icon.setBackgroundResource(R.drawable.bg_lg_carlife_badge);
            icon.setPadding(dp(12), dp(12), dp(12), dp(12));
        }
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(prominent ? 88 : 43), dp(prominent ? 88 : 43));
        iconLp.topMargin = dp(prominent ? 13 : 0);
        iconLp.bottomMargin = dp(prominent ? 1 : 12);
        tile.addView(icon, iconLp);
        TextView titleView = label(title, prominent ? 52 : 27, FOREGROUND, true);
        tile.addView(titleView);
        if (!subtitle.isEmpty()) tile.addView(label(subtitle, prominent ? 23 : 17, MUTED, false));
        return tile;
    }

    /**
     * Writes the status into child 2, so the tile must have been built with a non-empty subtitle.
     * The content description is rebuilt so accessibility reads the new status.
     */
    private void setTileStatus(LinearLayout tile, String title, String status) {
        ((TextView) tile.getChildAt(2)).setText(status);
        if (tile == managementTile) {
            ((TextView) tile.getChildAt(2)).setTextColor(getResources().getColor(R.color.lg_status));
        }
        tile.setContentDescription(title + "，" + status);
    }

    /**
     * Adds a weighted action button to a horizontal row; every button after the first gets a 12 dp
     * left gap.
     */
    private void addFooterButton(
            LinearLayout parent,
            String title,
            int iconRes,
            int accent,
            int weight,
            Runnable action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, weight);
        if (parent.getChildCount() != 0) {
            lp.leftMargin = dp(12);
        }
        parent.addView(GlassUi.action(this, title, iconRes, accent, action), lp);
    }

    /**
     * Uses the same pattern for 12- and 24-hour modes, so the system time-format setting does not
     * change the display. Sizes of 40 and above are bold.
     */
    private TextClock clock(String format, int size, int color) {
        TextClock clock = new TextClock(this);
        clock.setFormat12Hour(format);
        clock.setFormat24Hour(format);
        clock.setTextColor(color);
        clock.setTextSize(size * layoutScale());
        clock.setTypeface(
                Typeface.create("sans-serif", size >= 40 ? Typeface.BOLD : Typeface.NORMAL));
        clock.setIncludeFontPadding(false);
        return clock;
    }

    /**
     * Creates scaled text that is single-line and ellipsized at the end; callers that need
     * wrapping switch it back to multi-line.
     */
    private TextView label(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size * layoutScale());
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * LinearLayout is horizontal by default, so no orientation is set.
     */
    private LinearLayout horizontal() {
        return new LinearLayout(this);
    }

    /**
     * Scale factor from the screen size in dp against a 1024x600 base, using the tighter of the
     * two ratios and clamped to [0.70, 1]. For example 800x480 gives min(0.781, 0.8) = 0.781;
     * 600x400 gives 0.586, raised to 0.70; larger screens stay at 1.
     */
    private float layoutScale() {
        Configuration configuration = getResources().getConfiguration();
        float width = configuration.screenWidthDp / 1024f;
        float height = configuration.screenHeightDp / 600f;
        return Math.min(1f, Math.max(0.70f, Math.min(width, height)));
    }

    /**
     * Converts layout dp to pixels with the scale applied. For example dp(16) at density 1.5 and
     * scale 0.781 is 16 x 1.5 x 0.781 = 18.75, rounded to 19 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density * layoutScale());
    }

    /**
     * One drawer entry: the component to launch, the resolve info used for icon and system-app
     * flags, and the label used for display and sorting.
     */
    private static final class AppEntry {
        final ComponentName component;
        final ResolveInfo info;
        final String label;

        AppEntry(ComponentName component, ResolveInfo info, String label) {
            this.component = component;
            this.info = info;
            this.label = label;
        }
    }

    private final class AppsAdapter extends BaseAdapter {
        private final List<AppEntry> apps;

        AppsAdapter(List<AppEntry> apps) {
            this.apps = apps;
        }

        @Override public int getCount() { return apps.size(); }
        @Override public AppEntry getItem(int position) { return apps.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * Reuses the recycled row when the grid provides one and builds a new row only otherwise.
         * Child 0 is always the icon and child 1 the label, and both are reset on every bind so a
         * reused row never shows the previous app.
         */
        @Override public View getView(int position, View convert, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = horizontal();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(18), 0, dp(18), 0);
                GlassUi.card(row, GlassUi.BUTTON_SURFACE);
                row.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, dp(92)));
                ImageView icon = new ImageView(HomeActivity.this);
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(42), dp(42));
                iconLp.rightMargin = dp(14);
                row.addView(icon, iconLp);
                row.addView(
                        label("", 17, FOREGROUND, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
            }
            AppEntry app = getItem(position);
            ((ImageView) row.getChildAt(0)).setImageDrawable(
                    app.info.loadIcon(getPackageManager()));
            ((TextView) row.getChildAt(1)).setText(app.label);
            return row;
        }
    }
}
