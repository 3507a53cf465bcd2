/*
 * Keeps the user's dashboard appearance choice in a private preferences file under the key "mode".
 * A missing or unrecognized value reads as DARK. Each constant carries a string resource id for
 * its label.
 */
package com.miretro.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

public enum DashboardAppearance {
  DARK(R.string.appearance_dark),
  LIGHT(R.string.appearance_light),
  SYSTEM(R.string.appearance_system);

  final int label;

  DashboardAppearance(int label) {
    this.label = label;
  }

  public static DashboardAppearance current(Context context) {
    String value = preferences(context).getString("mode", DARK.name());
    if (LIGHT.name().equals(value)) {
      return LIGHT;
    }
    if (SYSTEM.name().equals(value)) {
      return SYSTEM;
    }
    return DARK;
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("dashboard-appearance", Context.MODE_PRIVATE);
  }

  public boolean isLight(Context context) {
    int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    // LIGHT is always light. SYSTEM is light only when the device reports night mode off, so an
    // undefined night mode gives dark.
    return this == LIGHT || this == SYSTEM && mode == Configuration.UI_MODE_NIGHT_NO;
  }

  void save(Context context) {
    preferences(context).edit().putString("mode", name()).apply();
  }
}
