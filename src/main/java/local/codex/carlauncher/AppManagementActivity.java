/*
 * Lists the device's packages in a searchable, filterable list. Ordinary apps are uninstalled
 * through the system uninstaller. Once ManagementAccess reports ready, preinstalled apps can be
 * disabled, enabled, removed or restored. A single background executor builds Entry snapshots from
 * PackageManager; the results land in apps on the UI thread, and applyFilter copies the matching
 * subset into shown, which the adapter renders. Preinstalled actions go through a choice or
 * confirmation dialog, then ManagementAccess.execute; the outcome is re-checked against
 * PackageManager, prepended to a capped JSON history in SharedPreferences, and followed by a
 * rescan.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.codex.carlauncher.manage.CommandResult;
import local.codex.carlauncher.manage.CompatHelper;
import local.codex.carlauncher.manage.ManagementAccess;
import local.codex.carlauncher.manage.ManagementCommand;
import local.codex.carlauncher.manage.PackageProtection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ordinary uninstalling and explicit high-privilege preinstalled-app management. */
public final class AppManagementActivity extends Activity {
    /**
     * Request code for the system uninstall screen; onActivityResult matches it to clear
     * ordinaryPending and rescan.
     */
    private static final int UNINSTALL = 0x2F2;

    /**
     * A single worker thread, so scans, post-command verification and history writes run one at a
     * time in submission order.
     */
    private final ExecutorService scanner = Executors.newSingleThreadExecutor();
    /**
     * apps holds the full sorted result of the latest accepted scan; shown is the filtered subset
     * the adapter reads, rebuilt by applyFilter on the UI thread.
     */
    private final List<Entry> apps = new ArrayList<>();
    private final List<Entry> shown = new ArrayList<>();

