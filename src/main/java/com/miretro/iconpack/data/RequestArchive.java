/*
 * Builds a shareable zip of icon requests from the user's selection. create reloads the installed
 * uncovered launcher apps and maps each selected entry to its current record by canonical
 * component. names gives each component a unique resource-style name built by readableName. The
 * zip holds one PNG per app under drawable-nodpi and an appfilter.xml that maps each component to
 * its drawable, and create returns a FileProvider content URI for it.
 */
package com.miretro.iconpack.data;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Xml;

import androidx.core.content.FileProvider;

import com.miretro.dashboard.data.OriginalAppIcon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class RequestArchive {
  private RequestArchive() {}

  /**
   * Throws IOException with a user-facing message when the selection is stale or empty, when the
   * folder or an icon cannot be written, or when an icon fails to load. The partial zip is deleted
   * on any failure.
   */
  public static Uri create(Context context, List<JSONObject> selected) throws Exception {
    Map<String, JSONObject> current = new HashMap<>();
    for (JSONObject app : RequestCandidates.installed(context, IconCoverage.load(context))) {
      current.put(app.getString("component"), app);
    }
    // Sorted by component so zip entries and XML items keep a stable order; a component selected
    // twice yields one entry.
    TreeMap<String, JSONObject> resolved = new TreeMap<>();
    for (JSONObject app : selected) {
      String component = IconCoverage.canonical(app.optString("component"));
      if (!current.containsKey(component)) throw new IOException("Selection changed. Review the uncovered apps again.");
      resolved.put(component, current.get(component));
    }
    if (resolved.isEmpty()) throw new IOException("No uncovered apps selected.");

    // The keys match resolved, because installed already stores canonical components.
    Map<String, String> names = names(new ArrayList<>(resolved.values()));
    File directory = new File(context.getCacheDir(), "icon-requests");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create request folder.");
    File[] old = directory.listFiles();
    // Before each export, files older than 30 days (30 × 86,400,000 ms) are removed so the cache
    // folder stays bounded; a failed delete is ignored.
    if (old != null) for (File item : old) if (item.isFile() && item.lastModified() < System.currentTimeMillis() - 30L * 86_400_000L) item.delete();
    File file = new File(directory, "icon_request_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".zip");
    boolean success = false;
    try {
      // The XML is built in memory while icons stream into the zip, and it becomes the last entry
      // once every item tag is closed.
      StringWriter xml = new StringWriter();
      XmlSerializer serializer = Xml.newSerializer();
      serializer.setOutput(xml);
      serializer.startDocument("UTF-8", true);
      serializer.startTag(null, "resources");
      try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
        for (Map.Entry<String, JSONObject> item : resolved.entrySet()) {
          String component = item.getKey();
          String name = names.get(component);
          Bitmap bitmap;
          try {
            // An icon that cannot be loaded fails the whole export with a user-facing message.
            bitmap = OriginalAppIcon.load(context, ComponentName.unflattenFromString(component), 256);
          } catch (Exception e) {
            throw new IOException("Cannot export " + item.getValue().optString("label", component) + ". Refresh the request list and try again.", e);
          }
          try {
            zip.putNextEntry(new ZipEntry("drawable-nodpi/" + name + ".png"));
            // The PNG is compressed straight into the zip stream as the data of the current entry.
            boolean encoded = bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
            if (!encoded) throw new IOException("Cannot export an app icon.");
            zip.closeEntry();
          } finally {
            // The finally frees the bitmap's memory even when encoding fails.
            bitmap.recycle();
          }
          serializer.startTag(null, "item");
          // The component is wrapped as ComponentInfo{package/activity} next to the same name used
          // for the PNG entry.
          serializer.attribute(null, "component", "ComponentInfo{" + component + "}");
          serializer.attribute(null, "drawable", name.toString());
          serializer.endTag(null, "item");
        }
        serializer.endTag(null, "resources");
        serializer.endDocument();
        zip.putNextEntry(new ZipEntry("appfilter.xml"));
        zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
      // This is set only after the zip stream has closed without error, so the finally keeps only
      // a complete file.
      success = true;
      return FileProvider.getUriForFile(context, context.getPackageName() + ".requestfiles", file);
    } finally {
      if (!success) file.delete();
    }
  }

  /**
   * Names are given in component order, so the same selection always yields the same names.
   * Example: a/.A and b/.B labelled Mail and c/.C labelled Mail 2 give used = {mail, mail_2}. a
   * gets mail; b collides, skips mail_2 as another app's base, and gets mail_3; c keeps mail_2.
   */
  public static Map<String, String> names(List<JSONObject> selected) {
    TreeMap<String, String> labels = new TreeMap<>();
    for (JSONObject app : selected) labels.put(IconCoverage.canonical(app.optString("component")), readableName(app));
    Set<String> used = new HashSet<>(labels.values());
    Set<String> assigned = new HashSet<>();
    Map<String, String> names = new HashMap<>();
    for (Map.Entry<String, String> item : labels.entrySet()) {
      String base = item.getValue();
      String name = base;
      int number = 2;
      while (assigned.contains(name)) {
        name = base + "_" + number++;
        // Skip suffixed names that collide with another app's base name.
        while (used.contains(name)) name = base + "_" + number++;
      }
      assigned.add(name);
      names.put(item.getKey(), name);
    }
    return names;
  }

  /**
   * Accents are stripped after NFD decomposition, Greek letters are swapped through the paired
   * from/to table, and each other run of characters becomes one underscore, with edge underscores
   * trimmed. Example: "123 Go!" becomes 123_go, then app_123_go because it starts with a digit.
   */
  public static String readableName(JSONObject app) {
    String label = Normalizer.normalize(app.optString("label"), Normalizer.Form.NFD)
      .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    String from = "αβγδεζηθικλμνξοπρσςτυφχψω";
    String[] to = {"a", "v", "g", "d", "e", "z", "i", "th", "i", "k", "l", "m", "n", "x", "o", "p", "r", "s", "s", "t", "y", "f", "ch", "ps", "o"};
    StringBuilder result = new StringBuilder();
    for (char c : label.toCharArray()) {
      int index = from.indexOf(c);
      result.append(index < 0 ? String.valueOf(c) : to[index]);
    }
    String name = result.toString().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    // The fallbacks keep the name non-empty before charAt(0) below.
    if (name.isEmpty()) name = app.optString("packageName").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    if (name.isEmpty()) name = "app";
    Set<String> reserved = new HashSet<>(Arrays.asList(("abstract assert boolean break byte case catch char class const continue default do double else enum extends final finally "
      + "float for goto if implements import instanceof int interface long native new package private protected public return short static strictfp super "
      + "switch synchronized this throw throws transient try void volatile while true false null con prn aux nul").split(" ")));
    // The prefix is added to names that start with a digit, match a Java keyword or literal or one
    // of the listed reserved words, or match com1–com9 and lpt1–lpt9.
    if (Character.isDigit(name.charAt(0)) || reserved.contains(name) || name.matches("(?:com|lpt)[1-9]")) name = "app_" + name;
    return name.length() > 100 ? name.substring(0, 100) : name;
  }
}
