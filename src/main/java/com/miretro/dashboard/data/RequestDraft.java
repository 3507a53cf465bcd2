/*
 * Keeps the user's pending icon-request selection, in insertion order, in a private
 * SharedPreferences file. The selection is stored as a JSON array under "items" and rewritten
 * after every change. markRequested() moves all selected ids into a persistent "requested" set and
 * empties the draft. retainEligible() refreshes the draft against the current candidate list, and
 * text() renders it as plain text for sharing.
 */
package com.miretro.dashboard.data;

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
        // A parse error stops loading at the bad element, but items read before it stay selected;
        // an unreadable stored string leaves the draft empty.
        try {
            JSONArray saved = new JSONArray(preferences.getString("items", "[]"));
            for (int index = 0; index < saved.length(); index++) {
                JSONObject item = saved.getJSONObject(index);
                selected.put(item.getString("id"), item);
            }
        } catch (JSONException ignored) {
        }
    }

    private void save() {
        JSONArray items = new JSONArray();
        for (JSONObject item : selected.values()) items.put(item);
        // apply() writes asynchronously, and each save rewrites the whole array.
        preferences.edit().putString("items", items.toString()).apply();
    }

    public void add(JSONObject item) {
        // Re-adding an existing id replaces its object but keeps its original position in the
        // LinkedHashMap.
        selected.put(item.optString("id"), item);
        save();
    }

    public void clear() {
        selected.clear();
        save();
    }

    public boolean contains(String id) {
        return selected.containsKey(id);
    }

    public boolean containsAll(List<JSONObject> items) {
        // An empty list returns false rather than the vacuous true.
        if (items.isEmpty()) return false;
        for (JSONObject item : items) if (!selected.containsKey(item.optString("id")))
            return false;
        return true;
    }

    public List<JSONObject> items() {
        // Returns a copy, so callers cannot change the draft without going through a saving
        // method.
        return new ArrayList<>(selected.values());
    }

    public void markRequested() {
        // The set from getStringSet must not be modified in place, so it is copied before ids are
        // added.
        Set<String> requested = new HashSet<>(
                preferences.getStringSet("requested", Collections.emptySet()));
        requested.addAll(selected.keySet());
        selected.clear();
        // One edit writes both the grown "requested" set and the emptied items array.
        preferences.edit().putStringSet("requested", requested).putString("items", "[]").apply();
    }

    /**
     * Matches saved items to current ones by canonical component rather than id. It replaces each
     * with the fresh object, drops any that are no longer eligible, and keeps the old order.
     */
    public void retainEligible(List<JSONObject> current) {
        Map<String, JSONObject> byComponent = new HashMap<>();
        for (JSONObject item : current)
            byComponent.put(IconCoverage.canonical(item.optString("component")), item);
        List<JSONObject> retained = items();
        selected.clear();
        for (JSONObject item : retained) {
            JSONObject fresh = byComponent.get(IconCoverage.canonical(item.optString("component")));
            if (fresh != null) selected.put(fresh.optString("id"), fresh);
        }
        save();
    }

    public void selectAll(List<JSONObject> items) {
        for (JSONObject item : items) selected.put(item.optString("id"), item);
        save();
    }

    public int size() {
        return selected.size();
    }

    /**
     * Writes a header with the label, then each item's label, package and component, skipping
     * empty fields and leaving a blank line after each item.
     */
    public String text(String label) {
        StringBuilder result = new StringBuilder("Icon request draft — " + label + "\n\n");
        for (JSONObject item : selected.values()) {
            result.append(item.optString("label")).append('\n');
            if (!item.optString("packageName").isEmpty())
                result.append(item.optString("packageName")).append('\n');
            if (!item.optString("component").isEmpty())
                result.append(item.optString("component")).append('\n');
            result.append('\n');
        }
        return result.toString();
    }

    public void toggle(JSONObject item) {
        String id = item.optString("id");
        if (selected.containsKey(id)) selected.remove(id);
        else selected.put(id, item);
        save();
    }

    public boolean wasRequested(String id) {
        return preferences.getStringSet("requested", Collections.emptySet()).contains(id);
    }
}
