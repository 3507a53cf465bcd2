/*
 * Keeps per-widget city choices and per-location weather payloads in the private "weather"
 * SharedPreferences file, and downloads payloads from a gateway URL read from the weather.json
 * asset. Payloads are keyed by coordinates truncated to four decimals, so widgets showing the same
 * place share one cached payload, one retry deadline and one lock. refresh returns the cache while
 * it is fresh or a retry deadline is pending; otherwise it downloads, checks units and stores the
 * payload, and on failure it marks the cached copy stale with a message and pushes the next
 * attempt 15 minutes out. reading turns a stored payload into a Reading by picking the forecast
 * point nearest a given time.
 */
package com.miretro.iconpack.weather;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared weather cache and gateway client. */
public final class WeatherStore {
	/**
	 * Public pool for callers outside this class; only two tasks run at once.
	 */
	public static final ExecutorService IO = Executors.newFixedThreadPool(2);
	/**
	 * One lock object per coordinate key, created on first use and never removed, so refreshes of
	 * the same place run one after another while different places proceed in parallel.
	 */
	private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
	/**
	 * Times are epoch milliseconds, with 0 meaning absent or unparseable; celsius stays null when
	 * no usable forecast point was found.
	 */
	public static final class Reading {
		@Nullable public Double celsius;
		public long receivedAt;
		public long expiresAt;
		public long producedAt;
		public long validAt;
		public boolean stale;
		@NonNull public String error = "";
		@NonNull public String temperature() {
			if (celsius == null) return "—°";
			// Anything that rounds to zero, -0.0 included, becomes +0.0 and prints "0°C" instead of
			// "-0°C".
			double value = Math.abs(celsius) < 0.5d ? 0d : celsius;
			// %.0f rounds to the nearest whole degree with halves going up, so 21.5 prints "22°C".
			return String.format(Locale.getDefault(), "%.0f°C", value);
		}
	}

	private final Context context;
	private final SharedPreferences prefs;

	public WeatherStore(@NonNull Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("weather", Context.MODE_PRIVATE);
	}

	@NonNull public static String coordinate(double value) {
		// Truncates toward zero instead of rounding: 59.91237 becomes "59.9123" and -10.75679
		// becomes "-10.7567", and toPlainString avoids exponent notation.
		return BigDecimal.valueOf(value).setScale(4, RoundingMode.DOWN).toPlainString();
	}

