/*
 * Resolves each Destination to the Activity that shows it and starts that screen with the
 * destination's name as the "destination" extra. Detail screens also get an "item_id" extra.
 * Outside links must pass safeUrl before any browser intent is built, and external returns false
 * instead of throwing when a URL is refused or no app can open it.
 */
package com.miretro.iconpack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Screen factory and HTTPS-only browser bridge.
 */
public final class Navigator {
    /**
     * Never instantiated; every member is static.
     */
    private Navigator() { }

    /** Destination to concrete platform Activity class. */
    public static Class<? extends Activity> screen(Destination destination) {
        // ICON_PACKS and WATCH_FACES share DiscoveryActivity and differ only by the extra that
        // open adds; any constant not listed, WIDGETS among them, falls to CollectionActivity.
        switch (destination) {
            case HOME: return com.miretro.dashboard.MainActivity.class;
            case ICON_PACKS: return DiscoveryActivity.class;
            case WATCH_FACES: return DiscoveryActivity.class;
            case REQUEST: return RequestsActivity.class;
            case APPLY: return ApplyActivity.class;
            case UPDATES: return UpdatesActivity.class;
            case WALLPAPERS: return WallpapersActivity.class;
            case ABOUT: return AboutActivity.class;
            default: return CollectionActivity.class;
        }
    }

    public static void open(Activity caller, Destination destination) {
        Intent intent = new Intent(caller, screen(destination))
                .putExtra("destination", destination.name());
        caller.startActivity(intent);
    }

    public static void detail(Activity caller, Destination tab, String id) {
        // Only the id "basic:weather" on the WIDGETS tab opens WeatherActivity; the same id on
        // another tab, or a null id, goes to DetailActivity.
        Class<? extends Activity> target = tab == Destination.WIDGETS && "basic:weather".equals(id)
                ? WeatherActivity.class : DetailActivity.class;
        caller.startActivity(new Intent(caller, target)
                .putExtra("destination", tab.name())
                .putExtra("item_id", id));
    }

    /** Rejects unsafe URLs; ActivityNotFoundException/SecurityException => false. */
    public static boolean external(Activity caller, String url) {
        // A refused URL returns false before any intent exists, so nothing is launched.
        if (!safeUrl(url)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            caller.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException
                 | SecurityException exception) {
            return false;
        }
    }

    /** Only HTTPS URLs with a host and without userinfo pass. */
    public static boolean safeUrl(String url) {
        Uri uri = Uri.parse(url);
        // The scheme must equal lower-case "https" exactly, and the URL must have a non-empty host
        // and no user part before the host.
        return "https".equals(uri.getScheme())
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getUserInfo() == null;
    }
}
