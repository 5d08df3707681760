/*
 * Drives one shared device-linkage dialog by posting messages to a Handler on the main looper, so
 * every dialog change happens on the UI thread. Each public method packs its arguments into a
 * Bundle or String and sends a code: 1 shows the dialog, 4 and 8 change the title and text, 2 and
 * 3 turn it into success or failure, 5 closes it, and 7 shows a function picker. showDialog also
 * schedules code 6 ten seconds ahead, which becomes a failure unless a later 2, 3, 5, 7 or 8
 * removes it. The dialog, linkage type and icon map are static, so every instance shares them.
 */
package com.baidu.hi.devicelinkage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ImageListAdapter;
import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;
import com.baidu.hi.devicelinkage.entity.EventFuncEntity;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 设备联动弹窗控制器
 */
public class LinkageDialogController {
	/**
	 * Overwritten by each constructor; the reconnect button copies it back into
	 * DeviceLinkageLogic.transferMode.
	 */
	static int linkageType = 0;

	/**
	 * The one dialog currently managed; set by codes 1 and 7 and set back to null only by code 5.
	 */
	static Dialog dialog;

	/**
	 * Maps function id to icon. The constructor fills it, so before any instance exists the picker
	 * finds no function with an icon; repeated construction rewrites the same two entries.
	 */
	final static Map<Integer, Integer> iconMap = new ArrayMap<>();

	public LinkageDialogController(int transferType) {
		linkageType = transferType;
		iconMap.put(4, R.drawable.device_linkage_cast_code);
		iconMap.put(5, R.drawable.device_linkage_call);
	}

	@SuppressLint("ObsoleteSdkInt")
	static final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// With no live top activity the message is dropped, including a pending timeout.
			Activity topActivity = BaseBridgeActivity.getTopActivity();
			if (topActivity == null) {
				return;
			}