    private EditText search;
    private Spinner filter;
    private ListView list;
    private TextView status;
    private TextView empty;
    private Button activate;
    private BaseAdapter adapter;
    private ManagementAccess access;
    /**
     * Package name handed to the system uninstaller, set in actions() and cleared when the
     * uninstall result returns or the launch fails.
     */
    private String ordinaryPending;
    /**
     * Incremented by each scan(); a scan publishes its list only if no newer scan has started
     * meanwhile.
     */
    private int generation;
    /**
     * Set in onDestroy so callbacks posted from the worker thread skip UI work on a destroyed
     * activity.
     */
    private boolean closed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the keyboard closed on entry and lets the layout shrink when it opens; the root
        // taking focus below stops the search field from grabbing focus at launch.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = GlassUi.page(this);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.addView(GlassUi.header(this, "高级应用管理", this::finish));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        status = GlassUi.text(this, "读取应用…", 16, GlassUi.MUTED, false);
        status.setSingleLine(false);
        status.setMaxLines(2);
        controls.addView(status, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The lambda reads the access field only when clicked, so it works even though access is
        // assigned further down.
        activate = button("启用预装管理", () -> access.activate(this));
        controls.addView(activate);
        controls.addView(button("记录", this::history));
        root.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, GlassUi.dp(this, 58)));

        LinearLayout filters = new LinearLayout(this);
        search = new EditText(this);
        search.setTextSize(16);
        search.setSingleLine(true);
        search.setHint("搜索应用或包名");
        filters.addView(search, new LinearLayout.LayoutParams(
                0, GlassUi.dp(this, 50), 1));
        filter = new Spinner(this);
        ArrayAdapter<String> filterChoices = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "全部", "普通应用", "预装应用", "已停用 / 移除" });
        filter.setAdapter(filterChoices);
        filters.addView(filter, new LinearLayout.LayoutParams(
                GlassUi.dp(this, 180), ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(filters);

        list = new ListView(this);
        list.setDividerHeight(GlassUi.dp(this, 7));
        list.setSelector(android.R.color.transparent);
        // Rows are built fresh from the Entry at each position, and their state line and button
        // also depend on access.ready(), busy() and canRestore(), which is why
        // onAccessStateChanged refreshes the list. getView runs only once shown holds entries,
        // which happens after the scan started below the access assignment.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Entry getItem(int index) { return shown.get(index); }
            @Override public long getItemId(int index) { return index; }

            @Override public View getView(int index, View convert,
                                          ViewGroup parent) {
                final Entry entry = getItem(index);
                LinearLayout row = new LinearLayout(AppManagementActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int pad = GlassUi.dp(AppManagementActivity.this, 14);
                row.setPadding(pad, pad, pad, pad);
                GlassUi.card(row, GlassUi.BUTTON_SURFACE);

                ImageView icon = new ImageView(AppManagementActivity.this);
                try {
                    icon.setImageDrawable(entry.info.loadIcon(getPackageManager()));
                } catch (RuntimeException ignored) {
                    // A malformed third-party icon must not hide the package row.
                }
                row.addView(icon, new LinearLayout.LayoutParams(
                        GlassUi.dp(AppManagementActivity.this, 42),
                        GlassUi.dp(AppManagementActivity.this, 42)) {{ rightMargin = pad; }});

                LinearLayout texts = GlassUi.column(AppManagementActivity.this);
                texts.addView(GlassUi.text(AppManagementActivity.this, entry.label,
                        19, GlassUi.INK, true));
                texts.addView(GlassUi.text(AppManagementActivity.this, entry.info.packageName,
                        13, GlassUi.MUTED, false));
                // The state text takes the first matching case: not installed for this user, then
                // disabled, then preinstalled versus ordinary; e.g. a disabled preinstalled app
                // shows the disabled text, not the preinstalled one.
                String state = !entry.installed ? "已从当前用户移除" : !entry.enabled ? "已停用"
                        : entry.system ? "预装应用" : "普通应用";
                // A protection reason outranks the missing-authorization note, so a protected
                // preinstalled row never shows both.
                if (!entry.protection.isEmpty()) {
                    state += " · 已保护";
                } else if (entry.system && !access.ready()) {
                    state += " · 未获管理授权";
                }
                texts.addView(GlassUi.text(AppManagementActivity.this, state,
                        14, GlassUi.MUTED, false));
                row.addView(texts, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // A button appears only on unprotected rows: ordinary apps must be installed,
                // preinstalled ones need ready access plus either an installed package or restore
                // support. For example, a removed preinstalled app with ready access but no
                // restore support gets no button.
                boolean action = entry.protection.isEmpty()
                        && (entry.system
                        ? access.ready() && (entry.installed || access.canRestore())
                        : entry.installed);
                if (action) {
                    // Installed and enabled preinstalled rows open the manage menu; removed or
                    // disabled ones are labelled restore; ordinary rows are labelled uninstall.
                    // The button is greyed while a command runs, and actions() checks busy()
                    // again.
                    Button actionButton = button(entry.system ? entry.installed && entry.enabled
                            ? "管理" : "恢复" : "卸载", () -> actions(entry));
                    actionButton.setEnabled(!access.busy());
                    row.addView(actionButton);
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        empty = GlassUi.text(this, "没有匹配的应用", 18, GlassUi.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        root.addView(empty);
        // The empty view shows the no-match text whenever shown is empty, including before the
        // first scan has finished.
        list.setEmptyView(empty);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // State changes from ManagementAccess arrive via onAccessStateChanged, which updates the
        // status line, the enable button and the rows.
        access = new ManagementAccess(this, this::onAccessStateChanged);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { applyFilter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                applyFilter();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // An optional package extra prefills the search box, so the list is already narrowed to
        // that package once the scan lands.
        String preselected = getIntent().getStringExtra("package");
        if (preselected != null) {
            search.setText(preselected);
        }
        // Scanning and the access probe start only after every view and listener exists, since
        // both report back into them.
        scan();
        access.probe();
    }

    /**
     * The enable button is clickable only while access is neither busy nor ready; the list is
     * redrawn because each row's button depends on the same state.
     */
    void onAccessStateChanged(String description) {
        status.setText(description);
        activate.setEnabled(!access.busy() && !access.ready());
        activate.setText(access.ready() ? "管理已启用" : "启用预装管理");
        adapter.notifyDataSetChanged();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setMinHeight(GlassUi.dp(this, 48));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Builds the package list off the UI thread and publishes it only if this is still the newest
     * scan and the activity is open. A RuntimeException from PackageManager abandons the scan with
     * a toast and leaves the previous list in place.
     */
    private void scan() {
        final int request = ++generation;
        scanner.execute(() -> {
            PackageManager manager = getPackageManager();
            List<Entry> found = new ArrayList<>();
            try {
                // Includes packages that are disabled or removed for this user but still kept on
                // the device, so removed preinstalled apps can be listed for restoring.
                for (ApplicationInfo info : manager.getInstalledApplications(
                        PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
                    Entry entry = entry(info);
                    // Ordinary packages that are no longer installed for this user are dropped;
                    // preinstalled ones stay so they can be restored.
                    if (entry.system || entry.installed) {
                        found.add(entry);
                    }
                }
                Collator collator = Collator.getInstance();
                // Sorts by label with the default locale's Collator, so the ordering follows the
                // device language rather than raw character codes.
                found.sort((first, second) -> collator.compare(first.label, second.label));
                runOnUiThread(() -> {
                    if (!closed && request == generation) {
                        apps.clear();
                        apps.addAll(found);
                        applyFilter();
                    }
                });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    if (!closed) {
                        toast("无法读取应用列表，请返回重试");
                    }
                });
            }
        });
    }

    /**
     * Snapshots one package's label, install and enable flags and preinstalled status, then
     * decides its protection reason; an empty string means unprotected, as the adapter and
     * actions() both test isEmpty().
     */
    private Entry entry(ApplicationInfo info) {
        Entry entry = new Entry();
        entry.info = info;
        entry.label = info.loadLabel(getPackageManager()).toString();
        entry.installed = (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        entry.enabled = info.enabled;
        // Updated system apps count as preinstalled too, so they take the management path rather
        // than the ordinary uninstaller.
        entry.system = (info.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        boolean launchable = !getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(info.packageName),
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES).isEmpty();
        // uid % 100000 strips the per-user offset from the uid, e.g. 1010123 becomes 10123, so the
        // check sees the same app id for every user.
        entry.protection = PackageProtection.reason(info.packageName, getPackageName(),
                entry.system, info.uid % 100000, launchable);
        // Later checks overwrite any earlier reason: sharing a uid with other packages replaces
        // it, and offering a home activity replaces both.
        String[] sharedPackages = getPackageManager().getPackagesForUid(info.uid);
        if (sharedPackages != null && sharedPackages.length > 1) {
            entry.protection = "与其他应用共享运行身份，已保护";
        }
        if (!getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).setPackage(info.packageName),
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES).isEmpty()) {
            entry.protection = "桌面及启动入口，已保护";
        }
        return entry;
    }

    /**
     * Rebuilds shown from apps using the spinner position and the search text. Mode 1 drops
     * preinstalled apps, mode 2 drops ordinary ones, mode 3 drops anything both installed and
     * enabled, and mode 0 keeps all. The query is trimmed and lowercased with Locale.ROOT and must
     * appear in the label or package name; e.g. " MAP " becomes "map" and matches a package name
     * ending in .maps.
     */
    private void applyFilter() {
        if (adapter == null) {
            return;
        }
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int mode = filter.getSelectedItemPosition();
        shown.clear();
        for (Entry entry : apps) {
            if (mode == 1 && entry.system || mode == 2 && !entry.system
                    || mode == 3 && entry.installed && entry.enabled) {
                continue;
            }
            if (!query.isEmpty() && !entry.label.toLowerCase(Locale.ROOT).contains(query)
                    && !entry.info.packageName.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            shown.add(entry);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Routes a row tap to the right flow. Ordinary apps go straight to the system uninstaller.
     * Preinstalled apps get a confirmation to restore when removed, to enable when disabled, and
     * to disable when restore is unsupported; otherwise they get a choice between disabling and
     * removing.
     */
    private void actions(final Entry entry) {
        // Rechecks what the button already reflected, since access can become busy between drawing
        // the row and the tap.
        if (access.busy() || !entry.protection.isEmpty()) {
            return;
        }
        if (!entry.system) {
            ordinaryPending = entry.info.packageName;
            Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                    Uri.fromParts("package", ordinaryPending, null))
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            try {
                startActivityForResult(uninstall, UNINSTALL);
            } catch (RuntimeException ignored) {
                ordinaryPending = null;
                toast("系统卸载入口不可用");
            }
            return;
        }
        if (!access.ready()) {
            return;
        }
        if (!entry.installed) {
            confirm(entry, ManagementCommand.RESTORE, "恢复应用",
                    "重新为当前用户安装系统中保留的预装版本。");
            return;
        }
        if (!entry.enabled) {
            confirm(entry, ManagementCommand.ENABLE, "启用应用", "恢复应用运行。");
            return;
        }
        // Without restore support, removal is not offered, since a removed row would then get no
        // button under the adapter's rule; only disabling is confirmed.
        if (!access.canRestore()) {
            confirm(entry, ManagementCommand.DISABLE, "停用应用",
                    "此系统没有可确认的预装恢复接口，使用可恢复的停用方式。");
            return;
        }
        String[] choices = { "停用（可恢复）", "从当前用户移除（保留系统副本）" };
        new AlertDialog.Builder(this).setTitle(entry.label)
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        confirm(entry, ManagementCommand.DISABLE, "停用应用",
                                "停用后应用将停止工作，可以在此恢复。");
                    } else {
                        confirm(entry, ManagementCommand.REMOVE, "移除预装应用",
                                "仅从当前用户移除，保留数据与系统副本。应用关联功能可能同时停止，请确认用途。");
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Shows the label, package and explanation, and runs the command only on the positive button.
     * The backend description is captured before execute, so the history names the backend that
     * handled this command even if the access state changes later.
     */
    private void confirm(final Entry entry, final int operation, String title, String detail) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(entry.label + "\n" + entry.info.packageName + "\n\n" + detail)
                .setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> {
                    final String backend = access.description();
                    access.execute(operation, entry.info.packageName,
                            result -> onConfirmed(entry, operation, title, backend, result));
                }).show();
    }

    /**
     * Moves verification and recording onto the worker thread, then returns to the UI thread for
     * the toast, the rescan and, on failure, a dialog with the command output. Success is reported
     * only when the command succeeded and verify agrees with the package's new state.
     */
    void onConfirmed(Entry entry, int operation, String title, String backend,
                     CommandResult result) {
        scanner.execute(() -> {
            boolean verified = verify(entry.info.packageName, operation);
            final String message = result.succeeded() && verified ? "已完成"
                    : "未确认完成，请查看应用状态后再操作";
            record(entry.info.packageName, title, backend, result, verified);
            runOnUiThread(() -> {
                if (closed) {
                    return;
                }
                toast(message);
                scan();
                if (!result.succeeded()) {
                    new AlertDialog.Builder(this).setTitle("操作结果")
                            .setMessage(result.output)
                            .setPositiveButton("知道了", null).show();
                }
            });
        });
    }

    /**
     * Rereads the package and checks that its state matches the operation: REMOVE expects it
     * uninstalled for this user, DISABLE expects it installed but disabled, and any other
     * operation expects it installed and enabled. A package that cannot be found counts as
     * verified only for REMOVE.
     */
    private boolean verify(String packageName, int operation) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName,
                    PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            boolean installed = (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
            // The operations are those of the dialogs in actions(). ENABLE and RESTORE both expect
            // an installed, enabled package.
            if (operation == ManagementCommand.REMOVE) {
                return !installed;
            }
            if (operation == ManagementCommand.DISABLE) {
                return installed && !info.enabled;
            }
            return installed && info.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
            return operation == ManagementCommand.REMOVE;
        }
    }

    /**
     * Prepends the event, so history is newest first, and keeps at most 200: the new one plus up
     * to 199 older events. For example, 200 stored events become the new one plus the first 199 of
     * them, dropping the oldest. synchronized serializes the read-modify-write of the stored
     * array.
     */
    private synchronized void record(String packageName, String operation, String backend,
                                     CommandResult result, boolean verified) {
        try {
            SharedPreferences prefs = getSharedPreferences("management_history", MODE_PRIVATE);
            JSONArray old = new JSONArray(prefs.getString("events", "[]"));
            JSONArray next = new JSONArray().put(new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("package", packageName)
                    .put("operation", operation)
                    .put("backend", backend)
                    .put("exit", result.exitCode)
                    .put("verified", verified));
            for (int index = 0; index < Math.min(old.length(), 199); index++) {
                next.put(old.get(index));
            }
            prefs.edit().putString("events", next.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Lists stored events in stored order, which is newest first, as time, operation title,
     * verified or not, and package. A JSON error stops the loop and the lines built so far are
     * shown; an empty report falls back to a hint message.
     */
    private void history() {
        StringBuilder report = new StringBuilder();
        try {
            JSONArray events = new JSONArray(getSharedPreferences("management_history",
                    MODE_PRIVATE).getString("events", "[]"));
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                report.append(DateFormat.format("MM-dd HH:mm",
                        event.getLong("time"))).append(" · ")
                        .append(event.getString("operation"))
                        .append(event.optBoolean("verified") ? " · 已确认" : " · 未确认")
                        .append('\n').append(event.getString("package")).append("\n\n");
            }
        } catch (JSONException ignored) {
        }
        new AlertDialog.Builder(this).setTitle("操作记录")
                .setMessage(report.length() == 0
                        ? "还没有管理操作记录。已移除的预装应用可在“已停用 / 移除”中恢复。"
                        : report).setPositiveButton("关闭", null).show();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == UNINSTALL) {
            ordinaryPending = null;
            scan(); // The user may have confirmed or cancelled; refresh is always safe.
        }
        if (request == 752) {
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                toast("未允许安装授权组件，继续使用普通管理");
                return;
            }
            launchHelper();
            return;
        }
        if (request == 751) {
            if (result == RESULT_OK) {
                launchHelper();
            } else {
                toast("未安装授权组件，继续使用普通管理");
            }
            return;
        }
        if (request == 753) {
            if (data != null && data.getStringExtra("message") != null) {
                toast(data.getStringExtra("message"));
            }
            access.helperReturned(result == RESULT_OK);
        }
    }

    /**
     * A launch failure of any exception type becomes a toast with the exception message, and the
     * activity stays open.
     */
    private void launchHelper() {
        try {
            CompatHelper.launch(this);
        } catch (Exception error) {
            toast("无法启用授权组件：" + error.getMessage());
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets closed first so that callbacks already posted from the worker see it, then closes
     * access and interrupts the worker.
     */
    @Override protected void onDestroy() {
        closed = true;
        if (access != null) {
            access.close();
        }
        scanner.shutdownNow();
        super.onDestroy();
    }

    /**
     * Snapshot of one package at scan time; it is not updated after a command, which is why
     * onConfirmed rescans.
     */
    static final class Entry {
        ApplicationInfo info;
        String label;
        boolean installed;
        boolean enabled;
        boolean system;
        String protection;

        private Entry() {}
    }
}
