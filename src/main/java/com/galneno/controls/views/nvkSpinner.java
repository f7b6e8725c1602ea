/*
 * Extends nvkTextView so a tap opens a dialog list of choices, and the chosen items go to a
 * listener. Selection state lives in each SpinnerItem's isSelected flag inside the items list: in
 * single-select mode a row tap clears all flags, marks that row and reports at once; in
 * multi-select mode checkboxes write the flags directly and the OK button reports them.
 * ReturnSelected gathers the flagged items, calls the listener, then dismisses the dialog.
 * setItems has to run before a tap, since the adapter is built from items each time the dialog
 * opens.
 */
package com.galneno.controls.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.SpinnerItem;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;
import java.util.List;

public class nvkSpinner extends nvkTextView implements CommonViewInterface {
    public boolean isMultiSelect = false;
    public int dialogTheme = 0;
    public boolean keep_contents = true;

    private List<SpinnerItem> items;
    private nvkSpinnerListener listener;
    private Context context;
    private Dialog dialogSpinner = null;

    /**
     * Cached children of one inflated row, so a recycled row skips the child lookups.
     */
    private static class ViewHolder {
        nvkTextView viewText;
        CheckBox viewCheck;
    }

    public nvkSpinner(Context context) {
        super(context, null);
        this.context = context;
        initializeProperties(context, null);
    }

