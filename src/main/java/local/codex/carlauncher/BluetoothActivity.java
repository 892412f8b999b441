/*
 * Shows the head unit's Bluetooth adapter in two panes: power and connection status on the left,
 * and a list of paired and nearby devices on the right. The base page reads a Devices snapshot
 * through read() and hands it to render(). render() settles the scan flags and any pending device
 * operation against their deadlines, then rebuilds the list only when its signature changes.
 * Button taps go through command(). When command() returns true, the code records a pending
 * address, operation or scan, and later snapshots clear it.
 */
package local.codex.carlauncher;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import local.codex.carlifeprobe.R;

public final class BluetoothActivity extends BluetoothPage<VendorBluetooth.Devices> {
    private LinearLayout power;
    private LinearLayout search;
    private LinearLayout devices;
    private VendorBluetooth.Devices state;
    private TextView localName;
    private TextView connection;
    private TextView profiles;
    /**
     * Address of the device with an operation in flight; runDevice sets it together with
     * pendingOperation, so pendingOperation is non-null whenever this is non-null. While it is
     * set, runDevice ignores further taps.
     */
    private String pendingAddress;
    private Operation pendingOperation;
    /**
     * Uptime in milliseconds after which render gives up on the pending operation and shows a
     * retry toast.
     */
    private long pendingUntil;
    /**
     * True while a scan this page started may still be running, so onServiceLeaving knows to stop
     * it.
     */
    private boolean ownScan;
    /**
     * Becomes true once the user has started any search and stays true. read() passes it to
     * devices(), and it also chooses the empty-list hint for nearby devices.
     */
    private volatile boolean searched;
    /**
     * Set right after a scan request, before any snapshot has reported scanning, so the button
     * already reads "stop search" in that gap.
     */
    private boolean awaitingScan;
    private boolean observedScan;
    private long scanDeadline;
    private String lastRows = "";

    /**
     * Both buttons start disabled and the list shows a loading hint. render() enables them once
     * the first snapshot arrives.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = GlassUi.page(this);
        root.addView(GlassUi.header(this, "蓝牙连接", this::returnHome));
        LinearLayout panes = row();
        LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        paneParams.topMargin = dp(20);
        root.addView(panes, paneParams);

        LinearLayout side = GlassUi.column(this);
        side.setPadding(dp(22), dp(21), dp(22), dp(19));
        GlassUi.card(side, GlassUi.PHONE_SURFACE);
        LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.90f);
        sideParams.rightMargin = dp(18); panes.addView(side, sideParams);
        side.addView(GlassUi.icon(this, R.drawable.ic_lg_bluetooth, GlassUi.BLUE),
                new LinearLayout.LayoutParams(dp(46), dp(46)));
        side.addView(GlassUi.text(this, "车机蓝牙", 23, GlassUi.INK, true), top(12));
        localName = GlassUi.text(this, "正在读取车机名称", 16, GlassUi.MUTED, false); side.addView(localName, top(5));
        power = GlassUi.action(this, "蓝牙开关", R.drawable.ic_lg_bluetooth, GlassUi.BLUE, this::togglePower);
        side.addView(power, tall(50, 18)); setAvailable(power, false);

        connection = GlassUi.text(this, "正在连接蓝牙服务…", 20, GlassUi.INK, true); side.addView(connection, top(23));
        profiles = GlassUi.text(this, "电话和媒体状态会显示在这里", 16, GlassUi.MUTED, false);
        profiles.setSingleLine(false); side.addView(profiles, top(8));
        side.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        side.addView(GlassUi.action(this, "通话与通讯录", R.drawable.ic_bt_phone, GlassUi.BLUE,
                () -> openOriginal("MainBluetoothActivity")), tall(50, 8));

        LinearLayout card = GlassUi.column(this); card.setPadding(dp(20), dp(16), dp(20), dp(14));
        GlassUi.card(card, GlassUi.MAIN_SURFACE);
        panes.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.90f));
        LinearLayout headings = row(); headings.setGravity(Gravity.CENTER_VERTICAL);
        headings.addView(GlassUi.text(this, "设备", 24, GlassUi.INK, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        search = GlassUi.action(this, "搜索设备", R.drawable.ic_bt_search, GlassUi.BLUE, this::toggleSearch);
        headings.addView(search,
                new LinearLayout.LayoutParams(dp(154), dp(49))); setAvailable(search, false);
        card.addView(headings);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        card.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        devices = GlassUi.column(this); devices.setPadding(0, dp(4), 0, dp(6));
        // The scroll view's only child is the devices column, which updateRows, empty and section
        // clear and refill.
        scroll.addView(devices); empty("正在读取已配对设备…");
    }

    @Override String serviceName() { return VendorBluetooth.ADAPTER; }

    @Override VendorBluetooth.Devices read(IBinder service) throws RemoteException {
        return VendorBluetooth.devices(service, searched);
    }

    /**
     * If this page started a scan, stops it in the background on the binder that is leaving, then
     * drops all scan and pending-operation state so nothing waits on a service that is gone.
     */
    @Override void onServiceLeaving(IBinder service) {
        if (ownScan) background(scanService -> VendorBluetooth.scan(scanService, false), service);
        ownScan = false; awaitingScan = false; pendingAddress = null;
    }

