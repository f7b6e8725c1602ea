package com.galneno.controls;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.*;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.*;
import android.widget.TextView;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.views.*;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics draws real pixels, which count() relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewsTest {
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes pairs of attribute id and string value. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    static AttributeSet at(Object... p) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        for (int i = 0; i < p.length; i += 2) b.addAttribute((Integer) p[i], (String) p[i + 1]);
        return b.build();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void measure(View v, int w, int h) {
        v.measure(makeMeasureSpec(w, EXACTLY), makeMeasureSpec(h, EXACTLY));
    }

    /**
     * ARGB_8888 keeps the exact colour values, so getPixel can be compared with ==.
     */
    static Bitmap draw(View v, int w, int h) {
        v.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        measure(v, w, h);
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Counts only exact matches, so blended edge pixels don't count. A 200 x 100 view means 20000
     * pixels are checked.
     */
    static int count(View v, int w, int h, int color) {
        Bitmap b = draw(v, w, h);
        int n = 0;
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    static boolean struck(TextView t) {
        return (t.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    static boolean square(View v) {
        // -2 is WRAP_CONTENT, so the measured size comes from the content, at most 500 px each
        // way.
        v.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        v.measure(makeMeasureSpec(500, AT_MOST), makeMeasureSpec(500, AT_MOST));
        return v.getMeasuredWidth() == v.getMeasuredHeight();
    }

    @Test
    public void textViewAttributesTakeEffect() {
        // A negative font_size picks a preset: -7 gives TEXT_SIZE_LARGE, -3 SMALL and -9 BIG,
        // while a positive value is taken as a size.
        nvkTextView t = new nvkTextView(act, at(R.attr.font_size, "-7", R.attr.stroke_width, "6px", R.attr.stroke_color, "#ffff0000",
                android.R.attr.textColor, "#ff0000ff", android.R.attr.text, "WW"));
        // Guards against both sides being an unset 0.
        assertTrue(Metrics.TEXT_SIZE_LARGE > 0);
        assertEquals(Metrics.TEXT_SIZE_LARGE, t.getTextSize(), 0.01);
        // Red comes from the stroke and blue from the fill, so both have to be drawn.
        assertTrue(count(t, 200, 100, Color.RED) > 0);
        assertTrue(count(t, 200, 100, Color.BLUE) > 0);
        draw(t, 200, 100);
        // Drawing the stroke must not invalidate the view again, or it would redraw without end.
        assertFalse(t.isDirty());
        assertTrue(struck(new nvkTextView(act, at(R.attr.is_strikethrough, "true"))));
        // With lined_strikethrough the line is drawn in its own colour instead of through the
        // paint flag, hence the green pixels and no flag.
        t = new nvkTextView(act, at(R.attr.is_strikethrough, "true", R.attr.lined_strikethrough, "true", R.attr.strikethrough_color, "#ff00ff00"));
        assertFalse(struck(t));
        assertTrue(count(t, 100, 40, Color.GREEN) > 50);
    }

    @Test
    public void textViewMarqueeBoxAutoSizeAndLinks() {
        nvkTextView t = new nvkTextView(act, at(R.attr.is_marquee, "true"));
        assertEquals(TextUtils.TruncateAt.MARQUEE, t.getEllipsize());
        // A marquee only scrolls when the view is selected and single-line.
        assertTrue(t.isSelected() && t.getMaxLines() == 1);
        assertTrue(square(new nvkTextView(act, at(R.attr.is_box, "true", android.R.attr.text, "long text here"))));

        String text = "a text far too long for one hundred pixels";
        t = new nvkTextView(act, at(R.attr.is_auto_size, "true", R.attr.min_text_size, "4", R.attr.max_text_size, "40"));
        t.setText(text);
        draw(t, 100, 50);
        // The shrunk size has to fit the text within the 100 px drawn width.
        assertTrue(t.getTextSize() < 40 && t.getPaint().measureText(text) <= 100);
        t = new nvkTextView(act, at(R.attr.is_auto_size, "true", R.attr.min_text_size, "4", R.attr.max_text_size, "40"));
        // MATCH_PARENT with no layout pass: the text has to fit the screen width instead.
        t.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        t.setText(text + " " + text);
        assertTrue(t.getTextSize() < 40 && t.getPaint().measureText(text + " " + text) <= Metrics.screenWidth);

        t = new nvkTextView(act, at(R.attr.html_auto_links, "true", android.R.attr.text, "see https://example.com now"));
        assertEquals(1, t.getUrls().length);
        assertTrue(t.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void buttonAttributesTakeEffect() {
        nvkButton b = new nvkButton(act, at(R.attr.font_size, "-3", R.attr.is_strikethrough, "true",
                R.attr.stroke_width, "6px", R.attr.stroke_color, "#ffff0000", android.R.attr.text, "WW"));
        assertEquals(Metrics.TEXT_SIZE_SMALL, b.getTextSize(), 0.01);
        assertTrue(struck(b));
        assertTrue(count(b, 200, 100, Color.RED) > 0);
        draw(b, 200, 100);
        assertFalse(b.isDirty());
        assertEquals(TextUtils.TruncateAt.MARQUEE, new nvkButton(act, at(R.attr.is_marquee, "true")).getEllipsize());
        assertTrue(square(new nvkButton(act, at(R.attr.is_box, "true", android.R.attr.text, "long button text"))));
    }

    @Test
    public void textViewUtilsChangeStyleAtRunTime() {
        nvkTextView t = new nvkTextView(act, at(R.attr.is_strikethrough, "true"));
        TextViewUtils.SetStrikethrough(t, false);
        assertFalse(struck(t));
        TextViewUtils.SetStrikethrough(t, true, Color.GREEN);
        assertFalse(struck(t));
        assertTrue(count(t, 100, 40, Color.GREEN) > 50);
        TextViewUtils.SetFontSize(t, -9);
        assertEquals(Metrics.TEXT_SIZE_BIG, t.getTextSize(), 0.01);
        TextViewUtils.SetFontSize(t, Metrics.TextSize.TINY);
        assertEquals(Metrics.TEXT_SIZE_TINY, t.getTextSize(), 0.01);
        TextViewUtils.SetFontSize(t, 33);
        assertEquals(33, t.getTextSize(), 0.01);
    }

    @Test
    public void autoSizeGroupTakesTheSmallestSize() {
        nvkTextView a = new nvkTextView(act, at());
        nvkButton b = new nvkButton(act, at());
        // Unit 0 is pixels, so the sizes are exactly 30 and 12.
        a.setTextSize(0, 30);
        b.setTextSize(0, 12);
        TextViewUtils.AutoSizeGroup(new TextView[]{a, b});
        // The group is resized after a delay, which 150 ms of looper time covers.
        idle(150);
        assertEquals(12, a.getTextSize(), 0.01);
        assertEquals(12, b.getTextSize(), 0.01);
        assertTrue(a.isAutoSized() && b.isAutoSized());
    }

    @Test
    public void discountRibbonHasItsBackground() {
        nvkDiscountRibbonTextView r = new nvkDiscountRibbonTextView(act, at(android.R.attr.text, "-20%"));
        // The ribbon's background is drawn in this exact colour.
        assertTrue(count(r, 80, 40, 0xFFE53935) > 0);
    }
}