    public nvkSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeProperties(context, attrs);
    }

    public nvkSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializeProperties(context, attrs);
    }

    /**
     * Setting a click listener also makes the view clickable, so a tap reaches the overridden
     * performClick, which opens the dialog without calling super.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        // Load attributes
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkSpinner);
        Boolean isMultiSelectFlag = ta.getBoolean(R.styleable.nvkSpinner_isMultiSelect, isMultiSelect);
        Integer dialogThemeValue = ta.getInteger(R.styleable.nvkSpinner_ctrl_dialogTheme, dialogTheme);
        if(isMultiSelectFlag != null) {
            isMultiSelect = isMultiSelectFlag;
        }
        if(dialogThemeValue != null ) {
            dialogTheme = dialogThemeValue;
        }
        ta.recycle();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * Keeps items in list order and sends an empty list, not null, when nothing is selected or no
     * items are set; the listener runs before the dialog is dismissed.
     */
    private void ReturnSelected(){
        List<SpinnerItem> retItems = new ArrayList<>();
        if(items != null) {
            for (SpinnerItem item : items) {
                if (item.isSelected) {
                    retItems.add(item);
                }
            }
        }
        if(listener != null) {
            listener.onItemsSelected(retItems);
        }
        if( dialogSpinner != null && dialogSpinner.isShowing() ) dialogSpinner.dismiss();
    }

    /**
     * Builds a fresh dialog on each call and replaces the dialogSpinner reference, so
     * ReturnSelected dismisses only the most recent one. The list sits in a rounded panel 80
     * percent of the screen's smaller dimension wide, centered on a tinted full-screen backdrop;
     * any failure is logged and true is still returned.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean performClick() {
        try {
            dialogSpinner = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

            // Create wrapper layout
            LinearLayout mainWnd = new LinearLayout(context);
            mainWnd.setOrientation(LinearLayout.VERTICAL);
            mainWnd.setGravity(Gravity.CENTER);
            mainWnd.setBackgroundColor(Color.parseColor("#33000000"));

            LinearLayout wrappLayout = new LinearLayout(context);
            mainWnd.addView(wrappLayout, Views.newLayoutParams(Metrics.screenMinDimension * 0.8f, LinearLayout.LayoutParams.WRAP_CONTENT));
            wrappLayout.setOrientation(LinearLayout.VERTICAL);
            wrappLayout.setBackgroundResource(R.drawable.box_white_rounded);
            wrappLayout.setPadding(Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10, Metrics.DIPS_10);

                // Create list view
                ListView spinnerListView = new ListView(context);
                wrappLayout.addView(spinnerListView, Views.newLayoutParams_Match_Wrap());

                // Create buttons
                final TextView btnDone = new TextView(context);
                btnDone.setText(R.string.answer_ok);
                wrappLayout.addView(btnDone, Views.newLayoutParams_Wrap_Wrap());
                // setTextAppearance(int) exists only from API 23; older devices use the Context
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    btnDone.setTextAppearance(R.style.cmn_button_yellow);
                } else {
                    btnDone.setTextAppearance(context, R.style.cmn_button_yellow);
                }
                ((LinearLayout.LayoutParams) btnDone.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                btnDone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReturnSelected();
                    }
                });
                // In single-select mode the OK button is hidden because a row tap already reports
                // and closes.
                btnDone.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
                spinnerListView.setAdapter(new ListAdapter(context, R.layout.spinner_listitem, items));

            Views.SetDimensions(mainWnd, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            Views.SetWidth(wrappLayout, Metrics.screenMinDimension * 0.8f);

            dialogSpinner.setContentView(mainWnd);
            if(dialogSpinner.getWindow() != null && dialogSpinner.getWindow().getAttributes() != null) {
                dialogSpinner.getWindow().getAttributes().windowAnimations = R.style.FadingDialogAnimation;
            }
            // Cancelling with back skips ReturnSelected, so the listener is not called, but
            // checkbox toggles made in multi-select mode have already changed the items' flags.
            dialogSpinner.setCancelable(true);
            dialogSpinner.show();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return true;
    }

    /**
     * Reuses and clears the current list, so if a caller's list was set through the List overload,
     * that same list is emptied and refilled. A null array leaves items unchanged while still
     * replacing the listener.
     */
    public void setItems(final String[] itms, final nvkSpinnerListener listener) {
        if(itms != null) {
            if (items == null) items = new ArrayList<>();
            items.clear();
            for (int i = 0; i < itms.length; i++) {
                items.add(new SpinnerItem(
                        Strings.Html(itms[i]), itms[i], false, 0
                ));
            }
        }
        this.listener = listener;
    }

    /**
     * Stores the caller's list itself, so flag changes made through the dialog show up in it.
     */
    public void setItems(final List<SpinnerItem> itms, final nvkSpinnerListener listener) {
        this.items = itms;
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( this.keep_contents ) return;
        this.ForceDestroy();
    }

    /**
     * Drops references only; a dialog that is showing is not dismissed here.
     */
    @Override
    public void ForceDestroy() {
        items = null;
        listener = null;
        context = null;
        dialogSpinner = null;
    }

    public interface nvkSpinnerListener {
        void onItemsSelected(final List<SpinnerItem> selectedItems);
    }

    /**
     * Row adapter over the same items list the spinner holds, so a flag set on a row item is the
     * flag ReturnSelected reads.
     */
    private class ListAdapter extends ArrayAdapter<SpinnerItem> {
        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int textViewResourceId, List<SpinnerItem> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The spinner_listitem layout must have the text view as child 0 and the checkbox as child
         * 1, since the holder casts them by position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.spinner_listitem, parent, false);
                ViewGroup cmn_view = (ViewGroup) convertView;
                holder.viewText = (nvkTextView) cmn_view.getChildAt(0);
                holder.viewCheck = (CheckBox) cmn_view.getChildAt(1);
                convertView.setTag(holder);
            }

            final SpinnerItem curItem = items.get(position);
            holder.viewText.setText(curItem.text);
            holder.viewCheck.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            // The old listener is removed before setChecked so that filling a recycled row does
            // not write its new checked state into the item that row showed before.
            holder.viewCheck.setOnCheckedChangeListener(null);
            holder.viewCheck.setChecked(curItem.isSelected);
            holder.viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    curItem.isSelected = isChecked;
                }
            });

            // A single-select row tap clears every flag, marks this row's item and reports it, so
            // the listener receives a one-item list and the dialog closes.
            if (!isMultiSelect) {
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Media.visualizeClickEvent(v);
                        for (int i = 0; i < items.size(); i++) {
                            items.get(i).isSelected = false;
                        }
                        curItem.isSelected = true;
                        ReturnSelected();
                    }
                });
            }
            return convertView;
        }
    }
}