    /**
     * Clears lastRows so that the next successful render cannot match the old signature and will
     * rebuild the list.
     */
    @Override void showUnavailable() {
        state = null; pendingAddress = null; localName.setText("原厂蓝牙服务不可用");
        connection.setText("暂时无法读取连接"); profiles.setText("可从下方打开原厂蓝牙应用");
        setAvailable(power, false); setAvailable(search, false); devices.removeAllViews();
        lastRows = ""; empty("设备列表暂时不可用");
    }

    @Override void render(VendorBluetooth.Devices value) {
        state = value; VendorBluetooth.Device active = value.active;
        // Once any snapshot reports scanning, later idle snapshots end the scan at once. If none
        // ever reports it, the flags clear only at scanDeadline. Example: a tap at t=10000 sets
        // the deadline to 14000, so an idle snapshot at 11000 keeps awaitingScan true and one at
        // 14000 clears it.
        if (value.scanning) { observedScan = true; awaitingScan = false; }
        else if (observedScan || SystemClock.uptimeMillis() >= scanDeadline) {
            ownScan = false; awaitingScan = false;
        }
        // A pending operation ends when the snapshot shows it done or its time runs out. The toast
        // appears only in the timeout case.
        if (pendingAddress != null) {
            if (operationFinished(value) || SystemClock.uptimeMillis() >= pendingUntil) {
                if (!operationFinished(value)) Toast.makeText(this,
                        "设备未完成操作，请检查手机后重试", Toast.LENGTH_SHORT).show();
                pendingAddress = null;
            }
        }
        localName.setText(TextUtils.isEmpty(value.name) ? "车机蓝牙设备" : value.name);
        buttonLabel(power, value.enabled ? "关闭蓝牙" : "开启蓝牙");
        setAvailable(power, true);
        buttonLabel(search, !value.scanning && !awaitingScan ? "搜索设备" : "停止搜索");
        setAvailable(search, value.enabled);
        boolean connected = active != null && active.connected();
        connection.setText(!value.enabled ? "蓝牙已关闭" : connected ? active.name : "尚未连接手机");
        GlassUi.statusDot(connection, connected ? GlassUi.GREEN : GlassUi.MUTED);
        profiles.setText(!value.enabled ? "开启后即可搜索和连接"
                : connected ? profile(active.status) : "选择已配对设备，或搜索新设备");
        updateRows(value);
    }

    /**
     * Asks for the opposite of the last reported power state. The label updates only when a later
     * snapshot arrives.
     */
    private void togglePower() {
        if (state == null) { return; }
        boolean enabled = !state.enabled;
        command(service -> VendorBluetooth.setEnabled(service, enabled));
    }

    private void toggleSearch() {
        if (state == null || !state.enabled) { return; }
        // The new scan request is the inverse of what the button shows, so a tap while
        // awaitingScan sends a stop.
        boolean scanning = !state.scanning && !awaitingScan;
        // The second callback resets the scan flags if the command fails. The block below runs
        // only when command returns true, and it sets the 4-second deadline that render uses.
        if (command(service -> VendorBluetooth.scan(service, scanning),
                () -> { ownScan = false; awaitingScan = false; })) {
            searched |= scanning; ownScan = scanning;
            observedScan = false; awaitingScan = scanning;
            scanDeadline = SystemClock.uptimeMillis() + 4000;
            buttonLabel(search, scanning ? "停止搜索" : "搜索设备");
        }
    }

