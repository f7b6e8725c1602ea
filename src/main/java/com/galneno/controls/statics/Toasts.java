package com.galneno.controls.statics;

import android.widget.Toast;

public class Toasts {

    public static void Show(String message) {
        Show(message, Toast.LENGTH_LONG);
    }

    public static void Show(int string_id) {
        Show(Strings.getString(string_id), Toast.LENGTH_LONG);
    }

    public static void Show(final String message, final int duration) {
        Threads.RunOnUI(() -> {
            try { Toast.makeText(Application.context, Strings.NullToEmpty(message), duration).show(); } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        });
    }
}
