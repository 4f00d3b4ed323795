/*
 * An AutoHeightGridView with nothing added but the constructor that layout XML inflation uses.
 */
package com.jallavan.cycares.grid;

import android.content.Context;
import android.util.AttributeSet;

import com.jallavan.cycares.widget.AutoHeightGridView;

public class OtherGridView extends AutoHeightGridView {

    public OtherGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
