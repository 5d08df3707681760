/*
 * A modal loading dialog with a message line; a touch outside does not close it, and cancellation
 * is reported through setCancelListener.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.hi.hpOfficeScreen.local.R;

/**
 * 全局带背景的加载Dialog
 */
public class LoadingDialog extends Dialog {

	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public void setCancelListener(OnCancelListener listener) {
		this.setOnCancelListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_custom_progress);
		messageView = findViewById(R.id.loading_text);
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		// messageView is assigned only in onCreate, which runs on the first show, so this must be
		// called after the dialog is shown.
		messageView.setText(message);
	}
}
