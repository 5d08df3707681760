/*
 * Builds the user set_device request that registers a device for push. The constructor stores the
 * device id, device type, cancel state, do-not-disturb value and push display options, and adds
 * the uid header. buildContent writes them as attributes of a single device element. Each enum
 * carries the integer placed on the wire through getValue. Optional values are left out when empty
 * or null, and show_detail and language are written only as a pair.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class UserSetDeviceCommand extends UserCommand {

    /**
     * 是否正在签退，0：正在登录， 1：正在签退
     */
    public enum CANCEL_TYPE {
        /**
         * Wire values are 0, 1 and 2.
         */
        LOGIN(0), LOGOUT(1), DISABLE(2);

        private final int value;

        CANCEL_TYPE(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * push 时是否显示消息详情
     */
    public enum MessageDetail {
        HIDE(0), SHOW(1);

        private final int value;

        MessageDetail(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * 指定推送消息的语言种类
     */
    public enum LANGUAGE {
        CN(0), EN(1);
        private final int value;

        LANGUAGE(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * push是否启动在线push
     */
    public enum ONLINE_PUSH_SWITCH {
        /**
         * Open maps to 1 and close to 0, the reverse of declaration order, so the wire value must
         * come from getValue and not from ordinal().
         */
        ONLINE_PUSH_OPEN(1), ONLINE_PUSH_CLOSE(0);
        private final int value;

        ONLINE_PUSH_SWITCH(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DEVICE_TYPE {
        /**
         * The values 5, 6, 7 and 9 are not contiguous, so ordinal() cannot stand in for getValue.
         */
        TYPE_HUAWEI(5), TYPE_HUAWEI_NEW(6), TYPE_XIAOMI(7), TYPE_OPPO(9);

        private final int value;

        DEVICE_TYPE(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    private final String id;

    private final DEVICE_TYPE deviceType;

    private final CANCEL_TYPE cancelType;

    private final String doNotDisturb;

    private final MessageDetail messageDetail;

    private final LANGUAGE language;

    private final ONLINE_PUSH_SWITCH onlinePushSwitch;

    public static String getCommandName() {
        return "user:set_device";
    }

    /**
     * 构造函数
     *
     * @param id           设备id
     * @param deviceType   设备类型
     * @param cancelType   当前客户端是否正在签团，签入，签出
     * @param doNotDisturb 消息免打扰设置
     * @param messageDetail  消息推送详情
     * @param language       消息推送语言
     * @param onlinePushSwitch 在线push开关
     */
    public UserSetDeviceCommand(String id, DEVICE_TYPE deviceType, CANCEL_TYPE cancelType,
                                String doNotDisturb,
                                MessageDetail messageDetail, LANGUAGE language,
                                ONLINE_PUSH_SWITCH onlinePushSwitch) {
        super("set_device", "1.0");
        this.id = id;
        this.deviceType = deviceType;
        this.cancelType = cancelType;
        this.doNotDisturb = doNotDisturb;
        this.messageDetail = messageDetail;
        this.language = language;
        this.onlinePushSwitch = onlinePushSwitch;
        putUid();
    }

    /**
     * The uid header is the current account's imid at construction time.
     */
    private void putUid() {
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "device");
            // Both operands are string literals, so this test is always true and appid="1" is
            // always written.
            if ("com.baidu.hi.duenergy".contains("duenergy")) {
                serializer.attribute(null, "appid", "1");
            }
            // The id attribute is skipped when the id is null or empty.
            if (!TextUtils.isEmpty(id)) {
                serializer.attribute(null, "id", id);
            }
            // deviceType and cancelType are dereferenced unconditionally. A null value throws
            // NullPointerException here, which the IOException handler below does not catch.
            serializer.attribute(null, "type", Integer.toString(deviceType.getValue()));
            serializer.attribute(null, "cancel", Integer.toString(cancelType.getValue()));
            if (!TextUtils.isEmpty(doNotDisturb)) {
                serializer.attribute(null, "dnd", doNotDisturb);
            }
            // If either value is null, neither show_detail nor language is written.
            if (messageDetail != null && language != null) {
                serializer.attribute(null, "show_detail", Integer.toString(messageDetail.getValue()));
                serializer.attribute(null, "language", Integer.toString(language.getValue()));
            }
            if (onlinePushSwitch != null) {
                serializer
                        .attribute(null, "online_push_switch",
                                Integer.toString(onlinePushSwitch.getValue()));
            }
            serializer.endTag(null, "device");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("UserSetDeviceCommand", "", e);
        }
        return writer.toString();
    }
}
