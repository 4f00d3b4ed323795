/*
 * Lists replies from the reply_me endpoint in a pull-to-refresh list and, on tap, opens the post
 * whose id is the reply's parentId. Pull-down resets ReplyAdapter's page to 1, pull-up keeps it,
 * and on code 0 the callback advances the page, clears the replies list only for a first-page
 * answer, appends the parsed items and notifies the adapter. ReplyAdapter holds no list of its
 * own; as an inner class it reads the fragment's replies field directly for counts, items and
 * rows.
 */
package com.jallavan.cycares.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.parse.ProfileCommentParser;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.ToastHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回帖
 */
public class ReplyFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;
    private ReplyAdapter adapter;
    /**
     * Read directly by ReplyAdapter; filled only in the success callback of loadReplies.
     */
    private List<ReplyItem> replies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bbs_reply, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (PullToRefreshListView) activity.findViewById(R.id.pl_bbs_reply);
        replies = new ArrayList<>();
        // No list is passed: the adapter reads replies from the enclosing fragment.
        adapter = new ReplyAdapter(activity);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        View emptyView=activity.getLayoutInflater().inflate(R.layout.no_data_view,null);
        listView.setEmptyView(emptyView);

        // Nothing else calls loadReplies, so the first page arrives through a refresh callback.
        listView.setRefreshing(true);
    }

    /**
     * 加载回复列表
     */
    private void loadReplies() {
        // Requests the adapter's current page; the page is advanced only on a code-0 answer, so a
        // failure repeats the same page next time.
        RequestParams params = new RequestParams();
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.forum.example/Api/Android/bbs/reply_me", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                // Resets the pull indicator after success or failure.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    int code = json.getInt("code");
                    if (code == 0) {
                        List<ReplyItem> listItems = ProfileCommentParser.parseList(json.getJSONArray("result"), ReplyFragment.this);
                        // nextPage returning 2 means this was page 1, so earlier replies are
                        // dropped before the new ones are appended.
                        if (adapter.nextPage() == 2) {
                            replies.clear();
                        }

                        replies.addAll(listItems);
                        // The empty toast is shown for any empty page, the first one included.
                        if(listItems.size()==0){
                            ToastHelper.getInstance(activity).showText(R.string.search_listitem_empty);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        String msg = json.getString("msg");
                        ToastHelper.getInstance(activity).showText(msg);

                    }
                } catch (JSONException e) {
                    // Parsing errors are only logged, and the list stays as it was.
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
        // Reset so the next success replaces the list.
        adapter.setPage(1);
        loadReplies();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        //加载更多
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Uses the current page, already one past the last one loaded.
        loadReplies();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position includes the pull-to-refresh header row, hence the -1; parentId is passed as
        // the id of the post to open.
        PostsDetailActivity.startById(activity, replies.get(position - 1).getParentId());
    }

    /**
     * Row model for one reply: its own id, text, status, quoted text, the id of the post it
     * belongs to, its author, the replied-to user and a creation time in milliseconds. As an inner
     * class it needs an enclosing fragment, such as the one passed to ProfileCommentParser.
     */
    public class ReplyItem {
        private int replyId;
        private String content;
        private int status;
        private String quotedContent;
        private int parentId;
        private User author;
        private User replyUser;
        /**
         * Boxed Long; getView unboxes it into a Date, so it must be set before the row is shown.
         */
        private Long createTime;

        public User getReplyUser() {
            return replyUser;
        }

        public void setReplyUser(User replyUser) {
            this.replyUser = replyUser;
        }

        public User getAuthor() {
            return author;
        }

        public void setAuthor(User author) {
            this.author = author;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getQuotedContent() {
            return quotedContent;
        }

        public void setQuotedContent(String quotedContent) {
            this.quotedContent = quotedContent;
        }

        public int getParentId() {
            return parentId;
        }

        public void setParentId(int parentId) {
            this.parentId = parentId;
        }

        public Long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Long createTime) {
            this.createTime = createTime;
        }

        public int getReplyId() {
            return replyId;
        }

        public void setReplyId(int replyId) {
            this.replyId = replyId;
        }
    }

    /**
     * Supplies rows from the fragment's replies list and keeps the paging state loadReplies reads.
     * Every view in a row is set on each bind, so a recycled row never keeps text from an earlier
     * reply.
     */
    class ReplyAdapter extends BaseAdapter {

        /**
         * Next page to request, starting at 1; moved only by setPage and nextPage.
         */
        private int page = 1;
        private int pageSize = 20;

        private Context context;
        private LayoutInflater inflater;

        private ImageLoader imageLoader;

        public ReplyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            imageLoader = ImageLoader.getInstance();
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
         * Increments and returns the new page; loadReplies compares the result with 2 to spot a
         * first-page answer.
         */
        public synchronized int nextPage() {
            ++this.page;
            return this.page;
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReplyViewHolder viewHolder;
            // Inflates a new row and caches its views in a holder stored as the tag, or reuses the
            // holder of a recycled row.
            if (convertView == null) {
                viewHolder = new ReplyViewHolder();
                convertView = inflater.inflate(R.layout.listitem_reply, null);

                viewHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.img_post_photo);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_reply_item_name);
                viewHolder.levelView = (TextView) convertView.findViewById(R.id.tv_profile_reply_level);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_profile_reply_date);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_reply_item_content);
                viewHolder.quoteView = (TextView) convertView.findViewById(R.id.tv_comment_reply_item_comment_content);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ReplyViewHolder) convertView.getTag();
            }

            ReplyItem item = replies.get(position);
            // The author, its level and createTime are used without null checks, so each reply
            // needs all three.
            User author = item.getAuthor();
            imageLoader.displayImage(ImageUrlUtils.fullImageUrl(author.getAvatar()), viewHolder.avatarView);
            viewHolder.nameView.setText(author.getNickname());
            viewHolder.levelView.setText(author.getLevel().getName());
            // Includes hours and minutes, unlike the date-only format of the comment list.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
            viewHolder.dateView.setText(sdf.format(new Date(item.getCreateTime())));
            viewHolder.contentView.setText(item.getContent());
            // Set on every bind, even when null, so a recycled row does not keep an old quote.
            viewHolder.quoteView.setText(item.getQuotedContent());

            return convertView;
        }

        @Override
        public boolean isEmpty() {
            // Hides the empty view until a page has loaded (page above 1); afterwards an empty
            // replies list shows it.
            if (this.page > 1) {
                return this.getCount() == 0;
            } else {
                return false;
            }
        }

        /**
         * Child views of one reply row, looked up once per inflated row.
         */
        private final class ReplyViewHolder {

            CircleImageView avatarView;
            TextView nameView;
            TextView levelView;
            TextView dateView;
            TextView contentView;
            TextView quoteView;
        }
    }
}
