package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

/**
 * ListView with optional styles: FULL_HEIGHT and WRAP_CONTENTS measure all of its contents and
 * set the layout height to the measured height.
 */
public class nvkListView extends ListView implements CommonViewInterface {

    /**
     * Events fired on scrolling and upon completing measure.
     */
    public interface Events{
        public void Scrolled(int offset, int first_visible_item, int visible_items, int items_count);
        public void Measured();
    }
    /**
     * Optional. ForceDestroy sets it to null.
     */
    public Events events;

    /**
     * The style for this list view.
     */
    public STYLE style = STYLE.NORMAL;
    public enum STYLE{
        NORMAL,
        FULL_HEIGHT,
        WRAP_CONTENTS
    }

    /**
     * If this is set to false, then, on detaching from the window, all events will be lost and all children will be removed.
     */
    public boolean keep_contents=true;


    public nvkListView(Context context) {
        super(context);
        Initialize();
    }

    public nvkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    public nvkListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize();
    }

    private void Initialize(){
        try {
            setCacheColorHint(Color.TRANSPARENT);
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Called when the scroll position of this view changes. Subclasses should
     * use this method to respond to scrolling instead of the raw event
     * listeners.
     * @param l Current horizontal scroll origin.
     * @param t Current vertical scroll origin.
     * @param oldl Previous horizontal scroll origin.
     * @param oldt Previous vertical scroll origin.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // When the vertical origin t is 0, the computed scroll offset is reported instead, because
        // list views scroll their rows rather than their own origin. visible_items is the current
        // child count.
        if(events!=null) events.Scrolled(
                t==0?computeVerticalScrollOffset():t,
                getFirstVisiblePosition(),
                getChildCount(),
                (getAdapter()==null?0:getAdapter().getCount())
        );
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(style==STYLE.FULL_HEIGHT){
            // Make the grid as high as it wants to be
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // The layout height is fixed to the full content height, so the parent gives the whole
            // list room. Layout params must already be set.
            params.height = getMeasuredHeight();
        } else if(style==STYLE.WRAP_CONTENTS){
            // Measure normally first
            super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));

            // Then apply
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();

        }
        else super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // Fires after every measure pass, in any style.
        if(events!=null) events.Measured();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(keep_contents) return;
        ForceDestroy();
    }

    /**
     * Clears all events, and removes all children view.
     */
    @Override
    public void ForceDestroy() {
        events=null;
        try {
            removeAllViews();
        } catch (Exception ignored){}
    }
}
