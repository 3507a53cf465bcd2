/*
 * Holds theme settings parsed once from a JSON asset and hands them out as colors, typefaces,
 * numbers and strings, with per-call fallbacks for absent keys.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Theme values read from the bundled pack/theme.json asset. */
public final class PackTheme {
    private final JSONObject values;

    public PackTheme(Context context) {
        values = read(context, "pack/theme.json");
    }

    /**
     * Reads the whole asset in 4 KB chunks, decodes it as UTF-8 and parses it; any failure, such
     * as a missing file or bad JSON, becomes an IllegalStateException naming the asset, so
     * constructing a PackTheme fails at once.
     */
    public static JSONObject read(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception error) {
            throw new IllegalStateException("Cannot load " + name, error);
        }
    }

    public int color(String key) {
        return Color.parseColor(values.optString(key));
    }

    public int color(String key, String fallbackKey) {
        // The fallback key is used when the primary key is missing or holds an empty string.
        String value = values.optString(key, "");
        return Color.parseColor(value.isEmpty() ? values.optString(fallbackKey) : value);
    }

    /**
     * Bold requests use headingFont with BOLD style, others bodyFont with NORMAL.
     */
    public Typeface font(boolean bold) {
        return Typeface.create(values.optString(bold ? "headingFont" : "bodyFont"), bold ? Typeface.BOLD
            : Typeface.NORMAL);
    }

    public float number(String key) {
        // Absent or non-numeric values read as 0.
        return (float) values.optDouble(key, 0);
    }

    public float number(String key, float fallback) {
        return (float) values.optDouble(key, fallback);
    }

    public String string(String key, String fallback) {
        return values.optString(key, fallback);
    }
}
