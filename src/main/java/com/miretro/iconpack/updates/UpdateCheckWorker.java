/*
 * Worker that adds nothing to the dashboard UpdateCheckWorker and passes its context and
 * parameters straight through to it.
 */
package com.miretro.iconpack.updates;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class UpdateCheckWorker extends com.miretro.dashboard.updates.UpdateCheckWorker {
    public UpdateCheckWorker(
            Context context,
            WorkerParameters parameters
    ) {
        super(context, parameters);
    }
}
