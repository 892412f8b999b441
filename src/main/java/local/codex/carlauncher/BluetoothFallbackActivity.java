/*
 * Shows a page saying this head unit's Bluetooth music data interface is not yet supported, with a
 * back header and a button that opens the system Bluetooth settings.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import local.codex.carlifeprobe.R;

public final class BluetoothFallbackActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = GlassUi.page(this);
        page.addView(GlassUi.header(this, "蓝牙", this::finish));
        TextView message = GlassUi.text(this,
                "这台车机尚未适配蓝牙音乐数据接口，可使用系统蓝牙功能。",
                20, GlassUi.MUTED, false);
        message.setSingleLine(false);
        // Zero height with weight 1 lets the message take the free space, pushing the button to
        // the bottom.
        page.addView(message, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(GlassUi.action(this, "打开系统蓝牙", R.drawable.ic_lg_bluetooth,
                        GlassUi.BLUE, () -> {
                    // If the settings screen cannot be launched, a toast says the system offers no
                    // Bluetooth settings entry instead of the activity crashing.
                    try {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    } catch (RuntimeException ignored) {
                        Toast.makeText(this, "此系统未提供蓝牙设置入口", Toast.LENGTH_LONG).show();
                    }
                }),
                new LinearLayout.LayoutParams(-1, GlassUi.dp(this, 56)));
    }
}
