/*
 * Shows one image from the "pack/" assets folder as a full-width view that keeps the image's
 * proportions. Taps are mapped back onto a fixed list of rectangles to choose a destination. Each
 * rectangle is given in the 850x1847 reference coordinates. A tap is converted back into those
 * coordinates by the scale that onDraw last set, and the first rectangle containing it picks the
 * destination passed to the listener.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.miretro.iconpack.Destination;

import java.io.InputStream;

/** Draws a static reference image and maps taps on it to destinations. */
public final class StaticReferenceHomeView extends View {
    public interface Listener { void open(Destination destination); }

    /** Reference image size that the hotspot coordinates are expressed in. */
    private static final float W = 850f, H = 1847f;

    private final Bitmap image;
    private final Listener listener;
    /**
     * The scale is set on every draw, and touches are divided by it to convert screen pixels into
     * reference coordinates.
     */
    private float scale = 1f;

    public StaticReferenceHomeView(Context context, String asset,
                                   Listener listener) {
        super(context);
        this.listener = listener;
        Bitmap decoded = null;
        // The asset stream is closed automatically by try-with-resources, whether decoding
        // succeeds or not.
        try (InputStream input = context.getAssets()
                .open("pack/" + asset)) {
            decoded = BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            // Without the image the view draws nothing.
        }
        image = decoded;
        setFocusable(true);
        setClickable(true);
    }

    /** Whether the point lies inside the given rectangle. */
    private boolean hit(float x, float y, float left, float top,
                        float right, float bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        // For example, a width of 1080 px gives a scale of about 1.27, so a tap at y = 800 px maps
        // to about 630 in reference units.
        scale = getWidth() / W;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, null,
                new RectF(0, 0, getWidth(), getHeight()), paint);
    }

    @Override protected void onMeasure(int width, int height) {
        int resolved = MeasureSpec.getSize(width);
        // Only the width from the measure spec is used. The height follows the reference aspect
        // ratio, so a width of 1080 gives a height of 2347.
        setMeasuredDimension(resolved, Math.round(resolved * H / W));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every event returns true, including ACTION_DOWN, so the view keeps receiving the gesture
        // until ACTION_UP, which is the only action that opens a destination.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float x = event.getX() / scale, y = event.getY() / scale;
        Destination destination = null;
        // The first matching rectangle wins. Points in the gaps between rectangles, such as x
        // between 417 and 438, open nothing. ICONS and WALLPAPERS can each be reached from two
        // regions.
        if (hit(x, y, 30, 545, 417, 829)) {
            destination = Destination.APPLY;
        } else if (hit(x, y, 438, 545, 822, 829)) {
            destination = Destination.WIDGETS;
        } else if (hit(x, y, 30, 850, 822, 1275)) {
            destination = Destination.ICONS;
        } else if (hit(x, y, 30, 1293, 417, 1421)) {
            destination = Destination.WALLPAPERS;
        } else if (hit(x, y, 438, 1293, 822, 1421)) {
            destination = Destination.REQUEST;
        } else if (hit(x, y, 30, 1434, 417, 1565)) {
            destination = Destination.WATCH_FACES;
        } else if (hit(x, y, 438, 1434, 822, 1565)) {
            destination = Destination.ICON_PACKS;
        } else if (hit(x, y, 30, 1579, 822, 1676)) {
            destination = Destination.UPDATES;
        } else if (hit(x, y, 220, 1683, 420, 1792)) {
            destination = Destination.ICONS;
        } else if (hit(x, y, 421, 1683, 620, 1792)) {
            destination = Destination.WALLPAPERS;
        } else if (hit(x, y, 621, 1683, 822, 1792)) {
            destination = Destination.ABOUT;
        }
        if (destination != null) listener.open(destination);
        return true;
    }
}
