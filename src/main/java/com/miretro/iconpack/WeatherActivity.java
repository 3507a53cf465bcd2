/*
 * Shows weather settings for Home-screen widgets, in one of two modes chosen by the widget id in
 * the launching intent. Without an id it lists every placed widget, each row reopening this screen
 * for that widget, and offers pinning a new one. With an id it shows that widget's preview and
 * cached forecast, and runs a city search whose chosen result is stored in WeatherStore under the
 * widget id. Choosing a city triggers a widget update, worker scheduling and a background refresh.
 * A preference listener, active only between onResume and onPause, re-renders when forecast data
 * or this widget's city changes.
 */
package com.miretro.iconpack;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.weather.CitySearch;
import com.miretro.iconpack.weather.WeatherStore;
import com.miretro.iconpack.weather.WeatherWidget;
import com.miretro.iconpack.weather.WeatherWorker;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Settings for the Weather app and its Home-screen widget instances. */
public final class WeatherActivity extends ScreenActivity {
  /**
   * Stays INVALID_APPWIDGET_ID in list mode; otherwise every store lookup and preview uses this
   * id.
   */
  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private WeatherStore store;
  /**
   * Ids of placed widgets as text when the screen was built; onResume compares it with the current
   * ids to notice widgets added or removed meanwhile.
   */
  private String knownIds = "";
  private TextView reading;
  private TextView timestamps;
  private TextView cityLabel;
  private TextView status;
  private TextView refresh;
  private EditText search;
  private LinearLayout results;
  private LinearLayout previewPanel;
  /**
   * True only when launched with the widget-configure action; select then closes the screen after
   * reporting success.
   */
  private boolean configuring;
  /**
   * Set before a refresh is queued and cleared only in its UI callback, so repeated taps cannot
   * stack fetches.
   */
  private boolean busy;
  /**
   * Bumped by each search; a callback carrying an older value is dropped, so a slow earlier search
   * cannot overwrite newer results.
   */
  private int searchGeneration;

  /**
   * The fetch and the widget update run on WeatherStore.IO off the main thread, and only the final
   * view changes return to the UI thread.
   */
  private void refresh() {
    JSONObject city = store.city(widgetId);
    if (city == null) {
      feedback("Choose a city first");
      return;
    }
    // The city check comes first, so the user is still told to choose a city even while a refresh
    // is running.
    if (busy) return;
    busy = true;
    refresh.setEnabled(false);
    status.setText("Refreshing…");
    WeatherStore.IO.execute(
        () -> {
          store.refresh(city);
          WeatherWidget.updateAll(this);
          runOnUiThread(
              () -> {
                // The activity may have been destroyed while the fetch ran; its views are then
                // left untouched.
                if (isDestroyed()) return;
                busy = false;
                refresh.setEnabled(true);
                render();
              });
        });
  }

  /**
   * The reading view is only built for an existing widget, so in list mode or the unavailable
   * state this returns at once.
   */
  private void render() {
    if (reading == null) return;
    JSONObject city = store.city(widgetId);
    WeatherStore.Reading snapshot =
        WeatherStore.reading(city == null ? new JSONObject() : store.cached(city), System.currentTimeMillis());
    // The old preview is removed first so each render leaves exactly one preview, rebuilt from
    // current stored data.
    previewPanel.removeAllViews();
    previewPanel.addView(
        WeatherWidget.preview(this, widgetId).apply(this, previewPanel),
        new LinearLayout.LayoutParams(-1, ui.dp(108)));
    reading.setText(snapshot.temperature());
    cityLabel.setText(city == null ? "Choose a city" : city.optString("label", city.optString("name")));
    timestamps.setText(
        "Last received: " + time(snapshot.receivedAt)
            + "\nForecast valid: " + time(snapshot.validAt)
            + "\nModel produced: " + time(snapshot.producedAt)
            + "\nCache expires: " + time(snapshot.expiresAt));
    // Only one message shows, in this order: an error, then missing temperature, then stale data,
    // otherwise blank.
    status.setText(
        !snapshot.error.isEmpty() ? snapshot.error
            : snapshot.celsius == null ? "No weather data · select a city or retry"
            : snapshot.stale ? "Older data" : "");
  }

