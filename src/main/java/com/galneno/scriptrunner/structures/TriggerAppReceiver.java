/*
 * Receives package broadcasts. Install, add or replace actions run the scripts whose trigger is
 * "app installed", and remove actions run those whose trigger is "app uninstalled". A static
 * timestamp drops any broadcast that arrives within one second of the last one handled, so a burst
 * of related package events runs the scripts once.
 */
package com.galneno.scriptrunner.structures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.scriptrunner.statics.ScriptsList;

public class TriggerAppReceiver extends BroadcastReceiver{

	private static long last_execute = 0L;

	@Override
	public void onReceive(Context context,Intent intent){
		try{
			// e.g. last handled at 10000 ms and a broadcast at 10400 ms gives 400<1000, so it
			// returns. The timestamp is set before the action is checked, so even an unmatched
			// action opens a new one-second window.
			if(System.currentTimeMillis()-last_execute<1000L) return;
			last_execute = System.currentTimeMillis();
			String action = intent!=null ? intent.getAction() : null;

			// app is installed
			if(
				Strings.NullToEmpty(action).equals("android.intent.action.PACKAGE_INSTALL") ||
				Strings.NullToEmpty(action).equals("android.intent.action.PACKAGE_ADDED") ||
				Strings.NullToEmpty(action).equals("android.intent.action.PACKAGE_REPLACED")
			) ScriptsList.ExecuteScriptsWithTrigger(Script.TRIGGER_INDEX_APP_INSTALLED);

			// app is uninstalled
			else if(
				Strings.NullToEmpty(action).equals("android.intent.action.PACKAGE_REMOVED") ||
				Strings.NullToEmpty(action).equals("android.intent.action.PACKAGE_FULLY_REMOVED")
			) ScriptsList.ExecuteScriptsWithTrigger(Script.TRIGGER_INDEX_APP_UNINSTALLED);

		}catch(Exception e){ ErrorHandler.PrintError(e); }
	}
}
