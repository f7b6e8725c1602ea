package com.galneno.controls;

import static com.galneno.controls.TextViewsTest.*;
import static org.junit.Assert.*;

import android.app.*;
import android.view.*;
import android.widget.*;

import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.views.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric gives each test real Android views and a main looper it can idle by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * JUnit makes a new instance per test, so every test gets its own activity and an empty got
     * list.
     */
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> got = new ArrayList<>();
    /**
     * Records the tag of each selected item as text, in selection order.
     */
    final nvkSpinner.nvkSpinnerListener report = items -> { for (SpinnerItem i : items) got.add(i.tag + ""); };

    /**
     * Cell ids are looked up by name at run time. Day cells are "days_" plus column (1 = Monday to
     * 7 = Sunday) plus row (1 to 6).
     */
    TextView cell(View p, String name) {
        return p.findViewById(act.getResources().getIdentifier("datepicker_" + name, "id", act.getPackageName()));
    }

    String text(View p, String name) {
        return cell(p, name).getText().toString();
    }

    /**
     * The selected colour is red and the normal colour is black, so the tests can tell from a
     * cell's colour whether it is the selected day.
     */
    nvkDatePicker picker(String disablePrevious, int year, int month, int day) {
        nvkDatePicker p = new nvkDatePicker(act, at(R.attr.selectedTextColor, "#ffff0000", R.attr.textColor, "#ff000000",
                R.attr.disablePreviousDates, disablePrevious));
        act.setContentView(p);
        idle(0);
        p.dateSelectedListener = (ms, date, d, m, y) -> got.add(date + " " + d + "/" + m + "/" + y);
        // Before any field is set, the header shows the current month.
        assertEquals(new java.text.DateFormatSymbols().getMonths()[Calendar.getInstance().get(Calendar.MONTH)], text(p, "month"));
        // The fields are written directly. The grid only changes when DisplayDays is called.
        p.selectedYear = year;
        p.selectedMonth = month;
        p.selectedDay = day;
        p.DisplayDays();
        return p;
    }

    @Test
    public void datePickerShowsTheMonthAndReportsTheClickedDay() {
        nvkDatePicker p = picker("false", 2024, 1, 10);
        assertEquals("February 2024", text(p, "month") + " " + text(p, "year"));
        // February 2024 starts on a Thursday. Cell 11 is Jan 29, 41 is Feb 1, 62 (Saturday, row 2)
        // is Feb 10 and 16 is Mar 4.
        assertEquals("29 1 10 4", text(p, "days_11") + " " + text(p, "days_41") + " " + text(p, "days_62") + " " + text(p, "days_16"));
        // Day 10 is the selected day, so it is drawn in the selected colour.
        assertEquals(0xffff0000, cell(p, "days_62").getCurrentTextColor());
        // Cells 11 (Jan 29) and 16 (Mar 4) lie outside the shown month and report nothing. Cells
        // 51 (Feb 2) and 13 (Feb 12) report.
        for (String c : new String[]{"11", "16", "51", "13"}) cell(p, "days_" + c).performClick();
        // The date string is dd-MM-yyyy, while the month argument is zero-based (1 = February).
        assertEquals(Arrays.asList("02-02-2024 2/1/2024", "12-02-2024 12/1/2024"), got);
        assertEquals(12, p.selectedDay);
        // The selected colour moves to the newly clicked day, and the old day goes back to the
        // normal colour.
        assertEquals(0xffff0000, cell(p, "days_13").getCurrentTextColor());
        assertEquals(0xff000000, cell(p, "days_62").getCurrentTextColor());
    }

    @Test
    public void datePickerMonthAndYearGrids() {
        // Jan 31 is chosen so that switching to February has to clamp the day.
        nvkDatePicker p = picker("false", 2024, 0, 31);
        cell(p, "year").performClick();
        ViewGroup years = p.findViewById(R.id.datepicker_display_years);
        // With 2024 selected, the third row, second cell of the year grid holds 2027.
        TextView y = (TextView) ((ViewGroup) years.getChildAt(2)).getChildAt(1);
        assertEquals("2027", y.getText().toString());
        y.performClick();
        cell(p, "month").performClick();
        TextView feb = (TextView) ((ViewGroup) ((ViewGroup) p.findViewById(R.id.datepicker_display_months)).getChildAt(0)).getChildAt(1);
        assertEquals("Feb", feb.getText().toString());
        feb.performClick();
        // Choosing a month returns to the day grid.
        assertEquals(View.VISIBLE, p.findViewById(R.id.datepicker_display_days).getVisibility());
        // Feb 1 2027 is a Monday, so the Sunday of row 4 (cell 74) is the 28th.
        assertEquals("February 2027 28", text(p, "month") + " " + text(p, "year") + " " + text(p, "days_74"));
        // Day 31 is clamped to the last day of February 2027.
        assertEquals(28, p.selectedDay);
        String month = new java.text.DateFormatSymbols().getMonths()[Calendar.getInstance().get(Calendar.MONTH)];
        // The selectedYear attribute changes only the year. The month stays the current one, as in
        // the constructor without attributes.
        nvkDatePicker y2020 = new nvkDatePicker(act, at(R.attr.selectedYear, "2020")), coded = new nvkDatePicker(act);
        assertEquals(month + " 2020", text(y2020, "month") + " " + text(y2020, "year"));
        coded.DisplayMonths();
        assertEquals(View.VISIBLE, coded.findViewById(R.id.datepicker_display_months).getVisibility());
        assertEquals(month, text(coded, "month"));
    }

    @Test
    public void datePickerDisablesPreviousDates() {
        // With previous dates disabled, a day before today ignores clicks.
        nvkDatePicker p = picker("true", 2024, 1, 10);
        cell(p, "days_13").performClick();
        assertTrue(got.isEmpty());
        // A day in next year is always after today, so the same cell now reports.
        p.selectedYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        p.DisplayDays();
        cell(p, "days_13").performClick();
        assertEquals(1, got.size());
    }

    @Test
    public void datePickersKeepTouchesFromTheirParents() {
        // Both picker types must behave the same way.
        for (int i = 0; i < 2; i++) {
            FrameLayout parent = new FrameLayout(act) {
                // Records the value each call asks for.
                public void requestDisallowInterceptTouchEvent(boolean b) { got.add("" + b); }
            };
            ViewGroup v = i == 0 ? new nvkNormalDatePicker(act, at(R.attr.disallowParentsTouchEvents, "true"))
                    : new nvkDatePicker(act, at(R.attr.disallowParentsTouchEvents, "true"));
            parent.addView(v);
            // A DOWN event alone must make each picker ask its parent not to intercept, giving one
            // "true" per picker.
            v.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        assertEquals(Arrays.asList("true", "true"), got);
    }

    /**
     * Depth-first search for the first ListView. Returns null when there is none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    ViewGroup row(ListView l, int i) {
        // Builds a fresh row view from the adapter rather than taking the on-screen one.
        return (ViewGroup) l.getAdapter().getView(i, null, l);
    }

    @Test
    public void spinnerSingleSelection() {
        nvkSpinner s = new nvkSpinner(act, at(android.R.attr.text, "Choose"));
        // Item text may hold HTML markup, as in the first item.
        s.setItems(new String[]{"<b>One</b>", "Two"}, report);
        s.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup row = row(list(d.getWindow().getDecorView()), 1);
        assertEquals("Two", ((TextView) row.getChildAt(0)).getText().toString());
        // In single selection the row's checkbox stays hidden.
        assertEquals(View.GONE, row.getChildAt(1).getVisibility());
        row.performClick();
        // A single-selection click reports at once and closes the dialog.
        assertEquals(Arrays.asList("Two"), got);
        assertFalse(d.isShowing());
        // A spinner is clickable even without attributes.
        assertTrue(new nvkSpinner(act).isClickable());
    }

    @Test
    public void spinnerMultiSelection() {
        nvkSpinner s = new nvkSpinner(act, at());
        s.isMultiSelect = true;
        s.setItems(new String[]{"A", "B", "C"}, report);
        s.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = list(d.getWindow().getDecorView());
        for (int i : new int[]{0, 2}) {
            CheckBox c = (CheckBox) row(l, i).getChildAt(1);
            assertEquals(View.VISIBLE, c.getVisibility());
            c.setChecked(true);
        }
        // The done button is the ListView's sibling at index 1.
        TextView done = (TextView) ((ViewGroup) l.getParent()).getChildAt(1);
        assertFalse(done.getText().toString().isEmpty());
        done.performClick();
        assertEquals(Arrays.asList("A", "C"), got);
        assertFalse(d.isShowing());
        // The XML attributes set the same fields that code sets directly.
        nvkSpinner xml = new nvkSpinner(act, at(R.attr.isMultiSelect, "true", R.attr.ctrl_dialogTheme, "3"));
        assertTrue(xml.isMultiSelect);
        assertEquals(3, xml.dialogTheme);
    }

    @Test
    public void multiSelectionSpinner() {
        nvkMultiSelectionSpinner s = new nvkMultiSelectionSpinner(act, at());
        s.setItems(new String[]{"a", "b", "c"});
        assertEquals("a", s.getAdapter().getItem(0));
        s.performClick();
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are clicked in reverse order. The selection still comes back in index order.
        l.performItemClick(null, 2, 2);
        l.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("a", "c"), s.getSelectedStrings());
        // The adapter holds a single item: the joined selection.
        assertEquals("a, c", s.getAdapter().getItem(0));
        s.setSelection(Arrays.asList("b"));
        assertEquals(Arrays.asList(1), s.getSelectedIndicies());
        assertEquals("b", s.getAdapter().getItem(0));
        // Index 3 does not exist among 3 items, so the call throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> s.setSelection(new int[]{1, 3}));
        s.setSelection(new String[]{"c"});
        assertEquals(Arrays.asList("c"), s.getSelectedStrings());
        assertEquals("c", s.getAdapter().getItem(0));
        // Empty arrays and empty lists are accepted.
        s.setItems(new String[0]);
        s.setItems(new ArrayList<String>());
        assertEquals(0, s.getAdapter().getCount());
        s.firstEmpty = true;
        s.setItems(Arrays.asList("x", "y"));
        // With firstEmpty set, item 0 is the "-" placeholder.
        assertEquals("-", s.getAdapter().getItem(0));
    }
}