  private void searchCity() {
    String query = search.getText().toString().trim();
    // The length is checked after trimming, so "  a " becomes "a" (length 1) and is rejected
    // before any lookup.
    if (query.length() < 2) {
      feedback("Enter a city name");
      return;
    }
    final int generation = ++searchGeneration;
    results.removeAllViews();
    status.setText("Searching cities…");
    CitySearch.search(
        this,
        query,
        (addresses, error) -> {
          // Besides a destroyed screen, any callback from a superseded search is ignored here.
          if (isDestroyed() || generation != searchGeneration) return;
          // The error text, empty on success, replaces the "Searching" status.
          status.setText(error);
          Set<String> shown = new HashSet<>();
          for (Address address : addresses) {
            if (!address.hasLatitude() || !address.hasLongitude() || CitySearch.name(address).isEmpty()) continue;
            String label = CitySearch.label(address);
            // The key joins the label with both formatted coordinates, so identical entries
            // collapse while two places sharing a label at different coordinates both stay.
            String dedupeKey = label + WeatherStore.coordinate(address.getLatitude())
                + WeatherStore.coordinate(address.getLongitude());
            if (!shown.add(dedupeKey)) continue;
            TextView choice = ui.action(label, false, () -> select(address));
            choice.setTag("weather_city_choice");
            ui.add(results, choice, 3);
          }
          // The "no cities" hint only replaces an empty status, so any error text from the lookup
          // is kept.
          if (results.getChildCount() == 0 && error.isEmpty()) {
            status.setText("No cities found. Try a region or country with the name.");
          }
        });
  }

  /**
   * Writes name, label and coordinates for this widget, then updates views and widgets before
   * starting the fetch. Any exception while building or saving the city only shows a message.
   */
  private void select(Address address) {
    try {
      JSONObject city = new JSONObject()
          .put("name", CitySearch.name(address))
          .put("label", CitySearch.label(address))
          .put("lat", address.getLatitude())
          .put("lon", address.getLongitude());
      store.setCity(widgetId, city);
      results.removeAllViews();
      render();
      WeatherWidget.updateAll(this);
      WeatherWorker.schedule(this);
      refresh();
      // The configure flow expects OK together with the widget id; until this runs the CANCELED
      // result set in onCreate stands.
      setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
      if (configuring) finish();
    } catch (Exception error) {
      feedback("Could not save this city");
    }
  }

  /**
   * Adds attribution, license links and a privacy note; a further line appears only when
   * WeatherStore reports an empty endpoint.
   */
  private void source(LinearLayout column) {
    ui.add(
        column,
        ui.muted(
            "MET Norway · Locationforecast\n"
                + "Model forecast, not a device thermometer. Pack artwork is decorative, "
                + "not a current-condition symbol.",
            12),
        16);
    ui.add(
        column,
        ui.action(
            "DATA SOURCE · CC BY 4.0 ↗",
            false,
            () -> Navigator.external(
                this, "https://api.met.no/doc/License")),
        2);
    ui.add(
        column,
        ui.action(
            "LICENSE ↗",
            false,
            () -> Navigator.external(this, "https://creativecommons.org/licenses/by/4.0/")),
        0);
    ui.add(
        column,
        ui.muted(
            "City search uses the device geocoding service. Selected city "
                + "coordinates are sent to our weather gateway and MET Norway. "
                + "No GPS permission is used. Temperature and timing fields are selected from the forecast. This is not an official MET/Yr product.",
            11),
        8);
    if (WeatherStore.endpoint(this).isEmpty()) {
      ui.add(column, ui.muted("Public weather service not configured yet.", 12), 8);
    }
  }

