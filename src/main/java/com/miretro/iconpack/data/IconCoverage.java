/*
 * Indexes an appfilter XML stream into a map from canonical component names to alternative lists
 * of drawable names. It answers whether a component has at least one alternative whose every
 * drawable loads. An "item" tag gives one name and a "calendar" tag gives 31 day-numbered names.
 * Load checks are cached per name, and each missing drawable is recorded once in a problem list
 * that diagnostics returns as a copy. covers and diagnostics are synchronized because they share
 * the cache and list.
 */
package com.miretro.iconpack.data;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Index of appfilter targets and the drawables that cover them. */
public final class IconCoverage {
  /**
   * Decides whether a drawable name loads; a RuntimeException from it counts as not loadable.
   */
  public interface DrawableCheck {
    boolean loadable(String drawableName);
  }

  private final DrawableCheck drawables;
  /**
   * Each value holds alternatives for one component, each alternative being the full list of names
   * it needs.
   */
  private final Map<String, List<List<String>>> targets = new HashMap<>();
  /**
   * Memo of load results by name; a null name is stored too and always counts as missing.
   */
  private final Map<String, Boolean> checked = new HashMap<>();
  private final List<String> problems = new ArrayList<>();

  public IconCoverage(InputStream appfilter, DrawableCheck drawables) throws Exception {
    this.drawables = drawables;
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(appfilter, "UTF-8");
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event != XmlPullParser.START_TAG) continue;
      String tag = parser.getName();
      String target = canonical(parser.getAttributeValue(null, "component"));
      // Tags other than item or calendar, and components that do not parse, are skipped.
      if (target.isEmpty() || (!"item".equals(tag) && !"calendar".equals(tag))) continue;
      List<String> names = new ArrayList<>();
      if ("item".equals(tag)) {
        names.add(parser.getAttributeValue(null, "drawable"));
      } else {
        String prefix = parser.getAttributeValue(null, "prefix");
        // With prefix "cal_" the names are "cal_1" through "cal_31"; without a prefix all 31
        // entries are null, so that alternative can never be complete.
        for (int day = 1; day <= 31; day++) names.add(prefix == null ? null : prefix + day);
      }
      List<List<String>> alternatives = targets.computeIfAbsent(target, ignored -> new ArrayList<>());
      // List equality compares elements, so a repeated entry with the same names is kept once.
      if (!alternatives.contains(names)) alternatives.add(names);
    }
  }

  /**
   * Accepts a plain "package/class" string or one wrapped in "ComponentInfo{...}" and returns the
   * full flattened form, so "com.a/.Main" becomes "com.a/com.a.Main"; null or unparseable input
   * gives "".
   */
  public static String canonical(String value) {
    if (value == null) return "";
    String raw = value;
    if (raw.startsWith("ComponentInfo{") && raw.endsWith("}")) {
      raw = raw.substring("ComponentInfo{".length(), raw.length() - 1);
    }
    ComponentName component = ComponentName.unflattenFromString(raw);
    return component == null ? "" : component.flattenToString();
  }

  /** Loads appfilter.xml from assets and checks drawables against this package's resources. */
  public static IconCoverage load(Context context) {
    try (InputStream stream = context.getAssets().open("appfilter.xml")) {
      return new IconCoverage(stream, name -> {
        // Resource id 0 means the name is not a drawable in this package.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 && context.getDrawable(id) != null;
      });
    } catch (Exception error) {
      // Fall back to an empty index so no coverage is assumed.
      Log.e("IconCoverage", "Cannot read generated appfilter; no dedicated coverage assumed", error);
      // An empty resources document yields an empty index, so covers is false for every component,
      // and the failure is recorded as a problem.
      try {
        IconCoverage coverage = new IconCoverage(
            new ByteArrayInputStream("<resources/>".getBytes(StandardCharsets.UTF_8)), name -> false);
        coverage.problem("Generated appfilter unavailable: " + error.getClass().getSimpleName());
        return coverage;
      } catch (Exception fallbackError) {
        throw new IllegalStateException(fallbackError);
      }
    }
  }

  private void problem(String message) {
    problems.add(message);
    Log.w("IconCoverage", message);
  }

  public synchronized boolean covers(String targetComponent) {
    String target = canonical(targetComponent);
    List<List<String>> alternatives = targets.get(target);
    if (alternatives == null) return false;
    // Alternatives are tried in file order; a missing drawable in one is logged but the next one
    // may still succeed.
    for (List<String> names : alternatives) {
      boolean complete = true;
      for (String name : names) {
        Boolean cached = checked.get(name);
        if (cached == null) {
          boolean loaded;
          try {
            loaded = name != null && !name.isEmpty() && drawables.loadable(name);
          } catch (RuntimeException error) {
            loaded = false;
          }
          cached = loaded;
          checked.put(name, cached);
        }
        if (!cached) {
          String message = "Missing/unloadable drawable " + name + " for " + target;
          // Messages are compared as text, so repeated covers calls do not grow the list.
          if (!problems.contains(message)) problem(message);
          complete = false;
        }
      }
      if (complete) return true; // one fully loadable appfilter alternative is sufficient
    }
    return false;
  }

  public synchronized List<String> diagnostics() {
    return new ArrayList<>(problems);
  }
}
