/*
 * A vertically scrolling grid of fixed-size cells, with a pull-to-refresh header at the top and a
 * paging footer below the last row. Every cell and both helper views live in a single
 * RelativeLayout child of the ScrollView. Cells are placed by explicit left and top margins worked
 * out from a running column and row counter. Adding a cell is posted to the message queue, so that
 * measured sizes are known before cell sizes are resolved. Touch interception grows and collapses
 * the header while the user drags from the top of the list. Scroll changes are compared against
 * the footer or the last row to report that the bottom has been reached.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;

public class nvkTableView extends ScrollView {

    /**
     * Holds every cell plus the header and footer views. It is found or created lazily by
     * getContainer, and most methods call that first.
     */
    private RelativeLayout container;

    //XML Properties
    public boolean keep_contents = true;
    /**
     * Raw sizes as written in XML or set by code. A value of -5 or below is read as a percentage
     * of the container in validateAttributes, so -50 means half.
     */
    public int cellWidth = DEFAULT_CELL_WIDTH;
    public int cellHeight = DEFAULT_CELL_HEIGHT;
    public int cellMargin = DEFAULT_CELL_MARGIN;
    public int columns = DEFAULT_COLUMNS;

    private static final boolean DEFAULT_HAS_PULL_TO_REFRESH = false;

    //Properties
    private static final int DEFAULT_CELL_WIDTH = LayoutParams.MATCH_PARENT;
    private static final int DEFAULT_CELL_HEIGHT = 100;
    private static final int DEFAULT_CELL_MARGIN = 0;
    private static final int DEFAULT_COLUMNS = 1;

    /**
     * Pixel sizes resolved from the raw fields by validateAttributes. They are recomputed before
     * each cell is placed.
     */
    private int mCellWidth;
    private int mCellHeight;
    private int mCellMargin;
    /**
     * Optional callbacks. When this is null, no bottom-reached check is done either.
     */
    public Listeners listeners = null;

    public boolean allowToggleExtenedTextViewRefresh = false;
    //Pull to Refresh
    public boolean hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;
    public boolean allowPullToRefresh = true;
    /**
     * Full height of the pull-to-refresh header in pixels. The refresh runnable fires only when
     * the header is released at exactly this height.
     */
    public int heightPullToRefresh = 150;
    public int triggerHeightPullToRefresh = 50;
    public Runnable runnablePullToRefresh = null;
    private LinearLayout.LayoutParams paramsPullPullToRefresh;
    /**
     * These texts are static, so they are shared by every instance of the table.
     */
    public static String PULL_TO_REFRESH_TEXT = "";
    public static String RELEASE_TO_REFRESH_TEXT = "";
    public static String REFRESHING_TEXT = "";
    /**
     * Tracks which text and arrow the header currently shows, so they are swapped only when the
     * drag crosses the full height.
     */
    private boolean textIsPullPullToRefresh = true;
    /**
     * Y position of the finger when a pull started at the top of the list. It is -1 when the
     * gesture began while scrolled down, and that value blocks the pull.
     */
    private int pointerDownYPullToRefresh = 0;

    /**
     * Tags mark the header and footer views so they can be told apart from cells when scanning the
     * container.
     */
    private static final String PULL_TO_REFRESH_TAG = "#PULL_TO_REFRESH_TAG#";

    private Bitmap arrowDown;
    private Bitmap arrowUp;

    //Paging
    public boolean hasPaging = false;
    public boolean allowPaging = true;
    public Runnable runnablePaging = null;
    public static String PAGING_TEXT = "";

    private static final String PAGING_TAG = "#PAGING_TAG#";

    /**
     * Outer holder that stays in the RelativeLayout, while viewPullToRefresh inside it is the part
     * whose height is animated.
     */
    private LinearLayout viewPullToRefreshContainer = null;
    private View viewPullToRefresh = null;
    private ImageView viewPullToRefreshImage = null;
    private TextView viewPullToRefreshText = null;

    private View viewPaging = null;

    /**
     * Column of the last placed cell, where 0 means no cell yet. It counts from 1 up to columns,
     * and currentRow counts from 1.
     */
    private int currentColumn = 0;
    private int currentRow = 1;
    /**
     * Shared between onTouchEvent and onInterceptTouchEvent, which both record the down position.
     */
    private int pointerDownY = 0;
    private int pointerDiffY = 0;

    private Context context;

    /**
     * Used when the table is built in code. Only the defaults from resetVariables apply, because
     * no XML attributes are read.
     */
    public nvkTableView(Context context) {
        super(context);
        this.context = context;
        resetVariables();
    }

    public nvkTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);
    }

    public nvkTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);
    }

    /**
     * Reads only the attributes actually present in XML and overrides the defaults that
     * resetVariables just set.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {
        try {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.nvkTableView);
            for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
                int attr = styledAttrs.getIndex(i);

                if (attr == R.styleable.nvkTableView_cellWidth) {
                    cellWidth = (int) Metrics.ConvertXMLDimension(styledAttrs.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellHeight) {
                    cellHeight = (int) Metrics.ConvertXMLDimension(styledAttrs.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellMargin) {
                    cellMargin = (int) Metrics.ConvertXMLDimension(styledAttrs.getString(attr));
                } else if (attr == R.styleable.nvkTableView_columns) {
                    columns = styledAttrs.getInteger(attr, DEFAULT_COLUMNS);
                } else if (attr == R.styleable.nvkTableView_hasPullToRefresh) {
                    hasPullToRefresh = styledAttrs.getBoolean(attr, DEFAULT_HAS_PULL_TO_REFRESH);
                }
            }
            styledAttrs.recycle();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // If reading attributes fails, the container lookup below is skipped, and getContainer
            // will find the container later.
            return;
        }
        try {
            if (container == null)
                container = (RelativeLayout) getChildAt(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the two arrow bitmaps and restores the pull-to-refresh and grid-counter defaults. It
     * also drops the cached container, so the next getContainer call looks it up again.
     */
    public void resetVariables() {
        //Bitmaps
        arrowDown = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_down_arrow)).getBitmap();
        arrowUp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_up_arrow)).getBitmap();

        //Pull to Refresh
        hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;
        allowPullToRefresh = true;
        heightPullToRefresh = 150;
        triggerHeightPullToRefresh = 50;
        runnablePullToRefresh = null;
        paramsPullPullToRefresh = null;
        textIsPullPullToRefresh = true;
        allowToggleExtenedTextViewRefresh = false;

        //Controls

        container = null;
        viewPullToRefresh = null;
        currentColumn = 0;
        currentRow = 1;
    }

    /**
     * Callbacks raised by scrolling and by addElement. onItemAdded fires for every cell except the
     * last of a batch, and onMultiItemsAdded fires for that last one.
     */
    public interface Listeners {
        void onScrollChanged(nvkTableView scrollView, int x,int y,int oldx,int oldy);
        void onItemAdded(int index);

        void onBottomReached();

        void onPullToRefresh();

        void onMultiItemsAdded();

        void onLayoutReady();
    }

    /**
     * Forwards every scroll change to the listener, then checks whether the bottom of the grid has
     * come into view.
     */
    @Override
    protected void onScrollChanged(final int l, final int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listeners != null) {
            listeners.onScrollChanged(this, l, t, oldl, oldt);

            // The item count below assumes the container holds exactly two non-cell children, the
            // header holder and the paging footer.
            getContainer();
            int itemsCount = container.getChildCount() - 2;
            // With a full last row, the bottom is reached once the viewport's lower edge passes
            // the footer's top. With a partial row, for example 5 items in 2 columns, the check is
            // the container bottom minus one cell height. In that case onBottomReached fires once
            // less than a cell remains below the viewport.
            if (itemsCount > 0) {

                //Test if just the paging is visible
                if (itemsCount % columns == 0) {
                    //Test if user has scrolled to bottom
                    try {
                        // The footer may not exist yet. Any failure here is swallowed, so no
                        // callback is raised.
                        if (getHeight() + getScrollY() > viewPaging.getTop())
                            listeners.onBottomReached();
                    } catch (Exception ex) {
                    }
                } else {
                    //Test if we need to scroll even more in order to reach the bottom
                    if (container.getBottom() - mCellHeight - (getHeight() + getScrollY()) < 0)
                        listeners.onBottomReached();
                }
            }
        }
    }

    /**
     * Re-runs the bottom check at the current scroll position without the user scrolling. The
     * listener's onScrollChanged is also called, with equal old and new values.
     */
    public void testBottomScroll() {
        onScrollChanged(0, getScrollY(), 0, getScrollY());
    }

    /**
     * Collapses the footer to zero height instead of hiding it, so it keeps a position that the
     * bottom check can still read.
     */
    public void HidePaging() {
        if (hasPaging) {
            if (viewPaging != null) {
                viewPaging.getLayoutParams().height = 0;
                viewPaging.requestLayout();
            }
        }
    }

    /**
     * Records the down position for pull-to-refresh and leaves all scrolling to ScrollView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // While a refresh collapse is running the view is disabled, so touches go straight to
        // ScrollView.
        if (!isEnabled())
            return super.onTouchEvent(ev);

        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (hasPullToRefresh && allowPullToRefresh) {
                    pointerDownY = (int) ev.getY();
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Drives the pull-to-refresh header from raw touch events before ScrollView handles them. It
     * returns true only on the release that starts the collapse animation.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try {

            if (!isEnabled())
                return super.onInterceptTouchEvent(ev);

            // Y is taken relative to this view, so differences between events give the drag
            // distance.
            final int pointerY = (int) ev.getY();
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (hasPullToRefresh && allowPullToRefresh) {
                        // A pull can only start when the list is already scrolled to the top.
                        // Otherwise the start is marked -1 and the move branch ignores the
                        // gesture.
                        pointerDownYPullToRefresh = getScrollY() <= 0 ? pointerY : -1;
                    }
                    pointerDownY = pointerY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // This plain difference is overwritten by the pull-relative one whenever a
                    // pull is active.
                    pointerDiffY = pointerY - pointerDownY;
                    if (hasPullToRefresh && allowPullToRefresh && pointerDownYPullToRefresh > 0) {
                        pointerDiffY = pointerY - pointerDownYPullToRefresh;
                        // Once the header is open, moves back up still shrink it, even though the
                        // difference has turned negative.
                        if (paramsPullPullToRefresh.height > 0 || pointerDiffY > 0) {
                            // The header height is clamped to the range 0 to heightPullToRefresh.
                            // With a height of 150, a drag of 200 gives 150 and a drag of -30
                            // gives 0.
                            paramsPullPullToRefresh.height = pointerDiffY > heightPullToRefresh ? heightPullToRefresh : pointerDiffY > 0 ? pointerDiffY : 0;
                            viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);

                            // The labels swap only when the drag crosses the full height, and the
                            // flag stops setText being called on every move.
                            if (paramsPullPullToRefresh.height < heightPullToRefresh && !textIsPullPullToRefresh) {
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;
                            } else if (paramsPullPullToRefresh.height >= heightPullToRefresh && textIsPullPullToRefresh) {
                                viewPullToRefreshText.setText(RELEASE_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowUp);
                                textIsPullPullToRefresh = false;
                            }

                            // Returning false here skips ScrollView's own intercept logic, so the
                            // list does not scroll while the header is being pulled.
                            return false;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // The pull counts as a refresh only if the header reached full height.
                    // Anything shorter just collapses.
                    final boolean runRunnable = paramsPullPullToRefresh.height == heightPullToRefresh;
                    final int currentViewHeight = paramsPullPullToRefresh.height;
                    // A release with a closed header falls through to normal ScrollView handling.
                    if (currentViewHeight > 0) {
                        viewPullToRefresh.clearAnimation();
                        // Shrinks the header from its release height to 0 in step with the
                        // animation's progress.
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float i, Transformation t) {
                                try {
                                    paramsPullPullToRefresh.height = (int) (currentViewHeight * (1 - i));
                                    viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);
                                } catch (Exception ex) {
                                }
                            }
                        };
                        // The duration scales with how far the header was opened. Releasing at 75
                        // of 150 gives 250 ms, and a full pull gives 500 ms.
                        a.setDuration((int)(currentViewHeight / (float)heightPullToRefresh * 500));
                        a.setInterpolator(new DecelerateInterpolator(2));
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Touch handling is blocked for the whole collapse, and the
                                // refreshing text is shown only when a refresh will run.
                                setEnabled(false);
                                if (currentViewHeight == heightPullToRefresh) {
                                    viewPullToRefreshText.setText(REFRESHING_TEXT);
                                    viewPullToRefreshImage.setImageBitmap(null);
                                    textIsPullPullToRefresh = true;
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;
                                // After a successful refresh runnable the view stays disabled
                                // until something calls setEnabled(true). It is re-enabled here
                                // only when no refresh runs or the runnable throws.
                                if (runRunnable && runnablePullToRefresh != null) {
                                    try {
                                        runnablePullToRefresh.run();
                                    } catch (Exception ex) {
                                        ErrorHandler.PrintError(ex);
                                        setEnabled(true);
                                    }
                                } else
                                    setEnabled(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        viewPullToRefresh.startAnimation(a);
                        return true;
                    }
                    break;
            }
            // Any exception in this method is logged, and the event is then reported as not
            // intercepted.
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return false;
        }
    }

    /**
     * Turns the raw size fields into pixel sizes using the measured container width, or this
     * view's width if the container has not been measured yet. Height percentages use this view's
     * measured height.
     */
    private void validateAttributes() {
        try {
            int containerWidth = container.getMeasuredWidth();
            if (containerWidth == 0)
                containerWidth = getMeasuredWidth();
            int containerHeight = getMeasuredHeight();
            // Margin -10 on a 1080 px wide container gives 108 px.
            if (cellMargin <= -5)
                mCellMargin = (int) ((float) containerWidth * Math.abs(cellMargin) / 100);
            else
                mCellMargin = cellMargin;

            // With MATCH_PARENT, the width left after columns + 1 margins is split evenly. Three
            // columns with a margin of 10 on 1080 px give (1080 - 40) / 3 = 346.
            if (cellWidth <= -5)
                mCellWidth = (int) ((float) containerWidth * Math.abs(cellWidth) / 100);
            else if (cellWidth == LayoutParams.MATCH_PARENT)
                mCellWidth = (containerWidth - (columns + 1) * mCellMargin) / columns;
            else
                mCellWidth = cellWidth;

            if (cellHeight <= -5)
                mCellHeight = (int) ((float) containerHeight * Math.abs(cellHeight) / 100);
            else
                mCellHeight = cellHeight;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Resolves the container in order: the cached field, then an existing RelativeLayout first
     * child, and otherwise a new RelativeLayout.
     */
    private void getContainer() {
        try {
            if (container != null)
                return;

            if (getChildAt(0) instanceof RelativeLayout) {
                container = (RelativeLayout) getChildAt(0);
                return;
            }

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return;
        }

        // Any existing child that is not a RelativeLayout is removed, because a ScrollView takes
        // only one child.
        try {
            removeAllViews();
            container = new RelativeLayout(context);
            addView(container, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the header once: an outer holder at the top of the container with an inner,
     * zero-height view holding the arrow and the text. It then places every other child below the
     * holder.
     */
    private void addPullToRefresh() {
        try {
            getContainer();

            boolean isPullToRefreshAdded = false;
            // Children without a tag throw inside the inner try and are simply skipped, so only a
            // tagged header stops the build.
            for (int i = 0; i < container.getChildCount(); i++) {
                try {
                    if (container.getChildAt(i).getTag().toString().equals(PULL_TO_REFRESH_TAG)) {
                        isPullToRefreshAdded = true;
                        break;
                    }
                } catch (Exception ex) {
                }
            }
            if (isPullToRefreshAdded)
                return;

            viewPullToRefreshContainer = new LinearLayout(context);
            viewPullToRefreshContainer.setId(Views.GenerateViewId());
            viewPullToRefreshContainer.setTag(PULL_TO_REFRESH_TAG);
            viewPullToRefreshContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            viewPullToRefreshContainer.setOrientation(LinearLayout.VERTICAL);
            // The holder is inserted at index 0 and then brought to the front, so it is drawn
            // above the cells.
            container.addView(viewPullToRefreshContainer, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            viewPullToRefreshContainer.bringToFront();

            viewPullToRefresh = new LinearLayout(context);
            viewPullToRefresh.setId(Views.GenerateViewId());
            viewPullToRefresh.setTag(PULL_TO_REFRESH_TAG);
            ((LinearLayout)viewPullToRefresh).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            ((LinearLayout)viewPullToRefresh).setOrientation(LinearLayout.VERTICAL);

            viewPullToRefresh.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);
            // The inner view starts at height 0, so the header is hidden until a pull opens it.
            viewPullToRefreshContainer.addView(viewPullToRefresh, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            paramsPullPullToRefresh = (LinearLayout.LayoutParams) viewPullToRefresh.getLayoutParams();

            viewPullToRefreshImage = new AppCompatImageView(context) {
            };
            Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
            viewPullToRefreshImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((LinearLayout)viewPullToRefresh).addView(viewPullToRefreshImage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            viewPullToRefreshText = new TextView(context);
            viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
            viewPullToRefreshText.setTextColor(Color.BLACK);
            viewPullToRefreshText.setGravity(Gravity.CENTER);
            ((LinearLayout)viewPullToRefresh).addView(viewPullToRefreshText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // Cells added before the header existed are re-anchored below it.
            for (int i = 0; i < container.getChildCount(); i++) {
                try {
                    if (!container.getChildAt(i).equals(viewPullToRefreshContainer)) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(i).getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
                        container.getChildAt(i).setLayoutParams(params);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Creates the paging footer on first use, then moves it below the lowest cell on every call.
     */
    private void addPaging() {
        try {
            getContainer();

            boolean isPagingAdded = false;
            int pagingY = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                try {
                    View v = container.getChildAt(i);
                    if (v.getTag() != null && v.getTag().toString().equals(PAGING_TAG))
                        isPagingAdded = true;
                    else {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // pagingY is the largest topMargin + cell height over all non-footer
                        // children. With margin 10, height 100 and rows at 10, 120 and 230, it is
                        // 330.
                        pagingY = Math.max(pagingY, p.topMargin + mCellHeight);
                    }
                } catch (Exception ex) {
                }
            }

            // The footer is created only once. Later calls just reposition it and set its
            // visibility.
            if (!isPagingAdded) {
                //Add paging if this is the case
                viewPaging = new LinearLayout(context);
                viewPaging.setId(Views.GenerateViewId());
                viewPaging.setTag(PAGING_TAG);
                ((LinearLayout)viewPaging).setGravity(Gravity.CENTER);
                ((LinearLayout)viewPaging).setOrientation(LinearLayout.HORIZONTAL);
                viewPaging.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);
                container.addView(viewPaging, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                TextView pagingText = new TextView(context);
                pagingText.setText(PAGING_TEXT);
                pagingText.setTextColor(Color.BLACK);
                pagingText.setGravity(Gravity.CENTER);
                ((LinearLayout)viewPaging).addView(pagingText, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                ImageView pagingImage = new ImageView(context);
                pagingImage.setImageResource(R.drawable.menu_icon_refresh);
                ((LinearLayout)viewPaging).addView(pagingImage, new RelativeLayout.LayoutParams(Metrics.DIPS_30, Metrics.DIPS_30));
                pagingImage.clearAnimation();
                //start animation
                Animation animation = AnimationUtils.loadAnimation(context,R.anim.rotate);
                // The spinner rotates for as long as the footer exists.
                animation.setRepeatCount(Animation.INFINITE);
                pagingImage.startAnimation(animation);
            }

            RelativeLayout.LayoutParams pagingParams = (RelativeLayout.LayoutParams) viewPaging.getLayoutParams();
            pagingParams.topMargin = pagingY;
            if (!isPagingAdded) {
                pagingParams.addRule(RelativeLayout.BELOW, viewPullToRefresh.getId());
            }
            // The footer's visibility follows hasPaging, which is applied again on each call.
            viewPaging.setLayoutParams(pagingParams);
            viewPaging.bringToFront();

            //Toggle Paging
            viewPaging.setVisibility(hasPaging ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * The header is built first, so the intercept code finds its layout params when a pull begins.
     */
    public void enablePullToRefresh() {
        addPullToRefresh();
        hasPullToRefresh = true;
    }

    public void addElement(final View view) {
        addElement(view, false);
    }

    /**
     * haveMore marks a cell that is not the last of a batch. For those cells the footer update and
     * the bottom check are skipped, and onItemAdded is raised instead of onMultiItemsAdded.
     */
    public void addElement(final View view, final boolean haveMore) {
        try {
            // A null header means none has been built, or redrawElements just cleared it, so it is
            // built now.
            if (viewPullToRefresh == null)
                addPullToRefresh();

            // Placement is deferred to the message queue so measured sizes are available. Cells
            // are placed in the same order as the calls.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        validateAttributes();

                        // With 3 columns, successive cells go to columns 1, 2 and 3 of row 1, then
                        // wrap to column 1 of row 2.
                        currentColumn++;
                        if (currentColumn > columns) {
                            currentColumn = 1;
                            currentRow++;
                        }

                        // Cells are added with no layout params of their own. Their position comes
                        // only from the margins set just below.
                        container.addView(view);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // With margin 10 and width 346, column 3 starts at 10 + 2 * 356 = 722 px.
                        params.leftMargin = mCellMargin + (currentColumn - 1) * (mCellWidth + mCellMargin);
                        params.topMargin = mCellMargin + (currentRow - 1) * (mCellHeight + mCellMargin);
                        params.width = mCellWidth;
                        params.height = mCellHeight;
                        // Margins are measured from the bottom of the header holder, not from the
                        // top of the container.
                        params.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
                        view.setLayoutParams(params);
                        // The header is raised again so a newly added cell is not drawn over it.
                        viewPullToRefreshContainer.bringToFront();

                        //Add Paging
                        if (!haveMore)
                            addPaging();

                        //Listener
                        if (listeners != null) {
                            if (haveMore)
                                listeners.onItemAdded(container.indexOfChild(view));
                            else
                                listeners.onMultiItemsAdded();
                        }

                        // The bottom check runs after the batch ends, because a short list may
                        // already show its bottom.
                        if (!haveMore)
                            testBottomScroll();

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
     * Lays out every cell again from scratch, for example after the column count or cell sizes
     * change. Header and footer are dropped and rebuilt along the way.
     */
    public void redrawElements() {
        try {
            getContainer();
            ArrayList<View> views = new ArrayList<View>();

            // Only children that carry neither helper tag are kept as cells. Untagged children
            // count as an empty tag.
            for (int i = 0; i < container.getChildCount(); i++) {
                String tag = container.getChildAt(i).getTag() != null ? container.getChildAt(i).getTag().toString() : "";
                if (!tag.equals(PULL_TO_REFRESH_TAG) && !tag.equals(PAGING_TAG))
                    views.add(container.getChildAt(i));
            }

            // Clearing the header and footer references forces addElement to rebuild them, and the
            // counters restart the grid at row 1, column 0.
            container.removeAllViews();
            viewPullToRefresh = null;
            viewPaging = null;
            currentColumn = 0;
            currentRow = 1;

            // Only the last re-added cell triggers the footer update, the batch callback and the
            // bottom check.
            for (int i = 0; i < views.size(); i++) {
                addElement(views.get(i), i < views.size() - 1);
            }

            views.clear();
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // By default the contents survive detaching, so the view can be attached again intact.
        if (keep_contents)
            return;

        ForceDestroy();
    }

    /**
     * Drops every reference the table holds and removes all children. The instance is not meant to
     * be reused afterwards, because context is null from here on.
     */
    public void ForceDestroy() {
        try {
            listeners = null;
            runnablePullToRefresh = null;
            paramsPullPullToRefresh = null;
            runnablePaging = null;
            context = null;
            container = null;
            viewPullToRefreshContainer = null;
            viewPullToRefresh = null;
            viewPullToRefreshImage = null;
            viewPullToRefreshText = null;
            viewPaging = null;
            arrowDown = null;
            arrowUp = null;
            removeAllViews();
        } catch (Exception ex) {
        }
    }
}
