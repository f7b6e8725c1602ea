package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galneno.controls.activities.ActionBarActivity;
import com.galneno.controls.activities.Activity;
import com.galneno.controls.activities.AppCompatActivity;
import com.galneno.controls.activities.FragmentActivity;
import com.galneno.controls.objects.DialogFragment;
import com.galneno.controls.objects.Fragment;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Keyboard;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.views.nvkScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Runs the tasks queued on the main looper so posted work is done before asserting.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // The activity as an app declares it: AppCompat theme, handles its own rotation.
    static <T extends android.app.Activity> ActivityController<T> declared(Class<T> c) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.name = c.getName();
        info.packageName = app.getPackageName();
        info.theme = R.style.AppTheme;
        // With these flags a rotation reaches onConfigurationChanged instead of recreating, which
        // is why the same instance is expected after the change.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return Robolectric.buildActivity(c);
    }

    @Test public void baseActivitiesTrackCurrentActivityAndScreenMetrics() {
        for (Class<? extends android.app.Activity> c : List.of(Activity.class, AppCompatActivity.class, ActionBarActivity.class, FragmentActivity.class)) {
            // Set on every pass because the previous class left the device in landscape.
            RuntimeEnvironment.setQualifiers("w400dp-h700dp-port");
            ActivityController<? extends android.app.Activity> ac = declared(c);
            // Cleared so the 400 reading shows that this activity set it.
            Metrics.screenWidthDp = 0;
            android.app.Activity a = ac.setup().get();
            assertSame(a, Application.current_activity);
            assertEquals(c.getName(), 400, Metrics.screenWidthDp);
            RuntimeEnvironment.setQualifiers("w700dp-h400dp-land");
            ac.configurationChange();
            // Lets any work posted by the configuration change run before the metrics are read.
            idle();
            assertSame(c.getName(), a, ac.get());
            assertEquals(c.getName(), 700, Metrics.screenWidthDp);
            assertFalse(Metrics.isPortrait);
        }
    }

    @Test public void keyboardShowsAndHides() {
        Robolectric.buildActivity(Activity.class).setup();
        InputMethodManager imm = (InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Keyboard.ShowKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        Keyboard.HideKeyboard();
        // Moves the paused main looper's clock forward so delayed work from HideKeyboard has run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * The fragment tests read child 0 of this layout back as the nvkScrollView.
     */
    static View content(Context c) {
        nvkScrollView s = new nvkScrollView(c);
        s.addView(new TextView(c));
        FrameLayout f = new FrameLayout(c);
        f.addView(s);
        return f;
    }

    public static class Page extends Fragment {
        Bundle args;
        boolean stored;
        /**
         * Records what the base class hands over, so the test can check that the arguments arrive.
         */
        @Override public void SetInitialArguments(Bundle b) { args = b; }
        @Override public void StoreAndDestroy() { stored = true; }
        @Override public View onCreateView(LayoutInflater i, ViewGroup g, Bundle s) { super.onCreateView(i, g, s); return content(getContext()); }
    }

    public static class Box extends DialogFragment {
        Bundle args;
        boolean stored;
        @Override public void SetInitialArguments(Bundle b) { args = b; }
        @Override public void StoreAndDestroy() { stored = true; }
        @Override public View onCreateView(LayoutInflater i, ViewGroup g, Bundle s) { super.onCreateView(i, g, s); return content(getContext()); }
    }

    static <F extends androidx.fragment.app.Fragment> F withId(F f, String id) {
        Bundle b = new Bundle();
        b.putString("id", id);
        f.setArguments(b);
        return f;
    }

    @Test public void fragmentTakesArgumentsBackstackAndFinishesViews() {
        FragmentActivity a = declared(FragmentActivity.class).setup().get();
        FrameLayout sub = new FrameLayout(a);
        sub.setId(R.id.subfragment_container);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(sub);
        FragmentManager fm = a.getSupportFragmentManager();
        Page p = withId(new Page(), "7"), q = new Page();
        // commitNow creates the views at once, so p.args and p.getView() are ready below.
        fm.beginTransaction().add(android.R.id.content, p).add(R.id.subfragment_container, q).commitNow();
        assertEquals("7", p.args.getString("id"));

        p.SetBackstack("main", "Home", "home/7", true);
        // With true, the link becomes the unique tag; with false, the tag stays null.
        assertEquals("home/7", p.UNIQUE_TAG);
        assertEquals("home/7", p.back_stack_item.link);
        assertTrue(p.back_stack_item.isValid());
        q.SetBackstack("main", "Sub", "sub", false);
        assertNull(q.UNIQUE_TAG);

        nvkScrollView s = (nvkScrollView) ((ViewGroup) p.getView()).getChildAt(0);
        // OnFinish empties the scroll view that onCreateView returned.
        p.OnFinish();
        assertEquals(0, s.getChildCount());
        fm.beginTransaction().remove(p).commitNow();
        // Removal is what reaches StoreAndDestroy.
        assertTrue(p.stored);
    }

    @Test public void dialogFragmentShowsWithArgumentsAndFinishesViews() {
        FragmentActivity a = declared(FragmentActivity.class).setup().get();
        Box b = withId(new Box(), "9");
        b.show(a.getSupportFragmentManager(), "box");
        // show() commits asynchronously; both calls are needed before the dialog and its view
        // exist.
        a.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertEquals("9", b.args.getString("id"));
        assertTrue(b.getDialog().isShowing());
        nvkScrollView s = (nvkScrollView) ((ViewGroup) b.getView()).getChildAt(0);
        b.OnFinish();
        assertEquals(0, s.getChildCount());
        b.dismissAllowingStateLoss();
        // Runs the dismissal so the destroy path reaches StoreAndDestroy.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(b.stored);
    }
}
