package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Media;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewHelpersTest {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final LinearLayout layout = new LinearLayout(activity);
    { activity.setContentView(layout); }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void metricsAfterInitFollowTheScreen() {
        // The metrics are static and only follow the screen after Initialize.
        Metrics.Initialize();
        assertEquals(200, Metrics.DIPS_100);
        // 96 px is 48 dp at density 2.
        assertEquals(96, Metrics.CLICK_SIZE);
        assertEquals(720, Metrics.screenWidth);
        assertEquals(1280, Metrics.screenHeight);
        assertTrue(Metrics.isPortrait);
        assertEquals(2f, Metrics.screenDensityPrc, 0);
        assertEquals(20f, Metrics.ConvertXMLDimension("10dp"), 0);
        // sp scales like dp here because the font scale is 1, while px stays as given.
        assertEquals(20f, Metrics.ConvertXMLDimension("10sp"), 0);
        assertEquals(7f, Metrics.ConvertXMLDimension("7px"), 0);
        assertTrue(Metrics.TEXT_SIZE_TINY < Metrics.TEXT_SIZE_SMALL && Metrics.TEXT_SIZE_SMALL < Metrics.TEXT_SIZE_MEDIUM
                && Metrics.TEXT_SIZE_MEDIUM < Metrics.TEXT_SIZE_LARGE && Metrics.TEXT_SIZE_LARGE < Metrics.TEXT_SIZE_BIG);
        assertArrayEquals(new int[]{720, 1280}, Metrics.GetFullScreenSize());
    }

    @Test
    public void viewsSizeMarginsAndVisibility() {
        TextView view = new TextView(activity);
        layout.addView(view, Views.newLayoutParams_Wrap_Wrap());
        Views.SetDimensions(view, 30, 40);
        Views.setMargin(view, 1, 2, 3, 4);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The margins are given in the order left, top, right, bottom.
        assertEquals(Arrays.asList(30, 40, 1, 2, 3, 4), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        Views.Hide(view);
        assertEquals(View.GONE, view.getVisibility());
        Views.Invisible(view);
        assertEquals(View.INVISIBLE, view.getVisibility());
        Views.Show(view);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void viewsFindTagsEqualWidthsAndDisableEditText() {
        TextView narrow = new TextView(activity), wide = new TextView(activity);
        narrow.setText("a");
        wide.setText("a much wider text");
        wide.setTag("t");
        layout.setTag("p");
        layout.addView(narrow, Views.newLayoutParams_Wrap_Wrap());
        layout.addView(wide, Views.newLayoutParams_Wrap_Wrap());
        assertEquals(Arrays.asList(wide), Views.FindViewsWithTag(layout, "t"));
        assertSame(wide, Views.FindChildWithTag(layout, "t"));
        assertSame(layout, Views.FindParentWithTag(wide, "p"));
        assertNull(Views.FindParentWithTag(wide, "none"));
        Views.MakeEqualWidth(new View[]{narrow, wide});
        // Every view gets the widest measured width, so the narrow one ends up wider than its own
        // measure.
        assertEquals(wide.getMeasuredWidth(), narrow.getLayoutParams().width);
        assertEquals(wide.getMeasuredWidth(), wide.getLayoutParams().width);
        assertTrue(narrow.getLayoutParams().width > narrow.getMeasuredWidth());
        LinearLayout box = new LinearLayout(activity);
        box.addView(new View(activity), Views.newLayoutParams(30, 40));
        // Measure_WrapWrap returns the view it measured, sized to its 30 x 40 child.
        assertEquals(Arrays.asList(30, 40), Arrays.asList(Views.Measure_WrapWrap(box).getMeasuredWidth(), box.getMeasuredHeight()));

        EditText text = new EditText(activity);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setTextColor(Color.BLUE);
        Views.DisableEditText(text, Color.GRAY);
        assertFalse(text.isEnabled());
        assertEquals(Color.GRAY, text.getCurrentTextColor());
        // Enabling restores the input type and text colour that were in place before
        // DisableEditText.
        Views.EnableEditText(text);
        assertTrue(text.isEnabled());
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        assertEquals(Color.BLUE, text.getCurrentTextColor());
    }

    @Test
    public void clickEffectsHighlightThenRestore() {
        View view = new View(activity);
        ImageView image = new ImageView(activity);
        layout.addView(view);
        layout.addView(image);
        view.setBackgroundColor(Color.RED);
        Media.visualizeClickEvent(view);
        assertEquals(0x550092f4, color(view));
        // The highlight lasts only until the next looper pass.
        idle(0);
        assertEquals(Color.RED, color(view));
        Media.ClickEffect(view);
        assertEquals(0x77CCCCCC, color(view));
        // A second ClickEffect while the highlight shows still has to restore the red, not keep
        // the highlight colour as the original.
        Media.ClickEffect(view);
        idle(100);
        assertEquals(Color.RED, color(view));
        // On an image the effect is a colour filter, not a background, and it is cleared within
        // 100 ms.
        Media.ClickEffect(image);
        assertNotNull(image.getColorFilter());
        idle(100);
        assertNull(image.getColorFilter());
        Media.ImageClickEffect(image);
        assertNotNull(image.getColorFilter());
        idle(0);
        assertNull(image.getColorFilter());
    }

    @Test
    public void animationsEndInTheirEndState() {
        View view = new View(activity);
        layout.addView(view, Views.newLayoutParams(10, 10));
        boolean[] done = new boolean[2];
        // With the last argument true the faded view ends up GONE.
        Animations.FadeOut(view, 300, () -> done[0] = true, true);
        // 500 ms of looper time is past the 300 ms duration, so the animation has ended.
        idle(500);
        assertTrue(done[0]);
        assertEquals(View.GONE, view.getVisibility());

        Views.Show(view);
        Animations.AnimateHeight(view, 10, 50, 300, () -> done[1] = true);
        idle(500);
        assertTrue(done[1]);
        assertEquals(50, view.getLayoutParams().height);

        LinearLayout box = new LinearLayout(activity);
        box.addView(new View(activity), Views.newLayoutParams(30, 40));
        layout.addView(box, Views.newLayoutParams(10, 10));
        // Lets the box be laid out before its wrap size is needed.
        idle(0);
        Animations.AnimateHeight(box, 10, ViewGroup.LayoutParams.WRAP_CONTENT, 300);
        idle(500);
        Animations.AnimateWidth(box, 10, ViewGroup.LayoutParams.WRAP_CONTENT, 300);
        idle(500);
        // A WRAP_CONTENT target ends as the child's pixel size, 30 x 40, not as -2.
        assertEquals(Arrays.asList(30, 40), Arrays.asList(box.getLayoutParams().width, box.getLayoutParams().height));
        Animations.AnimateHeight(box, 10, ViewGroup.LayoutParams.MATCH_PARENT, 300);
        idle(500);
        Animations.AnimateWidth(box, 10, ViewGroup.LayoutParams.MATCH_PARENT, 300);
        idle(500);
        // A MATCH_PARENT target ends as the parent's measured size in pixels.
        assertEquals(Arrays.asList(layout.getWidth(), layout.getHeight()), Arrays.asList(box.getLayoutParams().width, box.getLayoutParams().height));
        Animations.ChangeColor(view, Color.BLACK, Color.GREEN, 300);
        idle(500);
        assertEquals(Color.GREEN, color(view));
    }
}
