/*
 * Loads wallpaper lists from a remote JSON feed and falls back first to a per-URL disk cache, then
 * to a legacy cache. It can also merge a second feed and wallpapers bundled with the app. Each
 * load reads through the FeedTransport, then parses and normalizes records with parseDetailed and
 * normalize. When any records are accepted, it writes them back through the CacheStore so a later
 * failed download can reuse them. Every outcome, including failures, comes back as a Result
 * holding the items, whether they came from a saved copy, a user-facing message and the
 * diagnostics gathered along the way.
 */
package com.miretro.dashboard.data;

import android.content.Context;

import com.miretro.dashboard.Navigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Validates untrusted feed JSON, downloads it through a size-bounded transport,
 * and saves the most recent valid copy to a cache.
 */
public final class WallpaperRepository {
    private static final String CACHE_NAME = "wallpaper-feeds";
    /**
     * Upper bound on records in one feed array; parseDetailed rejects a larger feed outright
     * rather than truncating it.
     */
    private static final int MAX_ITEMS = 5000;
    /**
     * 2 MiB (2 × 1024 × 1024) cap handed to the transport for each feed download.
     */
    private static final long MAX_FEED_BYTES = 2097152L;
    /**
     * 8 MiB cap on one cache entry, checked by DiskCache on both read and write.
     */
    private static final long MAX_CACHE_BYTES = 8388608L;

    private final FeedTransport transport;
    private final CacheStore cache;
    /**
     * Application context used only for the legacy cache fallback; it is null when the repository
     * is built from a transport and cache directly, which disables that fallback.
     */
    private final Context legacyContext;

    public WallpaperRepository(Context context) {
        // Production wiring: RemoteFiles::read serves as the FeedTransport, and the cache lives in
        // a subdirectory of the app cache directory.
        this(RemoteFiles::read, new DiskCache(new File(context.getCacheDir(), CACHE_NAME)),
                context.getApplicationContext());
    }

    public WallpaperRepository(Context context, Transport transport) {
        // Adapts a file-based Transport to FeedTransport: each read downloads into a fresh temp
        // file in the files directory, reads it back, and deletes the temp file in finally even
        // when the download throws.
        this((url, maxBytes) -> {
            File typed = File.createTempFile("feed-fixture-", ".tmp", context.getFilesDir());
            try {
                transport.download(url, typed, maxBytes);
                return RemoteFiles.readBytes(typed);
            } finally {
                typed.delete();
            }
        }, new DiskCache(new File(context.getCacheDir(), CACHE_NAME)), context.getApplicationContext());
    }

    public WallpaperRepository(FeedTransport transport, CacheStore cache) {
        this(transport, cache, null);
    }

    private WallpaperRepository(FeedTransport transport, CacheStore cache, Context legacyContext) {
        this.transport = transport;
        this.cache = cache;
        this.legacyContext = legacyContext;
    }

