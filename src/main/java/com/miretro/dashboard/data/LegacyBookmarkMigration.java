/*
 * Carries icon favorites over from two older stores into the "favorites" string set of the given
 * preferences, keeping only names found in validDrawables. A first pass imports names once from
 * the "icon_favorites" preferences, and a second reads the name column of a legacy SQLite bookmark
 * table once. Both passes translate retired drawable names through mapRemovedName() and merge by
 * set union, so a rerun adds nothing twice. Each pass writes its own done flag in the same edit as
 * the merged set. The method is synchronized so concurrent callers cannot interleave the passes.
 */
package com.miretro.dashboard.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Idempotently merges Candybar-compatible bookmark names using MireTro's canonical names. */
public final class LegacyBookmarkMigration {
    /**
     * Done flag for the database pass; it is set only after a complete read, so a missing file or
     * failed read leaves it unset and the pass runs again on the next call.
     */
    private static final String MARKER = "legacy_candybar_bookmarks_v1";
    /**
     * Returns the current name for a retired one, e.g. "fist" becomes "type4"; any unlisted name,
     * null included, comes back unchanged. Several old names share a target, as "albums" and
     * "gallery_plus" both become "gallery", and the mapping is one step: a result is not looked up
     * again.
     */
    private static String mapRemovedName(String name) {
        if ("alarmxtreme1".equals(name)) return "gentlealarm";
        if ("albums1".equals(name)) return "gallery1";
        if ("skull3".equals(name)) return "embossed";
        if ("fist".equals(name)) return "type4";
        if ("skull2".equals(name)) return "gradients";
        if ("instabeauty".equals(name)) return "mico";
        if ("burned".equals(name)) return "burnedpd";
        if ("darko_metal".equals(name)) return "darkom";
        if ("indeed_job_search".equals(name)) return "indeed";
        if ("one_hand_operation".equals(name)) return "one_hand_operation_";
        if ("oneui7_dark".equals(name)) return "oneui7_dark_glass";
        if ("weather_timeline".equals(name)) return "wetter";
        if ("instant_video".equals(name)) return "prime_video";
        if ("inbox".equals(name)) return "gmail";
        if ("beats_pill".equals(name)) return "beats";
        if ("my_e_pass".equals(name)) return "my_epass";
        if ("eortologio_gr".equals(name)) return "namedays";
        if ("_99".equals(name)) return "app_99_rides_food_pay";
        if ("adobe_photoshop_fix".equals(name)) return "photoshop";
        if ("albums".equals(name)) return "gallery";
        if ("amazon_drive".equals(name)) return "amazon_photos";
        if ("angry_birds2".equals(name)) return "angry_birds_2";
        if ("brave_nightly".equals(name)) return "brave";
        if ("camera_fv_5_lite".equals(name)) return "camerafv5";
        if ("collage_maker_incollage".equals(name)) return "incollage";
        if ("fileexpert".equals(name)) return "file_expert";
        if ("gosms".equals(name)) return "go_sms";
        if ("honor_docs".equals(name)) return "docs";
        if ("jw_language".equals(name)) return "jw_library";
        if ("kwgt".equals(name)) return "kustom_widget";
        if ("lgshare".equals(name)) return "lg_tv_smartshare";
        if ("linkedin_job_search".equals(name)) return "linkedin";
        if ("nearme_wallet".equals(name)) return "wallet";
        if ("neonpd".equals(name)) return "neon";
        if ("nfl_network".equals(name)) return "nfl";
        if ("olx_india".equals(name)) return "olx_buy_sell_near_you";
        if ("picsplay_pro".equals(name)) return "picsplay";
        if ("pixlrexpress".equals(name)) return "pixlr";
        if ("player_fm".equals(name)) return "fm_radio";
        if ("pokerstars_cazino".equals(name)) return "pokerstars";
        if ("quickoffice".equals(name)) return "office";
        if ("shazam_lite".equals(name)) return "shazam";
        if ("solitaire_collection".equals(name)) return "solitaire";
        if ("swiftkey_beta_keyboard".equals(name)) return "swiftkey";
        if ("swiftkey_keyboard_beta".equals(name)) return "swiftkey";
        if ("telegram_x".equals(name)) return "telegram";
        if ("my_business".equals(name)) return "googlemaps";
        if ("ergani_overtime".equals(name)) return "ergani_worktime";
        if ("hbo_go".equals(name)) return "hbo_max";
        if ("acal_tasks".equals(name)) return "acalendar";
        if ("amazon_assistant".equals(name)) return "amazon";
        if ("golauncher".equals(name)) return "go_launcher_z";
        if ("facebook_touch".equals(name)) return "lite";
        if ("fennec".equals(name)) return "firefox";
        if ("gallery_plus".equals(name)) return "gallery";
        if ("game_pass".equals(name)) return "xbox";
        if ("rootzwiki".equals(name)) return "tapatalk";
        if ("truedialer".equals(name)) return "truecaller";
        if ("qr_and_barcode_scanner".equals(name)) return "qr_barcode_scanner";
        if ("true_app".equals(name)) return "icon_true";
        return "cartwheel".equals(name) ? "target" : name;
    }

