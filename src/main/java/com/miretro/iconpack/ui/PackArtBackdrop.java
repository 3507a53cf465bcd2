/*
 * A drawable that paints one pack artwork image, loaded once at construction. The image is scaled
 * to cover its bounds while keeping its proportions, centered, and anything that overflows is
 * clipped. If the image cannot be opened or decoded, it draws nothing.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public final class PackArtBackdrop extends Drawable {
  private final Bitmap art;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public PackArtBackdrop(Context c, String name) {
    Bitmap loaded = null;
    try (InputStream stream = PackAssets.open(c, name)) { loaded = BitmapFactory.decodeStream(stream); }
    catch (Exception error) {
      // Missing or unreadable artwork leaves the backdrop empty.
    }
    art = loaded;
  }

  @Override public void draw(Canvas canvas) {
    if (art == null) return;
    Rect bounds = getBounds();
    // Taking the larger ratio makes the image cover both axes. For example, art of 100 by 100 in
    // bounds of 200 by 100 scales by 2 to 200 by 200, and 50 pixels above and below are clipped.
    float scale = Math.max(bounds.width() / (float) art.getWidth(), bounds.height() / (float) art.getHeight());
    float width = art.getWidth() * scale;
    float height = art.getHeight() * scale;
    canvas.save();
    canvas.clipRect(bounds);
    canvas.drawBitmap(art, null, new RectF(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
      bounds.centerX() + width / 2, bounds.centerY() + height / 2), paint);
    canvas.restore();
  }

  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
  /**
   * Always reports translucent, whatever the image contains.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
