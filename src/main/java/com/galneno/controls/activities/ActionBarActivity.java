/*
 * Base activity on the AndroidX AppCompat class that reports lifecycle changes to Application and
 * keeps Metrics current: create and resume report the activity as loaded, pause reports it closed,
 * and configuration changes rerun the display-metrics refresh on the UI thread.
 */
package com.galneno.controls.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Threads;

public class ActionBarActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.ActivityLoaded(this);

        // Setting up Metrics for the first time goes to a background thread; once it is set up,
        // only the display metrics are refreshed, right here on this thread.
        if (false == Metrics.isInitialized())
            Threads.RunOnBackground(() -> Metrics.Initialize());
        else
            Metrics.run_get_display_metrics.run();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Threads.RunOnUI(Metrics.run_get_display_metrics);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Application.ActivityClosed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.ActivityLoaded(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }


    public void onUserScan(String code){}
}
