/*
 * Settings screen for account security, the multi-device online switch, the enterprise proxy
 * switch, device binding and the Beep gesture entry. initParam hides the account security block
 * for users whose type is not 4, starts the settings load through DataLoader and decides whether
 * the proxy row is shown; the loaded entity goes into HiApplication.currentUser and then drives
 * the online switch in loadFinish. Device binding status arrives from two places, Handler messages
 * posted by DeviceBindLogic and AuthedChangeEvent on the application bus, and both end in
 * changeBindLayoutStyle. That method also rewires the click target of the binding row. The
 * isAuthing2 flag carries a device-list request across the trip to the authorization page.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.beep.BeepGestureActivity;
import com.baidu.hi.beep.BeepListenerAdapter;
import com.baidu.hi.beep.logic.BeepLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.eapp.event.AuthedChangeEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.DeviceBindLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.proxy.manager.ProxyManager;
import com.baidu.hi.proxy.manager.WhiteListManager;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.AccountPageLauncher;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.Switch;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * 账号与安全设置总页
 */
public class SecurityAndPrivacy extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DataLoadListener {

    static final String TAG = null;
    /**
     * Task id shared by the DataLoader calls, loadData and loadFinish; only this id does any work
     * in the two callbacks.
     */
    private static final int GET_SETTING_WITH_SETCHECKED = 200;
    /**
     * One static SettingLogic instance serves every screen instance, both to read the current
     * settings entity and to send the multi-peer change.
     */
    private static final SettingLogic logic = SettingLogic.getInstance();

    private ImageView accountNotificationImg;
    private Switch multipeerOnlineSetting;
    private Switch proxyUsable;
    private View proxyUsableParent;
    /**
     * The same handler is given to DeviceBindLogic.startBindQuery and returned from initHandler,
     * so bind-query results come back through handleMessage below.
     */
    private final Handler handler = new WeakActivityHandler(this);
    private LinearLayout bindDeviceContainer;
    private View bindCurrentDeviceContainer;
    private RelativeLayout bindDeviceManage;
    private TextView txtBindStatus;
    private View beepContainer;
    /**
     * Filled in by the Beep gesture check that runs in every onStart.
     */
    TextView beepGestureStatus;
    /**
     * 是否处于授权中,设备列表那个分支使用
     */
    boolean isAuthing2 = false;

