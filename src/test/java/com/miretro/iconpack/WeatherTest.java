/*
 * Robolectric checks of the weather widget and its settings screen. They cover choosing a city
 * through the shadowed Geocoder, fetching a reading from the stub, scheduling and cancelling the
 * hourly worker, labelling stale and failed readings, and the pure WeatherStore helpers.
 * WeatherStore keeps cached readings in the "weather" shared preferences under "data:" plus the
 * city key, which the stale test writes directly. payload builds the gateway JSON those helpers
 * parse, so tests can choose the units, the time of the single forecast point and the expiry.
 */
package com.miretro.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.miretro.dashboard.Host;
import com.miretro.dashboard.R;
import com.miretro.iconpack.weather.WeatherStore;
import com.miretro.iconpack.weather.WeatherWidget;
import com.miretro.iconpack.weather.WeatherWorker;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CityGeocoder.class)
public class WeatherTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the unique hourly work named by WeatherWorker.NAME and returns the state of its first
     * entry, or null when none was ever enqueued.
     */
    private WorkInfo.State hourly() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WeatherWorker.NAME).get();
        return work.isEmpty() ? null : work.get(0).getState();
    }

    @Test public void settingsPickACityFetchTheReadingAndScheduleTheHourlyWork() throws Exception {
        Host.stubUp();
        // Starts androidx.startup so that WorkManager is initialized before the widgets schedule
        // work.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.iconpack.androidx-startup");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The two unconfigured widgets show the setup prompt until a city is chosen.
        int[] ids = widgets.createWidgets(WeatherWidget.class, R.layout.weather_widget, 2);
        assertTrue(Host.texts(widgets.getViewFor(ids[0])).containsAll(List.of("Choose city", "Tap to set up")));

        WeatherActivity overview = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        View screen = overview.getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains("Weather widgets"));
        // The overview lists one "Choose city" entry for each unconfigured widget, so there are at
        // least two.
        assertTrue(java.util.Collections.frequency(Host.texts(screen), "Choose city") >= 2);
        // Pin support has to be on before ADD TO HOME SCREEN is clicked.
        widgets.setRequestPinAppWidgetSupported(true);
        Host.click(screen, "ADD TO HOME SCREEN →");
        // The first "Choose city" entry belongs to ids[0], and that id is passed to the settings
        // screen in EXTRA_APPWIDGET_ID.
        Host.click(screen, "Choose city");
        Intent single = shadowOf(overview).getNextStartedActivity();
        assertEquals(ids[0], single.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        WeatherActivity settings = Robolectric.buildActivity(WeatherActivity.class, single).setup().get();
        View page = settings.getWindow().getDecorView();
        ((EditText) page.findViewWithTag("weather_search")).setText("lis");
        Host.click(page, "SEARCH CITY →");
        Host.await(() -> Host.texts(page).contains("Lisbon, Iowa, United States"));
        ((EditText) page.findViewWithTag("weather_search")).setText("oslo");
        Host.click(page, "SEARCH CITY →");
        Host.await(() -> Host.texts(page).contains("Oslo, Norway"));
        assertFalse(Host.texts(page).contains("Lisbon, Lisboa, Portugal"));
        Host.click(page, "Oslo, Norway");
        // Picking Oslo fetches a reading and updates the widget; the wait ends when the widget
        // shows a Celsius temperature.
        Host.await(() -> Host.texts(widgets.getViewFor(ids[0])).toString().contains("°C"));
        List<String> widget = Host.texts(widgets.getViewFor(ids[0]));
        // Either -3 or -2 is accepted for the stub's Oslo reading.
        assertTrue(widget.toString(), widget.contains("Oslo") && (widget.contains("-3°C") || widget.contains("-2°C")));
        // Choosing a city enqueues the hourly work and also schedules an alarm.
        assertEquals(WorkInfo.State.ENQUEUED, hourly());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() > 0);

        Host.click(page, "REFRESH →");
        // The refresh button is disabled while the fetch runs, so once it is enabled again the
        // fetch has finished.
        Host.await(() -> page.findViewWithTag("weather_refresh").isEnabled());
        assertTrue(Host.texts(page).contains("Oslo, Norway"));
        // The settings screen shows a reading text that also appears on the widget.
        assertTrue(Host.texts(page.findViewWithTag("weather_reading")).stream().anyMatch(widget::contains));

        // Sending ACTION_APPWIDGET_DELETED for ids[0], the only configured widget, clears its city
        // and then, asynchronously, cancels the hourly work.
        new WeatherWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        assertNull(new WeatherStore(app).city(ids[0]));
        Host.await(() -> {
            try { return hourly() == WorkInfo.State.CANCELLED; } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void staleAndUnreachableReadingsAreLabelled() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.iconpack.androidx-startup");
        int id = widgets.createWidget(WeatherWidget.class, R.layout.weather_widget);
        WeatherStore store = new WeatherStore(app);
        // The refresh for this made-up place fails and caches the error text checked below; the
        // widget then shows a dash temperature and a retry prompt.
        JSONObject nowhere = new JSONObject().put("name", "Nowhere").put("lat", 10.0).put("lon", 10.0);
        store.setCity(id, nowhere);
        Host.stubUp();
        store.refresh(nowhere);
        WeatherWidget.updateAll(app);
        assertTrue(Host.texts(widgets.getViewFor(id)).containsAll(List.of("Nowhere", "—°", "Tap to retry")));
        assertEquals("Connection unavailable · retry later", store.cached(nowhere).optString("error"));

        long now = System.currentTimeMillis();
        // Writes a reading straight into the cache, at 11.0 and expired 60 seconds ago, so the
        // widget shows the value but labels it as older data.
        app.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
            .putString("data:" + WeatherStore.key(nowhere), payload(now, now / 1000 - 60, "celsius", 11.0).toString()).commit();
        WeatherWidget.updateAll(app);
        assertTrue(Host.texts(widgets.getViewFor(id)).containsAll(List.of("11°C", "Older data")));
    }

    @Test public void readingsFollowUnitsTimesAndExpiry() throws Exception {
        // A fixed instant ten minutes past the hour keeps the hour rounding deterministic.
        long now = Instant.parse("2026-12-16T12:10:00Z").toEpochMilli();
        // -0.0 prints as "0°C"; an expiry ten minutes ahead keeps the reading fresh, and validAt
        // is the point's hour, ten minutes before now.
        WeatherStore.Reading fresh = WeatherStore.reading(payload(now, now / 1000 + 600, "celsius", -0.0), now);
        assertEquals("0°C", fresh.temperature());
        assertFalse(fresh.stale);
        assertEquals(Instant.parse("2026-12-16T12:00:00Z").toEpochMilli(), fresh.validAt);
        // An expiry one second in the past is enough to mark a reading stale.
        assertTrue(WeatherStore.reading(payload(now, now / 1000 - 1, "celsius", 4.0), now).stale);
        // Units other than celsius leave the celsius value null.
        assertNull(WeatherStore.reading(payload(now, now / 1000 + 600, "fahrenheit", 40.0), now).celsius);
        // A point three hours ahead of now is not used, so celsius stays null; a point two hours
        // old is used but marked stale.
        assertNull(WeatherStore.reading(payload(now + 3 * 3_600_000L, now / 1000 + 600, "celsius", 4.0), now).celsius);
        assertTrue(WeatherStore.reading(payload(now - 2 * 3_600_000L, now / 1000 + 600, "celsius", 4.0), now).stale);
        // An empty object yields the placeholder temperature and counts as stale.
        WeatherStore.Reading empty = WeatherStore.reading(new JSONObject(), now);
        assertEquals("—°", empty.temperature());
        assertTrue(empty.stale);
        // Coordinates keep four decimals and are cut rather than rounded: -0.12776 gives
        // "-0.1277".
        assertEquals("-0.1277", WeatherStore.coordinate(-0.12776));
        // endpoint returns the stub server's base address, without a trailing slash.
        assertEquals("https://localhost:8443", WeatherStore.endpoint(app));
    }

    /** A gateway answer with one point on the hour before the time. */
    private static JSONObject payload(long time, long expiresAt, String units, double celsius) throws Exception {
        // Floors the time to the whole hour, so 12:10 becomes 12:00, written as an ISO-8601 UTC
        // string; receivedAt and expiresAt are epoch seconds, while time is in milliseconds.
        String hour = Instant.ofEpochMilli(time - time % 3_600_000L).toString();
        return new JSONObject().put("receivedAt", time / 1000).put("expiresAt", expiresAt)
            .put("forecast", new JSONObject().put("properties", new JSONObject()
                .put("meta", new JSONObject().put("units", new JSONObject().put("air_temperature", units)))
                .put("timeseries", new org.json.JSONArray().put(new JSONObject().put("time", hour)
                    .put("data", new JSONObject().put("instant", new JSONObject()
                        .put("details", new JSONObject().put("air_temperature", celsius))))))));
    }
}
