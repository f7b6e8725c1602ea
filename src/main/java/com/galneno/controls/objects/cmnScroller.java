/*
 * Scroller whose programmatic scrolls last a settable multiple of the requested duration.
 */
package com.galneno.controls.objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class cmnScroller extends Scroller {

    private double factor = 1;

    public cmnScroller (Context context) {
        super(context);
    }

    public cmnScroller (Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public cmnScroller (Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public void setScrollDurationFactor (double factor) {
        this.factor = factor;
    }

    @Override
    public void startScroll (int startX, int startY, int dx, int dy, int duration) {
        // The scaled duration is truncated: 250 with factor 1.5 gives 375, and 250 with factor
        // 0.333 gives 83 (83.25 cut down). The default factor of 1 leaves the duration unchanged.
        super.startScroll(startX, startY, dx, dy, (int)(duration * factor));
    }

}
