/*
 * Extends ScrollView so that it refuses to scroll to focused children of chosen widget types, caps
 * its own height, and reports scrolling and downward pulls at the top to a listener. XML
 * attributes set the height cap and whether ancestors may intercept its touches; the public allow
 * flags choose which focus requests reach ScrollView. scrollToDeepChild brings any nested
 * descendant on screen by summing its offsets up to this view. The pull tracking in
 * onInterceptTouchEvent keeps downY and offsetY across the down, move and up events of one
 * gesture.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;

public class nvkScrollView extends ScrollView implements CommonViewInterface {
    public boolean allowEditTextToGetFocus = false;
    public boolean allowTextViewToGetFocus = false;
    public boolean allowWebViewToGetFocus = false;
    public boolean allowListViewToGetFocus = false;
    public boolean allowGridViewToGetFocus = false;
    public boolean allowHorizontalScrollViewToGetFocus = false;
    public boolean DisallowParentsTouchEvents = false;
    public boolean keep_contents = false;

    public nvkScrollListener scrollListener = null;
    public int max_height = 0;

    /**
     * This constructor skips attribute loading, so max_height and DisallowParentsTouchEvents keep
     * their field defaults.
     */
    public nvkScrollView(Context context) {
        super(context);
    }

    public nvkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeProperties(context, attrs);
    }

    public nvkScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeProperties(context, attrs);
    }

    /**
     * Each attribute falls back to the current field value when it is absent from XML.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkScrollView);
        this.DisallowParentsTouchEvents = typedArray.getBoolean(R.styleable.nvkScrollView_disallowParentsTouchEvents, this.DisallowParentsTouchEvents);
        this.max_height = typedArray.getInt(R.styleable.nvkScrollView_max_height, max_height);
        typedArray.recycle();
    }

    /**
     * The first matching type whose allow flag is false returns without calling super, so
     * ScrollView neither records that child nor scrolls to bring it into view; all other focus
     * requests pass through unchanged.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused instanceof EditText && !allowEditTextToGetFocus) {
            return;
        }
        if (focused instanceof WebView && !allowWebViewToGetFocus) {
            return;
        }
        if (focused instanceof GridView && !allowGridViewToGetFocus) {
            return;
        }
        if (focused instanceof ListView && !allowListViewToGetFocus) {
            return;
        }
        if (focused instanceof HorizontalScrollView && !allowHorizontalScrollViewToGetFocus ) {
            return;
        }
        super.requestChildFocus(child, focused);
    }

    /**
     * deepChild must be a descendant of this view, because the offset walk climbs parents, casting
     * each to ViewGroup, until it reaches this. The delta is computed now but applied in a posted
     * runnable, after pending work on the UI thread.
     */
    public void scrollToDeepChild(final View deepChild, final boolean smooth) {
        Point childOffset = new Point();
        getDeepChildOffset( deepChild.getParent(),deepChild, childOffset );
        final int deltay = computeScrollDeltaToGetChildRectOnScreen(new Rect(childOffset.x, childOffset.y, childOffset.x
                + deepChild.getWidth(), childOffset.y + deepChild.getHeight()));
        post(new Runnable() {
            public void run() {
                if (smooth) {
                    smoothScrollBy(0, deltay);
                } else {
                    scrollBy(0, deltay);
                }
            }
        });
    }

    /**
     * Adds each view's left and top relative to its parent, including the last one whose parent is
     * this, giving the child's position in this view's content coordinates; example: child top 40
     * inside a layout at top 200 gives y 240.
     */
    private void getDeepChildOffset( final ViewParent parent,final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup == this) {
            return;
        }
        getDeepChildOffset(parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    public interface nvkScrollListener {
        void onScrollChanged(nvkScrollView nvkScrollView, int l, int t, int oldl, int oldt);
        /**
         * mode is 2 while the finger moves down with the content at its top and 1 on release, with
         * diff the pulled distance in pixels.
         */
        void onOverScroll(nvkScrollView nvkScrollView, int diff, int mode);
    }

    public void setScrollViewListener( final nvkScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Example with max_height 500: an EXACTLY 800 or an UNSPECIFIED spec becomes AT_MOST 500,
     * while EXACTLY 300 is kept; max_height is compared directly with measure-spec sizes, so it
     * acts in pixels. An exception leaves the original spec, and finally always calls super.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            if (max_height > 0 && (height > max_height || mode == MeasureSpec.UNSPECIFIED)) {
                height = max_height;
                mode = MeasureSpec.AT_MOST;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
        } catch (Exception e) {
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Gesture state for pull detection: downY is the touch-down position and offsetY the latest
     * downward pull while the content is at its top.
     */
    private int downY = 0;
    private int offsetY = 0;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asking the parent on each down keeps ancestors, such as an outer scroll view, from
        // taking over this gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && this.DisallowParentsTouchEvents) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        if (scrollListener != null) {
            try {
                int scY = getScrollY();
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = (int) ev.getY();
                        offsetY = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release after a pull at the top reports mode 1; a pull over 30 pixels
                        // returns true so this view intercepts the up and children do not receive
                        // it. Example: down at 100 and last move at 160 give offsetY 60 and
                        // interception.
                        if (scY <= 0 && offsetY > 0) {
                            scrollListener.onOverScroll(this, offsetY, 1);
                            if (offsetY > 30) {
                                return true;
                            }
                            return false;
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        final int curY = (int) ev.getY();
                        // Only a downward move while scrollY is at or below zero counts; returning
                        // false here also skips super, so ScrollView's own drag detection does not
                        // see that move.
                        if (scY <= 0 && downY - curY < 0) {
                            offsetY = Math.abs(downY - curY);
                            scrollListener.onOverScroll(this, offsetY, 2);
                            return false;
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * keep_contents defaults to false here, so detaching removes all children and drops the
     * listener unless a caller sets it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( this.keep_contents ) return;
        this.ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        this.scrollListener = null;
        try{
            this.removeAllViews();
        } catch (Exception e){}
    }
}
