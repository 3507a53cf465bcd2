package com.miretro.dashboard;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pack's configuration from assets/pack.json, its data files beside it, and the dark or light
 * palette. A broken asset is a packaging fault, so it throws.
 */
final class Pack {
    final JSONObject config;
    private final Context context;
    private final JSONObject palette;

    Pack(Context context, boolean light) {
        this.context = context;
        try {
            config = new JSONObject(read("pack.json"));
            palette = config.getJSONObject("palettes").getJSONObject(light ? "light" : "dark");
        } catch (JSONException exception) {
            throw new IllegalStateException("Invalid pack.json", exception);
        }
    }

    /** The key's text, or "" when it is absent. */
    String value(String key) {
        return config.optString(key);
    }

    /** The key's array, or an empty one when it is absent. */
    JSONArray list(String key) {
        JSONArray array = config.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    JSONArray data(String file) {
        try {
            return new JSONArray(read(file));
        } catch (JSONException exception) {
            throw new IllegalStateException("Invalid " + file, exception);
        }
    }

    /** A palette role such as "text" or "accent", written as #RRGGBB or #AARRGGBB. */
    int color(String role) {
        return Color.parseColor(palette.optString(role));
    }

    /** The drawable resource with this name, or 0 for "" or an unknown name. */
    int drawable(String name) {
        if (name.isEmpty()) return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private String read(String file) {
        try (InputStream input = context.getAssets().open(file)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing asset " + file, exception);
        }
    }
}
