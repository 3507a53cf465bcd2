/*
 * Builds a horizontal bar of four equally wide tabs, Home, Icons, Walls and About, in its
 * constructor. Each tab is a glyph over a label, wired to a click action. Home is always the
 * selected tab and does nothing when tapped; the other three run the Runnables passed in.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BottomNavigation extends LinearLayout {
    public BottomNavigation(
            Context context, PackTheme theme, Runnable icons,
            Runnable wallpapers, Runnable about) {
        super(context);
        setBaselineAligned(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(new ThemedPanel(theme, getResources().getDisplayMetrics().density,
                false, false, false));
        // Home is marked selected and given an empty action.
        item(context, theme, "HOME", "Home", true, () -> {});
        item(context, theme, "ICONS", "Icons", false, icons);
        item(context, theme, "WALLPAPERS", "Walls", false, wallpapers);
        item(context, theme, "ABOUT", "About / Settings", false, about);
    }

    /**
     * Appends one tab; zero width with weight 1 splits the bar evenly among all four.
     */
    private void item(Context context, PackTheme theme, String icon, String label,
            boolean selected, Runnable action) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight((int) (58 * density));
        Glyph glyph = new Glyph(context, theme, icon);
        int size = (int) (20 * density);
        item.addView(glyph, new LayoutParams(size, size));
        // The long "About / Settings" label is shortened to "About" on screen, while the content
        // description keeps the full text.
        TextView text = ThemedActionButton.label(context, theme,
                label.equals("About / Settings") ? "About" : label, 10, selected);
        text.setGravity(Gravity.CENTER);
        // The selected tab's label uses the theme's accent color, the others muted.
        text.setTextColor(theme.color(selected ? "accent" : "muted"));
        text.setPadding(0, (int) (4 * density), 0, 0);
        item.addView(text);
        item.setFocusable(true);
        item.setSelected(selected);
        // Screen readers hear ", selected" after the selected tab's label.
        item.setContentDescription(label + (selected ? ", selected" : ""));
        item.setOnClickListener(clicked -> action.run());
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
