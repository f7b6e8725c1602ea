/*
 * Horizontal scroller that can rebuild its single row as a start spacer, a real content container
 * and an end spacer, each spacer as wide as the view. The user can then drag past either edge, and
 * on release the view springs back so the content meets the edge. It can ask the parent scrolling
 * views listed in parentIds to stop intercepting its touches. It can scroll to bring a nested
 * child on screen. Unless keep_contents is set, leaving the window clears its references and
 * views. CreateOverScrolledDummyViews reads the measured width, so it has to be called after a
 * measure pass.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

import java.util.ArrayList;

public class nvkHorizontalScrollView extends HorizontalScrollView implements CommonViewInterface {
    /**
     * These tags mark the three views CreateOverScrolledDummyViews builds, so a repeated call can
     * recognise them and rebuild the row without nesting.
     */
    public static final String realContainerTag = "#NVK_REAL_CONTAINER#";
    public static final String startDummyTag = "#NVK_DUMMY_START#";
    public static final String endDummyTag = "#NVK_DUMMY_END#";
    public boolean keep_contents=false; /*Keeps contents in memory if scenes go out-of-focus*/
    /**
     * Set by CreateOverScrolledDummyViews; together with the cached views it turns on the
     * spring-back in onTouchEvent.
     */
    public boolean canOverScroll = false;
    public boolean centerContents=false;
    /**
     * When true, onInterceptTouchEvent looks up each id in parentIds from the root view and asks
     * that view not to intercept.
     */
    public boolean dispatchTouch =false;
    public ArrayList<Integer> parentIds = new ArrayList<>();
    private Context context;
    private LinearLayout viewScrollLayout = null;
    private LinearLayout viewRealContainer = null;
    private View viewDummyStart = null;
    private View viewDummyEnd = null;

    public nvkHorizontalScrollView(Context context) {
        super(context);
        this.context= context;
    }
    public nvkHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    public nvkHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Builds the row as start spacer, real container, end spacer. Each spacer is 2 px tall and as
     * wide as the view's current measured width, so before measurement it would be 0 wide. Last,
     * it posts a smooth scroll to the start spacer's width, so the content begins at the left edge
     * once layout has run.
     */
    public void CreateOverScrolledDummyViews(){
        try{
            canOverScroll = true;
            //
            viewRealContainer = new LinearLayout(context);
            viewRealContainer.setOrientation(LinearLayout.HORIZONTAL);
            viewRealContainer.setTag(realContainerTag);
            //
            viewScrollLayout = (LinearLayout)getChildAt(0);
            if (viewScrollLayout == null){
                viewScrollLayout = new LinearLayout(context);
                viewScrollLayout.setOrientation(LinearLayout.HORIZONTAL);
                addView(viewScrollLayout);
            }else {
                //TRANSFER OTHER VIEWS INTO VIEW REAL CONTAINER
                for (int i = viewScrollLayout.getChildCount() -1; i>=0; i--){
                    View v = viewScrollLayout.getChildAt(i);
                    viewScrollLayout.removeView(v);
                    if (v.getTag() == null){ viewRealContainer.addView(v, 0);}
                    else if (v.getTag().equals(startDummyTag) || v.getTag().equals(endDummyTag)) continue;
                    //Check if the Existing container needs to be saved
                    else if (v.getTag().equals(realContainerTag)){ ViewGroup vg = (ViewGroup)v;
                        //Copy the View Panels into the new container
                        for(int k= vg.getChildCount()-1; k>=0; k--){
                            View panel = vg.getChildAt(k);
                            vg.removeView(panel);
                            viewRealContainer.addView(panel,0);
                        }//END FOR
                       }else{viewRealContainer.addView(v, 0);}
                    }//END FOR
                //
                viewScrollLayout.removeAllViews();
            }//END IF
            //
            viewDummyStart = viewScrollLayout.findViewWithTag(startDummyTag);
            // The row has just been emptied or created, so a new start spacer goes in at index 0,
            // before the real container.
            if (viewDummyStart == null){
                viewDummyStart = new View(context);
                viewDummyStart.setTag(startDummyTag);
                viewScrollLayout.addView(viewDummyStart,0, new LinearLayout.LayoutParams(getMeasuredWidth(), 2));
            }//END IF
            //
            viewScrollLayout.addView(viewRealContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //
            viewDummyEnd = viewScrollLayout.findViewWithTag(endDummyTag);
            if (viewDummyEnd == null){
                viewDummyEnd = new View(context);
                viewDummyEnd.setTag(endDummyTag);
                // Appended after the real container, so the end padding sits to its right.
                viewScrollLayout.addView(viewDummyEnd, viewScrollLayout.getChildCount(), new LinearLayout.LayoutParams(getMeasuredWidth(), 2));
            }//END IF
            //
            post(new Runnable() { @Override public void run() { smoothScrollTo(viewDummyStart.getMeasuredWidth(), 0); } });
        }catch (Exception ex){ErrorHandler.PrintError(ex);}
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gravity uses the widths from the previous pass, so a change in content width shows on a
        // later measure. E.g. 300 px of content in a 720 px view is centred, while 900 px is left
        // aligned.
        if (centerContents && viewRealContainer != null) viewRealContainer.setGravity((viewRealContainer.getMeasuredWidth() < getMeasuredWidth() ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override public boolean onTouchEvent(MotionEvent ev) {
        //
        switch (ev.getAction()) {
            //
            case MotionEvent.ACTION_UP:
                // Spring-back needs the spacer layout. On release, a scroll left of the start
                // spacer's width returns to that width. A right edge past the spacer plus content
                // returns so the content's end meets the view's right edge. E.g. spacer 720,
                // content 1000, view 720: scrollX 100 snaps to 720, and scrollX 1100 (right edge
                // 1820 > 1720) snaps to 1000. Both scrolls are posted, so they run after
                // HorizontalScrollView has handled the same up event.
                if(!canOverScroll || viewDummyStart == null || viewDummyEnd == null || viewRealContainer == null) break;
                //
                if (getScrollX() < viewDummyStart.getMeasuredWidth()) { post(new Runnable() { @Override public void run() { smoothScrollTo(viewDummyStart.getMeasuredWidth(), 0); } }); }
                else if (getScrollX() + getMeasuredWidth()  >  viewDummyStart.getMeasuredWidth() + viewRealContainer.getMeasuredWidth())  { post(new Runnable() { @Override public void run() { smoothScrollTo((viewDummyStart.getMeasuredWidth() + viewRealContainer.getMeasuredWidth() - getMeasuredWidth()), 0); } }); }
                break;
            //
            default: break;
        }// END SWITCH
        //
        return super.onTouchEvent(ev);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Ids are looked up again on every call, and ids not found are skipped. Only ViewPager,
        // ListView, ScrollView and GridView are asked to stop intercepting, which lets this view
        // keep a horizontal drag inside them.
        if(dispatchTouch && parentIds != null){
            //
            for (int i=0; i<parentIds.size(); i++){
                //
                View v = getRootView().findViewById(parentIds.get(i));
                if (v == null) continue;
                //
                if(v instanceof ViewPager) ((ViewPager) v).requestDisallowInterceptTouchEvent(true);
                else if(v instanceof ListView) ((ListView) v).requestDisallowInterceptTouchEvent(true);
                else if (v instanceof ScrollView) ((ScrollView) v).requestDisallowInterceptTouchEvent(true);
                else if (v instanceof GridView) ((GridView) v).requestDisallowInterceptTouchEvent(true);
            }//END FOR
        }//END IF
        //
        return super.onInterceptTouchEvent(ev);
    }//END METHOD

    /**
     * Adds up v's position relative to this view and asks HorizontalScrollView how far to scroll
     * to put that rectangle on screen. Only the horizontal delta is applied, inside a posted
     * runnable. The delta is computed now, from the current layout, and v must be a descendant of
     * this view.
     */
    public void ScrollToDeepChild(View v, final boolean smooth){
        final Point child = new Point();
        getDeepChildOffset(v.getParent(), v, child);
        final int deltax = this.computeScrollDeltaToGetChildRectOnScreen(new Rect(child.x, child.y, child.x + v.getWidth(), + child.y +  v.getHeight()));
        //
        post(new Runnable() {
            @Override public void run() {
            if(smooth) smoothScrollBy(deltax, 0);
            else scrollBy(deltax, 0);
            }//END METHOD
        });//END RUNNABLE
    }//END METHOD

    /**
     * Adds v's left and top, then recurses with its parent until the parent is this view. E.g. a
     * child at left 50, inside a panel at left 400, inside the row at 0, gives x 450. Every
     * ancestor below this view is cast to ViewGroup.
     */
    private void getDeepChildOffset( final ViewParent mapAncestor,  final View v, final Point accumulator) {
        final ViewGroup parent = (ViewGroup) mapAncestor;
        accumulator.x += v.getLeft();
        accumulator.y += v.getTop();
        if ( parent == this ) return;
        else getDeepChildOffset(parent.getParent(), parent, accumulator);
    }//END METHOD

    @Override protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // keep_contents skips the teardown, so the content survives re-attachment.
        if(keep_contents) return;
        ForceDestroy();
    }
    /**
     * Clears and nulls parentIds, the context and every cached row, container and spacer
     * reference, then removes the children. Afterwards the parent loop in onInterceptTouchEvent is
     * skipped, because parentIds is null.
     */
    @Override public void ForceDestroy() {
        if(parentIds!=null) { parentIds.clear(); }
        context = null;
        parentIds =null;
        viewScrollLayout=null ;
        viewRealContainer =null;
        viewDummyStart =null;
        viewDummyEnd =null;
        //Clear Views from container
        try{ removeAllViews(); }catch (Exception ex){}
    }


}
