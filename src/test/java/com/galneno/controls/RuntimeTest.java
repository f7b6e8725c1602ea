package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;

import com.galneno.controls.objects.Json;
import com.galneno.controls.objects.Scheduler;
import com.galneno.controls.objects.ThreadAsync;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Intents;
import com.galneno.controls.statics.L;
import com.galneno.controls.statics.Reflection;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {

    /**
     * Static, so methods called by name from elsewhere can leave a trace here.
     */
    public static String called;
    public static void Ping() { called = "ping"; }
    public static void Sum(String a, String b) { called = a + "+" + b; }
    /**
     * Private, to show that CallMethod reaches non-public methods.
     */
    private static String Hidden() { return "hidden"; }

    @Test
    public void reflection() {
        assertEquals(Boolean.FALSE, Reflection.GetProrerty(Json.class, "null_to_empty"));
        assertTrue(Reflection.SetProrerty(Json.class, "delimiter", "/"));
        assertEquals("/", Json.delimiter);
        // Reset after the test so other tests see the field unset.
        Json.delimiter = null;
        ThreadAsync t = new ThreadAsync(null, null, "x");
        assertEquals("x", Reflection.GetProrerty(t, "id"));
        // The given parameter types pick the overload.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Reflection.CallMethod(Strings.class, "MD5", new Class[]{String.class}, new Object[]{"abc"}));
        // Null types and null arguments call the method that takes no arguments.
        assertEquals("ABC", Reflection.CallMethod("abc", "toUpperCase", null, null));
        assertNull(Reflection.GetProrerty(t, "nope"));
        // Setting a value of the wrong type returns false instead of throwing.
        assertFalse(Reflection.SetProrerty(t, "id", 5));
        // An empty method name gives null.
        assertNull(Reflection.CallMethod(t, "", null, null));
        Runnable r = () -> {};
        assertTrue(Reflection.SetProrerty(t, "ui_runnable", r));
        assertSame(r, Reflection.GetProrerty(t, "ui_runnable"));
        assertEquals("hidden", Reflection.CallMethod(RuntimeTest.class, "Hidden", null, null));
    }

    @Test
    public void libraryIsInitialized() {
        assertTrue(Application.isLibraryInitialized());
    }

    @Test
    public void intents() {
        String pkg = Application.context.getPackageName();
        assertTrue(Intents.isAppInstalled(pkg));
        assertFalse(Intents.isAppInstalled("com.example.absent"));
        List<ResolveInfo> apps = Intents.getInstalledApps();
        assertEquals(pkg, apps.get(0).activityInfo.packageName);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Intents.OpenUrl(a, "http://127.0.0.1/x"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/x", i.getDataString());
        assertTrue(Intents.PlayVideoInYouTube(a, "abc"));
        assertEquals("vnd.youtube://abc", shadowOf(a).getNextStartedActivity().getDataString());
        // A null activity gives false.
        assertFalse(Intents.OpenUrl(null, "x"));
    }

    @Test
    public void logAndErrors() {
        ShadowLog.clear();
        assertEquals("hi", L.e("hi"));
        // Arrays are logged as indexed lines, and a null element logs as empty.
        assertEquals("[0]:a\n[1]:\n", L.e("T", new String[]{"a", null}));
        // Strings are quoted, numbers are not.
        assertEquals("[0]:1\n[1]:\"b\"\n", L.e(1, "b"));
        assertNull(L.e((Object) null));
        assertTrue(logged(L.TAG, "hi"));
        String err = ErrorHandler.PrintError(new IllegalStateException("boom"));
        assertTrue(err.contains("RuntimeTest.logAndErrors") && err.contains("Message: boom"));
        assertTrue(logged(ErrorHandler.TAG, err));
        ErrorHandler.PostError(new Exception("x"));
        // Without an ERROR_URL, PostError only logs.
        assertTrue(logged(ErrorHandler.TAG, "No ERROR_URL is set."));
    }

    @Test
    public void postErrorToServer() throws Exception {
        final String[] body = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/err", x -> {
            // The form body is decoded so the assertion can match plain text.
            body[0] = URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
        try {
            ErrorHandler.ERROR_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/err";
            // The body must already be set when this call returns.
            ErrorHandler.PostError(new Exception("boom"), true);
            assertTrue(body[0], body[0].contains("error_message=java.lang.Exception: boom"));
        } finally { ErrorHandler.ERROR_URL = ""; server.stop(0); }
    }

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.type == Log.ERROR && item.msg.equals(msg)) return true;
        return false;
    }

    /**
     * The extras name the package, the class, the method and the parameters as a JSON array.
     */
    private static Intent job(String pkg, String cls, String method, String params) {
        Intent i = new Intent(Application.context, Scheduler.class).putExtra("package", pkg).putExtra("method", method);
        if (cls != null) i.putExtra("class", cls);
        return params == null ? i : i.putExtra("params", params);
    }

    @Test
    public void schedulerCallsNamedStaticMethod() {
        String pkg = Application.context.getPackageName(), cls = RuntimeTest.class.getName();
        called = null;
        // The broadcast is only delivered once the main looper idles.
        Application.context.sendBroadcast(job(pkg, cls, "Sum", "[\"a\",2]"));
        shadowOf(Looper.getMainLooper()).idle();
        // The number 2 reaches the method as "2".
        assertEquals("a+2", called);
        new Scheduler().onReceive(Application.context, job(pkg, cls, "Ping", null));
        assertEquals("ping", called);
        called = null;
        // Bad JSON, another package or a missing class each call nothing and throw nothing.
        new Scheduler().onReceive(Application.context, job(pkg, cls, "Sum", "[oops"));
        new Scheduler().onReceive(Application.context, job("other", cls, "Ping", null));
        new Scheduler().onReceive(Application.context, job(pkg, null, "Ping", null));
        assertNull(called);
    }

    @Test
    public void threadAsyncAndThreads() throws Exception {
        final Thread[] ran = new Thread[3];
        CountDownLatch started = new CountDownLatch(2);
        new ThreadAsync(() -> { ran[0] = Thread.currentThread(); started.countDown(); }, () -> ran[1] = Thread.currentThread()).execute();
        // When the background part throws, the UI part never runs.
        new ThreadAsync(() -> { started.countDown(); throw new RuntimeException("x"); }, () -> ran[2] = Thread.currentThread()).execute();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Idles until running_threads is empty, so the UI parts get to run.
        for (int n = 0; n < 500 && !Threads.running_threads.isEmpty(); n++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        Thread main = Thread.currentThread();
        assertTrue(ran[0] != null && ran[0] != main);
        assertEquals(main, ran[1]);
        assertNull(ran[2]);

        CountDownLatch bg = new CountDownLatch(1);
        final Thread[] t = new Thread[2];
        Threads.RunOnBackground(() -> { t[0] = Thread.currentThread(); Threads.RunOnUI(() -> t[1] = Thread.currentThread()); bg.countDown(); });
        assertTrue(bg.await(5, TimeUnit.SECONDS));
        // RunOnUI from a background thread only posts the task, so nothing runs until the looper
        // idles.
        assertNull(t[1]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(t[0] != main && t[1] == main);
        final int[] count = {0};
        Threads.RunOnUI(() -> count[0]++);
        // On the main thread RunOnUI runs at once.
        assertEquals(1, count[0]);
        Threads.RunOnUI(() -> count[0]++, 3000L);
        // The 3000 ms delay is not due after 2900 ms, but is after 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, count[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, count[0]);
    }
}
