/*
 * Settings screen that shows the installed version, checks for an update through UmengUpdateAgent,
 * opens the profile and password screens for logged-in users, and logs out after confirmation.
 * checkUpdate runs once quietly on create, and again in install mode when the version label is
 * tapped. Each call installs a fresh listener that remembers which mode started it. The label is
 * disabled while an install-mode check is pending and re-enabled by any returned result.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.helper.ChatHelper;
import com.jallavan.cycares.helper.ToastHelper;
import com.jallavan.cycares.helper.LoginHelper;
import com.jallavan.cycares.profile.PasswordSetActivity;
import com.jallavan.cycares.profile.UserInfoSetActivity;
import com.jallavan.cycares.widget.ConfirmDialog;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends BaseActivity {

	private static final int MODE_CHECK = 0;
	private static final int MODE_INSTALL = 1;
	private TextView backUserText;
	private TextView updateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_set);
		
		backUserText = (TextView) findViewById(R.id.tv_set_back_user);
		updateText = (TextView) findViewById(R.id.tv_more_update);
		updateText.setText(getVersionName());
		
		checkUpdate(MODE_CHECK);
		
		if(!AppSession.isLoggedIn()) {
			backUserText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The listener is set through a static setter, so each call replaces the previous one. The
	 * captured mode decides how a result is handled: check mode only changes the label text, while
	 * install mode shows the update dialog or a toast. Any status not listed only re-enables the
	 * label.
	 */
	private void checkUpdate(final int mode) {
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int type, UpdateResponse info) {
				updateText.setEnabled(true);
				switch(type) {
				case 0:
					if(mode == MODE_CHECK) {
						updateText.setText(R.string.more_click_update);
					} else if(mode == MODE_INSTALL) {
						UmengUpdateAgent.showUpdateDialog(SettingActivity.this, info);
					}
					break;
				case 1:
					if(mode == MODE_CHECK) {
						updateText.setText(getVersionName());
					} else if(mode == MODE_INSTALL) {
						ToastHelper.getInstance(SettingActivity.this).showText(R.string.update_version_new);
					}
					break;
				case 3:
					ToastHelper.getInstance(SettingActivity.this).showText(R.string.more_net_error);
					break;
				case 5:
					updateText.setText("正在下载...");
					break;
				}
			}

		});
		UmengUpdateAgent.update(this);
	}
		
	@Override
	protected void onDestroy() {
		// Clears the agent's listener so a late update result cannot reach the views of this
		// finished activity.
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}

	public void onVersionUpdateClick(View v) {
		updateText.setEnabled(false);
		checkUpdate(MODE_INSTALL);
	}
	
	/**
	 * Returns "v" followed by the manifest versionName, for example "v2.1". If the package lookup
	 * fails, it shows a toast and returns an empty string, so the label appears blank.
	 */
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		String version;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = "v"+packInfo.versionName;
		} catch (NameNotFoundException e) {
			ToastHelper.getInstance(this).showText(R.string.get_version_fail);
			version = "";
		}
		return version;
	}
	
	public void onProfileSetClick(View v) {
		if(!AppSession.isLoggedIn()) {
			LoginHelper.showLogin(this);
		} else {
			startActivity(new Intent(this, UserInfoSetActivity.class));
		}
	}
	
	public void onPasswordSetClick(View v) {
		if(!AppSession.isLoggedIn()) {
			LoginHelper.showLogin(this);
		} else {
			startActivity(new Intent(this, PasswordSetActivity.class));
		}
	}
	
	/**
	 * Clears the session and restarts chat with null arguments, then hands result code 2001 back
	 * to the caller before closing.
	 */
	public void logout() {
		AppSession.logout();
		ChatHelper.startChat(getApplicationContext(), null, null);
		setResult(2001);
		finish();
	}
	
	public void onBackUserClick(View v) {
		ConfirmDialog.create(this, R.string.profile_set_user_back, R.string.profile_set_user_back_ok,
				R.string.profile_set_user_back_cancel, new ConfirmDialog.ConfirmDialogListener() {
					
					@Override
					public void onConfirm(ConfirmDialog dialog) {
						dialog.cancel();
						logout();
					}
					
					@Override
					public void onCancel(ConfirmDialog dialog) {
						dialog.cancel();
					}

				}).show();
	}
	
}
