package com.miretro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feeds.FeedServer;

/** Test helpers: the stub server, the main looper, and the views on screen. */
public final class Host {
    private Host() { }

    /**
     * Starts the stub feed server once per JVM. Robolectric may load this class more than once, so
     * the server's switches are kept in the JVM-wide system properties.
     */
    public static void stubUp() {
        if (System.getProperties().get("stub.down") != null) return;
        try {
            FeedServer server = new FeedServer(8443);
            server.start();
            System.getProperties().put("stub.down", (Runnable) () -> {
                server.stop();
                System.getProperties().remove("stub.down");
            });
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void stubDown() {
        Runnable down = (Runnable) System.getProperties().get("stub.down");
        if (down != null) down.run();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every shown text and content description under the view, in order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            found.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The first shown view whose text or content description is the label. */
    public static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && label.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = find(group.getChildAt(i), label);
                if (match != null) return match;
            }
        }
        return null;
    }

    /** Clicks the view with this label, or its nearest clickable parent. */
    public static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("No view labelled " + label + " in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
