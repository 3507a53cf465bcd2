/*
 * Draws the home-screen weather widget from data WeatherStore has already cached, and keeps it
 * redrawn. content themes the layout, sets the pack's weather icon, derives the text from a
 * Reading of the cached payload, and makes a tap open WeatherActivity for that widget. updateAll
 * redraws every instance, then sets one alarm for the next cache expiry, whose broadcast returns
 * to onReceive and redraws again. Fetching is left to WeatherWorker, which the lifecycle callbacks
 * reschedule whenever widgets or their cities change.
 */
package com.miretro.iconpack.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.miretro.dashboard.R;
import com.miretro.iconpack.WeatherActivity;
import com.miretro.iconpack.data.PackRepository;
import com.miretro.iconpack.ui.PackAssets;
import com.miretro.iconpack.ui.PackTheme;
import com.miretro.dashboard.widgets.WidgetSizing;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small weather provider; never reaches the network from RemoteViews. */
public final class WeatherWidget extends AppWidgetProvider {
	/**
	 * Returns the ids of every placed instance of this provider.
	 */
	public static int[] ids(@NonNull Context context) {
		return AppWidgetManager.getInstance(context)
			.getAppWidgetIds(new ComponentName(context, WeatherWidget.class));
	}

	/**
	 * WidgetSizing sizes the views for each of the widget's sizes; the content always fills the
	 * weather layout.
	 */
	public static RemoteViews views(@NonNull Context context, int widgetId) {
		return WidgetSizing.render(context, widgetId, layout ->
			content(context, widgetId, R.layout.weather_widget));
	}

	/**
	 * Builds the views directly, without going through WidgetSizing.
	 */
	public static RemoteViews preview(@NonNull Context context, int widgetId) {
		return content(context, widgetId, R.layout.weather_widget);
	}

	private static RemoteViews content(@NonNull Context context, int widgetId, int layout) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		PackTheme theme = new PackTheme(context);
		views.setTextColor(R.id.weather_temperature, theme.color("text"));
		views.setTextColor(R.id.weather_city, theme.color("text"));
		views.setTextColor(R.id.weather_status, theme.color("accent"));
		PackRepository repository = new PackRepository(context);
		JSONArray basics = repository.pack.optJSONArray("basicWidgets");
		// Every pack entry of type weather is applied in turn, so a later entry that throws hides
		// the icon even if an earlier one had set it.
		if (basics != null) {
			for (int i = 0; i < basics.length(); i++) {
				JSONObject entry = basics.optJSONObject(i);
				if (entry == null || !"weather".equals(entry.optString("type"))) continue;
				try (InputStream input = PackAssets.open(context, entry.getString("iconImage"))) {
					views.setImageViewBitmap(R.id.weather_icon, BitmapFactory.decodeStream(input));
				} catch (Exception ignored) { views.setViewVisibility(R.id.weather_icon, View.GONE); }
			}
		}
		WeatherStore store = new WeatherStore(context);
		JSONObject city = store.city(widgetId);
		// With no city the payload is empty, so the reading has a null celsius and shows the
		// placeholder temperature.
		JSONObject cached = city == null ? new JSONObject() : store.cached(city);
		WeatherStore.Reading reading = WeatherStore.reading(cached, System.currentTimeMillis());
		views.setTextViewText(R.id.weather_temperature, reading.temperature());
		views.setTextViewText(R.id.weather_city, city == null ? "Choose city" : city.optString("name"));
		// Status precedence is no city, then no temperature, then stale data, otherwise blank.
		views.setTextViewText(R.id.weather_status, city == null ? "Tap to set up" :
			reading.celsius == null ? "Tap to retry" : reading.stale ? "Older data" : "");
		Intent intent = new Intent(context, WeatherActivity.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
			.setData(Uri.parse("weather://widget/" + widgetId));
		views.setOnClickPendingIntent(R.id.weather_root, PendingIntent
			.getActivity(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return views;
	}

	public static void updateAll(@NonNull Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int id : ids(context)) manager.updateAppWidget(id, views(context, id));
		scheduleRender(context);
	}

	private static void scheduleRender(@NonNull Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code and action are fixed, so each call replaces the same single alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 48107,
			new Intent(context, WeatherWidget.class).setAction(context.getPackageName() + ".WEATHER_RENDER"),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		WeatherStore store = new WeatherStore(context);
		// The next redraw defaults to one hour from now and moves earlier to one second after the
		// soonest future cache expiry, so an expiry 20 minutes away gives a redraw at 20 minutes
		// and 1 second.
		long now = System.currentTimeMillis(), next = now + 60L * 60_000;
		boolean any = false;
		for (int id : ids(context)) {
			JSONObject city = store.city(id);
			if (city == null) continue;
			any = true;
			long expiry = (long) (store.cached(city).optDouble("expiresAt", 0) * 1000);
			// Expiries already in the past are ignored and leave the earlier value in place.
			if (expiry > now) next = Math.min(next, expiry + 1000);
		}
		// An RTC alarm does not wake the device; when no widget has a city the alarm is cancelled.
		if (any) alarms.set(AlarmManager.RTC, next, pi); else alarms.cancel(pi);
	}

	@Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		for (int id : ids) manager.updateAppWidget(id, views(context, id));
		// Besides redrawing, this starts the periodic fetch once the widget is placed and
		// configured.
		scheduleRender(context); WeatherWorker.schedule(context);
	}

	@Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
		// Redraws the widget after it is resized.
		manager.updateAppWidget(id, views(context, id));
	}

	@Override public void onDeleted(Context context, int[] ids) {
		WeatherStore store = new WeatherStore(context);
		// After the cities are removed, scheduleRender and WeatherWorker.schedule drop the alarm
		// and the periodic work if no configured widget remains.
		for (int id : ids) store.remove(id);
		scheduleRender(context); WeatherWorker.schedule(context);
	}

	@Override public void onRestored(Context context, int[] old, int[] fresh) {
		WeatherStore store = new WeatherStore(context);
		// old and fresh are parallel arrays; each city moves from its old id to the restored id.
		// All old cities are read and removed first, so an old id that is also a restored id keeps
		// the city written to it.
		JSONObject[] cities = new JSONObject[old.length];
		for (int i = 0; i < old.length; i++) {
			cities[i] = store.city(old[i]);
			store.remove(old[i]);
		}
		for (int i = 0; i < old.length; i++) if (cities[i] != null) store.setCity(fresh[i], cities[i]);
		updateAll(context); WeatherWorker.schedule(context);
	}

	@Override public void onDisabled(Context context) {
		// Runs after the last instance is removed; with no ids left, both calls cancel their
		// schedules.
		scheduleRender(context); WeatherWorker.schedule(context);
	}

	@Override public void onReceive(Context context, Intent intent) {
		// super dispatches the standard widget broadcasts to the callbacks above.
		super.onReceive(context, intent);
		if ((context.getPackageName() + ".WEATHER_RENDER").equals(intent.getAction()))
			updateAll(context);
		// Alarms are cleared by a reboot, so both the redraw alarm and the periodic work are set
		// up again here.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			updateAll(context);
			WeatherWorker.schedule(context);
		}
	}
}
