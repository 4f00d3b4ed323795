/*
 * Builds the refund reason dialog from its layout and sends both buttons through one onClick,
 * which trims the typed text and tells the listener which button was pressed. The dialog never
 * dismisses itself; the listener gets it so it can close it.
 */
package com.jallavan.cycares.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.jallavan.cycares.R;

/**
 * Asks why a refund is wanted; both buttons hand the typed reason to the listener.
 */
public class RefundReasonDialog extends Dialog implements View.OnClickListener {

    private final EditText reasonInput;
    private RefundReasonListener listener;

    public RefundReasonDialog(Context context) {
        super(context, R.style.AlertDialog);
        setContentView(R.layout.dialog_refund_reason);
        reasonInput = (EditText) findViewById(R.id.et_refund_reason);
        findViewById(R.id.btn_refund_reason_ok).setOnClickListener(this);
        findViewById(R.id.btn_refund_reason_cancel).setOnClickListener(this);
    }

    public void setListener(RefundReasonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so input that is only whitespace arrives as "".
        String reason = reasonInput.getText().toString().trim();
        // Any click other than OK counts as cancel. setListener must have been called before a
        // button is tapped, because listener is used without a null check.
        if (v.getId() == R.id.btn_refund_reason_ok) {
            listener.onConfirm(this, reason);
        } else {
            listener.onCancel(this, reason);
        }
    }

    public interface RefundReasonListener {
        void onConfirm(RefundReasonDialog dialog, String reason);

        void onCancel(RefundReasonDialog dialog, String reason);
    }
}
