/*
 * Decides whether the running app counts as a Google Play install: the package name must match one
 * fixed value and the recorded installer must be the Play Store package.
 */
package com.miretro.dashboard.updates;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class PlayInstallation {

    private PlayInstallation() {
    }

    /**
     * Returns false for any other package, and also when the package manager throws for lookup,
     * argument or permission reasons; on Android 11 and later a null installer also yields false.
     */
    static boolean isEligible(Context context) {
        String packageName = context.getPackageName();
        if (!"com.darkopd.iconpack".equals(packageName)) {
            return false;
        }
        PackageManager manager = context.getPackageManager();
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = manager.getInstallSourceInfo(packageName).getInstallingPackageName();
            } else {
                manager.getInstallerPackageName(packageName);
                // Before Android 11 the installer is taken to be Google Play.
                installer = "com.android.vending";
            }
            return "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException
                 | SecurityException ignored) {
            return false;
        }
    }
}
