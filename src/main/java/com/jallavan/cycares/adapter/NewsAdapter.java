/*
 * Binds news rows. It builds or reuses a holder per row view, then shows the title and caption.
 * When there is a picture, it loads it through the cover image URL, not the square one used by the
 * card and doctor rows.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.News;

import java.util.List;

/**
 * News rows as on the news tab; a row without a picture shows none.
 */
public class NewsAdapter extends PagedAdapter<News> {

    public NewsAdapter(Context context, List<News> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsViewHolder holder;
        if (convertView == null) {
            holder = new NewsViewHolder();
            convertView = inflater.inflate(R.layout.listitem_news_home, null);
            holder.pic = (ImageView) convertView.findViewById(R.id.iv_listitem_news_pic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_news_title);
            holder.caption = (TextView) convertView.findViewById(R.id.tv_listitem_news_caption);
            convertView.setTag(holder);
        } else {
            holder = (NewsViewHolder) convertView.getTag();
        }

        News news = items.get(position);
        // Visibility is set both ways on every bind because row views are reused. Without the
        // VISIBLE branch, a row with a picture could stay hidden after the same view showed a news
        // item without one.
        if (TextUtils.isEmpty(news.getPic())) {
            holder.pic.setVisibility(View.GONE);
        } else {
            holder.pic.setVisibility(View.VISIBLE);
            imageLoader.displayImage(ImageUrlUtils.coverImageUrl(news.getPic()), holder.pic, displayListener);
        }
        holder.title.setText(news.getTitle());
        holder.caption.setText(news.getCaption());
        return convertView;
    }

    private static final class NewsViewHolder {
        ImageView pic;
        TextView title;
        TextView caption;
    }
}
