package com.miretro.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Starts other apps' screens and opens HTTPS links in a browser. */
public final class Navigator {
    private Navigator() { }

    /** Only HTTPS URLs with a host and without userinfo pass. */
    public static boolean safeUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme())
                && uri.getHost() != null && !uri.getHost().isEmpty()
                && uri.getUserInfo() == null;
    }

    /** Starts the intent; when no app takes it, or it is refused, tells the user and returns false. */
    public static boolean launch(Activity caller, Intent intent) {
        try {
            caller.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(caller, "No app on this device can open this.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static void web(Activity caller, String url) {
        if (!safeUrl(url)) {
            Toast.makeText(caller, "This link is unavailable.", Toast.LENGTH_LONG).show();
            return;
        }
        launch(caller, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
