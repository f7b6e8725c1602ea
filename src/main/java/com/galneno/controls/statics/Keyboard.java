/*
 * Shows and hides the soft keyboard through InputMethodManager, repeating attempts on the UI
 * thread at 250 ms steps via Threads.RunOnUIDelayed. The show and hide Runnables are shared static
 * fields. The parameterless HideKeyboard takes its view from the current activity's decor view.
 */
package com.galneno.controls.statics;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard
{
    public static void ShowKeyboard()
    {
        ShowKeyboard(0);
    }

    /**
     * Runs once now, then schedules run_count more runs at i*250 ms. With run_count 2, toggles
     * happen immediately, at 0 ms and at 250 ms.
     */
    public static void ShowKeyboard(final int run_count)
    {
        run_show.run();
        for (int i = 0; i < run_count; i++)
            Threads.RunOnUIDelayed(run_show, i*250);
    }


    public static void HideKeyboard(final View view)
    {
        int run_count = 4;
        // Makes four attempts at 0, 250, 500 and 750 ms, each using the view's window token.
        for (int i = 0; i < run_count; i++)
        {
            Threads.RunOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        ((InputMethodManager) Application.context.getSystemService(Application.context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    catch (Exception e)
                    {
                        ErrorHandler.PrintError(e);
                    }
                }
            }, i*250);
        }
    }

    public static void HideKeyboard()
    {
        int run_count = 4;
        // Each run of run_hide calls HideKeyboard(View), which schedules its own four attempts, so
        // this issues up to 16 hide calls.
        for (int i = 0; i < run_count; i++)
            Threads.RunOnUIDelayed(run_hide, i*250);
    }

    public static final Runnable run_hide = new Runnable() {
        @Override
        public void run() {
            try
            {
                // There is nothing to hide from when no activity is current.
                if (Application.current_activity ==  null || Application.current_activity.getWindow().getDecorView() == null)
                    return;
                HideKeyboard(Application.current_activity.getWindow().getDecorView());
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }
    };

    public static final Runnable run_show = new Runnable() {
        @Override
        public void run() {
            try
            {
                ((InputMethodManager) Application.context.getSystemService(Application.context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            catch (Exception e)
            {
                ErrorHandler.PrintError(e);
            }
        }
    };
}
