/*
 * Checks wallpapers end to end: the screen listing bundled and feed wallpapers, setting one for
 * the home and lock screens, saving it through the document picker, and falling back to the saved
 * collection when the feed is down. The other tests call the parsers of WallpaperRepository and
 * WatchCatalogRepository and the RemoteFiles download rules against the stub server on
 * localhost:8443. The first test stops the JVM-wide stub server partway through and restarts it in
 * a finally block.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.GridView;

import com.miretro.dashboard.data.RemoteFiles;
import com.miretro.dashboard.data.WallpaperRepository;
import com.miretro.dashboard.data.WatchCatalogRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {
    /**
     * A JSON fragment with valid HTTPS thumbnail and image URLs, spliced into the records that
     * should pass.
     */
    private static final String THUMB = "\"thumbnailUrl\": \"https://localhost:8443/t.png\", \"imageUrl\": \"https://localhost:8443/i.png\"";

    @Test public void bundledAndFeedWallpapersSetSaveAndFallBackToTheCache() throws Exception {
        Host.stubUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("wallpapers");
        // Waits until the feed has loaded and the screen counts all six wallpapers.
        Host.await(() -> Host.texts(activity.root).contains("6 wallpapers"));
        GridView grid = Host.first(activity.root, GridView.class);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((JSONObject) grid.getAdapter().getItem(i)).optString("title"));
        assertEquals(List.of("Dusk", "Dawn", "Aurora", "Harbour", "Glacier", "Dunes"), titles);

        // Position 2 is Aurora. Its detail view loads asynchronously, so the test waits for the
        // set button.
        grid.performItemClick(null, 2, 2);
        Host.await(() -> Host.find(activity.root, "Set as device wallpaper") != null);
        assertTrue(Host.texts(activity.root).contains("By Feed Artist"));
        WallpaperManager wallpapers = WallpaperManager.getInstance(activity);
        // Dialog choice 0 must set the system wallpaper and choice 1 the lock screen, in this
        // order.
        int[] targets = {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK};
        for (int choice = 0; choice < 2; choice++) {
            // Clears old toasts so the wait below matches only this choice's "Wallpaper set.".
            ShadowToast.reset();
            Host.click(activity.root, "Set as device wallpaper");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            Host.await(() -> "Wallpaper set.".equals(ShadowToast.getTextOfLatestToast()));
            assertNotNull(shadowOf(wallpapers).getBitmap(targets[choice]));
        }

        Host.click(activity.root, "Save full-resolution wallpaper");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested file name is the wallpaper's title plus .png.
        assertEquals("Aurora.png", picker.getStringExtra(Intent.EXTRA_TITLE));
        // pickDocument delivers a picked URI backed by an in-memory stream. Its bytes must equal
        // the stub's full-size file.
        ByteArrayOutputStream saved = Host.pickDocument(activity, picker);
        Host.await(() -> "Wallpaper saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/images/aurora.png")), saved.toByteArray());

        // Back leaves the detail view, so the grid's Refresh button is on screen.
        activity.onBackPressed();
        Host.stubDown();
        try {
            Host.click(activity.root, "Refresh wallpapers");
            // With the server stopped, the refresh still shows six wallpapers, now marked as
            // coming from the saved collection.
            Host.await(() -> Host.texts(activity.root).contains("6 wallpapers · Includes saved wallpapers"));
            assertTrue(Host.texts(activity.root).contains("Couldn't refresh. Showing the last saved collection."));
            Host.click(activity.root, "Copy diagnostics");
            String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
            // The copied diagnostics must hold both the connection failure and the cache fallback
            // flag.
            assertTrue(copied, copied.contains("feed.load: IO [ConnectException]"));
            assertTrue(copied, copied.contains("feed.cache: fallback=true"));
        } finally {
            Host.stubUp();
        }
    }

    @Test public void feedRecordsAreValidatedOneByOne() throws JSONException {
        // Each record is checked on its own. A passes. B has an http thumbnail and is dropped. The
        // second "a" repeats an id and is dropped. C lacks a title and is dropped. The first Old
        // record uses the older name/url/thumbUrl fields and is mapped to title, imageUrl and an
        // id keyed from its url. Its copy gets the same id and is dropped, leaving 2 records.
        List<JSONObject> items = WallpaperRepository.parse("[{\"id\": \"a\", \"title\": \"A\", " + THUMB + "},"
            + "{\"id\": \"b\", \"title\": \"B\", \"thumbnailUrl\": \"http://localhost/t.png\"},"
            + "{\"id\": \"a\", \"title\": \"Again\", " + THUMB + "},"
            + "{\"id\": \"c\", " + THUMB + "},"
            + "{\"name\": \"Old\", \"url\": \"https://localhost:8443/o.png\", \"thumbUrl\": \"https://localhost:8443/o.png\"},"
            + "{\"name\": \"Old\", \"url\": \"https://localhost:8443/o.png\", \"thumbUrl\": \"https://localhost:8443/o.png\"}]");
        assertEquals(2, items.size());
        assertEquals("A", items.get(0).optString("title"));
        assertEquals("https://localhost:8443/o.png", items.get(1).optString("imageUrl"));
        assertEquals(RemoteFiles.key("https://localhost:8443/o.png"), items.get(1).optString("id"));
        // An object holding an empty "wallpapers" array is valid and yields no records.
        assertEquals(0, WallpaperRepository.parse("{\"wallpapers\": []}").size());
        // Whole-feed failures: a feed whose only record is invalid, extra data after the array,
        // and an unknown wrapper key.
        for (String broken : new String[]{"[{\"id\": \"b\", \"title\": \"B\"}]", "[] []", "{\"items\": []}"}) {
            try {
                WallpaperRepository.parse(broken);
                fail(broken);
            } catch (JSONException expected) { }
        }
        StringBuilder large = new StringBuilder("[");
        // i runs from 0 to 5000, so 5001 empty objects are built. The size limit is reported
        // before any record is checked.
        for (int i = 0; i <= 5000; i++) large.append(i == 0 ? "" : ",").append("{}");
        try {
            WallpaperRepository.parse(large.append("]").toString());
            fail("5001 records");
        } catch (JSONException expected) {
            assertEquals("Feed exceeds 5000 entries", expected.getMessage());
        }
    }

    @Test public void catalogsAreRejectedWholeAndDownloadsStayHttpsAndBounded() throws Exception {
        String face = "{\"id\": \"x\", \"name\": \"X\", \"image\": \"https://localhost:8443/x.png\"}";
        // The disabled face is skipped, not rejected, even though it repeats id x and has no HTTPS
        // image, so one face is left.
        assertEquals(1, WatchCatalogRepository.parse("{\"schemaVersion\": 1, \"watchFaces\": [" + face
            + ", {\"id\": \"x\", \"name\": \"Hidden\", \"image\": \"x\", \"enabled\": false}]}").size());
        // A wrong schema version, a repeated enabled id or a non-HTTPS image rejects the whole
        // catalog.
        for (String broken : new String[]{"{\"schemaVersion\": 2, \"watchFaces\": []}",
                "{\"schemaVersion\": 1, \"watchFaces\": [" + face + ", " + face + "]}",
                "{\"schemaVersion\": 1, \"watchFaces\": [{\"id\": \"y\", \"name\": \"Y\", \"image\": \"http://localhost/y.png\"}]}"}) {
            try {
                WatchCatalogRepository.parse(broken);
                fail(broken);
            } catch (JSONException expected) { }
        }
        Host.stubUp();
        assertTrue(new String(RemoteFiles.read("https://localhost:8443/watch-faces.json", 4096)).contains("Tide"));
        // A 64-byte limit is smaller than this file, which reads fine with 4096.
        assertIo("This download exceeds the size limit.", () -> RemoteFiles.read("https://localhost:8443/watch-faces.json", 64));
        assertIo("A valid HTTPS address is required.", () -> RemoteFiles.read("http://localhost:8443/watch-faces.json", 4096));
        assertTrue(new String(RemoteFiles.read("https://localhost:8443/catalog.json", 4096)).contains("Tide"));
        // The stub's plain.json fails with the HTTPS message even though it was requested over
        // HTTPS.
        assertIo("A valid HTTPS address is required.", () -> RemoteFiles.read("https://localhost:8443/plain.json", 4096));
        assertIo("Server returned HTTP 404", () -> RemoteFiles.read("https://localhost:8443/missing.json", 4096));
        WatchCatalogRepository catalog = new WatchCatalogRepository(RuntimeEnvironment.getApplication());
        assertTrue(catalog.refresh("https://localhost:8443/watch-faces.json"));
        // The refreshed catalog is cached under its URL, so the empty fallback is not used and two
        // faces come back.
        assertEquals(2, catalog.cached("https://localhost:8443/watch-faces.json", List.of()).size());
        // The wallpaper feed is not a valid catalog, so refresh reports false.
        assertTrue(!catalog.refresh("https://localhost:8443/wallpapers.json"));
    }

    /**
     * Lets the lambdas throw IOException, which Runnable does not allow.
     */
    private interface Download { void run() throws IOException; }

    /**
     * Passes only when the call throws IOException with exactly this message. The AssertionError
     * from fail is not an IOException, so it escapes the catch.
     */
    private static void assertIo(String message, Download download) {
        try {
            download.run();
            fail(message);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