			// isDestroyed exists only from API 17, so older devices skip this check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
					topActivity.isDestroyed()) {
				return;
			}

			switch (msg.what) {
				case 1: {
					// The previous dialog is dismissed before the field is replaced, so it is not
					// left on screen without a reference.
					LogUtil.d("LinkageDialogController", "create dialog" + mHandler.hashCode());
					// 弹窗更新
					dismissDialog();
					Bundle bundle = (Bundle) msg.obj;
					String title = bundle.getString("title");
					String content = bundle.getString("content");
					String animationRes = bundle.getString("aniRes");
					int imageRes = bundle.getInt("drawableId");
					dialog = DialogLogic.getInstance().showTopIconDialog(title, animationRes, imageRes, content, true);
					break;
				}

				case 2: {
					// Success cancels the pending timeout and, when a dialog exists, sets
					// transferMode to 7 and shows the text with a success icon.
					LogUtil.d("LinkageDialogController", "success" + mHandler.hashCode());
					// 成功弹窗更新
					mHandler.removeMessages(6);
					if (dialog != null) {
						DeviceLinkageLogic.transferMode = 7;
						DialogLogic.getInstance().fillMessageDialog(dialog,
								HiApplication.context.getResources().getDrawable(R.drawable.custom_bottom_dialog_success),
								(String) msg.obj);
					}
					break;
				}

				case 3: {
					LogUtil.d("LinkageDialogController", "failure" + mHandler.hashCode());
					// 失败弹窗更新
					Bundle bundle = (Bundle) msg.obj;
					String content = bundle.getString("msg");
					String leftButMsg = bundle.getString("leftButMsg");
					// Without leftButMsg the buttons are cancel and reconnect; with it, that text
					// labels the left button and the right label is null. The timeout is cancelled
					// either way.
					mHandler.removeMessages(6);
					if (dialog != null) {
						DialogLogic.getInstance().fillButtonDialog(dialog,
								HiApplication.context.getResources().getDrawable(R.drawable.custom_bottom_dialog_failure),
								content, (leftButMsg == null) ? LinkageDialogController.getString(R.string.cancel) : leftButMsg,
								(leftButMsg == null) ? LinkageDialogController.getString(R.string.transfer_to_hibox_reconnect) : null,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Left button: sets transferMode to 7 and closes the
										// dialog.
										DeviceLinkageLogic.transferMode = 7;
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Right button: closes the dialog, restores transferMode
										// to the linkageType from the last constructor and
										// restarts the transfer.
										dialog.dismiss();
										DeviceLinkageLogic.transferMode = LinkageDialogController.linkageType;
										DeviceLinkageLogic.getInstance().startTransfer(false);
									}
								}, false);
					}
					break;
				}

				case 4: {
					LogUtil.d("LinkageDialogController", "update title" + mHandler.hashCode());
					// 更新标题
					if (dialog != null) {
						DialogLogic.getInstance().setDialogTitle(dialog, (String) msg.obj);
					}
					break;
				}

				case 5: {
					LogUtil.d("LinkageDialogController", "dismiss dialog" + mHandler.hashCode());
					mHandler.removeMessages(6);// 去掉10s超时消息
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					break;
				}

				case 6: {
					LogUtil.d("LinkageDialogController", "timeout dialog" + mHandler.hashCode());
					// 超时
					Bundle bundle = new Bundle();
					// A timeout becomes code 3 with the service-error text and no left button
					// text, so the default cancel and reconnect buttons appear.
					bundle.putString("msg", LinkageDialogController.getString(R.string.transfer_to_hibox_service_error));
					Message message = mHandler.obtainMessage(3, bundle);
					mHandler.sendMessage(message);
					break;
				}

				case 7: {
					LogUtil.d("LinkageDialogController", "create list dialog" + mHandler.hashCode());
					mHandler.removeMessages(6);// 去掉10s超时消息
					// 弹出多选项
					Bundle bundle = (Bundle) msg.obj;
					String title = bundle.getString("title");
					String listTitle = bundle.getString("listTitle");
					List<EventFuncEntity> entities
							= bundle.getParcelableArrayList("entities");
					if (entities != null) {
						Locale locale = HiApplication.getAppLocale();
						// Only entities with an icon are shown, in order.
						final List<EventFuncEntity> shown = new ArrayList<>();
						for (EventFuncEntity entity : entities) {
							if (iconMap.containsKey(entity.getFuncId())) {
								shown.add(entity);
							}
						}
						if (shown.isEmpty()) {
							// No function has an icon: an empty picker would crash, so a showing
							// dialog gets the success message that ConnectOperation gives for an
							// empty list. Unlike showSuccess, no toast is shown when there is no
							// dialog.
							mHandler.sendMessage(mHandler.obtainMessage(2, "盒子不支持任何功能"));
							mHandler.sendEmptyMessageDelayed(5, 1000);
							break;
						}
						// The name and icon arrays run parallel to shown, so a picker position
						// maps straight back to its entity.
						int[] imageIds = new int[shown.size()];
						String[] strings = new String[shown.size()];
						for (int i = 0; i < shown.size(); i++) {
							EventFuncEntity entity = shown.get(i);
							// Locale.CHINESE has no country, so only a locale equal to zh_CN or
							// plain zh uses funcName; every other locale, zh_TW included, uses
							// funcI18nName.
							if (Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale)) {
								strings[i] = entity.getFuncName();
							} else {
								strings[i] = entity.getFuncI18nName();
							}
							imageIds[i] = iconMap.get(entity.getFuncId());
						}
						// The picker replaces any current dialog; the ten-second timeout was
						// already cancelled above.
						dismissDialog();
						dialog = DialogLogic.getInstance().showPickerDialog(title, R.drawable.custom_bottom_dialog_meeting,
								listTitle, imageIds, strings, new ImageListAdapter.ItemClickListener() {
									@Override
									public void onItemClick(View view, int position) {
										// Nothing is sent when offline; only the chosen entity's
										// function id goes to DeviceLinkageLogic.
										if (NetworkUtil.checkConnectedWithToast()) {
											LogUtil.d("LinkageDialogController", "position: " + position );
											DeviceEventEntity entity = new DeviceEventEntity();
											entity.setFuncId(shown.get(position).getFuncId());
											DeviceLinkageLogic.getInstance().sendTransferEvent(entity);
										}
									}
								}, LinkageDialogController.getString(R.string.cancel), false);
					}
					break;
				}

				case 8: {
					LogUtil.d("LinkageDialogController", "update msg" + mHandler.hashCode());
					mHandler.removeMessages(6);// 去掉10s超时消息
					// 设置弹窗内容
					if (dialog != null) {
						DialogLogic.getInstance().setDialogMessage(dialog, (String) msg.obj);
					}
					break;
				}
			}
		}
	};

	/**
	 * The timeout is queued together with the show, 10 * 1000 ms ahead; codes 1 and 4 are the only
	 * ones that leave it pending.
	 */
	public void showDialog(String title, String animationRes,int imageRes, String content) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("aniRes", animationRes);
		bundle.putInt("drawableId", imageRes);
		Message message = mHandler.obtainMessage(1, bundle);
		mHandler.sendMessage(message);
		mHandler.sendEmptyMessageDelayed(6, 10 * 1000);
	}

	public void updateTitle(String title) {
		Message message = mHandler.obtainMessage(4, title);
		mHandler.sendMessage(message);
	}

	public void updateMessage(String message) {
		Message msg = mHandler.obtainMessage(8, message);
		mHandler.sendMessage(msg);
	}

	public void showSuccess(String content) {
		// dialog is read on the calling thread. With no dialog, the text only appears as a toast;
		// otherwise the dialog shows success and closes one second later.
		if (dialog == null) {
			CommonUtils.showToast(content);
		} else {
			Message message = mHandler.obtainMessage(2, content);
			mHandler.sendMessage(message);
			mHandler.sendEmptyMessageDelayed(5, 1000);
		}
	}

	public void showFailure(String content) {
		// Failure leaves the dialog open with its buttons; with no dialog, the text becomes a
		// toast.
		if (dialog == null) {
			CommonUtils.showToast(content);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("msg", content);
			Message message = mHandler.obtainMessage(3, bundle);
			mHandler.sendMessage(message);
		}
	}

	public void showFailureWithLeftButton(String content, String leftButMsg) {
		if (dialog == null) {
			CommonUtils.showToast(content);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("msg", content);
			bundle.putString("leftButMsg", leftButMsg);
			Message message = mHandler.obtainMessage(3, bundle);
			mHandler.sendMessage(message);
		}
	}

	public void showListDialog(String title, String listTitle, List<EventFuncEntity> entities) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("listTitle", listTitle);
		// The list is cast, so entities must be an ArrayList or this throws ClassCastException.
		bundle.putParcelableArrayList("entities", (ArrayList<EventFuncEntity>) entities);
		Message message = mHandler.obtainMessage(7, bundle);
		mHandler.sendMessage(message);
	}

	static void dismissDialog() {
		// Dismisses only a showing dialog whose owner activity is absent or not finishing; the
		// field itself is not cleared.
		if (dialog != null && dialog.isShowing()) {
			Activity activity = dialog.getOwnerActivity();
			if (activity == null || !activity.isFinishing()) {
				dialog.dismiss();
			}
		}
	}

	static String getString(int resId) {
		// Resolved through the application context, so no activity is needed.
		return HiApplication.context.getResources().getString(resId);
	}
}
