/*
 * Holds only the LoginCallback interface; the class itself has no behaviour.
 */
package com.jallavan.cycares.widget;

/**
 * What a screen hands to LoginHelper to run again after a login.
 */
public class LoginDialog {

    public interface LoginCallback {
        void onLoggedIn();
    }
}
