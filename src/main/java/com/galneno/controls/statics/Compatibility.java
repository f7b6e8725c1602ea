package com.galneno.controls.statics;

import android.os.Build;

import java.util.Locale;

public class Compatibility {

    public static int AndroidAPIVersion = Build.VERSION.SDK_INT;
    private static boolean initialized = false;

    public static void Initialize() {
        AndroidAPIVersion = Build.VERSION.SDK_INT;
        initialized = true;
    }

    public static boolean isInitialized() { return initialized; }

    // The locale of the application's configuration, or the default one
    public static Locale GetLocale() {
        try {
            if (Application.context != null) return Application.context.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return Locale.getDefault();
    }
}
