package com.galneno.controls.statics;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galneno.controls.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for layout parameters.
 */
public class Views {
    /**
     * Size of view is MATCH_PARENT.
     */
    public final static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Size of view is MATCH_PARENT.
     */
    public final static int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;

    /**
     * Size of view is takes just enough space.
     */
    public final static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Hides a view.
     * @param view Target view to hide
     */
    public static void Hide(View view) {
        // A null view or any other failure is swallowed, so the call does nothing.
        try {
            view.setVisibility(View.GONE);
        } catch (Exception ex) {}
    }

    /**
     * Shows a view.
     * @param view The view to display
     */
    public static void Show(View view) {
        try {
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {}
    }

    /**
     * Hides a view without removing it from the layout.
     * @param view The view to make invisible
     */
    public static void Invisible(View view) {
        try {
            view.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {}
    }

    /**
     * Set view width.
     * @param view The view to resize
     * @param width The new size
     */
    public static void SetWidth(View view, float width) {
        try {
            // The float is truncated toward zero, for example 12.9 becomes 12. MATCH_PARENT and
            // WRAP_CONTENT pass through unchanged. A view without layout params is silently left
            // as it is.
            view.getLayoutParams().width = (int) width;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view width to WRAP_CONTENT.
     * @param view The view to resize
     */
    public static void SetWidthWrap(View view) {
        try {
            view.getLayoutParams().width = WRAP_CONTENT;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view width to MATCH_PARENT.
     * @param view The view to resize
     */
    public static void SetWidthMatch(View view) {
        try {
            view.getLayoutParams().width = MATCH_PARENT;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view height to WRAP_CONTENT.
     * @param view The view to resize
     */
    public static void SetHeightWrap(View view) {
        try {
            view.getLayoutParams().height = WRAP_CONTENT;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view height to MATCH_PARENT.
     * @param view The view to resize
     */
    public static void SetHeightMatch(View view) {
        try {
            view.getLayoutParams().height = MATCH_PARENT;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view height.
     * @param view The view to resize
     * @param height The new size
     */
    public static void SetHeight(View view, float height) {
        try {
            view.getLayoutParams().height = (int) height;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Set view dimensions.
     * @param view The view to resize
     * @param width The new width
     * @param height The new height
     */
    public static void SetDimensions(View view, float width, float height) {
        try {
            view.getLayoutParams().width = (int) width;
            view.getLayoutParams().height = (int) height;
            view.requestLayout();
        } catch (Exception ex) {}
    }

    /**
     * Returns view width and height in form of an int array.
     * @param view
     * @return
     */
    public static int[] measureView(View view) {
        view.measure(Metrics.screenWidth, Metrics.screenHeight);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Creates new LayoutParams with the given dimensions.
     * @param width
     * @param height
     * @return
     */
    public static ViewGroup.LayoutParams newLayoutParams(float width, float height) {
        return new ViewGroup.LayoutParams((int) width, (int) height);
    }

    /**
     * WIDTH: MATCH
     * HEIGHT: WRAP
     * @return
     */
    public static ViewGroup.LayoutParams newLayoutParams_Match_Wrap() {
        return newLayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * WIDTH: MATCH
     * HEIGHT: MATCH
     * @return
     */
    public static ViewGroup.LayoutParams newLayoutParams_Match_Match() {
        return newLayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * WIDTH: WRAP
     * HEIGHT: WRAP
     * @return
     */
    public static ViewGroup.LayoutParams newLayoutParams_Wrap_Wrap() {
        return newLayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * WIDTH: WRAP
     * HEIGHT: MATCH
     * @return
     */
    public static ViewGroup.LayoutParams newLayoutParams_Wrap_Match() {
        return newLayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * Changes layout width, no matter what the parent layout is.
     * @param view
     * @param width
     * @return
     */
    public static ViewGroup.LayoutParams setWidth(View view, float width) {
        // Unlike SetWidth, this does not catch exceptions, so a view without layout params throws.
        // Every branch writes the same inherited width field. setLayoutParams also requests a new
        // layout.
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).width = (int) width;
        }
        else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).width = (int) width;
        }
        else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).width = (int) width;
        }
        else {
            lp.width = (int) width;
        }

        view.setLayoutParams(lp);
        return lp;
    }

    /**
     * Changes layout height, no matter what the parent layout is.
     * @param view
     * @param height
     * @return
     */
    public static ViewGroup.LayoutParams setHeight(View view, float height) {
        // Unlike SetHeight, this does not catch exceptions, so a view without layout params
        // throws. Every branch writes the same inherited height field.
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (lp instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) lp).height = (int) height;
        }
        else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).height = (int) height;
        }
        else if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).height = (int) height;
        }
        else {
            lp.height = (int) height;
        }

        view.setLayoutParams(lp);
        return lp;
    }

    /**
     * Sets layout gravity to value.
     * @param view
     * @param gravity
     */
    public static void setLayoutGravity(View view, int gravity) {
        // Throws ClassCastException unless the view's parent uses LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.gravity = gravity;
    }

    /**
     * Sets view weight in a Linear Layout.
     * @param view The view to set in layout
     * @param weight Layout factor
     */
    public static void setWeight(View view, float weight) {
        try {
            // A view whose parent is not a LinearLayout is left unchanged; the failed cast is
            // swallowed.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.weight = weight;
        } catch (Exception ex) {}
    }

    /**
     * Sets TextView text size.
     * @param viewTextView A reference to the textview
     * @param textSize Desired size of the text to display
     */
    public static void SetTextSize(TextView viewTextView, float textSize) {
        try {
            // The size is in raw pixels, so the Metrics sizes must already be pixel values.
            viewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } catch (Exception ex) {}
    }

    /**
     * Sets TextView text size to Tiny.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeTiny(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_TINY);
    }

    /**
     * Sets TextView text size to Tiny Small.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeTinySmall(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_TINY_SMALL);
    }

    /**
     * Sets TextView text size to Small.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeSmall(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_SMALL);
    }

    /**
     * Sets TextView text size to Small Medium.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeSmallMedium(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_SMALL_MEDIUM);
    }

    /**
     * Sets TextView text size to Medium.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeMedium(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_MEDIUM);
    }

    /**
     * Sets TextView text size to Medium Large.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeMediumLarge(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_MEDIUM_LARGE);
    }

    /**
     * Sets TextView text size to Large.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeLarge(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_LARGE);
    }

    /**
     * Sets TextView text size to Large Big.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeLargeBig(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_LARGE_BIG);
    }

    /**
     * Sets TextView text size to Big.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeBig(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_BIG);
    }

    /**
     * Sets TextView text size to Default.
     * @param viewTextView A reference to the textview
     */
    public static void SetTextSizeDefault(TextView viewTextView) {
        SetTextSize(viewTextView, Metrics.TEXT_SIZE_DEFAULT);
    }

    /**
     * Strikes through specified TextView text.
     * @param tv Reference to the textview
     */
    public static void StrikeThrough(TextView tv) {
        try {
            // ORs the flag in, keeping the paint's other flags.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } catch (Exception ex) {}
    }

    /**
     * Makes specified TextView text bold.
     * @param tv Reference to the textview
     */
    public static void MakeTextBold(TextView tv) {
        try {
            // A null typeface with a style selects the default family in that style, so any custom
            // font on the view is replaced.
            tv.setTypeface(null, Typeface.BOLD);
        } catch (Exception ex) {}
    }

    /**
     * Makes specified TextView text normal.
     * @param tv Reference to the textview
     */
    public static void MakeTextNormal(TextView tv) {
        try {
            tv.setTypeface(null, Typeface.NORMAL);
        } catch (Exception ex) {}
    }

    /**
     * Makes specified TextView text italic.
     * @param tv Reference to the textview
     */
    public static void MakeTextItalic(TextView tv) {
        try {
            tv.setTypeface(null, Typeface.ITALIC);
        } catch (Exception ex) {}
    }

    /**
     * Makes specified TextView text bold and italic.
     * @param tv
     */
    public static void MakeTextBoldItalic(TextView tv) {
        try {
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
        } catch (Exception ex) {}
    }

    public static void setPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    public static void setMargin(View view, int margin) {
        setMargin(view, margin, margin, margin, margin);
    }

    public static void setMargin(View view, int left, int top, int right, int bottom) {
        // Only LinearLayout, RelativeLayout and FrameLayout params get margins. For other params
        // nothing changes, but a layout is still requested.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = left;
            params.rightMargin = right;
            params.topMargin = top;
            params.bottomMargin = bottom;
            view.setLayoutParams(params);
        }
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = left;
            params.rightMargin = right;
            params.topMargin = top;
            params.bottomMargin = bottom;
            view.setLayoutParams(params);
        }
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = left;
            params.rightMargin = right;
            params.topMargin = top;
            params.bottomMargin = bottom;
            view.setLayoutParams(params);
        }

        view.requestLayout();
    }


    public static final View.OnClickListener on_click_consume = new View.OnClickListener() { @Override public void onClick(View v) {} };
    public static final View.OnLongClickListener on_long_click_consume = new View.OnLongClickListener() { @Override public boolean onLongClick(View v) { return true; } };
    /**
     * Shared, stateless listeners that may be set on any number of views. Returning true from
     * onTouch consumes every touch event, including the view's own click and long-click handling.
     */
    public static final View.OnTouchListener on_touch_consume = new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } };
    public static int GenerateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        else {
            // On versions without View.generateViewId, ids come from a shared counter updated by
            // compare-and-set. If another thread changes the counter between the read and the
            // swap, the swap fails and the loop retries with the fresh value. Each id is therefore
            // handed out once until the counter wraps around. The returned value is the one read
            // before the increment, so the first call returns 1.
            for (;;) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                // Ids cycle through 1 to 0x00FFFFFF. Once 0x00FFFFFF has been returned, the
                // counter is stored as 1, and from then on ids given earlier can be returned
                // again.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }
    /**
     * Starts at 1 so the fallback never returns 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);


    /**
     * Scrolls ScrollView to specified view where view is origin.
     * @param scrollView View to scroll into specified view
     * @param view The view to scroll to
     */
    public static void ScrollToView(final ScrollView scrollView, final View view) {
        ScrollToView(scrollView, view, 0);
    }

    /**
     * Scrolls ScrollView to specified view.
     * @param scrollView
     * @param view
     * @param offset
     */
    public static void ScrollToView(final ScrollView scrollView, final View view, int offset) {
        try {
            View child = scrollView.getChildAt(0);
            int top = view.getTop() + offset;
            // Adds up the top offsets of every ancestor up to the scroll view's single direct
            // child. The result is the view's position inside the scrolled content. Example: with
            // a view top of 40, a parent top of 200 and an offset of 0, the scroll target is 240.
            View parent = (View) view.getParent();
            while (parent != null && !parent.equals(scrollView) && !parent.equals(child)) {
                top += parent.getTop();
                parent = (View) parent.getParent();
            }

            // The parent becomes null only when the walk runs out of ancestors without meeting the
            // scroll view or its child. In that case the view is not inside this scroll view and
            // no scroll happens.
            if (parent != null) {
                scrollView.smoothScrollTo(0, top);
            }
        } catch (Exception ex) {}
    }

    /**
     * Gets view position from other specified view on the vertical axis.
     * @param child The view to get its top
     * @param parent Reference view
     * @return
     */
    public static int GetTop(View child, View parent) {
        int[] coords = GetCoords(child, parent);
        return coords[1];
    }

    /**
     * Gets view position from other specified view on the horizontal axis.
     * @param child The view to get its left
     * @param parent Reference view
     * @return
     */
    public static int GetLeft(View child, View parent) {
        int[] coords = GetCoords(child, parent);
        return coords[0];
    }

    /**
     * Gets view coordinates from other specified view on all axis.
     * @param child The view to get its top
     * @param parent Reference view
     * @return
     */
    public static int[] GetCoords(View child, View parent) {
        int coords[] = new int[2];

        if (child == null || parent == null)
            return coords;

        // Returns {0, 0} for a null argument or for a reference view that is not a ViewGroup. The
        // caller cannot tell this apart from a real position at the origin.
        if (!(parent instanceof ViewGroup))
            return coords;

        // Layout positions only. Scroll offsets and translations of the view or its ancestors are
        // not included.
        coords[0] = child.getLeft();
        coords[1] = child.getTop();

        // Recurses upward, adding each ancestor's left and top, until the reference view is
        // reached. If the reference view is not an ancestor, the sum continues up to the topmost
        // View, giving a position relative to that root instead.
        if (!(child.getParent() instanceof View) || child.getParent() == parent)
            return coords;

        int[] tempCoords = GetCoords((View) child.getParent(), parent);
        coords[0] += tempCoords[0];
        coords[1] += tempCoords[1];
        return coords;
    }


    /**
     * Scrolls specified ScrollView to desired position.
     * @param scrollView ScrollView to scroll
     * @param scrollTo Position to pan ScrollView at
     * @param duration Animation duration
     */
    public static void ScrollVerticalTo(final ScrollView scrollView, final int scrollTo, final int duration) {
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                // Animates from the current scroll position to the target. Each frame calls
                // scrollTo, so the duration applies. Below API 11 the fallback uses
                // smoothScrollTo, which ignores the duration.
                final ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollY(), scrollTo);
                animator.setDuration(duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            scrollView.scrollTo(0, (Integer) animator.getAnimatedValue());
                        } catch (Exception ex) {}
                    }
                });
                animator.start();
            } else {
                // A delay of 0 still defers the scroll to a later pass of the view's message
                // queue.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.smoothScrollTo(0, scrollTo);
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                }, 0);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Scrolls specified HorizontalScrollView to desired position.
     * @param viewScroll ScrollView to scroll
     * @param scrollTo Position to pan ScrollView at
     * @param duration Animation duration
     */
    public static void ScrollHorizontalTo(final HorizontalScrollView viewScroll, final int scrollTo, final int duration) {
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                final ValueAnimator animator = ValueAnimator.ofInt(viewScroll.getScrollX(), scrollTo);
                animator.setDuration(duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        try {
                            viewScroll.scrollTo((Integer) animator.getAnimatedValue(), 0);
                        } catch (Exception ex) {}
                    }
                });
                animator.start();
            } else {
                viewScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewScroll.smoothScrollTo(scrollTo, 0);
                        } catch (Exception ex) {
                            ErrorHandler.PrintError(ex);
                        }
                    }
                }, 0);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Turns links in the TextView text into clickable links.
     * @param tv
     */
    public static void EnableHtmlTextView(TextView tv) {
        try {
            // Links are detected in the current text only. Text set later is not linkified. The
            // movement method makes taps on the links reach them.
            Linkify.addLinks(tv, Linkify.ALL);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Sets the marquee scroll speed for the specified text view.
     * Automatically selects and starts said view.
     * @param tv TextView to scroll as marquee
     * @param speed Scroll speed
     */
    public static void SetMarqueeSpeed(final TextView tv, final float speed) {
        try {
            tv.setSelected(true);
            // The marquee object is looked up after a post. It is created only once the TextView
            // has been laid out and selected, so reading it right away could return null.
            tv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Field f = TextView.class.getDeclaredField("mMarquee");
                        f.setAccessible(true);

                        Object marquee = f.get(tv);
                        // When no marquee exists yet, for example because the text fits or
                        // ellipsize is not set to marquee, nothing is changed and no error is
                        // logged.
                        if (marquee != null) {
                            // The private field holding the marquee speed has a different name
                            // from API 21 onward. Both names are read by reflection. If either is
                            // absent on a device, the exception is logged and the speed is left
                            // unchanged.
                            String fieldName = Build.VERSION.SDK_INT >= 21 ? "mPixelsPerSecond" : "mScrollUnit";

                            Field f_mPixelsPerSecond = marquee.getClass().getDeclaredField(fieldName);
                            f_mPixelsPerSecond.setAccessible(true);
                            f_mPixelsPerSecond.setFloat(marquee, speed);
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Smoothly scrolls the ScrollView to the bottom.
     * @param scroll_view
     */
    public static void ScrollToBottom(final ScrollView scroll_view) {
        // Waits 100 ms before scrolling, giving pending layout of the content time to finish so
        // that the edge scrolled to is the final one.
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    scroll_view.fullScroll(View.FOCUS_DOWN);
                } catch (Exception ex) {}
            }
        }, 100);
    }

    /**
     * Smoothly scrolls the ScrollView to the top.
     * @param scroll_view
     */
    public static void ScrollToTop(final ScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    scroll_view.fullScroll(View.FOCUS_UP);
                } catch (Exception ex) {}
            }
        }, 100);
    }

    /**
     * Smoothly scrolls the HorizontalScrollView to the left.
     * @param scroll_view
     */
    public static void ScrollToLeft(final HorizontalScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    scroll_view.fullScroll(View.FOCUS_LEFT);
                } catch (Exception ex) {}
            }
        }, 100);
    }

    /**
     * Smoothly scrolls the HorizontalScrollView to the right.
     * @param scroll_view
     */
    public static void ScrollToRight(final HorizontalScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    scroll_view.fullScroll(View.FOCUS_RIGHT);
                } catch (Exception ex) {}
            }
        }, 100);
    }

    /**
     * Sets the typeface of the EditText to Default Typeface and sets its TransformationMethod to PasswordTransformationMethod().
     * EditText's that have the transformation method set to password, have their typeface set to a thicker variant of the
     * default typeface. This method fixes that.
     * @param text EditText with "password" property
     */
    public static void FixPasswordFont(final EditText text) {
        try {
            text.setTypeface(Typeface.DEFAULT);
            text.setTransformationMethod(new PasswordTransformationMethod());
        } catch (Exception ex) {}
    }

    /**
     * Finds all views whose tag matches value String.
     * Please note that the root is also searched for equal tag.
     * @param root The root view to start first recursive search
     * @param tag The desired tag value to search in Views
     * @return Returns a list containing all found Views
     */
    public static List<View> FindViewsWithTag(ViewGroup root, String tag) {
        List<View> views = new ArrayList<View>();

        //Check for null objects and empty String value:
        if (root == null || Strings.isEmptyOrNull(tag))
            return views;

        //Attempt to check if the current root has equal tag:
        try {
            if (root.getTag() != null) {
                // Matching uses the tag's own equals, so only tags equal to the given String are
                // collected. The root is added before its descendants.
                if (root.getTag().equals(tag))
                    views.add(root);
            }
        } catch (Exception ex) {}

        GetChildren(root, views, tag);
        return views;
    }

    /**
     * Finds parent view with matching tag by recursively searching within parents for matching tag.
     * @param root View to start search
     * @param tag
     * @return Returns the first View found with corresponding tag value.
     */
    public static ViewGroup FindParentWithTag(View root, String tag) {
        if (root == null || Strings.isEmptyOrNull(tag))
            return null;
        else {
            ViewGroup parent = root.getParent() instanceof ViewGroup ? (ViewGroup) root.getParent() : null;
            if (parent == null)
                return null;
            else {
                // Only String tags match. The search moves upward one parent at a time and returns
                // null once a parent is not a ViewGroup.
                if (parent.getTag() != null && parent.getTag() instanceof String) {
                    if (parent.getTag().equals(tag))
                        return parent;
                }

                //No matches found, keep seeking:
                return FindParentWithTag(parent, tag);
            }
        }
    }

    public static View FindChildWithTag(ViewGroup root, String tag) {
        if (root == null || Strings.isEmptyOrNull(tag))
            return null;
        //Check if it has childs:
        int count = root.getChildCount();
        if (count == 0)
            return null;

        //It has child, start recursively seeking:
        for (int i = 0; i < count; i++) {
            View child = root.getChildAt(i);
            // Only String tags are compared. The search is depth-first and returns the first match
            // in pre-order. The root itself is never checked, unlike in FindViewsWithTag.
            if (child.getTag() != null && child.getTag() instanceof String) {
                if (child.getTag().equals(tag))
                    return child;
            }

            if (child instanceof ViewGroup) {
                View found = FindChildWithTag((ViewGroup) child, tag);
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Retrieves children with matching tag value.
     * @param root Root ViewGroup to search within
     * @param views A reference to all matched Views
     * @param tag String corresponding to the View desired tag
     */
    private static void GetChildren(ViewGroup root, List<View> views, String tag) {
        int count = root.getChildCount();

        // Depth-first pre-order: each child is added before anything inside it, so the list
        // follows the drawing order of the tree.
        for (int i = 0; i < count; i++) {
            View child = root.getChildAt(i);
            if (child.getTag() != null) {
                if (child.getTag().equals(tag))
                    views.add(child);
            }

            if (child instanceof ViewGroup) {
                GetChildren((ViewGroup) child, views, tag);
            }
        }
    }

    /**
     * Finds what part of the passed View is inside it's visible hierachy.
     * @param view The View
     * @return Visible rectangle in View way
     */
    public static Rect GetVisibleRectangle(View view) {
        Rect ret = new Rect();
        view.getGlobalVisibleRect(ret);
        return ret;
    }

    /**
     * Returns true if the first view's top on screen lies below the bottom of the second view's hit rectangle.
     * @param first First element
     * @param second Second element
     * @return
     */
    public static boolean IsViewVisible(View first, View second) {
        Rect bounds = new Rect();
        second.getHitRect(bounds);
        int[] cord = new int[2];
        first.getLocationOnScreen(cord);
        // Mixes coordinate spaces: the first view's top is in screen coordinates, while the hit
        // rectangle is in the second view's parent coordinates. The comparison is strict, so tops
        // that are exactly equal give false.
        return (cord[1] > bounds.bottom);
    }

    //Snippet: Call view.measure();
    public static View Measure_MatchWrap(View view) {
        view.measure(MATCH_PARENT, WRAP_CONTENT);
        return view;
    }

    //Snippet: Call view.measure();
    public static View Measure_MatchMatch(View view) {
        view.measure(MATCH_PARENT, MATCH_PARENT);
        return view;
    }

    //Snippet: Call view.measure();
    public static View Measure_WrapWrap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view;
    }

    /**
     * Sets the style to a TextView.
     * @param view TextView to apply style to
     * @param style Style resource id
     */
    public static View SetStyle(TextView view, int style) {
        // setTextAppearance without a Context exists only from API 23. Older versions need the
        // Context overload.
        if (Build.VERSION.SDK_INT < 23)
            view.setTextAppearance(view.getContext(), style);
        else
            view.setTextAppearance(style);

        return view;
    }

    /**
     * Assigns an id to the view.
     * @param view Target view to assign id to
     * @param id Id to assign
     */
    public static void SetViewId(View view, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            View.generateViewId();

        view.setId(id);
    }

    /**
     * Sets view's opacity to value.
     * @param view
     * @param alpha
     */
    public static void SetAlpha(View view, float alpha) {
        Animations.FadeTo(view, alpha, alpha, 0);
    }

    public static Drawable getDrawable(int id) {
        //Load image properly from resources:
        Drawable img = null;

        // The theme-aware overload exists from Lollipop. Both load through the application
        // context, not the view's own context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            img = Application.context.getResources().getDrawable(id);
        else
            img = Application.context.getResources().getDrawable(id, Application.context.getTheme());

        return img;
    }

    public static void setBackground(View view, int resourceID) {
        // A resource id of 0 clears the background instead of looking up a drawable.
        setBackground(view, resourceID == 0 ? null : getDrawable(resourceID), false);
    }

    public static void setBackground(View view, int resourceID, boolean disable_recovery) {
        setBackground(view, resourceID == 0 ? null : getDrawable(resourceID), disable_recovery);
    }

    public static void setBackground(View view, Drawable drawable) {
        setBackground(view, drawable, false);
    }

    public static void setBackground(View view, Drawable drawable, boolean disable_recovery) {
        if (disable_recovery) {
            try {
                if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN)
                    view.setBackground(drawable);
                else
                    view.setBackgroundDrawable(drawable);
            } catch (Exception ex) {}

            return;
        }

        //Keep the padding, which setting a background may reset:
        try {
            // Setting a background can replace the view's padding with the drawable's own padding.
            // The four values are captured first and written back after the background is set.
            // Passing disable_recovery as true skips this and keeps whatever padding the new
            // background gives.
            int left = view.getPaddingLeft();
            int right = view.getPaddingRight();
            int top = view.getPaddingTop();
            int bottom = view.getPaddingBottom();

            try {
                if (Compatibility.AndroidAPIVersion >= Build.VERSION_CODES.JELLY_BEAN)
                    view.setBackground(drawable);
                else
                    view.setBackgroundDrawable(drawable);
            } catch (Exception ex) {}

            view.setPadding(left, top, right, bottom);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public static int getBackgroundColor(View view) {
        Drawable drawable = view.getBackground();
        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            return colorDrawable.getColor();
        }

        // Also returned for no background or a non-color background. It cannot be told apart from
        // a fully transparent ColorDrawable.
        return 0;
    }


    public static void MeasureView(final View view, final Runnable runnable) {
        MeasureView(view, runnable, 50, 100);
    }

    /**
     * Runs a callback as soon as the View's width and height have been measured.
     *
     * @param view                The View to wait for
     * @param runnableCallBack    A callback which will be run once the view has a non-zero width and height
     * @param maxRetries          States how many tries you want to allow for zero width and height values
     * @param delayForRetry       Time to wait (miliseconds) for next retry
     */
    public static void MeasureView(final View view, final Runnable runnableCallBack, final int maxRetries, final int delayForRetry) {
        try {
            view.post(new Runnable() {
                // The retry count is a field of this Runnable. Reposting "this" keeps the count
                // across attempts. With the defaults of 50 and 100, the view is checked at most 50
                // times, about 100 ms apart, which is roughly five seconds. After that the
                // callback is never run.
                int retries = 0;
                @Override
                public void run() {
                    try {
                        retries++;
                        if (retries > maxRetries) {
                            Log.e("MeasureView", "Retries exceeded limit");
                            return;
                        }

                        // A width or height of zero counts as not yet measured. A view whose real
                        // size is zero in either direction therefore never triggers the callback;
                        // it only uses up the retries.
                        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                            view.postDelayed(this, delayForRetry);
                            return;
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                        return;
                    }

                    // Exceptions thrown by the callback are swallowed, so they are neither logged
                    // nor counted as a retry.
                    try {
                        runnableCallBack.run();
                    } catch (Exception ex) {}
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public static void MeasureView(final View view, final Handler.Callback callback) {
        MeasureView(view, callback, 50, 100);
    }

    /**
     * Retrieves a View's width and height as soon as they are measured.
     *
     * @param view                The View for which to retrieve the width and height
     * @param callback            A callback which will be called with a Message holding the
     *                            retrieved width and height in arg1 and arg2 respectively
     * @param maxRetries          States how many tries you want to allow for zero width and height values
     * @param delayForRetry       Time to wait (miliseconds) for next retry
     */
    public static void MeasureView(final View view, final Handler.Callback callback, final int maxRetries, final int delayForRetry) {
        // One Message is reused across all retries. Its arg1 and arg2 are overwritten on each
        // attempt, so the callback sees only the final non-zero width and height.
        final Message message = new Message();
        try {
            view.post(new Runnable() {
                int retries = 0;
                @Override
                public void run() {
                    try {
                        retries++;
                        if (retries > maxRetries) {
                            Log.e("MeasureView", "Retries exceeded limit");
                            return;
                        }

                        message.arg1 = view.getMeasuredWidth();
                        message.arg2 = view.getMeasuredHeight();

                        if (message.arg1 == 0 || message.arg2 == 0) {
                            view.postDelayed(this, delayForRetry);
                            return;
                        }

                        // With a null callback, the retries still run until the view is measured.
                        // Nothing is delivered afterwards.
                        if (callback != null) {
                            // The callback is posted once more instead of being called directly.
                            // It runs on a later pass of the view's queue, outside this retry
                            // Runnable's exception handling.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.handleMessage(message);
                                    } catch (Exception ex) {}
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Finds the widest view from the given list and assigns it's width across all views.
     * @param views A reference to an array with all Views to resize to equal width
     */
    public static void MakeEqualWidth(final View[] views) {
        try {
            int max_width = 0;
            for (View view : views) {
                if (view == null)
                    continue;

                // Each view is measured without constraints, so the width is its natural content
                // width, not what its parent would allow. Null entries are skipped; for an empty
                // or all-null array nothing is resized.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int width = view.getMeasuredWidth();

                if (max_width < width)
                    max_width = width;
            }

            // The widest measured width is applied to every non-null view. Views whose layout
            // params are missing are skipped silently by SetWidth.
            for (View view : views)
                if (view != null)
                    SetWidth(view, max_width);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Assignes key listener enter and tab to specified view.
     * @param view
     * @param runnable
     */
    public static void onEnterOrTabKey(View view, final Runnable runnable) {
        if (view == null || runnable == null)
            return;

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so a single press runs the Runnable once. Returning
                // true consumes Enter and Tab, so neither reaches the view's default handling.
                // This replaces any key listener already set, including one set by onEnterKey or
                // onTabKey.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {
                        runnable.run();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Assignes key listener enter to specified view.
     * @param view
     * @param runnable
     */
    public static void onEnterKey(View view, final Runnable runnable) {
        if (view == null || runnable == null)
            return;

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on release only. Enter is consumed; every other key returns false and keeps
                // its default handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        runnable.run();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Assignes key listener Tab to specified view.
     * @param view
     * @param runnable
     */
    public static void onTabKey(View view, final Runnable runnable) {
        if (view == null || runnable == null)
            return;

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on release only. Tab is consumed, so focus does not move through this
                // view's default Tab handling.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_TAB) {
                        runnable.run();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Assignes a dummy listener to prevent parent elements from also capturing the event
     * @param view
     */
    public static void ConsumeTouch(View view) {
        try {
            view.setOnTouchListener(on_touch_consume);
        } catch (Exception ex) {}
    }

    /**
     * Assignes a dummy click listener to prevent parent elements from also capturing the event
     * @param view
     */
    public static void ConsumeClick(View view) {
        try {
            view.setOnClickListener(on_click_consume);
        } catch (Exception ex) {}
    }

    /**
     * Assignes a dummy long click listener to prevent parent elements from also capturing the event
     * @param view
     */
    public static void ConsumeLongClick(View view) {
        try {
            view.setOnLongClickListener(on_long_click_consume);
        } catch (Exception ex) {}
    }

    /**
     * Assignes a dummy long click and click listener to prevent parent elements from also capturing the event
     * @param view
     */
    public static void ConsumeClickAndLongClick(View view) {
        ConsumeClick(view);
        ConsumeLongClick(view);
    }

    /**
     * Safely disables an EditText keeping it's text color intact
     * @param text EditText to disable
     */
    public static void DisableEditText(EditText text) {
        try {
            //Use it's current text color for disable:
            DisableEditText(text, text.getCurrentTextColor());
        } catch (Exception ex) {}
    }

    /**
     * Safely disables an EditText by setting its text color to fixed color
     * @param text EditText to disable
     * @param color Text color to set
     */
    public static void DisableEditText(EditText text, int color) {
        try {
            //Prepare backup array:
            Object[] arr = new Object[2];
            // The original input type and text color are saved only on the first disable. Repeated
            // calls keep that first backup, so EnableEditText restores the state from before the
            // first disable, not the color passed in later calls.
            if (text.getTag(R.string.tag_controls) == null) {
                //First time we use tag. Backup input type and text color
                arr[0] = text.getInputType();
                arr[1] = text.getCurrentTextColor();
            } else {
                //Second (other) time we use tag. Don't modify the backups:
                arr = (Object[]) text.getTag(R.string.tag_controls);
            }

            //Assign backup array:
            text.setTag(R.string.tag_controls, arr);

            //Now disable the EditText respecting old properties:
            text.setTextColor(color);
            text.setEnabled(false);
            text.setInputType(InputType.TYPE_NULL);
            // Removing the key listener along with the input type stops hardware keys from editing
            // the text while it is disabled.
            text.setKeyListener(null);
        } catch (Exception ex) {}
    }

    static public void EnableEditText(EditText text) {
        try {
            // Without a backup tag, only enabling is done; the input type and text color stay as
            // they are. The tag is cleared so that a later disable takes a fresh backup.
            if (text.getTag(R.string.tag_controls) != null) {
                Object[] arr = (Object[]) text.getTag(R.string.tag_controls);

                //Restore the backed up input type and text color:
                text.setInputType((int) arr[0]);
                text.setTextColor((int) arr[1]);
            }

            text.setTag(R.string.tag_controls, null);
            text.setEnabled(true);
        } catch (Exception ex) {}
    }

    /**
     * Determines if the View is part of the subfragment.
     * @param view Selected View to examine
     * @return
     */
    static public boolean isInSubfragment(View view) {
        if (view == null)
            return false;

        try {
            View rootView = view.getRootView();
            if (rootView == null)
                return false;

            // Only the first view with this id under the root is checked. Any other container with
            // the same id does not count.
            View subfragment = rootView.findViewById(R.id.subfragment_container);
            if (subfragment == null)
                return false;

            // Walks from the view up through its parents, comparing each against the subfragment
            // container found in the same root view. The topmost parent is not a View, so the cast
            // fails there and the walk ends with false.
            while (view != null) {
                if (view.equals(subfragment))
                    return true;

                try {
                    view = (View) view.getParent();
                } catch (Exception ex) {
                    view = null;
                }
            }

            return false;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }

        return false;
    }
}
