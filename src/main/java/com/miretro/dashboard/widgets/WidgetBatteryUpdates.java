/*
 * Redraws every placed battery widget so that it shows the level at the time of this call.
 */
package com.miretro.dashboard.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Re-renders the placed battery widgets with the current level. */
public final class WidgetBatteryUpdates {
    private WidgetBatteryUpdates() { }

    public static void refreshNow(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The ids are found through the battery receiver class, and render then rebuilds each one.
        for (int widgetId : manager.getAppWidgetIds(
                new ComponentName(context, BasicWidgetProvider.provider("battery")))) {
            BasicWidgetProvider.render(context, manager, widgetId, "battery");
        }
    }
}