    private LegacyBookmarkMigration() {}

    public static synchronized void migrate(Context context, SharedPreferences preferences, Set<String> validDrawables) {
        // One-time import of favorites kept in the older icon_favorites preferences.
        if (!preferences.getBoolean("darko_factory_favorites_v1", false)) {
            // The set is copied into a new HashSet because the set returned by getStringSet must
            // not be modified in place.
            Set<String> favorites = new HashSet<>(preferences.getStringSet("favorites",
                    Collections.emptySet()));
            SharedPreferences legacy = context.getSharedPreferences("icon_favorites",
                    Context.MODE_PRIVATE);
            // An absent key reads as empty, and the done flag below is still set, so this pass
            // never repeats.
            Set<String> previousNames = legacy.getStringSet("drawable_names_v1",
                    Collections.emptySet());
            for (String name : previousNames) {
                String current = mapRemovedName(name);
                // Names whose mapped form is not a current drawable are dropped, not stored.
                if (validDrawables.contains(current)) favorites.add(current);
            }
            preferences.edit().putStringSet("favorites", favorites)
                    .putBoolean("darko_factory_favorites_v1", true).apply();
        }
        if (preferences.getBoolean(MARKER, false)) return;
        File source = context.getDatabasePath("candybar_database");
        if (!source.isFile()) return;
        // Favorites are read again after the first pass; apply() updates the in-memory preferences
        // at once, so names just imported stay in this union.
        Set<String> favorites = new HashSet<>(preferences.getStringSet("favorites", Collections.emptySet()));
        // A no-op corruption handler replaces the platform default, which deletes the database
        // file on corruption, so the legacy file is left as found.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(source.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY + SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                corrupted -> { })) {
            try (Cursor cursor = database.query("bookmarked_icons", new String[]{"name"}, null,
                    null, null, null, null)) {
                while (cursor.moveToNext()) {
                    String legacyName = cursor.getString(0);
                    // The legacy "public" drawable is now named "app_public".
                    if ("public".equals(legacyName)) legacyName = "app_public";
                    String current = mapRemovedName(legacyName);
                    if (validDrawables.contains(current)) favorites.add(current);
                }
                // Favorites and the marker are written in one edit after the loop, so a read that
                // fails midway stores neither.
                preferences.edit().putStringSet("favorites", favorites)
                        .putBoolean(MARKER, true).apply();
            }
        } catch (RuntimeException unreadable) {
            // SQLite errors are RuntimeExceptions and end up here; only the exception class is
            // logged, and the unset marker makes the import run again later.
            Log.w("IconFavorites", "Legacy bookmark import unavailable: "
                    + unreadable.getClass().getSimpleName());
        }
    }
}
