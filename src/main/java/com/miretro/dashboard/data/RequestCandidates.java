/*
 * Finds launcher activities on the device that the given IconCoverage does not yet cover and whose
 * original icon can be loaded. Each one becomes a JSON object with id, component, packageName and
 * label. The list is sorted by label, then by component. filter() narrows such a list by a
 * case-insensitive substring search.
 */
package com.miretro.dashboard.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestCandidates {
    private RequestCandidates() {
    }

    /**
     * A blank query gives an empty needle, which every item contains. Fields are joined with
     * spaces, so a needle containing a space can match across the end of one field and the start
     * of the next.
     */
    public static List<JSONObject> filter(List<JSONObject> items, String query) {
        List<JSONObject> result = new ArrayList<>();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (JSONObject item : items) {
            String searchable = item.optString("label") + " " + item.optString("packageName")
                    + " " + item.optString("component");
            if (searchable.toLowerCase(Locale.ROOT).contains(needle)) result.add(item);
        }
        return result;
    }

    public static List<JSONObject> installed(Context context, IconCoverage coverage) {
        PackageManager packages = context.getPackageManager();
        List<JSONObject> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo resolved : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ActivityInfo info = resolved.activityInfo;
            // Skips disabled activities or apps, this app's own entries, and activities where
            // neither the activity nor its application declares an icon (getIconResource returns
            // 0).
            if (info == null || !info.enabled || !info.applicationInfo.enabled
                    || context.getPackageName().equals(info.packageName)
                    || info.getIconResource() == 0) continue;
            String id = IconCoverage.canonical(info.packageName + "/" + info.name);
            // seen.add drops later activities whose canonical id was already listed, so each
            // component appears once.
            if (id.isEmpty() || !seen.add(id) || coverage.covers(id)
                    || !OriginalAppIcon.isLoadable(context, ComponentName.unflattenFromString(id))) continue;
            try {
                // id and component hold the same canonical string, which other code uses
                // interchangeably as key.
                result.add(new JSONObject().put("id", id)
                        .put("component", id)
                        .put("packageName", info.packageName)
                        .put("label", resolved.loadLabel(packages).toString()));
            } catch (JSONException e) {
                // Putting plain strings is not expected to fail, so the checked exception is
                // turned unchecked instead of being declared.
                throw new IllegalStateException(e);
            }
        }
        // Labels are compared in lowercase, and the component tie-break gives a fixed order for
        // apps with equal labels.
        result.sort(Comparator.comparing((JSONObject item) ->
                        item.optString("label").toLowerCase(Locale.ROOT))
                .thenComparing(item -> item.optString("component")));
        return result;
    }
}
