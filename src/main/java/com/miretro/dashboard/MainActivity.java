/*
 * Hosts every dashboard screen in one activity, using a string route that show() turns into a
 * freshly built page after tearing down whatever the previous route left behind. The route, home
 * scroll offset, widget index, privacy back-route and a pending wallpaper export URL go into the
 * saved-instance bundle, so the same screen is rebuilt after recreation. The home, discovery, icon
 * library and wallpaper screens hold live resources, so they are kept in fields and closed on
 * navigation or destroy. Other routes are plain pages built from the pack configuration. A
 * wallpaper export runs in two steps: saveWallpaper() opens a document picker, and
 * onActivityResult() copies the remote image into the chosen document on the worker.
 */
package com.miretro.dashboard;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.dashboard.data.LauncherApply;
import com.miretro.dashboard.data.RemoteMedia;
import com.miretro.dashboard.data.RequestDraft;
import com.miretro.dashboard.updates.UpdateActivity;
import com.miretro.dashboard.updates.UpdateNotifications;
import com.miretro.dashboard.widgets.WidgetBatteryUpdates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends DashboardActivity {
    /**
     * Non-null only while the home route is showing; show() stops and clears it before building
     * any other screen.
     */
    private Home home;
    /**
     * Set only for the "watch" and "products" routes and always closed by the next show() call,
     * even when the same route is shown again.
     */
    private Discovery discovery;
    /**
     * Kept across show("icons") calls so the library's own navigation state survives a rebuild;
     * closed and cleared for any other route.
     */
    private IconLibrary library;
    private Wallpapers wallpapers;

    /**
     * Current route key, saved as "screen"; an unrecognised value falls through to the home screen
     * in show().
     */
    private String route = "home";
    /**
     * Home scroll offset captured when home is torn down and reapplied when it is rebuilt.
     */
    private int homePosition;
    private int widgetIndex;
    /**
     * The live privacy WebView, also used by its client to ignore errors from a WebView that has
     * already been replaced.
     */
    private WebView privacyPage;
    /**
     * Route the privacy page returns to, so Back and the header lead to whichever screen opened
     * it.
     */
    private String privacyBack = "home";
    /**
     * Mirrors onResume/onPause so home only starts, and prompts only appear, while the activity is
     * in the foreground.
     */
    private boolean resumed;
    /**
     * Image URL of a wallpaper waiting for the document picker result; saved in the bundle so it
     * survives recreation while the picker is open.
     */
    private String wallpaperExport = "";
    /**
     * Guards against stacking a second launcher promotion while one is still on screen.
     */
    private boolean promotionShowing;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            route = savedInstanceState.getString("screen", "home");
            homePosition = savedInstanceState.getInt("homePosition");
            widgetIndex = savedInstanceState.getInt("widgetIndex");
            privacyBack = savedInstanceState.getString("privacyBack", "home");
            wallpaperExport = savedInstanceState.getString("wallpaperExport", "");
            // The library is created and restored before show() so that show("icons") reuses it
            // instead of building a fresh one and losing the restored state.
            if ("icons".equals(route)) {
                library = new IconLibrary(this, () -> show("home"), null);
                library.restore(savedInstanceState);
            }
        }
        show(route);
    }

    @Override protected void onResume() {
        super.onResume();
        // Widgets are refreshed on every return to the foreground, not only when the home screen
        // is showing.
        WidgetBatteryUpdates.refreshNow(this);
        resumed = true;
        if (home != null) {
            home.start();
            // Runs on each resume, so the promotion or update check is reconsidered every time the
            // user comes back to home.
            activateHome();
        }
    }

    @Override protected void onPause() {
        resumed = false;
        if (home != null) home.stop();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("screen", route);
        outState.putInt("widgetIndex", widgetIndex);
        // Home holds the live scroll offset while it exists; otherwise the value last captured by
        // show() is saved.
        outState.putInt("homePosition", home == null ? homePosition : home.scrollPosition());
        outState.putString("privacyBack", privacyBack);
        outState.putString("wallpaperExport", wallpaperExport);
        if (library != null) library.save(outState);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Lets home re-read whatever it shows when focus returns, for example after a dialog or
        // another app closes.
        if (home != null) home.update();
    }

    @Override public void onBackPressed() {
        // Screens with inner navigation consume Back first; only when they decline does the
        // route-level fallback below apply.
        if (discovery != null && discovery.back()) return;
        // While the route is "icons", show() has always created the library, so it is non-null
        // here.
        if ("icons".equals(route) && library.back()) return;
        if ("wallpapers".equals(route) && wallpapers.back()) return;
        if ("home".equals(route)) {
            super.onBackPressed();
        } else if ("widget-detail".equals(route)) {
            show("widgets");
        } else if ("licenses".equals(route)) {
            show("about");
        } else if ("privacy".equals(route)) {
            show(privacyBack);
        } else {
            show("home");
        }
    }

    /**
     * Tears down the previous screen, records the new route, then builds it. The icon route skips
     * base(), so the library draws its own layout.
     */
    void show(String next) {
        // Runs first so the WebView is destroyed before base() replaces the root content.
        closePrivacyPage();
        if (home != null) {
            homePosition = home.scrollPosition();
            home.stop();
            home = null;
        }
        // Wallpapers and the library survive only a re-show of their own route. Discovery and home
        // are always rebuilt.
        if (!"wallpapers".equals(next) && wallpapers != null) {
            wallpapers.close();
            wallpapers = null;
        }
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        if (!"icons".equals(next) && library != null) {
            library.close();
            library = null;
        }
        route = next;
        if ("icons".equals(route)) {
            if (library == null) library = new IconLibrary(this, () -> show("home"), null);
            library.show();
            return;
        }
        // Resets the shared root layout before a route appends its views.
        base();
        switch (route) {
            case "about": about(false); break;
            case "settings": about(true); break;
            case "apply": apply(); break;
            case "licenses": licenses(); break;
            case "privacy": showPrivacy(); break;
            case "requests": new Requests(this).show(); break;
            case "releases": new ReleaseNotes(this).show(); break;
            case "wallpapers":
                wallpapers = new Wallpapers(this);
                wallpapers.show();
                break;
            case "widgets": new Widgets(this).show(); break;
            case "widget-detail": new Widgets(this).detail(widgetIndex); break;
            case "watch":
            case "products":
                discovery = new Discovery(this, "watch".equals(route));
                discovery.open();
                break;
            // Covers "home" and any unknown route, so a bad saved route still lands on home.
            default:
                home = new Home(this);
                home.restoreScroll(homePosition);
                // When called before onResume, as in onCreate, home is only built here; onResume
                // then starts it and activates prompts.
                if (resumed) {
                    home.start();
                    // Posted so the promotion or update prompt appears after the new home layout
                    // is attached. The guard rechecks state because the user may have left in the
                    // meantime.
                    root.post(() -> {
                        if (resumed && home != null && !isFinishing()) activateHome();
                    });
                }
        }
    }

    /**
     * Shows the launcher promotion if it applies, and runs the update activation either when that
     * promotion finishes or at once when none is shown.
     */
    private void activateHome() {
        if (promotionShowing) return;
        Runnable showUpdate = () -> {
            // The flag is cleared before the check, so a later resume can try again even if this
            // callback ran while paused.
            promotionShowing = false;
            if (resumed && !isFinishing() && !isDestroyed()) {
                UpdateNotifications.activate(this);
            }
        };
        // LauncherPromotion.show reports whether it displayed anything; when it did, it owns the
        // callback that later clears the flag.
        promotionShowing = LauncherPromotion.show(this, showUpdate);
        if (!promotionShowing) showUpdate.run();
    }

    /**
     * Builds the apply page with two lists. Installed launchers get a status that depends on
     * whether a direct apply intent resolves. Launchers from the pack's reference list appear only
     * when none of their package ids is installed.
     */
    private void apply() {
        LinearLayout content = page("Apply icon pack", () -> show("home"));
        LinearLayout header = vertical();
        header.setBackground(surface(22, true));
        header.setPadding(dp(14), dp(14), dp(14), dp(12));
        LinearLayout identity = horizontal();
        identity.addView(art(pack.value("identity")), new LinearLayout.LayoutParams(dp(58), dp(58)));
        TextView packName = label(pack.value("name"), 22);
        packName.setPaddingRelative(dp(12), 0, 0, 0);
        identity.addView(packName, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(identity);
        spacer(header, 8);
        note(header, "Select a launcher to see its setup options. Icon support depends on the launcher and version.");
        header.addView(button("Default launcher settings", () ->
            Navigator.launch(this, new Intent(Settings.ACTION_HOME_SETTINGS))));
        content.addView(header);

        PackageManager manager = getPackageManager();
        Set<String> installed = new HashSet<>();
        section(content, "Installed launchers");
        for (ResolveInfo info : LauncherApply.installed(this)) {
            String id = info.activityInfo.packageName;
            String name = info.loadLabel(manager).toString();
            // The direct intent targets the launcher package and carries this app's package name;
            // an entry is marked "Apply route available" only when that intent resolves.
            Intent directIntent = LauncherApply.directIntent(id, getPackageName());
            boolean direct = LauncherApply.available(this, directIntent);
            ImageView icon = art("");
            icon.setImageDrawable(info.loadIcon(manager));
            LinearLayout entry = applyEntry(name, direct ? "Apply route available" : "Manual setup",
                    direct ? "accent" : "muted", icon);
            // An installed launcher always passes its activity name, so launcherHelp offers either
            // the direct route or the App info and Open launcher buttons, never the Play Store.
            action(entry, () -> launcherHelp(id, name, direct ? directIntent : null,
                info.activityInfo.name), 18);
            content.addView(entry);
            spacer(content, 8);
            installed.add(id);
        }
        if (installed.isEmpty()) {
            note(content, "No installed launcher was detected.");
        }
        LinearLayout references = settingsGroup(content, "Launcher reference");
        JSONArray launchers = pack.list("launchers");
        for (int index = 0; index < launchers.length(); index++) {
            JSONObject launcher = launchers.optJSONObject(index);
            String name = launcher.optString("name");
            // One reference entry may list several package ids; it is skipped when any of them
            // matches an installed launcher.
            String[] ids = LauncherApply.packages(launcher.optString("id"));
            if (Arrays.stream(ids).anyMatch(installed::contains)) continue;
            // With no ids, the empty package name makes launcherHelp show generic instructions and
            // a Play Store search instead of a details page.
            String packageId = ids.length == 0 ? "" : ids[0];
            cardRow(references, applyEntry(name, "", "muted", null), name, 14,
                () -> launcherHelp(packageId, name, null, null));
        }
    }

    /**
     * Builds one launcher row; the optional icon adds start padding to the text, and a blank
     * status hides the second line.
     */
    private LinearLayout applyEntry(String name, String status, String statusRole, ImageView icon) {
        LinearLayout entry = horizontal();
        entry.setMinimumHeight(dp(52));
        entry.setPaddingRelative(dp(13), dp(9), dp(13), dp(9));
        LinearLayout text = vertical();
        // The text views are hidden from accessibility because the row's combined content
        // description set below already reads them.
        text.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        );
        if (icon != null) {
            entry.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
            text.setPaddingRelative(dp(12), 0, 0, 0);
        }
        text.addView(label(name, 17));
        if (!status.isEmpty()) text.addView(text(status, 13, statusRole));
        entry.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = text("›", 22, "muted");
        chevron.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        entry.addView(chevron);
        // For example, name "Example" with status "Manual setup" is announced as "Example, Manual
        // setup"; a blank status gives just the name.
        entry.setContentDescription(status.isEmpty() ? name : name + ", " + status);
        return entry;
    }

    /**
     * Appends a clickable row to a card group, adding a divider only when the group already has a
     * child, so the first row has none.
     */
    private void cardRow(LinearLayout parent, LinearLayout row, String description,
                         int dividerStartDp, Runnable action) {
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(pack.color("edge"));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
            // The divider start inset lines up with the row's text. Settings rows pass 58: 12
            // start padding, a 34 dp icon and 12 label padding.
            dividerParams.setMarginStart(dp(dividerStartDp));
            dividerParams.setMarginEnd(dp(13));
            parent.addView(divider, dividerParams);
        }
        // The opaque mask limits the ripple to the row's bounds; only the mask's alpha matters,
        // not its colour.
        row.setForeground(new RippleDrawable(rippleColor(), null, new ColorDrawable(0xffffffff)));
        row.setContentDescription(description);
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Chooses the dialog buttons in order of preference: a resolvable direct intent, then the
     * installed launcher's own screens, then a Play Store link for launchers that are not
     * installed.
     */
    private void launcherHelp(String packageName, String name,
                              Intent directIntent, String activityName) {
        String instructions = packageName.isEmpty()
            ? "Check " + name + " appearance settings for an icon-pack selector. "
            + "This launcher has not been verified with the prototype."
            : LauncherApply.manual(packageName, name, pack.value("prototypeLabel"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(name).setMessage(instructions)
            .setNegativeButton("Close", null);
        if (directIntent != null) {
            builder.setPositiveButton("Open apply route", (dialog, which) -> {
                if (Navigator.launch(this, directIntent)) {
                    // Feedback appears only when Navigator.launch reports success. Whether the
                    // icons actually changed is up to the launcher.
                    feedback("Launcher opened. Check the launcher to confirm the result.");
                }
            });
        } else if (activityName != null) {
            builder.setNeutralButton("App info", (dialog, which) ->
                Navigator.launch(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))));
            builder.setPositiveButton("Open launcher", (dialog, which) ->
                Navigator.launch(this, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME).setClassName(packageName, activityName)));
        } else {
            // An empty package name means no id is known, so the link becomes a search for "<name>
            // launcher" instead of an app page.
            String store = packageName.isEmpty()
                ? "https://play.google.com/store/search?q=" + Uri.encode(name + " launcher") + "&c=apps"
                : "https://play.google.com/store/apps/details?id=" + Uri.encode(packageName);
            builder.setPositiveButton("View in Google Play", (dialog, which) -> Navigator.web(this, store));
        }
        builder.show();
    }

    private void licenses() {
        LinearLayout content = page("Licenses & credits", () -> show("about"));
        note(content, "Built with the Android SDK, AndroidX libraries, and Google Play In-App Updates.");
        note(content, "Pack artwork and catalog artwork supplied by " + pack.value("publisher") + ".");
        note(content, "Launcher and media helpers adapted from the independent Brightfold "
            + "Icon Pack Factory implementation.");
    }

    /**
     * Every page sets the header with its back action before getting the scroll container that its
     * content goes into.
     */
    LinearLayout page(String title, Runnable back) {
        header(title, back);
        return scroll();
    }

    /**
     * Secondary explanatory text with a little extra bottom padding so notes stack apart.
     */
    void note(LinearLayout parent, String message) {
        TextView text = text(message, 15, "muted");
        text.setPadding(dp(2), dp(4), dp(2), dp(9));
        parent.addView(text);
    }

    /**
     * Full-width button followed by a 7 dp gap; also the fallback look for settings actions on the
     * About page.
     */
    void row(LinearLayout parent, String label, Runnable action) {
        parent.addView(button(label, action), new LinearLayout.LayoutParams(-1, -2));
        spacer(parent, 7);
    }

    // ---------- ABOUT / SETTINGS section ----------

    private void about(boolean settings) {
        // Passed on to connect() so the privacy page returns to whichever of the two pages opened
        // it.
        String source = settings ? "settings" : "about";
        LinearLayout content = page(settings ? "Settings" : "About", () -> show("home"));
        LinearLayout identity = horizontal();
        identity.addView(art(pack.value("identity")), new LinearLayout.LayoutParams(dp(66), dp(66)));
        LinearLayout text = vertical();
        text.setPadding(dp(12), 0, 0, 0);
        text.addView(label(pack.value("name"), 23));
        text.addView(text("Brightfold Dashboard · " + pack.value("versionName") + " (" +
                pack.config.optInt("versionCode") + ")", 15, "muted"));
        identity.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (settings) {
            LinearLayout header = vertical();
            header.setBackground(surface(22, true));
            header.setPadding(dp(15), dp(14), dp(15), dp(6));
            header.addView(identity);
            spacer(header, 7);
            note(header, "Dynamic calendar artwork is included. Date changes and masking depend on launcher support.");
            content.addView(header);
            appearance(content);
            deviceSettings(settingsGroup(content, "On this device"), true);
            connect(settingsGroup(content, "CONNECT"), source, true);
            settingsAction(settingsGroup(content, "Pack information"), true, "About",
                () -> show("about"));
        } else {
            content.addView(identity);
            note(content, "Dynamic calendar artwork is included. Date changes and masking depend on launcher support.");
            section(content, "CONNECT");
            connect(content, source, false);
            section(content, "On this device");
            deviceSettings(content, false);
            row(content, "Licenses & credits", () -> show("licenses"));
        }
    }

    /**
     * Shows the current appearance as a button that opens a single-choice dialog over every
     * DashboardAppearance value.
     */
    private void appearance(LinearLayout parent) {
        DashboardAppearance current = DashboardAppearance.current(this);
        String heading = getString(R.string.appearance);
        section(parent, heading);
        TextView button = button(getString(current.label), () -> {
            DashboardAppearance[] values = DashboardAppearance.values();
            String[] labels = new String[values.length];
            for (int index = 0; index < values.length; index++) {
                labels[index] = getString(values[index].label);
            }
            new AlertDialog.Builder(this).setTitle(heading)
                .setSingleChoiceItems(labels, current.ordinal(), (dialog, which) -> {
                    dialog.dismiss();
                    DashboardAppearance selected = values[which];
                    // Picking the current value only closes the dialog, which avoids a needless
                    // recreate.
                    if (selected == current) return;
                    selected.save(this);
                    // Recreating the activity applies the new theme; the saved-instance bundle
                    // brings the user back to the settings route.
                    recreate();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        });
        button.setContentDescription(heading + ", " + getString(current.label));
        parent.addView(button);
    }

    @Override boolean lightAppearance() {
        return DashboardAppearance.current(this).isLight(this);
    }

    /**
     * Adds one action per entry in the pack's links object, then always appends Contact and
     * Privacy Policy after them.
     */
    private void connect(LinearLayout parent, String source, boolean settings) {
        JSONObject links = pack.config.optJSONObject("links");
        Iterator<String> keys = links.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            String value = links.optString(name);
            // In a private preview build, Rate / review and Share show an explanatory dialog
            // instead of opening any link.
            if (pack.config.optBoolean("privatePreview") &&
                    ("Rate / review".equals(name) || "Share".equals(name))) {
                settingsAction(parent, settings, name, () -> new AlertDialog.Builder(this)
                        .setTitle(name)
                        .setMessage("This is a private test build. A public listing is unavailable.")
                        .setPositiveButton("Close", null)
                        .show());
                continue;
            }
            // A mailto value is handed to an email app through ACTION_SENDTO instead of the
            // browser.
            if ("mailto".equalsIgnoreCase(Uri.parse(value).getScheme())) {
                settingsAction(parent, settings, name,
                    () -> Navigator.launch(this, new Intent(Intent.ACTION_SENDTO, Uri.parse(value))));
            } else if ("Share".equals(name)) {
                // For Share, the link value is used as the text to share through a chooser, not as
                // an address to open.
                settingsAction(parent, settings, name, () -> Navigator.launch(this,
                        Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, value), "Share")));
            } else {
                settingsAction(parent, settings, name, () -> Navigator.web(this, value));
            }
        }
        settingsAction(parent, settings, "Contact", this::contact);
        settingsAction(parent, settings, "Privacy Policy", () -> privacy(source));
    }

    private void deviceSettings(LinearLayout parent, boolean settings) {
        settingsAction(parent, settings, "Check for Google Play updates", () ->
            startActivity(new Intent(this, UpdateActivity.class)));
        settingsAction(parent, settings, "Icon requests", () -> show("requests"));
        settingsAction(parent, settings, "Clear request draft", () ->
            new AlertDialog.Builder(this).setTitle("Clear request draft?")
                .setMessage("Remove the apps selected on this device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, which) -> {
                    // Clears only the locally stored app selection and then confirms with a
                    // message.
                    new RequestDraft(this).clear();
                    feedback("Request draft cleared.");
                })
                .show());
    }

    /**
     * On the About page this falls back to a plain button row. On the settings page it builds an
     * icon row whose artwork is looked up by the same name in settingsArtwork.
     */
    private void settingsAction(LinearLayout parent, boolean settings, String name, Runnable action) {
        if (!settings) {
            row(parent, name, action);
            return;
        }
        LinearLayout row = horizontal();
        row.setMinimumHeight(dp(56));
        row.setPaddingRelative(dp(12), dp(8), dp(13), dp(8));
        row.addView(art(pack.config.optJSONObject("settingsArtwork").optString(name)),
            new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView label = label(name, 16);
        label.setPaddingRelative(dp(12), 0, dp(8), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = text("›", 22, "muted");
        chevron.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        row.addView(chevron);
        // Hidden because cardRow sets the row's content description to the same name, which would
        // otherwise be read twice.
        label.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        cardRow(parent, row, name, 58, action);
    }

    private LinearLayout settingsGroup(LinearLayout parent, String label) {
        section(parent, label);
        LinearLayout group = vertical();
        group.setBackground(surface(20, false));
        // Clipping to the rounded background keeps the row ripples and dividers inside the card's
        // corners.
        group.setClipToOutline(true);
        parent.addView(group);
        return group;
    }

    /**
     * Builds the privacy page directly in root below the header. When the configured URL fails
     * Navigator.safeUrl, only a note is shown and no WebView is created.
     */
    private void showPrivacy() {
        header("Privacy Policy", () -> show(privacyBack));
        String privacyUrl = pack.value("privacy");
        if (!Navigator.safeUrl(privacyUrl)) {
            note(root, "The Privacy Policy link is unavailable.");
            return;
        }
        WebView webView = new WebView(this);
        privacyPage = webView;
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                String requested = request.getUrl().toString();
                // Only the exact configured URL loads inside the WebView; anything else is blocked
                // here.
                if (privacyUrl.equals(requested)) return false;
                // A link the user tapped in the main frame that passes the URL check opens in the
                // external browser; redirects and subframe loads are simply dropped.
                if (request.isForMainFrame() && request.hasGesture()
                        && Navigator.safeUrl(requested)) {
                    Navigator.web(MainActivity.this, requested);
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                 WebResourceError error) {
                // Subresource failures are ignored; only a failed page load replaces the content
                // with the error message.
                if (request.isForMainFrame()) showError(view);
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                     WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) showError(view);
            }
            private void showError(WebView view) {
                // Both error callbacks can fire for one load, and a replaced WebView can still
                // report late; the visibility and identity check adds the error note only once,
                // for the current page.
                if (privacyPage != view || view.getVisibility() != View.VISIBLE) return;
                view.setVisibility(View.GONE);
                note(root, "Couldn't load the Privacy Policy. Check your connection and try again.");
                // Retry rebuilds the route; privacyBack is unchanged, so Back still returns to the
                // original page.
                row(root, "Retry", () -> show("privacy"));
            }
        });
        // Zero height with weight 1 lets the WebView fill the space left above the "Open in
        // browser" row.
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        row(root, "Open in browser", () -> Navigator.web(this, privacyUrl));
        webView.loadUrl(privacyUrl);
    }

    /**
     * Removes and destroys the WebView so it does not outlive its page; called by show() and
     * onDestroy().
     */
    private void closePrivacyPage() {
        if (privacyPage == null) return;
        root.removeView(privacyPage);
        privacyPage.destroy();
        privacyPage = null;
    }

    /**
     * Entry point for other screens: records where to return before switching to the privacy
     * route.
     */
    void privacy(String backRoute) {
        privacyBack = backRoute;
        show("privacy");
    }

    void contact() {
        // An empty email value means no contact was configured, so the user gets a message instead
        // of a dialog.
        String email = pack.value("email");
        if (email.isEmpty()) {
            feedback("A support email has not been configured.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("Contact").setMessage(email)
            .setNegativeButton("Close", null)
            .setPositiveButton("Open email app", (dialog, which) ->
                Navigator.launch(this, new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", email, null))))
            .show();
    }

    void section(LinearLayout parent, String label) {
        spacer(parent, 16);
        parent.addView(label(label, 19));
        spacer(parent, 8);
    }

    /**
     * The index is stored in a field, and saved, so the detail screen can be rebuilt after Back
     * from a sub-page or after recreation.
     */
    void openWidget(int index) {
        widgetIndex = index;
        show("widget-detail");
    }

    /**
     * Starts a wallpaper export by asking the user where to save. The copy itself happens in
     * onActivityResult using the stored URL.
     */
    void saveWallpaper(JSONObject row, File source) {
        wallpaperExport = row.optString("imageUrl");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded to learn the image type; no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        // An unreadable or unrecognised file falls back to image/png, and any unlisted type gets a
        // .png extension.
        String mimeType = options.outMimeType == null ? "image/png" : options.outMimeType;
        String extension = switch (mimeType) {
            case "image/jpeg" -> ".jpg";
            case "image/webp" -> ".webp";
            case "image/gif" -> ".gif";
            case "image/avif" -> ".avif";
            default -> ".png";
        };
        // Characters other than letters, digits, space, underscore and hyphen become underscores;
        // for example, "Dusk: Blue/2" becomes "Dusk_ Blue_2".
        String name = row.optString("title", "Wallpaper").replaceAll("[^\\p{L}\\p{N} _-]", "_");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, name + extension);
        try {
            // Request code 8 is the one onActivityResult checks for.
            startActivityForResult(intent, 8);
        } catch (ActivityNotFoundException exception) {
            // The pending URL is cleared so a later unrelated result cannot reuse it.
            wallpaperExport = "";
            feedback("No document picker is available.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 8) return;
        String sourceUrl = wallpaperExport;
        // Cleared before validation, so a cancelled or invalid result still discards the pending
        // export.
        wallpaperExport = "";
        if (result != RESULT_OK || data == null || data.getData() == null
                || !Navigator.safeUrl(sourceUrl)) return;
        Uri destination = data.getData();
        // The network read and file write run on the worker so the UI thread does not block;
        // results come back through runOnUiThread.
        worker.execute(() -> {
            try (InputStream input = RemoteMedia.open(this, sourceUrl);
                 OutputStream output = getContentResolver().openOutputStream(destination)) {
                // A null stream is turned into an exception so it shares the single failure path
                // below.
                if (output == null) throw new IOException("Document is unavailable");
                // Copies in 32 KiB chunks until the input reports end of stream with -1.
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    // The activity may have been destroyed during the copy, so feedback is skipped
                    // in that case.
                    if (!isDestroyed()) feedback("Couldn’t save the wallpaper.");
                });
                return;
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) feedback("Wallpaper saved.");
            });
        });
    }

    /**
     * Releases every screen that holds resources, because show() is not called again once the
     * activity is finishing.
     */
    @Override protected void onDestroy() {
        closePrivacyPage();
        if (library != null) library.close();
        if (wallpapers != null) wallpapers.close();
        if (discovery != null) discovery.close();
        super.onDestroy();
    }
}
