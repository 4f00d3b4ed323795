/*
 * A ListView that measures against a very large AT_MOST height, so it reports the total height of
 * its rows.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoHeightListView extends ListView
    {

      public AutoHeightListView(Context context) {
        super(context);
      }

      public AutoHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
        // Integer.MAX_VALUE >> 2 fits the MeasureSpec size bits; the width spec is left as given.
        int wantedHeightMeasureSpec =
            MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, wantedHeightMeasureSpec);
      }
    }
