package com.galneno.controls.statics;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class Colors {

    public static int Color(int color_id) {
        return ContextCompat.getColor(Application.context, color_id);
    }

    public static void ColorStatusBar(Activity activity, int color) {
        try {
            if (activity != null && Build.VERSION.SDK_INT >= 21) activity.getWindow().setStatusBarColor(color);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
