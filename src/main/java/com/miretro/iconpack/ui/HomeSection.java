/*
 * Base layout for the home panels: a vertical LinearLayout that holds the theme and small helpers.
 * The helpers build themed text, convert dp to pixels, apply a themed panel background and make
 * the whole section one clickable target. Subclasses call panel first and set their own padding
 * afterward, because panel resets the padding to 12dp on every side.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HomeSection extends LinearLayout {
  protected final PackTheme theme;
  public HomeSection(Context c, PackTheme t) { super(c); theme = t; setOrientation(VERTICAL); }
  protected TextView accent(String value, float size) { TextView view = text(value, size, true); view.setTextColor(theme.color("accent")); view.setLetterSpacing(.07f); return view; }
  protected void actionable(String label, Runnable run) {
    setFocusable(true);
    setClickable(true);
    setContentDescription(label);
    setOnClickListener(v -> run.run());
    // The ripple keeps the accent's RGB and replaces its alpha with 0x22, which is about 13
    // percent opacity.
    CompatRipple.apply(this, ColorStateList.valueOf((theme.color("accent") & 0xffffff) | 0x22000000),
      new ThemedPanel(theme, getResources().getDisplayMetrics().density, false, false, false));
  }
  protected void add(View view, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2);
    params.topMargin = dp(topDp);
    addView(view, params);
  }
  /**
   * Rounds to whole pixels: 12dp at density 2.75 gives 33.
   */
  protected int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  protected TextView link(String label) { TextView view = UiStyle.action(getContext(), theme, label + " →"); view.setMinHeight(dp(30)); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
  protected TextView muted(String value, float size) { TextView view = text(value, size, false); view.setTextColor(theme.color("muted")); return view; }
  protected void panel(boolean menu, boolean feature) {
    setBackground(new ThemedPanel(theme, getResources().getDisplayMetrics().density, menu, false, feature));
    setPadding(dp(12), dp(12), dp(12), dp(12));
    setElevation(dp(theme.number("elevation", 0)));
    // The per-view shadow color setters exist only from API 28, so older devices keep the default
    // shadow color.
    if (Build.VERSION.SDK_INT >= 28) {
      setOutlineAmbientShadowColor(theme.color("shadow"));
      setOutlineSpotShadowColor(theme.color("shadow"));
    }
  }
  protected TextView text(String value, float size, boolean bold) { return ThemedActionButton.label(getContext(), theme, value, size, bold); }
}
