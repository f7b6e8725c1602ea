/*
 * Runs a saved script with no visible screen when started with the TRIGGER_SHORTCUT action and a
 * nonzero EXTRA_SCRIPT_ID extra, then finishes in every case.
 */
package com.galneno.scriptrunner.activities;

import android.os.Bundle;

import com.galneno.controls.statics.Toasts;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.galneno.scriptrunner.structures.Script;

public class ShortcutActivity extends com.galneno.controls.activities.Activity {
    //------------------------------------------------------------------------------------------------


    //=========   MANAGE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Run the script the shortcut points to
            if(getIntent()!=null && getIntent().getAction()!=null && getIntent().getAction().equals(TRIGGER_SHORTCUT))
                if(getIntent().getExtras()!=null)
                    if(getIntent().getExtras().getLong(EXTRA_SCRIPT_ID)!=0)
                    {
                        long id = getIntent().getExtras().getLong(EXTRA_SCRIPT_ID);

                        // The list is loaded before the lookup.
                        ScriptsList.Load();
                        Script script = ScriptsList.GetScriptById(id);
                        // An unknown id only shows a toast.
                        if(script==null)
                            Toasts.Show(R.string.script_id_not_found);
                        else
                            script.Execute();
                    }

        // This runs on every path, including a wrong action or missing extras.
        finish();
    }
    //-----------------------------------------------------------------------------------------------


    //=========   UTILS
    public  static final String EXTRA_SCRIPT_ID = "EXTRA_SCRIPT_ID";
    public static final String TRIGGER_SHORTCUT = "com.galneno.scriptrunner.activities.ShortcutActivity.TRIGGER_SHORTCUT";

    //-----------------------------------------------------------------------------------------------
}
