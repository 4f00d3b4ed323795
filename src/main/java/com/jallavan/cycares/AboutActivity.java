/*
 * Shows the about screen with the app's version name from AppSession, prefixed with v; lifecycle
 * and back handling come from BaseActivity.
 */
package com.jallavan.cycares;

import android.os.Bundle;
import android.widget.TextView;

import com.jallavan.cycares.common.AppSession;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_about_version)).setText("v" + AppSession.getVersionName());
    }
}
