/*
 * Shows a spinner whose collapsed text is a comma-joined list of checked items, and opens a
 * checkbox dialog on tap instead of a dropdown. The item labels and a parallel flag array hold all
 * the state. The dialog edits the flag array directly and reports each toggle through onClick,
 * which rebuilds the one-entry adapter that displays the summary. setItems must run before any
 * setSelection, getter or tap, since those read both arrays without a null check.
 */
package com.galneno.controls.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.galneno.controls.interfaces.CommonViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class nvkMultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, CommonViewInterface {

    /**
     * Parallel arrays: mSelection[i] is the checked flag for _items[i], and setItems replaces both
     * together.
     */
    private String[] _items = null;
    private boolean[] mSelection = null;

    public boolean firstEmpty=false;

    /**
     * Holds at most one string, the summary text shown in the collapsed spinner; the public
     * setAdapter is blocked, so the constructors install it through super.
     */
    private ArrayAdapter<String> simple_adapter;

    public nvkMultiSelectionSpinner(Context context) {
        super(context);

        simple_adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simple_adapter);
    }

    public nvkMultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        simple_adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(simple_adapter);
    }

    /**
     * Called by the dialog for each checkbox toggle; the summary is rebuilt at once, so the
     * spinner text stays current while the dialog is still open.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;

            simple_adapter.clear();
            simple_adapter.add(buildSelectedItemString());
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
    }

    @Override
    public boolean performClick() {
        // Passing mSelection as the checked array lets the dialog start from the current flags;
        // returning true without calling super keeps the normal dropdown from opening.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(_items, mSelection, this);

        builder.show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    /**
     * Resets every flag to false; the summary shows "-" when firstEmpty is set, otherwise the
     * first label even though nothing is checked yet, and stays empty for an empty array.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];

        simple_adapter.clear();
        if(firstEmpty)
            simple_adapter.add("-");
        else if(_items.length > 0) simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
    }

    public void setItems(List<String> items) {
        _items = items.toArray(new String[items.size()]);
        mSelection = new boolean[_items.length];

        simple_adapter.clear();
        if(firstEmpty)
            simple_adapter.add("-");
        else if(_items.length > 0) simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);

    }

    /**
     * Matches by equals against every label, so duplicates are all checked: items {"A","B","A"}
     * with selection {"A"} sets indices 0 and 2. Strings with no matching label are ignored.
     */
    public void setSelection(String[] selection) {
        Arrays.fill(mSelection, false);
        for (String cell : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(cell)) {
                    mSelection[j] = true;
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    public void setSelection(List<String> selection) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(sel)) {
                    mSelection[j] = true;
                }
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Leaves exactly one item checked by clearing all the others first.
     */
    @Override
    public void setSelection(int index) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        if (index >= 0 && index < mSelection.length) {
            mSelection[index] = true;
        } else {
            throw new IllegalArgumentException("Index " + index
                    + " is out of bounds.");
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    public void setSelection(int[] selectedIndicies) {
        for (int i = 0; i < mSelection.length; ++i) {
            mSelection[i] = false;
        }
        for (int index : selectedIndicies) {
            if (index >= 0 && index < mSelection.length) {
                mSelection[index] = true;
            } else { throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());

    }

    /**
     * Results follow item order, not the order in which selections were made.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                selection.add(_items[i]);
            }
        }
        return selection;
    }

    public ArrayList<Integer> getSelectedIndicies() {
        ArrayList<Integer> selection = new ArrayList<Integer>();
        for (int i = 0; i < _items.length; ++i) {
            if (mSelection[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Joins the checked labels with ", ": items {"A","B","C"} with indices 0 and 2 checked gives
     * "A, C", and with none checked it returns an empty string.
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean someSelected = false;
        for (int i = 0; i < _items.length; i++) {
            if (mSelection[i] == true) {
                if (someSelected) {
                    sb.append(", ");
                }
                sb.append(_items[i]);
                someSelected = true;
            }
        }

        return sb.toString();
    }

    @Override
    public void ForceDestroy() {
        // Nothing to destroy here
    }
}
