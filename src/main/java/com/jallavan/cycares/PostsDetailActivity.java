/*
 * Shows one forum post and its comments in a pull-to-refresh list, and lets the logged-in user
 * comment on the post, reply to a comment or reply to a reply. The post arrives either as a whole
 * Post extra or only as an id. Pulling down resets paging and calls fetchPost, whose success
 * replaces the post, binds the header and then calls fetchComments for the first page; pulling up
 * appends the next page. Row 0 of the list is always the single inflated header view and row n
 * shows comments[n-1]. The comment button, each comment's reply view and each reply row share one
 * click listener that records replyTarget and replyIndex; onSendClick reads them to choose what
 * sendComment posts, and a successful send inserts the new item locally instead of reloading.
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
import android.webkit.WebSettings;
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
import com.jallavan.cycares.model.Post;
import com.jallavan.cycares.model.Product;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.parse.CommentParser;
import com.jallavan.cycares.parse.ProductParser;
import com.jallavan.cycares.parse.TopicParser;
import com.jallavan.cycares.viewpager.AutoScrollViewPager;
import com.jallavan.cycares.widget.LoginDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both pull directions of the list: pulling down reloads the post and the first comment
 * page, pulling up appends the next comment page.
 */
public class PostsDetailActivity extends DetailBaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Intent extra key for a whole parcelable Post; when present, loadArguments uses it and
     * ignores POSTS_ID_EXTRA.
     */
    public static final String POSTS_EXTRA = "cycares.posts";
    /**
     * Intent extra key for a bare post id, read only when POSTS_EXTRA is absent; a missing id
     * reads as 0.
     */
    public static final String POSTS_ID_EXTRA = "cycares.posts_id";

    /**
     * The adapter returns VIEW_TYPE_HEADER only for position 0, so every other position is a
     * comment row.
     */
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * Replaced wholesale by each successful fetchPost, so every callback below reads this field at
     * call time rather than holding an older Post.
     */
    private Post post;

    private LayoutInflater inflater;
    private PullToRefreshListView listView;
    private CommentAdapter adapter;

    /**
     * Inflated once in initHeader and handed back as the row view for position 0; it stays
     * invisible until bindPost has real data to show.
     */
    private View headerView;
    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private RelaProductAdapter bannerAdapter;
    private TextView nicknameView;
    private TextView levelView;
    private ImageView avatarView;
    private TextView timeView;
    private TextView pvView;
    private TextView commentCountView;
    private WebView contentView;
    /**
     * Backing list for CommentAdapter; the item at index i is drawn at list position i + 1 because
     * the header takes position 0.
     */
    private List<Comment> comments;
    private ImageLoader imageLoader;

    private View replyPanel;
    private View commentButton;
    private View sendButton;
    private EditText contentInput;
    private InputMethodManager inputMethodManager;

    /**
     * Tag of the last tapped reply trigger: a Comment means reply to that comment, a Comment.Reply
     * means reply to that reply, and any other value, such as a view with no tag, means a
     * top-level comment on the post.
     */
    private Object replyTarget;
    /**
     * List position (header counted) of the row whose reply trigger was tapped, or -1 when the
     * tapped view carries no hit_position; for a Reply target, comments.get(replyIndex - 1) is the
     * comment that owns that row.
     */
    private int replyIndex;

    /**
     * Shared by the comment button, every comment's reply view and every reply row; the tapped
     * view's tags decide the hint, the target and the scroll position.
     */
    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // The stored tag is read later by onSendClick, so tapping another trigger before
            // sending silently switches what the send answers.
            replyTarget = view.getTag();
            if (replyTarget instanceof Comment) {
                Comment toComment = (Comment) replyTarget;
                contentInput.setHint("回复" + toComment.getUser().getNickname());
            } else if (replyTarget instanceof Comment.Reply) {
                Comment.Reply reply = (Comment.Reply) replyTarget;
                contentInput.setHint("回复" + reply.getFromUser().getNickname());
            } else {
                contentInput.setHint("");
            }

            // Swaps the comment button for the input panel and forces the keyboard up; the list's
            // touch listener reverses both steps.
            commentButton.setVisibility(View.GONE);
            replyPanel.setVisibility(View.VISIBLE);
            contentInput.requestFocus();
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(contentInput, InputMethodManager.SHOW_FORCED);

            // Only rows built by CommentAdapter set hit_position, so a tap on the comment button
            // lands in the else branch and resets replyIndex to -1.
            Object o = view.getTag(R.id.hit_position);
            if (o instanceof Integer) {
                replyIndex = (int) o;

                // scroll the tapped item into view once the keyboard is shown
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ListView lv = listView.getRefreshableView();
                        // Passes replyIndex + 1 as the list position and the tapped view's
                        // negative top within its parent as the offset, pulling the tapped view
                        // toward the top of the space left above the keyboard.
                        lv.setSelectionFromTop(replyIndex + 1, -view.getTop());
                    }
                }, 500);
            } else {
                replyIndex = -1;
            }
        }
    };

    /**
     * Order matters here: loadArguments must run before initHeader, which reads
     * post.getProducts(), and the reply views must be looked up before any row can be tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = getLayoutInflater();
        setContentView(R.layout.activity_posts_detail);
        setTitle(R.string.activity_title_posts_detail);

        imageLoader = ImageLoader.getInstance();
        // Also assigned in replyClickListener; the touch listener needs it here in case the panel
        // is closed before any reply tap.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        listView = (PullToRefreshListView) findViewById(R.id.lv_posts_container);
        listView.setOnRefreshListener(this);

        comments = new ArrayList<Comment>();
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);

        // Guarantees post is non-null, with at least an id, before initHeader and setupDetailBars
        // read it.
        loadArguments();

        replyPanel = findViewById(R.id.ll_news_detail_send_btn_wrapper);
        commentButton = findViewById(R.id.ll_news_detail_comment_btn_wrapper);
        commentButton.setOnClickListener(replyClickListener);
        sendButton = findViewById(R.id.tv_news_detail_send);
        contentInput = (EditText) findViewById(R.id.et_news_detail_send_content);

        // Send is enabled only for non-empty text; whitespace-only text still enables it, and
        // onSendClick trims it and clears the input instead of posting.
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

        // A press anywhere outside the reply panel while it is visible closes the panel, restores
        // the comment button and hides the keyboard.
        listView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isTouchInside(replyPanel, motionEvent)) {
                    if (replyPanel.getVisibility() == View.VISIBLE) {
                        replyPanel.setVisibility(View.GONE);
                        commentButton.setVisibility(View.VISIBLE);
                        inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                    }
                }

                // Returning false leaves the event to the list, so scrolling and row clicks still
                // work after the panel closes.
                return false;
            }
        });

        initHeader();

        setupDetailBars();

        // Putting the list into its refreshing state runs the pull-down listener, so the first
        // fetchPost starts here rather than by an explicit call.
        listView.setRefreshing(true);
    }

    /**
     * Adds nothing to the default dispatch; closing the reply panel is handled by the list's touch
     * listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the event's x and y against the view's rectangle taken from getLocationOnScreen;
     * edges count as inside. For a panel at (0, 1700) sized 1080 by 150, y = 1850 is inside and y
     * = 1851 is outside.
     */
    private boolean isTouchInside(View view, MotionEvent event) {

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        boolean inside = true;
        if (event.getX() < viewX) {
            inside = false;
        } else if (event.getX() > (viewX + view.getWidth())) {
            inside = false;
        } else if (event.getY() < viewY) {
            inside = false;
        } else if (event.getY() > (viewY + view.getHeight())) {
            inside = false;
        }

        return inside;
    }

    /**
     * An id-only post has every other field empty until fetchPost succeeds; initHeader fills in an
     * empty product list so the banner code can run on it.
     */
    private void loadArguments() {
        post = (Post) getIntent().getParcelableExtra(POSTS_EXTRA);
        if (post == null) {
            post = new Post();
            int post_id = getIntent().getIntExtra(POSTS_ID_EXTRA, 0);
            post.setId(post_id);
        }
    }

    /**
     * Both callbacks read the post field when called, so after a refresh they act on the freshly
     * parsed post.
     */
    private void setupDetailBars() {
        setFavController(new FavController() {
            @Override
            public FavState getFavState() {
                FavState fs = new FavState();
                fs.outId = post.getId();
                fs.type = 3;
                // The requested state is the opposite of the current one, so each press asks for a
                // toggle.
                fs.isFav = !post.isFav();

                return fs;
            }

            @Override
            public void onFavUpdated() {
                // Flips the stored flag, passed as 1 or 0, only after the base class reports
                // success, so a failed request leaves it unchanged.
                post.setIsFav(post.isFav() ? 0 : 1);
            }

            @Override
            public void onFavFailure(int errorCode, Object errorMsg) {

            }
        });

        // Title, caption and cover image come from the current post; an id-only post that has not
        // loaded yet shares empty values.
        setShareProvider(new ShareProvider() {
            @Override
            public ShareContent getShareContent() {
                ShareContent sc = new ShareContent();
                sc.title = post.getTitle();
                sc.text = post.getCaption();
                sc.imageUrl = post.getCoverImage();
                sc.url = HtmlUtil.getShareUrl(3, post.getId());

                return sc;
            }

            @Override
            public void onShareFinished() {

            }

            @Override
            public void onShareResult(int errorCode, Object errorMsg) {

            }
        });
    }

    /**
     * Builds the header once; bindPost refills the same views on each refresh instead of inflating
     * again.
     */
    private void initHeader() {

        headerView = inflater.inflate(R.layout.listitem_post_detail_header, null);
        bannerPager = (AutoScrollViewPager) headerView.findViewById(R.id.vp_posts_detail_banner);
        bannerIndicator = (CirclePageIndicator) headerView.findViewById(R.id.cpi_posts_detail_banner);
        avatarView = (ImageView) headerView.findViewById(R.id.iv_posts_detail_user_avatar);
        levelView = (TextView) headerView.findViewById(R.id.tv_posts_detail_user_level);
        nicknameView = (TextView) headerView.findViewById(R.id.tv_posts_detail_user_nickname);
        timeView = (TextView) headerView.findViewById(R.id.tv_posts_detail_time);
        pvView = (TextView) headerView.findViewById(R.id.tv_posts_detail_pv);
        commentCountView = (TextView) headerView.findViewById(R.id.tv_posts_detail_comments);
        contentView = (WebView) headerView.findViewById(R.id.wv_posts_detail_content);

        WebSettings settings = contentView.getSettings();
        // Lets scripts inside the post's HTML run and its images load without extra calls.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        contentView.setHorizontalScrollBarEnabled(false);
        contentView.setVerticalScrollBarEnabled(false);

        // Every link the post content tries to open is routed to WebBrowserActivity; returning
        // true stops the embedded view from navigating away from the post.
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebBrowserActivity.start(PostsDetailActivity.this, url);
                return true;
            }
        });


        // Extras and id-only posts may have no product list; an empty one keeps size() and the
        // banner adapter from getting null.
        if (post.getProducts() == null) {
            post.setProducts(new ArrayList<Product>());
        }

        int bannerCount = post.getProducts().size();
        bannerAdapter = new RelaProductAdapter(PostsDetailActivity.this, post.getProducts());
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager, bannerCount);

        // An empty banner and indicator are hidden rather than left as blank space.
        if (bannerCount == 0) {
            bannerPager.setVisibility(View.GONE);
            bannerIndicator.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the header's layout space while its views still hold placeholder values.
        headerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the header from the post parsed by fetchPost and only then makes it visible. The
     * avatar falls back to the default image when the path is empty, and the create time is used
     * as epoch milliseconds, so 0 would show the start of 1970 in the device's zone.
     */
    private void bindPost() {

        User author = post.getUser();
        if (!TextUtils.isEmpty(author.getAvatar())) {
            imageLoader.displayImage(ImageUrlUtils.fullImageUrl(author.getAvatar()), avatarView);
        } else {
            avatarView.setImageResource(R.mipmap.ic_default_user_avatar);
        }
        nicknameView.setText(author.getNickname());
        levelView.setText(author.getLevel().getName());

        String content = post.getContent();
        // A null base URL means relative links in the content have no page to resolve against; the
        // content is wrapped by HtmlUtil before loading.
        contentView.loadDataWithBaseURL(null, HtmlUtil.wrapHtml(content), "text/html", "utf-8", null);

        SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd");
        timeView.setText(sf.format(new Date(post.getCreateTime())));
        pvView.setText(String.valueOf(post.getPv()));
        commentCountView.setText(String.valueOf(post.getCommentCount()));
        // The banner adapter gets the new post's list, because fetchPost replaced the Post whose
        // list it was built with.
        int bannerCount = post.getProducts().size();
        bannerAdapter.setItems(post.getProducts());
        bannerIndicator.setRecyclePageCount(bannerCount);

        // Visibility is set both ways because a refresh can move between posts with and without
        // related products.
        if (bannerCount == 0) {
            bannerPager.setVisibility(View.GONE);
            bannerIndicator.setVisibility(View.GONE);
        } else {
            bannerPager.setVisibility(View.VISIBLE);
            bannerIndicator.setVisibility(View.VISIBLE);
        }

        // Syncs the shared bar's favourite state with the value just loaded.
        setFavSelected(post.isFav());

        headerView.setVisibility(View.VISIBLE);
    }

    /**
     * Resets paging to 1 first, so the fetchComments call chained after fetchPost starts from the
     * top and replaces the list.
     */
    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        adapter.setPage(1);
        fetchPost();
    }

    /**
     * Requests whatever page the adapter holds now; after a first load that is 2, because each
     * successful fetch advances the counter.
     */
    @Override
    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        fetchComments();
    }

    /**
     * Opens the screen with only an id; everything else is loaded from the server.
     */
    public static void startById(Context context, int post_id) {
        Intent intent = new Intent(context, PostsDetailActivity.class);
        intent.putExtra(POSTS_ID_EXTRA, post_id);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with a full Post so the header's banner can start from its products before
     * the network returns.
     */
    public static void start(Context context, Post post) {
        Intent intent = new Intent(context, PostsDetailActivity.class);
        intent.putExtra(POSTS_EXTRA, post);
        context.startActivity(intent);
    }


    /**
     * Sends the post id, page size and current page. On success nextPage advances the counter, so
     * a result of 2 means page 1 was loaded and the list is cleared before appending. A failed
     * request or a non-zero code leaves the page unchanged, so the next pull asks for the same
     * page.
     */
    private void fetchComments() {
        RequestParams rp = new RequestParams();
        rp.put("bbs_id", post.getId());
        rp.put("list_rows", adapter.getPageSize());
        rp.put("p", adapter.getPage());

        ApiClient.get("https://api2.forum-app.example/Api/Android/Bbs/comments", rp,
                new ApiResponseHandler(PostsDetailActivity.this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Ends the refresh indicator on every outcome, success or failure.
                        listView.onRefreshComplete();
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
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            int errno = response.getInt("code");
                            if (errno == 0) {
                                // the first page replaces the current list
                                int page = adapter.nextPage();
                                if (page == 2) {
                                    comments.clear();
                                }

                                JSONArray jsonComments = response.getJSONArray("result");
                                ArrayList<Comment> _comments = CommentParser.parseList(jsonComments);
                                comments.addAll(_comments);
                                adapter.notifyDataSetChanged();

                                if (_comments.size() == 0 && adapter.getPage() > 2) {
                                }

                            } else {
                                // A non-zero code carries a server message, which is shown as a
                                // toast and nothing else changes.
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(PostsDetailActivity.this).showText(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
        );
    }

    /**
     * Not logged in shows the login screen. Logged in with an empty nickname shows login with a
     * callback that reruns this method with the same sender once login succeeds. Otherwise the
     * trimmed text is sent according to replyTarget, and send stays disabled until sendComment's
     * response re-enables it.
     */
    public void onSendClick(final View sender) {
        if (!AppSession.isLoggedIn()) {
            LoginHelper.showLogin(this);
        } else {
            User author = AppSession.getLoginUser();
            LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    onSendClick(sender);
                }
            };

            if (TextUtils.isEmpty(author.getNickname())) {
                LoginHelper.showLogin(this, loginCallback);
            } else {

                String content = contentInput.getText().toString().trim();
                if (content.length() == 0) {
                    // Clearing whitespace-only input also disables send through the text watcher.
                    contentInput.setText("");
                } else {
                    sendButton.setEnabled(false);
                    if (replyTarget instanceof Comment) {
                        sendComment((Comment) replyTarget, null, content);
                    } else if (replyTarget instanceof Comment.Reply) {
                        // The reply's parent comment is found by row: a reply tapped in row 3
                        // gives replyIndex 3, and comments.get(2) is the comment drawn there.
                        sendComment(comments.get(replyIndex - 1), (Comment.Reply) replyTarget, content);
                    } else {
                        sendComment(null, null, content);
                    }
                }
            }
        }
    }

    /**
     * Sends the post id and a limit of 5. On success it replaces post with the parsed one,
     * attaches related products, binds the header and only then loads comments, so comments never
     * load for a post that failed to load.
     */
    private void fetchPost() {
        RequestParams rp = new RequestParams();
        rp.put("bbs_id", post.getId());
        rp.put("limit", 5);

        ApiClient.get("https://api2.forum-app.example/Api/Android/Bbs/detail", rp,
                new ApiResponseHandler(PostsDetailActivity.this,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFinish() {
                                // Ends the pull indicator when this request finishes; the chained
                                // fetchComments ends it again when it finishes.
                                listView.onRefreshComplete();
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
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    int errno = response.getInt("code");
                                    if (errno == 0) {
                                        JSONObject jsonDetail = response.getJSONObject("result");
                                        JSONObject jsonPost = jsonDetail.getJSONObject("post");
                                        post = TopicParser.parse(jsonPost);

                                        // A null relaProducts empties the parsed post's product
                                        // list so the banner cannot keep products from an earlier
                                        // load.
                                        if (jsonDetail.isNull("relaProducts")) {
                                            post.getProducts().clear();
                                        } else {
                                            JSONArray jsonRelaProducts = jsonDetail.getJSONArray("relaProducts");
                                            ArrayList<Product> relaProducts = ProductParser.parseList(jsonRelaProducts);
                                            post.setProducts(relaProducts);
                                        }

                                        bindPost();

                                        fetchComments();
                                    } else {
                                        String msg = response.getString("msg");
                                        ToastHelper.getInstance(PostsDetailActivity.this).showText(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
        );
    }


    /**
     * Chooses from its arguments: both null posts a top-level comment; only comment set replies to
     * that comment, addressed to its author; replyTo set replies inside replyTo's comment,
     * addressed to replyTo's sender. On success the item is built locally from the id in "result"
     * and the logged-in user, and every failure path re-enables send.
     */
    private void sendComment(final Comment comment, final Comment.Reply replyTo, final String content) {
        final RequestParams rp = new RequestParams();
        rp.put("bbs_id", post.getId());
        rp.put("content", content);

        // A top-level comment sends neither comment_id nor reply_dest_id.
        if (comment != null || replyTo != null) {
            if (comment != null && replyTo == null) {
                rp.put("comment_id", comment.getId());
                rp.put("reply_dest_id", comment.getUser().getId());
            } else {
                rp.put("comment_id", replyTo.getCommentId());
                rp.put("reply_dest_id", replyTo.getFromUser().getId());
            }
        }

        ApiClient.post("https://api2.forum-app.example/Api/Android/Bbs/reply", rp,
                new ApiResponseHandler(PostsDetailActivity.this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        sendButton.setEnabled(true);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            int errno = response.getInt("code");
                            if (errno == 0) {

                                // Closes the input and clears it only on success, so failed text
                                // stays in place for another try.
                                sendButton.setEnabled(true);
                                replyPanel.setVisibility(View.GONE);
                                commentButton.setVisibility(View.VISIBLE);
                                contentInput.setText("");

                                if (comment == null && replyTo == null) {
                                    Comment cm = new Comment();
                                    cm.setId(response.getInt("result"));
                                    cm.setUser(AppSession.getLoginUser());
                                    cm.setType(1);
                                    cm.setCreateTime(System.currentTimeMillis());
                                    cm.setOutId(post.getId());
                                    cm.setContent(content);

                                    // The new comment goes to index 0, which draws it right below
                                    // the header, with the current time standing in until the next
                                    // refresh brings the server's version.
                                    comments.add(0, cm);
                                    adapter.notifyDataSetChanged();
                                    ListView lv = listView.getRefreshableView();
                                    lv.setSelection(2);
                                } else if (comment != null && replyTo == null) {
                                    // A comment with no replies yet gets a new list stored on it,
                                    // so the adapter's next bind shows the reply.
                                    List<Comment.Reply> replies = comment.getReplyList();
                                    if (replies == null) {
                                        replies = new ArrayList<Comment.Reply>();
                                        comment.setReplyList(replies);
                                    }
                                    Comment.Reply reply = new Comment.Reply();
                                    reply.setCommentId(comment.getId());
                                    reply.setId(response.getInt("result"));
                                    reply.setCreateTime(System.currentTimeMillis());
                                    reply.setContent(content);
                                    reply.setFromUser(AppSession.getLoginUser());
                                    reply.setToUser(comment.getUser());
                                    replies.add(reply);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Comment.Reply reply = new Comment.Reply();
                                    reply.setId(response.getInt("result"));
                                    reply.setCommentId(replyTo.getCommentId());
                                    reply.setCreateTime(System.currentTimeMillis());
                                    reply.setContent(content);
                                    reply.setFromUser(AppSession.getLoginUser());
                                    reply.setToUser(replyTo.getFromUser());
                                    // Appended to the parent comment passed in by onSendClick, the
                                    // one drawn in the tapped row, so the reply shows under the
                                    // same comment.
                                    comment.getReplyList().add(reply);
                                    adapter.notifyDataSetChanged();
                                }

                                // The keyboard is hidden only on success, so after a failure the
                                // user can keep editing.
                                inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);

                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(PostsDetailActivity.this).showText(msg);
                                sendButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendButton.setEnabled(true);
                        }
                    }
                }));
    }

    /**
     * Draws the header at position 0 and comments after it, and owns the paging counter that
     * fetchComments reads and advances.
     */
    private class CommentAdapter extends BaseAdapter {

        /**
         * Sent as list_rows on each comments request.
         */
        private int pageSize = 20;
        /**
         * The page the next comments request will ask for; onPullDownToRefresh resets it to 1 and
         * each successful comments fetch moves it forward by one.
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
         * Increments first and returns the new value, so 1 becomes 2.
         */
        public synchronized int nextPage() {
            return ++page;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_COMMENT;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // The extra row is the header, so a post with no comments still shows its content.
            return comments.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The header row always returns the single headerView; comment rows reuse a recycled view
         * and its ViewHolder tag. Two view types keep the list from ever handing the header to a
         * comment row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            ViewHolder holder = null;
            int viewType = getItemViewType(position);
            if (convertView == null) {

                switch (viewType) {
                    case VIEW_TYPE_HEADER:
                        convertView = headerView;
                        break;
                    case VIEW_TYPE_COMMENT:
                    default:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.listitem_comment, null);
                        holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_listitem_comment_user_nickname);
                        holder.levelView = (TextView) convertView.findViewById(R.id.tv_listitem_comment_user_level);
                        holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_listitem_comment_user_avatar);
                        holder.timeView = (TextView) convertView.findViewById(R.id.tv_listitem_comment_time);
                        holder.titleView = (TextView) convertView.findViewById(R.id.tv_listitem_comment_title);
                        holder.replyView = convertView.findViewById(R.id.tv_listitem_comment_reply);
                        holder.replyContainer = (ViewGroup) convertView.findViewById(R.id.ll_listitem_comment_reply_container);
                        convertView.setTag(holder);
                }
            } else {
                switch (viewType) {
                    case VIEW_TYPE_HEADER:
                        break;
                    case VIEW_TYPE_COMMENT:
                    default:
                        holder = (ViewHolder) convertView.getTag();
                }
            }

            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    break;
                case VIEW_TYPE_COMMENT:
                default:

                    // Subtracts one to skip the header: position 1 shows comments[0].
                    Comment comment = comments.get(position - 1);
                    User author = comment.getUser();

                    holder.nicknameView.setText(author.getNickname());
                    holder.levelView.setText(author.getLevel().getName());

                    SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd");
                    holder.timeView.setText(sf.format(new Date(comment.getCreateTime())));

                    String imageUrl = author.getAvatar();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        String url = ImageUrlUtils.fullImageUrl(imageUrl);
                        imageLoader.displayImage(url, holder.avatarView);
                    } else {
                        holder.avatarView.setImageResource(R.mipmap.ic_default_user_avatar);
                    }

                    holder.titleView.setText(comment.getContent());

                    // The comment and its row position set here are what replyClickListener reads
                    // when this reply view is tapped.
                    holder.replyView.setTag(comment);
                    holder.replyView.setTag(R.id.hit_position, position);
                    holder.replyView.setOnClickListener(replyClickListener);
                    addReplies(holder.replyContainer, comment, position);
            }

            return convertView;
        }

        /**
         * Clears the container first because a recycled row may still hold another comment's
         * replies, then adds one text view per reply, tagged so a tap replies to that reply.
         */
        private void addReplies(ViewGroup replyContainer, Comment comment, int position) {
            replyContainer.removeAllViews();
            List<Comment.Reply> replies = comment.getReplyList();

            if (replies != null) {

                int authorId = comment.getUser().getId();
                int length = replies.size();
                TextView replyView;
                User replier;
                for (int i = 0; i < length; i++) {
                    final Comment.Reply reply = replies.get(i);
                    replyView = (TextView) inflater.inflate(R.layout.listitem_comment_reply, null);

                    replier = reply.getFromUser();
                    // A reply addressed to the comment's author uses the two-argument format
                    // (replier, content); any other addressee uses the three-argument format that
                    // also names the addressee.
                    if (authorId == reply.getToUser().getId()) {
                        replyView.setText(Html.fromHtml(String.format(getString(R.string.comment_reply_format_2),
                                replier.getNickname(), reply.getContent())));
                    } else {
                        replyView.setText(Html.fromHtml(String.format(getString(R.string.comment_reply_format_1),
                                replier.getNickname(), reply.getToUser().getNickname(), reply.getContent())));
                    }

                    // Picks backgrounds by position: one reply gets the single style; for three
                    // replies, index 0 gets top, 1 middle and 2 bottom.
                    if (length == 1) {
                        replyView.setBackgroundResource(R.drawable.comment_reply_item_single_selector);
                    } else if (i == 0) {
                        replyView.setBackgroundResource(R.drawable.comment_reply_item_top_selector);
                    } else if (i + 1 == length) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Every reply after the first gets a 1-pixel top margin, leaving a thin
                        // gap between stacked reply backgrounds.
                        lp.topMargin = 1;
                        replyView.setLayoutParams(lp);
                        replyView.setBackgroundResource(R.drawable.comment_reply_item_bottom_selector);
                    } else {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = 1;
                        replyView.setLayoutParams(lp);
                        replyView.setBackgroundResource(R.drawable.comment_reply_item_middle_selector);
                    }

                    replyView.setTag(reply);
                    // Reply rows carry the comment's row position, which onSendClick uses to find
                    // the comment a reply belongs to.
                    replyView.setTag(R.id.hit_position, position);
                    replyView.setOnClickListener(replyClickListener);

                    replyContainer.addView(replyView);
                }
            }
        }

        /**
         * Holds the comment row's child views so rebinding a recycled row skips the view lookups.
         */
        private class ViewHolder {
            TextView nicknameView;
            TextView levelView;
            ImageView avatarView;
            TextView timeView;
            TextView titleView;
            View replyView;
            ViewGroup replyContainer;
        }
    }
}