  private static String time(long ms) {
    // Zero or negative times mean unknown and show as a dash; other values use the default
    // locale's short date and time.
    if (ms <= 0L) return "—";
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(ms));
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Set first so leaving the configure flow by back or failure reports cancellation.
    setResult(RESULT_CANCELED);
    store = new WeatherStore(this);
    widgetId = getIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    configuring = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        .equals(getIntent().getAction());
    knownIds = Arrays.toString(WeatherWidget.ids(this));
    shell("Weather", repository.name());
    LinearLayout body = scrolling();
    // Without a widget id (INVALID_APPWIDGET_ID, which is 0) the overview of every widget is shown
    // instead of one widget's settings.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      ui.add(body, ui.text("Weather widgets", 22, true), 0);
      // Each row captures its own id, so a tap opens this screen in single-widget mode for that
      // widget.
      for (int id : WeatherWidget.ids(this)) {
        JSONObject city = store.city(id);
        TextView row = ui.action(
            city == null ? "Choose city" : city.optString("label", city.optString("name")),
            false,
            () -> startActivity(
                new Intent(this, WeatherActivity.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)));
        ui.add(body, row, 8);
      }
      ui.add(
          body,
          ui.action(
              "ADD TO HOME SCREEN →",
              true,
              () -> {
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                // Pin requests need API 26 or later and a launcher that supports them; otherwise
                // the user is pointed to the widget picker.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || !manager.isRequestPinAppWidgetSupported()) {
                  feedback("Open your launcher Widgets picker and choose Weather.");
                  return;
                }
                manager.requestPinAppWidget(
                    new ComponentName(this, WeatherWidget.class), null, null);
              }),
          12);
      ui.add(body, ui.muted("Tap each Home screen widget to select its city.", 14), 8);
      source(body);
      return;
    }
    boolean exists = false;
    // A stale or foreign id gets the empty state, and the views stay null so render and the
    // listener do nothing.
    for (int id : WeatherWidget.ids(this)) exists |= id == widgetId;
    if (!exists) {
      ui.add(body, ui.empty("Widget unavailable", "Add a Weather widget from your launcher first.", null), 0);
      return;
    }
    previewPanel = ui.panel(false);
    // The first preview is added here; every later render replaces it.
    previewPanel.addView(
        WeatherWidget.preview(this, widgetId).apply(this, previewPanel),
        new LinearLayout.LayoutParams(-1, ui.dp(108)));
    ui.add(body, previewPanel, 0);
    reading = ui.text("—°", 36, true);
    reading.setTag("weather_reading");
    ui.add(body, reading, 12);
    cityLabel = ui.text("", 16, true);
    cityLabel.setTag("weather_city_label");
    ui.add(body, cityLabel, 3);
    timestamps = ui.muted("", 12);
    ui.add(body, timestamps, 5);
    status = ui.muted("", 12);
    status.setTag("weather_status_message");
    ui.add(body, status, 4);
    refresh = ui.action("REFRESH →", false, this::refresh);
    refresh.setTag("weather_refresh");
    ui.add(body, refresh, 6);
    search = ui.search("Search city / Αναζήτηση πόλης");
    search.setTag("weather_search");
    // Restores the query saved by onSaveInstanceState after a configuration change.
    if (state != null) search.setText(state.getString("query", ""));
    ui.add(body, search, 10);
    ui.add(body, ui.action("SEARCH CITY →", true, this::searchCity), 3);
    results = ui.column();
    results.setTag("weather_results");
    ui.add(body, results, 3);
    source(body);
    render();
  }

  @Override protected void onResume() {
    super.onResume();
    // Listener registration is paired with the removal in onPause so updates only reach a
    // foreground screen.
    getSharedPreferences("weather", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(changes);
    // In list mode the screen is rebuilt when the id list differs, for example after a pinned
    // widget appears; in single mode it just re-renders changes made while paused.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
        && !knownIds.equals(Arrays.toString(WeatherWidget.ids(this)))) recreate();
    else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) render();
  }

  @Override protected void onPause() {
    getSharedPreferences("weather", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(changes);
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // The search field exists only in single-widget mode.
    if (search != null) state.putString("query", search.getText().toString());
  }

  private final SharedPreferences.OnSharedPreferenceChangeListener changes =
      (preferences, key) -> {
        // Any "data:" key counts, but only this widget's city key: with widgetId 7, "city:7"
        // triggers a render and "city:8" does not.
        if (key != null && (key.startsWith("data:") || key.equals("city:" + widgetId)))
          runOnUiThread(() -> { if (!isDestroyed()) render(); });
      };
}
