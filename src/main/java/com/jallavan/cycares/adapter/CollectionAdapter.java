/*
 * Turns each favourite category into a list row showing its name and count, using the items and
 * inflater from PagedAdapter.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.model.CategoryItem;

import java.util.List;

/**
 * The favourite categories, each with its count.
 */
public class CollectionAdapter extends PagedAdapter<CategoryItem> {

    public CollectionAdapter(Context context, List<CategoryItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; only new rows are inflated, and without a parent.
            convertView = inflater.inflate(R.layout.listitem_collection, null);
        }
        // The position indexes items directly, with no header offset.
        CategoryItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_listitem_collection_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.tv_listitem_collection_count)).setText(item.getCount());
        return convertView;
    }
}
