/*
 * Settings screen for the online push switch, which is shown only while a PC peer exists. exit()
 * finishes the activity whenever PeerInfoManager finds no PC peer; it runs from initParam and
 * again when the handler receives message 262146. Toggling the switch saves the setting, may
 * re-register push, broadcasts the stored value and updates the status icon. Two buttons either
 * sign out the PC peer after confirmation or close this screen and open a chat.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.common.PeerInfoManager;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.widget.Switch;

import java.lang.ref.WeakReference;

public class OnlinePushSettingActivity extends
		BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	private static final String TAG = "OnlinePushSettingActiviy";

	/**
	 * The static handler with a WeakReference forwards each message to handleMessage only while
	 * the activity is still reachable.
	 */
	private final Handler handler = new OnlinePushSettingHandler(this);

	private static class OnlinePushSettingHandler extends Handler{

		private final WeakReference<OnlinePushSettingActivity> activityRef;

		OnlinePushSettingHandler(OnlinePushSettingActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OnlinePushSettingActivity activity = activityRef.get();
			if (activity != null){
				activity.handleMessage(msg);
			}
		}
	}

	void handleMessage(Message msg){
		switch (msg.what){
			// Message 262146 repeats the PC peer check, so the screen closes once no PC peer
			// remains.
			case 262146: {
				exit();
				break;
			}
			default: break;
		}
	}
	
	private Switch pushSwitch;

	private ImageView statusIcon;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_online_push_setting;
	}

	@Override
	protected void initView(Context context) {
		pushSwitch = (Switch) findViewById(R.id.switch_push);
		statusIcon = ((ImageView) findViewById(R.id.icon_status));

	}

	@Override
	protected void initParam(Context context) {
		// Reads the stored switch only if a PC peer is still present; otherwise exit() has already
		// called finish.
		if (!exit()){
			UserSetDeviceCommand.ONLINE_PUSH_SWITCH pushSwitch = SettingLogic.getInstance().getOnlinePushSwitch();
			if (pushSwitch != null){
				// Any value other than 1 shows the switch off with the closed icon; a null setting
				// leaves both views as the layout defines them.
				if (pushSwitch.getValue() != 1) {
					this.pushSwitch.setCheckedFast(false);
					statusIcon.setImageResource(R.drawable.ic_online_push_switch_close);
				} else {
					this.pushSwitch.setCheckedFast(true);
					statusIcon.setImageResource(R.drawable.ic_online_push_switch_open);
				}
			}
		}

	}

	@Override
	protected Handler initHandler() {
		return handler;
	}

	@Override
	protected void initListener(Context context) {
		findViewById(R.id.btn_exit_desktop).setOnClickListener(this);
		findViewById(R.id.btn_file_assistant).setOnClickListener(this);
		pushSwitch.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Returns true after calling finish when no PC peer is found, so callers can skip further
	 * setup.
	 */
	private boolean exit(){

		if(PeerInfoManager.getInstance().findPcPeerInfo()==null) {
			finish();
			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_exit_desktop: {
				DialogLogic.getInstance().showTwoButtonDialog(null,
						getString(R.string.multi_peer_manager_exit_prompt),
						getString(R.string.cancel),
						getString(R.string.ok),
						new DialogLogic.DialogCallback() {
							@Override
							public boolean leftLogic() {
								return true;
							}

							// The peer is looked up again at confirmation time, and exitPeer runs
							// only if the network check passes and a PC peer still exists.
							@Override
							public boolean rightLogic() {
								if (NetworkUtil.checkConnectedWithToast()) {
									PeerInfo info = PeerInfoManager.getInstance().findPcPeerInfo();
									if (info != null) {
										LoginLogic.getInstance().exitPeer(info);
										StatEventReportUtil.reportMultiPeerKickOut();
									}
								}
								return true;
							}
						});

				break;
			}
			case R.id.btn_file_assistant: {
				// The screen closes first, then Chat opens with fixed extras: intent type 1 and
				// zero unread messages.
				finish();
				ActivityNavigator.startActivityWithIdExtras(this,
						Chat.class,
						"chatUserImid",
						2248282820L,
						"chat_intent_type",
						1,
						"chat_unread_nums",
						0);
				StatEventReportUtil.reportMultiPeerFileHelper();

				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		LogUtil.d(TAG, "onCheckedChanged->" + isChecked);
		// The switch stays locked while the change is handled, and it is unlocked on both the
		// offline return and the normal end.
		pushSwitch.lock();
		if (!NetworkUtil.checkConnectedWithToast()) {
			// When offline, the toggle is undone by setting the opposite of isChecked; nothing is
			// saved.
			pushSwitch.setCheckedFast(!isChecked);
			this.pushSwitch.unlock();
			return;
		}
        UserSetDeviceCommand.ONLINE_PUSH_SWITCH onlinePushSwitch = isChecked ?
				UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_OPEN : UserSetDeviceCommand.ONLINE_PUSH_SWITCH.ONLINE_PUSH_CLOSE;
		SettingLogic.getInstance().setOnlinePushSwitch(onlinePushSwitch);

		// Push is registered again only when a current user exists and its push flag is set.
		if (HiApplication.currentUser != null && HiApplication.currentUser.push) {
			HybridPushManager.getInstance().register(HiApplication.context);
		}
		// Broadcasts the value read back from SettingLogic after the save, not isChecked directly.
		UIEvent.getInstance().sendWithArg(
				131122,
				SettingLogic.getInstance().getOnlinePushSwitch().getValue());
		if (isChecked) {
			statusIcon.setImageResource(R.drawable.ic_online_push_switch_open);
		} else {
			statusIcon.setImageResource(R.drawable.ic_online_push_switch_close);
		}
		StatEventReportUtil.reportMultiPeerPushSwitch();
		this.pushSwitch.unlock();
	}
}
