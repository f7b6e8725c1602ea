/*
 * Draws the label turned 45 degrees and shifted right and up by a fixed offset, over a ribbon
 * drawable that every constructor sets as the background. The background is drawn before onDraw,
 * so the canvas transform moves only the text.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;

public class nvkDiscountRibbonTextView extends AppCompatTextView implements CommonViewInterface {

    /**
     * Both offsets are the same sum of two density metrics, so the text moves equally right and
     * up; translate negates OffsetY.
     */
    private int OffsetY = Metrics.DIPS_10 + Metrics.DIPS_02;
    private int OffsetX = Metrics.DIPS_10 + Metrics.DIPS_02;


    public nvkDiscountRibbonTextView(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.discount_ribbon);
    }
    public nvkDiscountRibbonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundResource(R.drawable.discount_ribbon);
    }
    public nvkDiscountRibbonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setBackgroundResource(R.drawable.discount_ribbon);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore bracket the transform, so the shift and rotation apply only to the text
        // drawn by super.onDraw and not to later drawing on this canvas.
        canvas.save();
        canvas.translate(OffsetX, -OffsetY);
        // The pivot is the view centre in the already translated coordinates, so the text turns
        // about a point offset by OffsetX and -OffsetY from the real centre.
        canvas.rotate(45, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public void ForceDestroy() {

    }
}
