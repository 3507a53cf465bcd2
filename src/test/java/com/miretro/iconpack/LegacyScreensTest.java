/*
 * Robolectric walk through the older iconpack screens: collections of icons and widgets, catalogs,
 * detail pages, wallpapers, applying, icon requests, about and the changelog. Screens are started
 * from explicit intents built by open. Each follow-on screen is built from the intent the previous
 * screen started, read off the activity shadow. Several flows depend on the stub server that Host
 * switches with stubUp and stubDown, so the offline case restores it in a finally block. Grids are
 * read through their adapters, whose items are JSON objects with a "title".
 */
package com.miretro.iconpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.miretro.dashboard.Host;
import com.miretro.iconpack.data.RequestDraft;
import com.miretro.iconpack.widgets.BasicWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    /**
     * Extras are given as alternating key and value strings, for example open(X, "destination",
     * "ICONS"); an odd count would index past the end of the array.
     */
    private static Activity open(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The collection screen of a pack that lists no other packs and promotes none. */
    public static class NoOtherPacks extends CollectionActivity {
        /**
         * Ignores the fallback and always lands on the icon-pack catalog, after removing the
         * pack's "iconPacks" and "promotions" entries so the catalog has nothing to list.
         */
        @Override protected Destination destination(Destination fallback) {
            repository.pack.remove("iconPacks");
            repository.pack.remove("promotions");
            return Destination.ICON_PACKS;
        }
    }

    /**
     * The decor view is the root of the activity window, so tag and text lookups search all of its
     * content.
     */
    private static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    private static List<String> titles(Activity activity, String tag) {
        GridView grid = screen(activity).findViewWithTag(tag);
        List<String> titles = new ArrayList<>();
        // optString yields an empty string for an item without a title, so such an item shows up
        // as "".
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((JSONObject) grid.getAdapter().getItem(i)).optString("title"));
        return titles;
    }

    @Test public void iconCollectionSearchesFiltersKeepsFavouritesAndOpensDetail() {
        Activity icons = open(CollectionActivity.class, "destination", "ICONS");
        View view = screen(icons);
        // The header counts the four supplied icons.
        assertTrue(Host.texts(view).contains("4 ICONS · SUPPLIED COLLECTION"));
        ((EditText) view.findViewWithTag("collection_search")).setText("ch");
        // "ch" matches these titles, listed in adapter order: Chrome, Chat, Chess.
        assertEquals(List.of("Chrome", "Chat", "Chess"), titles(icons, "collection_grid"));
        // The Games category narrows the search that is still active down to Chess alone.
        view.findViewWithTag("category_Games").performClick();
        assertEquals(List.of("Chess"), titles(icons, "collection_grid"));
        ((EditText) view.findViewWithTag("collection_search")).setText("");
        // After the search is cleared the grid is rebuilt, so the test waits until the favourite
        // toggle for chess exists before clicking it.
        Host.await(() -> view.findViewWithTag("favorite_chess") != null);
        view.findViewWithTag("favorite_chess").performClick();
        view.findViewWithTag("category_favorites").performClick();
        assertEquals(List.of("Chess"), titles(icons, "collection_grid"));
        ((GridView) view.findViewWithTag("collection_grid")).performItemClick(null, 0, 0);
        Intent detail = shadowOf(icons).getNextStartedActivity();
        assertEquals("chess", detail.getStringExtra("item_id"));

        Activity chess = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        // The detail page names the parent pack and says that launcher coverage is unverified.
        assertTrue(Host.texts(screen(chess)).contains("Part of Night Glass Icons. Launcher coverage has not been verified."));
        Host.click(screen(chess), "APPLY THIS PACK →");
        assertEquals(ApplyActivity.class.getName(), shadowOf(chess).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void widgetCollectionShowsLivePreviewsAndPins() {
        Activity widgets = open(CollectionActivity.class, "destination", "WIDGETS");
        GridView grid = screen(widgets).findViewWithTag("collection_grid");
        assertEquals(List.of("Clock", "Battery", "Weather"), titles(widgets, "collection_grid"));
        // Position 1, Battery, is built as a live widget view tagged "live_widget".
        assertEquals("live_widget", grid.getAdapter().getView(1, null, grid).getTag());
        assertNull(screen(widgets).findViewWithTag("extra_widgets"));
        // Weather, at position 2, opens WeatherActivity instead of a detail page; Clock, at
        // position 0, then starts a detail page, which is used below.
        grid.performItemClick(null, 2, 2);
        assertEquals(WeatherActivity.class.getName(), shadowOf(widgets).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 0, 0);

        // Pin support is switched on before the detail's pin button is clicked, so the request
        // yields exactly one Clock widget.
        shadowOf(AppWidgetManager.getInstance(widgets)).setRequestPinAppWidgetSupported(true);
        Activity clock = Robolectric.buildActivity(DetailActivity.class, shadowOf(widgets).getNextStartedActivity()).setup().get();
        assertTrue(Host.texts(screen(clock)).contains("Functional Android widget · clock"));
        assertNotNull(screen(clock).findViewById(com.miretro.dashboard.R.id.widget_clock));
        screen(clock).findViewWithTag("widget_pin").performClick();
        assertEquals(1, AppWidgetManager.getInstance(clock).getAppWidgetIds(new ComponentName(clock, BasicWidgetProvider.Clock.class)).length);
    }

    @Test public void watchFacesAndIconPacksOfferTheCatalogs() {
        // With the stub down, the watch-face screen falls back to its offline collection (Orbit,
        // Pulse) and shows a retry label; the finally block brings the stub back even when an
        // assertion fails.
        Host.stubDown();
        try {
            Activity offline = open(DiscoveryActivity.class, "destination", "WATCH_FACES");
            Host.await(() -> Host.find(screen(offline), "OFFLINE COLLECTION · RETRY →") != null);
            assertEquals(List.of("Orbit", "Pulse"), titles(offline, "collection_grid"));
        } finally {
            Host.stubUp();
        }
        Activity online = open(DiscoveryActivity.class, "destination", "WATCH_FACES");
        // With the stub up, the remote list replaces the offline one, so the test waits for Tide
        // and Ember.
        Host.await(() -> titles(online, "collection_grid").equals(List.of("Tide", "Ember")));

        Activity packs = open(DiscoveryActivity.class, "destination", "ICON_PACKS");
        assertEquals(List.of("Paper Fold Icons", "Neon Line Icons"), titles(packs, "collection_grid"));
        // NoOtherPacks removes the pack lists, which leaves only the empty-state text.
        assertTrue(Host.texts(screen(Robolectric.buildActivity(NoOtherPacks.class).setup().get())).contains("No other packs listed yet"));
        Activity paper = open(DetailActivity.class, "destination", "ICON_PACKS", "item_id", "paper-fold");
        // The external button opens the store listing of the selected pack through a view intent.
        Host.click(screen(paper), "VIEW / GET ↗");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.paperfold",
            shadowOf(paper).getNextStartedActivity().getDataString());
    }

    @Test public void wallpaperDetailSetsDownloadsAndExplainsFailures() throws Exception {
        // Wallpapers load from the stub, and the header reports three of them.
        Host.stubUp();
        Activity wallpapers = open(WallpapersActivity.class);
        Host.await(() -> Host.texts(screen(wallpapers)).contains("3 WALLPAPERS"));
        ((GridView) screen(wallpapers).findViewWithTag("wallpaper_grid")).performItemClick(null, 1, 1);
        Intent intent = shadowOf(wallpapers).getNextStartedActivity();
        Activity harbour = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The dimensions line appears only once the image has loaded.
        Host.await(() -> Host.texts(screen(harbour)).contains("90 × 160 px"));
        screen(harbour).findViewWithTag("wallpaper_apply").performClick();
        // The apply dialog lists the targets; item 2 sets both the home and the lock screen, as
        // the two bitmap checks show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.await(() -> Host.texts(screen(harbour)).contains("Wallpaper set"));
        WallpaperManager manager = WallpaperManager.getInstance(harbour);
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));

        screen(harbour).findViewWithTag("wallpaper_download").performClick();
        // Download starts a document picker titled with the wallpaper name plus ".png";
        // Host.pickDocument answers it and returns the bytes that were written.
        Intent picker = shadowOf(harbour).getNextStartedActivityForResult().intent;
        assertEquals("Harbour.png", picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = Host.pickDocument(harbour, picker);
        Host.await(() -> "Wallpaper saved".equals(ShadowToast.getTextOfLatestToast()));
        // The saved bytes are identical to the stub's image file.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/images/harbour.png")), saved.toByteArray());

        // Copies the Harbour item but points imageUrl at an image the stub does not have, so
        // loading fails and the diagnostics panel shows its message.
        JSONObject missing = new JSONObject(intent.getStringExtra("remote_item")).put("imageUrl", "https://localhost:8443/images/none.png");
        Activity broken = open(DetailActivity.class, "destination", "WALLPAPERS", "remote_item", missing.toString());
        Host.await(() -> screen(broken).findViewWithTag("wallpaper_diagnostics").getVisibility() == View.VISIBLE);
        assertTrue(Host.texts(screen(broken)).contains("Couldn't load the wallpaper. Check your connection and retry."));
    }

    @Test public void applyRequestsAboutAndUpdatesWork() throws Exception {
        // Registers RequestFileProvider under the authority used by the shared URI, with URI
        // grants enabled, so the attached archive can be opened through the content resolver.
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "com.example.iconpack.requestfiles";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(RequestFileProvider.class).create(provider);
        // One home-screen app, one ordinary launcher entry and a mail app give the apply and
        // request screens something to find.
        Host.install("com.teslacoilsw.launcher", "Nova Launcher", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        Host.install("com.example.notes", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Host.installMail();

        Activity apply = open(ApplyActivity.class);
        // The apply screen counts one launcher on the device and offers a store search for its own
        // launcher.
        Host.await(() -> Host.texts(screen(apply)).contains("ON THIS DEVICE · 1"));
        assertTrue(Host.texts(screen(apply)).contains("Find MiRetro Launcher in store"));

        Activity requests = open(RequestsActivity.class);
        // The request list fills asynchronously with a single app, which is then selected.
        Host.await(() -> ((ListView) screen(requests).findViewWithTag("request_apps")).getAdapter().getCount() == 1);
        ((ListView) screen(requests).findViewWithTag("request_apps")).performItemClick(null, 0, 0);
        screen(requests).findViewWithTag("request_review").performClick();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        Host.click(review.getWindow().getDecorView(), "OPEN EMAIL  ↗");
        Host.await(() -> shadowOf(requests).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT; the send
        // intent's stream is the archive URI.
        Intent send = shadowOf(requests).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri archive = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.example.iconpack.requestfiles", archive.getAuthority());
        List<String> entries = new ArrayList<>();
        try (InputStream input = requests.getContentResolver().openInputStream(archive);
             ZipInputStream files = new ZipInputStream(input)) {
            for (java.util.zip.ZipEntry entry; (entry = files.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The zip holds exactly two entries, one of them appfilter.xml; the list of entries serves
        // as the failure message.
        assertTrue(entries.toString(), entries.contains("appfilter.xml") && entries.size() == 2);

        Activity about = open(AboutActivity.class);
        Host.click(screen(about), "website");
        assertEquals("https://localhost:8443/", shadowOf(about).getNextStartedActivity().getDataString());
        Host.click(screen(about), "CLEAR REQUEST DRAFT");
        // Confirms the clear dialog, after which a new RequestDraft for the same context has no
        // entries.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new RequestDraft(about).size());
        Host.click(screen(about), "REQUEST ICONS →");
        assertEquals(RequestsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        Activity updates = open(UpdatesActivity.class);
        // The changelog shows both releases, each with its version, build and release date, plus
        // the newer release's summary and a bullet point.
        assertTrue(Host.texts(screen(updates)).containsAll(List.of("9.1 · Build 92 · 2026-09-01",
            "12 new icons · 3 widgets", "• Faster icon search", "9.0 · Build 90 · 2026-06-01")));
    }
}
