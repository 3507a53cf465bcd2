/*
 * Builds the icon library panel: a header with a "VIEW ALL" link, then a grid of up to ten icon
 * tiles, four per row, each showing the icon image and its label. Only the link is clickable, and
 * it runs viewAll; the panel itself is not made actionable.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IconLibraryShowcase extends HomeSection {
  public IconLibraryShowcase(Context c, PackTheme t, JSONArray icons, Runnable viewAll) {
    super(c, t);
    setTag("home_library");
    panel(false, false);
    int p = dp(t.number("homeLibraryPadding", 8)); setPadding(p,p,p,p);
    setMinimumHeight(dp(t.number("homeLibraryMinHeight", 0)));
    LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout copy = new LinearLayout(c); copy.setOrientation(LinearLayout.VERTICAL);
    copy.addView(UiStyle.text(c, t, "ICON LIBRARY", UiStyle.Role.SECTION));
    TextView sub = UiStyle.text(c, t, "Made for your home screen", UiStyle.Role.SECONDARY);
    LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1,-2); subParams.topMargin = dp(4); copy.addView(sub, subParams);
    row.addView(copy, new LinearLayout.LayoutParams(0,-2,1));
    TextView action = link("VIEW ALL"); action.setMinHeight(dp(40)); action.setFocusable(true); action.setContentDescription("View all icons"); action.setOnClickListener(v -> viewAll.run()); row.addView(action); addView(row);
    HomeSection grid = new HomeSection(c, t);
    // A null array counts as zero icons, so the grid gets no rows but is still added.
    int icon = icons == null ? 0 : Math.min(icons.length(), 10);
    // With ten icons, rows start at 0, 4 and 8. The last row fills two tiles and leaves two empty,
    // so the columns stay aligned.
    for (int rowStart = 0; rowStart < icon; rowStart += 4) {
      // Baseline alignment is turned off, so tiles with one-line and two-line labels all line up
      // at the top and fill the row's height.
      LinearLayout line = new LinearLayout(c); line.setGravity(Gravity.TOP); line.setBaselineAligned(false);
      for (int i = rowStart; i < rowStart + 4; i++) {
        LinearLayout tile = new LinearLayout(c); tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(2), dp(4), dp(2), dp(5));
        if (i < icon) {
          JSONObject iconObject = icons.optJSONObject(i);
          String name = iconObject.optString("image");
          tile.setBackground(new ThemedPanel(t, getResources().getDisplayMetrics().density, false, false, false, true));
          tile.addView(new PackIconPreview(c, t, new JSONArray().put(name), 1),
            new LinearLayout.LayoutParams(-1, dp(t.number("homeLibraryIconHeight", 62))));
          TextView label = UiStyle.text(c, t, iconObject.optString("label"), UiStyle.Role.ICON); label.setGravity(Gravity.CENTER); label.setMaxLines(2); label.setMinHeight(dp(14));
          LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1,-2); labelParams.topMargin = dp(4); tile.addView(label, labelParams);
          // The tag gives each filled tile a name based on its index, and the label also serves as
          // its spoken description.
          tile.setTag("library_icon_" + i); tile.setContentDescription(iconObject.optString("label"));
        }
        // Zero width with weight 1 gives each of the four tiles an equal share of the row, whether
        // it is filled or empty.
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0,-1,1); tileParams.setMargins(dp(2),dp(2),dp(2),dp(2)); line.addView(tile, tileParams);
      }
      grid.addView(line, new LinearLayout.LayoutParams(-1,-2));
    }
    add(grid, 8);
  }
}
