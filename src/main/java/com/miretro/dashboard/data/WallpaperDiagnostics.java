/*
 * Collects diagnostics for wallpaper loading: a flag set by any failure, and a log capped at the
 * latest 16 "phase: detail" lines. describe() reduces a throwable and up to five links of its
 * cause chain to a category plus the chain of class names. copyText() prefixes the log with the
 * app version and Android API level for sharing. Writers and readers synchronize on the instance.
 */
package com.miretro.dashboard.data;

import android.os.Build;
import android.util.Log;

import com.miretro.dashboard.BuildConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;

import javax.net.ssl.SSLException;

import org.json.JSONException;

public final class WallpaperDiagnostics {
    private static final int MAX_EVENTS = 16;
    private static final int MAX_ERROR_CAUSES = 5;
    private boolean problems;
    private final ArrayDeque<String> events = new ArrayDeque<>();

    public static String describe(Throwable error) {
        StringBuilder chain = new StringBuilder();
        int count = 0;
        String category = "OTHER";
        Throwable current = error;
        // count is checked before it increments, so at most five links are read; this also stops
        // on a cyclic cause chain.
        while (current != null && count++ < MAX_ERROR_CAUSES) {
            if (chain.length() > 0) chain.append(" > ");
            chain.append(current.getClass().getSimpleName());
            // Later, deeper causes overwrite the category, so the innermost specific type wins,
            // e.g. IOException wrapping UnknownHostException gives "DNS [IOException >
            // UnknownHostException]". SocketTimeoutException is tested before its superclass
            // InterruptedIOException and so reports TIMEOUT.
            if (current instanceof RemoteFiles.HttpStatusException)
                category = "HTTP " + ((RemoteFiles.HttpStatusException) current).status;
            else if (current instanceof UnknownHostException)
                category = "DNS";
            else if (current instanceof SocketTimeoutException)
                category = "TIMEOUT";
            else if (current instanceof SSLException)
                category = "TLS";
            else if (current instanceof JSONException)
                category = "JSON";
            else if (current instanceof OutOfMemoryError)
                category = "MEMORY";
            else if (current instanceof InterruptedIOException || current instanceof InterruptedException)
                category = "CANCELLED";
            else if (current instanceof IOException && category.equals("OTHER"))
                category = "IO";
            current = current.getCause();
        }
        return category + " [" + chain + "]";
    }

    /**
     * Merges another instance's flag and events; each event goes through note with an "additional
     * feed" phase, so the 16-entry cap still applies and the oldest entries are dropped first.
     */
    void append(WallpaperDiagnostics other) {
        problems |= other.problems;
        for (String event : other.events) note("additional feed", event);
    }

    public synchronized String copyText() {
        StringBuilder text = new StringBuilder("Halloween wallpaper diagnostics\n");
        text.append("App: ").append(BuildConfig.VERSION_NAME).append(" / ");
        text.append(BuildConfig.VERSION_CODE).append('\n');
        text.append("Android API: ").append(Build.VERSION.SDK_INT).append('\n');
        for (String event : events) text.append(event).append('\n');
        return text.toString();
    }

    public void failure(String phase, Throwable error) {
        // The description and the log call run outside the lock; only the flag and the event list
        // are updated under it.
        String method = describe(error);
        synchronized (this) {
            problems = true;
            note(phase, method);
        }
        Log.w("HalloweenWallpapers", phase + ": " + method);
    }

    public synchronized boolean hasProblems() {
        return problems;
    }

    public synchronized void note(String phase, String detail) {
        // Drops the oldest line once 16 are held, so the log keeps the most recent events.
        if (events.size() == MAX_EVENTS) events.removeFirst();
        events.add(phase + ": " + detail);
    }
}
