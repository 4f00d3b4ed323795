/*
 * Advances pages with a Handler that posts a self-rescheduling Runnable on the thread that created
 * the view, and slows the page animation by swapping ViewPager's private scroller through
 * reflection. startAutoScroll and stopAutoScroll switch the loop on and off, and
 * dispatchTouchEvent pauses it from finger down until up or cancel.
 */
package com.jallavan.cycares.viewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

/**
 * A pager that moves to the next page every few seconds while started, at a slowed-down scroll;
 * a touch holds it until the finger lifts.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Milliseconds between advances, used both for the first delay after a start and for every
     * repeat.
     */
    private static final long INTERVAL = 4000;
    private static final double SCROLL_DURATION_SCALE = 3;

    private final Handler handler = new Handler();
    private boolean autoScroll;

    /**
     * Reposts itself on every run, even with no adapter or a single page, so the loop keeps
     * ticking until stopAutoScroll removes it; the modulo wraps back to the start, so with 5 pages
     * index 4 goes to 0.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    /**
     * If the private field is missing or cannot be set, the exception is swallowed and paging
     * keeps the normal duration.
     */
    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            ScaledScroller scaledScroller = new ScaledScroller(context);
            scaledScroller.setDurationScale(SCROLL_DURATION_SCALE);
            scroller.set(this, scaledScroller);
        } catch (Exception e) {
            // the platform duration stays
        }
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing before posting leaves exactly one pending task, so calling start twice does not
        // double the rate.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, INTERVAL);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only acts while started: a down event cancels the pending advance, and up or cancel
        // restarts a full interval. Every event still reaches ViewPager, so swiping works as
        // usual.
        if (autoScroll) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                handler.removeCallbacks(scrollTask);
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
