/*
 * Feeds an image banner from a list of URLs. getCount reports 100 pages for any non-empty list.
 * getView picks the photo by position modulo the list size, reusing a given ImageView or creating
 * a centre-cropped one.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallavan.cycares.viewpager.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Looping photo pages (100 positions when there are photos, folded by the photo count).
 */
public class PhotoBannerAdapter extends RecyclingPagerAdapter {

    private final Context context;
    private List<String> items;

    public PhotoBannerAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<String>() : items;
    }

    /**
     * Must be non-null, as getCount calls isEmpty on it; only the constructor turns null into an
     * empty list.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.isEmpty() ? 0 : 100;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // With 3 photos, position 37 gives 37 % 3 = 1, the second photo. getCount is 0 for an
        // empty list, so this modulo never divides by zero.
        ImageLoader.getInstance().displayImage(items.get(position % items.size()), imageView);
        return imageView;
    }
}
