/*
 * Shows a rounded, square album-cover tile: a muted music icon sits centred until a bitmap
 * arrives, then a centre-cropped image covering the whole tile is drawn over it. setCover swaps
 * the image in and out. setHomePlaceholderStyle tints the icon blue, fixes it at 43dp and drops
 * the translucent background while no cover is shown. setMaxSize caps the square's side, which
 * onMeasure applies.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import local.codex.carlifeprobe.R;

final class AlbumCoverView extends FrameLayout {
    private final ImageView image;
    private ImageView placeholder;
    private Bitmap displayed;
    private Drawable normalBackground;
    private boolean homeStyle;
    /**
     * Integer.MAX_VALUE leaves the side limited only by the parent's measure specs.
     */
    private int maxSize = Integer.MAX_VALUE;

    AlbumCoverView(Context context, int radiusDp, int iconSizeDp) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x40FFFFFF);
        background.setCornerRadius(GlassUi.dp(context, radiusDp));
        setBackground(background);
        setClipToOutline(true);
        // Kept so home style can remove the background and later restore it.
        normalBackground = getBackground();
        placeholder = GlassUi.icon(context, R.drawable.ic_lg_music, GlassUi.MUTED);
        addView(placeholder, new LayoutParams(GlassUi.dp(context, iconSizeDp), GlassUi.dp(context, iconSizeDp), Gravity.CENTER));
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription("当前歌曲封面");
        // Added after the placeholder, so it draws on top once setCover makes it visible.
        image.setVisibility(GONE);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setHomePlaceholderStyle() {
        homeStyle = true;
        placeholder.setImageTintList(ColorStateList.valueOf(GlassUi.BLUE));
        placeholder.setLayoutParams(new LayoutParams(GlassUi.dp(getContext(), 43), GlassUi.dp(getContext(), 43), Gravity.CENTER));
        setBackground(displayed == null ? null : normalBackground);
    }

    void setCover(Bitmap bitmap) {
        // Reference check, so passing the same Bitmap object again, or null twice, does nothing.
        if (displayed == bitmap) return;
        displayed = bitmap;
        if (homeStyle) setBackground(bitmap == null ? null : normalBackground);
        image.setImageBitmap(bitmap);
        image.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    void setMaxSize(int value) {
        maxSize = value;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxH = View.MeasureSpec.getSize(heightMeasureSpec);
        // Width 400, height 300 and maxSize 250 give an exact 250x250 square.
        int size = Math.min(maxSize, Math.min(maxW, maxH));
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
    }

}
