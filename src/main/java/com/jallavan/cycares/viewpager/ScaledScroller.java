package com.jallavan.cycares.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * An scroller class which scales its duration
 * 
 */
public class ScaledScroller extends Scroller {

    /**
     * Multiplier applied to every startScroll duration. 1 keeps the platform timing and 2 doubles
     * it.
     */
    private double durationScale = 1d;
 
    public ScaledScroller(Context context) {
        super(context);
    }
 
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
 
    /**
     * Set the factor by which the duration will change
     */
    public void setDurationScale(double scale) {
        durationScale = scale;
    }
 
    /**
     * The product is truncated to an int, so 250 ms at scale 1.5 gives 375 and at 0.3 gives 75.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Override default behaviour by multiplying duration by durationScale
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
    }
 
}
