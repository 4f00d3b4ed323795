/*
 * Shared base for the paged list adapters. It holds the item list, an inflater and the image
 * loader that subclasses use in getView, and it answers count, item and id from the list. Paging
 * state is only stored and advanced here: nothing in the adapter requests a page. isEmpty ties the
 * page to the count, so an empty first page is not reported as empty.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * A list adapter over the caller's own list, with the page to request next (from 1) and the page
 * size (4 unless set).
 */
public abstract class PagedAdapter<T> extends BaseAdapter {

    /**
     * Must be non-null, since getCount reads its size; subclasses read it by position in getView.
     */
    protected List<T> items;
    protected final LayoutInflater inflater;
    protected final ImageLoader imageLoader;
    /**
     * Shows the loading placeholder centred and the loaded picture cropped.
     */
    protected final ImageLoadingListener displayListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    private int page = 1;
    private int pageSize = 4;

    public PagedAdapter(Context context, List<T> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance();
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place, so that list must accept addAll. The list passed to
     * the constructor or to setItems is itself changed.
     */
    public void addItems(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Pre-increments under the adapter's lock, so page 1 returns 2 and concurrent callers each get
     * a different page.
     */
    public synchronized int nextPage() {
        return ++page;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are replaced or inserted ahead.
        return position;
    }

    /**
     * Empty only once a later page was asked for and nothing came.
     */
    @Override
    public boolean isEmpty() {
        return page > 1 && getCount() == 0;
    }
}
