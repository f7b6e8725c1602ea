package com.galneno.controls;

import static android.view.MotionEvent.*;
import static com.galneno.controls.TextViewsTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.PagerAdapter;

import com.galneno.controls.views.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest {
    /**
     * JUnit makes a new instance for each test, so each gets a fresh activity and an empty list.
     */
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> got = new ArrayList<>();

    void show(View v) {
        act.setContentView(v);
        idle(0);
    }

    static MotionEvent ev(int action, int y) {
        // Only y varies; x stays at 10 and both times are 0.
        return MotionEvent.obtain(0, 0, action, 10, y, 0);
    }

    View box(int w, int h) {
        View v = new View(act);
        v.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        // Under an UNSPECIFIED height spec a plain View measures to its minimum height, so the
        // layout height alone would not give h.
        v.setMinimumHeight(h);
        return v;
    }

    @Test
    public void scrollViewMaxHeightCapsItsHeight() {
        // 100 lies below the 400 limit and 1000 above it, so both sides of the min are covered.
        for (int max : new int[]{100, 1000}) {
            nvkScrollView s = new nvkScrollView(act, at(R.attr.max_height, "" + max));
            s.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
            s.addView(box(300, 500));
            measure(s, 300, 400);
            // The cap lowers the measured height but leaves the layout height at 400.
            assertEquals(Math.min(max, 400), s.getMeasuredHeight());
            assertEquals(400, s.getLayoutParams().height);
            s.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // With no limit from the spec the 500px child bounds it: min(100, 500) = 100,
            // min(1000, 500) = 500.
            assertEquals(Math.min(max, 500), s.getMeasuredHeight());
        }
    }

    @Test
    public void scrollViewScrollsToChildAndReportsPulls() {
        FrameLayout parent = new FrameLayout(act) {
            // Records the call instead of passing it up.
            public void requestDisallowInterceptTouchEvent(boolean b) { got.add("parent " + b); }
        };
        nvkScrollView s = new nvkScrollView(act, at(R.attr.disallowParentsTouchEvents, "true"));
        parent.addView(s, new FrameLayout.LayoutParams(300, 400));
        LinearLayout inner = new LinearLayout(act);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.addView(box(300, 900));
        View deep = box(300, 50);
        inner.addView(deep);
        s.addView(inner);
        show(parent);
        s.setScrollViewListener(new nvkScrollView.nvkScrollListener() {
            public void onScrollChanged(nvkScrollView v, int l, int t, int ol, int ot) { got.add("scroll " + t); }
            public void onOverScroll(nvkScrollView v, int diff, int mode) { got.add("over " + diff + " " + mode); }
        });
        // A 50px drag from y 10 to 60; the disallow request reaches the parent before any pull is
        // reported.
        s.onInterceptTouchEvent(ev(ACTION_DOWN, 10));
        s.onInterceptTouchEvent(ev(ACTION_MOVE, 60));
        assertTrue(s.onInterceptTouchEvent(ev(ACTION_UP, 60)));
        s.scrollToDeepChild(deep, false);
        idle(0);
        // The deep child spans 900 to 950 in a 400px viewport, so its bottom aligns at scroll 950
        // - 400 = 550.
        assertEquals(Arrays.asList("parent true", "over 50 2", "over 50 1", "scroll 550"), got);
    }

    @Test
    public void horizontalScrollViewWrapsItsContentsInOverScrollSpace() {
        nvkHorizontalScrollView h = new nvkHorizontalScrollView(act);
        LinearLayout row = new LinearLayout(act);
        View[] v = {box(200, 50), box(200, 50), box(200, 50)};
        v[1].setTag("caller's tag");
        for (View c : v) row.addView(c);
        h.addView(row);
        show(h);
        // Wraps the row in a start dummy, a holder of the original views and an end dummy.
        h.CreateOverScrolledDummyViews();
        idle(1000);
        int w = h.getWidth();
        assertEquals(3, row.getChildCount());
        assertEquals(nvkHorizontalScrollView.startDummyTag, row.getChildAt(0).getTag());
        assertEquals(nvkHorizontalScrollView.endDummyTag, row.getChildAt(2).getTag());
        for (int i = 0; i < 3; i++) assertSame(v[i], ((ViewGroup) row.getChildAt(1)).getChildAt(i));
        assertEquals(w, row.getChildAt(0).getWidth());
        // Each dummy is as wide as the view, and the scroll starts at w so the real contents sit
        // at the left edge.
        assertEquals(w, h.getScrollX());
        // Releasing halfway into the start dummy must settle back at w.
        h.scrollTo(w / 2, 0);
        h.onTouchEvent(ev(ACTION_UP, 5));
        idle(1000);
        // Applies the scroller position after the clock has moved.
        h.computeScroll();
        assertEquals(w, h.getScrollX());
        h.dispatchTouch = true;
        show(new View(act));
        show(h);
        // No assertion: passes as long as this touch after reattaching does not throw.
        h.onInterceptTouchEvent(ev(ACTION_DOWN, 5));
    }

    @Test
    public void listAndGridViewsGrowToTheirContents() {
        // 20 rows are far taller than the 100px the list is given.
        String[] items = new String[20];
        Arrays.fill(items, "item");
        nvkListView l = new nvkListView(act, at());
        l.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        l.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, items));
        l.style = nvkListView.STYLE.FULL_HEIGHT;
        measure(l, 300, 100);
        assertTrue(l.getMeasuredHeight() > 400);
        // FULL_HEIGHT writes the measured height back into the layout params.
        assertEquals(l.getMeasuredHeight(), l.getLayoutParams().height);

        nvkGridView g = new nvkGridView(act, at(android.R.attr.numColumns, "3"));
        g.setLayoutParams(new ViewGroup.LayoutParams(300, 50));
        // 7 items in 3 columns make 3 rows: 3 + 3 + 1.
        g.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, Arrays.copyOf(items, 7)));
        g.style = nvkGridView.STYLE.WRAP_CONTENTS;
        g.extraHeight = 10;
        measure(g, 300, 50);
        assertTrue(g.getMeasuredHeight() > 100);
        // The layout height is the measured height plus extraHeight, 10.
        assertEquals(g.getMeasuredHeight() + 10, g.getLayoutParams().height);
        assertEquals(3, g.getRowCount());
    }

    @Test
    public void tableViewPlacesElementsInColumns() {
        nvkTableView t = new nvkTableView(act, at(R.attr.cellHeight, "50px", R.attr.cellMargin, "10px", R.attr.columns, "2"));
        show(t);
        View[] cells = {new View(act), new View(act), new View(act)};
        for (int i = 0; i < 3; i++) t.addElement(cells[i], i < 2);
        idle(0);
        // Three 10px margins across two columns; cell 1 starts after margin, cell and margin, and
        // row 2 at 10 + 50 + 10 = 70.
        int w = (t.getWidth() - 30) / 2;
        int[] left = {10, 20 + w, 10}, top = {10, 10, 70};
        for (int i = 0; i < 3; i++) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) cells[i].getLayoutParams();
            assertEquals(left[i] + " " + top[i] + " " + w + " 50", p.leftMargin + " " + p.topMargin + " " + p.width + " " + p.height);
        }
    }

    @Test
    public void tableViewPullToRefresh() {
        nvkTableView t = new nvkTableView(act, at(R.attr.hasPullToRefresh, "true"));
        show(t);
        t.addElement(new View(act));
        idle(0);
        t.runnablePullToRefresh = () -> got.add("refresh");
        // A 100px pull is too short and a 300px pull refreshes, so exactly one "refresh" is
        // expected.
        for (int pull : new int[]{100, 300}) {
            // Re-enabled before each pull in case the previous one left the view disabled.
            t.setEnabled(true);
            t.onInterceptTouchEvent(ev(ACTION_DOWN, 5));
            assertFalse(t.onInterceptTouchEvent(ev(ACTION_MOVE, pull)));
            t.onInterceptTouchEvent(ev(ACTION_UP, pull));
            idle(1000);
        }
        assertEquals(Arrays.asList("refresh"), got);
        t.runnablePullToRefresh = null;
        // Without a refresh runnable a full pull must leave the view enabled.
        t.setEnabled(true);
        t.onInterceptTouchEvent(ev(ACTION_DOWN, 5));
        t.onInterceptTouchEvent(ev(ACTION_MOVE, 300));
        t.onInterceptTouchEvent(ev(ACTION_UP, 300));
        idle(1000);
        assertTrue(t.isEnabled());
    }

    @Test
    public void tableViewReportsBottomWithPercentCellHeight() {
        // -50 is the percent cell height named by this test.
        nvkTableView t = new nvkTableView(act, at(R.attr.cellHeight, "-50", R.attr.columns, "2"));
        show(t);
        for (int i = 0; i < 5; i++) t.addElement(new View(act), i < 4);
        idle(0);
        t.listeners = new nvkTableView.Listeners() {
            public void onScrollChanged(nvkTableView v, int x, int y, int ox, int oy) { }
            public void onItemAdded(int index) { }
            public void onBottomReached() { got.add("bottom"); }
            public void onPullToRefresh() { }
            public void onMultiItemsAdded() { }
            public void onLayoutReady() { }
        };
        // Scrolling far past the end must report the bottom once.
        t.scrollTo(0, 10000);
        assertEquals(Arrays.asList("bottom"), got);
    }

    @Test
    public void swipeViewOpensItsBackViewsOnFling() {
        SwipeView s = new SwipeView(act, at());
        // -1 is MATCH_PARENT; back_right is placed at the right edge.
        int[] ids = {R.id.back_left, R.id.back_right, R.id.front}, widths = {80, 60, -1};
        for (int i = 0; i < 3; i++) {
            View v = new View(act);
            v.setId(ids[i]);
            s.addView(v, new FrameLayout.LayoutParams(widths[i], 100, i == 1 ? Gravity.RIGHT : Gravity.LEFT));
        }
        show(s);
        View front = s.findViewById(R.id.front);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) front.getLayoutParams();
        // Each row holds the fling distance and the expected left and right margins of the front
        // view: open left, close, open right, close, open left.
        int[][] flings = {{200, 80, 0}, {-200, 0, 0}, {-200, 0, 60}, {200, 0, 0}, {200, 80, 0}};
        for (int[] f : flings) {
            long t = SystemClock.uptimeMillis();
            // (3 - i) % 3 gives DOWN, MOVE, UP; x moves from 150 by half the distance, then the
            // whole, 20 ms apart.
            for (int i = 0; i < 3; i++) s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, (3 - i) % 3, 150 + f[0] * i / 2, 50, 0));
            idle(600);
            assertEquals(f[1] + " " + f[2], p.leftMargin + " " + p.rightMargin);
        }
        // After layout the front view sits at the 80px left margin.
        assertEquals(80, front.getLeft());
    }

    @Test
    public void viewPagerPagesWithSlowerScroll() {
        nvkViewPager pager = new nvkViewPager(act, at());
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(ViewGroup c, int i) {
                TextView t = new TextView(act);
                c.addView(t);
                return t;
            }
            public void destroyItem(ViewGroup c, int i, Object o) { c.removeView((View) o); }
        });
        show(pager);
        int w = pager.getWidth();
        pager.setCurrentItem(1, false);
        idle(0);
        // Without animation one page is scrolled by exactly the pager width.
        assertEquals(w, pager.getScrollX());
        // A factor of 20 keeps the scroll short of page 2 after 1 s; after 20 s more it arrives.
        pager.SetScrollFactor(20);
        pager.setCurrentItem(2, true);
        idle(1000);
        pager.computeScroll();
        assertTrue(pager.getScrollX() < 2 * w);
        idle(20000);
        pager.computeScroll();
        assertEquals(2 * w, pager.getScrollX());
    }

    @Test
    public void scrollTabMovesItsIndicatorToTheCurrentTab() {
        nvkScrollTab tabs = new nvkScrollTab(act, at());
        for (String s : new String[]{"One", "Two", "Three"}) tabs.AddView(s);
        tabs.SetItemOnClickListener(2, v -> got.add("third"));
        show(tabs);
        tabs.SetCurrentTab(1);
        idle(1000);
        TextView two = (TextView) tabs.GetItemView(1);
        assertEquals(tabs.selectedColor, two.getCurrentTextColor());
        assertEquals(tabs.unselectedColor, ((TextView) tabs.GetItemView(0)).getCurrentTextColor());
        // The indicator is the second child of the strip and must match the selected tab's left
        // and width.
        View indicator = ((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
        assertEquals(two.getLeft() + " " + two.getWidth(), indicator.getLeft() + " " + indicator.getWidth());
        tabs.GetItemView(2).performClick();
        assertEquals(Arrays.asList("third"), got);
        // 20 more tabs make the strip wider than the view so it can scroll.
        for (int i = 0; i < 20; i++) tabs.AddView("Tab " + i);
        idle(0);
        tabs.scrollTo(10000, 0);
        assertTrue(tabs.getScrollX() > 0);
        tabs.SetCurrentTab(0);
        idle(1000);
        tabs.computeScroll();
        assertEquals(0, tabs.getScrollX());
    }
}
