/*
 * Lists the posts returned by the my_posts endpoint in a pull-to-refresh list and opens a post's
 * detail screen on tap. Pull-down resets PostAdapter's page to 1, pull-up keeps it, and loadPosts
 * sends the page and page size. On code 0 the callback advances the page, clears the shared posts
 * list only for a first-page answer, and appends the parsed posts. PostAdapter is built on the
 * same posts list that the callback fills, so notifyDataSetChanged is enough to show new rows.
 */
package com.jallavan.cycares.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.PostsDetailActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.adapter.PostAdapter;
import com.jallavan.cycares.fragment.SupportBaseFragment;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.parse.TopicParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题
 */
public class MyPostFragment extends SupportBaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;
    private PostAdapter adapter;
    private List<Post> posts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bbs_mypost, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (PullToRefreshListView) activity.findViewById(R.id.pl_bbs_mypost);
        posts = new ArrayList<>();
        // The adapter receives the posts list itself, so the clearing and appending in loadPosts
        // change what it shows.
        adapter = new PostAdapter(activity, posts);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        View emptyView=activity.getLayoutInflater().inflate(R.layout.no_data_view,null);
        listView.setEmptyView(emptyView);

        // Nothing else here calls loadPosts, so the first page comes through a refresh callback.
        listView.setRefreshing(true);
    }

    /**
     * 加载帖子列表
     */
    private void loadPosts() {
        // Page and page size come from PostAdapter; the page is advanced only after a successful
        // code-0 answer.
        RequestParams params = new RequestParams();
        params.put("p", adapter.getPage());
        params.put("list_rows", adapter.getPageSize());
        ApiClient.get("https://api.forum.example/Api/Android/Bbs/my_posts", params, new ApiResponseHandler(activity, new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                // Resets the pull indicator after success or failure alike.
                listView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                try {
                    int code = json.getInt("code");
                    if (code == 0) {
                        List<Post> listItems = TopicParser.parseList(json.getJSONArray("result"));
                        // nextPage returning 2 means this answer was for page 1, so old rows are
                        // replaced; on later pages an empty answer only shows a toast and nothing
                        // is appended.
                        if (adapter.nextPage() == 2) {
                            posts.clear();
                        } else if (listItems.size() == 0) {
                            ToastHelper.getInstance(activity).showText(R.string.search_listitem_empty);

                        }

                        posts.addAll(listItems);
                        adapter.notifyDataSetChanged();
                    } else {
                        String msg = json.getString("msg");
                        ToastHelper.getInstance(activity).showText(msg);

                    }
                } catch (JSONException e) {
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
        // Reset so the next success replaces rather than appends.
        adapter.setPage(1);
        loadPosts();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        //加载更多
        String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Requests the current page, which is already one past the last loaded page.
        loadPosts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Subtracts the pull-to-refresh header row from position; there is no null check here, so
        // every row must hold a Post.
        Post post = (Post) adapter.getItem(position - 1);
        PostsDetailActivity.startById(activity, post.getId());
    }
}