    /**
     * Holds the activity through a WeakReference, so a message still queued after the screen has
     * been collected is dropped instead of reaching a dead activity.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<SecurityAndPrivacy> activityRef;
        WeakActivityHandler(SecurityAndPrivacy a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(final Message m) {
            super.handleMessage(m);
            final SecurityAndPrivacy a = activityRef.get();
            if (a != null) {
                a.handleMessage(m);
            }
        }
    }

    /**
     * Every handled code first dismisses the progress dialog. Codes 2, 3 and 5 are passed
     * unchanged to changeBindLayoutStyle, and code 4 reloads the settings. Any other code is
     * ignored.
     */
    void handleMessage(final Message m) {
        switch (m.what) {
            case 2:
                ProgressDialogUtil.dismissProgressDialog();
                changeBindLayoutStyle(2);
                break;
            case 3:
                ProgressDialogUtil.dismissProgressDialog();
                changeBindLayoutStyle(3);
                break;
            case 4:
                ProgressDialogUtil.dismissProgressDialog();
                // Re-running the load makes loadFinish refresh the multi-peer switch from the
                // newly fetched entity.
                DataLoader.getInstance().loadWithCallback(this, GET_SETTING_WITH_SETCHECKED, this);
                break;
            case 5:
                ProgressDialogUtil.dismissProgressDialog();
                changeBindLayoutStyle(5);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onAuthedChangeEvent to receive events; onDestroy undoes it.
        HiApplication.getInstance().registerBus(this);
        // bindDeviceContainer must already have been found by initView by this point, otherwise
        // this line throws. The binding section exists only when a current corp is set.
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            bindDeviceContainer.setVisibility(View.GONE);
        } else {
            bindDeviceContainer.setVisibility(View.VISIBLE);
            if (!NetworkUtil.isConnected()) {
                CommonUtils.showToast(R.string.roam_net_error);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bind query is repeated on every resume, but only with a corp and a network
        // connection, so the status shown stays current after returning from the auth page or the
        // device list.
        if (CorpLogic.getInstance().hasCurrentCorp() && NetworkUtil.isConnected()) {
            DeviceBindLogic.getInstance().startBindQuery(handler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
        // A dialog left open by a bind query that never answered is dismissed here.
        ProgressDialogUtil.dismissProgressDialog();
    }

    @Override
    protected void initListener(final Context context) {
        // The click listener only logs, and the state change itself is handled by
        // onCheckedChanged.
        multipeerOnlineSetting.setOnClickListener(this);
        multipeerOnlineSetting.setOnCheckedChangeListener(this);
        proxyUsable.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int mFlingDirection) {
        // Only direction 4 closes the page; other fling directions do nothing.
        switch (mFlingDirection) {
            case 4:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status label reads open when a saved gesture is found and closed otherwise, and it
        // is refreshed each time the screen starts.
        BeepLogic.getInstance().checkGestureExist(this, new BeepListenerAdapter() {
            @Override
            public void onGestureSaved(String bcode) {
                beepGestureStatus.setText(R.string.beep_gesture_already_open);
            }

            @Override
            public void onGestureNotFound(String errorText) {
                beepGestureStatus.setText(R.string.beep_gesture_already_close);
            }
        });
    }

    @Override
    protected void initParam(final Context context) {
        UserAccount user = UsersDbUtil.getInstance().getNowLoginUser();
        // A missing login user is treated the same as any user whose type is not 4: the security
        // block is hidden and the account center entry is shown.
        if (user == null || user.getUserType() != 4) {
            findViewById(R.id.account_security_layout).setVisibility(View.GONE);
            findViewById(R.id.load_account_center).setVisibility(View.VISIBLE);
        }
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING_WITH_SETCHECKED, this);
        setProxy();
    }

    private void setProxy() {
        // The row is shown only for a corp employee with a non-null, non-empty proxy white list;
        // the switch then reflects ProxyManager's current usable state.
        if (AccountUtil.getInstance().getNowUser() != null
                && AccountUtil.getInstance().getNowUser().isCorpEmployee()
                && WhiteListManager.getInstance().getWhiteList() != null
                && WhiteListManager.getInstance().getWhiteList().size() != 0) {
            proxyUsableParent.setVisibility(View.VISIBLE);
            proxyUsable.setChecked(ProxyManager.getInstance().isUsable());
        } else {
            proxyUsableParent.setVisibility(View.GONE);
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.security_privacy;
    }

    @Override
    protected void initView(final Context context) {
        beepContainer = findViewById(R.id.beep_container);
        beepGestureStatus = (TextView) findViewById(R.id.beep_gesture_open_status);
        // 安全与隐私界面
        accountNotificationImg = (ImageView) this.findViewById(R.id.setting_account_security_notification);
        bindDeviceContainer = (LinearLayout) this.findViewById(R.id.bind_device_container);
        bindCurrentDeviceContainer = this.findViewById(R.id.bind_current_device_container);
        bindDeviceManage = (RelativeLayout) this.findViewById(R.id.bind_device_manage);
        txtBindStatus = (TextView) this.findViewById(R.id.txt_bind_status);
        multipeerOnlineSetting = (Switch) findViewById(R.id.allow_online_meanwhile);
        proxyUsable = (Switch) this.findViewById(R.id.proxy_usable);
        proxyUsableParent = findViewById(R.id.proxy_usable_parent);
    }

    /**
     * 账号安全
     */
    public void accountSecurity(final View view) {
        // The notification dot is hidden and its stored counter is reset to 0 before the account
        // security page opens.
        if (accountNotificationImg != null) {
            accountNotificationImg.setVisibility(View.GONE);
        }
        PreferenceUtil.putNotificationInt("setting_list_item_account_security", 0);
        AccountPageLauncher.launchAccountSecurity(this);
    }

    /**
     * 打开 Beep 手势设置页面
     */
    public void beepGesture(final View view) {
        startActivity(new Intent(this, BeepGestureActivity.class));
    }

    void bindProcessor(final View view) {
        // Status 1 is treated as a query still in progress, so the user is told and the query
        // restarts. Any other status sends the user to the corp authorization page.
        if (DeviceBindLogic.getInstance().getBindStatus() == 1) {
            CommonUtils.showToast(R.string.bind_status_querying);
            DeviceBindLogic.getInstance().startBindQuery(handler);
        } else {
            CorpLogic.getInstance().gotoAuthPage(this);
        }
    }

    void bindProcessor2(final View view) {
        gotoBindList();
    }

    private void gotoBindList() {
        // Status 1 opens the device list page in the web app activity. Status 0 sets isAuthing2
        // and goes to authorization, so that onAuthedChangeEvent can reopen the list. Any other
        // status does nothing. On failure the toast is posted through runOnUiThread.
        DeviceBindLogic.getInstance().queryBindStatus(new DeviceBindLogic.BindStatusCallback() {

            @Override
            public void onSuccess(final int status) {
                if (status == 1) {
                    Intent intent = new Intent(SecurityAndPrivacy.this, HiAppActivity_.class);
                    intent.putExtra("hi_app_url", Constant.DEVICE_LIST_URL);
                    intent.putExtra("hiAppKey", "-1");
                    intent.putExtra("is_root", true);
                    intent.putExtra("title", getString(R.string.devices_list));
                    intent.putExtra("type", 0);
                    intent.putExtra("show_menu", false);
                    startActivity(intent);
                } else if (status == 0) {
                    //需要授权
                    isAuthing2 = true;
                    CorpLogic.getInstance().gotoAuthPage(SecurityAndPrivacy.this);
                }
            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HiApplication.context, R.string.fail_to_get_bound_state, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Subscribe
    public void onAuthedChangeEvent(final AuthedChangeEvent authedChangeEvent) {
        // Authorized maps to status 3 (bound) and not authorized to status 2. Both are stored in
        // DeviceBindLogic and drawn at once. A pending device-list request is then consumed: the
        // list opens only if authorization succeeded, and the flag is cleared either way.
        if (authedChangeEvent != null) {
            if (authedChangeEvent.isAuthed()) {
                DeviceBindLogic.getInstance().setBindStatus(3);
                changeBindLayoutStyle(3);
            } else {
                DeviceBindLogic.getInstance().setBindStatus(2);
                changeBindLayoutStyle(2);
            }

            if (isAuthing2) {
                isAuthing2 = false;

                if (authedChangeEvent.isAuthed()) {
                    gotoBindList();
                }
            }
            // Proxy visibility is recomputed because it depends on the current user's corp state.
            setProxy();
        }
    }

    /**
     * Status 2 sends row clicks to bindProcessor and shows both binding views while hiding Beep.
     * Status 3 sends clicks to bindProcessor2 and hides the current-device view. Beep is shown
     * only when the current user has a non-zero Beep agent id. Status 5 hides all three views, and
     * any other value leaves the layout unchanged.
     */
    private void changeBindLayoutStyle(final int bindStatus) {
        if (bindStatus == 2) {
            //未绑定
            bindDeviceManage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    bindProcessor(v);
                }
            });
            bindDeviceManage.setVisibility(View.VISIBLE);
            bindCurrentDeviceContainer.setVisibility(View.VISIBLE);
            txtBindStatus.setText(R.string.bind_status_notHas);
            beepContainer.setVisibility(View.GONE);
        } else if (bindStatus == 3) {
            //已绑定
            bindDeviceManage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    bindProcessor2(v);
                }
            });
            bindCurrentDeviceContainer.setVisibility(View.GONE);
            txtBindStatus.setText(R.string.bind_status_has);
            if (AccountUtil.getInstance().getNowUser() != null && AccountUtil.getInstance().getNowUser().getBeepAgentId() != 0) {
                beepContainer.setVisibility(View.VISIBLE);
            } else {
                beepContainer.setVisibility(View.GONE);
            }
            bindDeviceManage.setVisibility(View.VISIBLE);
        } else if (bindStatus == 5) {
            //出错
            bindCurrentDeviceContainer.setVisibility(View.GONE);
            bindDeviceManage.setVisibility(View.GONE);
            beepContainer.setVisibility(View.GONE);
        }
    }


    public void setMultiPeer(final View view) {
        startActivity(new Intent(this, MultiPeerSetting.class));
    }

    public void loadAccountCenter(View v) {
        SapiAccountManager sapiAccountManager = SapiAccountManager.getInstance();
        SapiAccount sapiAccount = sapiAccountManager.getSession();
        // The account center opens only with a SAPI session that has a non-empty bduss; otherwise
        // the user is asked to log in. The finish callback only logs.
        if (sapiAccount != null && !TextUtils.isEmpty(sapiAccount.bduss)) {
            //获取账号中心传入的参数
            AccountCenterDTO dto = new AccountCenterDTO();
            dto.bduss = sapiAccount.bduss;
            PassportSDK.getInstance().loadAccountCenter(new AccountCenterCallback() {
                @Override
                public void onFinish(AccountCenterResult accountCenterResult) {
                    LogUtil.i(TAG, "loadAccountCenter()"
                            + "onFinish()"
                            + "isAccountDestory" + accountCenterResult.isAccountDestory);
                }

                @Override
                public void onSocialBind(String account) {

                }
            }, dto);
        } else {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onClick(final View v) {
        LogUtil.d(TAG, "======>onClick()");
        // Returns early when no settings entity is loaded yet or the view is null. Otherwise the
        // view id is only logged.
        if (HiApplication.currentUser == null || v == null) {
            LogUtil.e(TAG, "Setting or v is null !");
            return;
        }

        int id = v.getId();
        LogUtil.d(TAG, "======>id is " + id);
    }

    private void setSwitchData(final View buttonView, final boolean isChecked) {

        LogUtil.d(TAG, "======>setSwitchData(), and buttonView id is " + buttonView.getId()
                + ";isChecked is " + isChecked);

        // Turning multi-peer online off is reported as a stat event before the new value is sent.
        // For the proxy, turning it off clears the proxy first, then the value is stored in
        // preferences and in ProxyManager.
        switch (buttonView.getId()) {
            case R.id.allow_online_meanwhile:
                if (!isChecked) {
                    StatEventReportUtil.reportDisableMultipeerOnline();
                }
                logic.sendMultiPeerOnline(isChecked);
                break;
            case R.id.proxy_usable:
                if (!isChecked) {//无论什么时候置为不可用，都要先清空代理
                    ProxyManager.getInstance().clearProxy();
                }
                PreferenceUtil.setEnterpriseAgentEnabled(isChecked);
                ProxyManager.getInstance().setUsable(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        LogUtil.d(TAG, "======>onCheckedChanged() ");
        setSwitchData(buttonView, isChecked);
    }

    @Override
    public void loadData(final int taskId) {
        // Stores the freshly read settings entity globally so that loadFinish and onClick can use
        // it.
        switch (taskId) {
            case GET_SETTING_WITH_SETCHECKED:
                HiApplication.currentUser = logic.getCurrentEntity();
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(final int taskId) {
        switch (taskId) {
            case GET_SETTING_WITH_SETCHECKED:
                // The listener is detached while the switch is set from the loaded value, so
                // restoring the saved state does not call sendMultiPeerOnline again. currentUser
                // must be non-null here.
                multipeerOnlineSetting.setOnCheckedChangeListener(null);
                multipeerOnlineSetting.setChecked(HiApplication.currentUser.multipeerOnline);
                multipeerOnlineSetting.setOnCheckedChangeListener(this);
                break;
            default:
                break;
        }
    }
}
