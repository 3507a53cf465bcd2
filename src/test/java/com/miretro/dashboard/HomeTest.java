/*
 * Checks the home screen under Robolectric: its texts on start, the launcher promotion that is
 * shown once, the battery widget refreshed on resume, and the entry cards that switch routes. A
 * Battery widget and a capacity of 64 are set up before the activity is built, so setup alone must
 * render "64%" into that widget. The controller is kept so the same activity can be paused and
 * resumed. That drives the second battery refresh and shows that the promotion does not come back.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import com.miretro.iconpack.widgets.BasicWidgetProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeShowsPackAndPromotesLauncherOnceThenRefreshesBattery() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Binds a widget of the Battery provider with a real layout. The returned id is used later
        // to fetch its rendered view.
        int battery = shadowOf(widgets).createWidget(BasicWidgetProvider.Battery.class, R.layout.basic_widget_size_40);
        BatteryManager manager = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        List<String> texts = Host.texts(activity.root);
        assertTrue(texts.contains("Night Glass Icons"));
        assertTrue(texts.contains("12 icons"));
        assertTrue(texts.containsAll(List.of("Explore icons", "Apply icon pack", "Wallpapers", "Widgets",
            "Icon requests", "Explore Watch Faces", "What\u2019s New", "About", "Contact", "Privacy Policy")));
        // The capacity of 64 set above must show up as "64%" in the widget's view once setup
        // finishes.
        assertTrue(Host.texts(shadowOf(widgets).getViewFor(battery)).contains("64%"));

        AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(promotion);
        assertEquals("Try the MiRetro launcher", shadowOf(promotion).getTitle().toString());
        promotion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button run before the started intent is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.miretro.launcher", store.getDataString());

        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 65);
        shadowOf(manager).setIsCharging(true);
        // Pause then resume must redraw the widget with the new capacity of 65 and the charging
        // state.
        controller.pause().resume();
        assertTrue(Host.texts(shadowOf(widgets).getViewFor(battery)).containsAll(List.of("65%", "Charging")));
        // After the reset, getLatestAlertDialog stays null unless the next resume shows a new
        // dialog, which is how the test proves the promotion appears only once.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void entryCardsOpenTheirRoutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This card opens the products route, which lists Paper Fold Icons and replaces the home
        // content.
        Host.click(activity.root, "Find your next icon pack");
        assertTrue(Host.texts(activity.root).contains("Paper Fold Icons"));
        assertFalse(Host.texts(activity.root).contains("Night Glass Icons"));
        activity.onBackPressed();
        Host.click(activity.root, "Settings");
        assertTrue(Host.texts(activity.root).contains("Appearance"));
        // find returns the labelled view itself, not a clickable parent, so the view labelled Back
        // must handle the click for the next assertion to hold.
        View back = Host.find(activity.root, "Back");
        back.performClick();
        assertTrue(Host.texts(activity.root).contains("Explore icons"));
    }
}
