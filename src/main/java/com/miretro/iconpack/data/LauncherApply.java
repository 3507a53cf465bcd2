/*
 * Holds static helpers for applying this icon pack through launchers. They map a preset id to
 * package names and build a direct apply intent for a few known packages. They also check that
 * such an intent resolves inside the expected package, list installed home apps, and produce
 * manual instructions. directIntent returns null for packages it does not know, and available
 * treats a null intent as unavailable. The caller can then fall back to the manual text.
 */
package com.miretro.iconpack.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Opt-in bridges for launchers that own their selected-appearance flow. */
public final class LauncherApply {
  /**
   * Only static helpers; no instances.
   */
  private LauncherApply() {}

  /** Maps a launcher preset id to its known package names. */
  public static String[] packages(String launcherId) {
    // Unknown ids give an empty array rather than null; some presets list several packages, such
    // as free and paid variants.
    switch (launcherId) {
      case "pixel": return new String[] {"com.google.android.apps.nexuslauncher"};
      case "microsoft": return new String[] {"com.microsoft.launcher"};
      case "samsung_one_ui": return new String[] {"com.sec.android.app.launcher"};
      case "niagara": return new String[] {"bitpit.launcher"};
      case "nova": return new String[] {"com.teslacoilsw.launcher"};
      case "action": return new String[] {"com.actionlauncher.playstore"};
      case "adw": return new String[] {"org.adw.launcher"};
      case "apex": return new String[] {"com.anddoes.launcher"};
      case "go_ex": return new String[] {"com.gau.go.launcherex"};
      case "lucid": return new String[] {"com.powerpoint45.launcher"};
      case "solo": return new String[] {"home.solo.launcher.free"};
      case "holo": return new String[] {"com.mobint.hololauncher"};
      case "holo_hd": return new String[] {"com.mobint.hololauncher.hd"};
      case "smart": return new String[] {"ginlemon.flowerfree", "ginlemon.flowerpro"};
      case "lg_home": return new String[] {"com.lge.launcher2"};
      case "cm_theme": return new String[] {"org.cyanogenmod.theme.chooser", "org.cyanogenmod.theme.chooser2", "com.cyngn.theme.chooser"};
      case "lawnchair": return new String[] {"ch.deletescape.lawnchair.plah", "ch.deletescape.lawnchair",
          "ch.deletescape.lawnchair.ci", "ch.deletescape.lawnchair.dev"};
      case "miretro": return new String[] {"com.miretro.launcher"};
      default: return new String[0];
    }
  }

  /** Returns null for launchers without a known direct apply intent. */
  public static Intent directIntent(String packageName, String iconPack) {
    // Each known package gets its own action and extras carrying the pack name; every other
    // package returns null.
    Intent intent;
    switch (packageName) {
      case "com.teslacoilsw.launcher":
        intent = new Intent("com.teslacoilsw.launcher.APPLY_ICON_THEME")
            .putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE", "GO")
            .putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE", iconPack);
        break;
      case "ginlemon.flowerfree":
      case "ginlemon.flowerpro":
        intent = new Intent("ginlemon.smartlauncher.setGSLTHEME").putExtra("package", iconPack);
        break;
      case "bitpit.launcher":
        intent = new Intent("bitpit.launcher.APPLY_ICONS").putExtra("packageName", iconPack);
        break;
      case "com.miretro.launcher":
        // This target also names an explicit activity class and the default category in addition
        // to the action.
        intent = new Intent("com.miretro.launcher.APPLY_ICON_PACK")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .setClassName(packageName, "com.miretro.launcher.icons.IconPackApplyActivity")
            .putExtra("package", iconPack);
        break;
      default:
        return null;
    }
    // Restrict the intent to the launcher's own package.
    return intent.setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  public static boolean available(Context context, Intent intent) {
    String expected = intent == null ? null : intent.getPackage();
    // An intent with no package, including a null intent, is never reported available.
    if (expected == null) return false;
    try {
      ResolveInfo match = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      // A match must be exported and enabled at both activity and application level, and must sit
      // in the expected package, so a handler from some other app does not count.
      return match != null && match.activityInfo != null && match.activityInfo.exported && match.activityInfo.enabled
          && match.activityInfo.applicationInfo.enabled && expected.equals(match.activityInfo.packageName);
    } catch (SecurityException blocked) {
      // A refusing third party is unavailable, not an application failure.
      return false;
    }
  }

  /**
   * Queries every home-screen activity and keeps one enabled, labelled entry per package, sorted
   * by display name.
   */
  public static List<ResolveInfo> installed(Context context) {
    PackageManager packages = context.getPackageManager();
    List<ResolveInfo> homes = packages.queryIntentActivities(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
    List<ResolveInfo> result = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (ResolveInfo home : homes) {
      ActivityInfo activity = home.activityInfo;
      if (activity == null || !activity.enabled || !activity.applicationInfo.enabled) continue;
      // The system settings' fallback home activity is not a user launcher and is skipped.
      if ("com.android.settings".equals(activity.packageName)
          && activity.name.endsWith(".FallbackHome")) continue;
      // The label test runs first, so a blank-labelled activity does not mark its package as seen
      // and a later labelled one from that package can still be listed.
      if (home.loadLabel(packages).toString().trim().isEmpty() || !seen.add(activity.packageName)) continue;
      result.add(home);
    }
    result.sort(new ResolveInfo.DisplayNameComparator(packages));
    return result;
  }

  /** Honest manual fallback copy; it never claims that this app changed a launcher itself. */
  public static String manual(String packageName, String launcherName, String packLabel) {
    // Every text ends with this suffix. For example, launcher "Home" and pack "Retro" give "Select
    // “Retro” only in Home."
    String suffix = "\n\nSelect “" + packLabel + "” only in " + launcherName + ". "
        + "This app has not applied the pack or changed your default launcher.";
    switch (packageName) {
      case "com.miretro.launcher":
        return "Open MIRETRO → Discover → icon pack, and choose this pack. That changes drawables only."
            + suffix;
      case "ginlemon.flowerfree":
      case "ginlemon.flowerpro":
        return "Open Smart Launcher settings and its global appearance / icon-pack controls. Menu names vary by version."
            + suffix;
      case "com.microsoft.launcher":
        return "Open Microsoft Launcher’s own settings (the gear with its logo), then find its "
            + "icon appearance / icon-pack selector. Menu names vary by version." + suffix;
      case "com.teslacoilsw.launcher":
        return "Open Nova Settings → Look & feel → Icon style → Icon theme." + suffix;
      case "bitpit.launcher":
        return "Open Niagara settings → Look → App icons → Icon pack." + suffix;
      case "com.sec.android.app.launcher":
        return "One UI Home has no verified direct protocol in this dashboard. Use Samsung’s supported theme/icon tools if they accept installed icon packs; stock Home settings may not offer this pack."
            + suffix;
      default:
        // Unknown packages get generic text naming both the launcher and its package, e.g. "Open
        // Home (x.y) and look …".
        return "Open " + launcherName + " (" + packageName + ") and look in its own appearance/theme "
            + "settings for an installed icon-pack selector. If absent, this launcher version has no "
            + "confirmed setup route for this pack." + suffix;
    }
  }
}
