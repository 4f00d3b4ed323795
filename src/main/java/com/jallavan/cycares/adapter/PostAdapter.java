/*
 * Binds forum posts to rows showing a title with ding and jing icons, the author's avatar and
 * nickname, date, view and comment counts, and a strip of picture thumbnails. The constructor
 * loads both icons and derives from the screen width how many thumbnails fit in a row. getView
 * reuses rows through a PostViewHolder, builds the title with buildTitle when the top or elite
 * flag is set, and rebuilds the thumbnail strip from the comma-separated pic field. The page
 * field, advanced by nextPage, also decides isEmpty.
 */
package com.jallavan.cycares.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.model.Post;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 板块帖子列表适配器
 */
public class PostAdapter extends BaseAdapter {

    private List<Post> items;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;
    private ImageLoadingListener displayListener;
    private int page = 1;
    private int pageSize = 20;
    /**
     * Icons placed before the title for top and elite posts; one instance of each is shared by
     * every row.
     */
    private Drawable dingDrawable;
    private Drawable jingDrawable;
    /**
     * Pixel sizes read from dimension resources; photoSpacing is the right margin after each
     * thumbnail.
     */
    private int photoSpacing;
    private int photoSize;//图片大小
    /**
     * Number of thumbnails that fit across the screen width; any further pictures are not shown.
     */
    private int maxPhotoCount;//最大显示组图数量

    public PostAdapter(Context context, List<Post> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        imageLoader = ImageLoader.getInstance();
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

        Resources res = this.context.getResources();
        // Above API 21 it uses the getDrawable overload that takes a theme, passing none. API 21
        // and below use the single-argument form.
        if (Build.VERSION.SDK_INT > 21) {
            dingDrawable = res.getDrawable(R.mipmap.ic_bbs_ding, null);
            jingDrawable = res.getDrawable(R.mipmap.ic_bbs_jing, null);
        } else {
            dingDrawable = res.getDrawable(R.mipmap.ic_bbs_ding);
            jingDrawable = res.getDrawable(R.mipmap.ic_bbs_jing);
        }

        photoSpacing = res.getDimensionPixelOffset(R.dimen.posts_photo_spacing);
        photoSize = res.getDimensionPixelSize(R.dimen.posts_photo_size);
        // Integer division floors the fit. For example, a 1080 px screen with 200 px thumbnails
        // and 16 px spacing gives 1080 / 216 = 5.
        maxPhotoCount = res.getDisplayMetrics().widthPixels / (photoSize + photoSpacing);
    }

