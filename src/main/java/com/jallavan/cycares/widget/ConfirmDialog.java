/*
 * Builds a themed dialog through the create factories, which store the message and button labels
 * in fields. onCreate copies them into the dialog_alert layout. Button clicks are routed to a
 * ConfirmDialogListener.
 */
package com.jallavan.cycares.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallavan.cycares.R;

/**
 * Alert dialog with optional confirm and cancel buttons.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private TextView messageView;
	private Button confirmButton;
	private Button cancelButton;
	
	private String message;
	private String confirmText;
	private String cancelText;
	
	private ConfirmDialogListener listener;
	
	public ConfirmDialog(Context context) {
		super(context);
		
		this.context = context;
	}
	
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		
		this.context = context;
	}

	public void setListener(ConfirmDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Labels are applied only here, when the dialog is first created, so create must set them
	 * before the dialog is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_alert);
		
		messageView = (TextView) findViewById(R.id.tv_alert_dialog_msg);
		confirmButton = (Button) findViewById(R.id.btn_alert_dialog_ok);
		cancelButton = (Button) findViewById(R.id.btn_alert_dialog_cancel);
		
		messageView.setText(message);
		confirmButton.setText(confirmText);
		cancelButton.setText(cancelText);
		
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// A null or empty label removes its button with GONE. A dialog built with only a confirm
		// label therefore shows a single button.
		if (TextUtils.isEmpty(confirmText)) {
			confirmButton.setVisibility(View.GONE);
		} else {
			confirmButton.setVisibility(View.VISIBLE);
		}
		
		if (TextUtils.isEmpty(cancelText)) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_alert_dialog_ok) {
			listener.onConfirm(ConfirmDialog.this);
		} else {
			listener.onCancel(ConfirmDialog.this);
		}
	}
	
	public static ConfirmDialog create(final Context context, String message, String confirmText, String cancelText, ConfirmDialogListener listener) {
		ConfirmDialog dialog = new ConfirmDialog(context, R.style.AlertDialog);
		dialog.message = message;
		dialog.confirmText = confirmText;
		dialog.cancelText = cancelText;
		dialog.setListener(listener);
		
		return dialog;
	}
	
	/**
	 * A label resource of 0 becomes null, which onCreate turns into a hidden button. The message
	 * id is always resolved.
	 */
	public static ConfirmDialog create(final Context context, int message, int confirmText, int cancelText, ConfirmDialogListener listener) {
		return create(context,
				context.getString(message),
				confirmText != 0 ? context.getString(confirmText) : null,
				cancelText != 0 ? context.getString(cancelText) : null,
				listener);
	}
	
	public static interface ConfirmDialogListener {
		public void onConfirm(ConfirmDialog dialog);
		
		public void onCancel(ConfirmDialog dialog);
	}
}
