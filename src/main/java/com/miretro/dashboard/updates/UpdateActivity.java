/*
 * Runs a Google Play in-app update from a screen that shows only a status line and dialogs. On
 * each resume it asks the AppUpdateManager for update info, and handleInfo then shows progress,
 * starts an immediate or flexible flow, offers to install an update that is already downloaded, or
 * finishes when nothing is pending. The callbacks share the flags resumed, checking, flowActive
 * and dialogVisible so that only one check, one flow and one dialog run at a time. A failure that
 * arrives while the screen is paused is held in pendingFailure and shown on the next resume. The
 * update type and any held failure survive recreation through the saved state bundle.
 */
package com.miretro.dashboard.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.miretro.dashboard.BuildConfig;
import com.miretro.dashboard.DashboardAppearance;
import com.miretro.dashboard.R;

public class UpdateActivity extends Activity {

    /**
     * Request code passed to the update flow; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int UPDATE_REQUEST = 1702;

    private AppUpdateManager manager;
    private TextView status;
    /**
     * True between onResume and onPause; callbacks that arrive while it is false skip their UI
     * work or defer it.
     */
    private boolean resumed;
    /**
     * Set while an update-info request is outstanding, so a second resume or a retry does not
     * issue another request.
     */
    private boolean checking;
    /**
     * True from the moment a flow is launched until it ends or fails; it stops onResume from
     * starting a new check while a flow is running.
     */
    private boolean flowActive;
    /**
     * Keeps the install-ready and failure dialogs from stacking; each dialog button clears it
     * before acting.
     */
    private boolean dialogVisible;
    /**
     * -1 means no flow has been started yet; otherwise it holds an AppUpdateType value, which is
     * used to tell a flexible result from an immediate one.
     */
    private int activeType = -1;
    /**
     * Failure message raised while paused; it is shown and cleared on the next onResume.
     */
    private String pendingFailure;

