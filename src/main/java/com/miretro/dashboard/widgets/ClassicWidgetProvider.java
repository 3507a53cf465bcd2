/*
 * Builds a widget preview by drawing the weather face with a sample reading and scaling it to fit
 * the requested dp size.
 */
package com.miretro.dashboard.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.miretro.dashboard.R;

/**
 * Previews of the classic_ widgets with sample data. The placed weather widget is
 * com.miretro.iconpack.weather.WeatherWidget.
 */
public final class ClassicWidgetProvider {
    private ClassicWidgetProvider() { }

    public static RemoteViews preview(Context context, String kind, float widthDp, float heightDp) {
        Bitmap face = ClassicRenderer.draw(kind, "21°", "Lisbon", "Sunny");
        float density = context.getResources().getDisplayMetrics().density;
        // Rounded to whole pixels and kept at least 1, so a zero size still yields a bitmap.
        int width = Math.max(1, Math.round(widthDp * density));
        int height = Math.max(1, Math.round(heightDp * density));
        // Scaled into the preview, keeping the canvas proportions.
        float scale = Math.min((float) width / face.getWidth(), (float) height / face.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(face, Math.max(1, Math.round(face.getWidth() * scale)),
            Math.max(1, Math.round(face.getHeight() * scale)), true);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.classic_widget_preview);
        views.setImageViewBitmap(R.id.classic_face, scaled);
        return views;
    }
}
