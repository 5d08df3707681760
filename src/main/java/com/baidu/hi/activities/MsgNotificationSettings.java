/*
 * Shows and edits the user's message notification settings: push, message detail, sound,
 * vibration, press-enter-to-send, an incoming-call display switch, a battery-optimization row and
 * links to other pages. Settings are loaded and saved through DataLoader tasks keyed by int ids:
 * loadData does the SettingLogic work for an id and loadFinish updates views for the same id.
 * Switch changes go through setSwitchData, which queues a SET_* task. The loaded NotifySettings
 * and the pending switch values sit in static fields shared by every instance. The incoming-call
 * switch keeps its state in a global preference that moves among unset, pending, open and closed
 * across onCreate, the switch handler and onResume.
 */
package com.baidu.hi.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.InComingLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MiuiUtil;
import com.baidu.hi.utils.SystemIntentUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.overlaypermission.OverlayPermissionManager;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.utils.report.UserOptionReport;
import com.baidu.hi.widget.Switch;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * 消息提醒设置
 *
 */
public class MsgNotificationSettings extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,DataLoadListener {
    private static final String TAG = "MsgNotificationSettings";

    /**
     * Shared singleton used for every settings read and write in loadData, and when onCreate fills
     * a missing current user.
     */
    private static final SettingLogic mLogic = SettingLogic.getInstance();
    /**
     * GIF of the press-gesture guide; null when the guide is not shown, or after
     * stopGotoMsgSchemeSet has recycled it.
     */
    private GifDrawable mGifDrawable = null;

    /**
     * Values stored under INCOMING_SETTING_PREFER, where -1 means never set. SETTING marks a
     * pending request: the switch was turned on, but call-log and overlay permissions were not yet
     * both confirmed.
     */
    private static final int SETTING = 3;
    private static final int SETTING_CLOSE = 2;
    public static final int SETTING_OPEN = 1;

    /**
     * Message codes sent to mHandler, so the battery row can be shown or hidden from the pool
     * thread.
     */
    private static final int ENABLE_IGNORE_BATTERY_OPTIMIZATION_VIEW = 10001;
    private static final int DISABLE_IGNORE_BATTERY_OPTIMIZATION_VIEW = 10002;


    private Map<String, ImageView> staticNotificationMap;

    /**
     * Task ids for DataLoader: the GET_* ids reload the settings entity, and each SET_* id
     * persists one switch.
     */
    private static final int GET_SETTING = 200;
    private static final int GET_SETTING_WITH_SETCHECKED = 201;
    private static final int GET_SETTING_WITH_UPDATE = 202;
    private static final int SET_PUSH = 203;
    private static final int SET_SHOW_DETAIL = 204;
    private static final int SET_SOUND = 205;
    private static final int SET_SHOCK = 206;

