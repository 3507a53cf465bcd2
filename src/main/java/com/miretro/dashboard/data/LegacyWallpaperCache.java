/*
 * Reads wallpaper rows from a legacy SQLite database in the app's database directory and returns
 * them as normalized JSON objects. Rows come in ascending id order and each goes through
 * WallpaperRepository.normalize(); only the first item for each resulting "id" is kept. A bad row
 * is reported to diagnostics and skipped. A failure opening or querying the database is reported
 * and ends the read with whatever was collected so far.
 */
package com.miretro.dashboard.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Reads wallpapers from Candybar's private cache database. */
public final class LegacyWallpaperCache {
    private LegacyWallpaperCache() {}

    public static List<JSONObject> read(Context context, WallpaperDiagnostics diagnostics) {
        List<JSONObject> items = new ArrayList<>();
        File source = context.getDatabasePath("candybar_database");
        // When there is no database file, an empty list is returned without any diagnostic.
        if (!source.isFile()) return items;
        Set<String> urls = new HashSet<>();
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(source.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY + SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                corrupted -> { })) {
            try (Cursor cursor = database.query("wallpapers", new String[]{"name", "author", "url", "thumbUrl"},
                    null, null, null, null, "id ASC")) {
                while (cursor.moveToNext()) {
                    try {
                        JSONObject item = WallpaperRepository.normalize(new JSONObject()
                                .put("name", cursor.getString(0))
                                .put("author", cursor.getString(1))
                                .put("url", cursor.getString(2))
                                .put("thumbUrl", cursor.getString(3)));
                        // Set.add returns false for an id already seen, so a later row with the
                        // same normalized id is dropped.
                        if (urls.add(item.getString("id"))) items.add(item);
                    } catch (Exception incomplete) {
                        diagnostics.failure("feed.legacy.record", incomplete);
                    }
                }
            }
        } catch (Exception unreadable) {
            diagnostics.failure("feed.legacy.cache.read", unreadable);
        }
        return items;
    }
}
