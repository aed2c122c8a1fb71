package com.dalvoro.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the parallel pool instead of the serial default.
 */
public class UtilAsyncTask {

    @SafeVarargs
    public static <P, Pr, R> void executeAsyncTask(AsyncTask<P, Pr, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
