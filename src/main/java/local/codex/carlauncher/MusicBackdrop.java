/*
 * Draws a blurred, washed-out copy of the current cover behind music content. setCover shrinks the
 * cover to 72 by 72 on a background thread and applies two rounds of horizontal and vertical box
 * blur. It then posts the result back to the view. The revision counter discards results for
 * covers replaced in the meantime.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Blurred backdrop derived from the current music cover. */
final class MusicBackdrop extends View {
  private static final int SIZE = 72, RADIUS = 9;
  /**
   * Static, so all backdrops share one worker and blur requests run one after another.
   */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private Bitmap source, blurred;
  private int revision;

  MusicBackdrop(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

  void setCover(Bitmap cover) {
    // Compares references, so only a different Bitmap object triggers work.
    if (source == cover) return;
    source = cover;
    int version = ++revision;
    if (cover == null) { blurred = null; invalidate(); return; }
    WORKER.execute(() -> {
      Bitmap small = Bitmap.createScaledBitmap(cover, SIZE, SIZE, true);
      int[] pixels = new int[SIZE * SIZE];
      small.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
      for (int pass = 0; pass < 2; pass++) pixels = blur(blur(pixels, true), false);
      Bitmap result = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
      post(() -> { if (version == revision) { blurred = result; invalidate(); } });
    });
  }

  /** One box-blur pass along rows or columns, clamping at the edges. */
  private static int[] blur(int[] input, boolean horizontal) {
    int[] output = new int[input.length];
    for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
      int red = 0, green = 0, blue = 0;
      for (int offset = -RADIUS; offset <= RADIUS; offset++) {
        int sx = horizontal ? Math.max(0, Math.min(SIZE - 1, x + offset)) : x;
        int sy = horizontal ? y : Math.max(0, Math.min(SIZE - 1, y + offset));
        int color = input[sy * SIZE + sx];
        red += (color >>> 16) & 255; green += (color >>> 8) & 255; blue += color & 255;
      }
      // 19 is the window width, 2 × RADIUS + 1; edge clamping keeps every window at 19 samples,
      // and alpha is forced opaque.
      output[y * SIZE + x] = 0xff000000 | (red / 19 << 16) | (green / 19 << 8) | (blue / 19);
    }
    return output;
  }

  @Override protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xffe8eef7);
    if (blurred == null) return;
    // The square is 1.2 times the longer side and centered, so it overfills the view; e.g.
    // 1024×600 gives 1228.8, with left −102.4 and top −314.4.
    float scale = Math.max(getWidth(), getHeight()) * 1.2f;
    float left = (getWidth() - scale) / 2, top = (getHeight() - scale) / 2;
    canvas.drawBitmap(blurred, null, new RectF(left, top, left + scale, top + scale), paint);
    canvas.drawColor(0xb8ffffff);
  }
}
