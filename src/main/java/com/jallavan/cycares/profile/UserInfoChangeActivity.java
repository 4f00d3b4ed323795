/*
 * Edits one profile field of the user: nickname, telephone or ID card, chosen by the change type
 * passed in the intent. setupViews reads that type and the User parcel, then sets the title,
 * prefilled text and hint, plus the input type for phone. The activity also watches the input so
 * its clear button shows only while there is text. onSaveClick posts just the chosen field. On
 * success it writes the value into the local User, stores that user in the session and closes.
 */
package com.jallavan.cycares.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.jallavan.cycares.BaseActivity;
import com.jallavan.cycares.R;
import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.HtmlUtil;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.http.ApiClient;
import com.jallavan.cycares.http.ApiResponseHandler;
import com.jallavan.cycares.http.RequestParams;
import com.jallavan.cycares.model.User;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoChangeActivity extends BaseActivity implements TextWatcher {

	/**
	 * Intent keys that start() writes and setupViews reads.
	 */
	public static final String EXTRA_USER = "cycares.user";
	public static final String EXTRA_CHANGE_TYPE = "cycares.change_type";
	
	private TextView titleView;
	private EditText inputView;
	private ImageView cancelButton;
	
	// 修改类型
	private int changeType;
	
	/**
	 * Values for EXTRA_CHANGE_TYPE; each one selects the title, hint, request parameter and User
	 * setter used for the edit.
	 */
	public static final int TYPE_NAME = 0x01;
	public static final int TYPE_PHONE = 0x02;
	public static final int TYPE_ID_CARD = 0x03;
	
	// 当前用户
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_profile_user_info_change);
		
		titleView = (TextView) this.findViewById(R.id.tv_change_user_title);
		inputView = (EditText) this.findViewById(R.id.et_profile_change_input);
		cancelButton = (ImageView) this.findViewById(R.id.iv_profile_change_cancel);
		
		setupViews();
		
		inputView.requestFocus();
	
		// The soft keyboard is toggled after a 100 ms delay, once the input has already requested
		// focus.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager =(InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		}, 100);
	}
	
	
	private void setupViews(){
		Intent intent = getIntent();
		// A missing type falls back to TYPE_NAME.
		changeType = intent.getIntExtra(EXTRA_CHANGE_TYPE, TYPE_NAME);
		
		// The User extra must be present, since getExtras() and the parcel are used without a null
		// check.
		user = (User) intent.getExtras().getParcelable(EXTRA_USER);
		
		switch (changeType) {
		case TYPE_NAME:
			titleView.setText(R.string.profile_change_name);
			inputView.setText(user.getNickname());
			inputView.setHint(R.string.profile_change_name_text);
			break;

		case TYPE_PHONE:
			titleView.setText(R.string.profile_change_photo);
			inputView.setText(user.getTelephone());
			inputView.setInputType(InputType.TYPE_CLASS_PHONE);
			inputView.setHint(R.string.profile_change_phone_text);
			break;
		case TYPE_ID_CARD:
			inputView.setText(user.getIdCard());
			titleView.setText(R.string.profile_change_idcard);
			inputView.setHint(R.string.profile_change_card_text);
			break;
		}
		
		// The clear button starts hidden when the prefilled text is empty; the listener added next
		// keeps it in step from then on.
		if( "".equals(inputView.getText().toString()) ){
			cancelButton.setVisibility(View.INVISIBLE);
		}
		
		inputView.addTextChangedListener(this);
	}
	
	/**
	 * 清空
	 * @param v View
	 */
	public void onChangeCancelClick(View v){
		// Emptying the text fires onTextChanged, which hides the clear button.
		inputView.setText("");
	}
	
	public void onSaveClick(View v){
		final String text = inputView.getText().toString();
		if( TextUtils.isEmpty(text) ){
			inputView.requestFocus();
			inputView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			return;
		}
		
		RequestParams params = new RequestParams();
		
		
		switch (changeType) {
		case TYPE_NAME:
			params.put("nickname", text);
			break;
		case TYPE_PHONE:
			params.put("telephone", text);
			break;
		case TYPE_ID_CARD:
			// Only the ID card value is checked for format on the client; a value that fails shows
			// a toast and no request is sent.
			if( ! HtmlUtil.isIdCard(text) ){
				ToastHelper.getInstance(this).showText("身份证格式不正确");
				return;
			}
			params.put("idcard", text);
			break;
		}
		
		ApiClient.post("https://api2.medportal.example/Api/Android/User/setting", params, new ApiResponseHandler(this, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int code = response.getInt("code");
					
					if( code == 0 ){
						
						// The local User is changed only after the server returns code 0, so a
						// failed save leaves the session copy as it was.
						switch (changeType) {
						case TYPE_NAME:
							user.setNickname(text);
							break;
						case TYPE_PHONE:
							user.setTelephone(text);
							break;
						case TYPE_ID_CARD:
							user.setIdCard(text);
							break;
						}
						
						AppSession.saveLoginUser(user);
						UserInfoChangeActivity.this.finish();
					} else {
						String msg = response.getString("msg");
						ToastHelper.getInstance(UserInfoChangeActivity.this).showText(msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}));
	}
	
	
	/**
	 * 
	 * @param visible 按钮是否可见
	 */
	protected void setCancelVisible(boolean visible) {
		cancelButton.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the view's current length rather than s; any non-empty text shows the button.
		setCancelVisible(inputView.getText().length() > 0 );
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * 
	 * @param context 上下文环境
	 * @param changeType 修改类型
	 * @param user 用户信息
	 */
	public static void start(Context context, int changeType, User user, int requestCode){
		// context is cast to Activity to start for a result, so callers must pass an Activity;
		// requestCode is passed through unchanged.
		Intent intent = new Intent(context, UserInfoChangeActivity.class);
		intent.putExtra(EXTRA_CHANGE_TYPE, changeType);
		intent.putExtra(EXTRA_USER, user);
		
		((Activity)context).startActivityForResult(intent, requestCode);
	}
}
