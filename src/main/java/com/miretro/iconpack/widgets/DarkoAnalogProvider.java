/*
 * Widget provider that draws every instance from the one fixed wf_darko_analog_widget layout, both
 * when widgets update and when their options change.
 */
package com.miretro.iconpack.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.miretro.dashboard.R;

public final class DarkoAnalogProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) render(context, manager, widgetId);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int widgetId,
            Bundle newOptions
    ) {
        render(context, manager, widgetId);
    }

    private static void render(
            Context context,
            AppWidgetManager manager,
            int widgetId
    ) {
        // Each call sends a brand-new RemoteViews for the whole widget; newOptions is never read,
        // so a resize re-sends the same layout.
        manager.updateAppWidget(
                widgetId,
                new RemoteViews(context.getPackageName(), R.layout.wf_darko_analog_widget)
        );
    }
}
