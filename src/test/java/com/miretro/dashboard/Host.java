package com.miretro.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import feeds.FeedServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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
        }
        if (view.getContentDescription() != null) found.add(view.getContentDescription().toString());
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

    /** The first shown view of the type under the view, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T match = first(group.getChildAt(i), type);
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

    /** Presses this button of the latest alert dialog. */
    public static void press(int button) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The document picker's part: answers the activity's document request with a new document and
     * returns what the activity writes to it.
     */
    public static java.io.ByteArrayOutputStream pickDocument(android.app.Activity activity, Intent request) {
        android.net.Uri document = android.net.Uri.parse("content://com.example.documents/picked");
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(document));
        return written;
    }

    /** The host's part for the widget receivers: the system registers them from the manifest. */
    public static void registerWidgets() {
        android.appwidget.AppWidgetManager manager =
            android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        String[][] receivers = {
            {"com.miretro.iconpack.widgets.BasicWidgetProvider$Clock", "basic_widget_size_40"},
            {"com.miretro.iconpack.widgets.BasicWidgetProvider$Calendar", "basic_widget_size_40"},
            {"com.miretro.iconpack.widgets.BasicWidgetProvider$Battery", "basic_widget_size_40"},
            {"com.miretro.iconpack.widgets.DarkoAnalogProvider", "wf_darko_analog_widget"},
            {"com.miretro.iconpack.weather.WeatherWidget", "weather_widget"}};
        for (String[] receiver : receivers) {
            android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
            info.provider = new ComponentName("com.example.iconpack", receiver[0]);
            info.initialLayout = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(receiver[1], "layout", "com.example.iconpack");
            shadowOf(manager).addInstalledProvider(info);
        }
    }

    /**
     * Installs another app's activity, as the device would have it, answering the action with the
     * categories. Its icon is a colour of a resource table on disk, which is what Robolectric can
     * load from another package's files.
     */
    public static ComponentName install(String packageName, String label, String action, String... categories) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = packages.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.icon = R.color.dashboard_dark_background;
        info.exported = true;
        info.applicationInfo.sourceDir = table().getAbsolutePath();
        packages.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** An e-mail app that takes mailto: addresses and ZIP attachments. */
    public static void installMail() throws IntentFilter.MalformedMimeTypeException {
        ComponentName mail = install("com.example.mail", "Mail", Intent.ACTION_SENDTO);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter zip = new IntentFilter(Intent.ACTION_SEND);
        zip.addDataType("application/zip");
        zip.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addIntentFilterForActivity(mail, mailto);
        packages.addIntentFilterForActivity(mail, zip);
    }

    private static File table() {
        try {
            File table = File.createTempFile("resources", ".arsc");
            try (ZipFile apk = new ZipFile("target/resources.ap_");
                 InputStream input = apk.getInputStream(apk.getEntry("resources.arsc"))) {
                Files.copy(input, table.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return table;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
