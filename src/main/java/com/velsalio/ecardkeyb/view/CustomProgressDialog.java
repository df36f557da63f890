/*
 * Builds a waiting dialog with its theme and layout in createDialog. setMessage then fills the
 * layout's text and returns the dialog, so calls can be chained.
 */
package com.velsalio.ecardkeyb.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.velsalio.ecardkeyb.R;

/**
 * 带文字的等待框，布局为view_dialog
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.view_dialog);
		return dialog;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// Before setContentView has run, no such view exists and the text is dropped.
		if (tvMsg != null)
			tvMsg.setText(strMessage);
		return this;
	}
}