    /**
     * Resolution order is network, then this repository's cache, then the legacy cache when
     * allowed and a context exists; a parse failure of downloaded data also takes the cached path
     * because parsing sits inside the same try.
     */
    private Result load(String url, boolean allowLegacyFallback) {
        WallpaperDiagnostics diagnostics = new WallpaperDiagnostics();
        if (url == null || url.trim().isEmpty()) {
            return result(Collections.emptyList(), false,
                    "No wallpaper feed has been configured for this pack.", diagnostics);
        }
        if (!Navigator.safeUrl(url)) {
            return result(Collections.emptyList(), false, "The wallpaper feed address is invalid.", diagnostics);
        }
        // The saved copy is written and read under the identifier RemoteFiles.key derives from the
        // URL.
        String cacheId = RemoteFiles.key(url);
        ParseResult parsed;
        try {
            byte[] data = transport.read(url, MAX_FEED_BYTES);
            diagnostics.note("feed.download", "bytes=" + data.length);
            parsed = parseDetailed(new String(data, StandardCharsets.UTF_8), diagnostics);
        } catch (Exception remote) {
            diagnostics.failure("feed.load", remote);
            try {
                byte[] cached = cache.read(cacheId);
                // The cached copy goes through the same parsing and validation, so an unreadable
                // or invalid entry counts as a cache failure.
                ParseResult offline = parseDetailed(new String(cached, StandardCharsets.UTF_8), diagnostics);
                diagnostics.note("feed.cache", "fallback=true");
                return result(offline.items, true,
                        "Couldn't refresh. Showing the last saved collection.", diagnostics);
            } catch (Exception offline) {
                diagnostics.failure("feed.cache.read", offline);
                // Legacy records are used only when non-empty; an empty legacy result falls
                // through to the generic error below.
                if (allowLegacyFallback && legacyContext != null) {
                    List<JSONObject> legacy = LegacyWallpaperCache.read(legacyContext, diagnostics);
                    if (!legacy.isEmpty()) {
                        diagnostics.note("feed.legacy.cache", "records=" + legacy.size());
                        return result(legacy, true,
                                "Couldn't refresh. Showing the last saved collection.", diagnostics);
                    }
                }
            }
            return result(Collections.emptyList(), false,
                    "Couldn't load wallpapers. Check your connection and try again.", diagnostics);
        }
        // An empty feed is never written, so an earlier non-empty saved copy survives a feed that
        // became empty; the saved array holds normalized records, not the raw feed.
        if (!parsed.items.isEmpty()) {
            try {
                JSONArray saved = new JSONArray();
                for (JSONObject item : parsed.items) {
                    saved.put(item);
                }
                cache.write(cacheId, saved.toString().getBytes(StandardCharsets.UTF_8));
                diagnostics.note("feed.cache", "saved=true");
            } catch (Exception cacheProblem) {
                diagnostics.failure("feed.cache.write", cacheProblem);
            }
        }
        // Example: 10 records with 2 rejected gives 8 items and the skipped message; an empty
        // array gives the empty-collection message; all accepted gives no message.
        String message = parsed.items.isEmpty() ? "The wallpaper collection is currently empty."
                : parsed.invalid > 0 ? "Some unavailable wallpaper records were skipped." : "";
        // On this path the only failure that can be recorded without raising invalid is
        // feed.cache.write, so this reports that offline saving failed while every record loaded.
        if (!parsed.items.isEmpty() && diagnostics.hasProblems() && parsed.invalid == 0) {
            message = "Wallpapers loaded. Offline saving is currently unavailable.";
        }
        return result(parsed.items, false, message, diagnostics);
    }

    /**
     * Fills canonical fields from aliases (name, thumbUrl before thumbnail, url) and derives a
     * missing id from imageUrl. It then requires id, title and thumbnailUrl to be non-blank
     * strings and replaces imageUrl with fullResolutionUrl when present. Any violation throws
     * JSONException, which parseDetailed counts as one skipped record.
     */
    public static JSONObject normalize(JSONObject source) throws JSONException {
        // Round-tripping through text yields a separate object, so the puts below leave the
        // caller's record unchanged.
        JSONObject copy = new JSONObject(source.toString());
        if (!copy.has("title") && copy.has("name")) {
            copy.put("title", copy.get("name"));
        }
        if (!copy.has("thumbnailUrl") && copy.has("thumbUrl")) {
            copy.put("thumbnailUrl", copy.get("thumbUrl"));
        }
        if (!copy.has("thumbnailUrl") && copy.has("thumbnail")) {
            copy.put("thumbnailUrl", copy.get("thumbnail"));
        }
        if (!copy.has("imageUrl") && copy.has("url")) {
            copy.put("imageUrl", copy.get("url"));
        }
        if (!copy.has("id") && copy.has("imageUrl")) {
            // The id is derived before fullResolutionUrl overrides imageUrl, so it follows the
            // record's original image URL.
            copy.put("id", RemoteFiles.key(copy.getString("imageUrl")));
        }
        for (String field : new String[]{"id", "title", "thumbnailUrl"}) {
            if (!(copy.opt(field) instanceof String) || copy.getString(field).trim().isEmpty()) {
                throw new JSONException("Missing " + field);
            }
        }
        String full = copy.optString("fullResolutionUrl", copy.optString("imageUrl"));
        if (!Navigator.safeUrl(full) || !Navigator.safeUrl(copy.getString("thumbnailUrl"))) {
            throw new JSONException("Wallpaper images must use HTTPS");
        }
        copy.put("imageUrl", full);
        return copy;
    }

    /**
     * Public entry point that discards the diagnostics and the skipped count.
     */
    public static List<JSONObject> parse(String json) throws JSONException {
        return parseDetailed(json, new WallpaperDiagnostics()).items;
    }

