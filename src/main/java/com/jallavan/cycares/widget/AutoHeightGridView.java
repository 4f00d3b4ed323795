/*
 * A GridView that measures against a very large AT_MOST height instead of its parent's, so it
 * takes the full height of all its rows.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class AutoHeightGridView extends GridView
{
  public AutoHeightGridView(Context context)
  {
    super(context);
  }
 
  public AutoHeightGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
 
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {

    // Integer.MAX_VALUE >> 2 keeps the size inside the bits MeasureSpec reserves for it; width
    // passes through unchanged.
    int wantedHeightMeasureSpec =
        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);  
 
    super.onMeasure(widthMeasureSpec, wantedHeightMeasureSpec);
  }
}
