package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.dialogs.MessageBox;
import com.galneno.controls.dialogs.MessageDialog;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.views.nvkWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

/**
 * Dialog helpers driven through their real views and buttons on a Robolectric activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One-element arrays so the lambdas and cb can write the result of the last callback.
     */
    final Message[] got = {null};
    final int[] hit = {0};

    boolean cb(Message m) { got[0] = m; return true; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The theme is set on the not-yet-created activity so it is in place before setup runs
     * onCreate and the dialogs inflate.
     */
    static Activity activity() {
        var c = Robolectric.buildActivity(com.galneno.controls.activities.Activity.class);
        c.get().setTheme(R.style.AppTheme);
        return c.setup().get();
    }

    /**
     * Depth-first, parent before children; returns the first match or null when none is found.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Matches the whole text exactly, not a part of it.
     */
    static View text(View root, String s) { return find(root, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString())); }

    static View root(Dialog d) { return d.getWindow().getDecorView(); }

    @Test public void messageBoxRunsTheClickedButton() {
        Activity a = activity();
        AlertDialog d = Dialogs.MessageBox(a, "T", "<b>Sure?</b>", "Yes", "No", () -> hit[0] = 1, () -> hit[0] = 2);
        idle();
        assertTrue(d.isShowing());
        // The message is given as HTML; the tags must be rendered away, leaving only the text.
        assertEquals("Sure?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, hit[0]);
        assertFalse(d.isShowing());
    }

    @Test public void messageBoxClassConfirmsAndCancels() {
        Activity a = activity();
        MessageBox box = new MessageBox(a, "Title", "Text", () -> hit[0] = 1);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(text(root(d), "Title"));
        box.dialogView.findViewById(R.id.messagedialog_confirm).performClick();
        idle();
        assertEquals(1, hit[0]);
        assertFalse(d.isShowing());

        // With a null confirm action the box still shows; SetNegativeButton returns the box so it
        // can be chained.
        MessageBox box2 = new MessageBox(a, "Title", "Text", null).SetNegativeButton("Keep", () -> hit[0] = 2);
        idle();
        box2.dialogView.findViewById(R.id.messagedialog_cancel).performClick();
        idle();
        assertEquals(2, hit[0]);
        assertFalse(box2.dialogThis.isShowing());
    }

    @Test public void messageDialogRunsPositiveAction() {
        MessageDialog d = new MessageDialog(activity(), "T", "M").SetPositiveButton("Yes", () -> hit[0] = 1).SetCancelable(true);
        d.Refresh();
        idle();
        assertTrue(d.isShowing());
        // Without a negative action that button is hidden, and SetCancelable(true) shows the close
        // button.
        assertEquals(View.GONE, d.findViewById(R.id.dialog_button_negative).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_close).getVisibility());
        d.findViewById(R.id.dialog_button_positive).performClick();
        idle();
        assertEquals(1, hit[0]);
        assertFalse(d.isShowing());
    }

    @Test public void popupMenuReportsChosenItem() {
        Activity a = activity();
        View anchor = new View(a);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(anchor);
        PopupMenu p = Dialogs.PopupMenu(a, new String[]{"Edit", "Delete"}, anchor, this::cb);
        assertSame(p, ShadowPopupMenu.getLatestPopupMenu());
        // Item ids follow the array index, so id 1 is the second entry.
        p.getMenu().performIdentifierAction(1, 0);
        assertEquals(1, got[0].arg1);
        assertEquals("Delete", ((MenuItem) got[0].obj).getTitle().toString());
    }

    @Test public void dropDownListReportsChosenEntry() {
        AlertDialog d = Dialogs.DropDownList(activity(), new String[]{"low", "mid", "high"}, this::cb, "Priority", false);
        idle();
        ListView list = d.getListView();
        // Position and id are both 2, the third entry; the dialog must close after the choice.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertEquals(2, got[0].arg1);
        assertEquals("high", got[0].obj);
        assertFalse(d.isShowing());
    }

    /**
     * Folder entries may appear only after some delay, so this sleeps and idles up to 500 times,
     * 10 ms apart (about 5 s). Returns null if the name never shows, and the caller's click then
     * fails.
     */
    View waitList(Dialog d, String name) throws Exception {
        View v = null;
        for (int i = 0; i < 500 && (v = text(root(d), name)) == null; i++) { Thread.sleep(10); idle(); }
        return v;
    }

    @Test public void fileChooserEntersFolderAndChoosesFile() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "b.log").createNewFile();
        File sub = new File(dir, "sub");
        sub.mkdir();
        new File(sub, "c.txt").createNewFile();
        Activity a = activity();
        // A null filter lists every file; clicking a folder enters it and clicking a file returns
        // it and closes the dialog.
        Dialog d = Dialogs.FileChooser(a, dir.getPath(), null, false, this::cb, "Open", null);
        waitList(d, "sub").performClick();
        waitList(d, "c.txt").performClick();
        idle();
        assertEquals(new File(sub, "c.txt"), got[0].obj);
        assertFalse(d.isShowing());

        // With a ".txt" filter, other files are hidden but folders are still listed and can be
        // entered.
        Dialog f = Dialogs.FileChooser(a, dir.getPath(), ".txt", false, this::cb, null, null);
        assertNotNull(waitList(f, "a.txt"));
        assertNull(text(root(f), "b.log"));
        waitList(f, "sub").performClick();
        assertNotNull(waitList(f, "c.txt"));
    }

    @Test public void inputDialogReturnsTextAndRefusesEmpty() {
        Activity a = activity();
        AlertDialog d = (AlertDialog) Dialogs.InputDialog(a, "Rename", "File name", "x", this::cb);
        idle();
        EditText edit = (EditText) find(root(d), v -> v instanceof EditText);
        assertNotNull(text(root(d), "Rename"));
        assertEquals("File name", edit.getHint().toString());
        edit.setText("notes.txt");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("notes.txt", got[0].obj);

        // Reset so a stale result cannot pass the empty-name check.
        got[0] = null;
        AlertDialog e = (AlertDialog) Dialogs.InputDialog(a, "Name", null, null, this::cb);
        idle();
        e.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An empty name never reaches the callback; a toast reports it instead.
        assertNull(got[0]);
        assertEquals(a.getString(R.string.file_chooser_new_file_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test public void dateDialogReturnsClickedDay() {
        // Input is year-month-day; the result comes back as day-month-year.
        Dialog d = Dialogs.DateDialog(activity(), "2024-03-15", this::cb, null);
        idle();
        View picker = d.findViewById(R.id.dialog_datepicker);
        assertNotNull(text(picker, "March"));
        // Only day cells have click listeners, which tells them apart from other views showing
        // "20".
        find(picker, v -> v instanceof TextView && "20".equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()).performClick();
        d.findViewById(R.id.dialog_button_ok).performClick();
        idle();
        assertEquals("20-03-2024", got[0].obj);
        assertFalse(d.isShowing());
    }

    @Test public void dateTimeDialogReturnsPickedDateAndTime() {
        Activity a = activity();
        Dialog d = Dialogs.DateTimeDialog(a, true, true, "2024-03-15 10:30:00", this::cb, null);
        idle();
        DatePicker dp = d.findViewById(R.id.dialog_datepicker);
        TimePicker tp = d.findViewById(R.id.dialog_timepicker);
        assertEquals(15, dp.getDayOfMonth());
        assertEquals(30, (int) tp.getCurrentMinute());
        // DatePicker months count from 0, so 0 is January.
        dp.updateDate(2025, 0, 2);
        tp.setCurrentMinute(5);
        d.findViewById(R.id.dialog_button_ok).performClick();
        idle();
        // The result is a two-element array: the date, then the time as hours and minutes.
        assertArrayEquals(new String[]{"2025-01-02", "10:05"}, (String[]) got[0].obj);

        Dialog t = Dialogs.DateTimeDialog(a, true, false, null, this::cb, null);
        assertEquals(View.GONE, t.findViewById(R.id.dialog_timepicker).getVisibility());
        t.findViewById(R.id.dialog_button_ok).performClick();
        // With the time picker hidden and no start value, the time part is "00:00".
        assertEquals("00:00", ((String[]) got[0].obj)[1]);
    }

    @Test public void webDialogLoadsUrlOrHtml() {
        Activity a = activity();
        Dialog d = Dialogs.WebDialog(a, "Help", "file:///android_asset/help.html");
        idle();
        nvkWebView w = root(d).findViewWithTag("message");
        assertEquals("file:///android_asset/help.html", shadowOf(w).getLastLoadedUrl());
        assertEquals(View.VISIBLE, text(root(d), "Help").getVisibility());
        root(d).findViewWithTag("close").performClick();
        assertFalse(d.isShowing());

        // The long form takes a layout, then HTML instead of a URL, and a button label with its
        // action; the HTML goes through loadDataWithBaseURL.
        Dialog h = Dialogs.WebDialog(a, R.layout.cmn_web_dialog, null, null, "<p>Hi</p>", "Got it", () -> hit[0] = 1);
        idle();
        assertEquals("<p>Hi</p>", shadowOf((nvkWebView) root(h).findViewWithTag("message")).getLastLoadDataWithBaseURL().data);
        text(root(h), "Got it").performClick();
        assertEquals(1, hit[0]);
        assertFalse(h.isShowing());
    }

    @Test public void progressDialogShowsLayoutOrTitle() {
        Activity a = activity();
        Dialog d = Dialogs.ProgressDialog(a, R.layout.dialog_execution);
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.dialog_box));
        // A layout id of 0 gives no dialog at all.
        assertNull(Dialogs.ProgressDialog(a, 0));
        Dialog p = Dialogs.ProgressDialog(a, "Working");
        assertTrue(p.isShowing());
        assertTrue(p instanceof android.app.ProgressDialog);
    }
}
