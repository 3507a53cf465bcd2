package com.miretro.iconpack.data;

import android.content.Context;

import com.miretro.iconpack.Destination;
import com.miretro.iconpack.ui.PackTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The 9.1 pack content from assets/pack/pack.json: its identity and the items of each
 * destination. Watch faces come from the cached online catalog, or else the bundled list.
 */
public final class PackRepository {
    public final JSONObject pack;
    private final Context context;

    public PackRepository(Context context) {
        this.context = context.getApplicationContext();
        pack = PackTheme.read(context, "pack/pack.json");
    }

    public String name() { return pack.optString("displayName"); }

    public String publisher() { return pack.optString("publisher"); }

    /** The pack's own icon, as cue artwork. */
    public JSONArray identity() { return new JSONArray().put(pack.optString("applicationIconImage")); }

    /** The preview artwork of a destination's panel; empty when the pack gives none. */
    public JSONArray cues(Destination destination) {
        JSONObject previews = pack.optJSONObject("panelPreviews");
        JSONArray cues = previews == null ? null : previews.optJSONArray(destination.name());
        return cues == null ? new JSONArray() : cues;
    }

    public List<JSONObject> items(Destination destination) {
        switch (destination) {
            case ICONS: return list(pack.optJSONArray("icons"));
            case WIDGETS: return list(pack.optJSONArray("basicWidgets"));
            case ICON_PACKS: return list(pack.optJSONArray("iconPacks"));
            case UPDATES: return list(pack.optJSONArray("updates"));
            case WATCH_FACES:
                return new WatchCatalogRepository(context).cached(
                        pack.optString("watchFaceFeedUrl"), list(pack.optJSONArray("watchFaces")));
            default: return new ArrayList<>();
        }
    }

    /** The item of that destination with this id, or null. */
    public JSONObject find(Destination destination, String id) {
        for (JSONObject item : items(destination)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    /** Reads and parses appfilter.xml: call it off the main thread. */
    public IconCoverage coverage() { return IconCoverage.load(context); }

    public static String title(JSONObject item) { return item.optString("title", item.optString("name")); }

    public static String caption(JSONObject item) { return item.optString("description"); }

    /**
     * A new list of the items in the category ("" for all) whose title or category holds the
     * query, ignoring case and surrounding blanks.
     */
    public static List<JSONObject> filter(List<JSONObject> items, String query, String category) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : items) {
            if (!category.isEmpty() && !category.equals(item.optString("category"))) continue;
            String text = (title(item) + " " + item.optString("category")).toLowerCase(Locale.ROOT);
            if (text.contains(needle)) result.add(item);
        }
        return result;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) items.add(item);
        }
        return items;
    }
}
