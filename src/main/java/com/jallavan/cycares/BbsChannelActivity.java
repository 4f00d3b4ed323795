/*
 * Lists one forum section's posts from the server, page by page. A pull down reloads from page
 * one, a pull up fetches the next page, and a tap opens a post. The section comes from the
 * starting intent, and the post adapter keeps the page number and is given the posts list. The
 * compose button opens PostActivity for this section, and a successful post reloads the list.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallavan.cycares.adapter.PostAdapter;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.parse.TopicParser;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forum section's posts, where a new post to the section starts. After a new post the caller is
 * answered RESULT_OK, so that it reloads its sections.
 */
public class BbsChannelActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Must hold a Channel, because onCreate reads its name straight away.
     */
    public static final String EXTRA_CHANNEL = "cycares.channel";

    private Channel channel;
    private List<Post> posts;
    private PostAdapter adapter;
    private PullToRefreshListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_channel);

        channel = getIntent().getParcelableExtra(EXTRA_CHANNEL);
        ((TextView) findViewById(R.id.tv_title)).setText(channel.getName());

        posts = new ArrayList<Post>();
        adapter = new PostAdapter(this, posts);
        listView = (PullToRefreshListView) findViewById(R.id.lv_bbs_channel);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // The first load is started by putting the list into its refreshing state, not by calling
        // loadPosts directly.
        listView.setRefreshing(true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting to page 1 is what lets the success branch in loadPosts clear the old rows.
        adapter.setPage(1);
        loadPosts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadPosts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count one header row ahead of the posts, hence the minus one.
        PostsDetailActivity.start(this, adapter.getPostItem(position - 1));
    }

    public void onPostClick(View v) {
        PostActivity.startWithChannel(this, channel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 4002 answer to REQUEST_POST counts as a new post; any other result leaves the
        // list as it is.
        if (requestCode == PostActivity.REQUEST_POST && resultCode == 4002) {
            setResult(RESULT_OK);
            listView.setRefreshing(true);
        }
    }

    private void loadPosts() {
        RequestParams params = new RequestParams();
        params.put("channel_id", channel.getId());
        // The page size and number both come from the adapter, so the request matches the paging
        // it keeps.
        params.put("list_rows", adapter.getPageSize());
        params.put("p", adapter.getPage());
        ApiClient.get("https://api2.forum.example/Api/Android/Bbs/hotPosts", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success and failure alike, so the pull indicator is always
                        // closed.
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                List<Post> page = TopicParser.parseList(response.getJSONArray("result"));
                                // nextPage returning 2 marks the page just loaded as the first
                                // one, so posts, the list given to the adapter, is cleared before
                                // adding. Later pages are appended.
                                if (adapter.nextPage() == 2) {
                                    posts.clear();
                                }
                                adapter.addItems(page);
                            } else {
                                // A non-zero code shows the server's msg, and nextPage is not
                                // called.
                                ToastHelper.getInstance(BbsChannelActivity.this).showText(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged; no message is shown.
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
