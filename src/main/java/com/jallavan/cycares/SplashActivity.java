/*
 * Shows a splash screen for 3000 ms, then opens MainActivity, or WelcomeActivity when AppSession
 * reports a changed version, and closes itself. Pressing back removes the pending delayed message,
 * so leaving the splash does not launch the next screen later.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.jallavan.cycares.common.AppSession;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {

	private static final long SPLASH_DELAY = 3000;
	private static final int MSG_GO_NEXT = 1;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler = new SplashHandler(this);
		handler.sendEmptyMessageDelayed(MSG_GO_NEXT, SPLASH_DELAY);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			handler.removeMessages(MSG_GO_NEXT);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds the activity only weakly, so the queued delayed message cannot keep a destroyed splash
	 * screen in memory; if the activity is gone, the message is dropped.
	 */
	private static class SplashHandler extends Handler {

		WeakReference<SplashActivity> activityRef;

		SplashHandler(SplashActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_GO_NEXT:
					if(!AppSession.isVersionChanged()) {
						activity.startActivity(new Intent(activity, MainActivity.class));
					} else {
						activity.startActivity(new Intent(activity, WelcomeActivity.class));
						// Recording the current version code after opening WelcomeActivity makes
						// later launches go straight to MainActivity.
						AppSession.updateVersionCode();
					}
					activity.finish();
					break;
				}
			}
		}
	}
}