    public void setItems(List<Post> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Post> getItems() {
        return items;
    }

    /**
     * Appends in place, so the list given to the constructor or setItems must be mutable.
     */
    public void addItems(List<Post> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Typed access to a post: the same element getItem returns as Object.
     */
    public Post getPostItem(int position) {
        return items.get(position);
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
     * Advances and returns the new page, e.g. 1 becomes 2. It is synchronized so concurrent
     * callers never get the same number.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostViewHolder holder;
        // Inflates a row only when none is recycled, and caches its views in the tag.
        if (convertView == null) {
            holder = new PostViewHolder();
            convertView = inflater.inflate(R.layout.listitem_post, null);
            holder.photo = (CircleImageView) convertView.findViewById(R.id.img_post_photo);
            holder.title = (TextView) convertView.findViewById(R.id.tv_post_title);
            holder.author = (TextView) convertView.findViewById(R.id.tv_author);
            holder.date = (TextView) convertView.findViewById(R.id.tv_data);
            holder.viewCount = (TextView) convertView.findViewById(R.id.tv_view);
            holder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.photoContainer = (LinearLayout) convertView.findViewById(
                    R.id.ll_post_photo_container);
            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }

        Post post = items.get(position);
        // Set title.
        String normTitle = post.getCategory() + " " + post.getTitle();
        // The four branches cover every top and elite combination. Any flagged post hides the
        // avatar and gets icons. Only a plain post shows its avatar and loads it at full size,
        // without the shared listener, so its scale type stays as the layout sets it.
        if (post.isTop() && !post.isElite()) {
            holder.title.setText(buildTitle(normTitle, dingDrawable, null));
            holder.photo.setVisibility(View.GONE);
        } else if (!post.isTop() && post.isElite()) {
            holder.title.setText(buildTitle(normTitle, null, jingDrawable));
            holder.photo.setVisibility(View.GONE);
        } else if (post.isTop() && post.isElite()) {
            holder.title.setText(buildTitle(normTitle, dingDrawable, jingDrawable));
            holder.photo.setVisibility(View.GONE);
        } else if (!post.isTop() && !post.isElite()) {
            holder.title.setText(normTitle);
            holder.photo.setVisibility(View.VISIBLE);
            // Set photo.
            imageLoader.displayImage(ImageUrlUtils.fullImageUrl(post.getUser().getAvatar()), holder.photo);
        }

        holder.author.setText(post.getUser().getNickname());
        // createTime is read as milliseconds since the epoch and shown as year.month.day in the
        // device's default time zone. A new formatter is built on each bind.
        holder.date.setText(new SimpleDateFormat("yyyy.MM.dd").format(new Date(post.getCreateTime())));
        // Concatenating with an empty string passes text to setText. A bare int would be taken as
        // a string resource id.
        holder.viewCount.setText("" + post.getPv());
        holder.commentCount.setText("" + post.getCommentCount());

        int count;

        // Cleared on every bind because a recycled row still holds the previous post's thumbnails.
        holder.photoContainer.removeAllViews();
        if (!TextUtils.isEmpty(post.getPic())) {
            holder.photoContainer.setVisibility(View.VISIBLE);
            // Splits the pic field on commas; String.split drops trailing empty parts. For
            // example, three URLs with a maxPhotoCount of 2 show only the first two.
            List<String> photoUrls = Arrays.asList(post.getPic().split(","));
            if (photoUrls.size() > maxPhotoCount) {
                count = maxPhotoCount;
            } else {
                count = photoUrls.size();
            }

            //Dynamic add ImageViews.
            for (int j = 0; j < count; j++) {
                // Each thumbnail is a new square ImageView of photoSize with photoSpacing after
                // it, loaded at medium size through the shared listener.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        photoSize, photoSize);
                ImageView img = new ImageView(context);
                params.rightMargin = photoSpacing;
                img.setLayoutParams(params);
                imageLoader.displayImage(ImageUrlUtils.mediumImageUrl(photoUrls.get(j)),
                        img, displayListener);
                holder.photoContainer.addView(img);
            }
        } else {
            holder.photoContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * True only after page 1 with no posts, so the first load never reports empty.
     */
    @Override
    public boolean isEmpty() {
        return page > 1 && getCount() == 0;
    }

    /**
     * Child views of one inflated post row, kept in the row tag.
     */
    private final class PostViewHolder {
        CircleImageView photo;
        TextView title;
        TextView author;
        TextView date;
        TextView viewCount;
        TextView commentCount;
        LinearLayout photoContainer;
    }

    /**
     * Puts placeholder characters in front of the title for image spans to replace. With both
     * icons the text is "a b " plus the title, with ding over index 0 and jing over index 2,
     * leaving spaces between. With one icon it is "a " plus the title, with the span on index 0.
     * With neither, the title comes back plain.
     */
    private SpannableString buildTitle(String normTitle, Drawable dingDrawable,
            Drawable jingDrawable) {
        SpannableString ss;
        if (dingDrawable != null && jingDrawable != null) {
            ss = new SpannableString("a b " + normTitle);
            // Bounds are set to the intrinsic size because ImageSpan sizes and draws the drawable
            // from its bounds. Bounds left unset would give a zero-sized icon.
            dingDrawable.setBounds(0, 0, dingDrawable.getIntrinsicWidth(),
                    dingDrawable.getIntrinsicHeight());
            jingDrawable.setBounds(0, 0, jingDrawable.getIntrinsicWidth(),
                    jingDrawable.getIntrinsicHeight());
            ImageSpan dingSpan = new ImageSpan(dingDrawable, ImageSpan.ALIGN_BASELINE);
            ImageSpan jingSpan = new ImageSpan(jingDrawable, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(dingSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(jingSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (dingDrawable != null) {
            ss = new SpannableString("a " + normTitle);
            dingDrawable.setBounds(0, 0, dingDrawable.getIntrinsicWidth(),
                    dingDrawable.getIntrinsicHeight());
            ImageSpan dingSpan = new ImageSpan(dingDrawable, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(dingSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (jingDrawable != null) {
            ss = new SpannableString("a " + normTitle);
            jingDrawable.setBounds(0, 0, jingDrawable.getIntrinsicWidth(),
                    jingDrawable.getIntrinsicHeight());
            ImageSpan jingSpan = new ImageSpan(jingDrawable, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(jingSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            ss = new SpannableString(normTitle);
        }

        return ss;
    }
}
