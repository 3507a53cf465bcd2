/*
 * Draws a heart in one color, as an outline or filled. The heart is built once as a path in a 24
 * by 24 box and scaled to whatever bounds the drawable gets.
 */
package com.miretro.iconpack.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Vector heart, drawn filled or outlined. */
public final class FavoriteHeart extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final boolean filled;

    public FavoriteHeart(int color, boolean filled) {
        this.filled = filled;
        paint.setColor(color);
        // The stroke width is in the 24-unit path space, so it scales with the bounds: 48 px
        // bounds give a 3.6 px line.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The heart is built from four cubic curves meeting at the bottom point (12, 21) and the
        // top notch (12, 6).
        path.moveTo(12, 21);
        path.cubicTo(10, 19, 2, 13.5f, 2, 7.8f);
        path.cubicTo(2, 2.8f, 8.5f, 1.6f, 12, 6);
        path.cubicTo(15.5f, 1.6f, 22, 2.8f, 22, 7.8f);
        path.cubicTo(22, 13.5f, 14, 19, 12, 21);
        path.close();
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Each axis is scaled separately, so non-square bounds stretch the heart.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Alpha and color filter change the paint and request a redraw.
     */
    @Override public void setAlpha(int value) {
        paint.setAlpha(value);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
