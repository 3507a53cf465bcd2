/*
 * Runs MainActivity under Robolectric and checks two discovery routes: the watch-face grid with
 * the stub feed server running and stopped, and the products grid with its search box. Each test
 * opens a route through activity.show, reads the grid's items as JSON objects through names, and
 * checks the visible texts that Host collects. The failing-catalog test stops the JVM-wide stub
 * server and restarts it in a finally block, so tests that run later still find it up.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Reads the "name" field of each adapter item of the first visible GridView, in adapter order.
     * The route must show a grid whose items are JSONObjects; with no grid visible, first returns
     * null and this throws.
     */
    private static List<String> names(MainActivity activity) {
        GridView grid = Host.first(activity.root, GridView.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((JSONObject) grid.getAdapter().getItem(i)).optString("name"));
        return names;
    }

    @Test public void watchFacesShowTheRemoteCatalogAfterRefresh() {
        Host.stubUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("watch");
        // The remote catalog arrives asynchronously, so the main looper is pumped until the grid
        // shows the catalog's faces in place of the first list.
        Host.await(() -> names(activity).equals(List.of("Tide", "Ember")));
        assertFalse(Host.texts(activity.root).contains("Retry Watch Faces"));
        // Position 0 is Tide, so this opens Tide's preview dialog.
        Host.first(activity.root, GridView.class).performItemClick(null, 0, 0);
        Dialog preview = ShadowDialog.getLatestDialog();
        View content = preview.getWindow().getDecorView();
        assertTrue(Host.texts(content).containsAll(List.of("Tide", "Tide times around the dial.")));
        Host.click(content, "View on Google Play");
        // shadowOf(activity) records the started intent instead of launching it, so its data URI
        // can be read back.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.watch.tide",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void watchFacesKeepTheBundledOnesWhenTheCatalogFails() {
        Host.stubDown();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.show("watch");
            // Checked right after show, before the failed refresh is processed, so the bundled
            // faces are what is shown first.
            assertEquals(List.of("Orbit", "Pulse"), names(activity));
            Host.await(() -> Host.texts(activity.root).contains("Couldn’t refresh. Showing the bundled collection."));
            assertTrue(Host.texts(activity.root).contains("Retry Watch Faces"));
            // A failed refresh must leave the bundled list in place.
            assertEquals(List.of("Orbit", "Pulse"), names(activity));
        } finally {
            // Restarts the server even when an assertion fails.
            Host.stubUp();
        }
    }

    @Test public void productsListOtherPacksAndSearch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("products");
        assertEquals(List.of("Paper Fold Icons", "Neon Line Icons"), names(activity));
        assertTrue(Host.texts(activity.root).contains("2 products"));
        // The test asserts straight after setText with no looper pump, so the filter must apply
        // synchronously, and the label switches to the singular "1 product".
        Host.first(activity.root, EditText.class).setText("neon");
        assertEquals(List.of("Neon Line Icons"), names(activity));
        assertTrue(Host.texts(activity.root).contains("1 product"));
    }
}