    /**
     * New values for the SET_* tasks, written in setSwitchData before the task is queued.
     */
    private static boolean isPushChecked;
    private static boolean isShowDetailChecked;
    private static boolean isSoundChecked;
    private static boolean isShockChecked;
    /**
     * Settings entity loaded by the GET_SETTING_WITH_* tasks; null until the first load, and read
     * by loadFinish and updateGroupAssistant.
     */
    private static NotifySettings set;
    private Switch mMessagePushSetting;
    private Switch mSoundSetting;
    private Switch mMessageNotificationDetail;
    private Switch mBatteryOptimizationSwitch;
    private View mBatteryOptimizationDivider;
    private View mBatteryOptimizationLayout;
    private TextView useAssistantTv;
    private Switch mShockSetting;
    private View guideForPushDivider;
    private View guideForPushLayout;
    /**
     * Global preference key for the incoming-call switch; holds SETTING, SETTING_OPEN or
     * SETTING_CLOSE, or nothing yet.
     */
    public static final String INCOMING_SETTING_PREFER = "incoming_setting";
    /**按enter发送消息*/
    private Switch pressEnterToSendMsg;
    private View callId;
    Switch callIdSwitch;
    private TextView gotoSetting;
    private ImageView msgSchemeGifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The incoming-call state is settled before super.onCreate runs. A SETTING left from an
        // earlier visit becomes SETTING_CLOSE. An unset value becomes SETTING_OPEN only when
        // call-log and overlay permissions are already held; otherwise it stays unset.
        if (OverlayPermissionManager.isSupported()) {
            int settingType = PreferenceUtil.getGlobalInt(INCOMING_SETTING_PREFER, -1);
            if (settingType == SETTING) {
                PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_CLOSE);
            } else if (settingType == -1) {
                if (checkCallLog() && PermissionRequester.hasOverlayPermission(this)) {
                    PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_OPEN);
                }
            }
        }
        super.onCreate(savedInstanceState);
        // The shared current user is filled when null, because setSwitchData writes straight into
        // its fields.
        if (HiApplication.currentUser == null) {
            HiApplication.currentUser = mLogic.getCurrentEntity();
        }
        startGotoMsgSchemeSet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completes or undoes the incoming-call request on return, for example from system
        // settings. A pending SETTING with both permissions now held checks the switch and stores
        // SETTING_OPEN. A stored SETTING_OPEN whose call-log or overlay permission has since gone
        // unchecks the switch and stores SETTING_CLOSE.
        if (OverlayPermissionManager.isSupported()) {
            int settingType = PreferenceUtil.getGlobalInt(INCOMING_SETTING_PREFER, -1);
            if (settingType == SETTING && checkCallLog() && PermissionRequester.hasOverlayPermission(this)) {
                callIdSwitch.setChecked(true);
                PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_OPEN);
            } else if (settingType == SETTING_OPEN && (!checkCallLog() || !PermissionRequester.hasOverlayPermission(this))) {
                callIdSwitch.setChecked(false);
                PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_CLOSE);
            }
        }
    }

    /** 从消息方案页面过来的,展示按压手势引导 */
    private void startGotoMsgSchemeSet() {
        boolean isFromMsgScheme = getIntent().getBooleanExtra("goto_msg_scheme_set", false);
        if (isFromMsgScheme) {
            msgSchemeGifView = (ImageView) findViewById(R.id.setting_group_gif_view);
            if (msgSchemeGifView != null) {
                // If the GIF fails to load, the exception is printed and the view is still shown
                // with a null drawable.
                try {
                    mGifDrawable = new GifDrawable(getResources(), R.drawable.press_gif_hand);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                msgSchemeGifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                msgSchemeGifView.setImageDrawable(mGifDrawable);
                msgSchemeGifView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 隐藏按压手势引导并释放GIF
     */
    private void stopGotoMsgSchemeSet() {
        // Runs on every touch, so it must be repeatable. The first call clears the view and
        // recycles the GIF; nulling the field keeps later calls from recycling it twice.
        if (msgSchemeGifView != null) {
            msgSchemeGifView.setImageDrawable(null);
        }
        if (mGifDrawable != null) {
            mGifDrawable.recycle();
            mGifDrawable = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloads the settings entity into HiApplication.currentUser when leaving the page;
        // loadFinish does nothing for GET_SETTING.
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING,this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.msg_notification_settings;
    }

    @Override
    protected void initView(Context context) {
        mMessagePushSetting = (Switch) findViewById(R.id.setting_message_push);
        mMessageNotificationDetail = (Switch) findViewById(R.id.setting_show_message_details);

        mSoundSetting = (Switch) findViewById(R.id.setting_sound);
        mShockSetting = (Switch) findViewById(R.id.setting_shock);
        useAssistantTv = (TextView) findViewById(R.id.switcher_use_assistant);
        initIgnoreBatteryOptimizationView();

        guideForPushDivider = findViewById(R.id.guide_for_push_divider);
        guideForPushLayout = findViewById(R.id.guide_for_push_layout);
        pressEnterToSendMsg = (Switch) findViewById(R.id.setting_press_enter_to_send);
        callId = findViewById(R.id.call_id);
        callIdSwitch = (Switch) findViewById(R.id.call_id_switch);
        gotoSetting = (TextView) findViewById(R.id.goto_setting);
        // On API 21 and above the sound and vibration rows are hidden, so their switches are never
        // toggled there. Below that, the description is filled with the app name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.msg_sound_vibration_desc).setVisibility(View.GONE);
            findViewById(R.id.msg_sound_layout).setVisibility(View.GONE);
            findViewById(R.id.msg_sound_vibration_divider).setVisibility(View.GONE);
            findViewById(R.id.msg_vibration_layout).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.msg_sound_vibration_desc)).setText(getString(R.string.message_sound_and_shock_info, ApplicationInfoUtil.getAppName(context)));
        }
    }

    @Override
    protected void initParam(Context context) {
        // Starts the settings load; the four notification switches get their values and listeners
        // only when it finishes.
        DataLoader.getInstance().loadWithCallback(this, GET_SETTING_WITH_SETCHECKED,this);

        // The push guide row is shown for one manufacturer only, compared case-insensitively.
        if(DeviceInfo.Manufacturer.getManufacturer().equalsIgnoreCase("huawei")){
            guideForPushDivider.setVisibility(View.VISIBLE);
            guideForPushLayout.setVisibility(View.VISIBLE);
        }else{
            guideForPushDivider.setVisibility(View.GONE);
            guideForPushLayout.setVisibility(View.GONE);
        }

        setPressEnterSendMessage();
        // The incoming-call row appears only for an official, authenticated corp. Without overlay
        // support the switch is hidden and only the goto-setting link remains. With overlay
        // support the link is hidden, and the switch starts checked only when the stored state is
        // SETTING_OPEN; the default is SETTING_CLOSE.
        if (CorpLogic.getInstance().isOfficialCorp() && CorpLogic.getInstance().isCurrentCorpAuthed()) {
            callId.setVisibility(View.VISIBLE);
            if (!OverlayPermissionManager.isSupported()) {
                callIdSwitch.setVisibility(View.GONE);
            } else {
                gotoSetting.setVisibility(View.GONE);
                if (PreferenceUtil.getGlobalInt(MsgNotificationSettings.INCOMING_SETTING_PREFER, SETTING_CLOSE) == SETTING_OPEN) {
                    callIdSwitch.setChecked(true);
                }
            }
        } else {
            callId.setVisibility(View.GONE);
        }
    }

    private void setPressEnterSendMessage() {
        // Copies the stored press-enter value onto its switch and writes the same value back. Any
        // new value must already be stored, as setSwitchData does before calling this.
        if (SettingLogic.getInstance().isPressEnterSend()) {
            pressEnterToSendMsg.setChecked(true);
            SettingLogic.getInstance().setPressEnterSend(true);
        } else {
            pressEnterToSendMsg.setChecked(false);
            SettingLogic.getInstance().setPressEnterSend(false);
        }
    }

    /**刷新群助理显示
     */
    private void updateGroupAssistant(NotifySettings set) {
        // A null argument falls back to the static entity; the shown text is chosen by its
        // vibrateOnly flag.
        if (set == null) {
            set = MsgNotificationSettings.set;
        }

        if (set.vibrateOnly) {
            useAssistantTv.setText(getString(R.string.group_assistant_display_yes));
        } else {
            useAssistantTv.setText(getString(R.string.group_assistant_display_no));
        }
    }

    private void initIgnoreBatteryOptimizationView() {
        mBatteryOptimizationDivider = findViewById(R.id.setting_battery_optimization_divider);
        mBatteryOptimizationLayout = findViewById(R.id.setting_battery_optimization_layout);
        mBatteryOptimizationSwitch = (Switch) findViewById(R.id.setting_battery_optimization_switch);
    }

    private void initIgnoreBatteryOptimizationParam() {
        // The row is hidden first and shown later only through mHandler, because the check runs on
        // a pool thread that must not touch views.
        enableIgnoreBatteryOptimization(false);
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                String manufacturer = DeviceInfo.Manufacturer.getManufacturer();
                // The row is shown only on API 23 and above, for manufacturers other than the two
                // excluded here, and only while the app is not yet exempt from battery
                // optimization.
                if (!"huawei".equalsIgnoreCase(manufacturer) && !"xiaomi".equalsIgnoreCase(manufacturer) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                        mHandler.sendEmptyMessage(ENABLE_IGNORE_BATTERY_OPTIMIZATION_VIEW);
                    }
                }
            }
        });

    }

    void enableIgnoreBatteryOptimization(boolean enable) {
        // Both branches leave the switch unchecked, so a shown row always starts off. If the
        // listener fires on this uncheck, it gets false, which requestIgnoreBatteryOptimization
        // ignores.
        if (enable) {
            mBatteryOptimizationDivider.setVisibility(View.VISIBLE);
            mBatteryOptimizationSwitch.setChecked(false);
            mBatteryOptimizationLayout.setVisibility(View.VISIBLE);
        } else {
            mBatteryOptimizationDivider.setVisibility(View.GONE);
            mBatteryOptimizationSwitch.setChecked(false);
            mBatteryOptimizationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadData(int taskId) {

        // Task bodies for DataLoader. Each GET_* case reloads the entity from SettingLogic. Each
        // SET_* case stores one value, reloads HiApplication.currentUser, then passes the new
        // state to HybridPushManager.
        switch (taskId) {
            case GET_SETTING:
                HiApplication.currentUser = mLogic.getCurrentEntity();
                break;
            case GET_SETTING_WITH_SETCHECKED:
                // Kept in the static field so loadFinish can read it. It may be null, which makes
                // loadFinish close the page.
                set = mLogic.getCurrentEntity();
                HiApplication.currentUser = set;

                break;
            case GET_SETTING_WITH_UPDATE:
                set = mLogic.getCurrentEntity();
                HiApplication.currentUser = set;
                break;
            // Every SET_* case reads its new value from its own static field, so a toggle of
            // another switch does not change the value of a task still waiting.
            case SET_PUSH:
                // 修改push
                mLogic.setPushMessageEnabled(isPushChecked);
                HiApplication.currentUser = mLogic.getCurrentEntity();
                LogUtil.i("HybridPushManager", "enablePush since of SET_PUSH changed");
                // Push is switched using the reloaded entity's push flag, not isPushChecked
                // directly.
                HybridPushManager.getInstance().enablePush(this, HiApplication.currentUser.push);

                break;
            case SET_SHOW_DETAIL:
                // 显示详情开关
                mLogic.setShowDetailEnabled(isShowDetailChecked);
                HiApplication.currentUser = mLogic.getCurrentEntity();
                LogUtil.i("HybridPushManager", "onLoginSuccess since of showDetail changed");
                // A detail change re-runs the push manager's login step rather than calling a
                // separate setter.
                HybridPushManager.getInstance().onLoginSuccess(this);
                break;

            case SET_SOUND:
                // 声音开关
                mLogic.setSoundEnabled(isSoundChecked);
                HiApplication.currentUser = mLogic.getCurrentEntity();
                LogUtil.i("HybridPushManager", "enableNotifySoundAndVibrate since of SET_SOUND changed");
                // Sound and vibration are passed together, so this change sends both current
                // flags.
                HybridPushManager.getInstance().enableNotifySoundAndVibrate(this, HiApplication.currentUser.sound, HiApplication.currentUser.shock);

                break;
            case SET_SHOCK:
                // 振动开关
                mLogic.setShockEnabled(isShockChecked);
                HiApplication.currentUser = mLogic.getCurrentEntity();
                LogUtil.i("HybridPushManager", "enableNotifySoundAndVibrate since of SET_SHOCK changed");
                // Same pair as for SET_SOUND, read after the vibration value is stored.
                HybridPushManager.getInstance().enableNotifySoundAndVibrate(this, HiApplication.currentUser.sound, HiApplication.currentUser.shock);

                break;
            default:
                break;
        }
    }



    @Override
    public void loadFinish(int taskId) {
        switch (taskId) {
            case GET_SETTING_WITH_SETCHECKED:
                // The switches are views: they are set here, on the UI thread, once the settings are loaded.
                // If no settings entity can be loaded, the page closes instead of showing empty
                // switches.
                if(set == null){
                    finish();
                    return;
                }

                // 将设置显示到开关上
                mMessagePushSetting.setChecked(set.push);
                mMessageNotificationDetail.setChecked(set.showDetail);
                mSoundSetting.setChecked(set.sound);
                mShockSetting.setChecked(set.shock);

                // 绑定监听器
                mMessagePushSetting.setOnClickListener(this);
                mMessagePushSetting.setOnCheckedChangeListener(this);
                mMessageNotificationDetail.setOnClickListener(this);
                mMessageNotificationDetail.setOnCheckedChangeListener(this);
                mSoundSetting.setOnClickListener(this);
                mSoundSetting.setOnCheckedChangeListener(this);
                mShockSetting.setOnClickListener(this);
                mShockSetting.setOnCheckedChangeListener(this);

                updateGroupAssistant(set);
                //激活忽略电池优化的View
                initIgnoreBatteryOptimizationParam();
                break;
            case GET_SETTING_WITH_UPDATE:
                // GET_SETTING_WITH_UPDATE is queued by mHandler on message 131094 and only
                // refreshes the group assistant text.
                updateGroupAssistant(set);
                break;
            default:break;
        }
    }


    private void requestIgnoreBatteryOptimization(boolean enabled) {
        // Only turning the switch on opens the system request, and only on API 23 and above;
        // turning it off does nothing.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SystemIntentUtil.requestIgnoreBatteryOptimization(this, getPackageName());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 10001, RESULT_OK hides the battery row; any other result shows it again with
        // the switch off, so the user can retry. Other request codes are ignored.
        switch (requestCode) {
            case 10001:
                if (resultCode == Activity.RESULT_OK) {
                    enableIgnoreBatteryOptimization(false);
                } else {
                    enableIgnoreBatteryOptimization(true);
                }
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        // Gives the base class the same handler that the pool thread posts to.
        return mHandler;
    }

    final SettingsHandler mHandler = new SettingsHandler(MsgNotificationSettings.this);

    /**
     * Holds the activity weakly, so queued messages do not keep a finished page alive; messages
     * arriving after it is collected are dropped.
     */
    private static class SettingsHandler extends Handler {
        private final WeakReference<MsgNotificationSettings> settingsRef;

        SettingsHandler(MsgNotificationSettings settings){
            settingsRef = new WeakReference<>(settings);
        }

        @Override
        public void handleMessage(Message msg) {

            MsgNotificationSettings settings = settingsRef.get();
            if(settings!=null){
                switch (msg.what) {
                    // Message 131094 reloads the settings and refreshes the group assistant text.
                    case 131094:
                        DataLoader.getInstance().loadWithCallback(settings, GET_SETTING_WITH_UPDATE,settings);
                        break;
                    case ENABLE_IGNORE_BATTERY_OPTIMIZATION_VIEW:
                        settings.enableIgnoreBatteryOptimization(true);
                        break;
                    case DISABLE_IGNORE_BATTERY_OPTIMIZATION_VIEW:
                        settings.enableIgnoreBatteryOptimization(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void initListener(Context context) {
        // Listeners for the four notification switches are attached in loadFinish instead.
        mBatteryOptimizationSwitch.setOnCheckedChangeListener(this);
        guideForPushLayout.setOnClickListener(this);
        pressEnterToSendMsg.setOnClickListener(this);
        pressEnterToSendMsg.setOnCheckedChangeListener(this);
        callIdSwitch.setOnCheckedChangeListener(this);
        gotoSetting.setOnClickListener(this);
        findViewById(R.id.follow_group_setting_layout).setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 触GIF消失
        stopGotoMsgSchemeSet();
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int keyCode) {
        // Only the back key closes the page; other key codes are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 点击按钮
        setSwitchData(buttonView, isChecked);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_for_push_layout:
                ActivityNavigator.startActivity(MsgNotificationSettings.this, GuideForPush.class);
                break;
            // The press-enter switch is handled by both listeners; the click only re-syncs it with
            // the stored value.
            case R.id.setting_press_enter_to_send:
                setPressEnterSendMessage();
                break;
            case R.id.goto_setting:
                // Reports user option 2, then makes sure call-log permission is held before
                // opening system settings. A denial leaves the page as it is.
                LogReporter.getInstance().reportLog(new UserOptionReport(2));
                if (!checkCallLog()) {
                    PermissionRequester.RequestBuilder.with(MsgNotificationSettings.this)
                            .permissions(new String[][]{{Manifest.permission.READ_CALL_LOG}})
                            .withCallback(new PermissionCallback() {
                                @Override
                                public void onPermissionGranted(int permissionCode, List<String> list, Object[] objects) {
                                    gotoAppDetail();
                                }

                                @Override
                                public void onPermissionDenied(int permissionCode, List<String> list, Object[] objects, boolean[] showTip) {
                                }
                            }).setCallbackOnMain(true).check();
                } else {
                    gotoAppDetail();
                }
                break;
            case R.id.follow_group_setting_layout:
                ActivityNavigator.startActivity(MsgNotificationSettings.this, FollowUserListActivity.class);
                break;
            default:
                break;
        }
    }

    void gotoAppDetail() {
        // Shows the overlay guidance toast, then opens the permission page when MiuiUtil.isMIUI()
        // is true, and the app details page otherwise.
        CommonUtils.showLongToast(R.string.operate_tips_overlay_and_screen);
        if (MiuiUtil.isMIUI()) {
            SystemIntentUtil.gotoPermissionSettings(MsgNotificationSettings.this, getPackageName());
        } else {
            SystemIntentUtil.gotoAppDetails(MsgNotificationSettings.this, getPackageName());
        }
    }

    private void setSwitchData(View buttonView, boolean isChecked) {
        // For the four notification switches, the in-memory current user changes at once, the
        // value is copied to its static field, and a SET_* task persists it. This needs
        // HiApplication.currentUser to be non-null.
        switch (buttonView.getId()) {
            case R.id.setting_sound:
                // 铃声
                HiApplication.currentUser.sound = isChecked;
                MsgNotificationSettings.isSoundChecked = isChecked;
                DataLoader.getInstance().loadWithCallback(this, SET_SOUND,this);
                break;
            case R.id.setting_shock:
                // 震动
                HiApplication.currentUser.shock = isChecked;
                MsgNotificationSettings.isShockChecked = isChecked;
                DataLoader.getInstance().loadWithCallback(this, SET_SHOCK,this);
                break;

            case R.id.setting_show_message_details:
                // 显示详情
                HiApplication.currentUser.showDetail = isChecked;
                MsgNotificationSettings.isShowDetailChecked = isChecked;
                DataLoader.getInstance().loadWithCallback(this, SET_SHOW_DETAIL,this);
                break;

            case R.id.setting_message_push:
                // 消息推送
                HiApplication.currentUser.push = isChecked;
                MsgNotificationSettings.isPushChecked = isChecked;
                DataLoader.getInstance().loadWithCallback(this, SET_PUSH,this);
                break;
            case R.id.setting_press_enter_to_send:
                //是否敲击enter发送
                SettingLogic.getInstance().setPressEnterSend(isChecked);
                setPressEnterSendMessage();
                break;
            case R.id.setting_battery_optimization_switch:
                requestIgnoreBatteryOptimization(isChecked);
                break;
            case R.id.call_id_switch:
                // Turning on stores SETTING before any permission check, so the request stays
                // pending if the user leaves for system settings. Example: call-log granted but no
                // overlay permission gives SETTING, the overlay prompt, then an unchecked switch;
                // onResume later moves SETTING to SETTING_OPEN once both permissions are held.
                if (isChecked) {
                    PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING);
                    if (!checkCallLog()) {
                        PermissionRequester.RequestBuilder.with(this)
                                .permissions(new String[][]{{Manifest.permission.READ_CALL_LOG}})
                                .withCallback(new PermissionCallback() {
                                    @Override
                                    public void onPermissionGranted(int permissionCode, List<String> list, Object[] objects) {
                                        if (!PermissionRequester.hasOverlayPermission(MsgNotificationSettings.this)) {
                                            requestOverlayPermission();
                                            callIdSwitch.setChecked(false);
                                        } else {
                                            LogReporter.getInstance().reportLog(new UserOptionReport(2));
                                            PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_OPEN);
                                        }
                                    }

                                    @Override
                                    public void onPermissionDenied(int permissionCode, List<String> list, Object[] objects, boolean[] showTip) {
                                        // A denied call-log request unchecks the switch while the
                                        // stored value stays SETTING.
                                        callIdSwitch.setChecked(false);
                                    }
                                }).setCallbackOnMain(true).check();
                    } else {
                        if (!PermissionRequester.hasOverlayPermission(this)) {
                            requestOverlayPermission();
                            callIdSwitch.setChecked(false);
                        } else {
                            LogReporter.getInstance().reportLog(new UserOptionReport(2));
                            PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_OPEN);
                        }
                    }
                } else {
                    // Unchecking keeps a pending SETTING, because the permission paths above
                    // uncheck the switch themselves and the request must survive for onResume. Any
                    // other state becomes SETTING_CLOSE.
                    int settingType = PreferenceUtil.getGlobalInt(INCOMING_SETTING_PREFER, SETTING_CLOSE);
                    if (settingType != SETTING) {
                        PreferenceUtil.putGlobalInt(INCOMING_SETTING_PREFER, SETTING_CLOSE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取来电秘书弹窗权限
     */
    void requestOverlayPermission() {
        LogUtil.d(TAG, "addOverlayPermissionDialog");
        // State 3 reports accept and shows the failure toast. States 0, 1 and 2 report decline and
        // each show their own guidance toast. Any other state reports decline with no toast.
        int permissionState = SystemIntentUtil.getOverlayPermissionState(this);
        if (permissionState == 3) {
            InComingLogic.getInstance().reportAccept();
            CommonUtils.showCustomToastLongRes(R.string.overlay_permission_failed);
        } else {
            InComingLogic.getInstance().reportDecline();
            if (permissionState == 0) {
                CommonUtils.showLongToast(R.string.operate_tips_overlay_and_screen);
            } else if (permissionState == 1) {
                CommonUtils.showLongToast(R.string.operate_tips_on_application);
            } else if (permissionState == 2) {
                CommonUtils.showLongToast(R.string.operate_tips_overlay);
            }
        }
    }

    /**
     * 是否拥有通话记录权限
     */
    private boolean checkCallLog() {
        // Call-log permission is checked only on API 28 and above; earlier versions count as
        // granted.
        if (Build.VERSION.SDK_INT >= 28) {
            return PermissionRequester.hasCallLogPermission(this);
        } else {
            return true;
        }
    }

    /**
     * 群助理设置
     */
    public void groupAssistantSetting(View view) {
        Intent intent = new Intent(MsgNotificationSettings.this, GroupAssistantSettingActivity.class);
        startActivity(intent);
    }

    /**
     * 群设置
     */
    public void settingGroup(View view) {
        Intent intent = new Intent(MsgNotificationSettings.this, GroupSetting.class);
        startActivity(intent);
    }
}
