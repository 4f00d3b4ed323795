/*
 * Lets a user reset a password by phone number. onGetValidCodeClick checks the number, starts a
 * 60-second countdown that hides the get-code button, and asks the server to send a verification
 * code. onCommitClick checks the four input fields in order and then posts the phone, code and new
 * password. CountdownHandler runs on the main thread: its runnable lowers remainingSeconds and
 * posts MSG_TICK and MSG_DONE messages, which handleMessage turns into UI changes through a weak
 * reference to the activity. countdownHandler is created on the first get-code click, so
 * setCountdownVisible must not run before that click.
 */
package com.jallavan.cycares;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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

public class ForgetPasswordActivity extends BaseActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText repasswordEdit;
    private EditText validCodeEdit;
    private TextView waitingText;
    private Button getCodeButton;

    /**
     * Stays null until the first get-code click. Both branches of setCountdownVisible dereference
     * it, so they rely on onGetValidCodeClick having run first.
     */
    private CountdownHandler countdownHandler = null;

    // 获取验证码后的倒计时，每秒刷新一次剩余秒数
    private static class CountdownHandler extends Handler {
        /**
         * Every countdown starts from this many seconds; start resets remainingSeconds to it.
         */
        private static final int COUNTDOWN_SECONDS = 60;
        /**
         * Held weakly so that queued messages and delayed runnables do not keep the activity
         * reachable. handleMessage does nothing once the activity has been collected.
         */
        private WeakReference<ForgetPasswordActivity> activityRef;
        private int remainingSeconds = COUNTDOWN_SECONDS;
        private Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Worked example: start sets 60, and each run lowers it by one, so 60 runs reach
                // 0. The 61st run stops the loop and schedules MSG_DONE one second later, which
                // brings the button back about 61 seconds after start.
                if (remainingSeconds == 0) {
                    CountdownHandler.this.stop();
                    CountdownHandler.this.sendEmptyMessageDelayed(MSG_DONE, 1000);
                } else {
                    // The value is lowered before the tick is sent, so the first number shown is
                    // 59, not 60.
                    remainingSeconds--;
                    CountdownHandler.this.sendEmptyMessage(MSG_TICK);
                    // The runnable re-posts itself every second until it sees 0 or stop removes
                    // it.
                    CountdownHandler.this.postDelayed(this, 1000);
                }
            }
        };

        CountdownHandler(ForgetPasswordActivity activity) {
            activityRef = new WeakReference<ForgetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The tick reads remainingSeconds when the message is handled rather than from the
            // message, so it shows the current count.
            ForgetPasswordActivity activity = activityRef.get();

            if (activity != null) {
                switch (msg.what) {
                    case MSG_TICK:
                        activity.waitingText.setText(String.valueOf(remainingSeconds));
                        break;

                    case MSG_DONE:
                        // MSG_DONE restores the button label and swaps the views back.
                        // setCountdownVisible(false) calls stop again, and removing a runnable
                        // that is no longer queued has no effect.
                        activity.getCodeButton.setText(R.string.forget_pass_get_code);
                        activity.setCountdownVisible(false);
                        break;

                    default:
                        // no-op
                        break;
                }
            }
        }

        /**
         * Resetting the count lets a later click run a fresh full countdown. post runs the first
         * tick right away instead of after one second.
         */
        public void start() {
            remainingSeconds = COUNTDOWN_SECONDS;
            post(tickRunnable);
        }

        /**
         * Only pending runs of tickRunnable are removed; MSG_TICK or MSG_DONE messages already
         * queued are still delivered.
         */
        public void stop() {
            removeCallbacks(tickRunnable);
        }
    }

    /**
     * Message codes shared by tickRunnable and handleMessage; only their being distinct matters.
     */
    private static final int MSG_TICK = 100;
    private static final int MSG_DONE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        usernameEdit = (EditText) findViewById(R.id.et_forget_pass_username);
        passwordEdit = (EditText) findViewById(R.id.et_forget_pass_password);
        repasswordEdit = (EditText) findViewById(R.id.et_forget_pass_repassword);
        validCodeEdit = (EditText) findViewById(R.id.et_forget_pass_valid_code);
        waitingText = (TextView) findViewById(R.id.tv_forget_pass_get_valid_code_waitting);
        getCodeButton = (Button) findViewById(R.id.btn_forget_pass_get_valid_code);
    }

    /**
     * Disabling the button while the request is pending stops a second submit. Both labels are
     * hard-coded here rather than taken from string resources.
     */
    private void setSubmitState(boolean isSubmitting, Button submitButton) {
        if (isSubmitting) {
            submitButton.setText("正在提交...");
            submitButton.setEnabled(false);
        } else {
            submitButton.setText("确认");
            submitButton.setEnabled(true);
        }
    }

    /**
     * Showing the countdown starts the ticking and swaps the button for the seconds text.
     * INVISIBLE keeps the hidden view's layout space, so nothing around it shifts.
     */
    private void setCountdownVisible(boolean isVisible) {
        if (isVisible) {
            countdownHandler.start();
            getCodeButton.setVisibility(View.INVISIBLE);
            waitingText.setVisibility(View.VISIBLE);
        } else {
            countdownHandler.stop();
            waitingText.setVisibility(View.INVISIBLE);
            getCodeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 请求验证码
     *
     * @param phone 手机号
     */
    private void requestValidCode(String phone) {
        // Only a result code of 0 counts as sent. Any other code shows the server's msg text, and
        // a malformed response is only printed.
        RequestParams params = new RequestParams();
        params.put("mobile", phone);

        ApiClient.get("https://service.medportal.example/Api/Android/User/code", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        //onFailure方法
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        //在这里执行成功后的业务逻辑操作
                        try {
                            int status = response.getInt("code");
                            if (status == 0) {
                                ToastHelper.getInstance(ForgetPasswordActivity.this).showText(R.string.code_already_send);
                            } else {
                                String message = response.getString("msg");
                                ToastHelper.getInstance(ForgetPasswordActivity.this).showText(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
        );
    }

    /**
     * 当按钮被点击的时候触发
     *
     * @param view 按钮view
     */
    public void onCommitClick(final View view) {
        // Fields are checked in order: phone, code, password, repeat. The first empty one gets
        // focus and a shake, and nothing is sent. The phone is not trimmed here, unlike in
        // onGetValidCodeClick.
        if (TextUtils.isEmpty(usernameEdit.getText().toString())) {
            usernameEdit.requestFocus();
            usernameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (TextUtils.isEmpty(validCodeEdit.getText().toString())) {
            validCodeEdit.requestFocus();
            validCodeEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            passwordEdit.requestFocus();
            passwordEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (TextUtils.isEmpty(repasswordEdit.getText().toString())) {
            repasswordEdit.requestFocus();
            repasswordEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (!passwordEdit.getText().toString().equals(repasswordEdit.getText().toString())) {
            ToastHelper.getInstance(this).showText(R.string.forget_passs_repass_error);
            repasswordEdit.requestFocus();
        } else {
            RequestParams params = new RequestParams();
            // The phone field's text is sent as entered, with no trim and no format check.
            params.put("mobile", usernameEdit.getText().toString());
            params.put("code", validCodeEdit.getText().toString());
            params.put("new_password", passwordEdit.getText().toString());

            ApiClient.post("https://service.medportal.example/Api/Android/User/retrieve_password", params,
                    new ApiResponseHandler(getBaseContext(), new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onStart disables the clicked view and onFinish re-enables it. Both
                            // cast view to Button, so this handler must be wired to a Button.
                            setSubmitState(false, (Button) view);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();

                            setSubmitState(true, (Button) view);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                int status = response.getInt("code");
                                // On success the activity closes after the toast; any other code
                                // leaves the form filled in for another try.
                                if (status == 0) {
                                    ToastHelper.getInstance(ForgetPasswordActivity.this)
                                            .showText(R.string.forget_passs_repass_success);
                                    ForgetPasswordActivity.this.finish();
                                } else {
                                    String message = response.getString("msg");
                                    ToastHelper.getInstance(ForgetPasswordActivity.this).showText(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        }
    }

    /**
     * 当获取验证码按钮点击时调用
     *
     * @param view 触发点击事件的View
     */
    public void onGetValidCodeClick(View view) {
        // The handler is created once and reused by later clicks.
        if (countdownHandler == null) {
            countdownHandler = new CountdownHandler(this);
        }

        // Trimming makes a number of only spaces count as empty.
        String mobile = usernameEdit.getText().toString().trim();
        if (mobile.equals("")) {//为空不满足条件
            usernameEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (!HtmlUtil.isMobile(mobile)) {//电话号码格式错误
            ToastHelper.getInstance(this).showText(R.string.forget_passs_right_phone);
        } else {
            // The countdown starts before the request is sent and whatever its outcome, so a
            // failed send still hides the button for the full countdown.
            setCountdownVisible(true);
            requestValidCode(mobile);
        }
    }
}
