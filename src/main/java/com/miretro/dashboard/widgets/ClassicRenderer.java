/*
 * Draws one weather reading as a fixed-size bitmap that callers scale: a rounded panel, a filled
 * disc at the left, then the texts to the right of it.
 */
package com.miretro.dashboard.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Draws the classic weather face on a canvas 1440 wide. */
public final class ClassicRenderer {
    public static final int CANVAS_WIDTH = 1440;

    private ClassicRenderer() { }

    public static int canvasHeight(String kind) {
        // Only "weather" has a face; its height of 480 gives a 3:1 canvas.
        if (!"weather".equals(kind)) throw new IllegalArgumentException("Unknown classic widget " + kind);
        return 480;
    }

    /** One reading: temperature, city and condition, on a rounded panel. */
    static Bitmap draw(String kind, String temperature, String city, String condition) {
        Bitmap bitmap = Bitmap.createBitmap(CANVAS_WIDTH, canvasHeight(kind), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xE0202830);
        canvas.drawRoundRect(new RectF(0, 0, CANVAS_WIDTH, bitmap.getHeight()), 96, 96, paint);
        paint.setColor(0xFFFFC14D);
        // The disc spans x 110 to 370, so text starting at x 460 clears it.
        canvas.drawCircle(240, 240, 130, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(200);
        canvas.drawText(temperature, 460, 250, paint);
        paint.setTextSize(90);
        canvas.drawText(city, 460, 380, paint);
        paint.setColor(0xFFB8C4D0);
        // The condition shares the temperature's baseline at y 250 but uses the 90 px size set for
        // the city.
        canvas.drawText(condition, 960, 250, paint);
        return bitmap;
    }
}
