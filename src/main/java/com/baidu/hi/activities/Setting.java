/*
 * Shows the settings screen and sends each row tap to its own sub-screen. On creation it fills in
 * the global current user if it is missing, refreshes the new-version badge and registers on the
 * event bus, so that a PostNotificationEvent runs the badge check again. The current user is
 * reloaded through DataLoader callbacks into loadData: once at start, where the screen finishes if
 * no user comes back, and again on every pause. The logout button opens a confirm dialog that ends
 * any active call, waits, then logs out and switches to Login. The registerBus call in onCreate is
 * paired with unregisterBus in onDestroy.
 */
package com.baidu.hi.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.PostNotificationEvent;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.report.UserOptionReport;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.squareup.otto.Subscribe;

public class Setting extends BaseActivity implements DataLoadListener{

	/**
	 * Request codes given to DataLoader and handed back to loadData: the first one finishes the
	 * screen when no user is found, and the second only refreshes the global user.
	 */
	private static final int GET_SETTING_WITH_SETCHECKED = 200;
	private static final int GET_SETTING = 201;
	private static final SettingLogic logic = SettingLogic.getInstance();

	private Button msgLogoutButton;
	private ImageView versionNotificationImg;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加一层保护
		if (HiApplication.currentUser == null) {
			HiApplication.currentUser = logic.getCurrentEntity();
		}
		updateVersionNotification();
		HiApplication.getInstance().registerBus(this);
		//根据Scheme参数，跳转消息通知设置界面
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = Setting.this.getIntent();
				if (intent != null && intent.getBooleanExtra("goto_msg_scheme_set", false)) {
					Intent intent2 = new Intent(Setting.this, MsgNotificationSettings.class);
		        	intent2.putExtra("goto_msg_scheme_set", true);
		        	startActivity(intent2);
				}
			}
		}, 200L);
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// Each pause reloads the global user with GET_SETTING, which unlike the startup code never
		// finishes the screen.
		DataLoader.getInstance().loadWithCallback(Setting.this, GET_SETTING, this);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Matches registerBus in onCreate; without it the bus keeps a reference to this destroyed
		// screen and keeps delivering events to it.
		HiApplication.getInstance().unregisterBus(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.setting;
	}

	@Override
	protected void initView(Context context) {
		versionNotificationImg = (ImageView) findViewById(R.id.setting_version_notification);
		msgLogoutButton = (Button) findViewById(R.id.logout);
        // The first branch shows the feedback and privacy rows with their dividers and titles the
        // version row with app_name; the other branch leaves those rows as the layout has them and
        // uses the alternate app name.
        if (!"com.example.hi.duenergy".contains("duenergy")) {
            //显示反馈
            findViewById(R.id.show_feedback_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.show_feedback_layout_divider).setVisibility(View.VISIBLE);
            //显示隐私
            findViewById(R.id.show_privacy_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.show_privacy_layout_divider).setVisibility(View.VISIBLE);

            TextView title = (TextView) findViewById(R.id.setting_version_title);
            title.setText(String.format(getString(R.string.show_version), getString(R.string.app_name)));
        } else {
            TextView title = (TextView) findViewById(R.id.setting_version_title);
            title.setText(String.format(getString(R.string.show_version), getString(R.string.app_name_duenergy)));
        }

        // From API 21 on, the do-not-disturb row and its divider are hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.donot_disturb_divider).setVisibility(View.GONE);
            findViewById(R.id.donot_disturb_layout).setVisibility(View.GONE);
        }

	}

	@Override
	protected void initParam(Context context) {
        // Startup load; DataLoader calls loadData with this code, which finishes the screen if no
        // current user can be loaded.
        DataLoader.getInstance().loadWithCallback(Setting.this, GET_SETTING_WITH_SETCHECKED, this);
	}

	@Override
	protected Handler initHandler() {
		// The same handler field also runs the delayed scheme jump posted in onCreate; it exists
		// from construction, so it is non-null there.
		return handler;
	}

	@Override
	protected void initListener(Context context) {
		msgLogoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes through the base class's own processing instead of the default
		// dispatch.
		return dispatchTouchProcess(event);
	}

	@Override
	protected void checkFling(int direction) {
		// Only direction 4 closes the screen; every other fling direction is ignored.
		if (direction == 4) {
			finish();
		}
	}

	public void settingSecurityAndPrivacy(View view){
		LogReporter.getInstance().reportLog(new UserOptionReport(1));
		Intent intent = new Intent(this, SecurityAndPrivacy.class);
		startActivity(intent);
	}

	public void showVersion(View view) {
		// Before About opens, the stored update version code is copied into the notification
		// preferences under local_shown_version.
		PreferenceUtil.putNotificationString(
				"local_shown_version",
				PreferenceUtil
						.getVersionRecordString("update_version_code"));

		Intent intent = new Intent(this, About.class);
		Setting.this.startActivity(intent);
	}

	public void showPrivacy(View view) {
		// Opens the privacy page in the in-app web activity as a root page, with a localized title
		// and swipe-back turned off.
		Intent intent = new Intent(this, HiAppActivity_.class);
        intent.putExtra("hi_app_url", "https://portal.example/duty/wise/wise_secretright.html");
        intent.putExtra("is_root", true);
        intent.putExtra("title", getResources().getString(R.string.privacy_protection_statement));
        intent.putExtra("type", 0);
        intent.putExtra("no_swipeback", true);

		startActivity(intent);
	}

    public void fontandlanguage(View view) {
        startActivity(new Intent(this, FontAndLanguageSettings.class));
    }
    public void messageNotification(View view) {
        startActivity(new Intent(this, MsgNotificationSettings.class));
    }
    
    /**
     * 免打扰页面
     */
    public void dontDisturb(View view) {
        startActivity(new Intent(this, DontDisturb.class));
    }
    
    public void chatHistory(View view) {
        LogReporter.getInstance().reportLog(new UserOptionReport(3));
        startActivity(new Intent(this, HistoryMessageSettings.class));
    }
    
    public void feedback(View view) {
        // 打开反馈账号的聊天窗口
        ActivityNavigator.startActivityWithLongAndIntExtras(this, Chat.class,
                "chatUserImid", 3950000059L,
                "chat_intent_type", 7);
    }

	private void updateVersionNotification() {
		// Does nothing until initView has looked up the badge view.
		if (versionNotificationImg != null) {
			String verStr = PreferenceUtil
					.getVersionRecordString("update_version_code");

			String localStr = null;

			try {
				PackageManager pkg = getPackageManager();
				// 通过包名得到包信息
				PackageInfo info = pkg.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
				localStr = info.versionName; // 拿到版本信息

			} catch (NameNotFoundException e) {
					e.printStackTrace();
			}

			// The badge is visible only when isVersionLess reports the installed version name as
			// lower than the recorded update version.
			boolean needShowNotification = NewFeatureFlags.isVersionLess(localStr, verStr);

			versionNotificationImg.setVisibility(needShowNotification ? View.VISIBLE
					: View.GONE);
		}
	}

	@Subscribe
	public void onGetNotificationEvent(PostNotificationEvent event) {
		// Null events are ignored; any other event runs the badge check again on this screen.
		if (event != null) {
			updateVersionNotification();
		}
	}
	
	/**
	 * Shows a toast for each of four message codes (success or failure of deleting cloud files or
	 * messages); any other code is dropped.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 36880:
				CommonUtils.showToast(R.string.delete_all_cloudfile_success);
				break;
			case 36881:
				CommonUtils.showToast(R.string.delete_all_cloudfile_fail);
				break;
			case 36883:
				CommonUtils.showToast(R.string.delete_all_message_success);
				break;
			case 36884:
				CommonUtils.showToast(R.string.delete_all_message_fail);
				break;
				
			}
		};
	};

	@Override
	public void loadData(int what) {
		switch (what) {
		case GET_SETTING_WITH_SETCHECKED:
			// Startup path: the screen closes when the logic returns no user.
			HiApplication.currentUser = logic.getCurrentEntity();

			if (HiApplication.currentUser == null) {
				finish();
			}

			break;
		case GET_SETTING:
			HiApplication.currentUser = logic.getCurrentEntity();
			break;
		}
	}

	@Override
	public void loadFinish(int what) {
		
	}

	/**
	 * Kept in a field so the delayed logout runnable can dismiss it and clear it.
	 */
	Dialog logoutDialog;

	void showLogoutDialog(){
		// When a call is in progress, the dialog uses the alternate confirm text.
		String text = HiApplication.context.getString(R.string.dialog_msg_quit_login);
		if (InCallPresenter.getInstance().getCurrentCall() != null) {
			text = HiApplication.context.getString(R.string.error_logout_confirm);
		}

		logoutDialog = DialogLogic.getInstance().showQuitLoginDialog(new DialogLogic.DialogCallback() {
			@Override
			public boolean rightLogic() {
				// The right button only returns true and runs no logout steps.
				return true;
			}
			@Override
			public boolean leftLogic() {
				// The delay stays 0 when there is no call, but the logout is still posted to the
				// main looper instead of running inline.
				long delay = 0;
				if (InCallPresenter.getInstance().getCurrentCall() != null) {
					InCallPresenter.getInstance().endCall(1,
							true, false);
					delay = 500;				
				}
				//有通话时先挂断，延时后再退出登录
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// Order: log out, dismiss the dialog, close the other screens, mark the
						// account logged out, reset message state, open Login, then finish this
						// screen.
						LoginLogic.getInstance().logout();
						if ((logoutDialog != null) && logoutDialog.isShowing()) {
							logoutDialog.dismiss();
							logoutDialog = null;
						}
						
						closeApplicationExceptSelfData();
						AccountUtil.getInstance().markLoggedOut();
						MessageLogic.getInstance().reset();
						Intent intent = new Intent(Setting.this,
								Login.class);
						scaleOutStartActivity(intent);
						cleanFinish();
					}
				}, delay);
				return true;
			}
		},text);
	}
}
