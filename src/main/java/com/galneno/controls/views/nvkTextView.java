/*
 * Text view that adds optional outline drawing, a diagonal strikethrough line, a square box shape
 * and auto-sizing to AppCompatTextView, and hands most setters to TextViewUtils, which receives
 * the view itself. The size, text and measure callbacks run TextViewUtils.FitText while
 * is_auto_size is set and in_fit_process is false. onDraw may paint the text once as an outline
 * and once as a fill, then the strikethrough line, then the normal text. The in_stroke_draw flag
 * links onDraw to invalidate so that colour swaps during drawing do not schedule another draw.
 * While is_marquee is set, focus callbacks stop at this class.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkTextView extends AppCompatTextView
    {
    public static final Class   super_class = AppCompatTextView.class;

    protected Typeface font  = null;
    /**
     * Outline colour and width used by onDraw; a width of 0 turns the outline pass off.
     */
    protected int     stroke_color      = 0xff000000;
    protected float   stroke_width      = 0;
    protected float   min_text_size     = 8;
    protected float   max_text_size     = 25;
    protected float   font_size         = 0;
    protected float   font_size_multiplier = 1.0f;
    protected float   marquee_speed     = 30.0f;
    protected boolean is_auto_size      = false;
    protected boolean is_marquee        = false;
    protected boolean is_box            = false;
    protected boolean is_strikethrough  = false;
    protected boolean lined_strikethrough  = false;
    /**
     * While true, the size, text and measure callbacks skip FitText, so a fit in progress does not
     * start another from these callbacks.
     */
    protected boolean in_fit_process       = false;
    protected boolean html_auto_links      = false;
    /**
     * Set only around the colour changes of the outline pass in onDraw; invalidate drops requests
     * while it is true.
     */
    protected boolean in_stroke_draw       = false;
    protected int strikethrough_color     = 0xff888888;

    /**
     * The context-only constructor skips Initialize, so no attributes are read and only the field
     * defaults apply.
     */
    public nvkTextView(Context context)
            {
            super(context);
            }

    public nvkTextView(Context context, AttributeSet attrs)
            {
            super(context, attrs);

            Initialize(context, attrs);
            }

    public nvkTextView(Context context, AttributeSet attrs, int defStyle)
            {
            super(context, attrs, defStyle);

            Initialize(context, attrs);

            }

    private void Initialize(Context context,AttributeSet attrs)
        {
        TextViewUtils.Initialize(this,context,attrs);
        }

    /**
     * When a fit runs here, the base onSizeChanged is not called and the current text is fitted
     * instead.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    if (is_auto_size && in_fit_process == false)
        TextViewUtils.FitText(this,getText().toString());
    else
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after)
    {
    // Empty text always falls through to the base method, so clearing the text never starts a fit;
    // a non-empty change with auto-size on replaces the base call with a fit.
    if (text.length() > 0 && is_auto_size && in_fit_process == false)
        TextViewUtils.FitText(this,text.toString());
    else
        super.onTextChanged(text, start, before, after);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.is_auto_size && this.in_fit_process==false)
            {
            // The fit runs only after the base measure has set a measured size.
            FitText(getText().toString());
            }

        if (is_box)
            {
            // The side is the larger measured side, so the box only grows: 120 by 80 becomes 120
            // by 120.
            int s = Math.max(getMeasuredWidth(), getMeasuredHeight());

            // keep the view square
            if (getMeasuredWidth() != getMeasuredHeight())
                {
                setMeasuredDimension(s, s);
                Views.SetDimensions(this, s, s);
                }
            }
        }

    public void SetHtmlText(String text)
        {
        TextViewUtils.SetHtmlText(this,text);
        }

    public void SetStrikethrough(boolean value)
        {
        TextViewUtils.SetStrikethrough(this, value);
        }

    public void SetStrikethrough(boolean value, int color)
        {
        TextViewUtils.SetStrikethrough(this,value,color);
        }

    public void SetFontSize(float size)
        {
        TextViewUtils.SetFontSize(this,size);
        }

    public void SetFontSize(Metrics.TextSize size)
        {
        TextViewUtils.SetFontSize(this,size);
        }

    public void SetMarquee(boolean value)
        {
        TextViewUtils.SetMarquee(this,value);
        }

    public void SetMarqueeSpeed(float speed)
        {
        // Stored before TextViewUtils applies it, so the field holds the last requested speed.
        marquee_speed = speed;

        TextViewUtils.SetMarqueeSpeed(this,marquee_speed);
        }

    private void FitText(String text)
        {
        TextViewUtils.FitText(this,text);
        }

    public void SetAutoSize(float min_text_size, float max_text_size)
        {
        // The current font_size_multiplier field, 1.0 by default, becomes the third argument.
        TextViewUtils.SetAutoSize(this,min_text_size, max_text_size, font_size_multiplier);
        }

    public void SetAutoSize(float min_text_size, float max_text_size, float font_size_multiplier)
        {
        TextViewUtils.SetAutoSize(this,min_text_size, max_text_size, font_size_multiplier);
        }

    public void SetAutoSizeOff()
        {
        TextViewUtils.SetAutoSizeOff(this);
        }

    public void SetFont(String name)
        {
        TextViewUtils.SetFont(this,name);
        }

    public Typeface GetFont()
    {
    return font;
    }

    /**
     * Only stores the values and requests no redraw, so they take effect at the next onDraw.
     */
    public void SetStroke(int color, float width)
    {
    stroke_color = color;
    stroke_width = width;
    }

    public int      GetStrokeColor()
        {
        return stroke_color;
        }

    public float    GetStrokeWidth()
    {
    return stroke_width;
    }

    @Override
    protected void onDraw(Canvas canvas)
        {
        TextPaint  textPaint = this.getPaint();
        int textColor;

        if (stroke_width > 0)
            {
            // stroke pass

            textColor = this.getTextColors().getDefaultColor();
            // The flag goes up before setTextColor, so the invalidate that the colour change
            // requests is dropped.
            in_stroke_draw = true;
            this.setTextColor(stroke_color);

            textPaint.setStrokeWidth(stroke_width);

            textPaint.setStyle(Paint.Style.STROKE);
            super.onDraw(canvas);

            // fill pass

            this.setTextColor(textColor);
            // The fill colour is restored while the flag is still true, so the restore does not
            // invalidate either.
            in_stroke_draw = false;

            // The shared paint goes back to fill with zero width, so later passes are not
            // outlined.
            textPaint.setStrokeWidth(0);
            textPaint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);
            }

        if (is_strikethrough && lined_strikethrough)
            {
            textPaint.setColor(strikethrough_color);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(2);
            // Drawn from lower left to upper right: with width 200, height 50 and padding 10 on
            // each side, it runs from (10, 30) to (180, 10).
            canvas.drawLine(this.getPaddingLeft(),
                            this.getHeight()-this.getPaddingTop()-this.getPaddingBottom(),
                            this.getWidth()-this.getPaddingLeft()-this.getPaddingRight(),
                            this.getPaddingTop(),
                            textPaint);
            }

        // Runs on every draw after the line, so the text is painted over the strikethrough; when
        // stroke_width is 0 this is the only text pass.
        super.onDraw(canvas);
        }

    // The color swaps of the stroke pass must not schedule another draw
    @Override
    public void invalidate()
        {
        if (!in_stroke_draw)
            super.invalidate();
        }

    public void setAutoHtmlLinks(boolean value)
        {
        TextViewUtils.SetAutoHtmlLinks(this,value);
        }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect rect)
        {
        // While the marquee is on, focus changes never reach the base class.
        if (is_marquee)
            return;

        super.onFocusChanged(focused,direction, rect);
        }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
        {
        // Window focus changes are held back from the base class in the same way while is_marquee
        // is set.
        if (is_marquee)
            return;

        super.onWindowFocusChanged(hasWindowFocus);
        }

    public boolean isAutoSized()
        {
        return is_auto_size;
        }
    }
