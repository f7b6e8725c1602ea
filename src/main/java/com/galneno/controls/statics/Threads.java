package com.galneno.controls.statics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galneno.controls.objects.ThreadAsync;

import java.util.ArrayList;

public class Threads {

    public static Handler handler_ui = new Handler(Looper.getMainLooper());                         // Set again by Application.Initialize
    public static final Handler handler_background;
    public static final ArrayList<ThreadAsync> running_threads = new ArrayList<>();

    static {
        // One looper thread, started once per process; work posted to handler_background runs in
        // posting order on it.
        HandlerThread thread = new HandlerThread("BACKGROUND");
        thread.start();
        handler_background = new Handler(thread.getLooper());
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Runs at once when called on the UI thread, else posts to it
    public static void RunOnUI(Runnable runnable) {
        if (runnable == null) return;
        if (isMainThread()) {
            try { runnable.run(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        }
        else handler_ui.post(runnable);
    }

    /**
     * Always posts, even from the UI thread, so the runnable never runs inside the caller.
     */
    public static void RunOnUI(Runnable runnable, long delay) {
        if (runnable != null) handler_ui.postDelayed(runnable, delay);
    }

    public static void RunOnUIDelayed(Runnable runnable, int delay) {
        RunOnUI(runnable, delay);
    }

    // A Thread handed in is started itself, so that its interrupt reaches the runnable
    public static void RunOnBackground(Runnable runnable) {
        if (runnable == null) return;
        try {
            // A Thread that has already started throws here; that is caught and printed.
            Thread thread = runnable instanceof Thread ? (Thread) runnable : new Thread(runnable);
            thread.start();
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    public static void PrepareLooper() {
        // Looper.prepare throws on a thread that already has a looper; the check makes repeated
        // calls harmless.
        try { if (Looper.myLooper() == null) Looper.prepare(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    public static void StartThread(ThreadAsync thread) {
        // The contains check keeps each thread listed once; the list lock is shared with
        // RemoveThread.
        synchronized (running_threads) { if (!running_threads.contains(thread)) running_threads.add(thread); }
    }

    public static void RemoveThread(ThreadAsync thread) {
        synchronized (running_threads) { running_threads.remove(thread); }
    }

    // The method that called the caller of this method
    public static String GetCallerMethod() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // A stack shorter than five frames yields an empty string instead of an index error.
        if (stack.length < 5) return "";
        return stack[4].getClassName() + "." + stack[4].getMethodName() + " line " + stack[4].getLineNumber();
    }

    // Up to [depth] calls of the stack that lead to [from_method], each joined by [separator]
    public static String GetMethodStack(int depth, String separator, String from_method) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        int start = 0;
        // Matches by method name alone, in any class, and takes the first match from the top; with
        // no match the walk starts at frame 0, this method's own frames included.
        for (int i = 0; i < stack.length; i++) if (stack[i].getMethodName().equals(from_method)) { start = i + 1; break; }
        // A depth of 0 or less gives an empty string.
        for (int i = start; i < stack.length && i < start + depth; i++) {
            if (sb.length() > 0) sb.append(separator == null ? " <- " : separator);
            sb.append(stack[i].getClassName()).append(".").append(stack[i].getMethodName()).append(" line ").append(stack[i].getLineNumber());
        }
        return sb.toString();
    }
}
