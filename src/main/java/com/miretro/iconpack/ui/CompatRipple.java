/*
 * Puts a ripple of the given color in the view's foreground, clipped by the mask and with no
 * content layer.
 */
package com.miretro.iconpack.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

final class CompatRipple {
    private CompatRipple() {}
    static void apply(View view, ColorStateList color, Drawable mask) {
        view.setForeground(new RippleDrawable(color, null, mask));
    }
}
