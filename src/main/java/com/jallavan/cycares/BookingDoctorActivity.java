/*
 * Collects a name, a mobile number and a consultation kind for one doctor and posts them as a
 * booking. The doctor id travels in the intent built by start. Submit first makes sure the user is
 * logged in, then checks the inputs, then sends the request with the button disabled until the
 * request ends. Success closes the screen; a server error shows its message.
 */
package com.jallavan.cycares;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.widget.LoginDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a consultation with a doctor: the patient's name and mobile and the kind of consultation
 * (1 picture, 2 voice, 3 video, 4 message). The booking then shows under "my bookings".
 */
public class BookingDoctorActivity extends BaseActivity {

    public static final String EXTRA_DOCTOR_ID = "cycares.doctor_id";

    private EditText nameInput;
    private EditText mobileInput;
    private RadioGroup typeGroup;

    public static void start(Context context, int doctorId) {
        Intent intent = new Intent(context, BookingDoctorActivity.class);
        intent.putExtra(EXTRA_DOCTOR_ID, doctorId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_doctor);
        nameInput = (EditText) findViewById(R.id.et_booking_name);
        mobileInput = (EditText) findViewById(R.id.et_booking_mobile);
        typeGroup = (RadioGroup) findViewById(R.id.rg_booking_type);
    }

    public void onBookingSubmitClick(final View v) {
        if (!AppSession.isLoggedIn()) {
            // When the user is not logged in, the login dialog's callback runs this same method
            // again with the same button, so the booking continues after login without a second
            // tap.
            LoginHelper.showLogin(this, new LoginDialog.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    onBookingSubmitClick(v);
                }
            });
            return;
        }
        String name = nameInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty.
        if (name.length() == 0) {
            ToastHelper.getInstance(this).showText(R.string.booking_name_empty);
            return;
        }
        // The trimmed mobile must pass HtmlUtil.isMobile; a failure stops before any request is
        // sent.
        if (!HtmlUtil.isMobile(mobile)) {
            ToastHelper.getInstance(this).showText(R.string.please_input_sure_mobile);
            return;
        }
        int checked = typeGroup.getCheckedRadioButtonId();
        // The kind is the checked button's index among the group's children plus one, so the
        // layout order fixes the numbers: the third button gives index 2 and type 3.
        int type = typeGroup.indexOfChild(typeGroup.findViewById(checked)) + 1;

        RequestParams params = new RequestParams();
        // A start without the extra sends doctor_id 0.
        params.put("doctor_id", getIntent().getIntExtra(EXTRA_DOCTOR_ID, 0));
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("type", type);
        // Disabled for the whole request so a second tap cannot send the booking twice; onFinish
        // turns it back on after success or failure.
        v.setEnabled(false);
        ApiClient.post("https://api.clinic.example/Api/Android/User/booking", params,
                new ApiResponseHandler(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                ToastHelper.getInstance(BookingDoctorActivity.this).showText(R.string.booking_success);
                                // Finishing returns to the caller. On any other code the screen
                                // stays open with the inputs kept.
                                finish();
                            } else {
                                ToastHelper.getInstance(BookingDoctorActivity.this).showText(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged; no message is shown.
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
