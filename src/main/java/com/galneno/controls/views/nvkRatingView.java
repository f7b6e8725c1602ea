/*
 * A view that stacks a front image over a back image, showing only a left-hand slice of the front
 * whose width is a fraction of the back image's width. The result is drawn at the view's top-left
 * corner. Drawables, percent and view size are kept in fields, and every change to them rebuilds
 * one cached bitmap through fixBitmaps. When the view is detached from its window, it drops the
 * drawables and the cached bitmap unless keep_contents is true.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Bitmaps;

public class nvkRatingView extends View implements CommonViewInterface {
    /**
     * At construction the drawables are still null, so fixBitmaps leaves the cached bitmap null
     * until SetDrawables is called.
     */
    public nvkRatingView(Context context){
        super(context);
        this.fixBitmaps();
    }
    public nvkRatingView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.fixBitmaps();
    }
    public nvkRatingView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.fixBitmaps();
    }

    public Drawable drawableBack, drawableFront;
    /**
     * Fraction of the back image's width to reveal from the front image, for example 0.5 on a
     * 200-pixel-wide back shows 100 pixels.
     */
    public float percent;

    public  boolean keep_contents = true;

    public void SetDrawables(Drawable drawableBack, Drawable drawableFront, float percent){
        this.drawableBack = drawableBack;
        this.drawableFront = drawableFront;
        this.percent = percent;
        this.fixBitmaps();
    }

    private Bitmap bitmapFinal;
    // Draws the front bitmap, cropped to the given percent of the width, over the back bitmap and scales the result to the view size
    private void fixBitmaps(){
        Bitmap backBmp = this.drawableBack != null ? Bitmaps.getBitmapFromDrawable(this.drawableBack) : null;
        Bitmap frontBmp = null;

        if(backBmp != null && this.drawableFront != null)
        {
            frontBmp = Bitmaps.getBitmapFromDrawable(this.drawableFront);
            // The crop width is truncated to int and raised to 1 when it rounds to 0. The front
            // image must be at least this wide and as tall as the back image, or createBitmap
            // throws.
            Bitmap croptFront = Bitmap.createBitmap(frontBmp, 0, 0, (int) (backBmp.getWidth() * this.percent) == 0 ? 1 : (int) (backBmp.getWidth() * this.percent), backBmp.getHeight());
            this.bitmapFinal = Bitmap.createBitmap(backBmp.getWidth() == 0 ? 1 : backBmp.getWidth(), backBmp.getHeight() == 0 ? 1 : backBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.bitmapFinal);
            canvas.drawBitmap(backBmp, new Matrix(), null);
            canvas.drawBitmap(croptFront, new Matrix(), null);
            // The size is 1x1 before the first layout because thisWidth and thisHeight are still
            // 0. Passing false scales without filtering.
            this.bitmapFinal = Bitmap.createScaledBitmap(this.bitmapFinal, this.thisWidth == 0 ? 1 : this.thisWidth, this.thisHeight == 0 ? 1 : this.thisHeight, false);
        }
        else
        {
            this.bitmapFinal = null;
        }
    }

    public void SetPercent(float percent){
        this.percent = percent;
        this.fixBitmaps();
    }


    private final Paint paint = new Paint();
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(this.bitmapFinal != null)
        {
            canvas.drawBitmap(this.bitmapFinal, 0, 0, this.paint);
        }
    }

    /**
     * Set by onSizeChanged and read by fixBitmaps as the target size of the cached bitmap.
     */
    private int thisWidth, thisHeight;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.thisWidth = w;
        this.thisHeight = h;
        this.fixBitmaps();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // keep_contents is true by default, so the images survive detach and reattach.
        if(this.keep_contents)
            return;
        this.ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        this.drawableFront = null;
        this.drawableBack = null;
        this.bitmapFinal = null;
    }
}
