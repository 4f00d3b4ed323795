/*
 * Starts the login activity for a result and holds at most one callback in a static field until
 * the matching result comes back. BaseActivity must pass every result on, and results with other
 * request codes are ignored.
 */
package com.jallavan.cycares.helper;

import android.app.Activity;
import android.content.Intent;

import com.jallavan.cycares.LoginActivity;
import com.jallavan.cycares.widget.LoginDialog;

/**
 * Opens the login screen; with a callback, the action that needed a login runs again once the
 * login succeeds (LoginActivity answers 2001).
 */
public class LoginHelper {

    public static final int REQUEST_LOGIN = 2000;
    public static final int RESULT_LOGGED_IN = 2001;

    /**
     * This field is shared by the whole process. A second showLogin before the first result
     * replaces the earlier callback, which then never runs.
     */
    private static LoginDialog.LoginCallback pendingCallback;

    public static void showLogin(Activity activity) {
        showLogin(activity, null);
    }

    public static void showLogin(Activity activity, LoginDialog.LoginCallback callback) {
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
    }

    /**
     * Called by BaseActivity with every result it receives.
     */
    public static void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        // The field is cleared before the callback runs, so a callback that calls showLogin again
        // keeps its new callback. A cancelled login also clears it.
        LoginDialog.LoginCallback callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == RESULT_LOGGED_IN && callback != null) {
            callback.onLoggedIn();
        }
    }
}