    /**
     * Accepts either a bare array or an object with a wallpapers array; bad records are skipped
     * and recorded one by one instead of failing the whole feed.
     */
    private static ParseResult parseDetailed(String json, WallpaperDiagnostics diagnostics) throws JSONException {
        JSONTokener tokener = new JSONTokener(json);
        Object rootValue = tokener.nextValue();
        // nextClean returns 0 only at end of input, so anything after the root value, such as a
        // second array in "[] []", rejects the feed.
        if (tokener.nextClean() != 0) {
            throw new JSONException("Trailing JSON data");
        }
        JSONArray array;
        if (rootValue instanceof JSONArray) {
            array = (JSONArray) rootValue;
        } else if (rootValue instanceof JSONObject && ((JSONObject) rootValue).optJSONArray("wallpapers") != null) {
            JSONObject root = (JSONObject) rootValue;
            array = root.getJSONArray("wallpapers");
        } else {
            throw new JSONException("Expected an array or a wallpapers array");
        }
        // Checked before any record is normalized, so an oversized feed costs no per-record work.
        if (array.length() > MAX_ITEMS) {
            throw new JSONException("Feed exceeds " + MAX_ITEMS + " entries");
        }
        Set<String> ids = new HashSet<>();
        List<JSONObject> items = new ArrayList<>();
        int invalid = 0;
        int legacyCompatibleDuplicates = 0;
        for (int index = 0; index < array.length(); index++) {
            try {
                JSONObject wrapper = array.getJSONObject(index);
                JSONObject normalized = normalize(wrapper);
                // The first record with an id wins. A later duplicate with no id of its own but
                // with name and url is dropped silently and counted separately; any other
                // duplicate throws and counts as invalid.
                if (!ids.add(normalized.getString("id"))) {
                    if (wrapper.has("id") || !wrapper.has("name") || !wrapper.has("url")) {
                        throw new JSONException("Duplicate wallpaper id");
                    }
                    legacyCompatibleDuplicates++;
                    continue;
                }
                items.add(normalized);
            } catch (JSONException record) {
                invalid++;
                diagnostics.failure("feed.record." + index, record);
            }
        }
        diagnostics.note("feed.parse",
                "records=" + array.length()
                        + ", accepted=" + items.size()
                        + ", skipped=" + invalid
                        + ", legacyDuplicates=" + legacyCompatibleDuplicates);
        // A non-empty feed with no usable record is an error, which in load triggers the cache
        // fallback; an empty array is not.
        if (array.length() > 0 && items.isEmpty()) {
            throw new JSONException("No valid wallpaper records");
        }
        return new ParseResult(items, invalid);
    }

    private static Result result(List<JSONObject> items, boolean cached, String message,
            WallpaperDiagnostics diagnostics) {
        return new Result(items, cached, message, diagnostics);
    }

    public Result load(String url) {
        return load(url, true);
    }

    /**
     * Loads both feeds and merges them by id. The secondary load never uses the legacy cache, and
     * it is skipped when blank or equal to the primary URL.
     */
    public Result load(String primaryUrl, String secondaryUrl) {
        Result primary = load(primaryUrl);
        if (secondaryUrl == null || secondaryUrl.trim().isEmpty() || secondaryUrl.equals(primaryUrl)) {
            return primary;
        }
        Result secondary = load(secondaryUrl, false);
        // Insertion order keeps primary records first, and putIfAbsent lets primary win on id
        // clashes: primary [a,b] and secondary [b,c] give [a, primary b, c].
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        for (Result result : Arrays.asList(primary, secondary)) {
            for (JSONObject item : result.items) {
                merged.putIfAbsent(item.optString("id"), item);
            }
        }
        // An unconfigured primary feed adds no message of its own.
        String message = primaryUrl == null || primaryUrl.trim().isEmpty() ? "" : primary.message;
        // Identical messages are shown once, and different ones are joined by a newline.
        if (message.isEmpty()) {
            message = secondary.message;
        } else if (!secondary.message.isEmpty() && !message.equals(secondary.message)) {
            message += "\n" + secondary.message;
        }
        // The merged result reuses the primary diagnostics object, which now holds both loads'
        // entries.
        primary.diagnostics.append(secondary.diagnostics);
        return result(new ArrayList<>(merged.values()),
                primary.cached || secondary.cached, message, primary.diagnostics);
    }

