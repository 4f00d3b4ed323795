/*
 * A focusable, full-width PopupWindow whose content view is a ListView of the given option names.
 * Tapping a row records it as selected, redraws the list to move the mark, and then calls
 * onOptionSelected in the subclass. The selection starts at row 0 and lives only in this popup
 * instance.
 */
package com.jallavan.cycares.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jallavan.cycares.R;

/**
 * A drop-down list of fixed options in the rows of the search filters; the chosen one is marked.
 */
abstract class OptionPopup extends PopupWindow implements AdapterView.OnItemClickListener {

    private final LayoutInflater inflater;
    private final String[] names;
    private final BaseAdapter adapter;
    /**
     * Index of the marked row; it starts at 0, so the first option shows as chosen before any tap.
     */
    private int selected = 0;

    OptionPopup(Context context, String[] names) {
        // The layout's root must be a ListView, because the content view is cast to one below;
        // focusable true lets the popup take touches and the back key.
        super(LayoutInflater.from(context).inflate(R.layout.layout_popup_option, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        setOutsideTouchable(true);
        // PopupWindow needs a non-null background for outside touches to dismiss it on older
        // platform versions; an empty BitmapDrawable meets that while drawing nothing.
        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return OptionPopup.this.names.length;
            }

            @Override
            public Object getItem(int position) {
                return OptionPopup.this.names[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the text, the selected state and the icon are all reset
                // below to keep a reused row from showing another row's mark.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listitem_search_filter, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.tv_listitem_title);
                title.setText(OptionPopup.this.names[position]);
                title.setSelected(position == selected);
                convertView.findViewById(R.id.tv_listitem_icon).setVisibility(position == selected ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        ListView listView = (ListView) getContentView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before notifyDataSetChanged so the redraw marks the new row; the subclass is called
        // last, and this method does not dismiss the popup.
        selected = position;
        adapter.notifyDataSetChanged();
        onOptionSelected(position, names[position]);
    }

    abstract void onOptionSelected(int index, String name);
}
