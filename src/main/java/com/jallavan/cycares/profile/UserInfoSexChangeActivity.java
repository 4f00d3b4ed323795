/*
 * Lets the user choose one of two sex values and saves the choice. The incoming text is mapped to
 * a numeric code, the two option views show a marker for the selected code, and saving posts the
 * matching text to the server. On success the session user is updated and the screen closes; no
 * result data is set, so the caller sees the change only by reloading from AppSession.
 */
package com.jallavan.cycares.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性别修改
 */
public class UserInfoSexChangeActivity extends BaseActivity {
    /**
     * Key of the extra that carries the current sex text from start to onCreate.
     */
    public static final String EXTRA_SEX = "cycares.sex";

    private TextView femaleView;
    private TextView maleView;
    /**
     * 0 means nothing selected, 1 is sent as "男" and 2 as "女"; the code is shared by onCreate, the
     * click handlers and onSaveClick.
     */
    private int      sex; //当前选择的性别

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_user_info_sex_set);

        maleView = (TextView) findViewById(R.id.tv_profile_sex_change_nan);
        femaleView = (TextView) findViewById(R.id.tv_profile_sex_change_nv);

        Bundle bundle = getIntent().getExtras();
        String sexText = bundle.getString(EXTRA_SEX);   // "男" -> 1 ; "女" -> 2; else 0
        switch (sexText) {
            case "男":    sex = 1;   break;
            case "女":    sex = 2;   break;
            default:      sex = 0;   break;
        }

        updateSexIcons();
    }

    /** 根据 sex 的值来刷新性别信息 */
    public void updateSexIcons() {
        // Code 1 puts the marker on maleView and clears femaleView, code 2 does the reverse, and 0
        // clears both.
        if (sex != 0) {
            TextView selected = (sex == 1) ? maleView : femaleView;
            TextView other = (sex == 2) ? maleView : femaleView;
            selected.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_profile_sex_switch), null);
            other.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            maleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            femaleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /** 点击事件 - 男 */
    public void onMaleClick(View v) {
        sex = 1;
        updateSexIcons();
    }

    /** 点击事件 - 女 */
    public void onFeMaleClick(View v) {
        sex = 2;
        updateSexIcons();
    }

    /** 点击事件 - 保存 */
    public void onSaveClick(View v) {
        // With nothing selected, the screen closes without sending a request.
        if (sex == 0) {
            finish();
            return;
        }
        final String selectedSex = (sex == 1) ? "男" : "女";
        RequestParams params = new RequestParams();
        params.put("sex", selectedSex);
        ApiClient.post("https://api.app-server.example/Api/Android/User/setting", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // Only code 0 updates the session user and closes the screen; any other code
                    // leaves it open showing the server's msg, so the user can retry.
                    if (code == 0) {
                        User user = AppSession.getLoginUser();
                        user.setSex(selectedSex);
                        AppSession.saveLoginUser(user);
                        finish();
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(UserInfoSexChangeActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * context must be an Activity, because it is cast in order to call startActivityForResult.
     */
    public static void start(Context context, String sex, int requestCode) {
        Intent intent = new Intent(context, UserInfoSexChangeActivity.class);
        intent.putExtra(EXTRA_SEX, sex);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
