/*
 * Builds one muted line of pack metadata by joining up to three parts with "   /   ": an optional
 * icon count, a fixed preview label that is always present, and an optional update note.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public final class PackStatus extends TextView {
    /** Creates passive metadata that explicitly says the revision is only a preview. */
    public PackStatus(Context context, PackTheme theme, JSONObject content) {
        super(context);
        ArrayList<String> parts = new ArrayList<>();
        // Skipped when iconCount is missing, null, unreadable or negative; 1500 yields "1,500
        // icons" in an English locale.
        if (!content.isNull("iconCount") && content.optInt("iconCount", -1) >= 0) {
            int count = content.optInt("iconCount");
            parts.add(NumberFormat.getIntegerInstance().format(count) + " icons");
        }
        parts.add("v9.1 · Preview");
        if (!content.isNull("lastUpdate") && !content.optString("lastUpdate").isEmpty()) {
            parts.add("Updated " + content.optString("lastUpdate"));
        }
        setText(String.join("   /   ", parts));
        setTextSize(11);
        setTextColor(theme.color("muted"));
        setTypeface(theme.font(false));
        setIncludeFontPadding(false);
    }
}
