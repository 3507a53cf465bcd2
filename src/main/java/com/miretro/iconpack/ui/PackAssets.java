/*
 * Resolves pack artwork names to readable streams. An index in pack/drawable-assets.json, loaded
 * lazily, maps a name to a drawable resource name. Names the index does not map are opened from
 * the pack/ assets folder. After the first successful load, the index is cached in a static field.
 */
package com.miretro.iconpack.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackAssets {
  private static JSONObject bindings;

  private PackAssets() { }

  /**
   * Synchronized so that concurrent first calls load the index only once. A missing index file
   * caches an empty object. A malformed one throws and leaves the cache unset, so the next call
   * tries again.
   */
  private static synchronized JSONObject bindings(Context c) throws IOException {
    if (bindings != null) return bindings;
    try (InputStream stream = c.getAssets().open("pack/drawable-assets.json");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
      bindings = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } catch (FileNotFoundException error) {
      bindings = new JSONObject();
    } catch (JSONException error) {
      throw new IOException("Invalid pack artwork index", error);
    }
    return bindings;
  }

  /**
   * Opens pack artwork by its file name: from the shared drawable resource the
   * artwork index binds it to, or else from the pack assets.
   */
  public static InputStream open(Context c, String packName) throws IOException {
    // Rejecting path separators keeps each name inside the pack folder.
    if (packName == null || packName.isEmpty() || packName.contains("/")
        || packName.contains("\\")) throw new IOException("Invalid artwork name");
    String resourceName = bindings(c).optString(packName, "");
    if (resourceName.isEmpty()) return c.getAssets().open("pack/" + packName);
    int resource = c.getResources().getIdentifier(resourceName, "drawable", c.getPackageName());
    // getIdentifier returns 0 when the index names a drawable that does not exist.
    if (resource == 0) throw new FileNotFoundException("Missing shared drawable: " + resourceName);
    return c.getResources().openRawResource(resource);
  }
}
