/*
 * Checks the icon browser in MainActivity and the IconPickerActivity that answers a launcher's
 * pick-icon intent. The browser test drives the search box, category chips, the preview dialog,
 * favourites and alternatives against one shared grid, reading counts from labels such as "Games ·
 * 3". The picker test checks that the chosen icon comes back as a PNG behind a SharedFileProvider
 * URI with a read grant, matching the bundled drawable, and that back cancels the pick.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.miretro.dashboard.IconLibrary.Icon;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IconsTest {
    /**
     * Clicks the first adapter item whose title equals the text, passing its position as the id
     * too. It fails the test when no item matches, for example when a search has filtered it out.
     */
    private static void pick(GridView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Icon) grid.getAdapter().getItem(i)).title.equals(title)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No icon " + title);
    }

    @Test public void exploreSearchesFiltersSavesFavouritesAndShowsAlternatives() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(activity.root, "Explore icons");
        View root = activity.root;
        // The chip counts add up to 15 against 12 icons, so one icon can count under more than one
        // chip.
        assertTrue(Host.texts(root).containsAll(List.of("12 icons", "All icons · 12", "New · 1",
            "Alternatives · 2", "Browsers · 3", "Games · 3", "Social · 3", "Tools · 3", "Favorites · 0")));
        // The grid instance stays the same across searches and chips, so its adapter shows each
        // filter in turn.
        GridView grid = Host.first(root, GridView.class);

        // The search narrows the 12 icons to 2, and the count line names both numbers.
        Host.first(root, EditText.class).setText("che");
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(Host.texts(root).contains("2 of 12 icons"));
        // The search is cleared first, so the Games chip's 3 icons are not narrowed further.
        Host.first(root, EditText.class).setText("");
        // Chips are clicked through their content description, which spells out the count, rather
        // than the "Games · 3" text.
        Host.click(root, "Games, 3 icons");
        assertEquals(3, grid.getAdapter().getCount());
        // Back to All icons, so pick can find Chrome by title.
        Host.click(root, "All icons, 12 icons");

        pick(grid, "Chrome");
        Dialog preview = ShadowDialog.getLatestDialog();
        View popup = preview.getWindow().getDecorView();
        assertTrue(Host.texts(popup).containsAll(List.of("Icon preview", "Chrome", "Browsers", "Alternatives",
            "Chrome Beta", "Apply this pack")));
        // Favouriting from the popup changes both the popup button and the chip count on the
        // screen behind the dialog.
        Host.click(popup, "Add to Favorites");
        assertTrue(Host.texts(popup).contains("Remove from Favorites"));
        assertTrue(Host.texts(root).contains("Favorites · 1"));

        // Clicking an alternative switches the preview to that icon. It is not a favourite, so the
        // button reads Add again.
        Host.click(popup, "Chrome Beta");
        assertTrue(Host.texts(popup).contains("Add to Favorites"));
        // Back closes the preview dialog before it leaves the screen.
        activity.onBackPressed();
        assertFalse(preview.isShowing());
        // Only Chrome was favourited, so the chip description uses the singular and the grid shows
        // one icon.
        Host.click(root, "Favorites, 1 icon");
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test public void pickerReturnsTheChosenIconAsPngAndBackCancels() throws Exception {
        // Registers the provider under the authority the result URI must carry, so the test can
        // open the URI through the content resolver.
        Robolectric.setupContentProvider(SharedFileProvider.class, "com.example.iconpack.files");
        Intent request = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
        ActivityController<IconPickerActivity> controller =
            Robolectric.buildActivity(IconPickerActivity.class, request).setup();
        IconPickerActivity picker = controller.get();
        assertTrue(Host.texts(picker.root).contains("Choose an icon"));
        Host.first(picker.root, EditText.class).setText("edge");
        pick(Host.first(picker.root, GridView.class), "Edge");
        assertTrue(Host.texts(picker.root).contains("Icon preview"));
        Host.click(picker.root, "Select this icon");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Uri uri = result.getData();
        assertEquals("com.example.iconpack.files", uri.getAuthority());
        // The file name is 36 lowercase hex digits and dashes, the length of a UUID string, then
        // .png.
        assertTrue(uri.getPath().matches("/icon/[a-f0-9-]{36}\\.png"));
        // Without the read grant, the calling launcher could not open the returned URI.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Bitmap icon;
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            icon = BitmapFactory.decodeStream(input);
        }
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.edge);
        // Only the width and the pixel at 24,24 are compared with the bundled drawable, not every
        // byte.
        assertEquals(expected.getWidth(), icon.getWidth());
        assertEquals(expected.getPixel(24, 24), icon.getPixel(24, 24));

        // A second picker built from the same request. Back must finish it with RESULT_CANCELED.
        IconPickerActivity cancelled = Robolectric.buildActivity(IconPickerActivity.class, request).setup().get();
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
