/*
 * Lists the launchers installed on the device and helps apply this icon pack to one of them.
 * onCreate builds the hero panel, then starts a background thread that asks LauncherApply for
 * installed launchers. Back on the UI thread it adds one card per result, followed by store
 * sections for pack-configured launchers that were not found. Tapping a card calls selected, which
 * offers a direct apply intent when LauncherApply reports it available and otherwise falls back to
 * manual. The manual dialog gives setup text plus app-info and open-launcher actions. openSettings
 * starts the settings, store and launcher intents and turns failures into feedback rather than
 * exceptions.
 */
package com.miretro.iconpack;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.data.LauncherApply;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Launcher discovery with direct and manual icon pack apply actions. */
public final class ApplyActivity extends ScreenActivity {
    /**
     * The direct intent pairs the launcher's package with this app's package; when it cannot be
     * resolved, the confirm dialog is skipped and manual setup opens at once.
     */
    private void selected(ResolveInfo r) {
        String packageName = r.activityInfo.packageName;
        String label = r.loadLabel(getPackageManager()).toString();
        Intent i = LauncherApply.directIntent(packageName, getPackageName());
        if (!LauncherApply.available(this, i)) { manual(r); return; }
        new AlertDialog.Builder(this)
            .setTitle("Apply to " + label)
            .setMessage("Send “" + repository.name() + "” to " + label + " only. Review any confirmation shown by the launcher. Your default launcher will not be changed.")
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Manual setup", (d,w) -> manual(r))
            .setPositiveButton("APPLY", (d,w) -> {
                // Availability is checked again on press, because the dialog can stay open while
                // the launcher changes; if the check fails, manual setup opens instead.
                if (!LauncherApply.available(this, i)) { manual(r); return; }
                // If the start fails, a message is shown and the manual dialog opens as the
                // fallback.
                try { startActivity(i); feedback("Request opened in " + label + ". Confirm there if prompted."); }
                catch (ActivityNotFoundException | SecurityException e) { feedback("Direct apply is unavailable. Use this launcher's manual setup."); manual(r); }
            }).show();
    }

    /**
     * A missing activity or a permission denial becomes a feedback message; nothing is retried.
     */
    private void openSettings(Intent action) {
        try { startActivity(action); }
        catch (ActivityNotFoundException | SecurityException e) { feedback("This action is unavailable on this device."); }
    }

