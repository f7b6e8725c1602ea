package com.galneno.controls.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Kiosk;

/* This class is for handling system events relevant to
our device as an administrator. This receiver contains
methods that execute when certain device events occur.
For example, when a system event such as
'kiosk mode entering' or 'kiosk mode exiting' occurs,
this class will receive a notification of that event. */
public class AdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "AdminReceiver";

    /**
     * Static and unset until SetHomeActivityClass runs; it must be set in this process before
     * onEnabled fires, or Kiosk gets no home activity.
     */
    private static Class class_home_activity;

    /**
     * Must be called to set the activity that is passed to Kiosk as the home activity
     * when device admin gets enabled.
     */
    public static void SetHomeActivityClass(Class class_of_activity) {
        class_home_activity = class_of_activity;
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // When unset, Kiosk.SetHomeActivity is skipped and only an error is logged; the admin
        // stays enabled.
        if(class_home_activity == null) {
            Log.e(TAG, "Home activity class not set. SetHomeActivityClass must ber called.");
        } else {
            Kiosk.SetHomeActivity(class_home_activity);
            if(Application.isDebugMode()) Log.e(TAG, "Device Admin enabled");
        }
        if(Application.isDebugMode()) Log.e(TAG, "Device admin enabled.");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        String disableWarning = "Warning: Device Admin is going to be disabled.";
        if(Application.isDebugMode()) Log.e(TAG, disableWarning);
        // The system shows this returned text to the user when confirming that admin be disabled.
        return disableWarning;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        if(Application.isDebugMode()) Log.e(TAG, "Device Admin disabled.");
    }

    /**
     * Lock task callbacks only log, and only in debug mode.
     */
    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        if(Application.isDebugMode()) Log.e(TAG, "Kiosk mode enabled.");
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        if(Application.isDebugMode()) Log.e(TAG, "Kiosk mode disabled.");
    }
}
