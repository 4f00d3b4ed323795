package com.jallavan.cycares.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.AT_MOST;
		// (1 << 29) - 1 is 536870911, which fits in the size bits of a MeasureSpec below the two
		// mode bits.
		int size = (1 << 29) - 1;
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, mode);
		
		// the width spec is used for both dimensions to keep the view square
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
