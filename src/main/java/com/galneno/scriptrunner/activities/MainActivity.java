/*
 * Shows the saved scripts and lets the user create, open, run, delete or pin them, and also offers
 * an online script catalogue and an about box. onCreate calls ManageViews, which checks runtime
 * permissions first and wires the ad, title, menu and new-script button only once they are
 * granted. If they are not granted, onRequestPermissionsResult schedules a settings prompt and
 * calls ManageViews again. onResume reloads ScriptsList and refreshes the list, and the inner
 * adapter reads its rows straight from ScriptsList. The online dialog downloads JSON and builds
 * its rows on a background thread, then hands them to the UI thread for display.
 */
package com.galneno.scriptrunner.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galneno.controls.activities.Activity;
import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.galneno.scriptrunner.structures.Script;
import com.eclipsesource.json.JsonArray;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results for any other request are ignored.
     */
    public static final int PERMISSIONS_REQUEST = 189;

    /**
     * All of these are requested together, and every one except battery optimization must be
     * granted before the main screen is wired up.
     */
    private static final String[] PERMISSIONS = {
        android.Manifest.permission.INTERNET,
        android.Manifest.permission.READ_PHONE_STATE,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        "com.android.launcher.permission.INSTALL_SHORTCUT"
    };

    /**
     * Static, so a pending settings prompt is shared across instances of this activity; it is
     * bound to the main looper, so the posted MessageBox is built on the UI thread.
     */
    private static final Handler handler_permissions = new Handler(Application.context.getMainLooper());

    /**
     * Time in milliseconds of the last back press that showed the exit toast; the starting value
     * of 0 makes the first press always show the toast.
     */
    private long last_back_press_time = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Colors.ColorStatusBar(this, Colors.Color(R.color.statusbar));

        // Initialised before ManageViews, which loads the ad into ad_view.
        MobileAds.initialize(this, getString(R.string.admob_id));

        // This may return early without wiring any view if permissions are still missing.
        ManageViews();
    }

    @Override
    protected void onResume() {
        try {

            // Reloaded on every resume, so scripts added or changed in other activities show up
            // when the user returns here.
            ScriptsList.Load();

            final ListView listview = findViewById(R.id.main_list);
            final ListAdapter listadapter = (ListAdapter) listview.getAdapter();


            // The adapter is given an empty list because getCount and getView read ScriptsList
            // directly; on later resumes notifyDataSetChanged simply redraws the rows from the
            // reloaded list.
            if ( listadapter == null )
            {

                listview.setAdapter(new ListAdapter(this, R.layout.script_list, new ArrayList<Script>()));

            } else {

                listadapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // Two-press exit: a press at t=10000 ms shows the toast. A second press at 11500 ms is
        // 1500 ms later, which is not over 2000, so the activity closes. At 12500 ms the gap is
        // 2500 ms, so the toast shows again and the timer resets.
        if ( System.currentTimeMillis() - last_back_press_time > 2 * 1000 )
        {
            Toast.makeText(this, getString(R.string.back_to_close), Toast.LENGTH_SHORT).show();

            last_back_press_time = System.currentTimeMillis();

        } else {

            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The hardware menu key opens the same popup as the on-screen more button by simulating a
        // click, and the key is consumed. If ManageViews stopped at the permission check, the
        // button has no listener and the click does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            try {

                findViewById(R.id.activity_more).performClick();

            } catch (Exception ex) {

            }

        } else {

            return super.onKeyUp(keyCode, event);
        }

        return true;
    }


    private void ManageViews() {

        try {

            // On false, CheckPermissions has already sent the request; the rest is set up later
            // when onRequestPermissionsResult runs ManageViews again.
            if ( !CheckPermissions() )

                return;


            final AdView adView = findViewById(R.id.ad_view);

            final AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);


            ((TextView) findViewById(R.id.activity_title)).setText(getString(R.string.app_name_version).replace("#VERSION#", Application.VERSION_CODE));


            // The popup reports the chosen index in msg.arg1, and the index follows the order of
            // menu_list: 0 local file, 1 online catalogue, 2 about.
            findViewById(R.id.activity_more).setOnClickListener(v -> {

                try {

                    String[] menu_list = new String[] {

                            getString(R.string.menu_local_scripts),
                            getString(R.string.menu_online_scripts),
                            getString(R.string.menu_about)
                    };

                    Dialogs.PopupMenu(this, menu_list, v, msg -> {

                        if (msg.arg1 == 0) {

                            // The picked File arrives in msgResult.obj. Its name becomes the title
                            // and its contents the body, and the result goes straight to the
                            // editor without being added to ScriptsList here.
                            Dialogs.FileChooser(this, true, R.string.local_scripts_title, 0, msgResult -> {

                                final File file = (File) msgResult.obj;

                                final Script structure = new Script();
                                structure.title = file.getName();
                                structure.content = LocalFiles.ReadFileContents(file);

                                structure.Edit(this);

                                return true;
                            });

                        } else if (msg.arg1 == 1) {

                            ShowOnlineScriptsDialog();

                        } else if (msg.arg1 == 2) {

                            ShowAboutDialog();
                        }

                        return true;
                    });

                } catch (Exception ex) {

                }
            });


            // Opens ScriptActivity with no extras, as an empty new script.
            findViewById(R.id.main_new_script).setOnClickListener(v -> {

                Media.visualizeClickEvent(v);

                try {

                    startActivity(new Intent(this, ScriptActivity.class));

                } catch (Exception ex) {

                    ErrorHandler.PrintError(ex);
                }
            });

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Returns true only when every permission except battery optimization is granted. If any other
     * permission is missing, it requests the whole array, including the ones already granted, and
     * returns false; an exception also returns false, so ManageViews stops.
     */
    private boolean CheckPermissions() {

        try {

            boolean ask_permissions = false;

            for (String permission : PERMISSIONS)
            {
                boolean permission_check = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;

	            // Logs the state of each permission at error level so it appears in logcat.
	            Log.e("PERMISSIONS", permission + ": " + (permission_check ? "" : "NOT ") + "GRANTED");

                // A missing battery optimization permission does not block the app
                if ( !permission_check && !permission.equals(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) )
                {
                    ask_permissions = true;
                }
            }

            if ( ask_permissions )
            {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST);
            }

            return !ask_permissions;

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST)
        {
            try {

                boolean all_granted = true;

                // grantResults is index-aligned with permissions, and the loop stops at the first
                // refused permission other than battery optimization. An empty grantResults leaves
                // all_granted true and leads to a restart.
                for (int i = 0; i < grantResults.length; i++)
                {
                    // A missing battery optimization permission does not block the app
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].equals(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
                    {
                        all_granted = false;

                        break;
                    }
                }

                if ( !all_granted )
                {
                    // A settings prompt already on its way (a posted Runnable has what 0) is kept, so a refused request again doesn't put it off
                    if ( handler_permissions.hasMessages(0) ) return;

                    // Clears any leftover callbacks on the shared handler before posting a new
                    // prompt.
                    handler_permissions.removeCallbacksAndMessages(null);

                    // After 10 seconds a non-cancelable message appears. Its only button opens
                    // this app's system settings page and then exits the app 3 seconds later, so
                    // the user must grant access there and relaunch.
                    handler_permissions.postDelayed(() -> {

                        MessageBox messagebox = new MessageBox(this, getString(R.string.permissions_title), getString(R.string.permissions_message), () -> {
                            try {

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);

                                Application.Exit(3000L);

                            } catch (Exception ex) {

                                ErrorHandler.PrintError(ex);
                            }
                        });

                        messagebox.HideNegativeButton();
                        messagebox.dialogThis.setCancelable(false);

                    }, 10000);

                    // Three seconds after a refusal ManageViews runs again, which checks and
                    // requests the permissions once more, so the user sees the system prompt again
                    // before the settings message is due.
                    Threads.RunOnUI(this::ManageViews, 3000L);

                } else {

                    // Once everything needed is granted, the app is restarted through
                    // Application.Restart.
                    Application.Restart();
                }


            } catch (Exception ex) {

                ErrorHandler.PrintError(ex);
            }
        }
    }


    /**
     * A full-screen translucent dialog shows a progress view while the catalogue downloads, and it
     * can be closed only with its cancel button.
     */
    private void ShowOnlineScriptsDialog() {

        try {

            Keyboard.HideKeyboard();

            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

            final LayoutInflater layout_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            final View root = layout_inflater.inflate(R.layout.dialog_online_scripts, null, false);

            final View progress = root.findViewById(R.id.dialog_progress);
            final ScrollView scroll = root.findViewById(R.id.dialog_scroll);

            progress.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.GONE);


            root.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());


            // While loading, the box is 80% of the smaller screen side; for example, a 1080x1920
            // screen gives 864 px. After a successful load it is enlarged to fill the screen.
            Views.SetWidth(root.findViewById(R.id.dialog_box), Metrics.screenMinDimension * 0.8f);

            dialog.setContentView(root);
            dialog.setCancelable(false);

            dialog.show();


            Threads.RunOnBackground(() -> {

                // A one-element array lets the background lambda set a message that the UI lambda
                // later reads; null or empty means success.
                final String[] errorMessage = new String[1];

                // Rows are built into this detached layout off the UI thread and attached to the
                // scroll view only inside the RunOnUI block below.
                final LinearLayout scroll_layout = new LinearLayout(this);
                scroll_layout.setOrientation(LinearLayout.VERTICAL);

                try {

                    String url = "https://www.script-host.example/scripts.php";


                    String json_string = Remote.GetRemoteData(url);

                    // A null or empty response, or Remote.ERROR_TAG, counts as a network failure.
                    if ( Strings.isEmptyOrNull(json_string) || json_string.equals(Remote.ERROR_TAG) )
                    {
                        errorMessage[0] = getString(R.string.dialog_online_scripts_network_error);

                    } else {

                        // One listener is shared by every row. It gets the tapped row's Script
                        // from its tag, closes the dialog, then opens the editor.
                        View.OnClickListener ocl_item = v -> {

                            dialog.dismiss();

                            ((Script) v.getTag(R.string.tag_structure)).Edit(this);
                        };

                        // A parse error or an element that is not an object throws. The catch
                        // below then reports the no-scripts message instead of the network one.
                        JsonArray array = JsonArray.readFrom(json_string);

                        for (int a = 0; a < array.size(); a++)
                        {
                            final Script structure = new Script(array.get(a).asObject());


                            final View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.online_script_list, scroll_layout, false);

                            scroll_layout.addView(view, Views.newLayoutParams_Match_Wrap());


                            ((TextView) view.findViewById(R.id.script_title)).setText(Strings.NullToEmpty(structure.title));

                            ((TextView) view.findViewById(R.id.script_description)).setText(Strings.NullToEmpty(structure.description));

                            // Each badge shows only when its flag is set; the trigger badge shows
                            // only for values above zero.
                            view.findViewById(R.id.script_as_root).setVisibility( !structure.as_root ? View.GONE : View.VISIBLE );

                            view.findViewById(R.id.script_trigger).setVisibility( structure.trigger <= 0 ? View.GONE : View.VISIBLE );

                            view.findViewById(R.id.script_show_result).setVisibility( !structure.show_result ? View.GONE : View.VISIBLE );

                            view.findViewById(R.id.script_show_toast_result).setVisibility( !structure.show_toast_result ? View.GONE : View.VISIBLE );

                            view.findViewById(R.id.script_show_notification).setVisibility( !structure.show_notification ? View.GONE : View.VISIBLE );

                            view.findViewById(R.id.script_result_in_file).setVisibility( !structure.result_in_file ? View.GONE : View.VISIBLE );


                            view.setSelected(true);


                            view.setTag(R.string.tag_structure, structure);

                            view.setOnClickListener(ocl_item);
                        }
                    }

                } catch (Exception ex) {

                    ErrorHandler.PrintError(ex);

                    errorMessage[0] = getString(R.string.dialog_online_scripts_no_scripts);
                }


                // Back on the UI thread: on an error the progress dialog is replaced by a message
                // box. Otherwise the progress view is swapped for the list, the box is resized to
                // fill the screen and the list is scrolled to the top.
                Threads.RunOnUI(() -> {
                    try {

                        if ( !Strings.isEmptyOrNull(errorMessage[0]) )
                        {
                            dialog.dismiss();

                            MessageBox messagebox = new MessageBox(this, getString(R.string.dialog_online_scripts_title), errorMessage[0], null);
                            messagebox.HideNegativeButton();

                        } else {

                            progress.setVisibility(View.GONE);

                            scroll.addView(scroll_layout, Views.newLayoutParams_Match_Wrap());

                            scroll.setVisibility(View.VISIBLE);

                            Views.SetDimensions(root.findViewById(R.id.dialog_box), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            Views.ScrollToTop(scroll);
                        }

                    } catch (Exception ex) {

                        ErrorHandler.PrintError(ex);
                    }
                });
            });

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Shows the app name with the version put in place of #VERSION#; the OK button is the only way
     * to close it.
     */
    private void ShowAboutDialog() {

        try {

            Keyboard.HideKeyboard();

            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

            final LayoutInflater layout_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") final View root = layout_inflater.inflate(R.layout.dialog_about, null, false);


            ((TextView) root.findViewById(R.id.about_app_title)).setText(getString(R.string.app_name_version).replace("#VERSION#", Application.VERSION_CODE));

            root.findViewById(R.id.dialog_ok).setOnClickListener(v -> dialog.dismiss());


            dialog.setContentView(root);
            dialog.setCancelable(false);

            dialog.show();

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);
        }
    }


    /**
     * Rows come from ScriptsList by position. The three click listeners are created once per
     * adapter and shared by all rows, and each one finds its Script through the tag_structure tag
     * set in getView.
     */
    private class ListAdapter extends ArrayAdapter<Script> {

        public  ListAdapter(Context context, int resource, List<Script> objects) {

            super(context, resource, objects);
        }

        /**
         * A tap on the row body opens the script in the editor; a view without a Script tag is
         * ignored.
         */
        private transient View.OnClickListener ocl_open = v -> {

            Media.visualizeClickEvent(v);

            try {

                final Script structure = (Script) v.getTag(R.string.tag_structure);
                if ( structure == null )

                    return;


                structure.Edit(MainActivity.this);

            } catch (Exception ex) {

                ErrorHandler.PrintError(ex);
            }
        };

        /**
         * The run button executes the tagged script behind a progress dialog.
         */
        private transient View.OnClickListener ocl_run = v -> {

            Media.visualizeClickEvent(v);

            try {

                final Script structure = (Script) v.getTag(R.string.tag_structure);
                if ( structure == null )

                    return;


                structure.ExecuteWithProgressDialog(MainActivity.this);

            } catch (Exception ex) {

                ErrorHandler.PrintError(ex);
            }
        };

        /**
         * The more button opens a popup with three choices: 0 edits, 1 deletes after confirmation
         * and then redraws the list, and 2 asks the launcher by broadcast to add a home-screen
         * shortcut.
         */
        private transient View.OnClickListener ocl_more = v -> {

            Media.visualizeClickEvent(v);

            try {

                final Script structure = (Script) v.getTag(R.string.tag_structure);
                if ( structure == null )

                    return;


                String[] menu_list = new String[] {

                        getString(R.string.script_more_edit),
                        getString(R.string.script_more_delete),
                        getString(R.string.script_more_shortcut)
                };

                Dialogs.PopupMenu(MainActivity.this, menu_list, v, msg -> {

                    try {

                        if (msg.arg1 == 0) {

                            structure.Edit(MainActivity.this);

                        } else if (msg.arg1 == 1) {

                            structure.ConfirmDelete(MainActivity.this, () -> {

                                try {

                                    notifyDataSetChanged();

                                } catch (Exception ex) {

                                }
                            });

                        } else if (msg.arg1 == 2) {

                            // The shortcut intent carries the script id so ShortcutActivity can
                            // find the script when it is launched from the home screen.
                            Intent shortcutIntent = new Intent(getApplicationContext(), ShortcutActivity.class);
                            shortcutIntent.setAction(ShortcutActivity.TRIGGER_SHORTCUT);

                            shortcutIntent.putExtra(ShortcutActivity.EXTRA_SCRIPT_ID, structure.id);


                            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                            Intent addIntent = new Intent();

                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, structure.title);
                            shortcutIntent.putExtra(ShortcutActivity.EXTRA_SCRIPT_ID, structure.id);

                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                                    .fromContext(getApplicationContext(), R.drawable.ic_launcher_web));

                            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            // The "duplicate" extra set to false asks the launcher not to add a
                            // second shortcut with the same name.
                            addIntent.putExtra("duplicate", false);

                            getApplicationContext().sendBroadcast(addIntent);
                        }

                    } catch (Exception ex) {

                        ErrorHandler.PrintError(ex);
                    }

                    return true;
                });

            } catch (Exception ex) {

                ErrorHandler.PrintError(ex);
            }
        };


        @Override
        public int getCount() {

            // The count comes from ScriptsList, so reloading that list changes the rows without
            // touching the adapter's own list.
            return ScriptsList.GetList().size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View view = convertView;

            try {

                final Script structure = ScriptsList.GetScript(pos);
                // A position with no script gets an empty placeholder view.
                if ( structure == null )

                    return new View(MainActivity.this);


                Script.ViewHolder vh;

                // A recycled view reuses the holder stored under tag_viewholder. Child lookups and
                // listener wiring happen only for a newly inflated view.
                if (convertView == null)
                    vh = new Script.ViewHolder();
                else
                    vh = (Script.ViewHolder) convertView.getTag(R.string.tag_viewholder);


                if (view == null) {

                    view = getLayoutInflater().inflate(R.layout.script_list, parent, false);


                    vh.base = view.findViewById(R.id.script_base);
                    vh.as_root = view.findViewById(R.id.script_as_root);
                    vh.trigger = view.findViewById(R.id.script_trigger);
                    vh.show_notification = view.findViewById(R.id.script_show_notification);
                    vh.show_result = view.findViewById(R.id.script_show_result);
                    vh.show_toast_result = view.findViewById(R.id.script_show_toast_result);
                    vh.result_in_file = view.findViewById(R.id.script_result_in_file);

                    vh.execute = view.findViewById(R.id.script_execute);
                    vh.more = view.findViewById(R.id.script_more);


                    vh.title = view.findViewById(R.id.script_title);


                    vh.base.setOnClickListener(ocl_open);

                    vh.execute.setOnClickListener(ocl_run);

                    vh.more.setOnClickListener(ocl_more);


                    view.setTag(R.string.tag_viewholder, vh);
                }


                // Tags are set on every bind, because a recycled view may last have shown a
                // different script.
                vh.base.setTag(R.string.tag_structure, structure);

                vh.execute.setTag(R.string.tag_structure, structure);

                vh.more.setTag(R.string.tag_structure, structure);


                // A script with no title is shown as "No name".
                vh.title.setText( !Strings.isEmptyOrNull(structure.title) ? structure.title : "No name" );


                vh.as_root.setVisibility( !structure.as_root ? View.GONE : View.VISIBLE );

                vh.trigger.setVisibility( structure.trigger <= 0 ? View.GONE : View.VISIBLE );

                vh.show_result.setVisibility( !structure.show_result ? View.GONE : View.VISIBLE );

                vh.show_toast_result.setVisibility( !structure.show_toast_result ? View.GONE : View.VISIBLE );

                vh.show_notification.setVisibility( !structure.show_notification ? View.GONE : View.VISIBLE );

                vh.result_in_file.setVisibility( !structure.result_in_file ? View.GONE : View.VISIBLE );

            } catch (Exception ex) {

                ErrorHandler.PrintError(ex);
            }


            return view;
        }
    }
}
