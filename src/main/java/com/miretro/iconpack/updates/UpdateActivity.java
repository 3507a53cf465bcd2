/*
 * Checks Google Play for an app update and drives the in-app update flow. onCreate registers the
 * install listener and queries update info; handleInfo then picks an immediate flow, a flexible
 * one, an install prompt or an exit. Three flags guard against repeat work: checking marks a
 * pending query, flowActive a started flow, and dialogVisible an open dialog. onResume re-queries
 * only when neither a query nor a flow is pending, and onDestroy unregisters the listener added in
 * onCreate. Subclasses can supply their own manager through createUpdateManager.
 */
package com.miretro.iconpack.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/** Minimal Play update entry point. */
public class UpdateActivity extends Activity {
    /**
     * Request code matched in onActivityResult to recognize the update flow's result.
     */
    private static final int UPDATE_REQUEST = 1702;
    private AppUpdateManager manager;
    private boolean checking, flowActive, dialogVisible;
    /**
     * Stays -1 until start runs; onActivityResult reads it to tell a flexible flow from an
     * immediate one.
     */
    private int activeType = -1;

    /**
     * Reports progress of a flexible download: a finished download prompts for install, and a
     * failed one shows the retry dialog.
     */
    private final InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showInstallReady();
        } else if (state.installStatus() == InstallStatus.FAILED) {
            showFailure("Google Play could not install the update.");
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        manager = createUpdateManager();
        manager.registerListener(listener);
        checkAndStart();
    }

    @Override protected void onResume() {
        super.onResume();
        // On first launch, checkAndStart has already set checking before onResume runs, so this
        // second query is skipped.
        if (manager != null && !flowActive && !checking) {
            manager.getAppUpdateInfo().addOnSuccessListener(this, info -> {
                // Coming back to an immediate update already under way restarts its flow so it can
                // finish.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    start(info, AppUpdateType.IMMEDIATE);
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    showInstallReady();
                }
            });
        }
    }

    @Override protected void onDestroy() {
        if (manager != null) manager.unregisterListener(listener);
        super.onDestroy();
    }

    protected AppUpdateManager createUpdateManager() {
        return AppUpdateManagerFactory.create(this);
    }

    private void checkAndStart() {
        // Both callbacks clear checking, so TRY AGAIN can query again after either outcome.
        if (checking) return;
        checking = true;
        manager.getAppUpdateInfo()
                .addOnSuccessListener(this, info -> {
                    checking = false;
                    handleInfo(info);
                })
                .addOnFailureListener(this, error -> {
                    checking = false;
                    showFailure("Google Play could not check for the update.");
                });
    }

    private void handleInfo(AppUpdateInfo info) {
        // A finished download is checked first, so a pending install takes priority over starting
        // another flow; immediate flows are preferred over flexible ones.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showInstallReady();
        } else if (info.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            start(info, AppUpdateType.IMMEDIATE);
        } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                start(info, AppUpdateType.IMMEDIATE);
            } else if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                start(info, AppUpdateType.FLEXIBLE);
            } else {
                showFailure("This update cannot be started automatically on this device.");
            }
        } else {
            // With nothing to install, the activity closes after the toast.
            Toast.makeText(this, "No pending Google Play update was found.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void start(AppUpdateInfo info, int type) {
        // flowActive is set before the call so that other paths ignore start while a flow runs; a
        // false return or an exception clears it again.
        if (flowActive) return;
        activeType = type;
        flowActive = true;
        try {
            AppUpdateOptions options = AppUpdateOptions.newBuilder(type).build();
            if (!manager.startUpdateFlowForResult(info, this, options, UPDATE_REQUEST)) {
                flowActive = false;
                showFailure("Google Play did not start the update.");
            }
        } catch (Exception error) {
            flowActive = false;
            showFailure("Google Play did not start the update.");
        }
    }

    private void openStore() {
        try {
            // Targets the Play Store app through a market URI; without it the catch opens the web
            // listing instead, and the activity finishes either way.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())).setPackage("com.android.vending"));
        } catch (ActivityNotFoundException error) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        finish();
    }

    private void showFailure(String message) {
        // The flags are cleared even when the dialog is suppressed, so a later retry is never
        // blocked.
        flowActive = false;
        checking = false;
        if (dialogVisible || isFinishing()) return;
        dialogVisible = true;
        new AlertDialog.Builder(this).setTitle("Update not installed").setMessage(message)
                .setPositiveButton("TRY AGAIN", (dialog, which) -> {
                    dialogVisible = false;
                    checkAndStart();
                })
                .setNegativeButton("OPEN GOOGLE PLAY", (dialog, which) -> {
                    dialogVisible = false;
                    openStore();
                })
                .setOnCancelListener(dialog -> dialogVisible = false)
                .show();
    }

    private void showInstallReady() {
        if (dialogVisible || isFinishing()) return;
        dialogVisible = true;
        new AlertDialog.Builder(this).setTitle("Update downloaded")
                .setMessage("Restart the icon pack now to finish installing the update.")
                .setCancelable(false)
                .setPositiveButton("INSTALL NOW", (dialog, which) -> {
                    dialogVisible = false;
                    // Failure to complete the install reopens the retry dialog.
                    manager.completeUpdate().addOnFailureListener(this,
                            error -> showFailure("Google Play could not finish installing the update."));
                })
                .setNegativeButton("LATER", (dialog, which) -> {
                    dialogVisible = false;
                    finish();
                })
                .show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != UPDATE_REQUEST) return;
        // A successful flexible flow means the download continues in the background, so flowActive
        // goes back to true; this keeps onResume from re-querying until the listener reports the
        // download. An immediate success simply closes the activity.
        flowActive = false;
        if (result != RESULT_OK) {
            showFailure("The update was not installed.");
        } else if (activeType == AppUpdateType.FLEXIBLE) {
            flowActive = true;
            Toast.makeText(this, "Downloading update…", Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }
}
