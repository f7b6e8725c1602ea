/*
 * Maps system broadcasts for boot, connectivity change and power connect or disconnect to script
 * trigger indexes, and asks ScriptsList to run the scripts bound to each. A static record of the
 * last handled action and its time drops a repeat of the same action within one second. Exceptions
 * go to ErrorHandler instead of escaping onReceive.
 */
package com.galneno.scriptrunner.structures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.scriptrunner.statics.ScriptsList;

public class TriggerReceiver extends BroadcastReceiver {

    /**
     * Static, so the debounce state spans receiver instances; it is set only after a trigger runs,
     * so unmatched broadcasts never refresh it.
     */
    private static long last_execute;
    /**
     * Example: a boot broadcast handled at 5000 ms and another at 5600 ms gives a gap of 600,
     * under 1000, so the second is dropped; one at 6200 ms runs.
     */
    private static String last_action;

    // Handle broadcast events
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = (intent!=null) ? intent.getAction() : null;

            // Prevent the same call to be executed back to back
            if (Strings.NullToEmpty(last_action).equals(Strings.NullToEmpty(action)) &&
                    System.currentTimeMillis()-last_execute<1000) return;

            // Check type of broadcast received
            if (Strings.NullToEmpty(action).equals("android.intent.action.BOOT_COMPLETED")) {
                ScriptsList.ExecuteScriptsWithTrigger(Script.TRIGGER_INDEX_BOOT); // Android System Boot
                last_action = action;
                last_execute = System.currentTimeMillis();
            }
            else if (Strings.NullToEmpty(action).equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // Without extras the broadcast is ignored and the debounce state stays unchanged.
                if (intent.getExtras()!=null) {
                    NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // With no active network, ni is null and the disconnected trigger runs.
                    ScriptsList.ExecuteScriptsWithTrigger((ni != null && ni.isConnected()==true) ? Script.TRIGGER_INDEX_CONNECTED : Script.TRIGGER_INDEX_DISCONNECTED); // Network Connection
                    last_action = action;
                    last_execute = System.currentTimeMillis();
                }
            }
            else if (Strings.NullToEmpty(action).equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                ScriptsList.ExecuteScriptsWithTrigger(Script.TRIGGER_INDEX_CHARGING); // Power Connected
                last_action = action;
                last_execute = System.currentTimeMillis();
            }
            else if (Strings.NullToEmpty(action).equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                ScriptsList.ExecuteScriptsWithTrigger(Script.TRIGGER_INDEX_DISCHARGING); // Power Disconnected
                last_action = action;
                last_execute = System.currentTimeMillis();
            }
        }
        catch(Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

}
