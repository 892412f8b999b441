/*
 * Stores the user's audio channel choice in the "projection" preferences, shows it as a label and
 * a single-choice dialog, and forwards every change to the bound CarLifeReceiver as the
 * AUDIO_TRANSMISSION_MODE connect option. The dialog only writes the preference; the receiver
 * hears of it through the listener that bind() registers. Only one channel listens at a time, the
 * one bound last.
 */
package local.codex.carlifeprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.carlife.sdk.receiver.CarLifeReceiver;

/**
 * The channel the phone sends projection audio on, stored as the AUDIO_TRANSMISSION_MODE value:
 * 0 over the projection link to the head unit, 1 over Bluetooth media audio.
 */
public final class ProjectionAudioChannel
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final String OPTION = "AUDIO_TRANSMISSION_MODE";
    private static final String KEY = "audio_channel";
    private static final String[] LABELS = {"车机通道", "蓝牙通道"};
    /** Preferences hold their listeners weakly, so the bound channel is kept here. */
    private static ProjectionAudioChannel bound;

    private final Context context;
    private CarLifeReceiver receiver;

    ProjectionAudioChannel(Context context) {
        // The application context is kept so the static binding never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("projection", Context.MODE_PRIVATE);
    }

    public static int selected(Context context) {
        int value = preferences(context).getInt(KEY, 0);
        // A stored value outside the label range, such as 2 or -1, reads as 0.
        return value >= 0 && value < LABELS.length ? value : 0;
    }

    public static String label(Context context) {
        return LABELS[selected(context)];
    }

    public static void showDialog(Activity activity, Runnable onChanged) {
        new AlertDialog.Builder(activity).setTitle("投屏音频通道")
                .setSingleChoiceItems(LABELS, selected(activity), (dialog, which) -> {
                    // commit() stores the value before onChanged runs, so a label read in
                    // onChanged already shows the new choice.
                    preferences(activity).edit().putInt(KEY, which).commit();
                    dialog.dismiss();
                    onChanged.run();
                })
                .setNegativeButton("取消", null).show();
    }

    /** A new choice reaches the receiver, which sends it from the next phone connection on. */
    void bind(CarLifeReceiver receiver) {
        // Unregistering the channel bound before keeps a replaced receiver from getting further
        // options.
        if (bound != null) preferences(context).unregisterOnSharedPreferenceChangeListener(bound);
        this.receiver = receiver;
        bound = this;
        preferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other keys in the same preferences are ignored, and the value sent is the range-checked
        // one from selected().
        if (KEY.equals(key)) receiver.setConnectOption(OPTION, selected(context));
    }
}
