/*
 * Lists installed launcher activities that still lack an icon and filters them by search text.
 * installed drops disabled activities, this app's own, activities without an icon resource,
 * repeats, components the coverage already covers, and icons that cannot be loaded. It returns
 * JSON records whose id and component both hold the canonical component, sorted for display.
 */
package com.miretro.iconpack.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.miretro.dashboard.data.OriginalAppIcon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Request candidate source and search rules. */
public final class RequestCandidates {
  private RequestCandidates() {}

  /**
   * Case-insensitive substring match over label, package name and component joined by spaces. A
   * blank query matches every item, since every string contains the empty string.
   */
  public static List<JSONObject> filter(List<JSONObject> source, String query) {
    List<JSONObject> filtered = new ArrayList<>();
    String needle = query.trim().toLowerCase(Locale.ROOT);
    for (JSONObject item : source) {
      String searchable = (item.optString("label") + " " + item.optString("packageName") + " " + item.optString("component"))
        .toLowerCase(Locale.ROOT);
      if (searchable.contains(needle)) filtered.add(item);
    }
    return filtered;
  }

  public static List<JSONObject> installed(Context context, IconCoverage coverage) {
    PackageManager pm = context.getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    List<JSONObject> apps = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (ResolveInfo resolve : pm.queryIntentActivities(intent, 0)) {
      ActivityInfo activity = resolve.activityInfo;
      if (activity == null || !activity.enabled || !activity.applicationInfo.enabled
          || context.getPackageName().equals(activity.packageName) || activity.getIconResource() == 0) continue;
      String component = IconCoverage.canonical(activity.packageName + '/' + activity.name);
      // seen.add returns false for a component already listed, so repeats are dropped before the
      // coverage check.
      if (component.isEmpty() || !seen.add(component) || coverage.covers(component)) continue;
      // Skip apps whose icon cannot be loaded so they cannot be queued for export.
      if (!OriginalAppIcon.isLoadable(context, ComponentName.unflattenFromString(component))) continue;
      try {
        apps.add(new JSONObject().put("id", component).put("component", component)
          .put("packageName", activity.packageName).put("label", resolve.loadLabel(pm).toString()));
      } catch (JSONException error) {
        throw new IllegalStateException(error);
      }
    }
    // Sort by label, then by component.
    apps.sort(Comparator.comparing((JSONObject app) -> app.optString("label").toLowerCase(Locale.ROOT))
      .thenComparing(app -> app.optString("component")));
    return apps;
  }
}