    /**
     * Receives install progress from Play while registered, from onCreate to onDestroy; only the
     * downloaded and failed states are acted on.
     */
    private final InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showInstallReady();
        } else if (state.installStatus() == InstallStatus.FAILED) {
            showFailure("Google Play could not install the update.");
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate so the light style applies to this window.
        if (DashboardAppearance.current(this).isLight(this)) {
            setTheme(R.style.DashboardLightTheme);
        }
        super.onCreate(state);
        // An ineligible install gets only an explanatory dialog; manager stays null, so onResume
        // and onDestroy do nothing further.
        if (!isEligible()) {
            new AlertDialog.Builder(this)
                    .setTitle("Google Play updates")
                    .setMessage("Google Play updates are available for the edition installed from Google Play.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }
        // These values are restored only on recreation; a fresh launch keeps the -1 and null
        // defaults.
        if (state != null) {
            activeType = state.getInt("activeUpdateType", -1);
            pendingFailure = state.getString("pendingUpdateFailure");
        }
        status = new TextView(this);
        status.setText("Checking Google Play for updates\u2026");
        status.setTextSize(17);
        status.setGravity(Gravity.CENTER);
        setContentView(status);
        manager = createUpdateManager();
        // Registering here and unregistering in onDestroy keeps the listener attached across pause
        // and resume, so a finished download is not missed.
        manager.registerListener(listener);
    }

    protected AppUpdateManager createUpdateManager() {
        return AppUpdateManagerFactory.create(this);
    }

    protected boolean isEligible() {
        return PlayInstallation.isEligible(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (manager == null) return;
        // A deferred failure takes priority over a new check, and it is cleared before being shown
        // so that it is displayed only once.
        if (pendingFailure != null) {
            String failure = pendingFailure;
            pendingFailure = null;
            showFailure(failure);
        } else if (!flowActive && !dialogVisible) {
            checkAndStart();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("activeUpdateType", activeType);
        state.putString("pendingUpdateFailure", pendingFailure);
    }

    @Override
    protected void onDestroy() {
        if (manager != null) manager.unregisterListener(listener);
        super.onDestroy();
    }

    private void checkAndStart() {
        if (checking) return;
        checking = true;
        manager.getAppUpdateInfo().addOnCompleteListener(task -> {
            checking = false;
            // The result may arrive after the user paused or left; checking has already been
            // cleared, so the next resume can check again.
            if (isDestroyed() || isFinishing() || !resumed) return;
            if (task.isSuccessful()) handleInfo(task.getResult());
            else showFailure("Google Play could not check for the update.");
        });
    }

    private void handleInfo(AppUpdateInfo info) {
        // Install states are checked before availability, so a download that is already running or
        // finished is reported instead of being started again.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showInstallReady();
        } else if (info.installStatus() == InstallStatus.DOWNLOADING
                || info.installStatus() == InstallStatus.PENDING
                || info.installStatus() == InstallStatus.INSTALLING) {
            // PENDING is also shown as downloading.
            status.setText(info.installStatus() == InstallStatus.INSTALLING
                    ? "Installing update\u2026" : "Downloading update\u2026");
        } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // An immediate update that was started earlier and is still in progress is picked up
            // again with the same flow type.
            start(info, AppUpdateType.IMMEDIATE);
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.availableVersionCode() > BuildConfig.VERSION_CODE) {
            // Immediate is preferred over flexible; for example, when Play allows both, the
            // immediate flow is used.
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                start(info, AppUpdateType.IMMEDIATE);
            } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                start(info, AppUpdateType.FLEXIBLE);
            } else {
                showFailure("This update cannot be started automatically on this device.");
            }
        } else {
            // Any other case ends the screen with a toast, such as no update at all or an
            // available version code that is not higher than this build's.
            Toast.makeText(this, "No pending Google Play update was found.",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void start(AppUpdateInfo info, int type) {
        // flowActive is set before launching, so a second handleInfo during the launch returns
        // here; both launch-failure paths reset it.
        if (flowActive) return;
        activeType = type;
        flowActive = true;
        try {
            // A false return and an exception both mean no Play screen was shown, so each leads to
            // the same failure dialog.
            boolean started = manager.startUpdateFlowForResult(
                    info, this, AppUpdateOptions.newBuilder(type).build(), UPDATE_REQUEST);
            if (!started) {
                flowActive = false;
                showFailure("Google Play did not start the update.");
            }
        } catch (Exception error) {
            flowActive = false;
            showFailure("Google Play did not start the update.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass alone.
        if (requestCode != UPDATE_REQUEST) return;
        flowActive = false;
        // Any result other than OK, including the user cancelling, is shown as a failure with
        // retry and store options.
        if (resultCode != Activity.RESULT_OK) {
            showFailure("The update was not installed.");
        } else if (activeType == AppUpdateType.FLEXIBLE) {
            // An accepted flexible update keeps downloading in the background. flowActive stays
            // true so onResume does not start another check, and completion arrives through the
            // listener (or, when it comes while paused, through the next resume's check).
            flowActive = true;
            status.setText("Downloading update\u2026");
        } else {
            // A completed immediate update needs nothing more from this screen.
            finish();
        }
    }

    private void showInstallReady() {
        // Skipped while paused. Clearing flowActive lets the next resume check again, see DOWNLOADED
        // and show the dialog then.
        if (!resumed) flowActive = false;
        // Only one dialog is shown at a time, because both the listener and handleInfo can call
        // this for the same download.
        if (dialogVisible || !resumed || isFinishing() || isDestroyed()) return;
        dialogVisible = true;
        new AlertDialog.Builder(this)
                .setTitle("Update downloaded")
                .setMessage("Restart the icon pack now to finish installing the update.")
                .setCancelable(false)
                .setPositiveButton("INSTALL NOW", (dialog, which) -> {
                    dialogVisible = false;
                    // Only a failure of completeUpdate is handled here; success is left to Play.
                    manager.completeUpdate().addOnFailureListener(error ->
                            showFailure("Google Play could not finish installing the update."));
                })
                .setNegativeButton("LATER", (dialog, which) -> {
                    dialogVisible = false;
                    finish();
                })
                .show();
    }

    /**
     * Tries the Play Store app first, then a web details page for this package, then a toast; the
     * screen finishes in every case.
     */
    private void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()))
                    .setPackage("com.android.vending"));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException | SecurityException unavailable) {
                Toast.makeText(this, "Google Play is unavailable.", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    private void showFailure(String message) {
        // The flags are cleared even when no dialog appears, so a later resume or retry can check
        // again.
        flowActive = false;
        checking = false;
        if (isFinishing() || isDestroyed()) return;
        // While paused, the message is kept for onResume instead of building a dialog over a
        // hidden screen.
        if (!resumed) {
            pendingFailure = message;
            return;
        }
        // If a dialog is already visible, this message is dropped rather than queued.
        if (dialogVisible) return;
        dialogVisible = true;
        new AlertDialog.Builder(this)
                .setTitle("Update not installed")
                .setMessage(message)
                .setPositiveButton("TRY AGAIN", (dialog, which) -> {
                    dialogVisible = false;
                    // Retrying reruns the info check, which leads back through handleInfo.
                    checkAndStart();
                })
                .setNegativeButton("OPEN GOOGLE PLAY", (dialog, which) -> {
                    dialogVisible = false;
                    openStore();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
