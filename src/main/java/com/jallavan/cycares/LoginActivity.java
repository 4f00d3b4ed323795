/*
 * Signs a user in with a mobile number and password and hands the result back to the screen that
 * started it. onLoginClick validates the trimmed inputs, login posts them, and the response
 * handler toggles the button's loading state around the request. On success the token and the
 * parsed user are stored in AppSession, chat is started, and the activity finishes with
 * LoginHelper.RESULT_LOGGED_IN. Registration is started for a result so that a newly registered
 * account can be logged in straight away.
 */
package com.jallavan.cycares;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.model.User;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.parse.UserJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Request code tying the registration launch in onRegisterClick to the check in
     * onActivityResult.
     */
    private static final int REQUEST_REGISTER = 1011;
    private Button loginButton;
    private EditText userNameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = (Button) findViewById(R.id.et_login_tologin);
        userNameInput = (EditText) findViewById(R.id.et_login_username);
        passwordInput = (EditText) findViewById(R.id.et_login_password);
    }

    private void login(String userName, String password) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobile", userName);
        requestParams.put("password", password);

        String url = "https://api2.example/Api/Android/User/login";
        ApiClient.post(url, requestParams, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                setLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
                // onStart disables the button and onFinish re-enables it after success or failure,
                // so a second tap cannot send a duplicate request while one is pending.
                setLoading(true);
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    int code = response.getInt("code");
                    if (code == 0) {

                        JSONObject resultObject = response.getJSONObject("result");
                        User user = UserJsonParser.parseUser(resultObject);
                        // The token comes from the same result object the user was parsed from and
                        // is stored before the user is saved.
                        AppSession.setAccessToken(resultObject.getString("token"));
                        AppSession.saveLoginUser(user);
                        ChatHelper.startChat(getApplicationContext(), null, null);

                        // The caller sees RESULT_LOGGED_IN only on this path; a failed login
                        // leaves the activity open with its default result.
                        setResult(LoginHelper.RESULT_LOGGED_IN);
                        finish();
                    } else {
                        // A non-zero code shows the server's msg, and the button is restored by
                        // onFinish.
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(LoginActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));

    }

    /**
     * The login button doubles as the progress indicator: its label switches to the loading text
     * and it stays disabled until the request ends.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            loginButton.setText(R.string.login_status_loading);
            loginButton.setEnabled(false);
        } else {
            loginButton.setText(R.string.login_status_common_lable);
            loginButton.setEnabled(true);
        }
    }

    public void onLoginClick(View v) {
        // Input is trimmed, so a name made only of spaces becomes "" and is rejected with a shake
        // instead of being sent.
        String userName = userNameInput.getText().toString().trim();

        if (userName.equals("")) {
            Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
            userNameInput.startAnimation(shake);
            return;
        }

        String password = passwordInput.getText().toString().trim();
        if (password.equals("")) {
            Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
            passwordInput.startAnimation(shake);
            return;
        }
        login(userName, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
            // Registration reports back with RESULT_OK and with mobile and password extras, which
            // are used to log in at once without retyping.
            login(data.getExtras().getString("mobile"), data.getExtras().getString("password"));
        }
    }

    public void onFindPassClick(View v) {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    public void onRegisterClick(View v) {
        startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
    }
}
