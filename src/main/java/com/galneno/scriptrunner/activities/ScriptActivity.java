/*
 * Lets the user view, edit, run and save one script received through the launching intent.
 * onCreate reads the script, or starts a blank one, keeps a baseline from which unsaved edits are
 * detected, then ManageViews fills the editor and wires the root toggle and the Execute and Save
 * buttons. Execute builds a temporary script from the current screen state and runs it without
 * touching the stored one. Save opens a dialog whose views hold the pending settings in view tags,
 * and only its OK button copies them into the script, saves it through ScriptsList and closes the
 * activity.
 */
package com.galneno.scriptrunner.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Toasts;
import com.galneno.scriptrunner.R;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.galneno.scriptrunner.structures.Script;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class ScriptActivity extends com.galneno.controls.activities.Activity {
    /**
     * Working script; it is non-null after onCreate, and its fields are overwritten only by the
     * save dialog's OK button.
     */
    private Script script;
    /**
     * Baseline for onBackPressed, which compares only its content with the editor text.
     */
    private Script initial_script;
    public static final int
            CODE_SELECT_OUTPUT_FILE = 888;
    //-----------------------------------------------------------------------------------------------


    //===========  ACTIVITY MANAGEMENT
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script);
        Colors.ColorStatusBar(this, Colors.Color(R.color.statusbar));
        MobileAds.initialize(this, getString(R.string.admob_id));

        // Load the script sent
            Intent intent = getIntent();
            // The intent's "script" extra may be absent, in which case script stays null and the
            // next check replaces it.
            if(intent!=null)
                script = (Script)intent.getSerializableExtra("script");

            // Falling back to a blank Script lets ManageViews and ShowSaveDialog read its fields
            // without null checks.
            if(script==null)
                script = new Script();

            // The baseline is a separate Script filled by CopyFrom, not the same reference as
            // script.
            initial_script = new Script().CopyFrom(script);
        //..................

        ManageViews();
    }

    @Override public void onBackPressed() {
        try {
            // Only the content is compared, so a changed title or flag alone does not trigger the
            // confirmation.
            Script newscript = new Script();
            newscript.content = ((EditText)findViewById(R.id.script_content)).getText().toString();
            // The script has changed, ask before closing
            if (!Strings.NullToEmpty(newscript.content).equals(Strings.NullToEmpty(initial_script.content))) {
                // Null and empty text count as equal through NullToEmpty. "Yes" finishes the
                // activity, while "No" leaves it open.
                new MessageBox(this,
                        getString(R.string.main_script_title), getString(R.string.script_dialog_changed), null)
                        .SetNegativeButton(getString(R.string.answer_no), null)
                        .SetPositiveButton(getString(R.string.answer_yes), () -> finish());
                // Returning here skips super.onBackPressed, so the activity stays open until the
                // user answers.
                return;
            }
        }
        catch (Exception ex)
        {
            // On any error the method falls through to the normal close below.
            ErrorHandler.PrintError(ex);
        }
        // Close the activity as usual
        super.onBackPressed();
    }
    //-----------------------------------------------------------------------------------------------



    //===========  VIEWS
    private void ManageViews() {
        try {
            // Ad banner
                AdView adView = findViewById(R.id.ad_view);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            //..................

            // Title
                ((TextView)findViewById(R.id.activity_title)).setText(Strings.isEmptyOrNull(script.title)?"No name":script.title);
            //..................

            // Script content
                EditText scriptcontent = findViewById(R.id.script_content);
                // The editor text becomes the source of truth for Execute and for the save
                // dialog's OK button.
                scriptcontent.setText(script.content);
            //..................

            // Root flag
                ImageView asroot_image = findViewById(R.id.script_as_root);
                // The red icon means run as root and the light icon means not, starting from the
                // stored flag.
                asroot_image.setImageResource(script.as_root ?
                                                    R.drawable.script_circle_root_red
                                                    :
                                                    R.drawable.script_circle_root_light);
                // The tag holds the current root choice as a Boolean, and Execute reads it from
                // here rather than from script.
                asroot_image.setTag(R.string.tag_id, script.as_root);
                asroot_image.setOnClickListener(v -> {
                    Media.ClickEffect(v);
                    try {
                        // Flips the tagged value, so true becomes false and the red icon switches
                        // to light, and the reverse.
                        boolean runasroot = !(Boolean) asroot_image.getTag(R.string.tag_id);
                        asroot_image.setTag(R.string.tag_id, runasroot);
                        asroot_image.setImageResource(runasroot ?
                                R.drawable.script_circle_root_red
                                :
                                R.drawable.script_circle_root_light);
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                });
            //..................

            // Execute button
                findViewById(R.id.script_execute).setOnClickListener(v -> {
                    Media.visualizeClickEvent(v);
                    // A fresh Script built from the editor and the root tag lets the user test
                    // edits without changing or saving script.
                    Script str_script = new Script();
                    str_script.title = script.title;
                    str_script.content = scriptcontent.getText().toString();
                    // Forced on so a manual run always shows its result, whatever the stored
                    // setting is.
                    str_script.show_result = true;
                    str_script.as_root = (Boolean)asroot_image.getTag(R.string.tag_id);
                    str_script.ExecuteWithProgressDialog(ScriptActivity.this);
                });
            //..................

            // Save button
                findViewById(R.id.script_save).setOnClickListener(v -> {
                    Media.visualizeClickEvent(v);
                    // The save dialog does its own validation and saving.
                    ShowSaveDialog();
                });
            //..................
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

    }
    //-----------------------------------------------------------------------------------------------



    //===========  DIALOGS
    private void ShowSaveDialog() {
        try {
            // The keyboard is hidden both before building the dialog and again after showing it.
            Keyboard.HideKeyboard();
            // The translucent, title-less theme lets the inflated layout draw its own box over the
            // screen.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

            // Get the view
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_script_save, null, false);
                View box = view.findViewById(R.id.dialog_box);
            //..................

            // Get controls
                EditText name = view.findViewById(R.id.script_title);
                CheckBox asroot = view.findViewById(R.id.script_as_root);
                CheckBox trigger_check = view.findViewById(R.id.script_trigger_check);
                CheckBox result_in_file_check = view.findViewById(R.id.script_result_in_file);
                CheckBox show_notification_check = view.findViewById(R.id.script_show_notification);
                CheckBox show_result_check = view.findViewById(R.id.script_show_result);
                CheckBox show_toast_result_check = view.findViewById(R.id.script_show_toast_result);
                TextView trigger_text = view.findViewById(R.id.script_trigger);
                TextView priority_text = view.findViewById(R.id.script_priority);
                CheckBox font_check = view.findViewById(R.id.script_font_check);
                TextView font_text = view.findViewById(R.id.script_font);
            //..................

            // Set values from the saved script
                name.setText(Strings.NullToEmpty(script.title));
                // This checkbox starts from the stored as_root, not from the root toggle on the
                // editor screen.
                asroot.setChecked(script.as_root);
                result_in_file_check.setChecked(script.result_in_file);
                show_notification_check.setChecked(script.show_notification);
                show_result_check.setChecked(script.show_result);
                show_toast_result_check.setChecked(script.show_toast_result);
                // A trigger index of 0 means no trigger, so the checkbox is checked only for
                // indexes above 0.
                trigger_check.setChecked(script.trigger>0);
                // script.trigger indexes Script.triggers directly, so it must lie within that
                // array.
                trigger_text.setText(Script.triggers[script.trigger]);
                String tmp = getString(R.string.script_result_in_file_path);
                // #PATH# becomes a grey small second line holding the stored path, or disappears
                // when no path is stored. Html.fromHtml then renders the markup.
                tmp = tmp.replace("#PATH#", Strings.isEmptyOrNull(script.result_file_path)?"":("<br><font color=\"grey\"><small>" + script.result_file_path + "</small></font>"));
                result_in_file_check.setText(Html.fromHtml(tmp));
                trigger_text.setTag(R.string.tag_id, script.trigger);
                priority_text.setText(getString(R.string.script_priority_value)
                                    .replace("#VALUE#", String.valueOf(script.priority)));
                // Like the trigger, priority and font, the pending value lives in the view's tag
                // until OK copies it into script.
                priority_text.setTag(R.string.tag_id, script.priority);
                // A null tag here means no output file, and OK stores that null as
                // result_file_path.
                result_in_file_check.setTag(R.string.tag_id, script.result_file_path);
                font_check.setChecked(script.font != 0);
                font_text.setTag(R.string.tag_id, script.font);
                // script.font indexes the font_names array, and index 0 counts as no custom font
                // for the checkbox.
                font_text.setText(getResources().getStringArray(R.array.font_names)[script.font]);
            //..................

            // If the result must be sent to a file
            result_in_file_check.setOnClickListener(v -> {
                try {
                    if(result_in_file_check.isChecked())
                    {
                        // The chooser starts at the stored path. Its callback takes message.obj as
                        // the chosen path, stores it in the tag, re-checks the box and shows the
                        // path under the label.
                        Dialogs.FileChooser(ScriptActivity.this, script.result_file_path, null, true, message -> {
                            result_in_file_check.setChecked(true);
                            result_in_file_check.setTag(R.string.tag_id, message.obj.toString());
                            String tmp2 = getString(R.string.script_result_in_file_path);
                            tmp2 = tmp2.replace("#PATH#", "<br><small>"+ message.obj.toString() + "</small>");
                            result_in_file_check.setText(Html.fromHtml(tmp2));
                            return true;
                        },null, null);
                        // The box is unchecked here, and only the chooser callback checks it
                        // again, together with a path.
                        result_in_file_check.setChecked(false);
                    }
                    else
                    {
                        // Unchecking clears both the shown path and the tag, so OK saves no output
                        // path.
                        result_in_file_check.setText(getString(R.string.script_result_in_file_path).replace("#PATH#", ""));
                        result_in_file_check.setTag(R.string.tag_id, null);
                    }
                }
                catch (Exception ex)
                {
                    ErrorHandler.PrintError(ex);
                }
            });
            //..................

            // Select trigger
                view.findViewById(R.id.script_trigger_row).setOnClickListener(v -> {
                    Dialogs.DropDownList(ScriptActivity.this, Script.triggers, message -> {
                        // A null message leaves the current trigger unchanged. message.arg1 is the
                        // picked index into Script.triggers.
                        if(message!=null)
                            try {
                                trigger_text.setText(Script.triggers[message.arg1]);
                                trigger_text.setTag(R.string.tag_id, message.arg1);
                                trigger_check.setChecked(message.arg1>0);
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        return true;
                    });
                });
            //..................

            // Select priority
                view.findViewById(R.id.script_priority_row).setOnClickListener(vv -> {
                    // Ten levels, 0 to 9. Only the ends get a suffix: i=0 gives "0" plus a space
                    // and the low-priority text, i=9 gives "9" plus the high-priority text, and 1
                    // to 8 are bare digits.
                    String priorities[] = new String[10];
                    for(int i=0;i<priorities.length;i++)
                        priorities[i] = String.valueOf(i) + (i==0 ? (" " + getString(R.string.script_low_priority)) : (i==priorities.length-1 ? (" " + getString(R.string.script_high_priority)) : ""));

                    Dialogs.DropDownList(ScriptActivity.this, priorities, message -> {
                        if(message!=null)
                            try {
                                priority_text.setText(getString(R.string.script_priority_value)
                                                                .replace("#VALUE#", String.valueOf(message.arg1)));
                                // The picked list index equals the priority value, because entry i
                                // starts with i.
                                priority_text.setTag(R.string.tag_id, message.arg1);
                            }
                            catch (Exception ex)
                            {
                                ErrorHandler.PrintError(ex);
                            }
                        return true;
                    }, getString(R.string.script_priority));
                });
            //..................

            // Ok button
                view.findViewById(R.id.dialog_ok).setOnClickListener(vv -> {
                    Media.ClickEffect(vv);
                    try {
                        // Check the input integrity
                            String nametext = Strings.NullToEmpty(name.getText().toString());

                            // An empty title blocks saving, and the dialog stays open with focus
                            // on the name field.
                            if(Strings.isEmptyOrNull(nametext))
                            {
                                Toasts.Show(R.string.script_dialog_empty_title);
                                name.requestFocus();
                                return;
                            }
                        //..................

                        // Prepare script changes
                            script.title = nametext;
                            // The content comes from the activity's editor, not from the dialog,
                            // so unsaved edits are saved with the settings.
                            script.content = Strings.NullToEmpty(((EditText) findViewById(R.id.script_content)).getText().toString());
                            script.as_root = asroot.isChecked();
                            script.show_notification = show_notification_check.isChecked();
                            script.show_result = show_result_check.isChecked();
                            script.show_toast_result = show_toast_result_check.isChecked();
                            script.result_in_file = result_in_file_check.isChecked();
                            // The path is null if the box was never given a file or was cleared.
                            script.result_file_path = (String)result_in_file_check.getTag(R.string.tag_id);
                            // These casts unbox the Integer tags set earlier, from the stored
                            // values or from the drop-down callbacks.
                            script.trigger = (int)trigger_text.getTag(R.string.tag_id);
                            script.priority = (int)priority_text.getTag(R.string.tag_id);
                            // If the font tag is missing, font 0 is stored.
                            script.font = (int)(font_text.getTag(R.string.tag_id)==null ? 0 : font_text.getTag(R.string.tag_id));
                        //..................

                        // Save
                            ScriptsList.SaveScript(script);
                        //..................

                        dialog.dismiss();
                        // Closing right after saving means onBackPressed never compares against
                        // the now outdated baseline.
                        finish();
                    }
                    catch (Exception ex)
                    {
                        ErrorHandler.PrintError(ex);
                    }
                });
            //..................

            // Font
                View.OnClickListener select_font = vv -> {
                    // Select font
                    Dialogs.DropDownList(ScriptActivity.this, getResources().getStringArray(R.array.font_names), message -> {
                        if (message != null)
                            try {
                                // arg1 indexes the same font_names array that was passed to the
                                // drop-down, and a pick above 0 checks the font box.
                                font_text.setText(getResources().getStringArray(R.array.font_names)[message.arg1]);
                                font_text.setTag(R.string.tag_id, message.arg1);
                                font_check.setChecked(message.arg1 > 0);
                            } catch (Exception ex) {
                                ErrorHandler.PrintError(ex);
                            }
                        return true;
                    });
                };
                // Both the checkbox and its row open the same picker, so the box's state is set by
                // the pick.
                view.findViewById(R.id.script_font_check).setOnClickListener(select_font);
                view.findViewById(R.id.script_font_row).setOnClickListener(select_font);
            //..................

            // Cancel button
                view.findViewById(R.id.dialog_cancel).setOnClickListener(vv -> {
                    try {
                        dialog.dismiss();
                    }
                    catch (Exception ex)
                    {
                        // Any failure while dismissing is ignored.
                        ;
                    }
                });
            //..................

            // Show it
                dialog.setContentView(view);
                // Back presses and outside touches do not close the dialog, so only OK or Cancel
                // ends it.
                dialog.setCancelable(false);
                dialog.show();
                Keyboard.HideKeyboard();
            //..................
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }
    //-----------------------------------------------------------------------------------------------



}
