/*
 * Shows the profile screen, switching between a logged-in header (avatar, nickname, level, score)
 * and a login button according to AppSession. onActivityCreated looks up the views on the host
 * activity, makes this fragment their click listener and calls updateLoginState. That method
 * either shows the session's cached user and then refreshes it from the server, or shows the
 * logged-out view. onClick opens each entry's screen, calling LoginHelper.showLogin instead for
 * entries that need a session when logged out. A return from an activity started for a result, a
 * resume after logging in elsewhere, and a pull refresh all rerun updateLoginState.
 */
package com.jallavan.cycares.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jallavan.cycares.AboutActivity;
import com.jallavan.cycares.JoinUsActivity;
import com.jallavan.cycares.LoginActivity;
import com.jallavan.cycares.MeetingRecordActivity;
import com.jallavan.cycares.PartnerActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.SettingActivity;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.exitorder.LeaveOrderActivity;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.parse.UserJsonParser;
import com.jallavan.cycares.profile.CollectionActivity;
import com.jallavan.cycares.profile.MyBbsActivity;
import com.jallavan.cycares.profile.MyBookingVisitActivity;
import com.jallavan.cycares.profile.UserInfoSetActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

    /**
     * Request codes passed to startActivityForResult; onActivityResult does not check them and
     * refreshes the login state for any returning activity.
     */
    public static final int REQUEST_LOGIN = 1001;
    public static final int REQUEST_OTHER = 2001;
    public static final int REQUEST_USER_INFO = 3001;

    private static final String TAG = ProfileFragment.class.getSimpleName();

    private Button loginButton;
    private ImageView profilePhoto;
    private ImageView settingButton;
    private LinearLayout nameLayout;
    private TextView goldView;
    private TextView userCountView;
    private TextView leaveOrderView;
    private TextView collectionView;
    private TextView bbsView;

    /**
     * Last user read from AppSession by showLoggedInView.
     */
    private User user;
    private ImageLoader imageLoader;
    private TextView meetingRecordView;
    private TextView aboutView;
    private TextView joinUsView;
    private TextView partnerView; // 商务合作

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity, not the fragment's own view, so they must be in the
        // activity's view hierarchy by the time onActivityCreated runs.
        profilePhoto = (ImageView) activity.findViewById(R.id.iv_profile_photo);
        settingButton = (ImageView) activity.findViewById(R.id.iv_profile_set);

        nameLayout = (LinearLayout) activity.findViewById(R.id.ll_profile_name); // 用户名容器
        goldView = (TextView) activity.findViewById(R.id.tv_profile_gold);
        loginButton = (Button) activity.findViewById(R.id.btn_login_gologin);
        userCountView = (TextView) activity.findViewById(R.id.tv_profile_user_count);
        leaveOrderView = (TextView) activity.findViewById(R.id.tv_profile_leave_order);
        collectionView = (TextView) activity.findViewById(R.id.tv_profile_collection);
        bbsView = (TextView) activity.findViewById(R.id.tv_profile_user_info_shezqu);
        meetingRecordView = (TextView) activity.findViewById(R.id.tv_profile_user_info_long);
        aboutView = (TextView) activity.findViewById(R.id.tv_about); // 关于我们
        joinUsView = (TextView) activity.findViewById(R.id.tv_join_us);
        partnerView = (TextView) activity.findViewById(R.id.tv_partner); // 商务合作

        loginButton.setOnClickListener(this);
        userCountView.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        leaveOrderView.setOnClickListener(this);
        collectionView.setOnClickListener(this);
        bbsView.setOnClickListener(this);
        meetingRecordView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        joinUsView.setOnClickListener(this);
        partnerView.setOnClickListener(this);
        profilePhoto.setOnClickListener(this);
        // This entry is not kept in a field; onClick handles it only through its id.
        activity.findViewById(R.id.tv_profile_booking_visit).setOnClickListener(this);


        imageLoader = ImageLoader.getInstance();

        updateLoginState();
    }

    public void updateLoginState() {
        // The cached user is shown at once, and loadUserInfo replaces it once the server answers.
        if (AppSession.isLoggedIn()) {

            // show avatar, nickname, level and gold
            showLoggedInView();

            // get the lastest userinfo over net when logged in
            loadUserInfo();

        } else {
            showLoggedOutView();
        }
    }


    private void loadUserInfo() {

        RequestParams params = new RequestParams();

        // Only code 0 updates the session and the header; other codes show msg as a toast, and a
        // JSON error leaves the cached data on screen.
        ApiClient.get("https://api2.app.example/Api/Android/User/userInfo", params,
                new ApiResponseHandler(activity, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            int stateCode = response.getInt("code");
                            if (stateCode == 0) {
                                JSONObject jUser = response.getJSONObject("result");
                                User user = UserJsonParser.parseUser(jUser);

                                // refresh userinfo
                                AppSession.saveLoginUser(user);
                                // Must follow saveLoginUser, because showLoggedInView reads the
                                // user back from AppSession.
                                showLoggedInView();

                            } else {
                                String msg = response.getString("msg");
                                ToastHelper.getInstance(activity).showText(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes only when the login button is still shown but the session reports a login,
        // e.g. after logging in from another screen; an already shown logged-in header is not
        // reloaded on every resume.
        if (loginButton.getVisibility() == View.VISIBLE && AppSession.isLoggedIn()) {
            updateLoginState();
        }
    }

    /**
     * Reads the user from AppSession, so it must only run while logged in; the user needs a
     * non-null level for the level label.
     */
    public void showLoggedInView() {
        nameLayout.setVisibility(View.VISIBLE);
        goldView.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);

        user = AppSession.getLoginUser();

        if (!TextUtils.isEmpty(user.getAvatar())) {
            imageLoader.displayImage(user.getAvatar(), profilePhoto);
        }

        TextView nicknameView = (TextView) nameLayout.findViewById(R.id.tv_profile_name);
        TextView lvView = (TextView) nameLayout.findViewById(R.id.tv_profile_lv);

        nicknameView.setText(user.getNickname());
        lvView.setText(user.getLevel().getName());

        // Score followed by the profile_show_gold string, e.g. a score of 120 gives "120" with
        // that suffix appended.
        goldView.setText(user.getScore() + activity.getResources().getString(R.string.profile_show_gold));
    }

    public void showLoggedOutView() {
        // Resets the avatar to the default head image, since showLoggedInView may have loaded the
        // user's photo into it.
        profilePhoto.setImageDrawable(getResources().getDrawable(R.mipmap.ic_profile_head));
        nameLayout.setVisibility(View.GONE);
        goldView.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Login, settings and user info editing can all change the session or profile, so the
        // state is recomputed whatever the request code or result.
        updateLoginState();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.tv_profile_user_count: {
                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                break;
            }
            case R.id.tv_profile_leave_order: { // 我的订单
                // Session-only entries show the login prompt instead of opening their screen when
                // logged out.
                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                intent = new Intent(activity, LeaveOrderActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.iv_profile_set: { // 设置
                intent = new Intent(activity, SettingActivity.class);
                // Started for a result so that onActivityResult rechecks the login state when
                // settings closes.
                startActivityForResult(intent, REQUEST_LOGIN);
                break;
            }
            case R.id.iv_profile_photo: {
                // The photo opens profile editing only while logged in; when logged out the tap
                // does nothing.
                if (AppSession.isLoggedIn()) {
                    // 修改用户信息
                    intent = new Intent(activity, UserInfoSetActivity.class);
                    startActivityForResult(intent, REQUEST_USER_INFO);
                }
                break;
            }
            case R.id.btn_login_gologin: { // 用户登录
                intent = new Intent(activity, LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
                break;
            }
            case R.id.tv_profile_user_info_long: {
                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                intent = new Intent(activity, MeetingRecordActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_profile_collection: { // 我的收藏

                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                intent = new Intent(activity, CollectionActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_profile_user_info_shezqu: { // 我的论坛
                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                intent = new Intent(activity, MyBbsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_profile_booking_visit: {
                if (!AppSession.isLoggedIn()) {
                    LoginHelper.showLogin(activity);
                    break;
                }
                intent = new Intent(activity, MyBookingVisitActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_about: { // 关于我们
                intent = new Intent(activity, AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_join_us: {
                intent = new Intent(activity, JoinUsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_partner: { // 商务合作
                intent = new Intent(activity, PartnerActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // Reruns updateLoginState, which also fetches fresh user info from the server when logged
        // in.
        updateLoginState();
    }


}
