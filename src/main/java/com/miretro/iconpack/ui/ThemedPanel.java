/*
 * Draws a themed panel as a Drawable, with every size taken from a theme number multiplied by
 * density. A background panel gets a flat fill in the theme background color and an optional grain
 * overlay, and nothing else. Any other panel gets a vertical surface gradient and grain, then a
 * border stroke, then an inner highlight stroke, and optionally a dashed stitch line, each drawn
 * further inside the last. The corner radius comes from tileRadius or cornerRadius, and is zero
 * for background panels, and getOutline reuses the same radius.
 */
package com.miretro.iconpack.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.Random;

public final class ThemedPanel extends Drawable {
    /**
     * All options are fixed at construction; grain is null whenever grainOpacity is zero or
     * negative, which turns the overlay off in draw.
     */
    private final PackTheme theme; private final float density; private final boolean accent; private final boolean background; private final boolean stitched; private final boolean tile; private final Bitmap grain; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ThemedPanel(PackTheme theme, float density, boolean accent, boolean background) { this(theme, density, accent, background, true); }
    public ThemedPanel(PackTheme theme, float density, boolean accent, boolean background, boolean stitched) { this(theme, density, accent, background, stitched, false); }
    /**
     * The noise uses seed 7, so every instance gets the same 64x64 pattern of white pixels. Each
     * pixel's alpha is random × 255 × opacity, so opacity 0.1 gives alphas from 0 to 26.
     */
    public ThemedPanel(PackTheme theme, float density, boolean accent, boolean background, boolean stitched, boolean tile) { this.theme=theme; this.density=density; this.accent=accent; this.background=background; this.stitched=stitched; this.tile=tile; float opacity=theme.number("grainOpacity"); grain=opacity>0 ? Bitmap.createBitmap(64,64,Bitmap.Config.ARGB_8888) : null; if(grain!=null){Random random=new Random(7); for(int y=0;y<64;y++) for(int x=0;x<64;x++) grain.setPixel(x,y,Color.argb(Math.round(random.nextFloat()*255*opacity),255,255,255));} }
    /**
     * Keeps the color's RGB and replaces its top byte with alpha scaled from 0–1, e.g. 0.5 gives
     * round(127.5) = 128, which is 0x80.
     */
    private int withAlpha(int color, float alpha){return (color&0x00FFFFFF)|(Math.round(alpha*255)<<24);}
    @Override public void draw(Canvas canvas) {
        // Insetting by half the border width keeps the centered stroke inside the bounds:
        // borderWidth 2 at density 3 insets 3px, and the 6px stroke then spans 0 to 6.
        Rect bounds=getBounds(); RectF rect=new RectF(bounds); float inset=theme.number("borderWidth")*density/2; rect.inset(inset,inset); float radius=background?0f:theme.number(tile?"tileRadius":"cornerRadius")*density;
        paint.setStyle(Paint.Style.FILL); paint.setPathEffect(null); paint.setAlpha(255);
        // While a gradient shader is set it supplies the fill colors, so the background color set
        // next is only seen on background panels, whose shader is null.
        paint.setShader(background?null:new LinearGradient(0,rect.top,0,rect.bottom,theme.color(accent?"accentSurfaceTop":"surfaceTop"),theme.color(accent?"accentSurfaceBottom":"surfaceBottom"),Shader.TileMode.CLAMP));
        paint.setColor(theme.color("background")); canvas.drawRoundRect(rect,radius,radius,paint);
        // The grain is tiled over the same rounded rect on top of the fill; background panels stop
        // here, before any border.
        if(grain!=null){paint.setShader(new BitmapShader(grain,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));canvas.drawRoundRect(rect,radius,radius,paint);paint.setShader(null);} paint.setShader(null); if(background) return;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(theme.number("borderWidth")*density); paint.setColor(theme.color(accent?"accent":"border")); canvas.drawRoundRect(rect,radius,radius,paint);
        // The highlight fades from the highlight color at highlightOpacity to fully transparent,
        // and is drawn one density unit inside the border.
        paint.setShader(new LinearGradient(0,rect.top,0,rect.bottom,withAlpha(theme.color("highlight"),theme.number("highlightOpacity")),0,Shader.TileMode.CLAMP)); rect.inset(density,density);
        // The inner radius shrinks by the same one unit and is clamped at zero; unstitched panels
        // return with the paint back in fill style.
        float inner=Math.max(0,radius-density); canvas.drawRoundRect(rect,inner,inner,paint); paint.setShader(null); if(!stitched){paint.setStyle(Paint.Style.FILL);return;}
        float stitch=theme.number("stitchInset")*density; rect.inset(stitch,stitch); paint.setStrokeWidth(theme.number("stitchWidth")*density); paint.setColor(withAlpha(theme.color("stitch"),theme.number("stitchOpacity")));
        // Both dash and gap are held at 0.1 or more, so zero theme values still give positive
        // intervals.
        paint.setPathEffect(new DashPathEffect(new float[]{Math.max(0.1f,theme.number("stitchDash")*density),Math.max(0.1f,theme.number("stitchGap")*density)},0));
        // The stitch radius shrinks again by the stitch inset and is clamped at zero, e.g. inner 6
        // with stitch 8 draws square corners.
        float stitchRadius=inner-stitch; canvas.drawRoundRect(rect,Math.max(0,stitchRadius),Math.max(0,stitchRadius),paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Alpha and color filters are ignored and the drawable always reports itself translucent; the
     * outline uses the full bounds rather than the inset rect.
     */
    @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter colorFilter) {} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public void getOutline(Outline outline){outline.setRoundRect(getBounds(),background?0:theme.number(tile?"tileRadius":"cornerRadius")*density);}
}
