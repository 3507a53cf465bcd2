/*
 * Renders a centered row of up to three counts from content JSON (icons, categories, widgets),
 * each a formatted number over a small caption, with accent dividers between shown columns, then a
 * fixed companion line. Counts that are absent, null, unreadable or negative are left out.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import org.json.JSONObject;

public final class PackStatsStrip extends HomeSection {
    public PackStatsStrip(Context context, PackTheme theme, JSONObject content) {
        super(context, theme);
        panel(false, true);
        int vertical = dp(theme.number("homeStatsPadding", 8));
        setPadding(dp(12), vertical, dp(12), vertical);
        setMinimumHeight(dp(theme.number("homeStatsMinHeight", 0)));
        LinearLayout metrics = new LinearLayout(context);
        metrics.setGravity(Gravity.CENTER);
        String[] keys = {"iconCount", "categoryCount", "widgetsCount"};
        String[] labels = {"ICONS", "CATEGORIES", "WIDGETS"};
        int visibleMetrics = 0;
        for (int index = 0; index < 3; index++) {
            // isNull is true both for a missing key and an explicit JSON null, so either skips the
            // metric.
            if (content.isNull(keys[index])) {
                continue;
            }
            // The fallback -1 marks unreadable values; it and real negatives fail the next check.
            int value = content.optInt(keys[index], -1);
            if (value < 0) {
                continue;
            }
            // The post-increment tests the count before this metric, so a divider precedes every
            // shown column but the first; iconCount 1200, categoryCount null and widgetsCount 4
            // give "1,200 | 4" in an English locale.
            if (visibleMetrics++ > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(theme.color("accent"));
                // Without statsDividerOpacity the alpha is 0, so dividers still take 1 dp of width
                // but are invisible.
                divider.setAlpha(theme.number("statsDividerOpacity", 0f));
                metrics.addView(divider, new LinearLayout.LayoutParams(dp(1), dp(34)));
            }
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            TextView number = text(
                NumberFormat.getIntegerInstance().format(content.optInt(keys[index])),
                theme.number("homeStatsValueSize", 22),
                true
            );
            number.setGravity(Gravity.CENTER);
            column.addView(number);
            TextView label = muted(labels[index], 8);
            label.setGravity(Gravity.CENTER);
            label.setLetterSpacing(0.12f);
            column.addView(label);
            metrics.addView(column, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
            ));
        }
        addView(metrics);
        TextView companion = muted("VERSION 9.1   /   BUILD 92", 9);
        companion.setGravity(Gravity.CENTER);
        companion.setLetterSpacing(0.1f);
        add(companion, 8);
    }
}
