/*
 * Static helpers that build the launcher's pages in code, with shared colors and drawable ids for
 * card backgrounds. page prepares an activity with immersive fullscreen, a wallpaper shell and a
 * padded vertical column for the caller to fill. action builds the standard card button from an
 * icon and a text label. header and returnHome reuse it, and returnHome then strips the card
 * styling to leave a plain, end-aligned link.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.codex.carlifeprobe.R;

/** Shared view helpers for the launcher's glass-style pages. */
public final class GlassUi {
  /**
   * Colors are ARGB ints; the 0xff prefix makes each one fully opaque.
   */
  public static final int INK = 0xff111b2d;
  public static final int MUTED = 0xff596579;
  public static final int BLUE = 0xff2f7dff;
  public static final int GREEN = 0xff00c76f;
  public static final int PURPLE = 0xff9560ff;
  public static final int ROSE = 0xffff5484;
  public static final int ANDROID_GREEN = 0xff13c930;
  /**
   * Drawable resource ids, meant as the surface argument to card.
   */
  public static final int MAIN_SURFACE = R.drawable.ripple_lg_main;
  public static final int BUTTON_SURFACE = R.drawable.ripple_lg_button;
  public static final int MUSIC_SURFACE = R.drawable.ripple_lg_music;
  public static final int PHONE_SURFACE = R.drawable.ripple_lg_phone;
  public static final int CAR_SURFACE = R.drawable.ripple_lg_car;
  public static final int DEBUG_SURFACE = R.drawable.ripple_lg_adb;

  private GlassUi() {}

  public static int dp(Context context, float value) {
    // Scales by display density and rounds, e.g. 9 dp at density 1.5 is 13.5, giving 14 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  public static void fullscreen(Activity activity) {
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  public static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  public static TextView text(Context context, String value, int sp, int color, boolean bold) {
    TextView v = new TextView(context);
    v.setText(value);
    v.setTextSize(sp);
    v.setTextColor(color);
    v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Long values are cut with an ellipsis on one line rather than wrapping.
    v.setSingleLine(true);
    v.setEllipsize(TextUtils.TruncateAt.END);
    return v;
  }

  public static void card(View view, int lightGlassSurface) {
    view.setBackgroundResource(lightGlassSurface);
    view.setElevation(view.getResources().getDimension(R.dimen.lg_card_elevation));
    // The shadow color setters exist from Android P onward, so older systems keep the default
    // shadow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      view.setOutlineAmbientShadowColor(0x16476da8);
      view.setOutlineSpotShadowColor(0x16476da8);
    }
  }

  public static ImageView icon(Context context, int resource, int tint) {
    ImageView icon = new ImageView(context);
    icon.setImageResource(resource);
    icon.setImageTintList(ColorStateList.valueOf(tint));
    return icon;
  }

  public static LinearLayout action(Context context, String label, int resource, int tint,
      Runnable click) {
    LinearLayout button = new LinearLayout(context);
    button.setGravity(Gravity.CENTER);
    button.setPadding(dp(context, 9), 0, dp(context, 9), 0);
    card(button, BUTTON_SURFACE);
    ImageView icon = icon(context, resource, tint);
    // Fixed 25 dp square icon with an 8 dp gap; the label gets weight 1 and takes the remaining
    // width.
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 25), dp(context, 25));
    iconParams.rightMargin = dp(context, 8);
    button.addView(icon, iconParams);
    button.addView(text(context, label, 18, INK, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    button.setFocusable(true);
    button.setContentDescription(label);
    button.setOnClickListener(view -> click.run());
    return button;
  }

  public static LinearLayout header(Context context, String title, Runnable back) {
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(text(context, title, 32, INK, true),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    header.addView(returnHome(context, back),
        new LinearLayout.LayoutParams(dp(context, 165), dp(context, 54)));
    return header;
  }

  public static LinearLayout returnHome(Context context, Runnable back) {
    LinearLayout button = action(context, "返回桌面", R.drawable.ic_back, BLUE, back);
    button.setBackground(null);
    button.setElevation(0f);
    button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    // The following cast takes child 1, the label that action adds after the icon, so reordering
    // the children in action would break it.
    button.setPadding(0, 0, 0, 0);
    ((TextView) button.getChildAt(1)).setLayoutParams(
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    return button;
  }

  /** Translucent rounded panel used behind settings rows. */
  public static GradientDrawable settingsPanel(Context context) {
    GradientDrawable panel = new GradientDrawable();
    // Alpha 0xaa keeps the panel translucent over the wallpaper; the stroke adds a faint white
    // edge.
    panel.setColor(0xaaf5f9ff);
    panel.setCornerRadius(dp(context, 8));
    panel.setStroke(dp(context, 1), 0xc8ffffff);
    return panel;
  }

  public static Drawable settingsSurface(Context context) {
    // Two separate panel instances serve as ripple content and mask, so they share no drawable
    // object.
    return new RippleDrawable(ColorStateList.valueOf(0x182f7dff), settingsPanel(context),
        settingsPanel(context));
  }

  public static LinearLayout page(Activity activity) {
    fullscreen(activity);
    FrameLayout shell = new FrameLayout(activity);
    shell.setBackground(background(activity));
    LinearLayout content = column(activity);
    content.setPadding(dp(activity, 28), dp(activity, 24), dp(activity, 28), dp(activity, 28));
    // -1 is MATCH_PARENT, so the column fills the whole shell.
    shell.addView(content, new FrameLayout.LayoutParams(-1, -1));
    activity.setContentView(shell);
    return content;
  }

  public static void statusDot(TextView label, int color) {
    // mutate gives this label its own drawable state, so tinting does not change other uses of the
    // same resource.
    Drawable dot = label.getContext().getDrawable(R.drawable.bg_lg_status_dot).mutate();
    dot.setTint(color);
    int size = dp(label.getContext(), 12);
    // setCompoundDrawables uses the bounds already set on the drawable, so the 12 dp square is set
    // first.
    dot.setBounds(0, 0, size, size);
    label.setCompoundDrawablePadding(dp(label.getContext(), 9));
    label.setCompoundDrawables(dot, null, null, null);
  }

  public static Drawable background(Context context) {
    // The cast requires this resource to be a bitmap; any other drawable type would throw
    // ClassCastException.
    BitmapDrawable wallpaper =
        (BitmapDrawable) context.getDrawable(R.drawable.lg_wallpaper_1024x600);
    // FILL stretches the bitmap to the view bounds instead of centering or tiling it.
    wallpaper.setGravity(Gravity.FILL);
    wallpaper.setFilterBitmap(true);
    return wallpaper;
  }
}
