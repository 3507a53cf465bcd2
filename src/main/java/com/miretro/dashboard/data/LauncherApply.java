/*
 * Helps hand an icon pack to a home-screen launcher. installed() lists the apps that can act as
 * Home. directIntent() builds a launcher-specific apply intent for the few package names it knows,
 * and available() checks that such an intent resolves to an enabled, exported activity inside the
 * named package. manual() supplies instruction text for the other cases, and packages() maps short
 * launcher ids to the package names each may be installed under. All methods are static and share
 * no state.
 */
package com.miretro.dashboard.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LauncherApply {
    private LauncherApply() {}

    /** Direct actions are trusted only once the resolved receiver is exported and package-bound. */
    public static boolean available(Context context, Intent intent) {
        // Requiring an explicit package keeps resolution from falling to whichever app happens to
        // handle the action.
        if (intent == null || intent.getPackage() == null) return false;
        try {
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The resolved activity must be exported, enabled and in an enabled application, and
            // must belong to the very package the intent names; any mismatch returns false.
            return resolved != null && resolved.activityInfo != null
                    && resolved.activityInfo.exported && resolved.activityInfo.enabled
                    && resolved.activityInfo.applicationInfo.enabled
                    && intent.getPackage().equals(resolved.activityInfo.packageName);
        } catch (SecurityException protectedHome) { return false; }
    }
    public static Intent directIntent(String launcher, String pack) {
        // launcher must not be null, since a switch on a null String throws NullPointerException;
        // unknown package names yield null.
        Intent i = switch (launcher) {
            // Only this entry also pins the activity class; the others rely on setPackage below
            // for resolution.
            case "com.miretro.launcher" -> new Intent("com.miretro.launcher.APPLY_ICON_PACK").addCategory(Intent.CATEGORY_DEFAULT).setClassName(launcher, "com.miretro.launcher.icons.IconPackApplyActivity").putExtra("package", pack);
            case "com.teslacoilsw.launcher" -> new Intent("com.teslacoilsw.launcher.APPLY_ICON_THEME").putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE", "GO").putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE", pack);
            case "bitpit.launcher" -> new Intent("bitpit.launcher.APPLY_ICONS").putExtra("packageName", pack);
            case "ginlemon.flowerfree", "ginlemon.flowerpro" -> new Intent("ginlemon.smartlauncher.setGSLTHEME").putExtra("package", pack);
            default -> null;
        };
        // Every built intent is limited to the launcher's package, and FLAG_ACTIVITY_NEW_TASK lets
        // it be started from a non-activity context.
        return i == null ? null : i.setPackage(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static List<ResolveInfo> installed(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> found = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // Flags 0 queries every activity that declares ACTION_MAIN with CATEGORY_HOME.
        for (ResolveInfo item : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), 0)) {
            // Only enabled, labelled Home entries, one per package; AOSP's
            // FallbackHome placeholder is never offered.
            ActivityInfo activity = item.activityInfo;
            // packages.add is the last test, so a package is recorded only after an entry passes
            // every earlier filter; a disabled or unlabelled first entry does not block a later
            // valid entry from the same package.
            if (activity == null || !activity.enabled || !activity.applicationInfo.enabled
                    || ("com.android.settings".equals(activity.packageName)
                    && activity.name.endsWith(".FallbackHome"))
                    || item.loadLabel(pm).toString().trim().isEmpty()
                    || !packages.add(activity.packageName)) continue;
            found.add(item);
        }
        // Sorted by the user-visible label so the list can be shown as is.
        found.sort(new ResolveInfo.DisplayNameComparator(pm));
        return found;
    }

    public static String manual(String launcher, String launcherName, String packName) {
        // Shared tail appended to every instruction, naming the pack and launcher the caller
        // supplies.
        String selection = "\n\nSelect “" + packName + "” only in " + launcherName + ". This app has not applied the pack or changed your default launcher.";
        return switch (launcher) {
            case "bitpit.launcher" -> "Open Niagara settings → Look → App icons → Icon pack." + selection;
            case "com.teslacoilsw.launcher" -> "Open Nova Settings → Look & feel → Icon style → Icon theme." + selection;
            case "com.miretro.launcher" -> "Open MIRETRO → Discover → icon pack, and choose this pack. That changes drawables only." + selection;
            case "com.microsoft.launcher" -> "Open Microsoft Launcher’s own settings (the gear with its logo), then find its icon appearance / icon-pack selector. Menu names vary by version." + selection;
            case "ginlemon.flowerfree", "ginlemon.flowerpro" -> "Open Smart Launcher settings and its global appearance / icon-pack controls. Menu names vary by version." + selection;
            case "com.sec.android.app.launcher" -> "One UI Home has no verified direct protocol in this dashboard. Use Samsung’s supported theme/icon tools if they accept installed icon packs; stock Home settings may not offer this pack." + selection;
            // Any package not matched above gets generic text that names both the launcher and its
            // package.
            default -> "Open " + launcherName + " (" + launcher + ") and look in its own appearance/theme settings for an installed icon-pack selector. If absent, this launcher version has no confirmed setup route for this pack." + selection;
        };
    }

    /** Package names known for each launcher id. */
    public static String[] packages(String id) {
        // Several ids map to more than one package, e.g. "smart" to both package names that
        // directIntent() and manual() treat alike; unknown ids give an empty array, never null.
        return switch (id) {
            case "miretro" -> new String[]{"com.miretro.launcher"};
            case "lawnchair" -> new String[]{"ch.deletescape.lawnchair.plah", "ch.deletescape.lawnchair", "ch.deletescape.lawnchair.ci", "ch.deletescape.lawnchair.dev"};
            case "pixel" -> new String[]{"com.google.android.apps.nexuslauncher"};
            case "nova" -> new String[]{"com.teslacoilsw.launcher"};
            case "niagara" -> new String[]{"bitpit.launcher"};
            case "action" -> new String[]{"com.actionlauncher.playstore"};
            case "microsoft" -> new String[]{"com.microsoft.launcher"};
            case "lg_home" -> new String[]{"com.lge.launcher2"};
            case "adw" -> new String[]{"org.adw.launcher"};
            case "apex" -> new String[]{"com.anddoes.launcher"};
            case "holo" -> new String[]{"com.mobint.hololauncher"};
            case "holo_hd" -> new String[]{"com.mobint.hololauncher.hd"};
            case "go_ex" -> new String[]{"com.gau.go.launcherex"};
            case "solo" -> new String[]{"home.solo.launcher.free"};
            case "smart" -> new String[]{"ginlemon.flowerfree", "ginlemon.flowerpro"};
            case "lucid" -> new String[]{"com.powerpoint45.launcher"};
            case "cm_theme" -> new String[]{"org.cyanogenmod.theme.chooser", "org.cyanogenmod.theme.chooser2", "com.cyngn.theme.chooser"};
            case "samsung_one_ui" -> new String[]{"com.sec.android.app.launcher"};
            default -> new String[0];
        };
    }
}
