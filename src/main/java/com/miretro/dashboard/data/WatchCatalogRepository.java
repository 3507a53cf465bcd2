/*
 * Keeps the last valid watch-face catalog for each source URL in the app files directory. refresh
 * downloads into a temp file and validates it with parse, and only then replaces the saved file,
 * so a failed or invalid download leaves the previous copy in place. cached reads the saved copy
 * and validates it again, returning the caller's fallback on any problem.
 */
package com.miretro.dashboard.data;

import android.content.Context;

import com.miretro.dashboard.Navigator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates remote catalog JSON and maintains a cache of the last valid catalog per source URL. */
public final class WatchCatalogRepository {
    private static final long MAX_CATALOG_BYTES = 2097152L;

    private final File directory;
    private final Transport transport;

    public WatchCatalogRepository(Context context) {
        this(context, RemoteFiles::download);
    }

    public WatchCatalogRepository(Context context, Transport transport) {
        directory = new File(context.getFilesDir(), "watch-catalog");
        directory.mkdirs();
        this.transport = transport;
    }

    private File file(String url) {
        return new File(directory, RemoteFiles.key(url) + ".json");
    }

    /**
     * Unlike the wallpaper feed, one bad visible entry rejects the whole catalog. The 1000 limit
     * also counts hidden entries, and each accepted entry is a copy with title set from name.
     */
    public static List<JSONObject> parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.getInt("schemaVersion") != 1) throw new JSONException("Unsupported catalog schema");
        JSONArray items = root.getJSONArray("watchFaces");
        if (items.length() > 1000) throw new JSONException("Catalog too large");
        List<JSONObject> valid = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Hidden entries are skipped rather than validated.
            if ("NOT_LIVE".equals(item.optString("status")) || !item.optBoolean("enabled", true)) continue;
            // Copying keeps the parsed root unchanged when title is added below.
            item = new JSONObject(item.toString());
            for (String key : new String[]{"id", "name", "image"}) {
                if (!(item.opt(key) instanceof String) || item.getString(key).trim().isEmpty()) {
                    throw new JSONException("Missing " + key);
                }
            }
            // Only visible entries enter the id set, so a hidden entry may share an id with a
            // visible one.
            if (!ids.add(item.getString("id"))) throw new JSONException("Duplicate id");
            if (!Navigator.safeUrl(item.getString("image"))) throw new JSONException("HTTPS image required");
            // url is optional, but when present it must pass the same check as the image.
            if (item.has("url") && !Navigator.safeUrl(item.getString("url"))) {
                throw new JSONException("Invalid product URL");
            }
            item.put("title", item.getString("name"));
            valid.add(item);
        }
        return valid;
    }

    public List<JSONObject> cached(String url, List<JSONObject> fallback) {
        if (!Navigator.safeUrl(url)) return fallback;
        // Any exception while reading or parsing yields the fallback.
        try { return parse(new String(RemoteFiles.readBytes(file(url)), StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return fallback; }
    }

    public boolean refresh(String url) {
        if (!Navigator.safeUrl(url)) return false;
        File temp = null;
        try {
            // The temp file sits in the catalog directory and is deleted in finally on every path.
            temp = File.createTempFile("catalog-", ".tmp", directory);
            transport.download(url, temp, MAX_CATALOG_BYTES);
            // The parsed list is discarded; parsing here only decides whether the download may
            // replace the saved copy.
            parse(new String(RemoteFiles.readBytes(temp), StandardCharsets.UTF_8));
            RemoteFiles.replace(temp, file(url));
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (temp != null) temp.delete();
        }
    }

    public interface Transport { void download(String url, File target, long maxBytes) throws IOException; }
}
