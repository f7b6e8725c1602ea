/*
 * Puts an app into Android lock-task (kiosk) mode and pins a home activity through
 * DevicePolicyManager; each of these steps requires both an active admin for AdminReceiver and
 * device-owner status. PrepareKioskMode whitelists this package with setLockTaskPackages, which is
 * what lets the isLockTaskPermitted check in EnableKioskMode pass, so it has to run first.
 * DisableKioskMode then leaves lock task. The methods return false, or "none", on low API levels,
 * a missing service or an exception instead of throwing.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.galneno.controls.receivers.AdminReceiver;

public class Kiosk
{
    private static final String TAG = "KIOSK";
    private static boolean kiosk_mode_prepared = false;

    public static String GetHomeActivity()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the activity that answers a home intent and returns its flattened short
            // component name; "none" covers both no match and errors.
            ComponentName cn = intent.resolveActivity(Application.context.getPackageManager());
            if (cn != null)
                return cn.flattenToShortString();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return "none";
    }

    public static boolean SetHomeActivity(Class kiosk_home_activity)
    {
        // Below API 18 the method returns false without touching DevicePolicyManager.
        if (Build.VERSION.SDK_INT < 18) {
            Log.e(TAG, "Set home activity available on API 18+");
            return false;
        }
        try
        {
            // isAdminActive and addPersistentPreferredActivity are both checked against this
            // AdminReceiver component, so it must be the activated admin.
            ComponentName mAdminComponentName = new ComponentName(Application.context, AdminReceiver.class);
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) Application.context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager == null)
            {
                return false;
            }
            if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
                if (mDevicePolicyManager.isDeviceOwnerApp(Application.context.getPackageName())) {
                    // Matches the MAIN, DEFAULT and HOME launch, so the given activity becomes the
                    // persistent default for home intents.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    intentFilter.addCategory(Intent.CATEGORY_HOME);

                    mDevicePolicyManager .addPersistentPreferredActivity(
                            mAdminComponentName, intentFilter, new ComponentName(Application.context, kiosk_home_activity));
                    return true;
                } else {
                    // Failures here are shown to the user as toasts, whereas PrepareKioskMode only
                    // logs them.
                    Toasts.Show("This app is not the device owner!", Toast.LENGTH_SHORT);
                }
            } else {
                Toasts.Show("This app is not a device admin!", Toast.LENGTH_SHORT);
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }

    public static boolean PrepareKioskMode(final Activity activity)
    {
        if (Build.VERSION.SDK_INT < 21) {
            Log.e(TAG, "Kiosk Mode available on API 21+");
            return false;
        }
        try
        {
            ComponentName mAdminComponentName = new ComponentName(activity, AdminReceiver.class);
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) activity.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager == null)
            {
                return false;
            }
            if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
                if (mDevicePolicyManager.isDeviceOwnerApp(activity.getPackageName())) {
                    // Whitelisting only this app's package lets startLockTask enter lock-task mode
                    // for it.
                    mDevicePolicyManager.setLockTaskPackages(mAdminComponentName, new String[]{activity.getPackageName()});
                    kiosk_mode_prepared = true;
                    return true;
                } else {
                    Log.e(TAG, "This app is not the device owner!");
                }
            } else {
                Log.e(TAG, "This app is not a device admin!");
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return false;
    }

    public static boolean EnableKioskMode(final Activity activity)
    {
        if (Build.VERSION.SDK_INT < 21) {
            Log.e(TAG, "Kiosk Mode available on API 21+");
            return false;
        }
        try {
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) activity.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            if (mDevicePolicyManager == null)
            {
                return false;
            }
            // Stays false until this package has been whitelisted for lock task, as
            // PrepareKioskMode does.
            if (mDevicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
                activity.startLockTask();
                return true;
            } else {
                Log.e(TAG, "Kiosk Mode not permitted");
            }
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }

    public static boolean DisableKioskMode(Activity activity)
    {
        if (Build.VERSION.SDK_INT < 21) {
            Log.e(TAG, "Kiosk Mode available on API 21+");
            return false;
        }
        try
        {
            // Any exception from stopLockTask is logged and reported as false.
            activity.stopLockTask();
            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return false;
    }

    public static void DisableScreenPinningMessages()
    {
        // Delegates entirely to Root.
        Root.DisableScreenPinningMessages();
    }

}
