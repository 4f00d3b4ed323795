/*
 * Lists product cards in the shared card layout, keeping the same paging state as PagedAdapter but
 * as its own BaseAdapter over a Product list. getView builds a holder once per inflated row and
 * keeps it in the view's tag. On each bind it loads the square picture and sets the title, slogan
 * and country name. setItems and addItems both redraw. isEmpty uses the page, so an empty first
 * page does not count as empty.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Product;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * 名片夹ListView适配器
 */
public class ProductCardAdapter extends BaseAdapter {

    /**
     * The list shown by the adapter. It must be non-null, and it must accept addAll when addItems
     * is used.
     */
    private List<Product> items;
    private LayoutInflater inflater;//布局填充器
    private Context context;//上下文
    private ImageLoader imageLoader;
    /**
     * Made once in the constructor and shared by every row. It centres the image while loading,
     * crops it once loaded, and leaves the scale type unchanged on failure or cancel.
     */
    private ImageLoadingListener displayListener;
    /**
     * Starts at 1; only setPage and nextPage change it, and isEmpty reads it.
     */
    private int page = 1;// 当前分页
    /**
     * Only stored and returned; nothing in the adapter reads it.
     */
    private int pageSize = 4;// 当前分页大小

    public ProductCardAdapter(Context context, List<Product> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);// 创建视图容器并设置上下文
        imageLoader = ImageLoader.getInstance();// 图片加载类实例化

        displayListener = new ImageLoadingListener() {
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
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show after the next
     * notify. A null list makes getCount throw.
     */
    public void setItems(List<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Product> getItems() {
        return items;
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
     * Advances and returns the new page: page 1 returns 2.
     */
    public synchronized int nextPage() {
        page++;
        return page;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not product ids, so they shift when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardViewHolder holder;
        // Views are looked up only for a new row; a recycled row gets the holder stored in its
        // tag, which relies on recycled views coming from this adapter.
        if (convertView == null) {
            holder = new CardViewHolder();
            convertView = inflater.inflate(R.layout.listitem_card, null);
            holder.pic = (ImageView) convertView.findViewById(R.id.iv_listitem_card_pic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_card_title);
            holder.caption = (TextView) convertView.findViewById(R.id.tv_listitem_card_caption);
            holder.country = (TextView) convertView.findViewById(R.id.tv_listitem_card_country);
            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        Product card = items.get(position);
        // Runs on every bind, so a recycled row's picture is replaced. The listener sets the scale
        // type as loading proceeds.
        imageLoader.displayImage(ImageUrlUtils.squareImageUrl(card.getPic()), holder.pic, displayListener);

        holder.title.setText(card.getTitle());
        // The caption view shows the product's slogan.
        holder.caption.setText(card.getSlogan());
        // Every product listed here must have a country, because a null one throws.
        holder.country.setText(card.getCountry().getName());

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only once a later page has been requested and nothing is loaded.
        return page > 1 && getCount() == 0;
    }

    /**
     * Appends in place, so the current list must be modifiable.
     */
    public void addItems(List<Product> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the same item as getItem, without the cast.
     */
    public Product getCardItem(int position) {
        return items.get(position);
    }

    /**
     * Not static, so each holder keeps a reference to the adapter; it only groups the row's four
     * views.
     */
    private final class CardViewHolder { // 通用产品选项
        ImageView pic;// 图片
        TextView title;// 标题
        TextView caption;// 说明
        TextView country;// 国家
    }
}
