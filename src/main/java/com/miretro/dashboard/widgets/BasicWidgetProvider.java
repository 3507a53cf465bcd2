/*
 * Renders the clock, calendar and battery widgets from one shared content builder. Each subclass
 * supplies its kind, and updates and size changes pass through WidgetSizing, which hands layout
 * ids to content; the finished views go to AppWidgetManager. The static render and views let other
 * code redraw a placed widget or build a preview without a provider instance. The content is a
 * snapshot of the time or battery taken when it is rendered.
 */
package com.miretro.dashboard.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import com.miretro.dashboard.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Home-screen clock, calendar and battery widgets. Each registered subclass names its kind; the
 * content is sized for the widget through WidgetSizing.
 */
public abstract class BasicWidgetProvider extends AppWidgetProvider {
    /**
     * Must be a kind that content handles, "clock", "calendar" or "battery"; any other throws
     * during rendering.
     */
    protected abstract String kind();

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) render(context, manager, widgetId, kind());
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                                    int widgetId, Bundle options) {
        // Sizes from the options bundle passed in here rather than looking them up by widget id.
        manager.updateAppWidget(widgetId, WidgetSizing.render(context, options,
            layout -> content(context, kind(), layout)));
    }

    static void render(Context context, AppWidgetManager manager, int widgetId, String kind) {
        manager.updateAppWidget(widgetId, WidgetSizing.render(context, widgetId,
            layout -> content(context, kind, layout)));
    }

    /** A preview of the kind at the default 240×100 dp cell. */
    public static RemoteViews views(Context context, String kind) {
        return WidgetSizing.at(context, new SizeF(240f, 100f), layout -> content(context, kind, layout));
    }

    /** The registered receiver for a kind. */
    public static Class<? extends BasicWidgetProvider> provider(String kind) {
        switch (kind) {
            // The returned class is the one whose placed widget ids are looked up by component
            // name, as in the battery refresh.
            case "clock": return com.miretro.iconpack.widgets.BasicWidgetProvider.Clock.class;
            case "calendar": return com.miretro.iconpack.widgets.BasicWidgetProvider.Calendar.class;
            case "battery": return com.miretro.iconpack.widgets.BasicWidgetProvider.Battery.class;
            default: throw new IllegalArgumentException("Unknown widget kind " + kind);
        }
    }

    private static RemoteViews content(Context context, String kind, int layout) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(R.id.widget_icon, context.getResources()
            .getIdentifier("widget_" + kind, "drawable", context.getPackageName()));
        boolean clock = "clock".equals(kind);
        // The clock kind shows the clock view and hides the value view; the other kinds do the
        // reverse.
        views.setViewVisibility(R.id.widget_clock, clock ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_value, clock ? View.GONE : View.VISIBLE);
        Date now = new Date();
        switch (kind) {
            case "clock":
                views.setTextViewText(R.id.widget_status,
                    new SimpleDateFormat("EEEE", Locale.getDefault()).format(now));
                break;
            case "calendar":
                views.setTextViewText(R.id.widget_value,
                    new SimpleDateFormat("d MMM", Locale.getDefault()).format(now));
                views.setTextViewText(R.id.widget_status,
                    new SimpleDateFormat("EEEE", Locale.getDefault()).format(now));
                break;
            case "battery":
                BatteryManager battery = context.getSystemService(BatteryManager.class);
                views.setTextViewText(R.id.widget_value,
                    battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%");
                views.setTextViewText(R.id.widget_status, battery.isCharging() ? "Charging" : "On battery");
                break;
            default:
                throw new IllegalArgumentException("Unknown widget kind " + kind);
        }
        return views;
    }
}