	@NonNull public static String endpoint(@NonNull Context context) {
		try (InputStream input = context.getAssets().open("weather.json")) {
			String value = new JSONObject(readText(input)).optString("gatewayUrl");
			URI uri = URI.create(value);
			String host = uri.getHost();
			// A URL is accepted only if it is https with a host and has no user info, query or
			// fragment, since refresh appends its own path and query; a missing asset or key also
			// ends in "".
			if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null ||
					uri.getQuery() != null || uri.getFragment() != null) return "";
			return value.replaceAll("/+$", "");
		} catch (Exception ignored) { return ""; }
	}

	public static long instant(@NonNull String value) {
		// Instant.parse accepts only UTC ISO-8601 text; empty or malformed input returns 0, which
		// reading treats as a missing time.
		try { return Instant.parse(value).toEpochMilli(); }
		catch (Exception ignored) { return 0; }
	}

	public static String key(@NonNull JSONObject city) {
		return coordinate(city.optDouble("lat")) + "," + coordinate(city.optDouble("lon"));
	}

	public static Reading reading(@NonNull JSONObject payload, long now) {
		Reading result = new Reading();
		result.error = payload.optString("error");
		// Gateway times are seconds, possibly fractional, so 90.5 becomes 90500 ms.
		result.receivedAt = (long) (payload.optDouble("receivedAt", 0d) * 1000d);
		result.expiresAt = (long) (payload.optDouble("expiresAt", 0d) * 1000d);
		// The reading is stale if the gateway says so or the expiry has passed; a missing
		// expiresAt becomes 0, so such a payload is always stale.
		result.stale = payload.optBoolean("stale") || result.expiresAt <= now;
		try {
			JSONObject properties = payload.getJSONObject("forecast").getJSONObject("properties");
			JSONObject meta = properties.getJSONObject("meta");
			// Any unit other than celsius leaves celsius null, but the error, times and stale flag
			// set above are still returned.
			if (!"celsius".equals(meta.getJSONObject("units").getString("air_temperature"))) return result;
			result.producedAt = instant(meta.optString("updated_at"));
			JSONArray timeseries = properties.getJSONArray("timeseries");
			JSONObject nearest = null;
			long bestDelta = Long.MAX_VALUE;
			// The scan keeps the point closest to now in either direction, skips points whose time
			// did not parse, and on a tie keeps the earlier index because delta must be strictly
			// smaller.
			for (int i = 0; i < timeseries.length(); i++) {
				JSONObject point = timeseries.getJSONObject(i);
				long validAt = instant(point.optString("time"));
				long delta = Math.abs(now - validAt);
				if (validAt > 0 && delta < bestDelta) {
					bestDelta = delta;
					nearest = point;
					result.validAt = validAt;
				}
			}
			// A nearest point more than 6 hours away yields no temperature, though validAt still
			// holds that point's time.
			if (nearest == null || bestDelta > 6L * 60 * 60 * 1000) return result;
			// A nearest point more than 90 minutes ahead is also rejected: with now at 12:00, a
			// nearest point at 13:31 gives no temperature.
			if (result.validAt > now + 90L * 60 * 1000) return result;
			double value = nearest.getJSONObject("data").getJSONObject("instant")
				.getJSONObject("details").optDouble("air_temperature", Double.NaN);
			if (Double.isFinite(value)) result.celsius = value;
			// Since points over 90 minutes ahead were rejected, this only flags points between 90
			// minutes and 6 hours in the past, such as one 3 hours old.
			result.stale |= bestDelta > 90L * 60 * 1000;
		} catch (Exception ignored) { }
		return result;
	}

	@NonNull public JSONObject cached(@NonNull JSONObject city) {
		// A missing entry parses "", which throws, so an uncached city gets an empty object.
		try { return new JSONObject(prefs.getString("data:" + key(city), "")); }
		catch (Exception ignored) { return new JSONObject(); }
	}

	@Nullable public JSONObject city(int widgetId) {
		// Returns null when no city is saved for the widget or the stored text is not valid JSON.
		try { return new JSONObject(prefs.getString("city:" + widgetId, "")); }
		catch (Exception ignored) { return null; }
	}

	public void setCity(int widgetId, @NonNull JSONObject city) {
		// optDouble returns NaN for a missing lat or lon, so missing coordinates fail the
		// finiteness check along with out-of-range values and an empty name.
		if (!Double.isFinite(city.optDouble("lat")) || !Double.isFinite(city.optDouble("lon")) ||
				Math.abs(city.optDouble("lat")) > 90d || Math.abs(city.optDouble("lon")) > 180d ||
				city.optString("name").isEmpty())
			throw new IllegalArgumentException("Invalid city");
		// commit writes synchronously, so the city is readable through city() as soon as this
		// returns.
		prefs.edit().putString("city:" + widgetId, city.toString()).commit();
	}

	public void remove(int widgetId) { prefs.edit().remove("city:" + widgetId).commit(); }
	private static String readText(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
		return output.toString("UTF-8");
	}

	@NonNull public JSONObject refresh(@NonNull JSONObject city) {
		String cityKey = key(city);
		Object lock = LOCKS.computeIfAbsent(cityKey, ignored -> new Object());
		synchronized (lock) {
			long now = System.currentTimeMillis();
			JSONObject current = cached(city);
			// An empty cache gives NaN times 1000, which is never greater than now, so it falls
			// through to a download.
			if (current.optDouble("expiresAt") * 1000d > now && !current.optBoolean("stale"))
				return current;
			// The retry deadline blocks new attempts for 60 seconds after an attempt starts and
			// for 15 minutes after a failure.
			if (prefs.getLong("retry:" + cityKey, 0) > now) return current;
			String gateway = endpoint(context);
			if (gateway.isEmpty()) {
				markFailure(cityKey, current, "Weather service is not configured");
				return current;
			}
			// The deadline is recorded before connecting, so calls within the next minute return
			// the cache even while this request waits on its timeouts.
			prefs.edit().putLong("retry:" + cityKey, now + 60_000).commit();
			HttpURLConnection connection = null;
			try {
				URL url = new URL(gateway + "/v1/weather?lat=" + coordinate(city.getDouble("lat")) +
					"&lon=" + coordinate(city.getDouble("lon")));
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(12_000);
				connection.setReadTimeout(15_000);
				// Redirects are not followed, so any 3xx answer fails the status check below.
				connection.setInstanceFollowRedirects(false);
				int status = connection.getResponseCode();
				if (status != 200) throw new IOException("Service unavailable (" + status + ")");
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try (InputStream input = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					for (int read; (read = input.read(buffer)) != -1; ) {
						output.write(buffer, 0, read);
						// Reading stops once more than 2,000,000 bytes are buffered.
						if (output.size() > 2_000_000) throw new IOException("Oversize response");
					}
				}
				JSONObject payload = new JSONObject(output.toString("UTF-8"));
				JSONObject forecast = payload.getJSONObject("forecast");
				String units = forecast.getJSONObject("properties").getJSONObject("meta")
					.getJSONObject("units").getString("air_temperature");
				// Units are checked before caching, so a payload in other units never replaces the
				// cached copy.
				if (!"celsius".equals(units)) throw new IOException("Unsupported weather units");
				// downloadedAt is stored in seconds, like the gateway's own time fields.
				payload.put("downloadedAt", System.currentTimeMillis() / 1000d);
				payload.put("cityKey", cityKey);
				// apply writes asynchronously, and the retry deadline stays one minute from the
				// start of this attempt.
				prefs.edit().putString("data:" + cityKey, payload.toString()).putLong("retry:" + cityKey,
						now + 60_000).apply();
				return payload;
			} catch (Exception ignored) {
				markFailure(cityKey, current, "Connection unavailable · retry later");
				return current;
			} finally {
				if (connection != null) connection.disconnect();
			}
		}
	}

	private void markFailure(String cityKey, JSONObject current, String message) {
		// The cached object is changed in place and stored back, so the widget keeps its last
		// temperature, now flagged stale with the message; an empty cache is stored holding only
		// stale and error.
		try { current.put("stale", true); current.put("error", message); }
		catch (Exception ignored) { }
		prefs.edit().putString("data:" + cityKey, current.toString()).putLong("retry:" + cityKey,
			System.currentTimeMillis() + 15L * 60_000).apply();
	}
}
