/*
 * Keeps a validated copy of a remote watch-face catalog on disk, one file per catalog URL, and
 * falls back to a caller-supplied list when no valid copy exists. refresh downloads into a
 * temporary file in the cache directory and runs parse over it. Only after that does it move the
 * file over the cache file for that URL. cached reads that file back and runs parse again. Both
 * first require Navigator.safeUrl to accept the URL, and both report failure through their return
 * value instead of throwing.
 */
package com.miretro.iconpack.data;

import android.content.Context;

import com.miretro.iconpack.Navigator;

import com.miretro.dashboard.data.RemoteFiles;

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

/** Cached remote watch-face registry. */
public final class WatchCatalogRepository {
    /**
     * Fetch strategy given to the two-argument constructor; the one-argument constructor uses
     * RemoteFiles::download. The long is the byte limit that refresh supplies.
     */
    public interface Transport { void download(String url, File file, long limit) throws IOException; }

    private final File directory;
    private final Transport transport;

    public WatchCatalogRepository(Context context) { this(context, RemoteFiles::download); }
    public WatchCatalogRepository(Context context, Transport transport) {
        directory = new File(context.getFilesDir(), "watch-catalog");
        directory.mkdirs();
        this.transport = transport;
    }
    /**
     * The cache file is named from RemoteFiles.key of the URL plus ".json", inside the
     * watch-catalog directory.
     */
    private File file(String url) { return new File(directory, RemoteFiles.key(url) + ".json"); }

    public static List<JSONObject> parse(String text) throws JSONException {
        JSONObject root = new JSONObject(text);
        // Only schemaVersion 1 is accepted; a missing schemaVersion also throws from getInt.
        if (root.getInt("schemaVersion") != 1) throw new JSONException("Unsupported catalog schema");
        JSONArray array = root.getJSONArray("watchFaces");
        // The 1000-entry cap counts every entry in the array, including those skipped below as not
        // live or disabled.
        if (array.length() > 1000) throw new JSONException("Catalog too large");
        List<JSONObject> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject source = array.getJSONObject(index);
            // Entries whose status is NOT_LIVE, or whose enabled is false, are dropped; a missing
            // enabled counts as true. Example: three entries, one NOT_LIVE, yield two items.
            if ("NOT_LIVE".equals(source.optString("status")) || !source.optBoolean("enabled", true)) continue;
            // Works on a copy, so the title added below goes onto a fresh object rather than the
            // parsed array's entry.
            JSONObject item = new JSONObject(source.toString());
            for (String key : new String[] {"id", "name", "image"}) {
                // A non-string value, such as the number 5 for id, fails the instanceof test, and
                // so does a string that is empty after trimming; either fails the whole catalog.
                if (!(item.opt(key) instanceof String) || item.getString(key).trim().isEmpty()) {
                    throw new JSONException("Missing " + key);
                }
            }
            // A repeated id among kept entries rejects the whole catalog rather than dropping the
            // later entry.
            if (!ids.add(item.getString("id"))) throw new JSONException("Duplicate id");
            if (!Navigator.safeUrl(item.getString("image"))) throw new JSONException("HTTPS image required");
            if (item.has("url") && !Navigator.safeUrl(item.getString("url"))) {
                throw new JSONException("Invalid product URL");
            }
            // Each returned item gets a title equal to its name.
            item.put("title", item.getString("name"));
            items.add(item);
        }
        return items;
    }

    /** Returns the last validated online catalog, or the bundled fallback when none is usable. */
    public List<JSONObject> cached(String url, List<JSONObject> bundled) {
        // A rejected URL returns bundled without touching disk; below, a missing, unreadable or
        // failing cache file also yields bundled.
        if (!Navigator.safeUrl(url)) return bundled;
        try {
            return parse(new String(RemoteFiles.readBytes(file(url)), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return bundled;
        }
    }

    /** Downloads and commits only a completely valid catalog. */
    public boolean refresh(String url) {
        if (!Navigator.safeUrl(url)) return false;
        File temp = null;
        try {
            // The temporary file is created in the same directory as the cache file it will
            // replace.
            temp = File.createTempFile("catalog-", ".tmp", directory);
            // 2_097_152 bytes is 2 MiB.
            transport.download(url, temp, 2_097_152L);
            parse(new String(RemoteFiles.readBytes(temp), StandardCharsets.UTF_8));
            // replace is reached only after parse succeeds, so a failed or invalid download leaves
            // the previous cache file in place.
            RemoteFiles.replace(temp, file(url));
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Runs however the try ends; temp is still null only when createTempFile itself threw.
            if (temp != null) temp.delete();
        }
    }
}
