/*
 * Lets the user move news channels between a draggable grid of followed channels and a grid of the
 * remaining ones, then saves the result. Both grids are first filled from NewsChannelDao; then the
 * server list is synced into the DAO and the grids are refilled from it. Tapping an item adds it
 * to the end of the other grid, flies a bitmap snapshot of it across a window overlay, and removes
 * it from the source grid. The animating flag blocks taps while a flight runs, and the final order
 * of both grids is written back on either back path.
 */
package com.jallavan.cycares;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.parse.ChannelParser;
import com.jallavan.cycares.model.Channel;
import com.jallavan.cycares.grid.DragGridAdapter;
import com.jallavan.cycares.grid.DragGridView;
import com.jallavan.cycares.grid.OtherGridAdapter;
import com.jallavan.cycares.grid.OtherGridView;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.dao.NewsChannelDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsChannelActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private DragGridView userGridView;
    private OtherGridView otherGridView;

    private DragGridAdapter userAdapter;
    private OtherGridAdapter otherAdapter;
    /**
     * Both lists are handed to the adapters, and refreshChannels refills these same list objects
     * in place before notifying the adapters.
     */
    private List<Channel> otherChannels = null;
    private List<Channel> mineChannels = null;
    boolean animating = false;// 动画正在进行时，不允许再次点击


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_channel);

        userGridView = (DragGridView) findViewById(R.id.userGridView);
        otherGridView = (OtherGridView) findViewById(R.id.otherGridView);

        // Locally stored channels are shown at once; loadChannels refills the grids once the
        // server list has been synced.
        initGrids();
        loadChannels();

    }

    private void initGrids() {
        // true returns the followed channels and false the others; saveChannelOrder writes the
        // follow flag with the same meaning.
        mineChannels = NewsChannelDao.queryNewsChannels(true);
        otherChannels = NewsChannelDao.queryNewsChannels(false);

        userAdapter = new DragGridAdapter(this, mineChannels);
        userGridView.setAdapter(userAdapter);
        otherAdapter = new OtherGridAdapter(this, otherChannels);
        otherGridView.setAdapter(otherAdapter);
        //设置GRidView的条目的点击事件
        otherGridView.setOnItemClickListener(this);
        userGridView.setOnItemClickListener(this);


    }

    private void refreshChannels() {
        mineChannels.clear();
        mineChannels.addAll(NewsChannelDao.queryNewsChannels(true));
        otherChannels.clear();
        otherChannels.addAll(NewsChannelDao.queryNewsChannels(false));


        userAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
    }

    private void loadChannels() {
        String url = "https://api2.example/Api/Android/Channel/channels";

        RequestParams requestParams = new RequestParams();
        ApiClient.get(url, requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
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

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    int code = response.getInt("code");

                    if (code == 0) {
                        JSONArray resultArray = response.getJSONArray("result");

                        ArrayList<Channel> channels = ChannelParser.parseList(resultArray);
                        // The server list is merged into local storage first and the grids are
                        // reloaded from the DAO, so they show what the DAO returns after syncing
                        // rather than the raw parsed list.
                        NewsChannelDao.syncNewsChannels(getApplicationContext(), channels);

                        refreshChannels();
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(NewsChannelActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }


    /**
     * GridView 的onItemClick事件
     *
     * @param parent   GridView
     * @param view     当前点击的Item条目
     * @param position 当前点击的Item索引
     * @param id       当前点击的Item的行id
     */

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // 如果点击的时候，之前动画还没结束，那么就让点击事件无效

        if (animating) {
            return;
        }
        switch (parent.getId()) {
            case R.id.userGridView:

                if (position >= 0) {

                    // The snapshot is taken before the item leaves the grid, because the real view
                    // is removed once the flight has started.
                    final ImageView moveImageView = snapshotView(view);
                    if (null == moveImageView) {
                        break;
                    }

                    TextView newTextView = (TextView) view.findViewById(R.id.text_item);
                    final int[] startLocation = new int[2];
                    // The start point is the item's text view in window coordinates, the same
                    // space as the end point read later.
                    newTextView.getLocationInWindow(startLocation);
                    final Channel channel = ((DragGridAdapter) parent.getAdapter()).getChannel(position);//获取点击的频道内容
                    // The appended copy in the other grid stays hidden until the flight lands;
                    // onAnimationEnd makes it visible again.
                    otherAdapter.setLastVisible(false);
                    //添加到最后一个
                    otherAdapter.addItem(channel);

                    // The 50 ms delay lets the grid lay out the appended item, so that
                    // getLastVisiblePosition refers to it when the end point is read.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                int[] endLocation = new int[2];
                                // 获取终点的坐标
                                otherGridView.getChildAt(otherGridView.getLastVisiblePosition()).getLocationInWindow(endLocation);
                                animateItem(moveImageView, startLocation, endLocation, channel, userGridView);
                                // The source item is removed only after the animation has been
                                // started; if reading the end point throws, the catch skips both
                                // the animation and this removal.
                                userAdapter.removeItem(position);
                            } catch (Exception e) {
                            }
                        }
                    }, 50L);

                }
                break;
            case R.id.otherGridView:

                // Mirror of the branch above with the grids swapped: tapping another channel adds
                // it to the end of the followed grid and removes it from this one.
                final ImageView moveImageView = snapshotView(view);
                if (null == moveImageView) {
                    break;
                }

                TextView newTextView = (TextView) view.findViewById(R.id.text_item);
                final int[] startLocation = new int[2];
                newTextView.getLocationInWindow(startLocation);
                final Channel channel = ((OtherGridAdapter) parent.getAdapter()).getChannel(position);//获取点击的频道内容
                userAdapter.setLastVisible(false);
                //添加到最后一个
                userAdapter.addItem(channel);
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        try {
                            int[] endLocation = new int[2];
                            // 获取终点的坐标
                            userGridView.getChildAt(userGridView.getLastVisiblePosition()).getLocationInWindow(endLocation);
                            animateItem(moveImageView, startLocation, endLocation, channel, otherGridView);
                            otherAdapter.removeItem(position);
                        } catch (Exception e) {
                        }
                    }
                }, 50L);

                break;
            default:
                break;
        }
    }


    /**
     * 点击ITEM移动动画
     */

    private void animateItem(final View moveView,  int[] startLocation, int[] endLocation, final Channel moveChannel, final GridView clickGridView) {
        // initLocation is the snapshot's own window position, used as the margins at which
        // attachView places it in the overlay.
        int[] initLocation = new int[2];
        // 获取传递过来的VIEW的坐标
        moveView.getLocationInWindow(initLocation);
        // 得到要移动的VIEW,并放入对应的容器中
        final ViewGroup moveViewGroup = createOverlay();
        // 创建移动VIEW
        final View attachedView = attachView(moveViewGroup, moveView, initLocation);
        // 计算位移
        TranslateAnimation moveAnimation = new TranslateAnimation(startLocation[0], endLocation[0], startLocation[1], endLocation[1]);
        moveAnimation.setDuration(300L);// 动画时间

        AnimationSet moveAnimationSet = new AnimationSet(true);
        moveAnimationSet.setFillAfter(false);// 动画效果执行完毕后，View对象不保留在终止的位置
        moveAnimationSet.addAnimation(moveAnimation);
        attachedView.startAnimation(moveAnimationSet);
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                // The flag is set only when the animation actually starts, so taps during the 50
                // ms delay before it are not blocked.
                animating = true;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The snapshot and its overlay are detached from the decor view, so no leftover
                // layer stays on screen.
                moveViewGroup.removeView(attachedView);
                ((ViewGroup) getWindow().getDecorView()).removeView(moveViewGroup);
                // instanceof 方法判断是否是同一类
                if (clickGridView instanceof DragGridView) {

                    // A tap in the followed grid moved an item into the other grid, so that grid
                    // reveals its hidden last item and the followed grid clears its moving state;
                    // the else branch handles the reverse move.
                    otherAdapter.setLastVisible(true);
                    otherAdapter.notifyDataSetChanged();
                    userAdapter.clearMoving();
                } else {
                    userAdapter.setLastVisible(true);
                    userAdapter.notifyDataSetChanged();
                    otherAdapter.clearMoving();
                }
                animating = false;

            }
        });
    }


    // 将View添加到容器中，并放在指定的位置
    private View attachView(ViewGroup viewGroup, View view, int[] location) {

        // Window coordinates become left and top margins inside the full-window overlay made by
        // createOverlay.
        int x = location[0];
        int y = location[1];

        viewGroup.addView(view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        view.setLayoutParams(layoutParams);
        return view;
    }

    // 创建移动的ITEM对应的ViewGroup布局容器
    private ViewGroup createOverlay() {
        // The overlay is added to the decor view so it spans the whole window and draws over the
        // activity's content.
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        viewGroup.addView(linearLayout);
        return linearLayout;
    }

    /**
     * 获取点击的Item的对应View
     */
    private ImageView snapshotView(View view) {
        // Destroying the old cache first makes the drawing cache rebuild from the view's current
        // look, and the bitmap is taken before caching is turned off again.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    private void saveChannelOrder() {
        // Items are read from the adapters, which hold the positions after any moves and drags.
        List<Channel> newUserChannels = userAdapter.getItems();
        List<Channel> newOtherChannels = otherAdapter.getItems();

        for (int i = 0; i < newUserChannels.size(); i++) {
            NewsChannelDao.updateFollowAndOrder(newUserChannels.get(i).getId(), true, i);
        }

        for (int i = 0; i < newOtherChannels.size(); i++) {
            // Other channels continue the numbering after the followed ones, so the order is one
            // sequence across both groups: with 3 followed and 2 other channels, the followed get
            // 0, 1, 2 and the others get 3 and 4.
            NewsChannelDao.updateFollowAndOrder(newOtherChannels.get(i).getId(), false, newUserChannels.size() + i);
        }
    }

    @Override
    public void onBackClick(View v) {
        // Saving runs on both the toolbar back button and the system back key, so neither exit
        // loses the new order.
        saveChannelOrder();
        super.onBackClick(v);
    }

    @Override
    public void onBackPressed() {
        saveChannelOrder();
        super.onBackPressed();
    }
}
