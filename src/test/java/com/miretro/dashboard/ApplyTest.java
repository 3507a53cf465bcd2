/*
 * Checks how the apply page routes each launcher: a direct apply intent, manual setup that opens a
 * home app, or a store page. The second test checks LauncherApply's direct intents and their
 * availability on their own.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.miretro.dashboard.data.LauncherApply;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
    @Test public void installedLaunchersGetTheirRouteAndReferencesTheStorePage() {
        // The first launcher registers both a home activity and its apply action; the second is a
        // home activity only.
        Host.install("com.teslacoilsw.launcher", "Nova Launcher", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        Host.install("com.teslacoilsw.launcher", "Nova Launcher", "com.teslacoilsw.launcher.APPLY_ICON_THEME");
        Host.install("com.example.home", "Example Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the dialogs recorded during startup, so getLatestAlertDialog returns only the
        // ones this test opens.
        ShadowAlertDialog.reset();
        activity.show("apply");
        List<String> texts = Host.texts(activity.root);
        assertTrue(texts.containsAll(List.of("Installed launchers", "Nova Launcher, Apply route available",
            "Example Home, Manual setup", "Launcher reference", "MiRetro Launcher", "Lawnchair", "Any other launcher")));
        assertEquals(1, Collections.frequency(texts, "Nova Launcher"));

        Host.click(activity.root, "Nova Launcher, Apply route available");
        // Each entry opens a dialog, and pressing its positive button starts the route's intent.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Intent apply = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", apply.getAction());
        assertEquals("com.teslacoilsw.launcher", apply.getPackage());
        // The direct route targets the launcher package with that launcher's own action and passes
        // the pack's package name as an extra.
        assertEquals("com.example.iconpack", apply.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE"));

        Host.click(activity.root, "Example Home, Manual setup");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.example.home", home.getComponent().getPackageName());

        Host.click(activity.root, "MiRetro Launcher");
        // The promoted launcher's message begins with an Open instruction, and its positive button
        // leads to that package's store page.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Open MIRETRO"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.miretro.launcher",
            shadowOf(activity).getNextStartedActivity().getDataString());
        Host.click(activity.root, "Any other launcher");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The catch-all entry opens a store search instead of a store page.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/search?q="));
    }

    @Test public void directRoutesNeedAnExportedReceiverInTheLauncherPackage() {
        // A home app with no known apply route gets no direct intent, and an unknown launcher key
        // maps to no packages.
        assertNull(LauncherApply.directIntent("com.example.home", "com.example.iconpack"));
        assertEquals(0, LauncherApply.packages("unknown").length);
        Intent nova = LauncherApply.directIntent("com.teslacoilsw.launcher", "com.example.iconpack");
        // The intent exists before installation but counts as available only once that package
        // handles the action.
        assertFalse(LauncherApply.available(RuntimeEnvironment.getApplication(), nova));
        Host.install("com.teslacoilsw.launcher", "Nova Launcher", "com.teslacoilsw.launcher.APPLY_ICON_THEME");
        assertTrue(LauncherApply.available(RuntimeEnvironment.getApplication(), nova));
        // Without the package set, the same action no longer counts, so availability requires the
        // launcher's own package.
        assertFalse(LauncherApply.available(RuntimeEnvironment.getApplication(), new Intent(nova).setPackage(null)));
        // Manual instructions name the launcher by its label and its package.
        assertTrue(LauncherApply.manual("com.example.home", "Example Home", "Night Glass Icons")
            .contains("Open Example Home (com.example.home)"));
    }
}
