/*
 * Sets up update notifications for Play installs. It creates a notification channel, schedules a
 * daily network-bound background check plus one immediate check, and asks once for the Android 13
 * notification permission. Both work requests run UpdateCheckWorker, which shares CHANNEL_ID.
 */
package com.miretro.dashboard.updates;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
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

public final class UpdateNotifications {

    /**
     * Also read by UpdateCheckWorker, which creates this channel before posting.
     */
    static final String CHANNEL_ID = "icon_pack_updates";
    private static final String PERIODIC_WORK = "icon-pack-play-update-check";
    private static final String IMMEDIATE_WORK = "icon-pack-play-update-check-now";
    /**
     * The same preferences file that UpdateCheckWorker uses for the notified version, under a
     * different key.
     */
    private static final String PREFS = "update_notifications";
    private static final String PERMISSION_ASKED = "permission_asked";

    private UpdateNotifications() {
    }

    public static void activate(Activity activity) {
        if (!PlayInstallation.isEligible(activity)) return;
        createChannel(activity);
        schedule(activity);
        // The prompt is shown at most once per install, because the asked flag is written before
        // the request; a denial or dismissal is not followed by another prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PERMISSION_ASKED, false)) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(PERMISSION_ASKED, true).apply();
            activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 701);
        }
    }

    static void createChannel(Context context) {
        // Creating a channel with an existing ID keeps the user's chosen importance, so repeated
        // calls leave their settings in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Icon pack updates",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifies you when a newer icon pack version is available on Google Play.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        WorkManager manager = WorkManager.getInstance(context);
        // KEEP leaves an already scheduled daily check untouched, so repeated activation does not
        // restart its period.
        manager.enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(
                        UpdateCheckWorker.class,
                        1,
                        TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .build());
        // A one-time check runs as soon as a network is available; KEEP ignores this request while
        // an earlier one with the same name is still pending or running.
        manager.enqueueUniqueWork(
                IMMEDIATE_WORK,
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(UpdateCheckWorker.class)
                        .setConstraints(constraints)
                        .build());
    }
}
