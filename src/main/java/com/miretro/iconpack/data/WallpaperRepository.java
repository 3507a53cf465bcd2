/*
 * Loads a wallpaper feed from a URL, validates and normalizes its records, and keeps a saved copy
 * on disk to show when a refresh fails. load reads through a FeedTransport and runs parseDetailed.
 * It saves non-empty results through a CacheStore keyed by RemoteFiles.key(url), and on any
 * download or parse error it parses the saved copy instead. Each load gets its own
 * WallpaperDiagnostics, which is returned in the Result along with the items, a cached flag and a
 * message for the user.
 */
package com.miretro.iconpack.data;

import android.content.Context;

import com.miretro.iconpack.Navigator;

import com.miretro.dashboard.data.RemoteFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class WallpaperRepository {
  public interface FeedTransport { byte[] read(String url, long limit) throws IOException; }

  public interface CacheStore {
    byte[] read(String key) throws IOException;
    void write(String key, byte[] data) throws IOException;
  }

  public interface Transport {
    void download(String url, File target, long limit) throws IOException;
  }

  private final FeedTransport transport;
  private final CacheStore cache;

  public static final class DiskCache implements CacheStore {
    private final File directory;

    public DiskCache(File directory) {
      this.directory = directory;
    }

    @Override
    public byte[] read(String key) throws IOException {
      File file = new File(directory, key + ".json");
      // Reads are refused above 8 MiB (8,388,608 bytes), the same cap that write applies.
      if (file.length() > 8_388_608L) throw new IOException("Feed cache exceeds size limit");
      return RemoteFiles.readBytes(file);
    }

    @Override
    public void write(String key, byte[] data) throws IOException {
      if (data.length > 8_388_608L) throw new IOException("Feed cache exceeds size limit");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create feed cache");
      // The data is written to a temp file in the same folder and synced before being handed to
      // RemoteFiles.replace with the final key.json path. The finally deletes any temp file that
      // remains.
      File temp = File.createTempFile("feed-", ".tmp", directory);
      try {
        try (FileOutputStream out = new FileOutputStream(temp)) {
          out.write(data); out.getFD().sync();
        }
        RemoteFiles.replace(temp, new File(directory, key + ".json"));
      } finally { temp.delete(); }
    }
  }

  public WallpaperRepository(Context context) {
    this(RemoteFiles::read, new DiskCache(new File(context.getCacheDir(), "wallpaper-feeds")));
  }

  public WallpaperRepository(Context context, Transport transport) {
    // Adapts a Transport that downloads to a file: each read goes through a temp file in the files
    // directory, which is deleted once its bytes are read.
    this((url, limit) -> {
      File temp = File.createTempFile("feed-fixture-", ".tmp", context.getFilesDir());
      try { transport.download(url, temp, limit); return RemoteFiles.readBytes(temp); }
      finally { temp.delete(); }
    }, new DiskCache(new File(context.getCacheDir(), "wallpaper-feeds")));
  }

  public WallpaperRepository(FeedTransport transport, CacheStore cache) {
    this.transport = transport;
    this.cache = cache;
  }

  public static JSONObject normalize(JSONObject item) throws JSONException {
    // The round trip through text gives a separate object, so the caller's item is left unchanged.
    JSONObject copy = new JSONObject(item.toString());
    // Older field names are used only when the newer one is absent: name for title, thumbUrl then
    // thumbnail for thumbnailUrl, url for imageUrl. An id is then derived from imageUrl.
    if (!copy.has("title") && copy.has("name")) copy.put("title", copy.get("name"));
    if (!copy.has("thumbnailUrl") && copy.has("thumbUrl")) copy.put("thumbnailUrl", copy.get("thumbUrl"));
    if (!copy.has("thumbnailUrl") && copy.has("thumbnail")) copy.put("thumbnailUrl", copy.get("thumbnail"));
    if (!copy.has("imageUrl") && copy.has("url")) copy.put("imageUrl", copy.get("url"));
    if (!copy.has("id") && copy.has("imageUrl")) copy.put("id", RemoteFiles.key(copy.getString("imageUrl")));
    for (String field : new String[] {"id", "title", "thumbnailUrl"}) {
      // Each of id, title and thumbnailUrl must be a non-blank string; a numeric id is rejected,
      // not converted.
      if (!(copy.opt(field) instanceof String) || copy.getString(field).trim().isEmpty())
        throw new JSONException("Missing " + field);
    }
    // fullResolutionUrl takes priority over imageUrl and is stored back as imageUrl, so callers
    // read a single field.
    String image = copy.optString("fullResolutionUrl", copy.optString("imageUrl"));
    if (!Navigator.safeUrl(image) || !Navigator.safeUrl(copy.getString("thumbnailUrl")))
      throw new JSONException("Wallpaper images must use HTTPS");
    copy.put("imageUrl", image);
    return copy;
  }

  /**
   * Uses a throwaway diagnostics object and returns only the items.
   */
  public static List<JSONObject> parse(String data) throws JSONException {
    return parseDetailed(data, new WallpaperDiagnostics()).items;
  }

  private static ParseResult parseDetailed(String data, WallpaperDiagnostics diagnostics) throws JSONException {
    JSONTokener tokenizer = new JSONTokener(data);
    Object root = tokenizer.nextValue();
    // Only one top-level value is allowed; anything after it fails the parse.
    if (tokenizer.nextClean() != 0) throw new JSONException("Trailing JSON data");
    JSONArray source;
    if (root instanceof JSONArray) source = (JSONArray) root;
    else if (root instanceof JSONObject && ((JSONObject) root).optJSONArray("wallpapers") != null)
      source = ((JSONObject) root).getJSONArray("wallpapers");
    else throw new JSONException("Expected an array or a wallpapers array");
    // Safety ceiling so an oversized feed stays bounded.
    if (source.length() > 5_000) throw new JSONException("Feed exceeds 5000 entries");

    Set<String> seen = new HashSet<>();
    List<JSONObject> accepted = new ArrayList<>();
    int invalid = 0;
    int legacyDuplicates = 0;
    // A bad record is counted and logged under feed.record.<index> without stopping the loop. An
    // empty array parses to an empty list, while a non-empty feed that yields nothing fails below.
    for (int i = 0; i < source.length(); i++) {
      try {
        JSONObject rawItem = source.getJSONObject(i);
        JSONObject normalizedItem = normalize(rawItem);
        if (seen.add(normalizedItem.getString("id"))) accepted.add(normalizedItem);
        else if (!rawItem.has("id") && rawItem.has("name") && rawItem.has("url")) {
          // Legacy records without an id that repeat a name and URL are counted and skipped, not rejected.
          legacyDuplicates++;
        } else {
          // The throw falls into the catch below, so the repeat is counted as an invalid record.
          throw new JSONException("Duplicate wallpaper id");
        }
      } catch (JSONException error) {
        invalid++;
        diagnostics.failure("feed.record." + i, error);
      }
    }
    diagnostics.note("feed.parse", "records=" + source.length() + ", accepted=" + accepted.size()
      + ", skipped=" + invalid + ", legacyDuplicates=" + legacyDuplicates);
    if (source.length() > 0 && accepted.isEmpty()) throw new JSONException("No valid wallpaper records");
    return new ParseResult(accepted, invalid);
  }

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

  public Result load(String url) {
    WallpaperDiagnostics diagnostics = new WallpaperDiagnostics();
    if (url == null || url.trim().isEmpty()) return new Result(Collections.emptyList(), false,
      "No wallpaper feed has been configured for this pack.", diagnostics);
    if (!Navigator.safeUrl(url)) return new Result(Collections.emptyList(), false,
      "The wallpaper feed address is invalid.", diagnostics);
    String key = RemoteFiles.key(url);
    ParseResult parsed;
    try {
      // The download limit is 2 MiB (2,097,152 bytes).
      byte[] remote = transport.read(url, 2_097_152L);
      diagnostics.note("feed.download", "bytes=" + remote.length);
      parsed = parseDetailed(new String(remote, StandardCharsets.UTF_8), diagnostics);
    } catch (Exception error) {
      diagnostics.failure("feed.load", error);
      try {
        ParseResult cachedFeed = parseDetailed(new String(cache.read(key), StandardCharsets.UTF_8), diagnostics);
        diagnostics.note("feed.cache", "fallback=true");
        return new Result(cachedFeed.items, true,
          "Couldn't refresh. Showing the last saved collection.", diagnostics);
      } catch (Exception cacheError) {
        diagnostics.failure("feed.cache.read", cacheError);
        return new Result(Collections.emptyList(), false,
          "Couldn't load wallpapers. Check your connection and try again.", diagnostics);
      }
    }
    // Only non-empty results are saved, so an empty feed never replaces the last saved collection.
    // A failed save is recorded but does not fail the load.
    if (!parsed.items.isEmpty()) {
      try {
        JSONArray normalized = new JSONArray();
        for (JSONObject item : parsed.items) normalized.put(item);
        cache.write(key, normalized.toString().getBytes(StandardCharsets.UTF_8));
        diagnostics.note("feed.cache", "saved=true");
      } catch (Exception error) { diagnostics.failure("feed.cache.write", error); }
    }
    // Example: 10 records with 2 invalid give the skipped-records message. Legacy duplicates are
    // not counted as invalid and add no message.
    String message = parsed.items.isEmpty() ? "The wallpaper collection is currently empty."
      : parsed.invalid > 0 ? "Some unavailable wallpaper records were skipped." : "";
    // With every record valid, a recorded problem comes from saving the offline copy.
    if (!parsed.items.isEmpty() && diagnostics.hasProblems() && parsed.invalid == 0) {
      message = "Wallpapers loaded. Offline saving is currently unavailable.";
    }
    return new Result(parsed.items, false, message, diagnostics);
  }
}
