/*
 * Checks HttpAsyncExecutor's task callbacks under Robolectric. doInBackground must run off the
 * main thread while onProgressUpdate and onPostExecute run on it. A task cancelled before it
 * finishes must get neither callback, and a task whose background work throws must still finish
 * without onPostExecute and without counting as cancelled. Each test starts a task, then
 * waitFinished pumps the main looper until the handle reports finished.
 */
package com.dalvoro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncExecutorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * Callbacks are posted to the main looper, so it is idled in a loop; the sleep lets the worker
     * run, and the 5-second limit turns a hang into a failed assertion.
     */
    private static void waitFinished(HttpAsyncExecutor.RequestHandle handle) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!handle.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(handle.isFinished());
    }

    @Test
    public void deliversProgressAndResultOnMainThread() throws Exception {
        // Under Robolectric the test runs on the main thread, so this thread is the one callbacks
        // must arrive on.
        final Thread main = Thread.currentThread();
        HttpAsyncExecutor.RequestHandle handle = HttpAsyncExecutor.getInstance().execute(context,
                new HttpAsyncExecutor.RequestTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        sendProgressUpdate("p");
                        // Yields "truex" when run on a worker thread with the parameter "x".
                        return (Thread.currentThread() != main) + params[0];
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        calls.add(values[0] + (Thread.currentThread() == main));
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        calls.add(result + (Thread.currentThread() == main));
                    }
                }, "x");
        waitFinished(handle);
        // Progress has to arrive before the result, and both must be tagged true, meaning
        // delivered on the main thread.
        assertEquals("[ptrue, truextrue]", calls.toString());
    }

    @Test
    public void cancelledTaskGetsNoPostExecute() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        HttpAsyncExecutor.RequestHandle handle = HttpAsyncExecutor.getInstance().execute(context,
                new HttpAsyncExecutor.RequestTask<String, Integer, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            // Holds the background work until after cancel, so the cancel always
                            // happens before the task can finish.
                            latch.await();
                        } catch (InterruptedException ignored) {
                        }
                        // Progress sent after the cancel, which the assertion below expects to be
                        // dropped.
                        sendProgressUpdate(1);
                        return isCancelled() ? "cancelled" : "ran";
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        calls.add("progress");
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        calls.add(result);
                    }
                });
        // Cancelled before the latch is released.
        handle.cancel();
        latch.countDown();
        waitFinished(handle);
        assertTrue(handle.isCancelled());
        // Neither the late progress nor a result reached the callbacks.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void throwingTaskStillFinishes() throws Exception {
        HttpAsyncExecutor.RequestHandle handle = HttpAsyncExecutor.getInstance().execute(context,
                new HttpAsyncExecutor.RequestTask<String, Integer, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        // The failure escapes doInBackground; the executor must still mark the
                        // handle finished.
                        throw new IllegalStateException("boom");
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        calls.add(result);
                    }
                });
        waitFinished(handle);
        // A task that throws is not reported as cancelled.
        assertFalse(handle.isCancelled());
        assertTrue(calls.isEmpty());
    }
}
