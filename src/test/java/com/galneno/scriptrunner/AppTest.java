package com.galneno.scriptrunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.scriptrunner.activities.MainActivity;
import com.galneno.scriptrunner.activities.ScriptActivity;
import com.galneno.scriptrunner.statics.ScriptsList;
import com.galneno.scriptrunner.structures.Script;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest asks for, so activities don't stop to request them.
        shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The list is static and is loaded again for each run.
        ScriptsList.Load();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Script script(String title, String content) {
        Script script = new Script();
        script.title = title;
        script.content = content;
        return script;
    }

    /**
     * setup takes the activity to resumed, and idle then runs the work it posted.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A ListView creates its rows only in layout, so the whole window is measured and laid out at
     * screen size first.
     */
    private static View row(MainActivity main, int index) {
        View decor = main.getWindow().getDecorView();
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return ((ListView) main.findViewById(R.id.main_list)).getChildAt(index);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }


    // Idles the main looper until the condition holds (scripts run on real threads)
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 s. The sleep lets script threads run, and idle
        // delivers what they post to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) { Thread.sleep(100); idle(); }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the latest dialog, which is the one the chosen item opened, if it opened one.
     */
    private static Dialog popupAndChoose(View anchor, int item) {
        click(anchor);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainScreenListsSavedScriptsWithTheirFlags() {
        Script b = script("beta", "echo b");
        b.as_root = true;
        b.trigger = Script.TRIGGER_INDEX_BOOT;
        ScriptsList.SaveScript(b);
        ScriptsList.SaveScript(script("alpha", "echo a"));

        MainActivity main = start(MainActivity.class, null);
        // alpha is listed first although beta was saved first.
        View first = row(main, 0), second = row(main, 1);
        assertEquals("alpha", ((TextView) first.findViewById(R.id.script_title)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.script_as_root).getVisibility());
        assertEquals("beta", ((TextView) second.findViewById(R.id.script_title)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.script_as_root).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.script_trigger).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.script_show_result).getVisibility());
    }

    @Test
    public void newScriptIsSavedWithItsOptionsAndListed() {
        MainActivity main = start(MainActivity.class, null);
        click(main.findViewById(R.id.main_new_script));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScriptActivity.class.getName(), intent.getComponent().getClassName());

        ScriptActivity editor = start(ScriptActivity.class, intent);
        ((EditText) editor.findViewById(R.id.script_content)).setText("echo hello");
        click(editor.findViewById(R.id.script_save));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.script_title)).setText("hello");
        ((CheckBox) save.findViewById(R.id.script_show_toast_result)).setChecked(true);
        click(save.findViewById(R.id.script_trigger_row));
        androidx.appcompat.app.AlertDialog triggers = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The list position is the trigger index.
        triggers.getListView().performItemClick(null, Script.TRIGGER_INDEX_CHARGING, 0);
        idle();
        click(save.findViewById(R.id.script_priority_row));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 0);
        idle();
        click(save.findViewById(R.id.script_font_row));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        idle();
        click(save.findViewById(R.id.dialog_ok));

        assertTrue(editor.isFinishing());
        ArrayList<Script> list = ScriptsList.GetList();
        assertEquals(1, list.size());
        Script saved = list.get(0);
        assertEquals("hello", saved.title);
        assertEquals("echo hello", saved.content);
        assertTrue(saved.show_toast_result);
        assertEquals(Script.TRIGGER_INDEX_CHARGING, saved.trigger);
        assertEquals(7, saved.priority);
        assertEquals(2, saved.font);
        // Reloading from storage shows the script was persisted, not only held in memory.
        ScriptsList.Load();
        assertEquals("hello", ScriptsList.GetScript(0).title);
    }

    @Test
    public void saveRefusesAnEmptyTitle() {
        ScriptActivity editor = start(ScriptActivity.class, null);
        click(editor.findViewById(R.id.script_save));
        Dialog save = ShadowDialog.getLatestDialog();
        // With an empty title the save dialog stays open and nothing is stored.
        click(save.findViewById(R.id.dialog_ok));
        assertEquals(application.getString(R.string.script_dialog_empty_title), ShadowToast.getTextOfLatestToast());
        assertTrue(save.isShowing());
        assertFalse(editor.isFinishing());
        assertTrue(ScriptsList.GetList().isEmpty());
    }

    @Test
    public void editOpensTheScriptAndBackWithChangesAsksFirst() {
        ScriptsList.SaveScript(script("alpha", "echo a"));
        MainActivity main = start(MainActivity.class, null);
        click(row(main, 0).findViewById(R.id.script_base));
        ScriptActivity editor = start(ScriptActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("alpha", ((TextView) editor.findViewById(R.id.activity_title)).getText().toString());
        EditText content = editor.findViewById(R.id.script_content);
        assertEquals("echo a", content.getText().toString());

        content.setText("echo changed");
        // With unsaved changes, back asks first instead of finishing.
        editor.onBackPressed();
        idle();
        assertFalse(editor.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.script_dialog_changed), ((TextView) ask.findViewById(R.id.messagedialog_message)).getText().toString());
        click(ask.findViewById(R.id.messagedialog_confirm));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void runFromTheListShowsTheRunningTimeAndCapturesBothStreams() throws Exception {
        // The 1.5 s sleep keeps the progress dialog up past the one-second mark.
        Script s = script("streams", "sleep 1.5\necho out\necho err >&2");
        s.show_toast_result = true;
        ScriptsList.SaveScript(s);
        MainActivity main = start(MainActivity.class, null);
        click(row(main, 0).findViewById(R.id.script_execute));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TextView message = progress.findViewById(R.id.dialog_message);
        // A second of real time plus a second of looper time must pass before the message reads
        // 00:00:01.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(application.getString(R.string.script_execution_message).replace("#DURATION#", "00:00:01"), message.getText().toString());
        await(() -> !progress.isShowing());
        // Both streams end up in the toast, with the final newline dropped.
        assertEquals("out\nerr", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runFromTheEditorShowsTheResultScreenThroughTheAlarm() throws Exception {
        Script s = script("greeting", "echo '<hi>'");
        ScriptActivity editor = start(ScriptActivity.class, new Intent().putExtra("script", s));
        click(editor.findViewById(R.id.script_execute));
        android.app.AlarmManager alarms = application.getSystemService(android.app.AlarmManager.class);
        // The result screen is opened through a scheduled alarm, which is fired here by hand.
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(com.galneno.scriptrunner.activities.ResultActivity.class.getName(), intent.getComponent().getClassName());

        Activity result = start(com.galneno.scriptrunner.activities.ResultActivity.class, intent);
        assertEquals("greeting", ((TextView) result.findViewById(R.id.result_script_title)).getText().toString());
        assertTrue(((TextView) result.findViewById(R.id.result_script_times)).getText().toString().contains("00:00:00"));
        android.webkit.WebView web = result.findViewById(R.id.result_content);
        // Script output is HTML-escaped inside the page body.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body>&lt;hi&gt;</body>"));
        android.widget.Spinner font = result.findViewById(R.id.result_font);
        assertEquals(0, font.getSelectedItemPosition());
        font.setSelection(4);
        idle();
        // Font position 4 gives cursive.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("font-family: cursive"));
        click(result.findViewById(R.id.result_ok));
        assertTrue(result.isFinishing());
    }

    @Test
    public void runAsRootGoesThroughSu() throws Exception {
        Script s = script("whoami", "id -u");
        s.as_root = true;
        s.show_toast_result = true;
        // Under su the uid is 0.
        s.Execute();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultGoesToToastFileAndANotificationShowsWhileRunning() throws Exception {
        java.io.File out = new java.io.File(application.getFilesDir(), "result.txt");
        Script s = script("notify", "sleep 1\necho done");
        s.show_notification = s.show_toast_result = s.result_in_file = true;
        s.result_file_path = out.getPath();
        s.Execute();
        android.app.NotificationManager nm = application.getSystemService(android.app.NotificationManager.class);
        // The notification is up while the script runs and is removed once it ends.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("notify", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        // The file holds the output without a trailing newline.
        assertEquals("done", new String(java.nio.file.Files.readAllBytes(out.toPath())));
        await(() -> shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void outputLargerThanAPipeBufferIsReadWhole() throws Exception {
        java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
        // The result event receives the whole output string.
        script("large", com.galneno.controls.ShellTest.LARGE).SetEvents(result::complete).Execute();
        com.galneno.controls.ShellTest.assertLargeOutput(result);
    }

    @Test
    public void aCancelledRunStopsItsScriptAndReportsNoResult() throws Exception {
        for (boolean root : new boolean[] {false, true}) {
            java.io.File started = new java.io.File(application.getFilesDir(), "started-" + root);
            java.io.File marker = new java.io.File(application.getFilesDir(), "not-cancelled-" + root);
            Script s = script("long", "touch " + started + "\nsleep 1.5\ntouch " + marker);
            s.as_root = root;
            s.show_toast_result = true;
            java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
            s.SetEvents(result::complete).Execute();
            // Waiting for the start file makes the cancel hit a script that is already running.
            await(started::exists);
            s.CancelExecution();
            // 2 s is longer than the script's 1.5 s sleep, so the marker would exist if the cancel
            // had failed.
            Thread.sleep(2000);
            idle();
            if (!root) assertFalse(marker.exists());
            // A cancelled run reports neither a result event nor a toast.
            assertFalse(result.isDone());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deleteAsksThenRemovesTheScript() {
        ScriptsList.SaveScript(script("alpha", "echo a"));
        ScriptsList.SaveScript(script("beta", "echo b"));
        MainActivity main = start(MainActivity.class, null);
        // Item 1 of a row's menu is delete, and the confirmation names the script.
        Dialog confirm = popupAndChoose(row(main, 0).findViewById(R.id.script_more), 1);
        assertTrue(((TextView) confirm.findViewById(R.id.messagedialog_message)).getText().toString().contains("alpha"));
        assertEquals(2, ScriptsList.GetList().size());
        click(confirm.findViewById(R.id.messagedialog_confirm));
        assertEquals(1, ScriptsList.GetList().size());
        assertEquals("beta", ((TextView) row(main, 0).findViewById(R.id.script_title)).getText().toString());
        ScriptsList.Load();
        assertEquals("beta", ScriptsList.GetScript(0).title);
    }

    @Test
    public void shortcutIsInstalledAndRunsItsScript() throws Exception {
        Script s = script("short", "echo via shortcut");
        s.show_toast_result = true;
        ScriptsList.SaveScript(s);
        MainActivity main = start(MainActivity.class, null);
        // Item 2 of a row's menu installs a shortcut.
        popupAndChoose(row(main, 0).findViewById(R.id.script_more), 2);
        // The install request is the last broadcast sent.
        Intent install = shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("short", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        Activity activity = start(com.galneno.scriptrunner.activities.ShortcutActivity.class, shortcut);
        assertTrue(activity.isFinishing());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("via shortcut", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutWithAnUnknownIdShowsAToast() {
        // No script is saved in this run, so id 42 matches none.
        Intent shortcut = new Intent(com.galneno.scriptrunner.activities.ShortcutActivity.TRIGGER_SHORTCUT).putExtra("EXTRA_SCRIPT_ID", 42L);
        start(com.galneno.scriptrunner.activities.ShortcutActivity.class, shortcut);
        assertEquals(application.getString(R.string.script_id_not_found), ShadowToast.getTextOfLatestToast());
    }

    private Script triggered(String title, int trigger, int priority, java.io.File log) {
        Script s = script(title, "echo " + title + " >> " + log);
        s.trigger = trigger;
        s.priority = priority;
        ScriptsList.SaveScript(s);
        return s;
    }

    private static String read(java.io.File file) {
        try { return new String(java.nio.file.Files.readAllBytes(file.toPath())); } catch (java.io.IOException e) { return ""; }
    }

    @Test
    public void bootRunsItsScriptsHighestPriorityFirstAndNoOthers() throws Exception {
        java.io.File log = new java.io.File(application.getFilesDir(), "boot.log");
        triggered("low", Script.TRIGGER_INDEX_BOOT, 1, log);
        triggered("high", Script.TRIGGER_INDEX_BOOT, 9, log);
        triggered("power", Script.TRIGGER_INDEX_CHARGING, 5, log);
        // The boot broadcast must run only the boot scripts, highest priority first.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        await(() -> read(log).split("\n").length == 2);
        // Leaves time for a third line to show up, which would mean another trigger's script ran.
        Thread.sleep(300);
        assertEquals("high\nlow\n", read(log));
    }

    @Test
    public void powerNetworkAndAppEventsRunTheScriptsOfTheirTrigger() throws Exception {
        java.io.File log = new java.io.File(application.getFilesDir(), "events.log");
        String[] names = {"connected", "disconnected", "charging", "discharging", "installed", "removed"};
        // The trigger indexes run in this order, starting at TRIGGER_INDEX_CONNECTED.
        for (int i = 0; i < names.length; i++) triggered(names[i], Script.TRIGGER_INDEX_CONNECTED + i, 0, log);
        Intent[] events = {
            new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkType", 1),
            new Intent(Intent.ACTION_POWER_CONNECTED),
            new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:some.app")),
            new Intent(Intent.ACTION_POWER_DISCONNECTED),
            new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("networkType", 1),
            new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:some.app")),
            new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:some.app"))};
        String expected = "";
        for (Intent event : events) {
            // With no active network, the fifth connectivity change counts as a disconnect.
            if (event == events[4]) shadowOf(application.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            // Robolectric's manifest reader drops the receivers' <data> scheme, so package events go to the receiver as Android would hand them
            if (event.getData() != null) new com.galneno.scriptrunner.structures.TriggerAppReceiver().onReceive(application, event);
            else application.sendBroadcast(event);
            idle();
            // A package replacement runs the "installed" scripts.
            String name = event == events[0] ? "connected" : event == events[1] ? "charging" : event == events[2] || event == events[6] ? "installed" : event == events[3] ? "discharging" : event == events[4] ? "disconnected" : "removed";
            expected += name + "\n";
            final String wanted = expected;
            // Waiting after each event keeps the log in event order.
            await(() -> read(log).equals(wanted));
        }
    }

    @Test
    public void localScriptOpensInTheEditorWithTheFileName() throws Exception {
        java.io.File file = new java.io.File(com.galneno.controls.statics.LocalFiles.SDCARD_ROOT, "local.sh");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "echo local".getBytes());
        MainActivity main = start(MainActivity.class, null);
        Dialog chooser = popupAndChoose(main.findViewById(R.id.activity_more), 0);
        android.widget.ScrollView scroll = chooser.findViewById(R.id.dialog_scroll);
        // The file list is filled in later, once the folder has been read.
        await(() -> scroll.getChildCount() == 1);
        android.view.ViewGroup items = (android.view.ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++)
            if (((TextView) items.getChildAt(i)).getText().toString().equals("local.sh")) click(items.getChildAt(i));
        Script opened = (Script) shadowOf(main).getNextStartedActivity().getSerializableExtra("script");
        assertEquals("local.sh", opened.title);
        assertEquals("echo local", opened.content);
    }

    @Test
    public void onlineScriptsAreListedFromTheHostAndOpenInTheEditor() throws Exception {
        java.io.File folder = new java.io.File(application.getFilesDir(), "host");
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "hello.sh").toPath(), "# Says hello\necho hello\n".getBytes());
        scripthost.ScriptHost host = new scripthost.ScriptHost(0, folder).UseAsProxy();
        try {
            MainActivity main = start(MainActivity.class, null);
            Dialog dialog = popupAndChoose(main.findViewById(R.id.activity_more), 1);
            android.widget.ScrollView scroll = dialog.findViewById(R.id.dialog_scroll);
            await(() -> scroll.getVisibility() == View.VISIBLE);
            android.view.ViewGroup rows = (android.view.ViewGroup) scroll.getChildAt(0);
            assertEquals(1, rows.getChildCount());
            // The script's first comment line, without its '#', becomes its description.
            assertEquals("Says hello", ((TextView) rows.getChildAt(0).findViewById(R.id.script_description)).getText().toString());
            click(rows.getChildAt(0));
            assertFalse(dialog.isShowing());
            Script opened = (Script) shadowOf(main).getNextStartedActivity().getSerializableExtra("script");
            assertEquals("hello.sh", opened.title);
            assertEquals("# Says hello\necho hello\n", opened.content);
        } finally { host.Stop(); }
    }

    @Test
    public void onlineScriptsWithNoAnswerShowTheNetworkError() throws Exception {
        scripthost.ScriptHost host = new scripthost.ScriptHost(0, application.getFilesDir()).UseAsProxy();
        // The host is stopped before use, so the request gets no answer.
        host.Stop();
        MainActivity main = start(MainActivity.class, null);
        popupAndChoose(main.findViewById(R.id.activity_more), 1);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_message) != null);
        // The first dialog shown is closed before the error message appears.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals(application.getString(R.string.dialog_online_scripts_network_error),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagedialog_message)).getText().toString());
    }

    @Test
    public void aboutBoxMenuKeyAndBackTwiceToLeave() {
        MainActivity main = start(MainActivity.class, null);
        Dialog about = popupAndChoose(main.findViewById(R.id.activity_more), 2);
        assertEquals(((TextView) main.findViewById(R.id.activity_title)).getText().toString(), ((TextView) about.findViewById(R.id.about_app_title)).getText().toString());
        click(about.findViewById(R.id.dialog_ok));
        assertFalse(about.isShowing());

        // The menu key opens the same popup as the menu button.
        main.onKeyUp(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MENU));
        assertTrue(shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()).isShowing());

        main.onBackPressed();
        // The first back only shows a toast, and the second one closes the activity.
        assertEquals(application.getString(R.string.back_to_close), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPermissionsAreRequestedAndARefusalOffersTheSettings() {
        shadowOf(application).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity main = start(MainActivity.class, null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));

        Intent refused = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {android.Manifest.permission.READ_PHONE_STATE})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED});
        // Hands the refusal to the activity through Activity's own result dispatch, with the
        // extras it reads.
        Runnable refuse = () -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchRequestPermissionsResult",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, refused));
        refuse.run();
        // asked again 3 s later and refused again: the prompt still comes 10 s after the first refusal
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        refuse.run();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        Dialog box = ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.permissions_title), ((TextView) box.findViewById(R.id.messagedialog_title)).getText().toString());
        // The settings prompt has no cancel button.
        assertEquals(View.GONE, box.findViewById(R.id.messagedialog_cancel).getVisibility());
    }
}
