/*
 * Binds channels to cells showing a cover picture and a name; a channel whose id is 0 is drawn as
 * an add entry instead. getView reuses cells through a TopicViewHolder. Because any cell may have
 * shown either kind before, each branch resets padding, title visibility and the picture itself.
 * Page and page size are held for callers that load more channels and append them with addItems.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Channel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * 用户选择专题列表适配器
 */
public class TopicAdapter extends BaseAdapter {

    private List<Channel> items;
    private LayoutInflater inflater;//布局填充器
    private Context context;//上下文
    private ImageLoader imageLoader;
    private ImageLoadingListener displayListener;
    private int page = 1;// 当前分页
    /**
     * Paging state kept for callers; pageSize starts at 4.
     */
    private int pageSize = 4;// 当前分页大小

    public TopicAdapter(Context context, List<Channel> items) {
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

    public void setItems(List<Channel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Channel> getItems() {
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
     * Advances and returns the new page, e.g. 1 becomes 2.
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
        // Uses the position as the id, so ids shift when channels are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicViewHolder holder;
        // Inflates a cell only when none is recycled, and caches its two views in the tag.
        if (convertView == null) {
            holder = new TopicViewHolder();
            convertView = inflater.inflate(R.layout.listitem_topic, null);
            holder.pic = (ImageView) convertView.findViewById(R.id.iv_listitem_topic_pic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_topic_title);
            convertView.setTag(holder);
        } else {
            holder = (TopicViewHolder) convertView.getTag();
        }

        Channel channel = items.get(position);
        // A real channel loads its medium cover through the shared listener. It also undoes the
        // add entry's top padding and hidden title, which a recycled cell may still carry.
        if (channel.getId() != 0) {
            imageLoader.displayImage(ImageUrlUtils.mediumImageUrl(channel.getPic()),
                    holder.pic, displayListener);
            holder.title.setText(channel.getName());
            holder.pic.setPadding(0, 0, 0, 0);
            holder.title.setVisibility(View.VISIBLE);

        } else {
            // Id 0 shows the "add" entry. A cover still loading into a recycled row is cancelled.
            imageLoader.cancelDisplayTask(holder.pic);
            holder.pic.setImageResource(R.mipmap.ic_add);
            // Converts 20 dp to pixels for the add icon's top padding, e.g. 60 px at density 3.0;
            // the cast drops any fraction.
            holder.pic.setPadding(0, (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()), 0, 0);
            // Set directly because no loading listener runs for the local icon.
            holder.pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.title.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Appends in place to the current list, so that list must be mutable.
     */
    public void addItems(List<Channel> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Child views of one inflated cell, kept in the cell's tag.
     */
    private final class TopicViewHolder { // 专题选项
        ImageView pic;// 封面
        TextView title;// 标题
    }
}
