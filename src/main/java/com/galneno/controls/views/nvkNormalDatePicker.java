/*
 * Date picker that can stop scrolling parents from taking over its touch gestures when the
 * disallowParentsTouchEvents XML attribute is set. The flag is read once from attributes at
 * construction and checked at the start of each gesture.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;

public class nvkNormalDatePicker extends DatePicker implements CommonViewInterface{

    public boolean DisallowParentsTouchEvents=false;

    /**
     * This constructor reads no attributes, so the flag stays false unless it is set in code.
     */
    public nvkNormalDatePicker(Context context) {
        super(context);
    }

    public nvkNormalDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context,attrs);
    }

    public nvkNormalDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context,attrs);
    }

    private void initializeProperties(Context context, AttributeSet attrs){
        TypedArray custom_attrs = context.obtainStyledAttributes(attrs, R.styleable.nvkNormalDatePicker);
        DisallowParentsTouchEvents = custom_attrs.getBoolean(R.styleable.nvkNormalDatePicker_disallowParentsTouchEvents, DisallowParentsTouchEvents);
        custom_attrs.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Acting only on ACTION_DOWN is enough because the disallow request lasts for the rest of
        // the gesture. Returning false means this view never intercepts, so its child views always
        // get the events.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(DisallowParentsTouchEvents) {
                ViewParent p = getParent();
                if (p != null) {
                    p.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return false;
    }

    @Override
    public void ForceDestroy() {
        // Nothing to destroy
    }
}
