/*
 * Shows one news article and its comment thread in a single pull-to-refresh list. Row 0 is a
 * header holding a banner of related products, the title, the date and source, the caption and the
 * HTML body. Every later row is one comment with its nested replies. onCreate resolves the News
 * from the intent, builds the hidden header and starts a refresh. Pull-down resets paging and
 * loads the detail; its success fills the header and then chains the first comment page, and
 * pull-up fetches further pages. A reply tap stores replyTarget and replyPosition, which
 * onSendClick and postReply then read to decide what the posted text answers.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.adapter.RelaProductAdapter;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ImageUrlUtils;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.Comment;
import com.jallavan.cycares.model.News;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.parse.ArticleParser;
import com.jallavan.cycares.parse.CommentParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two-way refresh listener lets pull-down (reload the article and restart comments) and
 * pull-up (append the next comment page) go to different loaders.
 */
public class NewsDetailActivity extends DetailBaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Extra key for callers that only know the id; see startById.
     */
    public static final String EXTRA_NEWS_ID = "cycares.news_id";
    /**
     * Extra key for a parcelable News that is already partly filled; buildShareContent prefers it
     * over the id.
     */
    public static final String EXTRA_NEWS = "cycares.news";

    /**
     * Replaced as a whole object on each successful detail load. The favorite and share callbacks
     * read this field when they run, so they always see the latest object.
     */
    private News news;

    private PullToRefreshListView commentList;

    private CommentAdapter adapter;

    /**
     * Backing data for the comment rows: adapter position p shows comments.get(p - 1), because
     * position 0 is the header.
     */
    private List<Comment> comments;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;

    /**
     * Inflated once and returned by getView for every header-type row, so the same instance is
     * always the list's first row.
     */
    private View headerView;

    private AutoScrollViewPager bannerPager;

    private CirclePageIndicator bannerIndicator;

    private RelaProductAdapter bannerAdapter;

    private TextView timeView;

    private TextView titleView;

    private TextView captionView;

    private WebView contentWebView;

    private View sendWrapper;

    private View commentButtonWrapper;

    private View sendButton;

    private EditText inputEditText;

    /**
     * Holds the tag of the last tapped reply source: a Comment, a Comment.Reply, or anything else,
     * which onSendClick treats as a new comment on the article.
     */
    private Object replyTarget;

    private InputMethodManager inputMethodManager;

    /**
     * Adapter position of the row whose reply control was tapped, or -1 when the tapped view had
     * no hit_position tag. For a Comment.Reply target, onSendClick maps it back to its parent
     * comment with replyPosition - 1.
     */
    private int replyPosition;

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, so the list keeps separate
     * recycle pools for comment rows and the header.
     */
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        setTitle(R.string.activity_title_news_detail);

        imageLoader = ImageLoader.getInstance();
        inflater = getLayoutInflater();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        commentList = (PullToRefreshListView) findViewById(R.id.lv_news_container);
        // The activity itself receives both refresh directions through onPullDownToRefresh and
        // onPullUpToRefresh.
        commentList.setOnRefreshListener(this);

        comments = new ArrayList<Comment>();
        adapter = new CommentAdapter();
        // Attached while comments is still empty, so getCount is 1 and only the still-invisible
        // header row exists.
        commentList.setAdapter(adapter);

        // Must run before initHeaderView and initFavoriteAndShare, both of which dereference news.
        buildShareContent();
        sendWrapper = findViewById(R.id.ll_news_detail_send_btn_wrapper);

        commentButtonWrapper = findViewById(R.id.ll_news_detail_comment_btn_wrapper);
        // The bottom comment button shares replyClickListener but carries no Comment or Reply tag,
        // so tapping it sets up a comment on the article itself.
        commentButtonWrapper.setOnClickListener(replyClickListener);

        sendButton = findViewById(R.id.tv_news_detail_send);
        inputEditText = (EditText) findViewById(R.id.et_news_detail_send_content);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables Send only while the raw text is non-empty. Whitespace alone still
                // enables it, which is why onSendClick trims and rejects blank input again.
                if (s.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        // Tapping the list outside the open input bar collapses it back to the comment button and
        // hides the keyboard.
        commentList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    boolean isTouchInside = isTouchInside(sendWrapper, motionEvent);
                    if (!isTouchInside && sendWrapper.getVisibility() == View.VISIBLE) {
                        sendWrapper.setVisibility(View.GONE);
                        commentButtonWrapper.setVisibility(View.VISIBLE);
                        inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    }
                }
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // dispatches clicks after the bar is collapsed.
                return false;
            }
        });

        initHeaderView();
        initFavoriteAndShare();

        // The list starts in the refreshing state. In this pull-to-refresh library that runs
        // onPullDownToRefresh, which makes the first detail request.
        commentList.setRefreshing(true);
    }

    /**
     * Tests an event's raw screen coordinates against the view's on-screen rectangle, edges
     * included. Example: a bar at screen (0, 1500) that is 1080 by 150 px contains rawY 1650 but
     * not rawY 1651 or 1499.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (event.getRawX() < x || event.getRawX() > (x + view.getWidth()) || event.getRawY() < y || event.getRawY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * Takes the full News when one was passed. Otherwise it builds an empty News carrying only the
     * id, which defaults to 0 when no id extra exists. The header stays hidden until the detail
     * response fills in the rest.
     */
    private void buildShareContent() {
        news = getIntent().getParcelableExtra(EXTRA_NEWS);
        if (news == null) {
            news = new News();
            int newsId = getIntent().getIntExtra(EXTRA_NEWS_ID, 0);
            news.setId(newsId);
        }
    }

    private void initHeaderView() {
        // Inflated without a parent so the ListView supplies the row layout params when the view
        // is first returned from getView.
        headerView = inflater.inflate(R.layout.listitem_news_detail_header, null);
        bannerPager = (AutoScrollViewPager) headerView.findViewById(R.id.vp_news_detail_banner);
        bannerIndicator = (CirclePageIndicator) headerView.findViewById(R.id.cpi_news_detail_banner);
        timeView = (TextView) headerView.findViewById(R.id.tv_news_detail_time);
        titleView = (TextView) headerView.findViewById(R.id.tv_news_detail_title);
        captionView = (TextView) headerView.findViewById(R.id.tv_news_detail_caption);
        contentWebView = (WebView) headerView.findViewById(R.id.wv_news_detail_content);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setLoadsImagesAutomatically(true);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.setVerticalScrollBarEnabled(false);
        // Sends every link clicked in the article body to WebBrowserActivity. Returning true stops
        // the embedded WebView from navigating away from the article.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(NewsDetailActivity.this, url);
                return true;
            }
        });
        // Guarantees a non-null list, so the size() call, the banner adapter and populateHeader's
        // later size() call all have a list to work on.
        if (news.getRelaProducts() == null) {
            news.setRelaProducts(new ArrayList<Product>());
        }
        int bannerCount = news.getRelaProducts().size();
        bannerAdapter = new RelaProductAdapter(NewsDetailActivity.this, news.getRelaProducts());
        bannerPager.setAdapter(bannerAdapter);
        // The indicator is given the real item count, so it draws one dot per related product.
        bannerIndicator.setViewPager(bannerPager, bannerCount);
        if (bannerCount == 0) {
            bannerPager.setVisibility(View.GONE);
            bannerIndicator.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the header's space in row 0 while the data is still
        // missing; populateHeader makes it visible.
        headerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hooks the favorite toggle and the share sheet into DetailBaseActivity. Both callbacks read
     * the current news object when invoked.
     */
    private void initFavoriteAndShare() {
        setFavController(new FavController() {

            @Override
            public FavState getFavState() {
                FavState state = new FavState();
                state.outId = news.getId();
                state.type = 4;
                // Reports the requested new state, the inverse of the current flag, so each tap
                // toggles. outId and type identify the item, and the same 4 is passed to
                // HtmlUtil.getShareUrl.
                state.isFav = !news.isFav();
                return state;
            }

            @Override
            public void onFavUpdated() {
                // Flips the stored flag only after the update succeeded: 0 when it was a favorite,
                // 1 when it was not. On failure nothing changes, so the icon stays in sync with
                // news.
                news.setIsFav(news.isFav() ? 0 : 1);
            }

            @Override
            public void onFavFailure(int code, Object response) {
            }
        });

        setShareProvider(new ShareProvider() {

            @Override
            public ShareContent getShareContent() {
                ShareContent sc = new ShareContent();
                sc.title = news.getTitle();
                sc.text = news.getCaption();
                sc.imageUrl = news.getPic();
                sc.url = HtmlUtil.getShareUrl(4, news.getId());
                return sc;
            }

            @Override
            public void onShareResult(int code, Object response) {

            }

            @Override
            public void onShareFinished() {
            }

        });
    }

    /**
     * Copies the freshly parsed news into the header views and then reveals the header. It runs on
     * every successful detail load, so each visibility is set both ways.
     */
    private void populateHeader() {
        titleView.setText(String.valueOf(news.getTitle()));
        // Shows createTime (epoch milliseconds) in yyyy.MM.dd form, followed by two spaces and the
        // source name.
        timeView.setText((new SimpleDateFormat("yyyy.MM.dd")).format(new Date(news.getCreateTime())) + "  " + news.getSource());

        captionView.setText(news.getCaption());
        // The body is wrapped by HtmlUtil and loaded with a null base URL. Relative links in the
        // content therefore have no site to resolve against.
        contentWebView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(news.getContent()), "text/html", "utf-8", null);

        final int bannerCount = news.getRelaProducts().size();
        // Swaps in the new product list, then updates the indicator's page count so the dots match
        // the new size.
        bannerAdapter.setItems(news.getRelaProducts());
        bannerIndicator.setRecyclePageCount(bannerCount);
        if (bannerCount == 0) {
            bannerPager.setVisibility(View.GONE);
            bannerIndicator.setVisibility(View.GONE);
        } else {
            bannerPager.setVisibility(View.VISIBLE);
            bannerIndicator.setVisibility(View.VISIBLE);
        }
        // Syncs the favorite control with the flag from the server response.
        setFavSelected(news.isFav());
        headerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Restarts paging at 1 before reloading. loadNewsDetail chains loadComments, so the list
        // is rebuilt from the first page.
        adapter.setPage(1);
        loadNewsDetail();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        // Requests adapter.getPage(), which the previous successful load already advanced. A
        // failed load leaves the page unchanged, so the next pull retries the same page.
        loadComments();
    }

    /**
     * Adapts the article header plus the comments list. Its page field is the paging cursor that
     * loadComments sends and advances.
     */
    private class CommentAdapter extends BaseAdapter {

        private int pageSize = 20;

        /**
         * Next page to request, starting at 1. It becomes 2 only after the first page arrives,
         * which is how loadComments tells that it must replace the old rows rather than append.
         */
        private int page = 1;

        public CommentAdapter() {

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
         * Advances and returns the cursor. The caller compares the result with 2 to detect that
         * the page just loaded was the first.
         */
        public synchronized int nextPage() {
            this.page++;
            return page;
        }


        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_COMMENT;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // The extra 1 is the header row, so an article with no comments still shows its
            // header.
            return comments.size() + 1;
        }

        @Override
        public Object getItem(int pos) {
            // Returns null, so the list's item lookups give nothing. Rows are reached through
            // comments and the view tags instead.
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            final int viewType = getItemViewType(position);
            // A new comment row inflates its layout and caches a ViewHolder in the tag. A new
            // header row reuses the single headerView. Separate view types ensure a recycled
            // convertView is always of the same kind.
            if (convertView == null) {
                switch (viewType) {
                    case VIEW_TYPE_COMMENT:
                        vh = new ViewHolder();
                        convertView = inflater.inflate(R.layout.listitem_comment, null);
                        vh.nicknameView = (TextView) convertView
                                .findViewById(R.id.tv_listitem_comment_user_nickname);
                        vh.levelView = (TextView) convertView
                                .findViewById(R.id.tv_listitem_comment_user_level);
                        vh.avatarView = (ImageView) convertView
                                .findViewById(R.id.iv_listitem_comment_user_avatar);
                        vh.timeView = (TextView) convertView
                                .findViewById(R.id.tv_listitem_comment_time);
                        vh.contentView = (TextView) convertView
                                .findViewById(R.id.tv_listitem_comment_title);
                        vh.replyButton = convertView.findViewById(R.id.tv_listitem_comment_reply);
                        vh.replyContainer = (ViewGroup) convertView.findViewById(R.id.ll_listitem_comment_reply_container);
                        convertView.setTag(vh);
                        break;
                    case VIEW_TYPE_HEADER:
                        convertView = headerView;
                        break;
                    default:
                        break;
                }
            } else {

                switch (viewType) {
                    case VIEW_TYPE_COMMENT:
                        vh = (ViewHolder) convertView.getTag();
                        break;
                    case VIEW_TYPE_HEADER:
                        break;
                    default:
                        break;
                }
            }

            switch (viewType) {
                case VIEW_TYPE_COMMENT:
                    User user;
                    // Position 1 maps to comments index 0 to skip the header.
                    Comment comment = comments.get(position - 1);
                    user = comment.getUser();
                    vh.nicknameView.setText(user.getNickname());
                    vh.levelView.setText(user.getLevel().getName());
                    vh.timeView.setText(new SimpleDateFormat("yyyy.MM.dd").format(new Date(comment
                            .getCreateTime())));
                    String avatarUrl = user.getAvatar();
                    // A recycled row may still show another user's avatar, so an empty URL
                    // explicitly resets it to the default image.
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        imageLoader.displayImage(ImageUrlUtils.fullImageUrl(avatarUrl),
                                vh.avatarView);
                    } else {
                        vh.avatarView.setImageResource(R.mipmap.ic_default_user_avatar);
                    }
                    vh.contentView.setText(comment.getContent());
                    // The reply button carries the Comment and its row position, which
                    // replyClickListener reads to set the reply hint and scroll.
                    vh.replyButton.setTag(comment);
                    vh.replyButton.setTag(R.id.hit_position, position);
                    vh.replyButton.setOnClickListener(replyClickListener);
                    bindReplies(vh.replyContainer, comment, position);
                    break;
                case VIEW_TYPE_HEADER:
                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Rebuilds the reply lines under one comment. All old children are removed first because
         * the row may be recycled from a different comment.
         */
        private void bindReplies(ViewGroup container, Comment comment, int position) {
            container.removeAllViews();
            final List<Comment.Reply> replyList = comment.getReplyList();
            if (replyList != null) {
                int userId = comment.getUser().getId();
                int n = replyList.size();
                Comment.Reply reply;
                TextView tvReply;
                User destUser;
                View v;
                LinearLayout.LayoutParams lp;
                for (int i = 0; i < n; i++) {
                    reply = replyList.get(i);
                    v = inflater.inflate(R.layout.listitem_comment_reply, null);
                    tvReply = (TextView) v;
                    destUser = reply.getToUser();
                    // Replies addressed to the comment's own author use format_2 (sender and
                    // text). Replies to anyone else use format_1, which also names the recipient.
                    if (userId == destUser.getId()) {
                        tvReply.setText(Html.fromHtml(String.format(
                                getString(R.string.comment_reply_format_2),
                                htmlText(reply.getFromUser().getNickname()),
                                htmlText(reply.getContent())
                        )));
                    } else {
                        tvReply.setText(Html.fromHtml(String.format(
                                getString(R.string.comment_reply_format_1),
                                htmlText(reply.getFromUser().getNickname()),
                                htmlText(destUser.getNickname()),
                                htmlText(reply.getContent())
                        )));
                    }
                    // Backgrounds follow the reply's place in the stack. Example with n = 3: index
                    // 0 gets top, index 1 gets middle, index 2 gets bottom. A lone reply gets
                    // single, and every reply after the first gets a 1 px top margin as a divider.
                    if (n == 1) {
                        tvReply.setBackgroundResource(R.drawable.comment_reply_item_single_selector);
                    } else {
                        if (i == 0) {
                            tvReply.setBackgroundResource(R.drawable.comment_reply_item_top_selector);
                        } else if (i + 1 == n) {
                            lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = 1;
                            tvReply.setLayoutParams(lp);
                            tvReply.setBackgroundResource(R.drawable.comment_reply_item_bottom_selector);
                        } else {
                            lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = 1;
                            tvReply.setLayoutParams(lp);
                            tvReply.setBackgroundResource(R.drawable.comment_reply_item_middle_selector);
                        }
                    }
                    // A tap on a reply line targets that reply, so the answer goes to its sender.
                    // The row position is stored so the parent comment can be found later.
                    v.setTag(reply);
                    v.setTag(R.id.hit_position, position);
                    v.setOnClickListener(replyClickListener);
                    container.addView(v);
                }
            }
        }

        /**
         * Passes null through unescaped; any other text goes through TextUtils.htmlEncode.
         */
        private String htmlText(String text) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }

        /**
         * Caches a comment row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {

            TextView nicknameView;
            TextView levelView;
            ImageView avatarView;
            TextView timeView;
            TextView contentView;
            View replyButton;
            ViewGroup replyContainer;
        }

    }


    /**
     * Shared by the bottom comment button, each comment's reply button and each reply line. The
     * view's tag decides what the next Send will answer.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            replyTarget = view.getTag();

            if (replyTarget instanceof Comment) {
                Comment c = (Comment) replyTarget;
                // The hint is the fixed reply prefix followed by the nickname of whoever will
                // receive the answer.
                inputEditText.setHint("回复" + c.getUser().getNickname());
            } else if (replyTarget instanceof Comment.Reply) {
                Comment.Reply r = (Comment.Reply) replyTarget;
                inputEditText.setHint("回复" + r.getFromUser().getNickname());
            } else {
                inputEditText.setHint("");
            }

            // Swaps the comment button for the input bar and forces the keyboard open on the text
            // field.
            commentButtonWrapper.setVisibility(View.GONE);
            sendWrapper.setVisibility(View.VISIBLE);
            inputEditText.requestFocus();

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);

            Object objPos = view.getTag(R.id.hit_position);
            // Only row views carry a position. After 500 ms the list is scrolled so the tapped row
            // sits near the top. The +1 converts the adapter position to the wrapped ListView's
            // position, which also counts the refresh header. -view.getTop() shifts the row up by
            // the tapped view's offset within its parent.
            if (objPos instanceof Integer) {
                replyPosition = (Integer) objPos;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // scroll the tapped item into view
                        commentList.getRefreshableView().setSelectionFromTop(replyPosition + 1, -view.getTop());
                    }
                }, 500);
            } else {
                // -1 means no row is involved, as for the bottom button.
                replyPosition = -1;
            }
        }
    };

    /**
     * Starts the screen with only an id; the header then waits for the detail response.
     */
    public static void startById(Context context, int article_id) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra(EXTRA_NEWS_ID, article_id);
        context.startActivity(intent);
    }

    /**
     * Starts the screen with a parcelable News, so its fields and related products are present
     * before loading.
     */
    public static void startWithNews(Context context, News news) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra(EXTRA_NEWS, news);
        context.startActivity(intent);
    }

    /**
     * Fetches one comment page of getPageSize() rows (20 unless changed) at the adapter's current
     * page.
     */
    private void loadComments() {
        RequestParams params = new RequestParams();
        params.put("news_id", news.getId());
        params.put("list_rows", adapter.getPageSize());
        params.put("p", adapter.getPage());
        ApiClient.get(
                "https://api.example/Api/Android/News/comments",
                params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends the refresh indicator on success and failure alike.
                        commentList.onRefreshComplete();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                // Trace: pull-down sets page 1 and requests p=1. On success
                                // nextPage returns 2, so old rows are cleared before adding. A
                                // pull-up then requests p=2, and its success moves the cursor to 3
                                // and appends.
                                if (adapter.nextPage() == 2) {
                                    comments.clear();
                                }
                                ArrayList<Comment> newComments = CommentParser
                                        .parseList(jsonObject.getJSONArray("result"));
                                comments.addAll(newComments);
                                adapter.notifyDataSetChanged();
                                if (newComments.size() == 0 && adapter.getPage() > 2) {
                                }
                            } else {
                                // A non-zero code leaves comments and the cursor untouched and
                                // shows the server's message.
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(NewsDetailActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }));

    }

    /**
     * Sends the typed text as a new article comment or as a reply, chosen by the type of
     * replyTarget. Users who are not logged in get the login screen instead.
     */
    public void onSendClick(View view) {
        if (!AppSession.isLoggedIn()) {
            LoginHelper.showLogin(NewsDetailActivity.this);
        } else {
            if (TextUtils.isEmpty(AppSession.getLoginUser().getNickname())) {

            }
            String comment = inputEditText.getText().toString().trim();
            if (comment.length() == 0) {
                // Blank text after trimming clears the field. Through the text watcher this also
                // disables Send.
                inputEditText.setText("");
            } else {
                // Send stays disabled until postReply's response arrives, which blocks duplicate
                // submissions. Every failure path in postReply re-enables it.
                sendButton.setEnabled(false);
                if (replyTarget instanceof Comment) {
                    // 对评论回复
                    postReply((Comment) replyTarget, null, comment);
                } else if (replyTarget instanceof Comment.Reply) {
                    // 对回复回复
                    postReply(comments.get(replyPosition - 1), (Comment.Reply) replyTarget, comment);
                } else {
                    // reply to article
                    postReply(null, null, comment);
                }
            }
        }
    }

    /**
     * Loads the article, rebuilds the header, and only then loads the comment page. Comments are
     * therefore never shown for an article whose header has not been filled.
     */
    private void loadNewsDetail() {
        RequestParams params = new RequestParams();
        params.put("news_id", news.getId());
        params.put("limit", 5);
        ApiClient.get(
                "https://api.example/Api/Android/News/detail",
                params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        commentList.onRefreshComplete();
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                // 基础数据
                                JSONObject result = jsonObject.getJSONObject("result");
                                // 文章基础数据
                                JSONObject articleData = result.getJSONObject("new");
                                // Swaps in a newly parsed News. Later reads of news, such as the
                                // fav and share callbacks, use this object rather than the one
                                // from the intent.
                                news = ArticleParser.parse(articleData);
                                // 相关产品列表
                                if (!result.isNull("relaProducts")) {
                                    ArrayList<Product> relaProducts = ProductParser
                                            .parseList(result.getJSONArray("relaProducts"));
                                    news.setRelaProducts(relaProducts);
                                } else {
                                    news.getRelaProducts().clear();
                                }
                                // 填充头部
                                populateHeader();
                                // Called with the page cursor that onPullDownToRefresh reset to 1,
                                // so this request replaces the comment list.
                                loadComments();
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(NewsDetailActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }));
    }

    /**
     * Posts text for the article. With c alone, it answers that comment's author. With r, it
     * answers r's sender inside r's parent comment. With both null, it adds a new top-level
     * comment.
     */
    private void postReply(final Comment c, final Comment.Reply r, final String content) {
        RequestParams params = new RequestParams();
        params.put("news_id", news.getId());
        params.put("content", content);
        if (c != null || r != null) {
            if (c != null && r == null) {
                params.put("comment_id", c.getId());
                params.put("reply_dest_id", c.getUser().getId());
            } else {
                params.put("comment_id", r.getCommentId());
                // For a reply-to-reply, the parent comment id comes from the reply itself and the
                // receiver is the reply's sender, not the comment's author.
                params.put("reply_dest_id", r.getFromUser().getId());
            }
        }
        ApiClient.post(
                "https://api.example/Api/Android/News/reply",
                params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // A network failure only re-enables Send. The bar, the text and the
                        // keyboard are left as they are so the user can retry.
                        sendButton.setEnabled(true);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("code") == 0) {
                                sendButton.setEnabled(true);
                                sendWrapper.setVisibility(View.GONE);
                                commentButtonWrapper.setVisibility(View.VISIBLE);
                                inputEditText.setText("");
                                // On success the new item is built locally from the response's
                                // result id and the logged-in user, then added to the list, so the
                                // thread updates without a reload.
                                if (c == null && r == null) {
                                    Comment comment = new Comment();
                                    int commentId = jsonObject.getInt("result");
                                    comment.setId(commentId);
                                    comment.setUser(AppSession.getLoginUser());
                                    comment.setType(2);
                                    comment.setCreateTime(System.currentTimeMillis());
                                    comment.setOutId(news.getId());
                                    comment.setContent(content);
                                    // New top-level comments go to the front. setSelection(2)
                                    // lands on them because the wrapped ListView has the refresh
                                    // header at 0 and the article header at 1.
                                    comments.add(0, comment);
                                    adapter.notifyDataSetChanged();
                                    commentList.getRefreshableView().setSelection(2);
                                } else {
                                    if (c != null && r == null) {
                                        List<Comment.Reply> replies = c.getReplyList();
                                        // A comment with no replies yet gets a list created and
                                        // attached, so the new reply is both shown and kept on the
                                        // comment.
                                        if (replies == null) {
                                            replies = new ArrayList<Comment.Reply>();
                                            c.setReplyList(replies);
                                        }

                                        Comment.Reply myReply = new Comment.Reply();
                                        myReply.setCommentId(c.getId());
                                        int replyId = jsonObject.getInt("result");
                                        myReply.setId(replyId);
                                        myReply.setCreateTime(System.currentTimeMillis());
                                        myReply.setContent(content);
                                        myReply.setFromUser(AppSession.getLoginUser());
                                        myReply.setToUser(c.getUser());
                                        replies.add(myReply);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Comment.Reply myReply = new Comment.Reply();
                                        int replyId = jsonObject.getInt("result");
                                        myReply.setId(replyId);
                                        myReply.setCommentId(r.getCommentId());
                                        myReply.setCreateTime(System.currentTimeMillis());
                                        myReply.setContent(content);
                                        myReply.setFromUser(AppSession.getLoginUser());
                                        myReply.setToUser(r.getFromUser());
                                        // c here is the parent comment that onSendClick looked up
                                        // through replyPosition, so the reply appears in the
                                        // thread that was tapped.
                                        c.getReplyList().add(myReply);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                // The keyboard is hidden only after a successful post; error paths
                                // keep the input open.
                                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastHelper.getInstance(NewsDetailActivity.this).showText(msg);
                                // A server error shows the message and re-enables Send, leaving
                                // the typed text in place for another attempt.
                                sendButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendButton.setEnabled(true);
                        }

                    }
                }));
    }
}