    private void manual(ResolveInfo r) {
        String pkg = r.activityInfo.packageName; String label = r.loadLabel(getPackageManager()).toString();
        new AlertDialog.Builder(this).setTitle(label + " · Manual setup")
            .setMessage(LauncherApply.manual(pkg, label, repository.name()))
            .setNegativeButton("Close", null)
            .setNeutralButton("App info", (d,w) -> openSettings(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))))
            .setPositiveButton("Open launcher", (d,w) -> openSettings(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(pkg, r.activityInfo.name))))
            .show();
    }

    private void installedCard(LinearLayout parent, ResolveInfo r) {
        String packageName = r.activityInfo.packageName;
        String label = r.loadLabel(getPackageManager()).toString();
        // Direct availability is computed once, when the card is built. selected checks again on
        // tap, so the label can lag behind later changes.
        boolean direct = LauncherApply.available(this, LauncherApply.directIntent(packageName, getPackageName()));
        LinearLayout card = ui.panel(false); LinearLayout row = ui.row(); card.setTag("launcher:" + packageName);
        ImageView icon = new ImageView(this); icon.setImageDrawable(r.loadIcon(getPackageManager()));
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
        LinearLayout text = ui.column(); ui.add(text, ui.text(label, 16, true), 0);
        ui.add(text, ui.muted(direct ? "Installed · direct apply available" : "Installed · manual setup", 11), 3);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); textParams.setMarginStart(ui.dp(12));
        row.addView(text, textParams); row.addView(ui.eyebrow(direct ? "APPLY →" : "SETUP →")); card.addView(row);
        ui.clickable(card, "Select launcher " + label, () -> selected(r)); ui.add(parent, card, 8);
    }

    /** Lists the pack's configured launchers that are not installed, with store links. */
    private void compatibility(LinearLayout parent, Set<String> installed) {
        // If the pack has no "launchers" array, no compatibility sections are added.
        JSONArray launchers = repository.pack.optJSONArray("launchers");
        if (launchers == null) return;
        LinearLayout known = ui.panel(false); LinearLayout other = ui.panel(false); int knownCount = 0, otherCount = 0;
        for (int i = 0; i < launchers.length(); i++) {
            JSONObject launcher = launchers.optJSONObject(i); if (launcher == null) continue;
            String label = launcher.optString("name"); String configuredPackage = launcher.optString("packageName");
            // An explicit packageName takes priority; otherwise candidate packages come from the
            // launcher id, and that array may be empty.
            String[] packages = configuredPackage.isEmpty() ? LauncherApply.packages(launcher.optString("id")) : new String[] { configuredPackage };
            boolean found = false; for (String pkg : packages) {
                if (installed.contains(pkg)) { found = true; break; }
                // Packages missing from the discovered set are still probed via
                // getApplicationInfo, which also finds apps that did not resolve as home
                // launchers; NameNotFoundException means not installed.
                try { getPackageManager().getApplicationInfo(pkg, 0); found = true; break; } catch (PackageManager.NameNotFoundException ignored) { }
            }
            if (found) continue;
            // isKnown requires at least one candidate, so packages[0] is read only when it exists;
            // an empty array takes the search URL instead.
            boolean isKnown = packages.length > 0;
            LinearLayout row = ui.row(); LinearLayout text = ui.column(); row.setPadding(0, ui.dp(11), 0, ui.dp(11)); text.addView(ui.text(label, 15, true));
            ui.add(text, ui.muted(isKnown ? "Not installed" : "Package not specified · availability unverified", 10), 3);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(ui.eyebrow(isKnown ? "INSTALL ↗" : "FIND ↗"));
            // For a label "Nova" with no packages, the store search query becomes the encoded text
            // "Nova launcher".
            String url = isKnown ? "https://play.google.com/store/apps/details?id=" + Uri.encode(packages[0]) : "https://play.google.com/store/search?q=" + Uri.encode(label + " launcher") + "&c=apps";
            ui.clickable(row, "Find " + label + " in store", () -> openSettings(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))); (isKnown ? known : other).addView(row);
            if (isKnown) knownCount++; else otherCount++;
        }
        // Each heading and panel appears only if its count is above zero, so empty groups add
        // nothing.
        if (knownCount > 0) { ui.add(parent, ui.eyebrow("NOT INSTALLED · PACK COMPATIBILITY"), 24); ui.add(parent, known, 12); }
        if (otherCount > 0) { ui.add(parent, ui.eyebrow("OTHER SUPPLIED COMPATIBILITY NAMES"), 24); ui.add(parent, other, 12); }
    }

    @Override protected void onCreate(Bundle s) { super.onCreate(s); shell("Apply Icon Pack", repository.name()); LinearLayout content = scrolling();
        LinearLayout hero = ui.panel(true); LinearLayout row = ui.row(); LinearLayout text = ui.column(); row.addView(ui.cue(repository.identity(), 96, 84));
        ui.add(text, ui.text(repository.name(), 26, true), 0); ui.add(text, ui.muted("Choose this pack in your launcher's icon settings.", 12), 6);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMarginStart(ui.dp(12)); row.addView(text, p); hero.addView(row);
        // This action opens the system home settings, where the user picks the default launcher.
        ui.add(hero, ui.muted("SELECT A LAUNCHER BELOW", 10), 12); TextView defaultSettings = ui.action("CHANGE DEFAULT LAUNCHER →", false, () -> openSettings(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS))); defaultSettings.setTag("change_default_launcher"); ui.add(hero, defaultSettings, 12); ui.add(content, hero, 0);
        TextView count = ui.eyebrow("ON THIS DEVICE"); count.setTag("launcher_count"); ui.add(content, count, 22); LinearLayout launchers = ui.column(); launchers.setTag("installed_launchers"); ui.add(content, launchers, 10);
        // Launcher discovery runs off the UI thread; results are applied on the UI thread.
        launchers.addView(ui.muted("Checking installed launchers…", 12)); new Thread(() -> { List<ResolveInfo> apps = LauncherApply.installed(this); runOnUiThread(() -> { if (isDestroyed()) return; launchers.removeAllViews(); count.setText("ON THIS DEVICE · " + apps.size());
            // The count reads, for example, "ON THIS DEVICE · 3". The set of discovered packages
            // goes to compatibility so that listed launchers are not offered again in the store
            // sections.
            Set<String> installed = new HashSet<>(); for (ResolveInfo app : apps) { installed.add(app.activityInfo.packageName); installedCard(launchers, app); } if (apps.isEmpty()) ui.add(launchers, ui.muted("No launcher apps detected.", 12), 0); compatibility(content, installed); }); }, "launcher-discovery").start(); }
}
