/*
 * Registers a new account by mobile number, verification code and password. Requesting a code
 * starts a 60-second countdown that hides the request button and shows the remaining seconds
 * instead. The commit button is usable only while the license box is ticked, and submission first
 * validates the fields in a fixed order. On success, the number and password go back to the caller
 * as the activity result and the screen closes. A static Handler runs the countdown on the main
 * looper and reaches the activity through a weak reference.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ToastHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 * 
 * 
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Codes the countdown sends to itself: MSG_TICK refreshes the seconds shown, and MSG_DONE ends
     * the wait.
     */
    private static final int MSG_DONE = 101;
    private static final int MSG_TICK = 100;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText repasswordInput;
    private EditText validCodeInput;
    private EditText extraInput;
    private CheckBox licenseCheckBox;

    private TextView waitingText;
    private Button getValidCodeButton;

    private Button commitButton;

    /**
     * Created lazily on the first code request and reused afterwards, so later requests restart
     * the same countdown.
     */
    private CountdownHandler countdownHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = (EditText) findViewById(R.id.et_register_username);
        passwordInput = (EditText) findViewById(R.id.et_register_password);
        repasswordInput = (EditText) findViewById(R.id.et_register_repassword);
        validCodeInput = (EditText) findViewById(R.id.et_register_valid_code);
        licenseCheckBox = (CheckBox) findViewById(R.id.cbx_register_license_agreement);
        waitingText = (TextView) findViewById(R.id.tv_register_get_valid_code_waitting);
        getValidCodeButton = (Button) findViewById(R.id.btn_register_get_valid_code);
        commitButton = (Button) findViewById(R.id.btn_register_commit);

        licenseCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                  boolean isChecked) {
                        // Commit is enabled only while the license box is ticked; unticking
                        // disables it again.
                        if (isChecked) {
                            commitButton.setEnabled(true);
                        } else {
                            commitButton.setEnabled(false);
                        }
                    }
                });
    }

    public void onLicenseAgreementClick(View v) {
        WebBrowserActivity.start(this, "https://api2.healthapp.example/Api/Android/Service/licence");
    }

    public void onRegisterCommitClick(View v) {
        // The checks run as username, code, password, then confirmation. The first failure focuses
        // the field and shakes it, or shows a toast, and returns without sending anything. The
        // username must also pass HtmlUtil.isMobile.
        String username = usernameInput.getText().toString().trim();
        if (username.equals("")) {
            usernameInput.requestFocus();
            usernameInput
                    .startAnimation(AnimationUtils
                            .loadAnimation(this, R.anim.shake));
            return;
        } else {
            if (HtmlUtil.isMobile(username) == false) {
                ToastHelper.getInstance(this).showText(R.string.please_input_sure_mobile);
                return;
            }
        }

        // 验证码
        String validCode = validCodeInput.getText().toString().trim();
        if (validCode.equals("")) {
            validCodeInput.requestFocus();
            validCodeInput.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.shake));
            return;
        }

        // 密码
        String password = passwordInput.getText().toString().trim();
        String rePassword = repasswordInput.getText().toString().trim();
        // Both password fields are trimmed and must be non-empty and equal. A mismatch shows a
        // toast and focuses the first field.
        if (password.equals("")) {
            passwordInput.requestFocus();
            passwordInput.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.shake));
            return;
        } else if (rePassword.equals("")) {
            repasswordInput.requestFocus();
            repasswordInput.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.shake));
            return;
        } else if (!password.equals(rePassword)) {
            ToastHelper.getInstance(this).showText(R.string.change_pass_no_equls);
            passwordInput.requestFocus();
            return;
        }

        registerAccount(username, password, validCode);
    }

    public void onGetValidCodeClick(View v) {
        // Must exist before setValidCodeWaiting, which calls start on it.
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this);
        }
        String username = usernameInput.getText().toString().trim();
        if (username.equals("")) {
            usernameInput
                    .startAnimation(AnimationUtils
                            .loadAnimation(this, R.anim.shake));
            return;
        } else {
            if (HtmlUtil.isMobile(username) == false) {
                ToastHelper.getInstance(this).showText(R.string.please_input_sure_mobile);
                return;
            }
        }

        // The countdown starts as soon as the request is sent, before the server answers and
        // whatever it answers.
        setValidCodeWaiting(true);
        requestValidCode(username);
    }

    private void setCommitLoading(boolean isLoading) {
        // While loading, the button shows a wait text and is disabled; afterwards the normal text
        // returns and it is enabled again.
        if (isLoading) {
            commitButton.setText(R.string.register_wait_loading);
            commitButton.setEnabled(false);
        } else {
            commitButton.setText(R.string.register_common_show);
            commitButton.setEnabled(true);
        }
    }

    /**
     * Swaps the request button for the countdown text and back, starting or stopping the handler's
     * task to match.
     */
    private void setValidCodeWaiting(boolean isWaiting) {
        if (isWaiting) {
            countdownHandler.start();
            getValidCodeButton.setVisibility(View.INVISIBLE);
            waitingText.setVisibility(View.VISIBLE);
        } else {
            countdownHandler.stop();
            waitingText.setVisibility(View.INVISIBLE);
            getValidCodeButton.setVisibility(View.VISIBLE);
        }
    }

    private void requestValidCode(String username) {
        RequestParams params = new RequestParams();
        params.put("mobile", username);
        ApiClient.get("https://api2.healthapp.example/Api/Android/User/code", params, new ApiResponseHandler(
                getBaseContext(), new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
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
                           JSONObject response) {
                try {
                    // A zero code only confirms by toast that the code was sent; any other code
                    // shows the server's message.
                    if (response.getInt("code") == 0) {
                        ToastHelper.getInstance(RegisterActivity.this).showText(
                                R.string.code_already_send);
                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(RegisterActivity.this).showText(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }));
    }

    private void registerAccount(final String mobile, final String password,
                                  String code) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);

        ApiClient.post("https://api2.healthapp.example/Api/Android/User/register", params, new ApiResponseHandler(
                getBaseContext(), new JsonHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
                setCommitLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                           Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onStart() {
                super.onStart();
                // Commit stays locked from the start of the request until onFinish re-enables it,
                // after success or failure alike.
                setCommitLoading(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                           JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        // Puts the number and password on the intent this activity was started
                        // with, returns it as RESULT_OK so the caller receives them, and then
                        // closes.
                        Intent result = getIntent();
                        result.putExtra("mobile", mobile);
                        result.putExtra("password", password);
                        setResult(RESULT_OK, result);
                        RegisterActivity.this.finish();

                    } else {
                        String msg = response.getString("msg");
                        ToastHelper.getInstance(RegisterActivity.this).showText(msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }));
    }

    /**
     * Static, with a weak reference, so queued messages and delayed tasks do not hold the
     * activity. Messages that arrive after the activity is gone are ignored.
     */
    private static class CountdownHandler extends Handler {

        private final static int COUNTDOWN_SECONDS = 60;

        private WeakReference<RegisterActivity> activityRef;

        private int remainingSeconds = COUNTDOWN_SECONDS;
        private Runnable countdownTask = new Runnable() {

            @Override
            public void run() {
                // Traced from 60: the first run, immediate on start, shows 59, and the count
                // reaches 0 after 59 more seconds. The run at 60 s sees 0, stops, and schedules
                // MSG_DONE for about 61 s.
                if (remainingSeconds == 0) {
                    stop();
                    sendEmptyMessageDelayed(MSG_DONE, 1000);
                } else {
                    remainingSeconds--;
                    sendEmptyMessage(MSG_TICK);
                    postDelayed(this, 1000);
                }
            }
        };

        CountdownHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_TICK :
                        // Reads the counter when the message is handled, not when it was sent.
                        activity.waitingText.setText("" + remainingSeconds);
                        break;
                    case MSG_DONE :
                        activity.getValidCodeButton
                                .setText(R.string.register_button_re_get);
                        // Restores the request button with a re-get label and hides the countdown
                        // text.
                        activity.setValidCodeWaiting(false);
                        break;
                }
            }
        }

        public void start() {
            // Resets to a full 60 seconds each time, so a second request counts a whole new
            // minute.
            remainingSeconds = COUNTDOWN_SECONDS;
            post(countdownTask);
        }

        public void stop() {
            // Removes only the pending tick task; an MSG_DONE message that is already queued still
            // arrives.
            removeCallbacks(countdownTask);
        }

    }

}
