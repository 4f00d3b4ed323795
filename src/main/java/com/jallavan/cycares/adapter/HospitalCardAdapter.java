/*
 * Binds hospital cards into the card layout. A recycled row reuses the holder from its tag. Each
 * bind loads the square picture and sets the name as title, the caption and the country name. Rows
 * are read by position from PagedAdapter's list, and picture scale types follow its
 * displayListener.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Hospital;

import java.util.List;

/**
 * Hospital cards, in the rows of ProductCardAdapter.
 */
public class HospitalCardAdapter extends PagedAdapter<Hospital> {

    public HospitalCardAdapter(Context context, List<Hospital> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;
        if (convertView == null) {
            holder = new CardViewHolder();
            // This is the same listitem_card layout with the same ids as the product cards, so
            // both adapters fill the same four views.
            convertView = inflater.inflate(R.layout.listitem_card, null);
            holder.pic = (ImageView) convertView.findViewById(R.id.iv_listitem_card_pic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_card_title);
            holder.caption = (TextView) convertView.findViewById(R.id.tv_listitem_card_caption);
            holder.country = (TextView) convertView.findViewById(R.id.tv_listitem_card_country);
            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        Hospital hospital = items.get(position);
        imageLoader.displayImage(ImageUrlUtils.squareImageUrl(hospital.getPic()), holder.pic, displayListener);
        holder.title.setText(hospital.getName());
        holder.caption.setText(hospital.getCaption());
        // A hospital without a country gets an empty text, which also clears the country left by
        // the previous item on a recycled view.
        holder.country.setText(hospital.getCountry() == null ? "" : hospital.getCountry().getName());
        return convertView;
    }

    private static final class CardViewHolder {
        ImageView pic;
        TextView title;
        TextView caption;
        TextView country;
    }
}
