/*
 * Refreshes the cached weather for every configured widget about once an hour through WorkManager,
 * then redraws all the widgets. schedule keeps a single named periodic job while at least one
 * widget has a city and cancels it otherwise. doWork refreshes each distinct location once, then
 * calls schedule again.
 */
package com.miretro.iconpack.weather;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Battery-friendly periodic weather worker for all weather widgets. */
public final class WeatherWorker extends Worker {
	public static final String NAME = "weather-periodic";
	public WeatherWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
		super(context, parameters);
	}

	public static void schedule(@NonNull Context context) {
		WeatherStore store = new WeatherStore(context);
		boolean any = false;
		for (int id : WeatherWidget.ids(context)) if (store.city(id) != null) { any = true; break; }
		WorkManager manager = WorkManager.getInstance(context);
		if (!any) { manager.cancelUniqueWork(NAME); return; }
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherWorker.class,
				1, TimeUnit.HOURS, 15, TimeUnit.MINUTES)
			.setConstraints(new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED).build())
			.setInitialDelay(5 + new Random().nextInt(15), TimeUnit.MINUTES)
			.build();
		// KEEP leaves an existing job and its timing untouched, so repeated calls from widget
		// callbacks and doWork do not reset it, and the random delay applies only when nothing is
		// enqueued.
		manager.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request);
	}

	@NonNull @Override public Result doWork() {
		WeatherStore store = new WeatherStore(getApplicationContext());
		Set<String> seen = new HashSet<>();
		for (int id : WeatherWidget.ids(getApplicationContext())) {
			if (isStopped()) break;
			JSONObject city = store.city(id); if (city == null) continue;
			String key = WeatherStore.key(city);
			// Widgets sharing a coordinate key trigger one refresh, and refresh's own freshness
			// and retry checks may still skip the network.
			if (seen.add(key)) store.refresh(city);
		}
		WeatherWidget.updateAll(getApplicationContext());
		schedule(getApplicationContext());
		// The result is always success, since each location's failures are recorded in
		// WeatherStore instead.
		return Result.success();
	}
}
