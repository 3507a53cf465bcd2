/*
 * Drives MainActivity through the release notes, About and settings pages. It checks the screen
 * texts, the intents the links start, and that the appearance choice survives recreation. Host
 * helpers click views by their text, collect texts and press dialog buttons.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test public void releasesAreListedNewestFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(activity.root, "What’s New");
        List<String> texts = Host.texts(activity.root);
        // The newer version's heading must come before the older one in screen order.
        assertTrue(texts.indexOf("9.2") < texts.indexOf("9.1"));
        assertTrue(texts.containsAll(List.of("2026-12-01", "A new dashboard.", "• Watch faces and more packs",
            "• Weather widget with city search")));
    }

    @Test public void aboutLinksContactLicensesAndPrivacy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(activity.root, "About");
        assertTrue(Host.texts(activity.root).containsAll(List.of("Brightfold Dashboard · 9.2 (93)", "CONNECT")));
        Host.click(activity.root, "Website");
        // Each link starts an activity whose data is the configured page, read back with
        // getNextStartedActivity.
        assertEquals("https://localhost:8443/", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.click(activity.root, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share wraps its intent in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        Host.click(activity.root, "Contact");
        assertEquals("requests@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog shows the contact address; its positive button starts an activity whose URI
        // carries that address as its scheme-specific part.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("requests@example.com", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());

        Host.click(activity.root, "Licenses & credits");
        assertTrue(Host.texts(activity.root).contains("Pack artwork and catalog artwork supplied by MiRetro Studio."));
        // Back leaves the licenses page, so the next link is found on About again.
        activity.onBackPressed();
        Host.click(activity.root, "Privacy Policy");
        WebView page = Host.first(activity.root, WebView.class);
        assertEquals("https://localhost:8443/privacy.html", shadowOf(page).getLastLoadedUrl());
        // The privacy page loads in a WebView and also offers the same URL in a browser.
        Host.click(activity.root, "Open in browser");
        assertEquals("https://localhost:8443/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        assertTrue(Host.texts(activity.root).contains("Brightfold Dashboard · 9.2 (93)"));
    }

    @Test public void settingsSwitchTheAppearance() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().show("settings");
        assertTrue(Host.texts(controller.get().root).containsAll(List.of("Appearance", "Check for Google Play updates")));
        Host.click(controller.get().root, "Dark");
        // Item 1 of the appearance dialog is the one expected to select LIGHT; idling the main
        // looper runs any work queued by the click before the check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DashboardAppearance.LIGHT, DashboardAppearance.current(controller.get()));
        // Recreation shows that the choice is read back on start, through the light background and
        // the Light label.
        controller.recreate();
        MainActivity light = controller.get();
        assertEquals(0xFFF4F5F7, ((ColorDrawable) light.root.getBackground()).getColor());
        assertTrue(Host.texts(light.root).contains("Light"));
    }
}
