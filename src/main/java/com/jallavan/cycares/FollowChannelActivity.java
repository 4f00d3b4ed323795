/*
 * Lists channels in a pull-to-refresh grid and lets the user follow or unfollow one by tapping it.
 * onCreate calls setRefreshing(true) and relies on it reaching onRefresh, which resets the page to
 * 1 and calls loadChannels. A successful response replaces the list on page 1 or appends
 * otherwise, then saves the received channels through ChannelDao. A tap sends the opposite follow
 * state to the server and flips the local flag, redraws and updates the local store only after
 * success. ChannelAdapter shares the activity's channel list and keeps the page counter.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.dao.ChannelDao;
import com.jallavan.cycares.parse.ChannelParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注频道
 */
public class FollowChannelActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    // data
    private List<Channel> channels;
    /**
     * Shares the channels list and holds the page counter used by loadChannels.
     */
    private ChannelAdapter channelAdapter;

    // ui
    private PullToRefreshGridView gridLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_channel);

        gridLayout = findViewById(R.id.gv_follow_channel);

        channels = new ArrayList<Channel>();
        channelAdapter = new ChannelAdapter(this, channels);

        gridLayout.setAdapter(channelAdapter);
        gridLayout.setOnRefreshListener(this);
        gridLayout.setOnItemClickListener(this);

        // load data
        gridLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Resetting to page 1 makes the next successful response replace the list instead of
        // appending.
        channelAdapter.setPage(1);
        loadChannels();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes channels, the list the adapter displays.
        toggleFollow(channels.get(position));
    }

    // channels

    private void loadChannels() {
        RequestParams params = new RequestParams();
        // Requests a page of the adapter's size, 100 unless changed.
        params.put("list_rows", channelAdapter.getPageSize());
        params.put("p", channelAdapter.getPage());

        ApiClient.get("https://api.example/Api/Android/Channel/channels", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success and failure alike, so the refresh spinner always
                        // stops.
                        gridLayout.onRefreshComplete(); // stop waiting
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        super.onFailure(statusCode, headers, throwable, jsonObject);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                // This local list shadows the field, which is why the field is
                                // reached below through FollowChannelActivity.this.
                                ArrayList<Channel> channels = ChannelParser
                                        .parseList(response.getJSONArray("result"));

                                // the first page after a refresh replaces the list
                                if (channelAdapter.nextPage() == 2) {
                                    FollowChannelActivity.this.channels.clear();
                                }

                                FollowChannelActivity.this.channels.addAll(channels);
                                channelAdapter.notifyDataSetChanged();

                                // save
                                ChannelDao.saveChannels(getApplicationContext(), channels);
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(FollowChannelActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void toggleFollow(final Channel channel) {
        RequestParams params = new RequestParams();
        params.put("channel_id", channel.getId());
        // Sends the opposite of the current state: a followed channel sends 0, an unfollowed one
        // 1.
        params.put("is_follow", channel.isFollowed() ? 0 : 1);

        ApiClient.get("https://api.example/Api/Android/User/follow", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        super.onFailure(statusCode, headers, throwable, jsonObject);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                // Flips only after the server confirms, so a failed request leaves
                                // the tile as it was.
                                channel.setIsFollow(channel.isFollowed() ? 0 : 1);
                                channelAdapter.notifyDataSetChanged();

                                // update local
                                ChannelDao.updateFollow(channel.getId(), channel.isFollowed());
                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(FollowChannelActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Grid adapter drawing each channel as its name, with the selected state carrying whether it
     * is followed; it also keeps the paging counter.
     */
    private class ChannelAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<Channel> items;
        /**
         * Paging starts at page 1 with 100 rows per page.
         */
        private int page = 1;
        private int pageSize = 100;

        public ChannelAdapter(Context context, List<Channel> items) {
            this.items = items;
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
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
         * Increments and returns the new page number; loadChannels uses the returned value to spot
         * the first page.
         */
        public synchronized int nextPage() {
            this.page += 1;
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
            // Ids are just positions; no stable id is provided.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: inflate and look up the title once, cache it in the tag and
            // reuse it for recycled views.
            ChannelViewHolder holder = null;

            if (convertView == null) {
                holder = new ChannelViewHolder();
                convertView = inflater.inflate(R.layout.listitem_follow_channel, null);

                holder.titleView = convertView.findViewById(R.id.tv_listitem_follow_channel_title);

                convertView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) convertView.getTag();
            }

            Channel item = items.get(position);
            holder.titleView.setText(item.getName());
            // setSelected passes the followed state to the title's drawable state so followed and
            // unfollowed channels can be styled differently.
            holder.titleView.setSelected(item.isFollowed());

            return convertView;
        }

        /**
         * Adds to the shared list and redraws; loadChannels appends to the list directly instead.
         */
        public void appendItems(List<Channel> moreItems) {
            items.addAll(moreItems);
            notifyDataSetChanged();
        }

        private final class ChannelViewHolder {
            TextView titleView;
        }
    }
}
