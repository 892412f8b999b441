/*
 * Gives tests a user's view of a page by walking the view tree depth first from the window's decor
 * view: collecting visible texts, finding a view by its exact text and clicking its nearest
 * clickable ancestor, or finding the first view of a type. The text walks stop at any view that is
 * not VISIBLE, so nothing under a hidden or gone parent counts. The waiting helpers run
 * Robolectric's paused main looper by hand, since work posted from other threads runs only when
 * idle is called.
 */
package local.codex.carlauncher;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests see and touch on a page, as a user would. */
final class Ui {
    private Ui() {
    }

    /** Runs the main looper until the condition holds; background work gets up to 10 s. */
    static void await(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because background threads run in real time while the paused
        // looper does not advance by itself.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles before every check so results posted by other threads are applied; past the
            // deadline the condition still gets this last check before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            try {
                // 20 ms between polls, so the 10 s deadline allows about 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts on the page, in drawing order. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are kept as empty strings, unlike StartApp.print; buttons count too,
        // being TextViews.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), texts);
            }
        }
    }

    /** Taps the visible clickable view that holds the text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("No \"" + text + "\" on " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Runs the click's posted work, such as showing a dialog, before the test looks at the
        // page again.
        idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // An exact, case-sensitive match of the whole text; the first match in depth-first order
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of a type, depth first. */
    static <T extends View> T first(View view, Class<T> type) {
        // Unlike find and collect, this walk ignores visibility.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = first(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The subtitle line of a home tile (icon, title, subtitle). */
    static String subtitle(Activity activity, int tileId) {
        LinearLayout tile = activity.findViewById(tileId);
        // Relies on the tile's third child being the subtitle TextView; another layout order gives
        // a ClassCastException or the wrong text.
        return ((TextView) tile.getChildAt(2)).getText().toString();
    }

    static int freePort() {
        // Port 0 asks the system for a free port; the socket closes when the block ends, leaving
        // the port unbound for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
