/*
 * Parses an appfilter XML stream into a table from canonical component names to drawable-name
 * alternatives, then answers whether a component has at least one alternative whose drawables all
 * load. The constructor fills the table once. covers() then probes drawables lazily through the
 * supplied DrawableCheck, caches each answer, and records missing ones in a problem list that
 * diagnostics() copies out. Both query methods are synchronized because the cache and problem list
 * change during lookups. load() builds an instance from the app's asset, or on failure an empty
 * one that covers nothing but records why.
 */
package com.miretro.dashboard.data;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Maps components to drawables using the generated appfilter. */
public final class IconCoverage {
    private final DrawableCheck drawables;
    /**
     * Maps each canonical component to its distinct alternatives; each alternative is a list of
     * drawable names that must all load for the component to count as covered.
     */
    private final Map<String, List<List<String>>> targets = new HashMap<>();
    /**
     * Holds the load result per drawable name, including a null key for calendar entries without a
     * prefix; only covers() fills it.
     */
    private final Map<String, Boolean> checked = new HashMap<>();
    /**
     * Messages in insertion order; covers() adds each reason only once.
     */
    private final List<String> problems = new ArrayList<>();

    public interface DrawableCheck { boolean loadable(String name); }

    public IconCoverage(InputStream appfilter, DrawableCheck drawables) throws Exception {
        this.drawables = drawables;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(appfilter, "UTF-8");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) { continue; }
            String tag = parser.getName();
            // The component is canonicalized before the tag test, so a missing or unparseable
            // attribute yields "" and the tag is skipped.
            String component = canonical(parser.getAttributeValue(null, "component"));
            if (component.isEmpty() || !("item".equals(tag) || "calendar".equals(tag))) { continue; }
            List<String> alternatives = new ArrayList<>();
            if ("item".equals(tag)) {
                alternatives.add(parser.getAttributeValue(null, "drawable"));
            } else {
                String prefix = parser.getAttributeValue(null, "prefix");
                // A calendar entry needs all 31 day drawables, e.g. prefix "cal_" gives cal_1
                // through cal_31; with no prefix the 31 nulls can never load, so that entry never
                // counts as covered.
                for (int day = 1; day <= 31; day++) alternatives.add(prefix == null ? null : prefix + day);
            }
            List<List<String>> options = targets.computeIfAbsent(component, ignored -> new ArrayList<>());
            // List equality compares names in order, so a repeated mapping for the same component
            // adds no second alternative.
            if (!options.contains(alternatives)) options.add(alternatives);
        }
    }

    /** Accepts both a flattened ComponentName and the ComponentInfo{...} wrapper. */
    public static String canonical(String value) {
        if (value == null) return "";
        // Strips the 14-character "ComponentInfo{" prefix and the trailing brace, e.g.
        // "ComponentInfo{com.a/.Main}" becomes "com.a/.Main".
        if (value.startsWith("ComponentInfo{") && value.endsWith("}")) {
            value = value.substring(14, value.length() - 1);
        }
        ComponentName parsed = ComponentName.unflattenFromString(value);
        // Round-tripping through ComponentName expands a leading-dot class, so "com.a/.Main" and
        // "com.a/com.a.Main" both become "com.a/com.a.Main" and hit the same table key.
        return parsed == null ? "" : parsed.flattenToString();
    }

    public static IconCoverage load(Context context) {
        try (InputStream stream = context.getAssets().open("appfilter.xml")) {
            return new IconCoverage(stream, name -> {
                // getIdentifier returns 0 when this package has no drawable of that name.
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                return id != 0 && context.getDrawable(id) != null;
            });
        } catch (Exception unreadable) {
            Log.e("IconCoverage", "Cannot read generated appfilter; no dedicated coverage assumed", unreadable);
            try {
                // The fallback is parsed from a document with no entries, so covers() returns
                // false for every component.
                IconCoverage empty = new IconCoverage(new ByteArrayInputStream("<resources/>".getBytes(StandardCharsets.UTF_8)), name -> false);
                empty.problem("Generated appfilter unavailable: " + unreadable.getClass().getSimpleName());
                return empty;
            } catch (Exception unreachable) { throw new IllegalStateException(unreachable); }
        }
    }

    private void problem(String message) { problems.add(message); Log.w("IconCoverage", message); }

    /**
     * True when the component is mapped and every drawable of at least one
     * mapped alternative loads. Load results are cached per drawable name.
     */
    public synchronized boolean covers(String component) {
        String canonical = canonical(component);
        List<List<String>> alternatives = targets.get(canonical);
        if (alternatives == null) return false;
        for (List<String> resources : alternatives) {
            boolean complete = true;
            for (String drawable : resources) {
                Boolean cached = checked.get(drawable);
                if (cached == null) {
                    // Null or empty names count as unloadable without calling the check, and a
                    // check that throws is cached as false so it is not retried.
                    try { cached = drawable != null && !drawable.isEmpty() && drawables.loadable(drawable); }
                    catch (RuntimeException unloadable) { cached = false; }
                    checked.put(drawable, cached);
                }
                if (!cached) {
                    // The loop goes on through the rest of this alternative, so every missing
                    // drawable is reported, not only the first.
                    complete = false;
                    String reason = "Missing/unloadable drawable " + drawable + " for " + canonical;
                    if (!problems.contains(reason)) problem(reason);
                }
            }
            // The first fully loadable alternative ends the search, and later alternatives are not
            // probed.
            if (complete) return true;
        }
        return false;
    }

    /**
     * Returns a copy so callers can iterate it without holding the lock.
     */
    public synchronized List<String> diagnostics() { return new ArrayList<>(problems); }
}
