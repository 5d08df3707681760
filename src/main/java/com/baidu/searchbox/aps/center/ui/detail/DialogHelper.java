/*
 * Shows and hides a full-screen progress dialog for an activity. showProcessingDialog runs on the
 * UI thread and finds any dialog already added under a fixed fragment tag, then dismisses and
 * removes it. When asked to show, it adds a new ProcessingDialog carrying the message under that
 * same tag. The transaction is executed at once, so the next call can find that dialog by its tag
 * and replaces it instead of stacking a second one.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;

public class DialogHelper {

	/**
	 * Non-cancelable progress dialog. The back key finishes the activity passed to the constructor,
	 * or when none was passed the one the fragment is attached to, instead of dismissing the
	 * dialog.
	 */
	public static class ProcessingDialog extends DialogFragment {
		/**
		 * Activity to finish on back. It is null when the framework recreates the fragment through
		 * the no-argument constructor, and then the attached activity is used.
		 */
		private Activity activity;
		/**
		 * Text for the message view. It must be set before the view is created, and it stays null
		 * after the fragment is recreated.
		 */
		private String message;

		/**
		 * Public no-argument constructor, so the framework can re-create the fragment itself.
		 */
		public ProcessingDialog() {
		}

		public ProcessingDialog(Activity activity) {
			this.activity = activity;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_Translucent_NoTitleBar);
			// Stops the dialog's own cancel handling from dismissing it; the key listener set in
			// onResume supplies the back behaviour.
			setCancelable(false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View dialogView = inflater.inflate(
					ResourceUtils.getHostLayoutId("aps_center_plugin_loading_layout"),
					container, false);
			if (dialogView instanceof LinearLayout) {
				((LinearLayout) dialogView).setGravity(Gravity.CENTER);
			}
			dialogView.findViewById(ResourceUtils.getHostIdId("aps_center_loading_layout")).setBackground(
					ResourceUtils.getHostDrawable("aps_center_loading_bg"));
			ProgressBar progressBar = (ProgressBar) dialogView.findViewById(ResourceUtils.getHostIdId("aps_center_loading_bar"));
			progressBar.setIndeterminateDrawable(ResourceUtils.getHostDrawable("aps_center_loading_progress"));
			((TextView) dialogView.findViewById(ResourceUtils.getHostIdId("aps_center_message")))
					.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_loading_txt_color"));
			((TextView) dialogView.findViewById(ResourceUtils.getHostIdId("aps_center_message"))).setText(message);
			return dialogView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Installed on each resume, by which point the dialog has been created.
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Only the back key-up finishes the activity, and returning true consumes it.
					// Other keys and the key-down go on to the dialog's normal handling.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						Activity target = activity != null ? activity : getActivity();
						if (target != null) {
							target.finish();
						}
						return true;
					}
					return false;
				}
			});
		}
	}

	public static void showProcessingDialog(final Activity activity,
			final boolean show, final String message) {
		CommonUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = activity.getFragmentManager()
						.beginTransaction();
				Fragment prev = activity.getFragmentManager().findFragmentByTag(
						"com.baidu.searchbox.plugins.kernels.KernelPluginView.ProcessingDialog");

				if (prev != null) {
					ProcessingDialog df = (ProcessingDialog) prev;
					// The state-loss variants let this run even after the activity has saved its
					// state.
					df.dismissAllowingStateLoss();
					ft.remove(prev);
				}

				if (show) {
					DialogFragment df = new ProcessingDialog(activity);
					((ProcessingDialog) df).setMessage(message);
					ft.add(
							df,
							"com.baidu.searchbox.plugins.kernels.KernelPluginView.ProcessingDialog");
					ft.commitAllowingStateLoss();
					activity.getFragmentManager().executePendingTransactions();
				} else {
					ft.commitAllowingStateLoss();
					activity.getFragmentManager().executePendingTransactions();
				}
			}
		});
	}
}
