/*
 * Wraps another drawable and draws it inset within its bounds. A bitmap source is painted twice:
 * first as a blurred black silhouette shifted down by dy, then the art on top. Any other source is
 * drawn into the same inset rectangle without a shadow. Intrinsic size comes from the wrapped
 * drawable.
 */
package com.miretro.iconpack.ui;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

final class FloatingIconDrawable extends Drawable {
    private final Drawable original;
    private final Bitmap bitmap;
    private final Paint art = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float radius;
    private final float dy;

    FloatingIconDrawable(Drawable source, float radius, float dy, float alpha) {
        original = source;
        this.radius = radius;
        this.dy = dy;
        bitmap = source instanceof BitmapDrawable ? ((BitmapDrawable) source).getBitmap() : null;
        // alpha is a 0 to 1 fraction mapped onto 0 to 255; 0.3 gives 77.
        shadow.setAlpha(Math.round(255 * alpha));
        // SRC_IN with black keeps the bitmap's alpha but paints every visible pixel black, giving
        // a silhouette.
        shadow.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        shadow.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Insets are 1.45 × radius on each side, 0.65 × radius at the top and 1.75 × radius at the
        // bottom, leaving more room below for the shadow. Example: 100 px bounds with radius 8
        // give a face from 11.6 to 88.4 across and 5.2 to 86 down.
        float inset = radius * 1.45f;
        RectF face = new RectF(b.left + inset, b.top + radius * .65f,
                b.right - inset, b.bottom - radius * 1.75f);
        if (bitmap != null) {
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF shadowBounds = new RectF(face);
            shadowBounds.offset(0, dy);
            canvas.drawBitmap(bitmap, src, shadowBounds, shadow);
            canvas.drawBitmap(bitmap, src, face, art);
        } else {
            // Resets the wrapped drawable's own bounds on every draw.
            original.setBounds(Math.round(face.left), Math.round(face.top),
                    Math.round(face.right), Math.round(face.bottom));
            original.draw(canvas);
        }
    }
    /**
     * Alpha and color filter reach only the art paint; the shadow keeps the alpha set in the
     * constructor.
     */
    @Override public void setAlpha(int alpha) { art.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { art.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return original.getIntrinsicWidth(); }
    @Override public int getIntrinsicHeight() { return original.getIntrinsicHeight(); }
}
