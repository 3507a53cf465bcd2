/*
 * Paints a small tilted watch in a 48x56 design grid scaled to the view's size. The strap is drawn
 * first, then its outline, then a crown nub on the right. A gradient bezel disc comes next,
 * covered by a smaller face disc, then an accent ring, two lines of text and an accent dot, so
 * later shapes sit on top of earlier ones.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

public final class WatchDialCue extends View {
    private final PackTheme theme; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    public WatchDialCue(Context context,PackTheme theme){super(context);this.theme=theme;}
    /**
     * The scale is set per axis, so the drawing stretches to the view's aspect ratio; the -7° tilt
     * pivots on the grid center (24,28), and save/restore keeps both out of later drawing.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/48f,getHeight()/56f);canvas.rotate(-7f,24,28);
        paint.setStyle(Paint.Style.FILL); paint.setColor(theme.color("surfaceMid")); canvas.drawRoundRect(18,0,30,56,5,5,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(theme.color("border")); canvas.drawRoundRect(19,1,29,55,4,4,paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(theme.color("border")); canvas.drawRoundRect(40,25,44,31,1.5f,1.5f,paint);
        // The gradient stays on the paint until it is cleared after the bezel disc; the face
        // radius of 15.2 leaves a 2.8-unit bezel ring visible.
        paint.setShader(new LinearGradient(8,10,40,46,new int[]{theme.color("highlight"),theme.color("border"),theme.color("surfaceBottom")},null,Shader.TileMode.CLAMP));
        canvas.drawCircle(24,28,18,paint); paint.setShader(null); paint.setColor(theme.color("background")); canvas.drawCircle(24,28,15.2f,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(theme.color("accent")); canvas.drawCircle(24,28,14.2f,paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(theme.color("text")); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create(theme.font(false),Typeface.NORMAL)); paint.setTextSize(9);
        // The text baselines at 27 and 36 stack the two numbers around the dial center, with the
        // dot just below them.
        canvas.drawText("10",24,27,paint); canvas.drawText("08",24,36,paint); paint.setColor(theme.color("accent")); canvas.drawCircle(24,41,1.8f,paint); canvas.restore();
    }
}