    /**
     * Judges success from the snapshot alone. A device counts as connected if its paired entry
     * says so, or if the active device has the same address and is connected. Only call this while
     * pendingAddress is non-null, because it calls pendingAddress.equals.
     */
    private boolean operationFinished(VendorBluetooth.Devices value) {
        VendorBluetooth.Device paired = find(value.paired, pendingAddress);
        boolean connected = paired != null && paired.connected()
                || value.active != null && pendingAddress.equals(value.active.address)
                        && value.active.connected();
        switch (pendingOperation) {
            case PAIR: return paired != null;
            case CONNECT: return connected;
            case DISCONNECT: return !connected;
            case FORGET: return paired == null;
        }
        // Reached only if pendingOperation is null, which runDevice never leaves paired with a set
        // address.
        return false;
    }

    private VendorBluetooth.Device find(List<VendorBluetooth.Device> list, String address) {
        for (VendorBluetooth.Device item : list) if (address.equals(item.address)) { return item; }
        return null;
    }

    private void updateRows(VendorBluetooth.Devices value) {
        // Rebuild the list only when something visible has changed
        StringBuilder signature = new StringBuilder();
        signature.append(value.enabled).append(value.scanning).append(awaitingScan)
                .append(searched).append(pendingAddress).append(pendingOperation);
        for (VendorBluetooth.Device item : value.paired) appendKey(signature, item);
        signature.append('|');
        for (VendorBluetooth.Device item : value.nearby) appendKey(signature, item);
        signature.append('|');
        if (value.active != null) appendKey(signature, value.active);
        String next = signature.toString();
        if (next.equals(lastRows)) { return; }
        lastRows = next;
        devices.removeAllViews();
        // When Bluetooth is off, the list shows only a hint. The signature has already been saved,
        // so turning it back on changes the signature and forces a rebuild.
        if (!value.enabled) {
            empty("蓝牙已关闭。开启后可管理设备。"); return;
        }
        LinearLayout pairedTitle = row(); pairedTitle.setGravity(Gravity.CENTER_VERTICAL);
        pairedTitle.addView(GlassUi.text(this, "已配对设备", 17, GlassUi.BLUE, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (!value.paired.isEmpty()) pairedTitle.addView(GlassUi.text(this, "长按设备可取消配对",
                14, GlassUi.MUTED, false));
        devices.addView(pairedTitle, top(11));
        // Addresses already drawn. The connected active device comes first, and later duplicates
        // from the paired or nearby lists are skipped. Comparing the size before and after the
        // nearby loop tells whether any nearby row was added.
        Set<String> shown = new HashSet<>();
        if (value.active != null && value.active.connected() && !TextUtils.isEmpty(value.active.address)) {
            shown.add(value.active.address);
            deviceRow(value.active, true);
        }
        for (VendorBluetooth.Device item : value.paired) {
            if (shown.add(item.address)) deviceRow(item, true);
        }
        if (shown.isEmpty()) empty("还没有已配对的设备");
        section("附近设备");
        int before = shown.size();
        for (VendorBluetooth.Device item : value.nearby) if (shown.add(item.address)) deviceRow(item, false);
        if (shown.size() == before) empty(value.scanning || awaitingScan ? "正在搜索，请保持手机蓝牙页面打开"
                : searched ? "暂未找到新设备，可以再搜索一次" : "点击右上角搜索新的手机");
    }

    private void appendKey(StringBuilder signature, VendorBluetooth.Device item) {
        signature.append('\n').append(item.address).append('\t').append(item.name)
                .append('\t').append(item.status);
    }

    /**
     * The status line shows, in order of priority, a pending-operation message, the connected
     * profile, a "switching" note, or plain paired/pairable. The action is disable while this
     * device is busy or changing state.
     */
    private void deviceRow(VendorBluetooth.Device item, boolean paired) {
        LinearLayout itemRow = row(); itemRow.setGravity(Gravity.CENTER_VERTICAL); itemRow.setPadding(dp(12), 0, dp(5), 0);
        LinearLayout text = GlassUi.column(this);
        text.addView(GlassUi.text(this, item.name, 19, GlassUi.INK, true));
        boolean busy = item.address.equals(pendingAddress);
        String status = item.connected() ? profile(item.status)
                : item.changing() ? "连接状态正在切换" : paired ? "已配对" : "可配对";
        if (busy) {
            status = pendingOperation == Operation.PAIR ? "正在等待手机确认配对…" : "正在处理…";
        }
        text.addView(GlassUi.text(this, status, 14, GlassUi.MUTED, false));
        itemRow.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout action = GlassUi.action(this, item.connected() ? "断开"
                : paired ? "连接" : "配对", R.drawable.ic_lg_bluetooth, GlassUi.BLUE,
                () -> runDevice(item, item.connected() ? Operation.DISCONNECT
                        : paired ? Operation.CONNECT : Operation.PAIR));
        itemRow.addView(action, new LinearLayout.LayoutParams(dp(98), dp(46)));
        setAvailable(action, !busy && !item.changing());
        // Long-press to forget is offered only on paired rows with no operation in flight. The
        // dialog's positive button sends FORGET through runDevice.
        if (paired && !busy) {
            itemRow.setOnLongClickListener(ignored -> {
                new AlertDialog.Builder(this).setTitle("取消配对")
                        .setMessage("取消与「" + item.name + "」的配对？下次使用需要重新配对。")
                        .setNegativeButton("保留", null)
                        .setPositiveButton("取消配对", (dialog, which) ->
                                runDevice(item, Operation.FORGET)).show();
                return true;
            });
            itemRow.setContentDescription(item.name + "，" + status + "，长按可取消配对");
        }
        devices.addView(itemRow, tall(64, 3));
    }

    /**
     * At most one operation runs at a time. If a scan is reported as running, the code stops it
     * first, but only before a pair or connect. connect's boolean flag is true for CONNECT and
     * false for PAIR.
     */
    private void runDevice(VendorBluetooth.Device item, Operation operation) {
        if (pendingAddress != null) return;
        // Read on the calling thread before the lambda is built, so the command uses the scan
        // state seen at tap time.
        boolean scanBeforeConnect = state != null && state.scanning;
        if (command(service -> {
            if (scanBeforeConnect && (operation == Operation.PAIR || operation == Operation.CONNECT)) {
                VendorBluetooth.scan(service, false);
            }
            return operation == Operation.FORGET ? VendorBluetooth.forget(service, item)
                    : operation == Operation.DISCONNECT ? VendorBluetooth.disconnect(service, item)
                    : VendorBluetooth.connect(service, item, operation == Operation.CONNECT);
        }, () -> { pendingAddress = null; if (state != null) updateRows(state); })) {
            pendingAddress = item.address; pendingOperation = operation;
            pendingUntil = SystemClock.uptimeMillis()
                    + (operation == Operation.PAIR ? 35_000 : 12_000);
            updateRows(state);
        }
    }

    private enum Operation { PAIR, CONNECT, DISCONNECT, FORGET }

    /**
     * Status 1 means phone and media, 2 means phone only, and any other value is shown as media.
     */
    private String profile(int status) {
        if (status == 1) return "电话与媒体已连接";
        if (status == 2) return "蓝牙电话已连接";
        return "蓝牙媒体已连接";
    }

    private void section(String label) {
        devices.addView(GlassUi.text(this, label, 17, GlassUi.BLUE, true), top(11));
    }

    private void empty(String message) {
        TextView text = GlassUi.text(this, message, 16, GlassUi.MUTED, false);
        text.setGravity(Gravity.CENTER_VERTICAL); devices.addView(text, tall(45, 3));
    }

    private LinearLayout.LayoutParams top(int marginDp) { return tall(LinearLayout.LayoutParams.WRAP_CONTENT, marginDp); }
    /**
     * A negative height is passed through unscaled as a layout constant such as WRAP_CONTENT (-2).
     * Positive values are converted from dp.
     */
    private LinearLayout.LayoutParams tall(int heightDp, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightDp < 0 ? heightDp : dp(heightDp));
        params.topMargin = dp(marginDp); return params;
    }
    /**
     * Assumes the label TextView is the second child of the layout that GlassUi.action builds. It
     * also sets the accessibility description to the same text.
     */
    static void buttonLabel(LinearLayout button, String label) {
        ((TextView) button.getChildAt(1)).setText(label); button.setContentDescription(label);
    }
    /**
     * A disabled view also drops to 45% opacity, so it looks unavailable as well as ignoring taps.
     */
    static void setAvailable(View view, boolean available) {
        view.setEnabled(available); view.setAlpha(available ? 1 : 0.45f);
    }
}
