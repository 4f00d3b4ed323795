/*
 * Keeps one lazily built instance that owns one Toast. getInstance creates it on the first call,
 * and showText either makes the Toast or swaps its text before showing it again.
 */
package com.jallavan.cycares.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for the whole app: a new text replaces the one on screen.
 */
public class ToastHelper {

    private static ToastHelper instance;

    private final Context context;
    private Toast toast;

    private ToastHelper(Context context) {
        // Keeps the application context, so the shared instance holds no activity. Only the
        // context given on the first getInstance call is ever used.
        this.context = context.getApplicationContext();
    }

    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        return instance;
    }

    public void showText(String text) {
        // The Toast is made once and reused. Later texts call setText on it, so a quick second
        // message replaces the first instead of queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public void showText(int resId) {
        showText(context.getString(resId));
    }
}
