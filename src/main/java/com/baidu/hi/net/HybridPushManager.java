/*
 * Picks at most one vendor push channel from the device manufacturer and forwards registration,
 * enabling and notification settings to it. A token delivered through onTokenReceived is saved in
 * the hybrid_push preferences and reported to the server by sendDevice, which adds the user's
 * detail setting, the system language and SettingLogic's do-not-disturb and online-push values. On
 * devices with no matching vendor nothing reaches the server. onLoginSuccess either registers or
 * resends the saved token.
 */
package com.baidu.hi.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.entity.NotifySettings;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.utils.LogUtil;

import java.util.Locale;

/**
 * 厂商推送（小米、华为、OPPO）的统一入口：按设备厂商选推送通道，注册后把推送 token 和推送设置
 * （免打扰、消息详情、语言、在线推送开关）用 user:set_device 命令告诉服务器。
 */
public class HybridPushManager {

    private static final String TAG = "HybridPushManager";
    static final String PREFS = "hybrid_push";
    static final String KEY_TOKEN = "token";

    /**
     * 通知的提示方式：声音、振动、呼吸灯（与厂商 SDK 的取值一致）
     */
    static final int NOTIFY_SOUND = 1;
    static final int NOTIFY_VIBRATE = 2;
    static final int NOTIFY_LIGHTS = 4;

    private static volatile HybridPushManager instance;

    private final PushChannel channel;
    private final UserSetDeviceCommand.DEVICE_TYPE deviceType;

    HybridPushManager(String manufacturer) {
        // Matching is by substring of the name lower-cased with Locale.US, tried in the order
        // xiaomi, huawei, oppo; "HUAWEI" picks the Huawei channel, while null or any other maker
        // leaves channel and deviceType both null.
        String vendor = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
        if (vendor.contains("xiaomi")) {
            channel = new XiaomiPushManager();
            deviceType = UserSetDeviceCommand.DEVICE_TYPE.TYPE_XIAOMI;
        } else if (vendor.contains("huawei")) {
            channel = new HuaweiPushManager();
            deviceType = UserSetDeviceCommand.DEVICE_TYPE.TYPE_HUAWEI_NEW;
        } else if (vendor.contains("oppo")) {
            channel = new OppoPushManager();
            deviceType = UserSetDeviceCommand.DEVICE_TYPE.TYPE_OPPO;
        } else {
            channel = null;
            deviceType = null;
        }
    }

    public static HybridPushManager getInstance() {
        // Double-checked locking: volatile lets the unlocked check see a fully built instance, and
        // the check inside the lock stops two threads from both constructing one.
        if (instance == null) {
            synchronized (HybridPushManager.class) {
                if (instance == null) {
                    instance = new HybridPushManager(DeviceInfo.Manufacturer.getManufacturer());
                }
            }
        }
        return instance;
    }

    /**
     * 本机是否有可用的厂商推送通道
     */
    boolean hasChannel() {
        return channel != null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * 向厂商推送注册；token 由 {@link #onTokenReceived} 收到
     */
    public void register(Context context) {
        if (channel == null || context == null) {
            return;
        }
        LogUtil.i(TAG, "register " + deviceType);
        channel.init(context);
    }

    /**
     * 厂商推送下发了 token：保存并告诉服务器
     */
    public void onTokenReceived(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) {
            return;
        }
        // The token is stored before it is sent, so later onLoginSuccess calls can resend it; this
        // path does not check channel, so sendDevice's deviceType check is what stops sending on
        // unsupported devices.
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
        sendDevice(token, UserSetDeviceCommand.CANCEL_TYPE.LOGIN);
    }

    /**
     * 登录成功或推送设置改变后：已有 token 时重新告诉服务器，否则注册
     */
    public void onLoginSuccess(Context context) {
        if (channel == null || context == null) {
            return;
        }
        String token = getToken(context);
        if (TextUtils.isEmpty(token)) {
            register(context);
        } else {
            sendDevice(token, UserSetDeviceCommand.CANCEL_TYPE.LOGIN);
        }
    }

    /**
     * 打开或关闭厂商推送
     */
    public void enablePush(Context context, boolean enable) {
        if (channel == null || context == null) {
            return;
        }
        String token = getToken(context);
        if (enable) {
            onLoginSuccess(context);
        } else {
            // The server is told only when a token is known, but the channel is deinitialized in
            // every case, with a token that may be null; the saved token is kept, so enabling
            // again resends it instead of registering.
            if (!TextUtils.isEmpty(token)) {
                sendDevice(token, UserSetDeviceCommand.CANCEL_TYPE.DISABLE);
            }
            channel.deinit(context, token);
        }
    }

    /**
     * 推送通知是否带声音和振动
     */
    public void enableNotifySoundAndVibrate(Context context, boolean sound, boolean vibrate) {
        if (channel == null || context == null) {
            return;
        }
        channel.setNotificationType(context, notifyType(sound, vibrate));
    }

    static int notifyType(boolean sound, boolean vibrate) {
        // Lights are always set; sound adds 1 and vibrate 2, so sound alone gives 5, both give 7
        // and neither gives 4.
        return (sound ? NOTIFY_SOUND : 0) | (vibrate ? NOTIFY_VIBRATE : 0) | NOTIFY_LIGHTS;
    }

    private void sendDevice(String token, UserSetDeviceCommand.CANCEL_TYPE cancelType) {
        if (deviceType == null) {
            return;
        }
        NotifySettings settings = HiApplication.currentUser;
        // Detail is shown when there is no current user or that user's showDetail is true.
        UserSetDeviceCommand.MessageDetail detail = settings == null || settings.showDetail
                ? UserSetDeviceCommand.MessageDetail.SHOW : UserSetDeviceCommand.MessageDetail.HIDE;
        // Any default language starting with "zh" counts as Chinese; every other language is
        // reported as English.
        UserSetDeviceCommand.LANGUAGE language = Locale.getDefault().getLanguage().startsWith("zh")
                ? UserSetDeviceCommand.LANGUAGE.CN : UserSetDeviceCommand.LANGUAGE.EN;
        SettingLogic settingLogic = SettingLogic.getInstance();
        UserSetDeviceCommand command = new UserSetDeviceCommand(token, deviceType, cancelType,
                settingLogic.getDndRangeText(), detail, language, settingLogic.getOnlinePushSwitch());
        NetManager.getInstance().sendCommand(command);
    }
}
