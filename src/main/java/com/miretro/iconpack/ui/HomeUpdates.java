/*
 * Builds the one-row "What's new" panel: a preview, a title with a one-line summary, and a link,
 * with the whole panel clickable. The summary comes from the first entry of "updates", or from
 * "releaseNotes" when that list is absent or empty.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeUpdates extends HomeSection {
  public HomeUpdates(Context c, PackTheme t, JSONObject o, Runnable run) {
    super(c, t); panel(false, false); int sidePadding = dp(t.number("homeUpdatesSidePadding",12)); int verticalPadding = dp(t.number("homeUpdatesVerticalPadding",8)); setPadding(sidePadding,verticalPadding,sidePadding,verticalPadding);
    setMinimumHeight(dp(t.number("homeUpdatesMinHeight", 56)));
    LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout copy = new LinearLayout(c); copy.setOrientation(LinearLayout.VERTICAL);
    copy.addView(UiStyle.text(c, t, "WHAT'S NEW", UiStyle.Role.CARD));
    JSONArray latest = o.optJSONArray("updates"); JSONObject entry = latest != null && latest.length() > 0 ? latest.optJSONObject(0) : o.optJSONObject("releaseNotes"); String sum = "No release notes yet.";
    // A non-empty trimmed summary always wins. Only when it is empty are the counts used: each
    // count is included when it is present, not null and not negative, and they are joined
    // together. For newIcons 12 and wallpapers 3 the text is "12 new icons · 3 wallpapers"; with
    // no summary and no counts, the fixed fallback text applies.
    if (entry != null) { sum = entry.optString("summary", "").trim(); ArrayList<String> facts = new ArrayList<>(); String[] keys = {"newIcons", "updatedIcons", "wallpapers", "widgets"}; String[] labels = {"new icons", "updated icons", "wallpapers", "widgets"}; for (int i = 0; i < 4; i++) if (!entry.isNull(keys[i]) && entry.optInt(keys[i], -1) >= 0) facts.add(entry.optInt(keys[i]) + " " + labels[i]); if (sum.isEmpty() && !facts.isEmpty()) sum = String.join(" · ", facts); } if (sum.isEmpty()) sum = "No release notes yet.";
    TextView summary = UiStyle.text(c, t, sum, UiStyle.Role.SECONDARY); summary.setMaxLines(1); summary.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-1,-2);
    copyParams.topMargin = dp(4);
    copy.addView(summary, copyParams);
    int art = dp(t.number("homeUpdatesArtSize",42)); row.addView(new PackIconPreview(c, t, o.optJSONObject("panelPreviews").optJSONArray("UPDATES"), 1), new LinearLayout.LayoutParams(art, art));
    LinearLayout.LayoutParams copyRow = new LinearLayout.LayoutParams(0, -2, 1);
    copyRow.setMarginStart(dp(8));
    copyRow.setMarginEnd(dp(8));
    row.addView(copy, copyRow);
    // Drops the 30dp minimum height that link sets, so the row can stay compact.
    TextView action = link("VIEW UPDATES"); action.setMinHeight(0); row.addView(action); addView(row);
    // The spoken label repeats the summary, because the panel as a whole takes focus.
    actionable("What's New. " + sum + " View updates", run);
  }
}
