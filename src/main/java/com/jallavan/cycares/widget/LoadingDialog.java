/*
 * Builds a dialog in the AlertDialog style from the dialog_loading layout that neither back nor an
 * outside touch can close, so the caller must dismiss it.
 */
package com.jallavan.cycares.widget;

import android.app.Dialog;
import android.content.Context;

import com.jallavan.cycares.R;

/**
 * A spinner over the screen while work is under way; back does not close it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.AlertDialog);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
    }
}
