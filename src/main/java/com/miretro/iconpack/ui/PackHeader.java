/*
 * Builds a vertical header stack from pack content JSON: an accent-colored publisher line, a large
 * display name and an optional muted subtitle, each label made by ThemedActionButton.label and
 * styled with PackTheme values.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class PackHeader extends LinearLayout {
    /**
     * Converts dp to whole pixels using the screen density, rounded to nearest; 4 dp at density
     * 2.75 gives 11 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public PackHeader(Context context, PackTheme theme, JSONObject content) {
        super(context);
        setOrientation(VERTICAL);

        TextView eyebrow = ThemedActionButton.label(
            context,
            theme,
            content.optString("publisher"),
            10,
            true
        );
        eyebrow.setLetterSpacing(0.22f);
        eyebrow.setTextColor(theme.color("accent"));
        addView(eyebrow);

        // The name falls back to "Icon Pack" when displayName is absent, and its tracking reads as
        // 0 if the theme has no headingTracking.
        TextView name = ThemedActionButton.label(
            context,
            theme,
            content.optString("displayName", "Icon Pack"),
            29,
            true
        );
        name.setLetterSpacing(theme.number("headingTracking"));
        LayoutParams nameParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        nameParams.topMargin = dp(4);
        addView(name, nameParams);

        // optString gives an empty string for a missing key, so the subtitle view exists only when
        // the content supplies text.
        if (!content.optString("subtitle").isEmpty()) {
            TextView subtitle = ThemedActionButton.label(
                context,
                theme,
                content.optString("subtitle"),
                11,
                false
            );
            subtitle.setTextColor(theme.color("muted"));
            LayoutParams subtitleParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            );
            subtitleParams.topMargin = dp(4);
            addView(subtitle, subtitleParams);
        }
    }
}
