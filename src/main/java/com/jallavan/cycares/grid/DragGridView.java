/*
 * A long press marks the pressed cell as dragged. While a drag is on, touch events skip the grid's
 * own handling, and each move over another cell swaps the dragged channel there through the
 * adapter, which must be a DragGridAdapter. Lifting or cancelling ends the drag.
 */
package com.jallavan.cycares.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.jallavan.cycares.widget.AutoHeightGridView;

/**
 * A channel grid whose cells can be put in another order: press a cell long, then drag it.
 */
public class DragGridView extends AutoHeightGridView {

    private int dragPosition = INVALID_POSITION;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // Returning true consumes the long click, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && position != dragPosition) {
                ((DragGridAdapter) getAdapter()).exchange(dragPosition, position);
                dragPosition = position;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            dragPosition = INVALID_POSITION;
        }
        return true;
    }
}
