/*
 * Reads the screen height in pixels from the context's display metrics.
 */
package com.jallavan.cycares.datewheel;

import android.content.Context;

public class DateWheelConfig {

    private final Context context;

    public DateWheelConfig(Context context) {
        this.context = context;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
