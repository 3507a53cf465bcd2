/*
 * Robolectric checks that this edition's update paths do nothing. MainActivity schedules no
 * update-check work, the older iconpack worker posts nothing, and the dashboard's update screen
 * reports that the app is not eligible and then finishes. Two classes share each simple name here:
 * unqualified UpdateActivity and UpdateCheckWorker are the ones in this package, while the
 * com.miretro.iconpack.updates classes are written out in full. The notification test calls
 * notifyOnce directly to check permission gating and the once-per-newer-version rule.
 */
package com.miretro.dashboard.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.miretro.dashboard.Host;
import com.miretro.dashboard.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the androidx.startup initializers under the app's authority before each test, which is
     * how WorkManager is set up by default, so that WorkManager.getInstance works.
     */
    @Before public void startWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.iconpack.androidx-startup");
    }

    @Test public void homeActivationSchedulesNothingForThisEditionAndTheWorkerPostsNothing() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Dismisses the dialog MainActivity shows at launch, using its negative button, before the
        // work queues are checked.
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("icon-pack-play-update-check").get().isEmpty());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("icon-pack-play-update-check-now").get().isEmpty());

        OneTimeWorkRequest check = new OneTimeWorkRequest.Builder(com.miretro.iconpack.updates.UpdateCheckWorker.class).build();
        // getResult().get() blocks until the request is stored, so the wait that follows only
        // covers the run itself.
        WorkManager.getInstance(app).enqueue(check).getResult().get();
        Host.await(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(check.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) { throw new AssertionError(e); }
        });
        // Zero notifications after a successful run shows that the worker finished without posting
        // anything.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void settingsCheckOpensTheUpdateScreenWhichSaysNotEligible() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(activity.getWindow().getDecorView(), "Settings");
        Host.click(activity.getWindow().getDecorView(), "Check for Google Play updates");
        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), check.getComponent().getClassName());
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, check).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play updates", shadowOf(dialog).getTitle().toString());
        // The finish is posted to the main looper, so the looper is idled before isFinishing is
        // checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test public void olderUpdateScreenShowsThePlayFailure() {
        com.miretro.iconpack.updates.UpdateActivity screen =
            Robolectric.buildActivity(com.miretro.iconpack.updates.UpdateActivity.class).setup().get();
        // The failure dialog appears asynchronously, which is why the test waits for it.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update not installed", shadowOf(dialog).getTitle().toString());
        assertEquals("Google Play could not check for the update.", shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        // Cancelling the dialog leaves the activity open; the activity result sent afterwards
        // produces a second dialog with the not-installed message.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).callOnActivityResult(1702, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("The update was not installed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void eachNewerVersionIsNotifiedOnceAndOnlyWithPermission() {
        // Without POST_NOTIFICATIONS the call returns false and does not record 95, since the same
        // version succeeds once the permission is granted.
        assertFalse(UpdateCheckWorker.notifyOnce(app, 95));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(UpdateCheckWorker.notifyOnce(app, 93));
        assertTrue(UpdateCheckWorker.notifyOnce(app, 95));
        // Repeating 95, or asking for the lower 94, is refused; only the higher 96 is notified
        // again.
        assertFalse(UpdateCheckWorker.notifyOnce(app, 95));
        assertFalse(UpdateCheckWorker.notifyOnce(app, 94));
        assertTrue(UpdateCheckWorker.notifyOnce(app, 96));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The two successful calls leave one active notification, and it carries the text checked
        // next.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("A new icon pack version is ready on Google Play.",
            shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
