/*
 * Draws one of a fixed set of outline icons, chosen by the kind string given at construction, in
 * the theme's accent color. Every shape is written on a 32 by 32 grid that onDraw scales to the
 * view's real size. The line helper turns coordinate pairs into one open stroked path, and all
 * drawing shares glyphPaint, whose stroke settings onDraw sets before each draw.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class Glyph extends View {
    private final String kind;
    private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Glyph(Context context, PackTheme theme, String kind) {
        super(context);
        this.kind = kind;
        glyphPaint.setColor(theme.color("accent"));
        // The glyph is decorative, so accessibility services skip it and do not announce it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Values must hold x,y pairs, at least one pair. The first pair starts the path, each later
     * pair adds a segment, and the path is never closed.
     */
    private void line(Canvas canvas, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        canvas.drawPath(path, glyphPaint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The stroke width scales with the grid: in a 48-pixel square view the factor is 1.5, so
        // the 1.7 stroke becomes 2.55 pixels.
        canvas.scale(getWidth() / 32f, getHeight() / 32f);
        glyphPaint.setStyle(Paint.Style.STROKE);
        glyphPaint.setStrokeWidth(1.7f);
        glyphPaint.setStrokeCap(Paint.Cap.ROUND);
        glyphPaint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "HOME":
                line(canvas, 5, 15, 16, 5, 27, 15); line(canvas, 8, 13, 8, 27, 24, 27, 24, 13); break;
            case "ICONS":
                // Places a 2 by 2 grid of 9-unit squares. x and y each take 5 and 18, and the next
                // value, 31, ends each loop.
                for (int y = 5; y < 25; y += 13) for (int x = 5; x < 25; x += 13)
                    canvas.drawRoundRect(x, y, x + 9, y + 9, 2, 2, glyphPaint); break;
            case "REQUEST":
                canvas.drawRoundRect(5, 4, 27, 25, 4, 4, glyphPaint); line(canvas, 5, 20, 5, 29, 12, 25);
                line(canvas, 11, 14, 21, 14); line(canvas, 16, 9, 16, 19); break;
            case "WALLPAPERS":
                canvas.drawRoundRect(4, 4, 28, 28, 4, 4, glyphPaint); canvas.drawCircle(21, 11, 2.5f, glyphPaint);
                line(canvas, 5, 24, 12, 15, 18, 21, 22, 17, 28, 24); break;
            case "APPLY":
                canvas.drawRoundRect(4, 4, 27, 28, 6, 6, glyphPaint); line(canvas, 10, 16, 14, 20, 23, 11); break;
            case "WIDGETS":
                canvas.drawRoundRect(4, 4, 28, 13, 3, 3, glyphPaint); canvas.drawRoundRect(4, 18, 14, 28, 3, 3, glyphPaint);
                canvas.drawRoundRect(19, 18, 28, 28, 3, 3, glyphPaint); break;
            case "WATCH_FACES":
                canvas.drawRoundRect(10, 1, 22, 9, 3, 3, glyphPaint); canvas.drawRoundRect(10, 23, 22, 31, 3, 3, glyphPaint);
                canvas.drawRoundRect(5, 6, 27, 26, 7, 7, glyphPaint); line(canvas, 16, 11, 16, 16, 21, 19);
                canvas.drawLine(29, 13, 29, 18, glyphPaint); break;
            case "UPDATES":
                canvas.drawCircle(16, 16, 11, glyphPaint); line(canvas, 16, 9, 16, 16, 21, 19); break;
            case "ABOUT":
                canvas.drawCircle(16, 16, 11, glyphPaint); line(canvas, 16, 15, 16, 22);
                canvas.drawPoint(16, 10, glyphPaint); break;
            // Any kind not listed above draws a right-pointing chevron.
            default:
                line(canvas, 12, 7, 21, 16, 12, 25); break;
        }
        canvas.restore();
    }
}