    /**
     * Bundled records go into the map first and remote records are added only for ids not yet
     * present, so a bundled record wins over a remote one with the same id and bundled records
     * lead the list.
     */
    public Result loadWithBundled(Context context, String primaryUrl, String secondaryUrl) {
        // With both URLs blank, no network call is made and only bundled records can be returned.
        Result remote = (primaryUrl != null && !primaryUrl.trim().isEmpty())
                || (secondaryUrl != null && !secondaryUrl.trim().isEmpty())
                ? load(primaryUrl, secondaryUrl)
                : result(Collections.emptyList(), false, "", new WallpaperDiagnostics());
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        String message = remote.message;
        try (InputStream input = context.getAssets().open("bundled-wallpapers.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read = input.read(chunk); read != -1; read = input.read(chunk)) {
                output.write(chunk, 0, read);
            }
            // Bundled entries are checked here rather than through normalize; the first invalid
            // one stops reading, and entries already added stay in the map.
            JSONArray bundled = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
            for (int index = 0; index < bundled.length(); index++) {
                JSONObject item = bundled.getJSONObject(index);
                if (!RemoteMedia.isBundledWallpaper(item.getString("imageUrl"))
                        || !RemoteMedia.isBundledWallpaper(item.getString("thumbnailUrl"))
                        || item.getString("id").isEmpty() || item.getString("title").isEmpty()) {
                    throw new JSONException("Invalid bundled wallpaper");
                }
                merged.put(item.getString("id"), item);
            }
        } catch (IOException | JSONException bundledProblem) {
            remote.diagnostics.failure("feed.bundled", bundledProblem);
            // The prefix also makes message differ from remote.message, which blocks the
            // replacement below.
            message = "Couldn't load the new bundled wallpapers. " + message;
        }
        // Replaces the remote error message only when the bundled wallpapers loaded and can be
        // shown and the remote load failed with nothing to show.
        if (!merged.isEmpty() && remote.items.isEmpty() && remote.diagnostics.hasProblems()
                && message.equals(remote.message)) {
            message = "New wallpapers are available offline. Couldn't refresh the online collection.";
        }
        for (JSONObject item : remote.items) {
            merged.putIfAbsent(item.optString("id"), item);
        }
        // The cached flag comes only from the remote result, so bundled records never mark the
        // result as cached.
        return result(new ArrayList<>(merged.values()), remote.cached, message, remote.diagnostics);
    }

    /**
     * File-based download contract, used by the second constructor after adapting it to
     * FeedTransport.
     */
    public interface Transport {
        void download(String url, File target, long maxBytes) throws IOException;
    }

    public interface FeedTransport {
        byte[] read(String url, long maxBytes) throws IOException;
    }

    public interface CacheStore {
        byte[] read(String url) throws IOException;
        void write(String url, byte[] payload) throws IOException;
    }

    /**
     * Outcome of a load returned to callers; message is empty when there is nothing to tell the
     * user.
     */
    public static final class Result {
        public final List<JSONObject> items;
        public final boolean cached;
        public final String message;
        public final WallpaperDiagnostics diagnostics;

        Result(List<JSONObject> items, boolean cached, String message, WallpaperDiagnostics diagnostics) {
            this.items = items;
            this.cached = cached;
            this.message = message;
            this.diagnostics = diagnostics;
        }
    }

    private static final class ParseResult {
        final List<JSONObject> items;
        final int invalid;

        ParseResult(List<JSONObject> items, int invalid) {
            this.items = items;
            this.invalid = invalid;
        }
    }

    /**
     * CacheStore that keeps each entry as a .json file named after the key that load passes in the
     * url parameter, all in one directory.
     */
    public static final class DiskCache implements CacheStore {
        private final File directory;

        public DiskCache(File directory) {
            this.directory = directory;
        }

        @Override
        public byte[] read(String url) throws IOException {
            File cached = new File(directory, url + ".json");
            // Size is checked before reading, so an oversized file is never loaded into memory.
            if (cached.length() > MAX_CACHE_BYTES) {
                throw new IOException("Feed cache exceeds size limit");
            }
            return RemoteFiles.readBytes(cached);
        }

        @Override
        public void write(String url, byte[] payload) throws IOException {
            if (payload.length > MAX_CACHE_BYTES) {
                throw new IOException("Feed cache exceeds size limit");
            }
            // The directory is created on first write if it does not exist.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create feed cache");
            }
            // The payload is written and synced to a temp file in the cache directory, then moved
            // over the target by RemoteFiles.replace; the temp file is deleted in finally whether
            // or not that step succeeded.
            File staging = File.createTempFile("feed-", ".tmp", directory);
            try {
                try (FileOutputStream output = new FileOutputStream(staging)) {
                    output.write(payload);
                    output.getFD().sync();
                }
                RemoteFiles.replace(staging, new File(directory, url + ".json"));
            } finally {
                staging.delete();
            }
        }
    }
}
