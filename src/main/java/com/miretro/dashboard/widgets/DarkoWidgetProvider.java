package com.miretro.dashboard.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.miretro.dashboard.R;

/**
 * Previews of the darko_ widgets. The analog clock is placed by
 * com.miretro.iconpack.widgets.DarkoAnalogProvider, which pushes the same layout.
 */
public final class DarkoWidgetProvider {
    private DarkoWidgetProvider() { }

    /** The layout fills the preview frame, so the size needs no further work. */
    public static RemoteViews preview(Context context, String kind, float widthDp, float heightDp) {
        if (!"analog".equals(kind)) throw new IllegalArgumentException("Unknown darko widget " + kind);
        return new RemoteViews(context.getPackageName(), R.layout.wf_darko_analog_widget);
    }
}
