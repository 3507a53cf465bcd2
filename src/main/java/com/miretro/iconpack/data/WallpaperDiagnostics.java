/*
 * Keeps a bounded log of diagnostic lines for wallpaper loading and reduces errors to short
 * category tags. failure and note append under the object's lock, and failure also sets the flag
 * that hasProblems reports. copyText puts the build version and API level before the stored lines.
 */
package com.miretro.iconpack.data;

import android.os.Build;
import android.util.Log;

import com.miretro.dashboard.data.RemoteFiles;
import com.miretro.iconpack.BuildConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/** Small, copyable support report of recent events and reduced error details. */
public final class WallpaperDiagnostics {
  private final ArrayDeque<String> recent = new ArrayDeque<>();
  private boolean problem;

  /**
   * Walks at most five levels of the cause chain and joins simple class names, leaving messages
   * out. A later specific category overrides an earlier one, while IO applies only if nothing more
   * specific has been found. Example: an IOException caused by a SocketTimeoutException gives
   * TIMEOUT [IOException > SocketTimeoutException].
   */
  public static String describe(Throwable error) {
    StringBuilder summary = new StringBuilder();
    String category = "OTHER";
    Throwable current = error;
    for (int depth = 0; current != null && depth < 5; depth++) {
      if (summary.length() > 0) summary.append(" > ");
      summary.append(current.getClass().getSimpleName());
      if (current instanceof RemoteFiles.HttpStatusException) category = "HTTP " + ((RemoteFiles.HttpStatusException) current).status;
      else if (current instanceof UnknownHostException) category = "DNS";
      else if (current instanceof SocketTimeoutException) category = "TIMEOUT";
      else if (current instanceof SSLException) category = "TLS";
      else if (current instanceof JSONException) category = "JSON";
      else if (current instanceof OutOfMemoryError) category = "MEMORY";
      else if (current instanceof InterruptedIOException || current instanceof InterruptedException) category = "CANCELLED";
      else if (current instanceof IOException && category.equals("OTHER")) category = "IO";
      current = current.getCause();
    }
    return category + " [" + summary + ']';
  }

  public synchronized String copyText() {
    StringBuilder text = new StringBuilder("Halloween wallpaper diagnostics\nApp: ")
      .append(BuildConfig.VERSION_NAME).append(" / ").append(BuildConfig.VERSION_CODE)
      .append("\nAndroid API: ").append(Build.VERSION.SDK_INT).append('\n');
    for (String event : recent) text.append(event).append('\n');
    return text.toString();
  }
  public void failure(String stage, Throwable error) {
    String details = describe(error);
    synchronized (this) { problem = true; note(stage, details); }
    Log.w("HalloweenWallpapers", stage + ": " + details);
  }
  public synchronized boolean hasProblems() { return problem; }
  public synchronized void note(String stage, String message) {
    // Only the 16 most recent lines are kept; the oldest is dropped first.
    if (recent.size() == 16) recent.removeFirst();
    recent.add(stage + ": " + message);
  }
}
