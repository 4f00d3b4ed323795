/*
 * Holds the title-bar behaviour shared by the detail screens. A subclass calls setFavController
 * and setShareProvider after its layout is set, and these wire up the buttons. A favourite tap
 * asks the controller for the wanted state, posts it, and on success marks the button and sets the
 * result. A share tap builds a plain-text send intent from the provider's content.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the detail screens: the title bar shows the title, a favourite button and a share
 * button. Un-favouriting answers the caller with -100, which the favourites lists take as "remove
 * this row".
 */
public class DetailBaseActivity extends BaseActivity {

    /**
     * -100 is none of the platform's result codes, so callers can tell it apart from RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_UNFAVORITED = -100;

    private FavController favController;
    private ShareProvider shareProvider;

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setFavController(FavController favController) {
        this.favController = favController;
        // Looks up tv_title_fav, so this must be called after setContentView.
        findViewById(R.id.tv_title_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFav();
            }
        });
    }

    public void setShareProvider(ShareProvider shareProvider) {
        this.shareProvider = shareProvider;
        // Has the same order rule as setFavController: the share button must already be in the
        // layout.
        findViewById(R.id.tv_title_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    public void setFavSelected(boolean selected) {
        findViewById(R.id.tv_title_fav).setSelected(selected);
    }

    private void toggleFav() {
        // Without a login the dialog opens and this tap is dropped; it is not replayed here.
        if (!AppSession.isLoggedIn()) {
            LoginHelper.showLogin(this);
            return;
        }
        // The controller decides the wanted state at tap time, and is_fav sends it as 1 or 0.
        final FavState state = favController.getFavState();
        RequestParams params = new RequestParams();
        params.put("type", state.type);
        params.put("out_id", state.outId);
        params.put("is_fav", state.isFav ? 1 : 0);
        ApiClient.post("https://api.example/Api/Android/User/favorite", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            if (code == 0) {
                                favController.onFavUpdated();
                                // The button follows the state asked for, and each success
                                // overwrites the result, so only the last change counts:
                                // unfavouriting and then favouriting again leaves RESULT_OK.
                                setFavSelected(state.isFav);
                                setResult(state.isFav ? RESULT_OK : RESULT_UNFAVORITED);
                            } else {
                                // On a non-zero code the controller is told first, then the
                                // server's msg is shown; the button and the result stay as they
                                // were.
                                favController.onFavFailure(code, response);
                                ToastHelper.getInstance(DetailBaseActivity.this).showText(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void share() {
        ShareContent content = shareProvider.getShareContent();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.title);
        // The subject is the title; the body is the title, a newline and the url.
        intent.putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.url);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // Called as soon as the chooser is started; nothing comes back from the app the user
        // picks.
        shareProvider.onShareFinished();
    }

    public interface FavController {
        FavState getFavState();

        void onFavUpdated();

        void onFavFailure(int code, Object response);
    }

    /**
     * type: 1 doctor, 2 hospital, 3 post, 4 news, 5 product; isFav is the state asked for.
     */
    public static class FavState {
        /**
         * Sent as out_id.
         */
        public int outId;
        public int type;
        public boolean isFav;
    }

    public interface ShareProvider {
        ShareContent getShareContent();

        void onShareResult(int code, Object response);

        void onShareFinished();
    }

    public static class ShareContent {
        public String title;
        public String text;
        public String imageUrl;
        public String url;
    }
}
