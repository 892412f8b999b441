/*
 * Boots the app as the launcher would: resolves the package's MAIN plus LAUNCHER intent through
 * the manifest, loads that activity class by name, sets it up with the launcher intent at 1024x600
 * landscape mdpi, then prints every visible non-empty text and draws the decor view into a PNG.
 * Native graphics mode makes the drawn bitmap hold real pixels.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher intent resolved through the manifest, the
 * manifest's application, HomeActivity at 1024x600 landscape. Prints what the home screen shows
 * and saves target/home.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Null when the manifest declares no launcher activity, in which case the next print
        // throws.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Launcher activity: " + resolved.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        Activity home = Robolectric.buildActivity(type, launcher).setup().get();
        // Gives background work started during setup time to post to the main looper; idle then
        // runs what it posted.
        Thread.sleep(300);
        shadowOf(home.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        System.out.println("Home screen shows:");
        print(root);
        // At mdpi one dp is one pixel, so the qualifiers give a bitmap of about 1024 by 600.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; the target folder must already exist or the stream
        // constructor throws.
        File file = new File("target/home.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath()
                + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    /**
     * Same walk as Ui.collect, but skips empty texts and indents each line; a hidden group hides
     * all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                print(group.getChildAt(index));
            }
        }
    }
}
