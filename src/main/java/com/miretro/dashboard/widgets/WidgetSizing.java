/*
 * Builds sized RemoteViews for dashboard widgets from the size information in an app widget
 * options bundle. sizes() turns the bundle into an ordered list of valid sizes, and render()
 * decides from that list how many sized views to build. at() builds each one: it asks the caller's
 * Content for views from a chosen layout, then scales padding, icon and text to the size. The
 * class keeps no state of its own.
 */
package com.miretro.dashboard.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import com.miretro.dashboard.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class WidgetSizing {
    private WidgetSizing() {
    }

    /**
     * Callback that at() calls once per size with the layout resource id it picked; at() then
     * adjusts widget_root, widget_icon, widget_clock, widget_value and widget_status in the views
     * it returns.
     */
    public interface Content {
        RemoteViews create(int layoutFor);
    }

    public static final class Metrics {
        public final float icon;
        public final float main;
        public final float secondary;
        public final float padding;

        public Metrics(float width, float height, float fontScale) {
            // One scale factor fits a base design of 84 + 126·fontScale by 24 + 70·fontScale dp
            // along whichever axis is tighter, floored at 0.01; e.g. 105 × 94 dp at fontScale 1
            // gives min(0.5, 1.34) = 0.5, so icon 32, main 14, secondary 6, padding 3.
            float scale = Math.max(0.01f, Math.min(width / (84f + 126f * fontScale), height / (24f + 70f * fontScale)));
            icon = 64f * scale;
            main = 28f * scale;
            secondary = 12f * scale;
            padding = 6f * scale;
        }
    }

    public static RemoteViews at(Context context, SizeF size, Content content) {
        Metrics metrics = new Metrics(size.getWidth(), size.getHeight(), context.getResources().getConfiguration().fontScale);
        int[] ladder = {1, 8, 16, 24, 40, 64, 96, 144, 200, 280};
        // Largest prebuilt layout whose icon size still fits the computed icon size.
        int label = 1;
        // The ladder is ascending, so the last candidate not above the icon size wins; an icon of
        // 32 picks 24, and an icon below 1 keeps label 1.
        for (int candidate : ladder) {
            if (candidate <= metrics.icon) label = candidate;
        }
        int layout = context.getResources().getIdentifier("basic_widget_size_" + label, "layout", context.getPackageName());
        RemoteViews views = content.create(layout);
        float density = context.getResources().getDisplayMetrics().density;
        // Metrics are in dp, but setViewPadding takes pixels, so the padding is multiplied by
        // density.
        int padding = Math.round(metrics.padding * density);
        views.setViewPadding(R.id.widget_root, padding, padding, padding, padding);
        // setViewLayoutWidth and setViewLayoutHeight exist only from Android 12 (S); on older
        // versions the icon keeps the size set in the chosen layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewLayoutWidth(R.id.widget_icon, metrics.icon, android.util.TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_icon, metrics.icon, android.util.TypedValue.COMPLEX_UNIT_DIP);
        }
        // Text room is the width left after the icon and both paddings, converted to pixels and
        // floored at 1; 105 dp wide with icon 32 and padding 3 leaves 67 dp, which is 134 px at
        // density 2.
        int contentWidth = Math.max(1, Math.round((size.getWidth() - metrics.icon - metrics.padding * 2f) * density));
        for (int id : new int[]{R.id.widget_clock, R.id.widget_value, R.id.widget_status}) {
            views.setInt(id, "setMaxWidth", contentWidth);
        }
        views.setTextViewTextSize(R.id.widget_value, android.util.TypedValue.COMPLEX_UNIT_SP, metrics.main);
        views.setTextViewTextSize(R.id.widget_clock, android.util.TypedValue.COMPLEX_UNIT_SP, metrics.main);
        views.setTextViewTextSize(R.id.widget_status, android.util.TypedValue.COMPLEX_UNIT_SP, metrics.secondary);
        return views;
    }

    public static RemoteViews render(Context context, int widgetId, Content content) {
        return render(context, AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId), content);
    }

    public static RemoteViews render(Context context, Bundle options, Content content) {
        List<SizeF> sizes = sizes(options);
        ArrayList<SizeF> requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                : null;
        boolean sdkSizing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && requested != null
                && requested.stream().anyMatch(WidgetSizing::valid);
        // Without usable Android 12 sizes, a landscape/portrait pair is built from the first and
        // last list entries, which is the same size twice when only one exists.
        if (!sdkSizing) {
            RemoteViews portrait = at(context, sizes.get(0), content);
            RemoteViews landscape = at(context, sizes.get(sizes.size() - 1), content);
            return new RemoteViews(landscape, portrait);
        }
        if (sizes.size() == 1) {
            return at(context, sizes.get(0), content);
        }
        if (sizes.size() == 2) {
            // The portrait target is the minimum width with the maximum height, and the landscape
            // target is the reverse; both are read from the options, defaulting to the pair's own
            // extremes, and nearest() maps each target to one of the two sizes.
            float portraitWidth = Math.min(sizes.get(0).getWidth(), sizes.get(1).getWidth());
            float landscapeWidth = Math.max(sizes.get(0).getWidth(), sizes.get(1).getWidth());
            float portraitHeight = Math.min(sizes.get(0).getHeight(), sizes.get(1).getHeight());
            float landscapeHeight = Math.max(sizes.get(0).getHeight(), sizes.get(1).getHeight());
            SizeF portrait = nearest(
                    sizes,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) portraitWidth),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) landscapeHeight)
            );
            SizeF landscape = nearest(
                    sizes,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) landscapeWidth),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) portraitHeight)
            );
            return new RemoteViews(at(context, landscape, content), at(context, portrait, content));
        }

        // The RemoteViews map constructor needs Android 12, which sdkSizing guarantees on this
        // path; the map keeps list order.
        Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
        for (SizeF size : sizes) views.put(size, at(context, size, content));
        return new RemoteViews(views);
    }

    public static List<SizeF> sizes(Bundle options) {
        // The LinkedHashSet drops duplicate sizes while keeping first-seen order, which the
        // first/last choices in render() depend on.
        LinkedHashSet<SizeF> result = new LinkedHashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<SizeF> sdk = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sdk != null) {
                for (SizeF size : sdk) {
                    if (valid(size)) result.add(size);
                }
            }
        }
        if (result.isEmpty()) {
            // The fallback pairs the narrowest width with the tallest height and the widest width
            // with the shortest height; any missing key defaults to 240 × 100 dp.
            float minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240);
            float maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 240);
            float minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
            float maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
            SizeF portrait = new SizeF(minWidth, maxHeight);
            SizeF landscape = new SizeF(maxWidth, minHeight);
            if (valid(portrait)) result.add(portrait);
            if (valid(landscape)) result.add(landscape);
        }
        // This guarantees a non-empty list, so callers can always read index 0.
        if (result.isEmpty()) result.add(new SizeF(240f, 100f));
        return new ArrayList<>(result);
    }

    /**
     * Returns the size with the smallest squared distance to the target; the strict < keeps the
     * earlier size on ties.
     */
    private static SizeF nearest(List<SizeF> sizes, float targetWidth, float targetHeight) {
        SizeF best = sizes.get(0);
        double score = Double.MAX_VALUE;
        for (SizeF size : sizes) {
            double distance = Math.pow(size.getWidth() - targetWidth, 2)
                    + Math.pow(size.getHeight() - targetHeight, 2);
            if (distance < score) {
                score = distance;
                best = size;
            }
        }
        return best;
    }

    /**
     * Rejects null, NaN, infinite, zero and negative dimensions.
     */
    private static boolean valid(SizeF size) {
        return size != null
                && Float.isFinite(size.getWidth())
                && Float.isFinite(size.getHeight())
                && size.getWidth() > 0f
                && size.getHeight() > 0f;
    }
}
