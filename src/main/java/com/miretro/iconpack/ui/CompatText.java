/*
 * Shrinks single-line text to fit a TextView's width between two sp bounds. On API 26 and later it
 * hands this to the platform's uniform auto-size with 1 sp steps. Earlier, it attaches layout and
 * text listeners that rerun a fitting routine whenever the view's size or text changes.
 */
package com.miretro.iconpack.ui;

import android.os.Build;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.TextView;

final class CompatText {
    private CompatText() {}

    static void autoSize(TextView view, int minSp, int maxSp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
            return;
        }
        Runnable resize = () -> {
            int width = view.getWidth() - view.getCompoundPaddingLeft()
                    - view.getCompoundPaddingRight();
            // Before the first layout the width is zero or less, so nothing happens until a
            // listener fires again.
            if (width <= 0) return;
            TextPaint paint = new TextPaint(view.getPaint());
            CharSequence text = view.getText();
            // Measures the transformed text so the fit matches what is actually displayed.
            if (view.getTransformationMethod() != null) {
                text = view.getTransformationMethod().getTransformation(text, view);
            }
            int size = maxSp;
            // Steps down 1 sp at a time from maxSp until the text fits on one line, and stops at
            // minSp even if it is still too wide. Example: a range of 12 to 18 where 15 sp first
            // fits gives 15.
            while (size > minSp) {
                paint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, size,
                        view.getResources().getDisplayMetrics()));
                if (paint.measureText(text.toString()) <= width) break;
                size--;
            }
            float applied = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, size,
                    view.getResources().getDisplayMetrics());
            // Only changes the size when it differs by more than 0.1 px. setTextSize triggers a
            // new layout, and without this check the layout listener would keep re-running.
            if (Math.abs(view.getTextSize() - applied) > 0.1f) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        };
        view.addOnLayoutChangeListener((value, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> resize.run());
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                    int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start,
                    int before, int count) {
                resize.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }
}
