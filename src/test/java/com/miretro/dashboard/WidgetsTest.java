/*
 * Robolectric checks of the home-screen widgets in two forms: the previews on the app's widgets
 * screen, and widgets placed through the AppWidgetManager shadow. The first test drives
 * MainActivity from the preview list into a widget detail, a pin request and the weather settings
 * launch. The second re-sends size options to a placed battery widget and measures its icon. The
 * third calls WidgetSizing directly to check size parsing and layout choice. Battery state is set
 * on the BatteryManager shadow before any view is built, because previews and widgets read it when
 * they render.
 */
package com.miretro.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.miretro.dashboard.widgets.WidgetSizing;
import com.miretro.iconpack.WeatherActivity;
import com.miretro.iconpack.weather.WeatherWidget;
import com.miretro.iconpack.widgets.BasicWidgetProvider;
import com.miretro.iconpack.widgets.DarkoAnalogProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Previews are found by the tag "widget-preview-" plus their position; the first test relies
     * on the order 0 clock, 1 calendar, 2 battery, 3 analog clock, 4 weather.
     */
    private static View preview(MainActivity activity, int index) {
        return activity.root.findViewWithTag("widget-preview-" + index);
    }

    @Test public void widgetsScreenShowsLivePreviewsAndDetailPinsAndOpensWeatherSettings() {
        Host.registerWidgets();
        // A capacity of 42 comes back as the "42%" text checked in the battery preview.
        BatteryManager battery = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("widgets");
        assertTrue(Host.texts(activity.root).containsAll(List.of("Clock", "Calendar", "Battery", "Analog clock", "Weather")));
        assertNotNull(Host.first(preview(activity, 0), TextClock.class));
        // The calendar preview is compared with today's date in the default locale, formatted when
        // the test runs, for example "5 Mar".
        String today = new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date());
        assertTrue(Host.texts(preview(activity, 1)).contains(today));
        assertTrue(Host.texts(preview(activity, 2)).containsAll(List.of("42%", "On battery")));
        assertNotNull(Host.first(preview(activity, 3), AnalogClock.class));
        ImageView weather = Host.first(preview(activity, 4), ImageView.class);
        assertEquals(R.id.classic_face, weather.getId());
        assertNotNull(weather.getDrawable());

        // Pin support must be switched on before the pin button is clicked, so that the request
        // creates a widget, which is then counted by its provider.
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true);
        Host.click(activity.root, "Weather");
        assertTrue(Host.texts(activity.root).containsAll(List.of("Temperature for a city you choose.",
            "Request Home screen widget", "Your launcher will ask you to confirm placement.")));
        Host.click(activity.root, "Request Home screen widget");
        assertEquals(1, AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, WeatherWidget.class)).length);
        // The settings button starts WeatherActivity with "kind" set to "weather" instead of
        // changing screen, so the intent is read from the activity shadow.
        Host.click(activity.root, "Weather and widget settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("weather", settings.getStringExtra("kind"));
        // Back leaves the detail and returns to the list, which is recognised by its intro
        // sentence.
        activity.onBackPressed();
        assertTrue(Host.texts(activity.root).contains("Preview a widget and see how to add it to your Home screen."));
    }

    @Test public void placedWidgetsRenderTheirContentAtEachSize() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        BatteryManager battery = RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class);
        // A capacity of 90 together with charging makes the battery widget show "90%" and
        // "Charging".
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 90);
        shadowOf(battery).setIsCharging(true);
        int clock = widgets.createWidget(BasicWidgetProvider.Clock.class, R.layout.basic_widget_size_40);
        int calendar = widgets.createWidget(BasicWidgetProvider.Calendar.class, R.layout.basic_widget_size_40);
        int power = widgets.createWidget(BasicWidgetProvider.Battery.class, R.layout.basic_widget_size_40);
        int analog = widgets.createWidget(DarkoAnalogProvider.class, R.layout.wf_darko_analog_widget);
        // The clock widget shows its clock view and hides the value view.
        assertEquals(View.VISIBLE, widgets.getViewFor(clock).findViewById(R.id.widget_clock).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(clock).findViewById(R.id.widget_value).getVisibility());
        assertTrue(Host.texts(widgets.getViewFor(calendar)).contains(
            new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date())));
        assertTrue(Host.texts(widgets.getViewFor(power)).containsAll(List.of("90%", "Charging")));
        assertNotNull(Host.first(widgets.getViewFor(analog), AnalogClock.class));

        // Expected icon widths are in dp, so they are multiplied by density before being compared
        // with layout params, which are in pixels.
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // Each row holds width dp, height dp and expected icon width dp: a 40×40 cell expects 12.2
        // dp and a 400×200 cell expects 121.9 dp.
        float[][] cells = {{40, 40, 12.2f}, {400, 200, 121.9f}};
        for (float[] cell : cells) {
            Bundle options = new Bundle();
            // Min and max are equal, so the options describe exactly one size.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, (int) cell[0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int) cell[0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, (int) cell[1]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int) cell[1]);
            widgets.getAppWidgetProviderFor(power).onAppWidgetOptionsChanged(
                RuntimeEnvironment.getApplication(), manager, power, options);
            View view = widgets.getViewFor(power);
            // A tolerance of one density, which is one dp in pixels, absorbs rounding when dp are
            // turned into whole pixels.
            assertEquals(cell[2] * density, view.findViewById(R.id.widget_icon).getLayoutParams().width, density);
            assertTrue(Host.texts(view).contains("90%"));
        }
    }

    @Test public void sizingPicksTheLargestFittingLayoutAndIgnoresInvalidSizes() {
        // Metrics for 240×100 at scale 1 gives a 68.1 dp icon, within 0.1.
        assertEquals(68.1f, new WidgetSizing.Metrics(240, 100, 1).icon, .1f);
        Bundle options = new Bundle();
        // Two entries have a non-positive width and one is a duplicate, so sizes keeps a single
        // 120×60.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new java.util.ArrayList<>(List.of(
            new SizeF(0, 50), new SizeF(-5, 40), new SizeF(120, 60), new SizeF(120, 60))));
        assertEquals(List.of(new SizeF(120, 60)), WidgetSizing.sizes(options));
        options.remove(AppWidgetManager.OPTION_APPWIDGET_SIZES);
        // With neither the size list nor min/max values present, sizes falls back to one 240×100
        // entry.
        assertEquals(List.of(new SizeF(240, 100)), WidgetSizing.sizes(options));
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
        // Once min width 100 and max height 300 are set, a 100×300 size comes first, followed by
        // 240×100.
        assertEquals(List.of(new SizeF(100, 300), new SizeF(240, 100)), WidgetSizing.sizes(options));
        // at chooses the layout for 240×100 and passes its id to the factory. The lambda checks
        // that the id is basic_widget_size_64 and builds RemoteViews, which are applied with a
        // null parent to inflate a real view.
        TextView value = (TextView) WidgetSizing.at(RuntimeEnvironment.getApplication(), new SizeF(240, 100),
            layout -> {
                assertEquals(R.layout.basic_widget_size_64, layout);
                return new android.widget.RemoteViews("com.example.iconpack", layout);
            }).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.widget_value);
        // The value text is expected at 28 scaled by 100/94, about 29.8 sp; dividing the pixel
        // size by scaledDensity turns it back into sp.
        assertEquals(28f * 100 / 94, value.getTextSize() / RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity, .1f);
    }
}
