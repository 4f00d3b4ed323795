/*
 * Feeds a view pager with related product cards, each showing the picture, title, price and
 * slogan, and opens the product detail screen when a card is tapped. In loop mode, which is on by
 * default, the pager reports a fixed 100 pages. toItemIndex wraps each page position onto the
 * product list with a modulo, and both getView and onClick go through it. getView stores the page
 * position as the card's view id, and onClick reads it back to find the product.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.ProductDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.viewpager.RecyclingPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 相关产品viewpager的adapter
 *
 */
public class RelaProductAdapter extends RecyclingPagerAdapter implements View.OnClickListener {
    private List<Product> items;// 产品列表
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    private ImageLoadingListener displayListener;
    private int page = 1;
    /**
     * Paging state kept for callers; the page size here is 4.
     */
    private int pageSize = 4;
    /**
     * When true and the list is not empty, page positions repeat the product list instead of
     * ending at its last item.
     */
    private boolean loopEnabled;

    public RelaProductAdapter(Context context, List<Product> items) {
        this.context = context;
        // A null list becomes an empty one, so getCount and addItems can use it directly.
        this.items = items == null ? new ArrayList<Product>() : items;
        this.loopEnabled = true;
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

    @Override
    public int getCount() {
        // An empty list gives 0 pages. Otherwise loop mode gives 100 pages and plain mode gives
        // the product count; e.g. 3 products in loop mode give 100 pages cycling through indexes
        // 0, 1, 2.
        return (this.items.size() > 0) ? loopEnabled ? 100 : items.size() : 0;// 相关产品数量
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

    public synchronized int nextPage() {
        page++;
        return page;
    }

    /**
     * Maps a page to a list index, e.g. with 3 products page 7 gives 7 % 3 = 1. Without looping,
     * or with no products, the page is used unchanged.
     */
    public int toItemIndex(int position) {
        // If loop mode, change position
        if (loopEnabled && items.size() > 0) {
            return position % items.size();
        } else {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelaProductViewHolder holder;
        if (convertView == null) {
            holder = new RelaProductViewHolder();
            convertView = inflater.inflate(R.layout.listitem_rela_product, null);
            holder.photo = (ImageView) convertView.findViewById(
                    R.id.iv_listitem_rela_product_photo);
            holder.title = (TextView) convertView.findViewById(
                    R.id.tv_listitem_rela_product_title);
            holder.amount = (TextView) convertView.findViewById(
                    R.id.tv_listitem_rela_product_amount);
            holder.caption = (TextView) convertView.findViewById(
                    R.id.tv_listitem_rela_product_caption);
            convertView.setTag(holder);
        } else {
            holder = (RelaProductViewHolder) convertView.getTag();
        }
        Product product = items.get(toItemIndex(position));
        holder.title.setText(product.getTitle());
        holder.amount.setText("￥" + product.getAmount());
        holder.caption.setText(product.getSlogan());
        // Loads the big picture variant through the shared listener.
        imageLoader.displayImage(ImageUrlUtils.bigImageUrl(product.getPic()), holder.photo,
                displayListener);

        // Keep the page position in the view id for click handling.
        convertView.setId(position);
        // Each card sends its taps to this adapter; onClick relies on the id set just above.
        convertView.setOnClickListener(this);
        return convertView;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    /**
     * Returns this for chaining, and refreshes because getCount and the index mapping both depend
     * on the mode.
     */
    public RelaProductAdapter setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        notifyDataSetChanged();
        return this;
    }

    public List<Product> getItems() {
        return items;
    }

    public void setItems(List<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        // The id holds the raw page number, which toItemIndex wraps back to a list index before
        // the product is opened.
        int position = v.getId();
        // If loop mode enabled, change position of item.
        position = toItemIndex(position);
        ProductDetailActivity.start(context, this.items.get(position));
    }

    private static class RelaProductViewHolder { //通用产品页面优化缓存
        ImageView photo;// 产品图片
        TextView title;// 产品标题
        TextView amount;// 产品基础价格
        TextView caption;// 产品标题详情
    }

    /**
     * Appends in place to the current list. When the constructor was given null, that list is the
     * ArrayList it created.
     */
    public void addItems(List<Product> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
