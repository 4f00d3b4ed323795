/*
 * Gives every screen the same lifecycle hooks: analytics resume and pause reports, a back handler
 * that just finishes, and forwarding of activity results to LoginHelper.
 */
package com.jallavan.cycares;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jallavan.cycares.helper.LoginHelper;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens: the title bar's back button, page tracking, and the login started
 * by LoginHelper.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of every request code go to LoginHelper; a subclass that overrides this must
        // call super to keep that.
        LoginHelper.onActivityResult(requestCode, resultCode);
    }

    /**
     * Takes a View so a layout can bind it as a click handler.
     */
    public void onBackClick(View v) {
        finish();
    }
}
