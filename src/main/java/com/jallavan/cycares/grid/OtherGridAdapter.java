/*
 * Behaves exactly as DragGridAdapter; it only adds a constructor that passes the context and list
 * through.
 */
package com.jallavan.cycares.grid;

import android.content.Context;

import com.jallavan.cycares.model.Channel;

import java.util.List;

/**
 * The cells of the channels not shown as tabs.
 */
public class OtherGridAdapter extends DragGridAdapter {

    public OtherGridAdapter(Context context, List<Channel> items) {
        super(context, items);
    }
}
