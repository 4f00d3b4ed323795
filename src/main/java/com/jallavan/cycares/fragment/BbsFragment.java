/*
 * Shows a forum screen: a pull-to-refresh list whose first adapter row is a grid of channels and
 * whose other rows are hot posts. A pull-down resets both adapters to page 1 and requests channels
 * and posts; a pull-up requests only the next page of posts. Channel replies are saved through
 * ChannelDao, and the grid is rebuilt from that local store with a placeholder entry that leads to
 * the follow screen or to login. Post pages are appended to the shared posts list, which the first
 * page clears.
 */
package com.jallavan.cycares.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BbsChannelActivity;
import com.jallavan.cycares.FollowChannelActivity;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.parse.TopicParser;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.Logger;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.helper.LoginHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment - 论坛
 */

public class BbsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = BbsFragment.class.getSimpleName();
    /**
     * Request codes that onActivityResult checks to decide when to reload channels from local
     * storage.
     */
    private static final int REQUEST_FOLLOW = 1;
    private static final int REQUEST_CHANNEL = 2;

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, as ListView requires, because
     * PostAdapter reports 2 view types.
     */
    private static final int VIEW_TYPE_POST = 0;
    private static final int VIEW_TYPE_CHANNEL = 1;

    /**
     * Inflater used for adapter rows, taken from the activity in onCreateView; it is separate from
     * the inflater parameter that inflates the fragment layout.
     */
    private LayoutInflater inflater;
    /**
     * Both lists are shared by the adapters and the request callbacks. The callbacks change them
     * in place and then notify the matching adapter.
     */
    private List<Post> posts;
    private List<Channel> channels;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private PostAdapter postAdapter;
    private ChannelAdapter channelAdapter;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener;

    private PullToRefreshListView postListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for the adapters. The fragment's own layout is inflated with the method's
        // parameter instead.
        this.inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_bbs, container, false);
        postListView = (PullToRefreshListView) view.findViewById(R.id.lv_bbs_container);
        postListView.setOnItemClickListener(this);
        postListView.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the list back into the refreshing state each time the fragment resumes. The
        // adapters already exist at this point because onActivityCreated runs before onResume.
        postListView.setRefreshing(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Shows post photos centred while they load and switches to centre-crop once the bitmap
        // arrives. On failure or cancel the scale type stays at CENTER.
        imageLoadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        };
        posts = new ArrayList<>();
        channels = new ArrayList<>();
        // Fills the channel list from local storage before the adapters are built, so the grid has
        // content before any network reply arrives.
        reloadChannelList();
        channelAdapter = new ChannelAdapter();
        postAdapter = new PostAdapter();
        // Both adapters are created before setRefreshing because the refresh callbacks dereference
        // channelAdapter and postAdapter.
        postListView.setAdapter(postAdapter);
        postListView.setRefreshing(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The follow screen triggers a reload whatever its result code, while a channel screen
        // triggers one only on RESULT_OK.
        if (requestCode == REQUEST_FOLLOW) {
            reloadChannelList();
            channelAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CHANNEL && (resultCode == Activity.RESULT_OK)) {
            reloadChannelList();
            channelAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The last-updated label shows the current date and time in abbreviated form.
        String label = DateUtils.formatDateTime(activity,
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Resetting both pages to 1 makes the next successful post reply replace the list instead
        // of adding to it.
        channelAdapter.setPage(1);
        postAdapter.setPage(1);
        requestChannels();
        requestHotPosts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(activity,
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Uses the page already advanced by the previous successful post request; no reset happens
        // on a pull-up.
        requestHotPosts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.logInfo("tag", "position: " + position);
        // Positions 0 and 1 are not posts, and list positions are offset by 2: position 2 opens
        // posts.get(0) and position 5 opens posts.get(3).
        if (position < 2) {
            return;
        }
        PostsDetailActivity.start(activity, posts.get(position - 2));
    }

    /**
     * Rebuilds channels in place from ChannelDao, with a different query for logged-in and
     * anonymous users. The same list object is kept, so both adapters see the change after
     * notifyDataSetChanged.
     */
    private void reloadChannelList() {
        channels.clear();
        if (AppSession.isLoggedIn()) {
            channels.addAll(ChannelDao.queryChannels(true));
        } else {
            channels.addAll(ChannelDao.queryChannels(-1));
        }
        // the trailing empty channel is the "add follow" entry
        channels.add(new Channel());
    }

    /**
     * Sends ChannelAdapter's page size (100 by default) and page as list_rows and p.
     */
    private void requestChannels() {
        RequestParams params = new RequestParams();
        params.put("list_rows", channelAdapter.getPageSize());
        params.put("p", channelAdapter.getPage());
        ApiClient.get(
                "https://api2.forum.example/Api/Android/Channel/channels",
                params,
                new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            // A code of 0 marks success; any other code shows the server's msg as
                            // a toast. The parsed channels are saved first and then read back
                            // through reloadChannelList, so the grid shows the stored data plus
                            // the placeholder.
                            if (jsonObject.getInt("code") == 0) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                ChannelDao.saveChannels(activity.getApplicationContext(), ChannelParser.parseList(jsonArray));
                                reloadChannelList();
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                String message = jsonObject.getString("msg");
                                ToastHelper.getInstance(activity).showText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Requests one page of hot posts using PostAdapter's page and page size (20 by default).
     */
    private void requestHotPosts() {
        RequestParams params = new RequestParams();
        params.put("list_rows", postAdapter.getPageSize());
        params.put("p", postAdapter.getPage());
        ApiClient.get(
                "https://api2.forum.example/Api/Android/Bbs/hotPosts",
                params,
                new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success or failure, so the pull-to-refresh indicator stops
                        // either way.
                        postListView.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                // nextPage advances the page after each successful reply. A result
                                // of 2 means page 1 was just loaded as a refresh, so the old posts
                                // are cleared. For example, after a pull-down the page is 1, the
                                // reply moves it to 2 and replaces the list, and the next pull-up
                                // asks for page 2 and appends.
                                if (postAdapter.nextPage() == 2) {
                                    posts.clear();
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                ArrayList<Post> newPosts = TopicParser.parseList(jsonArray);
                                posts.addAll(newPosts);
                                postAdapter.notifyDataSetChanged();
                                if (newPosts.size() == 0 && postAdapter.getPage() > 2) {
                                }
                            } else {
                                String message = jsonObject.getString("msg");
                                ToastHelper.getInstance(activity).showText(message);
                            }
                        } catch (JSONException e) {
                            // On a malformed reply the stack trace is printed and the list is left
                            // as it was.
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Supplies the channel grid shown in the first row of the post list. Its items come straight
     * from the fragment's channels list, and its page fields only feed request parameters.
     */
    private class ChannelAdapter extends BaseAdapter {

        private int pageSize = 100;
        private int page = 1;

        public ChannelAdapter() {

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

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; the click handler reads channels directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelItemHolder holder;
            // Views are looked up once and kept in the row's tag, so a recycled row only needs
            // rebinding.
            if (convertView == null) {
                holder = new ChannelItemHolder();
                convertView = inflater.inflate(R.layout.listitem_bbs_channel_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.iv_listitem_bbs_channel_pic);
                holder.title = (TextView) convertView.findViewById(R.id.tv_listitem_bbs_channel_title);
                holder.caption = (TextView) convertView.findViewById(R.id.tv_listitem_bbs_channel_caption);
                convertView.setTag(holder);
            } else {
                holder = (ChannelItemHolder) convertView.getTag();
            }
            Channel channel = channels.get(position);
            // An id of 0 marks the placeholder entry. Both branches set the image, title and
            // caption because a recycled row may still show another channel's values.
            if (channel.getId() != 0) {
                imageLoader.displayImage(ImageUrlUtils.mediumImageUrl(channel.getPic()), holder.cover);
                holder.title.setText(channel.getName());
                // The caption is the channel's count followed by a localized suffix.
                holder.caption.setText(channel.getCount() + getString(R.string.segment_bbs_update_count));
            } else {
                holder.cover.setImageResource(R.mipmap.ic_bbs_add_channel);
                holder.title.setText(R.string.segment_bbs_add_follow);
                holder.caption.setText("");
            }
            return convertView;
        }

        private class ChannelItemHolder {
            ImageView cover;
            TextView title;
            TextView caption;
        }
    }

    /**
     * Drives the main list: adapter row 0 holds the channel grid and each following row holds one
     * post, so getCount is posts.size() + 1. It also handles taps on the grid.
     */
    private class PostAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private int pageSize = 20;
        private int page = 1;
        private int photoSize;
        private int photoSpacing;
        private int maxPhotos;
        private Drawable dingIcon;
        private Drawable jingIcon;

        /**
         * Loads both title icons and computes how many photo thumbnails fit across the screen
         * width.
         */
        public PostAdapter() {
            Resources resources = getResources();
            // The two-argument getDrawable takes a theme and exists only from API 21, so older
            // versions use the single-argument form.
            if (Build.VERSION.SDK_INT > 21) {
                dingIcon = resources.getDrawable(R.mipmap.ic_bbs_ding, null);
                jingIcon = resources.getDrawable(R.mipmap.ic_bbs_jing, null);
            } else {
                dingIcon = resources.getDrawable(R.mipmap.ic_bbs_ding);
                jingIcon = resources.getDrawable(R.mipmap.ic_bbs_jing);
            }
            photoSpacing = resources.getDimensionPixelOffset(R.dimen.posts_photo_spacing);
            photoSize = resources.getDimensionPixelSize(R.dimen.posts_photo_size);
            // Integer division rounds down. For example, a 1080 px wide screen with 200 px photos
            // and 16 px spacing gives 1080 / 216 = 5 thumbnails per post.
            maxPhotos = resources.getDisplayMetrics().widthPixels / (photoSize + photoSpacing);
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
         * Returns the new page, which the post reply handler compares with 2 to detect a refresh.
         */
        public synchronized int nextPage() {
            page++;
            return page;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only row 0 is the channel grid; rows 1 and up are posts.
            return (position == 0)
                    ? VIEW_TYPE_CHANNEL
                    : VIEW_TYPE_POST;
        }

        @Override
        public int getCount() {
            return posts.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            PostViewHolder postViewHolder = null;
            ChannelGridHolder channelGridHolder = null;
            // New views are built for the row's type. A recycled view is only handed back for the
            // same type because getItemViewType separates them, so the tag cast below matches.
            if (convertView == null) {
                switch (viewType) {
                    case VIEW_TYPE_CHANNEL:
                        channelGridHolder = new ChannelGridHolder();
                        convertView = inflater.inflate(R.layout.listitem_bbs_channel, null);
                        channelGridHolder.gridView = (GridView) convertView.findViewById(R.id.gv_listitem_bbs_channel);
                        convertView.setTag(channelGridHolder);
                        break;
                    case VIEW_TYPE_POST:
                    default:
                        postViewHolder = new PostViewHolder();
                        convertView = inflater.inflate(R.layout.listitem_bbs_post, null);
                        postViewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.img_post_photo);
                        postViewHolder.title = (TextView) convertView.findViewById(R.id.tv_post_title);
                        postViewHolder.author = (TextView) convertView.findViewById(R.id.tv_author);
                        postViewHolder.date = (TextView) convertView.findViewById(R.id.tv_data);
                        postViewHolder.views = (TextView) convertView.findViewById(R.id.tv_view);
                        postViewHolder.comments = (TextView) convertView.findViewById(R.id.tv_comment);
                        postViewHolder.photoContainer = (LinearLayout) convertView.findViewById(R.id.ll_post_photo_container);
                        convertView.setTag(postViewHolder);
                        break;
                }
            } else {
                switch (viewType) {
                    case VIEW_TYPE_CHANNEL:
                        channelGridHolder = (ChannelGridHolder) convertView.getTag();
                        break;
                    case VIEW_TYPE_POST:
                    default:
                        postViewHolder = (PostViewHolder) convertView.getTag();
                        break;
                }
            }

            switch (viewType) {
                case VIEW_TYPE_CHANNEL:
                    // The grid adapter and click listener are attached once; on later binds the
                    // channel adapter is only refreshed.
                    if (channelGridHolder.gridView.getAdapter() == null) {
                        channelGridHolder.gridView.setAdapter(channelAdapter);
                        channelGridHolder.gridView.setOnItemClickListener(this);
                    } else {
                        channelAdapter.notifyDataSetChanged();
                    }
                    break;
                case VIEW_TYPE_POST:
                default:
                    // Adapter row p shows posts.get(p - 1), since row 0 is the grid.
                    Post post = posts.get(position - 1);
                    String title = post.getCategory() + " " + post.getTitle();
                    // Each top/elite combination gets its own icon set and hides the avatar. Only
                    // a post that is neither top nor elite shows the author's avatar.
                    if (post.isTop() && !post.isElite()) {
                        postViewHolder.title.setText(buildTitle(title, dingIcon, null));
                        postViewHolder.avatar.setVisibility(View.GONE);
                    } else if (!post.isTop() && post.isElite()) {
                        postViewHolder.title.setText(buildTitle(title, null, jingIcon));
                        postViewHolder.avatar.setVisibility(View.GONE);
                    } else if (post.isTop() && post.isElite()) {
                        postViewHolder.title.setText(buildTitle(title, dingIcon, jingIcon));
                        postViewHolder.avatar.setVisibility(View.GONE);
                    } else if (!post.isTop() && !post.isElite()) {
                        postViewHolder.title.setText(title);
                        postViewHolder.avatar.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(ImageUrlUtils.fullImageUrl(post.getUser().getAvatar()), postViewHolder.avatar);
                    }
                    postViewHolder.author.setText(post.getUser().getNickname());
                    // getCreateTime is passed to Date as milliseconds since the epoch and printed
                    // as year.month.day.
                    postViewHolder.date.setText(new SimpleDateFormat("yyyy.MM.dd").format(new Date(post.getCreateTime())));
                    postViewHolder.views.setText("" + post.getPv());
                    postViewHolder.comments.setText("" + post.getCommentCount());

                    // Thumbnails left over from a recycled row are removed before this post's
                    // photos are added.
                    postViewHolder.photoContainer.removeAllViews();
                    if (!TextUtils.isEmpty(post.getPic())) {
                        postViewHolder.photoContainer.setVisibility(View.VISIBLE);
                        // getPic holds comma-separated image paths, and at most maxPhotos of them
                        // are shown. For example, with maxPhotos 5, three paths show 3 thumbnails
                        // and eight paths show 5.
                        List<String> photos = Arrays.asList(post.getPic().split(","));
                        int photoCount = photos.size();
                        int validPhotoCount = maxPhotos;
                        if (photoCount > maxPhotos) {
                            validPhotoCount = maxPhotos;
                        } else {
                            validPhotoCount = photoCount;
                        }
                        for (int pidx = 0; pidx < validPhotoCount; pidx++) {
                            // Each thumbnail is a fixed square with spacing as its right margin,
                            // the same width used to compute maxPhotos.
                            ImageView photo = new ImageView(activity);
                            LinearLayout.LayoutParams photoParams =
                                    new LinearLayout.LayoutParams(photoSize, photoSize);
                            photoParams.rightMargin = photoSpacing;
                            photo.setLayoutParams(photoParams);
                            imageLoader.displayImage(ImageUrlUtils.mediumImageUrl(photos.get(pidx)), photo, imageLoadingListener);
                            postViewHolder.photoContainer.addView(photo);
                        }
                    } else {
                        postViewHolder.photoContainer.setVisibility(View.GONE);
                    }
                    break;
            }

            return convertView;
        }

        /**
         * Puts icons in front of the title by replacing placeholder characters, with the spaces
         * between them kept as gaps. With both icons the text is "a b " + value: the span over
         * index 0 to 1 draws dingIcon and the span over 2 to 3 draws jingIcon. With one icon only
         * index 0 is replaced.
         */
        private SpannableString buildTitle(String value, Drawable dingIcon, Drawable jingIcon) {
            SpannableString builder;
            if (dingIcon != null && jingIcon != null) {
                builder = new SpannableString("a b " + value);
                // Bounds must be set to the intrinsic size because ImageSpan draws the drawable at
                // its bounds; without them the icon would have no size.
                dingIcon.setBounds(0, 0, dingIcon.getIntrinsicWidth(), dingIcon.getIntrinsicHeight());
                jingIcon.setBounds(0, 0, jingIcon.getIntrinsicWidth(), jingIcon.getIntrinsicHeight());
                ImageSpan dingSpan = new ImageSpan(dingIcon, ImageSpan.ALIGN_BASELINE);
                ImageSpan jingSpan = new ImageSpan(jingIcon, ImageSpan.ALIGN_BASELINE);
                builder.setSpan(dingSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.setSpan(jingSpan, 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (dingIcon != null) {
                builder = new SpannableString("a " + value);
                dingIcon.setBounds(0, 0, dingIcon.getIntrinsicWidth(), dingIcon.getIntrinsicHeight());
                ImageSpan dingSpan = new ImageSpan(dingIcon, ImageSpan.ALIGN_BASELINE);
                builder.setSpan(dingSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else if (jingIcon != null) {
                builder = new SpannableString("a " + value);
                jingIcon.setBounds(0, 0, jingIcon.getIntrinsicWidth(), jingIcon.getIntrinsicHeight());
                ImageSpan jingSpan = new ImageSpan(jingIcon, ImageSpan.ALIGN_BASELINE);
                builder.setSpan(jingSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                builder = new SpannableString(value);
            }
            return builder;
        }

        /**
         * Handles taps on the channel grid. A real channel opens its screen for REQUEST_CHANNEL.
         * The placeholder opens the follow screen for REQUEST_FOLLOW when the user is logged in,
         * or the login prompt otherwise.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Channel channel = channels.get(position);
            if (channel.getId() != 0) {
                Intent intent = new Intent(activity, BbsChannelActivity.class);
                intent.putExtra(BbsChannelActivity.EXTRA_CHANNEL, channel);
                startActivityForResult(intent, REQUEST_CHANNEL);
            } else {
                if (AppSession.isLoggedIn()) {
                    startActivityForResult(
                            new Intent(activity, FollowChannelActivity.class),
                            REQUEST_FOLLOW);
                } else {
                    LoginHelper.showLogin(activity);
                }
            }
        }

        private class ChannelGridHolder {
            GridView gridView;
        }

        private class PostViewHolder {
            CircleImageView avatar;
            TextView title;
            TextView author;
            TextView date;
            TextView views;
            TextView comments;
            LinearLayout photoContainer;
        }
    }
}
