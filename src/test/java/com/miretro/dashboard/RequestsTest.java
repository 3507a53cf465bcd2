/*
 * Checks the icon-request flow and its two data helpers. The first test installs three launcher
 * apps and a mail app through Host, then selects, filters, reviews, marks and sends apps on the
 * requests route. It checks the saved RequestDraft and the ZIP attached to the mail intent. The
 * other two tests call IconCoverage and RequestArchive.names directly with crafted input: how
 * appfilter entries and calendar prefixes decide coverage, and how app labels turn into drawable
 * names.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.miretro.dashboard.data.IconCoverage;
import com.miretro.dashboard.data.RequestArchive;
import com.miretro.dashboard.data.RequestDraft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Clicks the first list item whose JSON "label" equals the text. It fails the test when the
     * item is absent or filtered out.
     */
    private static void select(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("label").equals(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No app " + label);
    }

    @Test public void uncoveredAppsAreDraftedReviewedMarkedAndMailedAsZip() throws Exception {
        Robolectric.setupContentProvider(SharedFileProvider.class, "com.example.iconpack.files");
        // install gives each app the component package/package.Main, which is the form the draft
        // and mail body use below.
        Host.install("com.example.notes", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.maps", "Maps", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Host.install("com.example.chat", "Chat", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Host.installMail();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("requests");
        // The list only appears once the installed apps have been scanned, so the looper is pumped
        // until it exists.
        Host.await(() -> Host.first(activity.root, ListView.class) != null);
        ListView list = Host.first(activity.root, ListView.class);
        // Only 2 of the 3 apps match. The test below shows the bundled appfilter covers
        // com.example.chat, so Chat is left out as already covered.
        assertTrue(Host.texts(activity.root).contains("2 matching apps · 0 selected"));
        select(list, "Notes");
        assertTrue(Host.texts(activity.root).contains("Review request (1)"));
        // "map" hides Notes but leaves it selected, so the line reads 1 matching and 1 selected.
        Host.first(activity.root, EditText.class).setText("map");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Host.texts(activity.root).contains("1 matching apps · 1 selected"));

        Host.click(activity.root, "Review request (1)");
        // With only Notes selected, the review dialog's message is exactly its label.
        assertEquals("Notes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button and then the positive button of the latest dialog clear the selection
        // and record Notes in the draft as requested.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.texts(activity.root).contains("1 matching apps · 0 selected"));
        // A fresh RequestDraft reads the saved state, not the screen's copy.
        assertTrue(new RequestDraft(activity).wasRequested("com.example.notes/com.example.notes.Main"));

        select(list, "Maps");
        Host.click(activity.root, "Review request (1)");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The send intent only appears after work that needs the looper, so the test waits for a
        // started activity.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser. The send intent it wraps is limited to the installed
        // mail package and addressed to the requests inbox.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.example.mail", send.getPackage());
        assertEquals("requests@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.maps/com.example.maps.Main"));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        List<String> entries = new ArrayList<>();
        String appfilter = "";
        try (InputStream input = activity.getContentResolver().openInputStream(attachment);
             ZipInputStream archive = new ZipInputStream(input)) {
            // Collects each entry name in archive order, and keeps the text of appfilter.xml when
            // it reaches it.
            for (ZipEntry entry; (entry = archive.getNextEntry()) != null; ) {
                entries.add(entry.getName());
                if (entry.getName().equals("appfilter.xml")) appfilter = new String(archive.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The icon comes first as drawable-nodpi/maps.png, named after the label "Maps" in
        // lowercase, then appfilter.xml.
        assertEquals(List.of("drawable-nodpi/maps.png", "appfilter.xml"), entries);
        // The appfilter entry maps the full ComponentInfo of Maps to the drawable name maps, so it
        // matches the PNG entry.
        assertTrue(appfilter.contains("component=\"ComponentInfo{com.example.maps/com.example.maps.Main}\" drawable=\"maps\""));

        activity.show("settings");
        Host.click(activity.root, "Clear request draft");
        // Clearing the draft needs the positive button of a confirmation dialog.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new RequestDraft(activity).size());
    }

    @Test public void coverageNeedsEveryDrawableOfOneAlternative() throws Exception {
        String appfilter = "<resources><item component=\"ComponentInfo{a/.Main}\" drawable=\"ok\"/>"
            + "<item component=\"b/b.Main\" drawable=\"gone\"/><item component=\"b/.Main\" drawable=\"ok\"/>"
            + "<item component=\"c/.Main\" drawable=\"gone\"/>"
            + "<calendar component=\"d/.Main\" prefix=\"day_\"/><calendar component=\"e/.Main\" prefix=\"ok\"/>"
            + "<item drawable=\"ok\"/></resources>";
        // The lambda decides which drawables count as loadable: "ok", and day_1 to day_30.
        IconCoverage coverage = new IconCoverage(new ByteArrayInputStream(appfilter.getBytes(StandardCharsets.UTF_8)),
            name -> name.equals("ok") || name.matches("day_([1-9]|[12][0-9]|30)"));
        // The query a/a.Main matches the entry written as ComponentInfo{a/.Main}, so the wrapper
        // is ignored and a leading-dot class is expanded with its package.
        assertTrue(coverage.covers("a/a.Main"));
        // b has two entries. One names a missing drawable and the other names ok, and one
        // alternative whose drawables all load is enough.
        assertTrue(coverage.covers("ComponentInfo{b/.Main}"));
        assertFalse(coverage.covers("c/.Main"));
        // The day_ calendar needs day_1 to day_31, and the lambda stops at 30. So d is not
        // covered, and the diagnostic names day_31 with the expanded component.
        assertFalse(coverage.covers("d/.Main"));
        assertFalse(coverage.covers("unknown/.Main"));
        assertTrue(coverage.diagnostics().contains("Missing/unloadable drawable day_31 for d/d.Main"));
        // load reads the app's own appfilter against its real resources.
        assertTrue(IconCoverage.load(RuntimeEnvironment.getApplication()).covers("com.example.chat/.Main"));
    }

    /**
     * Camera gives camera. Camera 2 gives camera_2, and that name is held even though its app
     * comes later in the list. So Camera! collides and skips to camera_3. class is a Java keyword
     * and 9Gag starts with a digit, so both get an app_ prefix. *** leaves nothing usable, so the
     * package name is lowercased with dots turned into underscores.
     */
    @Test public void archiveNamesAreReadableUniqueAndSafe() throws Exception {
        List<JSONObject> apps = List.of(
            new JSONObject().put("component", "a/.Camera").put("label", "Camera"),
            new JSONObject().put("component", "b/.Camera").put("label", "Camera!"),
            new JSONObject().put("component", "c/.Two").put("label", "Camera 2"),
            new JSONObject().put("component", "d/.Greek").put("label", "Καφές"),
            new JSONObject().put("component", "e/.Class").put("label", "class"),
            new JSONObject().put("component", "f/.Num").put("label", "9Gag"),
            new JSONObject().put("component", "g/.Blank").put("label", "***").put("packageName", "com.Blank.App"));
        Map<String, String> names = RequestArchive.names(apps);
        assertEquals("camera", names.get("a/a.Camera"));
        assertEquals("camera_3", names.get("b/b.Camera"));
        assertEquals("camera_2", names.get("c/c.Two"));
        assertEquals("kafes", names.get("d/d.Greek"));
        assertEquals("app_class", names.get("e/e.Class"));
        assertEquals("app_9gag", names.get("f/f.Num"));
        assertEquals("com_blank_app", names.get("g/g.Blank"));
    }
}
