/*
 * Shows a two-button confirmation dialog with one line of text and sends each button press to an
 * ActionListener. Callers go through Builder, because the dialog's constructor is private.
 * buildAndShow creates and shows the dialog, and only then pushes the message and listener into
 * it. That order matters: the views are looked up in onCreate, which runs during show, so text set
 * any earlier would be dropped by the null checks. Both buttons dismiss the dialog before the
 * listener runs.
 */
package com.baidu.hi.hpOfficeScreen.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.hpOfficeScreen.local.R;

/**
 * 全局带背景Dialog封装
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private ActionListener listener;
	private TextView titleView;
	private Button leftButton;
	private Button rightButton;

	private ConfirmDialog(Context context) {
		super(context, R.style.Dialog);
	}

	@Override
	public void onClick(View view) {
		// Either button dismisses the dialog first and then calls the listener; with no listener
		// set, a press only closes the dialog.
		switch (view.getId()) {
			case R.id.dialog_left_bt:
				dismiss();
				if (listener != null) {
					listener.onLeftClick();
				}
				break;
			case R.id.dialog_right_bt:
				dismiss();
				if (listener != null) {
					listener.onRightClick();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_custom_dialog);
		titleView = findViewById(R.id.dialog_title);
		rightButton = findViewById(R.id.dialog_right_bt);
		leftButton = findViewById(R.id.dialog_left_bt);
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		// A touch outside the window does not close the dialog.
		setCanceledOnTouchOutside(false);
	}

	private void setListener(ActionListener listener) {
		this.listener = listener;
	}

	private void setMessageRes(int resId) {
		if (resId == 0 || titleView == null) {
			return;
		}
		titleView.setText(resId);
	}

	private void setMessage(String message) {
		if (message == null || titleView == null) {
			return;
		}
		titleView.setText(message);
	}

	/**
	 * 按钮事件监听器
	 */
	public interface ActionListener {
		void onLeftClick();

		void onRightClick();
	}

	/**
	 * 默认按钮事件监听器
	 */
	public static class EmptyActionListener implements ActionListener {

		@Override
		public void onLeftClick() {

		}

		@Override
		public void onRightClick() {

		}
	}

	/**
	 * 全局Dialog构造器,以Builder模式装配Dialog
	 */
	public static class Builder {
		private Context context;

		private ActionListener listener;

		private int messageResId;
		private String message;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setListener(ActionListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setMessageRes(int resId) {
			this.messageResId = resId;
			return this;
		}

		public ConfirmDialog buildAndShow() {

			ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.show();
			// A zero id means no resource was given. If both a resource and a string are set, the
			// string is applied second and wins.
			if (messageResId != 0) {
				dialog.setMessageRes(messageResId);
			}
			if (null != message) {
				dialog.setMessage(message);
			}
			dialog.setListener(listener);
			return dialog;
		}
	}
}
