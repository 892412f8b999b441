/*
 * Builds a touch-feedback background: a faint translucent ripple with no resting content, clipped
 * to an opaque rounded mask with 28 dp corners.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class MusicControls {
	private MusicControls() {
	}

	static Drawable touchBackground(Context c) {
		GradientDrawable mask = new GradientDrawable();
		mask.setColor(0xffffffff);
		mask.setCornerRadius(GlassUi.dp(c, 28));
		return new RippleDrawable(ColorStateList.valueOf(0x20111b2d), null, mask);
	}
}
