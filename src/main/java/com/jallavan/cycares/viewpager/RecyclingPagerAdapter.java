/*
 * Adapts ViewPager pages to a ListView-style getView contract. instantiateItem asks the
 * ViewRecycler for a scrapped view of the page's type and passes it to getView as convertView.
 * destroyItem removes the page and stores it back as scrap under its position. The page view
 * itself is the key object, matched by identity in isViewFromObject.
 */
package com.jallavan.cycares.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter that reuses destroyed page views through a {@link ViewRecycler}.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    /**
     * Returning -1 from getItemViewType opts a page out of recycling: it always gets a null
     * convertView and is not kept when destroyed.
     */
    static final int NO_TYPE = -1;

    private final ViewRecycler viewCache;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewCache) {
        this.viewCache = viewCache;
        // getViewTypeCount runs during construction, before subclass fields are set, so an
        // override should return a constant.
        viewCache.setViewTypeCount(getViewTypeCount());
    }

    @Override
    public void notifyDataSetChanged() {
        viewCache.moveActiveViewsToScrap();
        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
    	View convertView;
        int viewType = getItemViewType(position);
        if (viewType != NO_TYPE) {
            convertView = viewCache.getScrapView(position, viewType);
        } else {
            convertView = null;
        }
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View convertView = ((View) object);
        container.removeView(convertView);
        // The type is looked up again by position, so getItemViewType must answer as it did at
        // creation or the view is filed under another type.
        int viewType = getItemViewType(position);
        if (viewType != NO_TYPE) {
            viewCache.addScrapView(convertView, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract View getView(int position, View convertView, ViewGroup container);
}
