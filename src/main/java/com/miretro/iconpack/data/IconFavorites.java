/*
 * Keeps favorite icons as their drawable names in a private preferences file, with an in-memory
 * set that is reloaded at construction and again before every toggle.
 */
package com.miretro.iconpack.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Small private store; only stable drawable names are persisted. */
public final class IconFavorites {
  private static final String FILE = "icon_favorites";
  private static final String KEY = "drawable_names_v1";
  private final SharedPreferences preferences;
  private final Set<String> names = new HashSet<>();

  public IconFavorites(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    reload();
  }

  /**
   * An icon without a "drawable" field yields "", which toggle ignores.
   */
  public static String key(JSONObject icon) {
    return icon.optString("drawable");
  }

  public boolean contains(JSONObject icon) {
    return names.contains(key(icon));
  }

  public void reload() {
    names.clear();
    names.addAll(preferences.getStringSet(KEY, new HashSet<>()));
  }

  public void toggle(JSONObject icon) {
    // Reload before writing so changes made elsewhere are kept.
    reload();
    String key = key(icon);
    if (key.isEmpty()) return;
    if (!names.remove(key)) names.add(key);
    // A fresh set is written rather than the one read back, since the set returned by getStringSet
    // must not be modified.
    preferences.edit().putStringSet(KEY, new HashSet<>(names)).apply();
  }
}
