/*
 * Changes the logged-in user's password. onCommitClick checks the three inputs in order and stops
 * at the first empty one, focusing and shaking it. It then requires the new password and its
 * confirmation to match before posting the user id and all three values. A zero code shows a
 * success message and closes the screen; otherwise the server's message is shown and the form
 * stays open.
 */
package com.jallavan.cycares.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码
 */
public class PasswordSetActivity extends BaseActivity{
	private EditText oldPasswordInput;
	private EditText passwordInput;
	private EditText confirmInput;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_set);
		
		// The old password is read from the view whose id is et_forget_pass_username.
		oldPasswordInput = (EditText) findViewById(R.id.et_forget_pass_username);
		passwordInput = (EditText) findViewById(R.id.et_forget_pass_password);
		confirmInput = (EditText) findViewById(R.id.et_forget_pass_repassword);
	}
	
	public void onCommitClick(View v){
		if( TextUtils.isEmpty(oldPasswordInput.getText().toString())){
			oldPasswordInput.requestFocus();
			oldPasswordInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return ;
		} 
		if( TextUtils.isEmpty(passwordInput.getText().toString())){
			passwordInput.requestFocus();
			passwordInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return ;
		}
		
		if( TextUtils.isEmpty(confirmInput.getText().toString())){
			confirmInput.requestFocus();
			confirmInput.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return ;
		}
		
		// The comparison is exact and case-sensitive; a mismatch shows a toast and sends no
		// request.
		if(!(passwordInput.getText().toString().equals(confirmInput.getText().toString()))){
			ToastHelper.getInstance(this)
			.showText(R.string.change_pass_no_equls);
			return;
		}
		
		RequestParams params = new RequestParams();
		// AppSession.getLoginUser() must return a user here, because its id is read without a
		// check.
		params.put("u_id", AppSession.getLoginUser().getId());
		params.put("password", oldPasswordInput.getText().toString());
		params.put("new_password", passwordInput.getText().toString());
		params.put("re_new_password", confirmInput.getText().toString());
		
		ApiClient.post("https://api2.medportal.example/Api/Android/User/password", params, new ApiResponseHandler(getBaseContext(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int code = response.getInt("code");
					
					if( code == 0 ){
						ToastHelper.getInstance(PasswordSetActivity.this)
						.showText(PasswordSetActivity.this.getResources().getString(R.string.change_pass_success_view));
						// The screen closes only on code 0, after the success toast.
						PasswordSetActivity.this.finish();
					} else {
						String msg = response.getString("msg");
						ToastHelper.getInstance(PasswordSetActivity.this).showText(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}
}
