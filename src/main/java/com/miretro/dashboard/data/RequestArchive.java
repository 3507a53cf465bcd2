/*
 * Packs a user's selection of uncovered apps into a shareable zip of PNG icons plus an
 * appfilter.xml index. create() first checks the selection against a fresh list of installed,
 * uncovered apps and aborts if any entry has gone. It then gets one drawable name per component
 * from names(), which relies on readableName(). Icons are streamed into the zip while the XML is
 * built in memory, and the XML is written as the final entry. Old exports in the same cache folder
 * are pruned on each call.
 */
package com.miretro.dashboard.data;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Xml;

import com.miretro.dashboard.SharedFileProvider;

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
    private RequestArchive() {
    }

    public static Uri create(Context context, List<JSONObject> selected) throws Exception {
        // The fresh candidate list is keyed by component, so a selected app that was uninstalled,
        // became covered or lost its loadable icon fails the whole export instead of being
        // skipped.
        Map<String, JSONObject> installed = new HashMap<>();
        for (JSONObject item : RequestCandidates.installed(context, IconCoverage.load(context))) {
            installed.put(item.getString("component"), item);
        }
        // The TreeMap orders zip entries and appfilter items by component and collapses repeated
        // selections of one component into a single entry.
        TreeMap<String, JSONObject> resolved = new TreeMap<>();
        for (JSONObject item : selected) {
            String component = IconCoverage.canonical(item.optString("component"));
            if (!installed.containsKey(component))
                throw new IOException("Selection changed. Review the uncovered apps again.");
            // Stores the freshly loaded object, not the selected one, so labels and names reflect
            // the current device state.
            resolved.put(component, installed.get(component));
        }
        if (resolved.isEmpty()) throw new IOException("No uncovered apps selected.");
        Map<String, String> names = names(new ArrayList<>(resolved.values()));
        File directory = new File(context.getCacheDir(), "icon-requests");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create request folder.");
        // Each export deletes files older than 30 days; the 30L keeps the product in long, because
        // 30*24*60*60*1000 = 2,592,000,000 exceeds the int maximum. Failed deletes are ignored.
        File[] files = directory.listFiles();
        if (files != null) for (File file : files)
            if (file.isFile() && file.lastModified() < System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000)
                file.delete();
        // A timestamp plus a random UUID keeps archive names distinct even for two exports in the
        // same millisecond.
        File archive = new File(directory, "icon_request_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".zip");
        try {
            StringWriter appfilter = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(appfilter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "resources");
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(archive)))) {
                for (Map.Entry<String, JSONObject> entry : resolved.entrySet()) {
                    String component = entry.getKey();
                    String name = names.get(component);
                    Bitmap icon;
                    try {
                        // Any load failure, including a component string that cannot be
                        // unflattened, is rethrown with the app's label so the message names the
                        // broken app.
                        icon = OriginalAppIcon.load(context, ComponentName.unflattenFromString(component), 256);
                    } catch (Exception e) {
                        throw new IOException("Cannot export " + entry.getValue().optString("label", component)
                                + ". Refresh the request list and try again.", e);
                    }
                    try {
                        zip.putNextEntry(new ZipEntry("drawable-nodpi/" + name + ".png"));
                        // compress returns false rather than throwing on failure; PNG is lossless,
                        // so the quality value 100 has no effect.
                        if (!icon.compress(Bitmap.CompressFormat.PNG, 100, zip))
                            throw new IOException("Cannot export an app icon.");
                        zip.closeEntry();
                    } finally {
                        // Recycling in finally frees the bitmap's pixels even when writing the
                        // entry fails.
                        icon.recycle();
                    }
                    serializer.startTag(null, "item");
                    // Wraps the flattened component, e.g. com.example.app/com.example.app.Main
                    // becomes ComponentInfo{com.example.app/com.example.app.Main}.
                    serializer.attribute(null, "component", "ComponentInfo{" + component + "}");
                    serializer.attribute(null, "drawable", name.toString());
                    serializer.endTag(null, "item");
                }
                serializer.endTag(null, "resources");
                serializer.endDocument();
                // appfilter.xml is added only after every icon succeeded, so the index never lists
                // a drawable missing from the zip.
                zip.putNextEntry(new ZipEntry("appfilter.xml"));
                zip.write(appfilter.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return SharedFileProvider.requestUri(context, archive);
        } catch (Throwable e) {
            archive.delete();
            throw e;
        }
    }

    /**
     * Gives each canonical component a unique drawable name. Components are visited in sorted
     * order, so the first one keeps its base name and later duplicates get _2, _3 and so on. A
     * suffix is skipped when it equals another item's base name. Example: a/A and b/B both map to
     * mail, and c/C maps to mail_2. The result is a to mail, b to mail_3 (mail_2 is taken), and c
     * to mail_2.
     */
    public static Map<String, String> names(List<JSONObject> items) {
        TreeMap<String, String> bases = new TreeMap<>();
        for (JSONObject item : items) bases.put(IconCoverage.canonical(item.optString("component")),
                readableName(item));
        Set<String> taken = new HashSet<>(bases.values());
        Set<String> used = new HashSet<>();
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : bases.entrySet()) {
            String base = entry.getValue();
            String name = base;
            int i = 2;
            // Numbered suffixes must not clash with names used so far or with any other base name.
            while (used.contains(name)) {
                do {
                    name = base + "_" + i++;
                } while (taken.contains(name));
            }
            used.add(name);
            result.put(entry.getKey(), name);
        }
        return result;
    }

    /**
     * Turns a label into a lowercase [a-z0-9_] name. NFD decomposition plus removal of combining
     * marks strips accents, so "Café Öl 2" becomes "cafe_ol_2".
     */
    public static String readableName(JSONObject item) {
        String text = Normalizer.normalize(item.optString("label"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        // Greek letters are transliterated one by one against the parallel replacements array of
        // equal length (25 entries), e.g. "Καλημέρα" becomes "kalimera".
        String letters = "αβγδεζηθικλμνξοπρσςτυφχψω";
        String[] replacements = {"a","v","g","d","e","z","i","th","i","k","l","m","n","x","o","p","r","s",
                "s","t","y","f","ch","ps","o"};
        StringBuilder mapped = new StringBuilder();
        for (char character : text.toCharArray()) {
            int index = letters.indexOf(character);
            mapped.append(index < 0 ? String.valueOf(character) : replacements[index]);
        }
        // Runs of any other characters collapse to one underscore, and leading or trailing
        // underscores are trimmed.
        String name = mapped.toString().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // A label that leaves nothing falls back to the sanitized package name, then to "app".
        if (name.isEmpty()) name = item.optString("packageName").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (name.isEmpty()) name = "app";
        Set<String> reserved = new HashSet<>(Arrays.asList(("abstract assert boolean break byte case catch char "
                + "class const continue default do double else enum extends final finally float for goto if "
                + "implements import instanceof int interface long native new package private protected public "
                + "return short static strictfp super switch synchronized this throw throws transient try void "
                + "volatile while true false null con prn aux nul").split(" ")));
        // Names starting with a digit, Java keywords and literals, and the Windows device names
        // con, prn, aux, nul, com1-9 and lpt1-9 get an "app_" prefix, e.g. "2048" becomes
        // "app_2048".
        if (Character.isDigit(name.charAt(0)) || reserved.contains(name) || name.matches("(?:com|lpt)[1-9]"))
            name = "app_" + name;
        // The cap is applied after prefixing, so no result exceeds 100 characters.
        return name.length() > 100 ? name.substring(0, 100) : name;
    }
}
