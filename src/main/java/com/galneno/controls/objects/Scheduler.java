/*
 * Receives a broadcast that names a package, a class and a method, and calls that method by
 * reflection with up to four string arguments. onReceive checks each required extra in turn and
 * logs the usage text on the first one that is missing or empty. It then drops any broadcast whose
 * package differs from the receiving app's own. Optional params arrive as JSON array text and are
 * flattened to strings before the call, and parse or reflection failures are logged instead of
 * being rethrown to the broadcast system.
 */
package com.galneno.controls.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Scheduler extends BroadcastReceiver {

    // class constants
    public static final String TAG = "COMMON_SCHEDULER";
    /**
     * Appended to each validation log line so the log shows which extras a sender must supply.
     */
    public static final String USAGE = "\nIntent must contains:\n" +
            "\t[string] package: package name (required)\n" +
            "\t[string] class: class full name (required) { like com.example.MainActivity }\n" +
            "\t[string] method: method name (required)\n" +
            "\t[json array string] params: method arguments in json array format (optional)";

    @Override
    public void onReceive(Context context, Intent intent) {

        // no intent available
        if (intent == null) {
            Log.e(TAG, "No intent" + USAGE);
            return;
        }

        // no intent extras
        if (intent.getExtras() == null) {
            Log.e(TAG, "No intent extras" + USAGE);
            return;
        }

        // check for elements
        if (!intent.getExtras().containsKey("package")) {
            Log.e(TAG, "No package in intent extras" + USAGE);
            return;
        }
        // containsKey alone accepts a key mapped to null, so the value itself is checked too
        // before it is used.
        if (Strings.isEmptyOrNull(intent.getExtras().getString("package"))) {
            Log.e(TAG, "Empty package in intent extras" + USAGE);
            return;
        }
        if (!intent.getExtras().containsKey("class")) {
            Log.e(TAG, "No class in intent extras" + USAGE);
            return;
        }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("class"))) {
            Log.e(TAG, "Empty class in intent extras" + USAGE);
            return;
        }
        if (!intent.getExtras().containsKey("method")) {
            Log.e(TAG, "No method in intent extras" + USAGE);
            return;
        }
        if (Strings.isEmptyOrNull(intent.getExtras().getString("method"))) {
            Log.e(TAG, "Empty method in intent extras" + USAGE);
            return;
        }

        // retrieve elements
        String str_package  = intent.getExtras().getString("package");
        String str_class    = intent.getExtras().getString("class");
        String str_method   = intent.getExtras().getString("method");
        // Stays null when no params extra is present, which leads to the no-argument call below.
        String str_params   = null;
        List<String> params = new ArrayList<String>();

        // has params
        if (intent.getExtras().containsKey("params")) {
            str_params = intent.getExtras().getString("params");
        }

        // not my package
        if (!Strings.NullToEmpty(str_package).equals(context.getPackageName())) {
            Log.e(TAG, "Broadcast is not for me");
            return;
        }

        // parsing params for json
        if (!Strings.isEmptyOrNull(str_params)) {
            try {
                JsonArray array = JsonArray.readFrom(str_params);
                for (int i = 0; i < array.size(); i++) {
                    params.add(array.get(i).isString() ? array.get(i).asString() : array.get(i).toString());
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "Json parse error\n" + ErrorHandler.PrintError(ex));
                return;
            }
        }

        // try to invoke method
        try {
            // The argument count picks a public method whose parameters are all String; with five
            // or more elements only the first four are passed. The Class object is given as the
            // target, which Method.invoke ignores for a static method.
            if (params.size() <= 0) {
                // Null parameter types and null arguments select and call a method that takes no
                // parameters.
                Class.forName(str_class).getMethod(str_method, (Class<?>[]) null).invoke(Class.forName(str_class), (Object[]) null);
            }
            else if (params.size() == 1) {
                Class.forName(str_class).getMethod(str_method, String.class).invoke(Class.forName(str_class), params.get(0));
            }
            else if (params.size() == 2) {
                Class.forName(str_class).getMethod(str_method, String.class, String.class).invoke(Class.forName(str_class), params.get(0), params.get(1));
            }
            else if (params.size() == 3) {
                Class.forName(str_class).getMethod(str_method, String.class, String.class, String.class).invoke(Class.forName(str_class), params.get(0), params.get(1), params.get(2));
            }
            else if (params.size() >= 4) {
                Class.forName(str_class).getMethod(str_method, String.class, String.class, String.class, String.class).invoke(Class.forName(str_class), params.get(0), params.get(1), params.get(2), params.get(3));
            }
        }
        catch (Exception ex) {
            // Covers an unknown class, no method with that name and signature, and any exception
            // the invoked method throws, which arrives wrapped in InvocationTargetException.
            Log.e(TAG, "Reflection error\n" + ErrorHandler.PrintError(ex));
        }
    }
}
