package com.dalvoro.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvoro.common.Mylog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs RequestTasks on a thread pool and calls them back on the main thread. */
public class HttpAsyncExecutor {

    private static final HttpAsyncExecutor INSTANCE = new HttpAsyncExecutor();

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static HttpAsyncExecutor getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final <Params, Progress, Result> RequestHandle execute(Context context, final RequestTask<Params, Progress, Result> task, final Params... params) {
        final RequestHandle handle = new RequestHandle(task);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                boolean done = false;
                try {
                    result = task.doInBackground(params);
                    done = true;
                } catch (Throwable t) {
                    Mylog.printStackTrace(t);
                }
                final Result r = result;
                final boolean deliver = done;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (deliver && !task.cancelled) task.onPostExecute(r);
                        } finally {
                            handle.finished = true;
                        }
                    }
                });
            }
        });
        return handle;
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Work for HttpAsyncExecutor; cancellation is cooperative (poll isCancelled()). */
    public static abstract class RequestTask<Params, Progress, Result> {

        volatile boolean cancelled;

        protected abstract Result doInBackground(Params... params);

        /** Main thread; not called after cancel or when doInBackground threw. */
        protected void onPostExecute(Result result) {
        }

        protected void onProgressUpdate(Progress... values) {
        }

        /** Posts onProgressUpdate to the main thread; dropped once the task is cancelled. */
        @SafeVarargs
        protected final void sendProgressUpdate(final Progress... values) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) onProgressUpdate(values);
                }
            });
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** State of one execute() call. */
    public static class RequestHandle {

        private final RequestTask<?, ?, ?> task;
        volatile boolean finished;

        RequestHandle(RequestTask<?, ?, ?> task) {
            this.task = task;
        }

        public boolean isCancelled() {
            return task.cancelled;
        }

        /** True once the result was delivered (or dropped), also after doInBackground threw. */
        public boolean isFinished() {
            return finished;
        }

        /** No-op once finished. */
        public void cancel() {
            if (!finished) task.cancelled = true;
        }
    }
}
