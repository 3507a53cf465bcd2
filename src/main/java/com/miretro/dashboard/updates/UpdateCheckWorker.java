/*
 * Checks in the background for a newer Play release and posts one notification per new version.
 * doWork waits up to 20 seconds for the AppUpdateManager's info. When an update with a higher
 * version code than this build is available, it calls notifyOnce. notifyOnce checks the
 * permission, the notification settings and the channel state, then posts a notification that
 * opens UpdateActivity. It records the version in shared preferences so that the same version, or
 * an older one, is not announced again.
 */
package com.miretro.dashboard.updates;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.miretro.dashboard.BuildConfig;
import com.miretro.dashboard.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateCheckWorker extends Worker {

    /**
     * A fixed ID, so a newer announcement replaces the previous notification instead of adding a
     * second one.
     */
    private static final int NOTIFICATION_ID = 1701;
    private static final String PREFS = "update_notifications";
    /**
     * Highest version code already announced; 0 when nothing has been announced yet.
     */
    private static final String NOTIFIED_VERSION = "notified_version";

    public UpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Ineligible installs report success, so the work is not retried.
        if (!PlayInstallation.isEligible(getApplicationContext())) {
            return Result.success();
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<AppUpdateInfo> info = new AtomicReference<>();
        AppUpdateManagerFactory.create(getApplicationContext()).getAppUpdateInfo()
                .addOnSuccessListener(Runnable::run, result -> {
                    info.set(result);
                    latch.countDown();
                })
                .addOnFailureListener(Runnable::run, error -> {
                    Log.w("PackUpdate", "Play check failed: " + error.getClass().getSimpleName());
                    latch.countDown();
                });
        try {
            // On a timeout, info stays null and the method falls through to success without
            // notifying.
            if (!latch.await(20L, TimeUnit.SECONDS)) {
                Log.w("PackUpdate", "Play check timed out");
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag for the worker framework and gives up without notifying.
            Thread.currentThread().interrupt();
            return Result.success();
        }
        AppUpdateInfo result = info.get();
        if (result != null && result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && result.availableVersionCode() > BuildConfig.VERSION_CODE) {
            notifyOnce(getApplicationContext(), result.availableVersionCode());
        }
        // Every path returns success, so a failed check waits for the next periodic run rather
        // than being retried.
        return Result.success();
    }

    static boolean notifyOnce(Context context, int versionCode) {
        return notifyOnce(context, versionCode, UpdateNotifications.CHANNEL_ID);
    }

    /**
     * Synchronized on the class, so two callers cannot both pass the stored-version check and post
     * the same version twice.
     */
    static synchronized boolean notifyOnce(Context context, int versionCode, String channelId) {
        if (versionCode <= BuildConfig.VERSION_CODE) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        if (!notifications.areNotificationsEnabled()) return false;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: with 42 stored, version 42 returns false, while 43 is posted and 43 is stored.
        if (versionCode <= preferences.getInt(NOTIFIED_VERSION, 0)) return false;
        // Only the default channel is created here; a caller that passes another ID must already
        // have created that channel, or the check below returns false.
        if (UpdateNotifications.CHANNEL_ID.equals(channelId)) {
            UpdateNotifications.createChannel(context);
        }
        // From Android 8 on, a missing channel or one set to no importance returns false without
        // recording the version, so the version can still be announced later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channelId) == null
                || context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channelId).getImportance()
                == NotificationManager.IMPORTANCE_NONE)) {
            return false;
        }
        // Using the version code as the request code gives one PendingIntent per version;
        // FLAG_UPDATE_CURRENT refreshes it if that code is reused.
        PendingIntent intent = PendingIntent.getActivity(
                context,
                versionCode,
                new Intent(context, UpdateActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_update_notification)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager())
                        + " update available")
                .setContentText("A new icon pack version is ready on Google Play.")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS);
        try {
            notifications.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException error) {
            Log.w("PackUpdate", "Notification permission changed before posting");
            return false;
        }
        // The version is recorded only after a successful post.
        preferences.edit().putInt(NOTIFIED_VERSION, versionCode).apply();
        return true;
    }
}
