/*
 * An AppCompatButton subclass that keeps text styling state in its protected fields: font, outline
 * stroke, auto-size bounds, marquee, strikethrough and square box shape. It hands initialization
 * and most setters to the shared TextViewUtils helpers, passing itself. The size, text and measure
 * callbacks call TextViewUtils.FitText while auto-size is on and in_fit_process is false. Drawing
 * can render the text as an outline pass followed by a fill pass, and can add a diagonal
 * strikethrough line. While marquee is on, focus callbacks are swallowed.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkButton extends AppCompatButton implements CommonViewInterface {

    public static final Class super_class = AppCompatButton.class;

    protected Typeface font = null;
    /**
     * Opaque black in ARGB, used only when stroke_width is above zero, so the default width of 0
     * turns the outline pass off.
     */
    protected int stroke_color = 0xff000000;
    protected float stroke_width = 0;

    /**
     * Default auto-size bounds; SetAutoSize passes its bounds to TextViewUtils and does not assign
     * these fields here.
     */
    protected float min_text_size = 8;
    protected float max_text_size = 25;
    protected float font_size = 0;
    protected float font_size_multiplier = 1.0f;
    protected float marquee_speed = 30;

    protected boolean is_auto_size = false;
    protected boolean is_marquee = false;
    protected boolean is_box = false;
    protected boolean is_strikethrough = false;
    protected boolean lined_strikethrough = false;
    /**
     * Checked by onSizeChanged, onTextChanged and onMeasure, which skip fitting while it is true,
     * so a fit that changes size or text does not start a nested fit.
     */
    protected boolean in_fit_process = false;
    protected boolean html_auto_links = false;
    /**
     * True only during the outline pass in onDraw, where it makes the invalidate override drop
     * redraw requests.
     */
    protected boolean in_stroke_draw = false;

    protected int strikethrough_color = Color.GRAY;


    /**
     * Unlike the other constructors this one never calls Initialize, so no XML attributes are
     * applied and every field keeps its default.
     */
    public nvkButton(Context context) {
        super(context);
    }

    public nvkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context, attrs);
    }

    public nvkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Initialize(context, attrs);
    }

    private void Initialize(Context context, AttributeSet attrs)
    {
        TextViewUtils.Initialize(this, context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // When a fit runs, the superclass size handler is skipped; it runs only when no fit is
        // started.
        if (is_auto_size && !in_fit_process) {
            TextViewUtils.FitText(this, getText().toString());
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Empty text never triggers a fit and goes to the superclass handler, as does any change
        // made during a fit.
        if (text.length() > 0 && is_auto_size && !in_fit_process) {
            TextViewUtils.FitText(this, text.toString());
        } else {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured first so that getMeasuredWidth and getMeasuredHeight hold the superclass result
        // before fitting and squaring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (is_auto_size && !in_fit_process) {
            FitText(getText().toString());
        }

        // Box mode: make the button square using the larger dimension
        if (is_box) {
            // For example, a measured size of 120 by 80 gives max 120, and both sides become 120.
            int max = Math.max(getMeasuredWidth(), getMeasuredHeight());
            if (getMeasuredWidth() != getMeasuredHeight()) {
                setMeasuredDimension(max, max);
                Views.SetDimensions(this, max, max);
            }
        }
    }



    public void SetHtmlText(String html)
    {
        TextViewUtils.SetHtmlText(this, html);
    }

    public void SetStrikethrough(boolean strikethrough)
    {
        TextViewUtils.SetStrikethrough(this, strikethrough);
    }

    public void SetStrikethrough(boolean strikethrough, int strikethrough_color)
    {
        TextViewUtils.SetStrikethrough(this, strikethrough, strikethrough_color);
    }


    public void SetFontSize(float sp) {
        TextViewUtils.SetFontSize(this, sp);
    }

    public void SetFontSize(Metrics.TextSize size)
    {
        TextViewUtils.SetFontSize(this, size);
    }

    public void SetMarquee(boolean onoff) {
        TextViewUtils.SetMarquee(this, onoff);
    }

    public void SetMarqueeSpeed(float speed)
    {
        marquee_speed = speed;
        TextViewUtils.SetMarqueeSpeed(this, marquee_speed);
    }

    private void FitText(String text) {
        TextViewUtils.FitText(this, text);
    }


    public void SetAutoSize(float min, float max)
    {
        // Reuses the current font_size_multiplier, which starts at 1.0.
        TextViewUtils.SetAutoSize(this, min, max, font_size_multiplier);
    }

    public void SetAutoSize(float min, float max, float multiplier)
    {
        TextViewUtils.SetAutoSize(this, min, max, multiplier);
    }

    public void SetAutoSizeOff()
    {
        TextViewUtils.SetAutoSizeOff(this);
    }

    public void SetFont(String font_file_name)
    {
        TextViewUtils.SetFont(this, font_file_name);
    }

    public Typeface GetFont()
    {
        return font;
    }

    public void SetStroke(int color, float stroke_width)
    {
        // Only assigns the fields and requests no redraw, so the new outline shows on the next
        // draw.
        this.stroke_color = color;
        this.stroke_width = stroke_width;
    }

    public int GetStrokeColor()
    {
        return stroke_color;
    }

    public float GetStrokeWidth()
    {
        return stroke_width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = getPaint();
        // Draw the outline in the stroke color, then the filled text over it
        if (stroke_width > 0)
         {
             int color_old = getTextColors().getDefaultColor();
             // setTextColor would normally request a redraw; this flag makes the invalidate
             // override ignore that request.
             in_stroke_draw = true;
             setTextColor(stroke_color);
             p.setStrokeWidth(stroke_width);
             p.setStyle(Paint.Style.STROKE);
             super.onDraw(canvas);

             setTextColor(color_old);
             in_stroke_draw = false;
             // Reset to width 0 and FILL so that the final super.onDraw below draws solid text.
             p.setStrokeWidth(0);
             p.setStyle(Paint.Style.FILL);
             super.onDraw(canvas);
         }

        if (is_strikethrough && lined_strikethrough)
        {
            p.setColor(strikethrough_color);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(2);
            // The line runs from lower left to upper right. With width 200, height 60 and padding
            // 10 on every side, it goes from (10, 40) to (180, 10).
            canvas.drawLine(getPaddingLeft(),
                    getHeight() - getPaddingTop() - getPaddingBottom(),
                    getWidth() - getPaddingLeft() - getPaddingRight(),
                    getPaddingTop(),
                    p);
        }


        // Runs on every draw, after any outline pass and strikethrough line, so the text lies on
        // top of the line.
        super.onDraw(canvas);
    }

    // The color swaps of the stroke pass must not schedule another draw
    @Override
    public void invalidate() {
        if (!in_stroke_draw) super.invalidate();
    }

    public void setAutoHtmlLinks(boolean on)
    {
        TextViewUtils.SetAutoHtmlLinks(this, on);
    }

    @Override
    public void ForceDestroy() {

    }

    // Marquee text keeps scrolling only if focus changes are ignored
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Returning before the superclass call skips TextView's focus handling entirely while
        // marquee is on.
        if (is_marquee) return;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The empty branch makes window focus changes do nothing while marquee is on.
        if (is_marquee)
        {

        }
        else
            super.onWindowFocusChanged(hasFocus);
    }

    public boolean isAutoSized() { return is_auto_size; }
}
