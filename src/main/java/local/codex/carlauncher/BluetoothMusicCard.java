/*
 * Compact home-screen tile for Bluetooth music that shows a cover, title, artist and three
 * transport buttons. Tapping the tile runs the caller's `openMusic` callback. The card does not
 * subscribe to the session itself: its owner pushes States into `render`, and the session is used
 * only to send commands. `render` skips view work when nothing the card shows has changed, but it
 * always keeps the newest State for the play toggle.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.codex.carlifeprobe.R;

final class BluetoothMusicCard extends LinearLayout {

    private final AlbumCoverView cover;
    private final TextView title, artist;
    private final ImageView previous, play, next;
    /**
     * Latest State from `render`, stored even when the views are not redrawn. It is null until the
     * first call.
     */
    private BluetoothMusicSession.State state;

    BluetoothMusicCard(Context context, BluetoothMusicSession session, Runnable openMusic) {
        super(context); setOrientation(VERTICAL); setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(10), dp(14), dp(8)); GlassUi.card(this, GlassUi.MUSIC_SURFACE);
        setFocusable(true); setOnClickListener(v -> openMusic.run());
        LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
        // Uses the home placeholder style, with corner and icon sizes smaller than the full
        // player's cover.
        cover = new AlbumCoverView(context, 10, 28); cover.setHomePlaceholderStyle();
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(50), dp(50)); coverParams.rightMargin = dp(10);
        top.addView(cover, coverParams);
        LinearLayout text = GlassUi.column(context);
        title = GlassUi.text(context, "蓝牙音乐", 18, GlassUi.INK, true); title.setSingleLine(false); title.setMaxLines(2);
        artist = GlassUi.text(context, "", 14, GlassUi.MUTED, false);
        text.addView(title); LinearLayout.LayoutParams artistParams = new LinearLayout.LayoutParams(-1, -2); artistParams.topMargin = dp(3);
        text.addView(artist, artistParams); top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Height 0 with weight 1 gives the cover and text row all the height not used by the fixed
        // 48 dp control strip.
        addView(top, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout controls = new LinearLayout(context); controls.setGravity(Gravity.CENTER);
        previous = button("上一首", R.drawable.ic_music_previous, () -> session.command(VendorBluetooth.PREVIOUS));
        // Toggles from the last stored state. Before any render it always sends PLAY.
        play = button("播放", R.drawable.ic_music_play, () -> session.command(state != null && state.playing ? VendorBluetooth.PAUSE : VendorBluetooth.PLAY));
        next = button("下一首", R.drawable.ic_music_next, () -> session.command(VendorBluetooth.NEXT));
        previous.setId(R.id.music_previous); play.setId(R.id.music_play); next.setId(R.id.music_next);
        controls.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(0, dp(48), 1); playParams.setMargins(dp(8), 0, dp(8), 0);
        controls.addView(play, playParams); controls.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        addView(controls, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    void render(BluetoothMusicSession.State next) {
        // 只有文本、封面或可操作状态变化时才更新界面。
        if (state != null && state.title.equals(next.title) && state.artist.equals(next.artist)
                && state.connected == next.connected && state.cover == next.cover
                && state.playing == next.playing && state.canPrevious == next.canPrevious
                && state.canNext == next.canNext && state.canToggle == next.canToggle) {
            // Updating `state` here matters because the play lambda reads `state.playing`. The
            // cover is compared by reference, so a new but equal cover object still causes a full
            // redraw. Lyric, device and position are not compared because the card does not show
            // them.
            state = next; return;
        }
        state = next; title.setText(next.title.isEmpty() ? "蓝牙音乐" : next.title);
        // With no title, the artist line shows status instead of artist. Example: a connected
        // device gives "等待播放", and a disconnected one gives "未连接手机".
        artist.setText(next.title.isEmpty() ? (next.connected ? "等待播放" : "未连接手机") : next.artist);
        cover.setCover(next.cover);
        play.setImageResource(next.playing ? R.drawable.ic_music_pause : R.drawable.ic_music_play);
        play.setContentDescription(next.playing ? "暂停" : "播放");
        for (ImageView button : new ImageView[]{previous, play, this.next}) {
            // `this.next` is the button field, because the parameter `next` shadows it. Disabled
            // buttons are dimmed to 35% opacity.
            boolean enabled = button == previous ? next.canPrevious : button == this.next ? next.canNext : next.canToggle;
            button.setEnabled(enabled); button.setAlpha(enabled ? 1f : 0.35f);
        }
        // Announces the current track for accessibility, or the waiting text when no title is
        // known.
        setContentDescription("打开蓝牙音乐，" + (next.title.isEmpty() ? "等待播放" : next.title + "，" + next.artist));
    }

    private ImageView button(String label, int art, Runnable action) {
        ImageView view = GlassUi.icon(getContext(), art, GlassUi.INK); view.setBackground(MusicControls.touchBackground(getContext()));
        view.setPadding(dp(12), dp(11), dp(12), dp(11)); view.setContentDescription(label);
        view.setFocusable(true); view.setOnClickListener(v -> action.run()); return view;
    }

    private int dp(int value) { return GlassUi.dp(getContext(), value); }
}
