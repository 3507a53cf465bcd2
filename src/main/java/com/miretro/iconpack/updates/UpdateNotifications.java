/*
 * Sets up update notifications. activate creates the notification channel, then enqueues a daily
 * UpdateCheckWorker run and a one-time run, both of which wait for a network connection. On API 33
 * and later it also asks once for notification permission. The one-time ask is remembered in
 * private preferences, so a denial is never asked again.
 */
package com.miretro.iconpack.updates;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Starts and maintains Play update checks. */
public final class UpdateNotifications {
    /**
     * Package-visible so other classes in this package can post to the same channel.
     */
    static final String CHANNEL_ID = "icon_pack_updates";
    private static final String PERIODIC_WORK = "icon-pack-play-update-check";
    private static final String IMMEDIATE_WORK = "icon-pack-play-update-check-now";
    private static final String PREFS = "update_notifications";
    private static final String PERMISSION_ASKED = "permission_asked";

    private UpdateNotifications() {}

    public static void activate(Activity activity) {
        createChannel(activity);
        Constraints network = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                UpdateCheckWorker.class, 1, TimeUnit.DAYS).setConstraints(network).build();
        // KEEP leaves an existing daily schedule alone, so calling activate again does not reset
        // its timing.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, periodic);
        OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(UpdateCheckWorker.class)
                .setConstraints(network).build();
        // KEEP drops this request while an earlier one-time check is still unfinished, which
        // prevents duplicate checks.
        WorkManager.getInstance(activity).enqueueUniqueWork(
                IMMEDIATE_WORK, ExistingWorkPolicy.KEEP, immediate);

        // Below API 33 no runtime permission is needed, and a granted permission needs no request.
        if (Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences.getBoolean(PERMISSION_ASKED, false)) return;
        // The flag is saved before asking, so the prompt is shown at most once whatever the user
        // answers.
        preferences.edit().putBoolean(PERMISSION_ASKED, true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 701);
    }

    static void createChannel(Context context) {
        // Notification channels exist only from API 26; creating one with the same id again does
        // not add a duplicate.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Icon pack updates", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifies you when a newer icon pack version is available on Google Play.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
