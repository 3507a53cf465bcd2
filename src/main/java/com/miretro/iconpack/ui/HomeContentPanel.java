/*
 * Builds a clickable home panel in one of two modes, chosen by w: the wallpapers entry or the
 * icon-request entry. A row holds a title and a link on the left, which take the spare width, and
 * a theme-sized preview on the right. The wallpapers mode can add a second, full-width strip below
 * the row.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeContentPanel extends HomeSection {
  public HomeContentPanel(Context c, PackTheme t, JSONObject o, boolean w, Runnable run) {
    super(c, t); panel(false, false); int p = dp(t.number("homeContentPadding", 12)); setPadding(p,p,p,p);
    setMinimumHeight(dp(t.number("homeContentMinHeight", 60)));
    JSONArray previews = o.optJSONObject("panelPreviews").optJSONArray(w ? "WALLPAPERS" : "REQUEST");
    // The extra strip appears only in wallpapers mode when there is at least one wallpaper, and it
    // shows just the first wallpaper's image.
    JSONArray walls = o.optJSONArray("wallpapers"); boolean art = w && walls != null && walls.length() > 0;
    LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout copy = new LinearLayout(c); copy.setOrientation(LinearLayout.VERTICAL);
    copy.addView(UiStyle.text(c, t, w ? "WALLPAPERS" : "REQUEST ICONS", UiStyle.Role.CARD));
    TextView action = link(w ? "BROWSE" : "REQUEST"); action.setMinHeight(dp(28));
    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
    actionParams.topMargin = dp(4);
    copy.addView(action, actionParams);
    row.addView(copy, new LinearLayout.LayoutParams(0,-2,1));
    PackIconPreview preview = new PackIconPreview(c, t, previews, 1);
    preview.setTag(w ? "wallpaper_pack_cue" : "request_pack_cue"); row.addView(preview, new LinearLayout.LayoutParams(dp(t.number("homeContentArtWidth",42)), dp(t.number("homeContentArtHeight",48))));
    addView(row, new LinearLayout.LayoutParams(-1,-2));
    if (art) addView(new PackIconPreview(c, t, new JSONArray().put(walls.optJSONObject(0).optString("image")), 1), new LinearLayout.LayoutParams(-1, dp(44)));
    // The whole panel is the click target, not the link text, and its spoken label names the mode.
    actionable(w ? "Wallpapers. Browse wallpapers" : "Request icons", run);
  }
}
