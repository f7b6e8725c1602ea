package com.galneno.controls.objects;

import android.text.Spanned;

/**
 * Plain holder for one dropdown spinner row. The fields are public and mutable, and the
 * constructor stores the references it is given.
 */
public class SpinnerItem {

    // data
    public Spanned text;
    public Object tag;
    public boolean isSelected;
    public int state;

    /**
     * Create new item for Dropdown Spinner
     * @param text Spanned text to be displayed by the spinner
     * @param tag Tag to use from your application
     * @param selected Indicates if this item should appear as selected
     * @param state State of the item
     */
    public SpinnerItem(Spanned text, Object tag, boolean selected, int state) {
        this.text = text;
        this.tag = tag;
        this.isSelected = selected;
        this.state = state;
    }
}
