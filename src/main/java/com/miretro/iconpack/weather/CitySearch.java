/*
 * Looks up places matching a free-text query with the platform Geocoder and reports exactly one
 * outcome to the caller on the main thread. search wraps the caller's callback in a one-shot guard
 * that three possible reporters share: the immediate no-geocoder case, a 12-second timeout posted
 * to the main looper, and the geocoder's own result or failure. On API 33 and later the
 * asynchronous listener is used, while earlier releases run the blocking lookup on a small worker
 * pool. label and name turn a returned Address into display text.
 */
package com.miretro.iconpack.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Device geocoding search with a final guaranteed callback. */
public final class CitySearch {
	/**
	 * Shared by every pre-33 search, so at most two blocking lookups run at once and any further
	 * ones wait in the queue.
	 */
	private static final ExecutorService LEGACY = Executors.newFixedThreadPool(2);
	public interface Callback { void done(@NonNull List<Address> results, @NonNull String error); }

	public static String label(@NonNull Address address) {
		// The LinkedHashSet keeps first-seen order and drops repeats, so an address with no
		// locality, admin area A and country C gives "A, C" rather than "A, A, C".
		LinkedHashSet<String> values = new LinkedHashSet<>();
		String[] candidates = {name(address), address.getAdminArea(), address.getCountryName()};
		for (String candidate : candidates) {
			if (candidate != null && !candidate.isEmpty()) values.add(candidate);
		}
		return TextUtils.join(", ", values);
	}

	/**
	 * Falls back from locality to sub-admin area to admin area; only null triggers a fallback, so
	 * an empty locality is returned as is, and with all three null the result is "".
	 */
	@NonNull public static String name(@NonNull Address address) {
		String value = address.getLocality();
		if (value == null) value = address.getSubAdminArea();
		if (value == null) value = address.getAdminArea();
		return value == null ? "" : value;
	}

	@SuppressWarnings("deprecation")
	public static void search(@NonNull Context context, @NonNull String query, @NonNull Callback callback) {
		Handler handler = new Handler(Looper.getMainLooper());
		AtomicBoolean done = new AtomicBoolean();
		Callback once = (results, error) -> {
			// compareAndSet lets only the first of the timeout, error or result reports through
			// and drops the rest; the winner is posted to the main thread whichever thread
			// reported it.
			if (done.compareAndSet(false, true)) handler.post(() -> callback.done(results, error));
		};
		if (!Geocoder.isPresent()) {
			once.done(java.util.Collections.emptyList(), "City search service unavailable on this device. Retry later.");
			return;
		}
		// The timeout is not removed when a result arrives first; it still fires after 12 seconds,
		// but the done flag discards it.
		handler.postDelayed(() -> once.done(java.util.Collections.emptyList(), "City search timed out. Please retry."), 12_000);
		Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
		if (Build.VERSION.SDK_INT >= 33) {
			try {
				// Asks for at most 8 matches, the same limit as the blocking call below.
				geocoder.getFromLocationName(query, 8, new Geocoder.GeocodeListener() {
					@Override public void onGeocode(@NonNull List<Address> results) { once.done(results, ""); }
					@Override public void onError(@Nullable String error) { once.done(java.util.Collections.emptyList(), "City search unavailable. Please retry."); }
				});
			} catch (Exception error) {
				once.done(java.util.Collections.emptyList(), "City search unavailable. Please retry.");
			}
			return;
		}
		// The synchronous geocoder is blocking public API. Keep it in a
		// bounded worker pool so timeout follows the same final callback.
		LEGACY.execute(() -> {
			try {
				List<Address> results = geocoder.getFromLocationName(query, 8);
				// A null list from the blocking call is reported as an empty list with no error
				// text.
				once.done(results == null ? java.util.Collections.emptyList() : results, "");
			} catch (Exception error) {
				once.done(java.util.Collections.emptyList(), "City search unavailable. Please retry.");
			}
		});
	}
}
