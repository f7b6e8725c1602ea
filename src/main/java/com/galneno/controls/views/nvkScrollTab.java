/*
 * Shows a horizontal strip of text tabs with a colored bar underneath that slides and resizes to
 * sit under the selected tab. Initialize builds a fixed tree: this scroll view holds one vertical
 * layout, whose first child is the tab row and whose second is the indicator bar. AddView appends
 * labels to the row, and SetCurrentTab scrolls the chosen tab into view, animates the bar's left
 * margin and width toward it and recolors the labels. The item helpers reach the row either
 * through the viewTabsContainer field or by walking that same tree from child 0.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

public class nvkScrollTab extends HorizontalScrollView implements CommonViewInterface {
    public int selectedColor = Color.BLACK;
    public int unselectedColor = Color.parseColor("#777777");
    public int indicatorColor = Color.BLACK;
    public boolean keep_contents = true;
    private Context context;
    private LinearLayout viewTabsContainer;
    private View viewIndicator;
    /**
     * Index last passed to SetCurrentTab; it is stored even when no tab exists at that index.
     */
    private int selectedTab = 0;

    private int paddingHorizontal;
    private int paddingVertical;

    public nvkScrollTab(Context context) {
        super(context, null);
        Initialize(context);
    }

    public nvkScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public nvkScrollTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    /**
     * Clears any existing children first so the two-level tree built below is the only content;
     * the indicator starts at a placeholder size of ten by four dips until the first SetCurrentTab
     * animates it.
     */
    private void Initialize(Context context) {
        try {
            this.context = context;
            paddingHorizontal = Metrics.DIPS_15;
            paddingVertical = Metrics.DIPS_10;

            removeAllViews();
            LinearLayout mainCnt = new LinearLayout(context);
            mainCnt.setOrientation(LinearLayout.VERTICAL);
            this.addView(mainCnt, Views.newLayoutParams_Wrap_Wrap());

            viewTabsContainer = new LinearLayout(context);
            viewTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
            viewTabsContainer.setGravity(Gravity.CENTER);
            mainCnt.addView(viewTabsContainer, Views.newLayoutParams_Wrap_Wrap());

            viewIndicator = new View(context);
            mainCnt.addView(viewIndicator, new LinearLayout.LayoutParams(Metrics.DIPS_10, Metrics.DIPS_04));
            viewIndicator.setBackgroundColor(indicatorColor);
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    public int GetCurrentTab() {
        return this.selectedTab;
    }

    /**
     * An out-of-range index skips the scrolling and the animation, yet the recolor loop still
     * runs, so every label is painted with unselectedColor.
     */
    public void SetCurrentTab(final int cTab) {
        this.selectedTab = cTab;
        try {
            if( cTab < viewTabsContainer.getChildCount() ) {
                final View currentTab = viewTabsContainer.getChildAt(cTab);
                Views.measureView(currentTab);

                // Scrolls only when the tab is not fully visible: a tab starting left of the
                // viewport, or starting beyond its right edge, is aligned to the left edge; a tab
                // that starts visible but is cut off on the right is scrolled so its right edge
                // meets the viewport's right edge.
                if (currentTab.getLeft() < this.getScrollX()) {
                    smoothScrollTo(Math.abs(currentTab.getLeft()), 0);
                } else if (currentTab.getLeft() > this.getScrollX() + this.getWidth()) {
                    smoothScrollTo(Math.abs(currentTab.getLeft()), 0);
                } else if (currentTab.getRight() > this.getScrollX() + this.getWidth()) {
                    // Example: viewport width 300 and tab right at 450 gives a target scroll of
                    // 150, which places the tab's right edge at 300 on screen.
                    int diff = Math.abs(currentTab.getRight() - this.getWidth());
                    smoothScrollTo(diff, 0);
                }

                // The animation changes this LayoutParams object in place, starting from the bar's
                // current margin and measured width and moving toward the tab's left and measured
                // width.
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewIndicator.getLayoutParams();
                final int start_left = lp.leftMargin;
                final int end_left = currentTab.getLeft();
                final int start_width = viewIndicator.getMeasuredWidth();
                final int end_width = currentTab.getMeasuredWidth();

                Animations.ValueAnimation(viewIndicator, 0.0f, 100.0f, 500L, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        int value = message.arg1;
                        // Multiplying by the difference before dividing by 1000 keeps integer
                        // division from truncating the step to zero; each callback sets margin and
                        // width from arg1 relative to the captured start values.
                        lp.leftMargin = start_left + ((end_left - start_left) * value / 1000);
                        lp.width = start_width + ((end_width - start_width) * value / 1000);
                        viewIndicator.setLayoutParams(lp);
                        return true;
                    }
                });
            }

            // Only TextView children are recolored; any other view added to the row keeps its own
            // colors.
            for (int i = 0; i < viewTabsContainer.getChildCount(); i++) {
                View v = viewTabsContainer.getChildAt(i);
                if (v instanceof TextView) {
                    int tcolor = (i == this.selectedTab) ? selectedColor : unselectedColor;
                    ((TextView)v).setTextColor(tcolor);
                }
            }
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Consuming ACTION_MOVE in the touch listener keeps drags from reaching the scroll view's own
     * touch handling, so the user cannot scroll while SetCurrentTab can still call smoothScrollTo;
     * other actions return false and proceed normally.
     */
    public void DisableUserScroll() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_MOVE ) {
                    return true;
                }
                return false;
            }
        });
    }

    public void EnableUserScroll() {
        this.setOnTouchListener(null);
    }

    /**
     * Walks from this view to the first layout and then to the tab row by child index, which is
     * the same row as viewTabsContainer; an index with no child yields null, and the resulting
     * exception is only logged.
     */
    public void SetItemOnClickListener(int index, View.OnClickListener listener) {
        try {
            ((LinearLayout)((LinearLayout) this.getChildAt(0)).getChildAt(0)).getChildAt(index).setOnClickListener(listener);
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * getChildAt returns null for an index outside the row, so a bad index gives null here as well
     * as any caught failure.
     */
    public View GetItemView(int index) {
        try {
            return ((LinearLayout)((LinearLayout) this.getChildAt(0)).getChildAt(0)).getChildAt(index);
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * Compares each row child with equals and returns -1 when the view is not a tab of this strip.
     */
    public int GetViewIndex(View itemTab) {
        try {
            for (int i = 0; i < viewTabsContainer.getChildCount(); i++) {
                View cView = viewTabsContainer.getChildAt(i);
                if (cView.equals(itemTab)) {
                    return i;
                }
            }
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
        return -1;
    }

    /**
     * The new label gets no text color here, so it keeps the TextView default until the next
     * SetCurrentTab applies selectedColor or unselectedColor.
     */
    public TextView AddView(String title) {
        try {
            TextView viewLbl = new TextView(context);
            viewTabsContainer.addView(viewLbl, Views.newLayoutParams_Wrap_Wrap());
            viewLbl.setText(Strings.Html(title));
            viewLbl.setMinHeight(Metrics.DIPS_40);
            viewLbl.setLines(2);
            Views.SetTextSize(viewLbl, Metrics.TEXT_SIZE_SMALL_MEDIUM);
            viewLbl.setGravity(Gravity.CENTER);
            viewLbl.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            return viewLbl;
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * Only the labels are removed; selectedTab and the indicator's current margin and width stay
     * as they were.
     */
    public void ClearViews() {
        try {
            viewTabsContainer.removeAllViews();
        } catch (Exception ex){
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * With keep_contents true by default the strip survives detaching; only when it is cleared
     * does detaching release the contents through ForceDestroy.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if( this.keep_contents ) return;
        this.ForceDestroy();
    }

    /**
     * Drops the row, indicator and context references and removes the tree built by Initialize.
     */
    @Override
    public void ForceDestroy() {
        viewTabsContainer = null;
        viewIndicator = null;
        context = null;
        try{
            this.removeAllViews();
        } catch (Exception ignore){}
    }
}
