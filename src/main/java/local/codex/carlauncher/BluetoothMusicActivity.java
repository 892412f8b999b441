/*
 * Builds a full-screen player for Bluetooth media in code and redraws it from each
 * `BluetoothMusicSession.State` the shared session pushes. `render` stores the latest State, fills
 * the text, cover, backdrop and button states, then calls `showProgress`. A 500 ms self-reposting
 * `Runnable` on the main looper also calls `showProgress`, so the elapsed time keeps moving
 * between pushes. `onStart` registers the observer and starts the tick, and `onStop` removes both,
 * so no updates reach the views while the activity is stopped. The transport buttons only send
 * commands to the session and never change the views themselves.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.Consumer;

import local.codex.carlifeprobe.R;

public final class BluetoothMusicActivity extends Activity {

    /**
     * Colour for secondary text: artist, both timestamps, and the lyric area when it shows a hint
     * instead of a real lyric.
     */
    private static final int SECONDARY = 0xff3f4859;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held as a field so that `observe` and `remove` get the same object. Evaluating
     * `this::render` twice may yield two distinct objects that would not match on removal.
     */
    private final Consumer<BluetoothMusicSession.State> observer = this::render;
    /**
     * Reposts itself every 500 ms until `onStop` removes it. Each run recomputes progress from the
     * stored state rather than waiting for a new State.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            main.postDelayed(this, 500);
        }
    };

    private BluetoothMusicSession session;
    /**
     * Last State given to `render`, and null until the first one arrives. The play toggle and
     * `showProgress` both read it.
     */
    private BluetoothMusicSession.State state;
    private MusicBackdrop backdrop;
    private AlbumCoverView cover;
    private TextView title, artist, lyric, device, position, length;
    private ProgressBar progress;
    private ImageView previous, play, next;
    private LinearLayout fallback;

    @Override
    protected void onCreate(Bundle saved) { super.onCreate(saved);
        // The session is fetched before any view is built, because the button lambdas below
        // capture it.
        GlassUi.fullscreen(this); session = BluetoothMusicSession.get(this);
        FrameLayout root = new FrameLayout(this); backdrop = new MusicBackdrop(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = GlassUi.column(this); content.setPadding(dp(48), dp(18), dp(48), dp(40));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1)); setContentView(root);
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL);
        // 返回按钮：以 CLEAR_TOP 回到桌面主页。
        LinearLayout back = new LinearLayout(this); back.setGravity(Gravity.CENTER_VERTICAL);
        back.setBackground(MusicControls.touchBackground(this));
        back.setContentDescription("返回桌面"); back.setFocusable(true);
        back.setOnClickListener(x -> returnHome());
        back.addView(GlassUi.icon(this, R.drawable.ic_music_back, GlassUi.INK), new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView backText = GlassUi.text(this, "返回", 23, GlassUi.INK, true);
        LinearLayout.LayoutParams backTextParams = new LinearLayout.LayoutParams(-2, -2); backTextParams.leftMargin = dp(12);
        back.addView(backText, backTextParams);
        top.addView(back, new LinearLayout.LayoutParams(dp(130), dp(48)));
        View flexible = new View(this); top.addView(flexible, new LinearLayout.LayoutParams(0, 1, 1));
        // Opens the vendor `BluetoothActivity` when `VendorBluetooth.supported` is true, and the
        // system Bluetooth settings otherwise. A `RuntimeException` such as
        // `ActivityNotFoundException` is swallowed, so a failed launch just leaves the screen as
        // it is.
        LinearLayout bluetooth = GlassUi.action(this, "蓝牙连接", R.drawable.ic_music_bluetooth, GlassUi.MUTED,
                () -> { try { startActivity(VendorBluetooth.supported(this)
                        ? new Intent(this, BluetoothActivity.class) : new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
                catch (RuntimeException ignored) {} });
        // Takes the action's child at index 1 as a `TextView` for the connected device name. The
        // cast fails if `GlassUi.action` lays its children out differently.
        device = (TextView) bluetooth.getChildAt(1); device.setMaxWidth(dp(210)); top.addView(bluetooth, new LinearLayout.LayoutParams(-2, dp(48)));
        content.addView(top, new LinearLayout.LayoutParams(-1, dp(48)));

        LinearLayout body = row(); body.setGravity(Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 lets the body take whatever vertical space the top bar, time row
        // and controls leave.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1); bodyParams.topMargin = dp(20); bodyParams.bottomMargin = dp(20);
        content.addView(body, bodyParams);
        // The cover column takes 40% of the body width and the info column takes the remaining
        // 60%.
        FrameLayout coverWrap = new FrameLayout(this); body.addView(coverWrap, new LinearLayout.LayoutParams(0, -1, 0.40f));
        cover = new AlbumCoverView(this, 16, 64); cover.setMaxSize(dp(300));
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        coverParams.topMargin = dp(4); coverWrap.addView(cover, coverParams);
        LinearLayout info = GlassUi.column(this); LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -1, 0.60f); infoParams.leftMargin = dp(40); body.addView(info, infoParams);
        title = GlassUi.text(this, "蓝牙音乐", 27, GlassUi.INK, true); title.setSingleLine(false); title.setMaxLines(2); info.addView(title, new LinearLayout.LayoutParams(-1, -2));
        artist = GlassUi.text(this, "", 18, SECONDARY, false); LinearLayout.LayoutParams artistParams = new LinearLayout.LayoutParams(-1, -2); artistParams.topMargin = dp(7);
        info.addView(artist, artistParams);
        lyric = GlassUi.text(this, "", 34, GlassUi.INK, true); lyric.setSingleLine(false); lyric.setMaxLines(3); lyric.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); lyric.setLineSpacing(dp(8), 1f);
        // On API 26 and above the lyric shrinks in 2 sp steps from 34 down to 24 to fit three
        // lines. Older devices keep the fixed size of 34.
        if (Build.VERSION.SDK_INT >= 26) lyric.setAutoSizeTextTypeUniformWithConfiguration(24, 34, 2, 2);
        LinearLayout.LayoutParams lyricParams = new LinearLayout.LayoutParams(-1, 0, 1); lyricParams.topMargin = dp(16); info.addView(lyric, lyricParams);
        View lyricSpacing = new View(this);
        info.addView(lyricSpacing, new LinearLayout.LayoutParams(-1, dp(100)));
        // Hidden here and shown by `render` only while the session reports no available media.
        fallback = GlassUi.action(this, "允许媒体访问", R.drawable.ic_lg_open_external, GlassUi.MUTED, () -> MediaAccess.authorize(this));
        fallback.setVisibility(View.GONE);
        info.addView(fallback, new LinearLayout.LayoutParams(dp(180), dp(48)));

        LinearLayout time = row(); time.setGravity(Gravity.CENTER_VERTICAL);
        position = GlassUi.text(this, "—:—", 15, SECONDARY, false); length = GlassUi.text(this, "—:—", 15, SECONDARY, false);
        // A maximum of 1000 gives the bar per-mille resolution, matching the scaling in
        // `showProgress`.
        length.setGravity(Gravity.END); progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(GlassUi.INK)); progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x20111b2d));
        progress.setContentDescription("播放进度");
        time.addView(position, new LinearLayout.LayoutParams(dp(64), -2)); time.addView(progress, new LinearLayout.LayoutParams(0, dp(12), 1));
        time.addView(length, new LinearLayout.LayoutParams(dp(64), -2)); content.addView(time, new LinearLayout.LayoutParams(-1, dp(28)));

        LinearLayout control = row(); control.setGravity(Gravity.CENTER);
        previous = button("上一首", R.drawable.ic_music_previous, () -> session.command(VendorBluetooth.PREVIOUS));
        // Sends PAUSE while the last rendered state is playing, and PLAY otherwise. It also sends
        // PLAY before the first render.
        play = button("播放", R.drawable.ic_music_play, () -> session.command(state != null && state.playing ? VendorBluetooth.PAUSE : VendorBluetooth.PLAY));
        next = button("下一首", R.drawable.ic_music_next, () -> session.command(VendorBluetooth.NEXT));
        control.addView(previous, new LinearLayout.LayoutParams(dp(88), dp(80)));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(104), dp(80));
        playParams.setMargins(dp(70), 0, dp(70), 0); control.addView(play, playParams);
        control.addView(next, new LinearLayout.LayoutParams(dp(88), dp(80)));
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, dp(80)); controlParams.topMargin = dp(8);
        content.addView(control, controlParams);
    }

    @Override
    protected void onStart() { super.onStart(); session.observe(observer); main.post(tick); }

    @Override
    protected void onStop() { main.removeCallbacks(tick); session.remove(observer); super.onStop(); }

    /**
     * Called with each State from the session via `observer`; it also runs `showProgress` at once
     * so the time matches the new state. With no lyric, the hint depends on status. Example:
     * available and connected with an empty title gives "等待播放".
     */
    private void render(BluetoothMusicSession.State next) {
        state = next; title.setText(next.title.isEmpty() ? "蓝牙音乐" : next.title); artist.setText(next.artist);
        // 没有歌词时按媒体与连接状态显示提示文字。
        String empty = !next.available ? "暂无可用蓝牙媒体，可在设置中授权或选择来源"
                : !next.connected ? "连接手机后播放音乐"
                : next.title.isEmpty() ? "等待播放" : "暂无当前歌词";
        String lyricText = next.lyric.isEmpty() ? empty : next.lyric;
        // The secondary colour marks the text as a hint rather than a real lyric.
        lyric.setText(lyricText); lyric.setTextColor(next.lyric.isEmpty() ? SECONDARY : GlassUi.INK);
        lyric.setContentDescription("当前歌词，" + lyricText);
        device.setText(next.device); fallback.setVisibility(next.available ? View.GONE : View.VISIBLE);
        cover.setCover(next.cover); backdrop.setCover(next.cover);
        play.setImageResource(next.playing ? R.drawable.ic_music_pause : R.drawable.ic_music_play);
        play.setContentDescription(next.playing ? "暂停" : "播放");
        // `this.next` is the button field, because the parameter `next` shadows it. Previous and
        // next follow their own flags, and play follows `canToggle`.
        for (ImageView button : new ImageView[]{previous, play, this.next}) {
            boolean enabled = button == previous ? next.canPrevious
                    : button == this.next ? next.canNext : next.canToggle;
            button.setEnabled(enabled); button.setAlpha(enabled ? 1f : 0.35f);
        }
        showProgress();
    }

    private void showProgress() {
        // Returns before the first render. A negative `positionNow` means the position is unknown
        // and shows the placeholder.
        if (state == null) return; long elapsed = state.positionNow();
        // `formatElapsedTime` takes seconds, so milliseconds are divided first. Example: 90,000 ms
        // becomes 90 s and shows "01:30".
        position.setText(elapsed >= 0 ? DateUtils.formatElapsedTime(elapsed / 1000) : "—:—");
        length.setText(state.duration > 0 ? DateUtils.formatElapsedTime(state.duration / 1000) : "—:—");
        // Computed in double and then truncated. Example: 90,000 ms of 240,000 ms gives 90,000 ×
        // 1000 / 240,000 = 375. An unknown position or a zero duration leaves the bar at 0.
        progress.setProgress(elapsed >= 0 && state.duration > 0 ? (int) (elapsed * 1000d / state.duration) : 0);
    }

    private ImageView button(String label, int art, Runnable action) {
        ImageView image = GlassUi.icon(this, art, GlassUi.INK); image.setBackground(MusicControls.touchBackground(this));
        image.setPadding(dp(20), dp(18), dp(20), dp(18)); image.setFocusable(true); image.setContentDescription(label);
        image.setOnClickListener(v -> action.run()); return image;
    }

    private void returnHome() {
        // `CLEAR_TOP` finishes any activities above an existing `HomeActivity` in the task instead
        // of stacking a new one on top.
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    private LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); return value; }
    private int dp(int value) { return GlassUi.dp(this, value); }
}
