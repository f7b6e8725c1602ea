/*
 * Wraps PackageManager queries and ACTION_VIEW intents so that callers get a boolean or null
 * instead of an exception. The package checks use Application.context, while launches need an
 * Activity.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class Intents {

    public static boolean isAppInstalled(String packageName)
    {
        try {
            PackageManager pm = Application.context.getPackageManager();
            // Only packages with a launcher entry count as installed; a null launch intent or any
            // exception yields false.
            Intent app = pm.getLaunchIntentForPackage(packageName);
            if (app != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isYouTubeInstalled()
    {
        return isAppInstalled("com.google.android.youtube");
    }

    public static List getInstalledApps()
    {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns the ResolveInfo entries for launcher activities, or null when the query
            // throws.
            return Application.context.getPackageManager().queryIntentActivities(mainIntent, 0);
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public static boolean PlayVideoInYouTube(final Activity activity, final String video_id)
    {
        try {
            // Returns false when startActivity throws, for example when no installed app handles
            // this URI scheme.
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + video_id));
            activity.startActivity(youtubeIntent);
            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    public static boolean OpenUrl(final Activity activity, final String url)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
            return false;
        }
    }
}
