/*
 * Grid that can measure to its full content height, so it can sit inside another scrolling
 * container, and that can stop the user from scrolling it by touch. Style picks the measuring
 * mode. Every measure pass ends by calling the Events listener, if one is set. When the view
 * leaves the window it drops its adapter, listener and child views, unless keep_contents is set.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

public class nvkGridView extends GridView  implements CommonViewInterface {

    /***
     * VARIABLES
     ***/
    public nvkGridView.STYLE style = nvkGridView.STYLE.NORMAL; /*** STYLE ***/
    /**
     * Called at the end of every onMeasure pass, whatever the style; ForceDestroy clears it.
     */
    public Events events; //Events
    /**
     * Pixels added to the measured content height, in WRAP_CONTENTS style only.
     */
    public int extraHeight;
    public boolean keep_contents=false; /*Keeps contents in memory if scenes go out-of-focus*/
    public boolean lock_scroll=false; /*Locks scroll if, if set at true*/

    /***
     * INITIALIZATION
     ***/
    public nvkGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize();
    }
    public nvkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }
    public nvkGridView(Context context) {
        super(context);
        Initialize();
    }
    private void Initialize(){
        try{
            /*** Disable cache for Transparent Backgrounds during scrolling ***/
            setCacheColorHint(0);
        }catch (Exception e){ErrorHandler.PrintError(e); }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //FULL HEIGHT - MEASURE HEIGHT
        if (style == STYLE.FULL_HEIGHT){
            // Integer.MAX_VALUE >> 2 fits in MeasureSpec's size bits, because the top two bits
            // hold the mode. AT_MOST with this size lets GridView measure every row rather than a
            // scrolling window.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            //
            ViewGroup.LayoutParams params = getLayoutParams();
            // Storing the height in the layout params makes the parent lay out the full content
            // height. getLayoutParams must be non-null, which holds once the view has been added
            // to a parent.
            params.height = getMeasuredHeight();
        }// END IF

        //WRAP CONTENTS - MEASURE HEIGHT
        else if (style == STYLE.WRAP_CONTENTS){
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            //
            ViewGroup.LayoutParams params = getLayoutParams();
            // Example: a measured height of 600 with extraHeight 40 sets params.height to 640,
            // while this pass still reports 600.
            params.height = getMeasuredHeight() + extraHeight;
        }// END IF

        //DEFAULT
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Raise Measure Event
        if (events != null) events.Measured();
    }

    /**
     * From API 11 on, GridView's own column count is returned. Before that, it estimates the view
     * width divided by the first child's measured width, e.g. 720 / 240 = 3, and returns -1 when
     * the estimate comes out as 0.
     */
    public int getColumnsCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getNumColumns();
        }else {
            //
            int columns = 0;
            ListAdapter adapter = getAdapter();
            // The count comes from the adapter when one is set, otherwise from the attached
            // children.
            int count = (adapter == null ? getChildCount() : adapter.getCount());
            if (count > 0) {
                View child = getChildAt(0);
                int childWidth = child.getMeasuredWidth();
                if (childWidth > 0) {
                    columns = getWidth() / childWidth;
                }
            }
            //
            return (columns <= 0 ? -1 : columns);
        }//END IF
    }
    public int getRowCount(){
        int numColumns = getColumnsCount();
        if (numColumns == 0) return 0;
        //
        ListAdapter adapter = getAdapter();
        int count = (adapter == null ? getChildCount() : adapter.getCount());
        if (count == 0) return 0;
        //
        int numRows = (int) Math.floor((float)count / (float)numColumns) + (((count % numColumns) > 0) ? 1 : 0);
        return numRows;
    }

    @Override public int computeVerticalScrollOffset() { return super.computeVerticalScrollOffset(); }
    @Override protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // With keep_contents set, the adapter, listener and child views survive detachment, so the
        // grid comes back intact when re-attached.
        if(keep_contents) return;
        ForceDestroy();
    }
    /**
     * Detaches the adapter first, then drops the listener, then removes any remaining children.
     * Exceptions from each step are swallowed so the later steps still run.
     */
    @Override public void ForceDestroy() {
        //Reset Adapter
        try{ setAdapter(null); }catch (Exception e){}
        //Reset Events
        events = null;
        //Clear Views from container
        try{ removeAllViews(); }catch (Exception ex){}
    }
    public enum STYLE { NORMAL, FULL_HEIGHT, WRAP_CONTENTS }
    public interface Events { abstract void Measured(); }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() ) {
            // While locked, the down event is refused, so the grid never starts a gesture it could
            // scroll with; other actions still go to GridView.
            case MotionEvent.ACTION_DOWN: return lock_scroll ?  false : super.onTouchEvent(ev);
            default: break;
        }
        return super.onTouchEvent(ev);
    }
    /**
     * Also declines to intercept while locked, so child views keep receiving the touches.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) { return lock_scroll ? false : super.onInterceptTouchEvent(ev); }
}
