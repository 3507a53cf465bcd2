/*
 * Builds a large home panel in one of two modes: the widgets hub or the apply-icon-pack entry.
 * Both stack a title, a subtitle, a preview row and a link pinned to the bottom. The widgets mode
 * also adds a live time and battery readout beside a fixed-width preview; refreshDevice fills this
 * in and can be called again to update it.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;

public final class HomeFeaturePanel extends HomeSection {
  /**
   * Both fields stay null outside widgets mode, and refreshDevice checks time to know it has
   * nothing to do.
   */
  private TextView time, battery;
  public HomeFeaturePanel(Context c, PackTheme t, JSONArray previews, boolean widget, Runnable run) {
    super(c, t); setTag(widget ? "home_feature_widgets" : "home_feature_apply"); panel(!widget, true);
    int p = dp(t.number("homeFeaturePadding", 12)); setPadding(p,p,p,p);
    setMinimumHeight(dp(t.number("homeFeatureMinHeight", 154)));
    LinearLayout art = new LinearLayout(c); art.setGravity(Gravity.CENTER_VERTICAL);
    int previewHeight = dp(t.number("homeFeatureArtHeight", 68));
    PackIconPreview preview = new PackIconPreview(c, t, previews, 1);
    // In widgets mode the preview gets a fixed theme width and the readout column takes the rest
    // of the row. In the other mode the preview's weight of 1 gives it the whole row.
    art.addView(preview, new LinearLayout.LayoutParams(widget ? dp(t.number("homeWidgetArtWidth", 64)) : 0,
                                                       previewHeight,
                                                       widget ? 0 : 1));
    if (widget) {
      LinearLayout w = new LinearLayout(c); w.setOrientation(LinearLayout.VERTICAL);
      time = text("", 15, true); time.setMaxLines(1); CompatText.autoSize(time, 10, 15); w.addView(time);
      battery = muted("", 9); w.addView(battery); art.addView(w, new LinearLayout.LayoutParams(0,-2,1));
    }
    add(UiStyle.text(c, t, widget ? "WIDGETS HUB" : "APPLY ICON PACK", UiStyle.Role.FEATURE), 0);
    add(UiStyle.text(c, t, widget ? "Clock · Calendar · Battery" : "Your pack. Your launcher.", UiStyle.Role.SECONDARY), 4);
    LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(-1, previewHeight);
    artParams.topMargin = dp(t.number("homeFeatureArtGap", 8));
    addView(art, artParams);
    // This empty spacer has weight 1, so it takes up the height left over from the minimum height
    // and pushes the action link to the bottom.
    addView(new View(c), new LinearLayout.LayoutParams(1,0,1));
    TextView action = link(widget ? "OPEN HUB" : "APPLY");
    action.setMinHeight(dp(t.number("homeFeatureActionHeight", 28)));
    add(action, 4); refreshDevice();
    actionable(widget ? "Widgets Hub. Live device time and battery. Open hub" : "Apply icon pack. Apply", run);
  }
  public void refreshDevice() {
    if (time == null) return; time.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
    BatteryManager b = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
    int level = b == null ? -1 : b.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    // If there is no battery service, or the capacity falls outside 0 to 100, the label shows
    // "Device time" instead of a percentage.
    battery.setText(level >= 0 && level <= 100 ? level + "% battery" : "Device time");
  }
}
