/*
 * Wraps a pair of Runnables in an AsyncTask. The first runs in doInBackground; the second runs on
 * the UI thread in onPostExecute, but only if the first finished without an exception and the task
 * was not cancelled. Each instance registers with Threads when its background work begins and
 * deregisters after post-execution or cancellation, and a static counter numbers instances for the
 * debug logs.
 */
package com.galneno.controls.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

public class ThreadAsync extends AsyncTask<String, Void, String> {

    public String id;

    /**
     * Static counter shared by all instances; the first instance constructed gets index 1, the
     * next gets 2, and so on.
     */
    public static long thread_unique_indexes = 0;
    public long thread_unique_index;

    public static final String TAG = "THREAD_ASYNC";

    private Runnable background_runnable = null;
    private Runnable ui_runnable = null;

    public ThreadAsync (Runnable background_runnable, Runnable ui_runnable) {

        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;

        thread_unique_indexes++;
        thread_unique_index = thread_unique_indexes;

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            // In this constructor id is still null at this point.
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Caller " + Threads.GetCallerMethod());
        }

    }

    public ThreadAsync (Runnable background_runnable, Runnable ui_runnable, String id) {

        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;
        this.id = id;

        thread_unique_indexes++;
        thread_unique_index = thread_unique_indexes;

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Caller " + Threads.GetCallerMethod());
        }

    }

    @Override
    protected void onPreExecute () {
    }

    @Override
    protected String doInBackground (String... arg0) {

        Throwable pending_throwable = null;

        // Registers this task with Threads; onPostExecute and both onCancelled overrides remove it
        // again.
        Threads.StartThread(this);

        long timer = System.currentTimeMillis();

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Tid " + Thread.currentThread().getId());
        }

        try {
            // A task cancelled before this check skips the runnable but still returns a non-null
            // result. AsyncTask then calls onCancelled instead of onPostExecute.
            if (background_runnable != null && !isCancelled()) {
                background_runnable.run();
            }
        } catch (Exception ex) {
            // Only Exception is caught here; the null return below is the signal that makes
            // onPostExecute skip ui_runnable.
            pending_throwable = ex;
            ErrorHandler.PrintError(ex);
        }

        if (pending_throwable != null) {
            return null;
        }

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index + " - Duration: " + ((System.currentTimeMillis() - timer)) + "ms");
        }

        // Any non-null value would do, since onPostExecute only checks result against null.
        return "No errors";

    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(String result) {

        try {

            if (ui_runnable != null && !isCancelled() && result != null) {
                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }
                ui_runnable.run();
                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }
            }

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        // Deregistration happens even when ui_runnable throws, because the catch above absorbs the
        // exception.
        Threads.RemoveThread(this);

    }

    @Override
    protected void onCancelled(String result) {

        super.onCancelled(result);

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }

        Threads.RemoveThread(this);

    }

    @Override
    protected void onCancelled () {

        super.onCancelled();

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }

        Threads.RemoveThread(this);

    }

}
