/*
 * Background job that passes the "ziplist" input string to ShiftSyncManager.purgeZipList and
 * always reports success, so WorkManager never retries it.
 */
package com.evtetia.apps.buddy.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DatabaseCleanhouseWorker extends Worker {

    public DatabaseCleanhouseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Data inputData = getInputData();
        // A missing "ziplist" key gives null, which is passed on unchanged.
        ShiftSyncManager.purgeZipList(inputData.getString("ziplist"));
        return Result.success();
    }

}
