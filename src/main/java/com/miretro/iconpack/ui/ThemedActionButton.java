/*
 * Builds a themed card button. A header row holds an optional icon preview or glyph and an arrow,
 * and below it sit a one-line title and a muted description. The whole card acts as one button: it
 * has a ripple tinted with the accent color, an elevation and shadow taken from the theme, and a
 * content description made from the title and description. The static label helper creates the
 * themed text views used here and by ScreenKit.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** A themed card button with an optional icon preview, a title and a description. */
public final class ThemedActionButton extends LinearLayout {
    public ThemedActionButton(Context context, PackTheme theme, String kind,
                              JSONArray cue,
                              String title, String description,
                              boolean empty, Runnable act) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        setBackground(new ThemedPanel(theme, density, empty, false));
        // The ripple uses the accent's RGB with a fixed alpha of 0x33, the same tint rule as
        // ScreenKit.clickable.
        int ripple = 0x33000000 | (theme.color("accent") & 0x00ffffff);
        CompatRipple.apply(this, ColorStateList.valueOf(ripple),
                new ThemedPanel(theme, density, false, false));
        setElevation(dp(theme.number("elevation")));
        // Setting the shadow colors requires API 28 (Android P), so older devices keep the default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(theme.color("shadow"));
            setOutlineSpotShadowColor(theme.color("shadow"));
        }
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // With a non-empty cue, the preview takes all free width and pushes the arrow to the end.
        // For the WALLPAPERS kind without a cue, a zero-width spacer with weight 1 pushes the
        // arrow to the end instead. Otherwise only the arrow is shown.
        if (cue != null && cue.length() > 0) {
            PackIconPreview art = new PackIconPreview(context, cue, 3);
            header.addView(art, new LinearLayout.LayoutParams(0,
                    dp(42), 1));
        } else if ("WALLPAPERS".equals(kind)) {
            Glyph glyph = new Glyph(context, theme, kind);
            header.addView(glyph, new LinearLayout.LayoutParams(dp(29), dp(29)));
            header.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        }
        TextView arrow = label(context, theme, "↗", 19, false);
        arrow.setTextColor(theme.color("muted"));
        header.addView(arrow);
        // The header spans the full width (-1 means MATCH_PARENT) at a fixed height of 42 dp.
        addView(header, new LinearLayout.LayoutParams(-1, dp(42)));
        TextView text = label(context, theme, title, 17, true);
        text.setLetterSpacing(theme.number("labelTracking"));
        text.setMaxLines(1);
        // Shrinks long titles so they stay on one line.
        CompatText.autoSize(text, 14, 17);
        // The title fills the width (-1) and wraps its height (-2).
        LinearLayout.LayoutParams titleParams = new LayoutParams(-1, -2);
        titleParams.topMargin = dp(3);
        addView(text, titleParams);
        TextView body = label(context, theme, description, 11, false);
        body.setTextColor(theme.color("muted"));
        addView(body);
        setFocusable(true);
        setClickable(true);
        // The content description joins the title and the description, so a screen reader
        // announces both.
        setContentDescription(title + ". " + description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The children are hidden from accessibility, so a screen reader treats the card as a
        // single element using the card's own description.
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        setOnClickListener(value -> act.run());
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Creates a themed label, with a text shadow when the theme sets one. */
    public static TextView label(Context context, PackTheme theme, String value,
                                 float sp, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(theme.color("text"));
        text.setTypeface(theme.font(bold));
        text.setIncludeFontPadding(false);
        // The opacity defaults to 0, so there is no shadow unless the theme sets
        // textShadowOpacity.
        float opacity = theme.number("textShadowOpacity", 0);
        if (opacity > 0) {
            text.setShadowLayer(
                    theme.number("textShadowRadius", 1), 0,
                    theme.number("textShadowDy", 1),
                    Math.round(opacity * 255) << 24
                            | (theme.color("shadow") & 0x00ffffff));
        }
        return text;
    }

    @Override public CharSequence getAccessibilityClassName() {
        // Accessibility services see the card as a Button.
        return Button.class.getName();
    }
}
