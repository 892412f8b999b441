/*
 * Keeps a single user-chosen wallpaper in app-private storage. save() decodes an image from a
 * content Uri with its longest edge capped at 1280 pixels and writes it atomically, using PNG when
 * it has alpha and JPEG otherwise. load() reads it back and clear() deletes it. The three
 * synchronized entry points share the class lock, so a save, load and clear never overlap.
 */
package local.codex.carlauncher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class WallpaperStore {
    private static final int MAX_EDGE = 1280;

    private WallpaperStore() {
    }

    /**
     * Returns null when no wallpaper has been saved yet.
     */
    static synchronized Bitmap load(Context context) throws IOException {
        return readImage(file(context));
    }

    static Bitmap readImage(AtomicFile file) throws IOException {
        try (FileInputStream input = file.openRead()) {
            return BitmapFactory.decodeStream(input);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Decoding happens inside the lock, so a concurrent load waits for the new image rather than
     * reading a half-written file.
     */
    static synchronized Bitmap save(Context context, Uri source) throws IOException {
        Bitmap bitmap = decodeImage(context, source, MAX_EDGE);
        writeImage(file(context), bitmap);
        return bitmap;
    }

    static Bitmap decodeImage(Context context, Uri source, int maxEdge) throws IOException {
        // ImageDecoder only exists from API 28, so older devices use the BitmapFactory path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return decodeLegacy(context, source, maxEdge);
        }
        return decodeModern(context, source, maxEdge);
    }

    private static Bitmap decodeLegacy(Context context, Uri source, int maxEdge)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; no pixels are allocated.
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("无法识别该图片");
        }
        int edge = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (edge / options.inSampleSize > maxEdge * 2) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) {
            throw new IOException("无法读取该图片");
        }
        // Sampling only gets within a factor of two, so this exact rescale brings the roughly
        // 1500-pixel edge down to 1280, a scale of about 0.853. Images already within the limit
        // are returned unscaled.
        float scale = maxEdge / (float) Math.max(decoded.getWidth(), decoded.getHeight());
        if (scale >= 1F) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded,
            Math.max(1, Math.round(decoded.getWidth() * scale)),
            Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        // createScaledBitmap can return the same instance, which must not be recycled.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeModern(Context context, Uri source, int maxEdge)
            throws IOException {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(),
            source), (decoder, info, imageSource) -> {
                Size size = info.getSize();
                int edge = Math.max(size.getWidth(), size.getHeight());
                // For example, a 4000×3000 source gives a scale of 0.32 and a target of 1280×960.
                // Smaller images keep their size.
                if (edge > maxEdge) {
                    float scale = maxEdge / (float) edge;
                    decoder.setTargetSize(
                            Math.max(1, Math.round(size.getWidth() * scale)),
                            Math.max(1, Math.round(size.getHeight() * scale)));
                }
                // Forces a software-backed bitmap in sRGB rather than a hardware one.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            });
    }

    static void writeImage(AtomicFile file, Bitmap bitmap) throws IOException {
        FileOutputStream output = file.startWrite();
        try {
            // Quality 88 applies to JPEG only; PNG compression ignores it.
            Bitmap.CompressFormat format = bitmap.hasAlpha()
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, 88, output)) {
                throw new IOException("Unable to write image");
            }
            file.finishWrite(output);
        } catch (IOException | RuntimeException e) {
            // Discards the partial write so the previously stored image stays intact, then
            // rethrows.
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * AtomicFile.delete removes the stored image along with any backup copy.
     */
    static synchronized void clear(Context context) {
        file(context).delete();
    }

    private static AtomicFile file(Context context) {
        // The file name has no format-specific extension, so it can hold PNG or JPEG data;
        // BitmapFactory detects the format from the content.
        return new AtomicFile(new File(context.getFilesDir(), "wallpaper.image"));
    }
}
