/*
 * Holds the process-wide state of the app: the context, version and device details, a main-thread
 * handler and a record of live activities. All of it sits in static fields that the rest of the
 * library reads directly. onCreate calls Initialize, which fills those fields, sets up the Remote
 * clients and the other library statics, registers lifecycle callbacks that feed the activity
 * tracking, and logs the signing-key hash. GetAvailableMemory, DoMultidexTest, Restart and KeyHash
 * all dereference context, so Initialize must have run first. Restart relaunches the app through
 * AlarmManager before killing the process, and Exit kills it after a delay.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.galneno.controls.R;
import com.galneno.controls.objects.MultiDexUtils;
import com.galneno.controls.objects.Remote;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends MultiDexApplication
{
    /**
     * USE_OK_HTTP and USE_VOLLEY choose which Remote client SetDebugMode and
     * InitializeCriticalStatics set up; each flag is checked on its own, so both clients can be
     * built.
     */
    public static boolean USE_OK_HTTP = true;
    public static boolean USE_VOLLEY = false;
    /**
     * Here this only decides whether SetDebugMode logs its hint when debug mode is turned on; with
     * the default true, nothing is logged.
     */
    public static boolean DEBUG_SHOW_THREADS = true;

    public static String global_font_asset_file = null;

    private static boolean DEBUG_MODE = false;
    public static boolean isDebugMode() {return  DEBUG_MODE;}
    /**
     * Rebuilds a Remote client only when the flag actually changes or that client reports it was
     * never initialized. For example, with DEBUG_MODE false, SetDebugMode(true) sees old_debug
     * false != true and reruns Initialize_OK_HTTP, while a second SetDebugMode(true) skips it once
     * initialize_ok_http_done is set.
     */
    public static void SetDebugMode(boolean debug_mode)
    {
        boolean old_debug = DEBUG_MODE;

        DEBUG_MODE = debug_mode;

        if (USE_OK_HTTP && (old_debug != DEBUG_MODE || !Remote.initialize_ok_http_done))
            Remote.Initialize_OK_HTTP();

        if (USE_VOLLEY && (old_debug != DEBUG_MODE || !Remote.initialize_volley_done))
            Remote.Initialize_VOLLEY();

        if (debug_mode && !DEBUG_SHOW_THREADS)
            Log.e("DEBUG", "Debug mode is on.\nSet Application.DEBUG_SHOW_THREADS=true to log threads.");
    }


    /**
     * Stays null until Initialize runs; the helpers below call methods on it without a null check.
     */
    public static Context context = null;
    public static android.content.res.Resources resources = null;
    public static int VERSION_INT = 0;                                                              // Application version as integer. (digits of [PackageInfo.versionName])
    public static String VERSION_CODE = null;                                                       // Application version as string. (from [PackageInfo.versionName])
    public static String REVISION = null;                                                           // Application revision. (from [PackageInfo.versionCode])
    public static String BUILD_VERSION = null;                                                      // Application build version. (from [R.string.build_version])
    public static String BETA_BUILD_VERSION = null;                                                 // Application beta build version. (from [R.string.beta_build_version])
    public static String FULL_VERSION = null;                                                       // Application full build version [VERSION_CODE.REVISION.BUILD_VERSION]
    public static String COMMON_LIBRARY_BUILD_VERSION = null;                                       // Common library build version. (from [R.string.common_library_build_version])
    public static String COMMON_LIBRARY_BUILD_DATE = null;                                          // Common library build date. (from [R.string.common_library_build_date])

    public static String UUID = null;                                                               // Unique Device Identifier
    public static String PACKAGE_NAME = null;                                                       // Application package name

    public static Activity current_activity = null;
    /**
     * Holds classes, not instances, so two live instances of one class share a single entry, and
     * the first of them to finish removes it.
     */
    public static final ArrayList<Class> loaded_activity_classes = new ArrayList<>();               // List of all the activities that are loaded (activities instances that have not been destroyed)

    /**
     * Walks the frames from the last index down to 0, so the text runs from the thread's entry
     * point toward this method. Each line has the form " -> Class.method line N". A failure on any
     * frame stops the walk and returns what was built so far.
     */
    public static String GetThreadStack()
    {
        StringBuilder sb = new StringBuilder();

        for (int i = Thread.currentThread().getStackTrace().length - 1; i >=0; i--)
        {
            StackTraceElement frame = Thread.currentThread().getStackTrace()[i];

            try
            {
                sb.append("\n -> ").append(frame.getClassName()).append(".").append(frame.getMethodName()).append(" line ").append(String.valueOf(frame.getLineNumber()));
            }
            catch (Exception e) { break; }
        }

        return sb.toString();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install runs right after the base context is attached, before onCreate, so
        // classes in secondary dex files can be loaded from then on.
        super.attachBaseContext(base);

        Log.e("ADAM", "MULTIDEX");

        MultiDex.install(this);
    }

    // App on create
    @Override
    public void onCreate()
    {
        super.onCreate();
        // force is false here, so SetDebugMode(false) leaves debug mode off on a normal launch.
        Initialize(this, false);
    }

    public static long GetAvailableMemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; dividing by 1048576 (2^20) gives whole megabytes, truncated. For
        // example, 314572800 bytes gives 300.
        return  mi.availMem / 1048576L;
    }

    /**
     * Compares the memory available right now, not the device total, against 200 MB, so the answer
     * can change between calls.
     */
    public static boolean LowMemoryDevice(){return GetAvailableMemory() < 200;}

    public static void DoMultidexTest()
    {
        try
        {
            // Any class MultiDexUtils reports is logged and also shown in a long Toast; a null or
            // empty list does nothing, and exceptions go to ErrorHandler.
            List<String> classes = new MultiDexUtils().getLoadedExternalDexClasses(context);
            if (classes != null && classes.size() > 0)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("The following classes must be added to [Project]/multidex.keep: ");
                for (int i = 0; i < classes.size(); i++) sb.append("\n").append(classes.get(i));
                Log.e("MULTIDEX", sb.toString());
                Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {ErrorHandler.PrintError(e);}
    }

    // Initialize application context
    public static void Initialize(Context context, boolean force)
    {
        // Calling again with the same context and force false returns without doing any work;
        // force or a different context reruns every step below.
        if (force || (Application.context == null) || context == null || !Application.context.equals(context))
        {
            Application.context = context;

            // The cast requires an android.app.Application instance; passing an Activity or any
            // other Context throws ClassCastException here.
            MultiDex.install(((android.app.Application)context).getBaseContext());

            Threads.handler_ui = new Handler(context.getMainLooper());

            PACKAGE_NAME = context.getPackageName();

            // Each lookup has its own try, so one failure leaves only that field at its previous
            // value and the later lookups still run.
            try {VERSION_INT = Integer.valueOf(Strings.KeepOnlyDigits(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));} catch (Exception ignored) {}
            try {VERSION_CODE = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);} catch (Exception ignored) {}
            try {BUILD_VERSION = context.getResources().getString(R.string.build_version);} catch (Exception ignored) {}
            try {REVISION = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);} catch (Exception ignored) {}
            try {BETA_BUILD_VERSION = context.getResources().getString(R.string.beta_build_version);} catch (Exception ignored) {}
            // Must follow the three lookups it joins; a null part becomes empty. For example,
            // "1.2", "15" and null give "1.2.15.".
            try {FULL_VERSION = Strings.NullToEmpty(VERSION_CODE) + "." + Strings.NullToEmpty(REVISION) + "." + Strings.NullToEmpty(BUILD_VERSION);} catch (Exception ignored) {}
            try {UUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);} catch (Exception ignored) {}
            try {COMMON_LIBRARY_BUILD_VERSION = context.getResources().getString(R.string.common_library_build_version);} catch (Exception ignored) {}
            try {COMMON_LIBRARY_BUILD_DATE = context.getResources().getString(R.string.common_library_build_date);} catch (Exception ignored) {}

            Log.e("APPLICATION", "\nAPP DATA" +
                    "\nName: " + context.getResources().getString(R.string.app_name) +
                    "\nVersion int: " + String.valueOf(VERSION_INT) + " [manifest]" +
                    "\nVersion code: " + Strings.NullToEmpty(VERSION_CODE) + " [manifest]" +
                    "\nRevision: " + Strings.NullToEmpty(REVISION) +
                    "\nBuild version: " + Strings.NullToEmpty(BUILD_VERSION) +
                    "\nFull version: " + Strings.NullToEmpty(FULL_VERSION) +
                    "\nBeta build version: " + Strings.NullToEmpty(BETA_BUILD_VERSION) +
                    "\nDevice UUID: " + Strings.NullToEmpty(UUID) +
                    "\nCommon library version: " + Strings.NullToEmpty(COMMON_LIBRARY_BUILD_VERSION) + " @ " + Strings.NullToEmpty(COMMON_LIBRARY_BUILD_DATE)
                    );


            // Ties debug mode to force, so only a forced Initialize turns it on.
            SetDebugMode(force);

            // Remote initializers run again inside InitializeCriticalStatics without the done-flag
            // checks used in SetDebugMode.
            InitializeCriticalStatics();

            // Created, started and resumed mark the activity as current and loaded; paused,
            // stopped and destroyed go to ActivityClosed, which acts only on finishing activities.
            // Each pass through this block registers a new callback object, and ActivityLoaded
            // ignores classes it already holds.
            if (Build.VERSION.SDK_INT >= 14) ((android.app.Application)context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
            {
                @Override public void onActivityCreated(Activity activity, Bundle bundle) {ActivityLoaded(activity);}
                @Override public void onActivityStarted(Activity activity) {ActivityLoaded(activity);}
                @Override public void onActivityResumed(Activity activity) {ActivityLoaded(activity);}
                @Override public void onActivityPaused(Activity activity) {ActivityClosed(activity);}
                @Override public void onActivityStopped(Activity activity) {ActivityClosed(activity);}
                @Override public void onActivityDestroyed(Activity activity) {ActivityClosed(activity);}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            });

            // Built only once and kept across forced re-initialization, with a fixed pool of 200
            // threads.
            if (executorService == null)
                executorService = Executors.newFixedThreadPool(200);

            // Called for its log output; the returned hash is discarded.
            KeyHash();
        }
    }

    private static ExecutorService executorService = null;

    public static boolean isActivityLoaded(Activity activity)
    {
        return activity != null && isActivityLoaded(activity.getClass());
    }

    public static boolean isActivityLoaded(Class activity_class)
    {
        return activity_class != null && loaded_activity_classes.contains(activity_class);
    }

    /**
     * The most recent create, start or resume wins current_activity, while the class is added to
     * the list only once.
     */
    public static void ActivityLoaded(Activity activity)
    {
        current_activity = activity;

        if (!loaded_activity_classes.contains(activity.getClass()))
            loaded_activity_classes.add(activity.getClass());
    }

    public static void ActivityClosed(Activity activity)
    {
        // Only an activity that is finishing clears state, so a paused or stopped activity that is
        // not finishing remains current and counted as loaded. current_activity is cleared only
        // when it is this same instance.
        if (activity.isFinishing() && current_activity != null && current_activity.equals(activity))
            current_activity = null;

        if (activity.isFinishing() && loaded_activity_classes.contains(activity.getClass()))
        {
            loaded_activity_classes.remove(activity.getClass());
        }
    }

    public static boolean isCurrentActivity(Class activity_class)
    {
        // Matches the exact class; a subclass instance does not count.
        return activity_class != null && current_activity != null && current_activity.getClass().equals(activity_class);
    }

    /**
     * Defaults used by the overloads: a 1500 ms delay and exiting the process.
     */
    public static void Restart() { Restart(1500, true, null); }
    public static void Restart(long delay_milliseconds) { Restart(delay_milliseconds, true, null); }
    public static void Restart(long delay_milliseconds, boolean exit)
    { Restart(delay_milliseconds, exit, null); }
    /**
     * Relaunches whatever activity the package's launch intent names, resolved by class name. If
     * the package has no launch intent, nothing happens; errors are passed to ErrorHandler.
     */
    public static void Restart(long delay_milliseconds, boolean exit, String optional_uri)
    {
        try
        {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (i != null)
            {
                Class activity_class = Class.forName(i.getComponent().getClassName());

                Restart(activity_class, delay_milliseconds, exit, optional_uri);
            }
        }
        catch (Exception error) { ErrorHandler.PrintError(error); }
    }

    public static void Restart(Class activity_class)
    { Restart(activity_class, 1500); }

    public static void Restart(Class activity_class, long delay_milliseconds)
    { Restart(activity_class, delay_milliseconds, true); }

    public static void Restart(Class activity_class, long delay_milliseconds, boolean exit)
    { Restart(activity_class, delay_milliseconds, exit, null); }

    /**
     * The alarm is held by AlarmManager, so it still fires after System.exit(2) ends this process.
     * RTC uses wall-clock time, now plus the delay, and FLAG_ONE_SHOT lets the PendingIntent fire
     * once.
     */
    public static void Restart(Class activity_class, long delay_milliseconds, boolean exit, String optional_uri)
    {
        Intent i = new Intent(context, activity_class);
        if (!Strings.isEmptyOrNull(optional_uri)) i.setData(Uri.parse(optional_uri));
        PendingIntent pending_intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delay_milliseconds, pending_intent);
        if (exit) System.exit(2);
    }

    /**
     * Returns immediately; System.exit(0) runs later on the Timer's own thread once
     * delay_milliseconds has passed.
     */
    public static void Exit(long delay_milliseconds)
    {
        try
        {
            new Timer().schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try {System.exit(0);} catch (Exception ignored) {}
                }
            }, delay_milliseconds);
        }
        catch (Exception ignored) {}
    }

    public static boolean isLibraryInitialized()
    {
        // Every check runs and logs its own message instead of stopping at the first failure, so
        // all missing statics are reported in one call.
        boolean r = true;
        if (!Compatibility.isInitialized()) {r = false; Log.e("INVOKE CONTROLS", "COMPATIBILITY statics are not initialized");}
        if (!LocalFiles.isInitialized()) {r = false; Log.e("INVOKE CONTROLS", "LOCAL_FILES statics are not initialized");}
        if (!Metrics.isInitialized()) {r = false; Log.e("INVOKE CONTROLS", "METRICS statics are not initialized");}
        return r;
    }

    /**
     * Runs Compatibility, LocalFiles, Remote and then Metrics in that order. The isInitialized
     * guards skip work already done, but the Remote initializers have no such guard here.
     */
    public static void InitializeCriticalStatics()
    {
        if (!Compatibility.isInitialized()) Compatibility.Initialize();

        if (!LocalFiles.isInitialized()) LocalFiles.Initialize();

        if (USE_OK_HTTP) Remote.Initialize_OK_HTTP();

        if (USE_VOLLEY) Remote.Initialize_VOLLEY();

        if (!Metrics.isInitialized()) Metrics.Initialize();
    }

    /**
     * Hashes each signing certificate with "SHA", the Java standard name for SHA-1, and
     * Base64-encodes it with DEFAULT flags, which ends the text with a newline. Every hash is
     * logged, the last one is returned, and the result is null if the lookup throws.
     */
    public static String KeyHash()
    {
        String return_value = null;

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return_value = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("APPLICATION", return_value);
            }
        }
        catch (Exception error) { ErrorHandler.PrintError(error); }

        return return_value;
    }
}
