package com.miretro.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.miretro.dashboard.data.LauncherApply;

/** Offers the MiRetro launcher once, when home becomes active and the launcher is not installed. */
final class LauncherPromotion {
    private LauncherPromotion() { }

    /**
     * Returns true when the promotion is shown; onDone then runs once, when it closes. Returns
     * false, without running onDone, when nothing is shown.
     */
    static boolean show(MainActivity ui, Runnable onDone) {
        SharedPreferences preferences = ui.getSharedPreferences("launcher-promotion", Context.MODE_PRIVATE);
        if (preferences.getBoolean("shown", false)) return false;
        String launcher = LauncherApply.packages("miretro")[0];
        try {
            ui.getPackageManager().getPackageInfo(launcher, 0);
            return false;
        } catch (PackageManager.NameNotFoundException notInstalled) {
            // Not installed: promote it.
        }
        preferences.edit().putBoolean("shown", true).apply();
        new AlertDialog.Builder(ui)
            .setTitle("Try the MiRetro launcher")
            .setMessage("MiRetro applies " + ui.pack.value("name") + " directly from its own settings.")
            .setPositiveButton("View in Google Play", (dialog, which) ->
                Navigator.web(ui, "https://play.google.com/store/apps/details?id=" + launcher))
            .setNegativeButton("Not now", null)
            .setOnDismissListener(dialog -> onDone.run())
            .show();
        return true;
    }
}
