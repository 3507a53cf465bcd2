/*
 * Keeps the icon request selection in SharedPreferences as a JSON array under "items", keyed by
 * each record's id in insertion order. Each mutating method rewrites the whole array through save.
 * markRequested adds the selected ids to a separate "requested" set before clearing the draft, so
 * wasRequested still answers after the draft is emptied.
 */
package com.miretro.iconpack.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestDraft {
  private final SharedPreferences preferences;
  private final LinkedHashMap<String, JSONObject> selected = new LinkedHashMap<>();

  public RequestDraft(Context context) {
    preferences = context.getSharedPreferences("request_draft", Context.MODE_PRIVATE);
    try {
      // If stored JSON is malformed, loading stops at the bad entry; entries put before it stay
      // selected.
      JSONArray stored = new JSONArray(preferences.getString("items", "[]"));
      for (int i = 0; i < stored.length(); i++) {
        JSONObject item = stored.getJSONObject(i);
        selected.put(item.getString("id"), item);
      }
    } catch (JSONException ignored) {}
  }

  private void save() {
    JSONArray array = new JSONArray();
    for (JSONObject item : selected.values()) array.put(item);
    // apply writes asynchronously; later reads within this object use the in-memory map.
    preferences.edit().putString("items", array.toString()).apply();
  }

  public void add(JSONObject app) {
    selected.put(app.optString("id"), app);
    save();
  }

  public void clear() {
    selected.clear();
    save();
  }

  public boolean contains(String id) {
    return selected.containsKey(id);
  }

  public boolean containsAll(List<JSONObject> apps) {
    // An empty list is never reported as fully selected.
    if (apps.isEmpty()) return false;
    for (JSONObject app : apps) if (!selected.containsKey(app.optString("id"))) return false;
    return true;
  }

  public List<JSONObject> items() {
    return new ArrayList<>(selected.values());
  }

  public void markRequested() {
    // The set is copied because the one returned by getStringSet must not be modified in place.
    Set<String> requested = new HashSet<>(preferences.getStringSet("requested", Collections.emptySet()));
    requested.addAll(selected.keySet());
    preferences.edit().putStringSet("requested", requested).apply();
    clear();
  }

  /**
   * Keeps only selected entries whose canonical component is still eligible, replacing each with the
   * current eligible record.
   */
  public void retainEligible(List<JSONObject> eligible) {
    Map<String, JSONObject> eligibleByComponent = new HashMap<>();
    for (JSONObject app : eligible) {
      eligibleByComponent.put(IconCoverage.canonical(app.optString("component")), app);
    }

    // Iterating the snapshot keeps the order the user picked, and each kept entry is re-keyed by
    // its replacement's id. Entries whose component is no longer eligible are dropped.
    List<JSONObject> previous = items();
    selected.clear();
    for (JSONObject item : previous) {
      JSONObject replacement = eligibleByComponent.get(IconCoverage.canonical(item.optString("component")));
      if (replacement != null) selected.put(replacement.optString("id"), replacement);
    }
    save();
  }

  public void selectAll(List<JSONObject> apps) {
    for (JSONObject app : apps) selected.put(app.optString("id"), app);
    save();
  }

  public int size() {
    return selected.size();
  }

  public String text(String label) {
    // Each item adds its label, then its package and component lines when they are non-empty, then
    // a blank line.
    StringBuilder builder = new StringBuilder("Icon request draft — " + label + "\n\n");
    for (JSONObject item : selected.values()) {
      builder.append(item.optString("label")).append('\n');
      if (!item.optString("packageName").isEmpty()) builder.append(item.optString("packageName")).append('\n');
      if (!item.optString("component").isEmpty()) builder.append(item.optString("component")).append('\n');
      builder.append('\n');
    }
    return builder.toString();
  }

  public void toggle(JSONObject app) {
    String id = app.optString("id");
    if (selected.containsKey(id)) selected.remove(id);
    else selected.put(id, app);
    save();
  }

  public boolean wasRequested(String id) {
    return preferences.getStringSet("requested", Collections.emptySet()).contains(id);
  }
}
