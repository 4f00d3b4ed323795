/*
 * Lists the comments returned by the my_comments endpoint in a pull-to-refresh list, one page at a
 * time, and opens the commented post when a row is tapped. onActivityCreated wires the list view,
 * the shared comments list and the adapter, then puts the list into its refreshing state.
 * Pull-down resets the adapter's page to 1 and pull-up keeps it, and both call loadComments. The
 * JSON callback parses the page, advances the adapter's page counter, clears the list only when
 * the answer was for page 1, appends the rows and notifies the adapter. CommentAdapter reads the
 * same list object the fragment fills and draws each row with the post's title, flag icons,
 * avatar, counters and a photo strip sized to the screen width.
 */
package com.jallavan.cycares.profile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.parse.ProfileFeedParser;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回帖
 */
public class MyCommentFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;
    private CommentAdapter adapter;
    /**
     * The same list instance is handed to the adapter: the fragment clears and appends to it and
     * the adapter reads it, so changes show only after notifyDataSetChanged.
     */
    private List<CommentItem> comments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bbs_my_comment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks the list up in the activity's view hierarchy, not in the view returned by
        // onCreateView, so it relies on the fragment's view already being attached when
        // onActivityCreated runs.
        listView = (PullToRefreshListView) activity.findViewById(R.id.pl_bbs_mycomment);
        comments = new ArrayList<>();
        adapter = new CommentAdapter(activity, comments);
        // BOTH enables pull-down (reload from page 1) and pull-up (next page), which reach the two
        // OnRefreshListener2 callbacks below.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Inflated with no parent; the list shows it only when the adapter's isEmpty returns true,
        // which CommentAdapter allows only after the first successful load.
        View emptyView=activity.getLayoutInflater().inflate(R.layout.no_data_view,null);
        listView.setEmptyView(emptyView);

        // Nothing else here calls loadComments, so the first page arrives only through one of the
        // refresh callbacks.
        listView.setRefreshing(true);
    }

    /**
     * 加载回帖列表
     */
    private void loadComments() {
        // Requests the page the adapter currently points at: p is the page number and list_rows
        // the page size (20 unless changed). The page is advanced only in onSuccess with code 0,
        // so a failed request or a non-zero code leaves the same page to be asked for next time.
        RequestParams params = new RequestParams();
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.forum.example/Api/Android/bbs/my_comments", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                // Runs after success or failure, so the pull indicator is reset whether or not the
                // request worked.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    // Only code 0 counts as success; any other code shows the server's msg text
                    // and leaves the list and page unchanged.
                    int code = json.getInt("code");
                    if (code == 0) {
                        List<CommentItem> listItems = ProfileFeedParser.parseList(json.getJSONArray("result"), MyCommentFragment.this);
                        // nextPage increments the page and returns the new value, so 2 means this
                        // answer was for page 1 and the old rows are replaced. Example: pull-down
                        // sets page 1, the answer arrives, page becomes 2 and the list is cleared;
                        // a later pull-up asks for p=2, page becomes 3 and the rows are appended.
                        if (adapter.nextPage() == 2) {
                            comments.clear();
                        } else if (listItems.size() == 0) {
                            ToastHelper.getInstance(activity).showText(R.string.search_listitem_empty);
                        }

                        comments.addAll(listItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        String msg = json.getString("msg");
                        ToastHelper.getInstance(activity).showText(msg);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; the list keeps what it had.
                    e.printStackTrace();
                }
            }

        }));
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        //刷新
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting to 1 makes the next success take the clear-and-replace branch in onSuccess.
        adapter.setPage(1);
        loadComments();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        //加载更多
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Leaves the page as it is, which is already one past the last page that loaded.
        loadComments();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the header row the pull-to-refresh list puts above the data, so
        // subtracting 1 gives the index into comments. A row whose post is null opens nothing.
        Post post = comments.get(position - 1).getPost();
        if(post != null){
            PostsDetailActivity.startById(activity, post.getId());
        }
    }

    /**
     * Row model for one comment: its id, subject, text and the post it belongs to. As a non-static
     * inner class it can only be created with an enclosing fragment instance, such as the one
     * handed to ProfileFeedParser.
     */
    public class CommentItem {
        private int commentId;
        private String subject;
        private String text;
        private Post post;

        public int getCommentId() {
            return commentId;
        }

        public void setCommentId(int commentId) {
            this.commentId = commentId;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Post getPost() {
            return post;
        }

        public void setPost(Post post) {
            this.post = post;
        }
    }

    /**
     * Adapter over the fragment's comment list that also keeps the paging state loadComments
     * reads. Rows reuse views through CommentViewHolder, so getView rewrites or clears every view
     * it touches to keep a recycled row from showing the previous comment.
     */
    class CommentAdapter extends BaseAdapter {

        /**
         * Next page to request; starts at 1 and is moved only by setPage and nextPage.
         */
        private int page = 1;
        private int pageSize = 20;

        private List<CommentItem> items;
        private Context context;
        private LayoutInflater inflater;

        /**
         * Shared drawables for the two title flags; buildTitle sets their bounds each time before
         * use.
         */
        private Drawable dingIcon, jingIcon;

        private ImageLoader imageLoader;
        private ImageLoadingListener imageListener;

        private int photoSize;
        private int spacing;
        /**
         * Number of thumbnails that fit across the screen, computed once in the constructor.
         */
        private int maxPhotos;

        public CommentAdapter(Context context, List<CommentItem> items) {
            this.items = items;
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            imageLoader = ImageLoader.getInstance();
            // This listener is used only for the photo strip. onLoadingStarted sets FIT_CENTER, and
            // CENTER_CROP replaces it once the bitmap is complete. Avatar loads pass no listener.
            imageListener = new ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }
            };

            Resources res = this.context.getResources();
            // Above API 21 the theme-taking getDrawable is called with no theme; otherwise the
            // one-argument form is used.
            if (android.os.Build.VERSION.SDK_INT > 21) {
                dingIcon = res.getDrawable(R.mipmap.ic_bbs_ding, null);
                jingIcon = res.getDrawable(R.mipmap.ic_bbs_jing, null);
            } else {
                dingIcon = res.getDrawable(R.mipmap.ic_bbs_ding);
                jingIcon = res.getDrawable(R.mipmap.ic_bbs_jing);
            }

            this.spacing = res.getDimensionPixelOffset(R.dimen.posts_photo_spacing);
            this.photoSize = res.getDimensionPixelSize(R.dimen.posts_photo_size);
            // Integer division: a 1080 px wide screen with 200 px photos and 10 px spacing gives
            // 1080 / 210 = 5 thumbnails; a screen narrower than one photo plus its spacing gives
            // 0, and then no thumbnails are drawn.
            this.maxPhotos = res.getDisplayMetrics().widthPixels / (this.photoSize + this.spacing);
        }

        /**
         * Replaces the list reference, so afterwards the fragment's own comments list no longer
         * feeds this adapter.
         */
        public void setItems(List<CommentItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        public List<CommentItem> getItems() {
            return this.items;
        }

        public void addItems(List<CommentItem> items) {
            this.items.addAll(items);
            this.notifyDataSetChanged();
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
         * Increments and returns the new page; synchronized so two callers each get a distinct
         * value.
         */
        public synchronized int nextPage() {
            ++this.page;
            return this.page;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder viewHolder;
            // A fresh row inflates the layout and caches its child views in a holder stored as the
            // tag; a recycled row gets that holder back from the tag.
            if (convertView == null) {
                viewHolder = new CommentViewHolder();
                convertView = inflater.inflate(R.layout.listitem_mycomment, null);

                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_item_content);
                viewHolder.photoView = (CircleImageView) convertView.findViewById(R.id.img_post_photo);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_post_title);
                viewHolder.authorView = (TextView) convertView.findViewById(R.id.tv_author);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_data);
                viewHolder.viewCountView = (TextView) convertView.findViewById(R.id.tv_view);
                viewHolder.commentCountView = (TextView) convertView.findViewById(R.id.tv_comment);
                viewHolder.photoContainer = (LinearLayout) convertView.findViewById(R.id.ll_post_photo_container);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CommentViewHolder) convertView.getTag();
            }

            CommentItem item = items.get(position);
            viewHolder.contentView.setText(item.getText());
            Post post = item.getPost();
            if (post != null) {
                // Title text is the category, a space, then the title.
                String titleStr = post.getCategory() + " " + post.getTitle();
                // The four branches cover every top/elite combination: flagged posts get
                // icon-prefixed titles and hide the avatar, and only unflagged posts show the
                // author's avatar.
                if (post.isTop() && !post.isElite()) {
                    viewHolder.titleView.setText(buildTitle(titleStr, dingIcon, null));
                    viewHolder.photoView.setVisibility(View.GONE);
                } else if (!post.isTop() && post.isElite()) {
                    viewHolder.titleView.setText(buildTitle(titleStr, null, jingIcon));
                    viewHolder.photoView.setVisibility(View.GONE);
                } else if (post.isTop() && post.isElite()) {
                    viewHolder.titleView.setText(buildTitle(titleStr, dingIcon, jingIcon));
                    viewHolder.photoView.setVisibility(View.GONE);
                } else if (!post.isTop() && !post.isElite()) {
                    viewHolder.titleView.setText(titleStr);
                    viewHolder.photoView.setVisibility(View.VISIBLE);
                    // Loaded without imageListener, so the avatar's scale type is not changed.
                    imageLoader.displayImage(ImageUrlUtils.fullImageUrl(post.getUser().getAvatar()), viewHolder.photoView);
                }

                viewHolder.authorView.setText(post.getUser().getNickname());
                // createTime is used as milliseconds since the epoch and shown as year.month.day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                viewHolder.dateView.setText(sdf.format(new Date(post.getCreateTime())));
                // Concatenating with an empty string passes text; setText with a bare int would be
                // looked up as a string resource id.
                viewHolder.viewCountView.setText("" + post.getPv());
                viewHolder.commentCountView.setText("" + post.getCommentCount());

                //Photo
                viewHolder.photoContainer.removeAllViews();
                // The container was emptied just above because a recycled row may still hold the
                // previous post's thumbnails.
                if (!TextUtils.isEmpty(post.getPic())) {
                    viewHolder.photoContainer.setVisibility(View.VISIBLE);

                    // pic is a comma-separated list of image paths, for example "a.jpg,b.jpg"
                    // gives two entries; each becomes a medium-size thumbnail.
                    List<String> photos = Arrays.asList(post.getPic().split(","));
                    LinearLayout.LayoutParams layoutParams;
                    int i, j, photoCount = photos.size();

                    // Caps the strip at maxPhotos: with room for 5 and 8 photos, only the first 5
                    // are shown.
                    j = photoCount > maxPhotos ? maxPhotos : photoCount;
                    for (i = 0; i < j; i++) {
                        layoutParams = new LinearLayout.LayoutParams(this.photoSize, this.photoSize);
                        // A new ImageView is built per thumbnail on each bind; its right margin
                        // spaces the thumbnails to match the width used to compute maxPhotos.
                        ImageView imageView = new ImageView(activity);
                        layoutParams.rightMargin = this.spacing;
                        imageView.setLayoutParams(layoutParams);
                        imageLoader.displayImage(ImageUrlUtils.mediumImageUrl(photos.get(i)), imageView, this.imageListener);
                        viewHolder.photoContainer.addView(imageView);
                    }
                } else {
                    viewHolder.photoContainer.setVisibility(View.GONE);
                }

            } else {
                // Without a post every post field is blanked and the avatar and photo strip are
                // hidden, so a recycled row keeps nothing from its previous use.
                viewHolder.titleView.setText("");
                viewHolder.photoView.setVisibility(View.GONE);
                viewHolder.authorView.setText("");
                viewHolder.dateView.setText("");
                viewHolder.viewCountView.setText("");
                viewHolder.commentCountView.setText("");
                viewHolder.photoContainer.removeAllViews();
                viewHolder.photoContainer.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Prefixes the title with one or two placeholder characters and covers each with an
         * ImageSpan, so the flag icons draw in place of the letters. With both icons the text is
         * "a b " + title and the spans cover index 0 (ding) and index 2 (jing); with one icon it
         * is "a " + title and the span covers index 0. setBounds gives each drawable its intrinsic
         * size, which ImageSpan uses to measure and draw it.
         */
        private SpannableString buildTitle(String title, Drawable dingIcon, Drawable jingIcon) {
            SpannableString ss;
            if (dingIcon != null && jingIcon != null) {
                ss = new SpannableString("a b " + title);
                dingIcon.setBounds(0, 0, dingIcon.getIntrinsicWidth(), dingIcon.getIntrinsicHeight());
                jingIcon.setBounds(0, 0, jingIcon.getIntrinsicWidth(), jingIcon.getIntrinsicHeight());
                ImageSpan dingimgSpan = new ImageSpan(dingIcon, ImageSpan.ALIGN_BASELINE);
                ImageSpan jingimgSpan = new ImageSpan(jingIcon, ImageSpan.ALIGN_BASELINE);

                ss.setSpan(dingimgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(jingimgSpan, 2, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (dingIcon != null) {
                ss = new SpannableString("a " + title);
                dingIcon.setBounds(0, 0, dingIcon.getIntrinsicWidth(), dingIcon.getIntrinsicHeight());
                ImageSpan dingimgSpan = new ImageSpan(dingIcon, ImageSpan.ALIGN_BASELINE);
                ss.setSpan(dingimgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (jingIcon != null) {
                ss = new SpannableString("a " + title);
                jingIcon.setBounds(0, 0, jingIcon.getIntrinsicWidth(), jingIcon.getIntrinsicHeight());
                ImageSpan jingimgSpan = new ImageSpan(jingIcon, ImageSpan.ALIGN_BASELINE);
                ss.setSpan(jingimgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                ss = new SpannableString(title);
            }

            return ss;
        }

        /**
         * Keeps the empty view hidden until at least one page has loaded (page above 1), so it
         * does not appear during the first request; after that, an empty list shows it.
         */
        @Override
        public boolean isEmpty() {
            if (this.page > 1) {
                return getCount() == 0;
            } else {
                return false;
            }
        }

        /**
         * Holds a row's child views, found once per inflated row.
         */
        private final class CommentViewHolder {

            TextView contentView;
            CircleImageView photoView;
            TextView titleView;
            TextView authorView;
            TextView dateView;
            TextView viewCountView;
            TextView commentCountView;
            LinearLayout photoContainer;
        }
    }


}
