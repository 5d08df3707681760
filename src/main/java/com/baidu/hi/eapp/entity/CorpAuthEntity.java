/*
 * Builds an immutable auth result from the msg and plat attributes of the XML element the parser
 * is positioned on. Each is... check compares msg with one fixed code, so a missing msg makes all
 * three checks false.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 企业身份认证结果
 */
public class CorpAuthEntity {

    private final String msg;
    private final int platform;

    private CorpAuthEntity(String msg, int platform) {
        this.msg = msg;
        this.platform = platform;
    }

    public int getPlatform() {
        return platform;
    }

    public boolean isInvalidAesKey() {
        return "invalid_aeskey".equals(msg);
    }

    public boolean isHisignExpired() {
        return "hisign_expired".equals(msg);
    }

    public boolean isDeviceBindExpired() {
        return "device_bind_expired".equals(msg);
    }

    @NonNull
    public static CorpAuthEntity parse(@NonNull XmlPullParser parser) {
        String msg = parser.getAttributeValue(null, "msg");
        String strPlat = parser.getAttributeValue(null, "plat");
        // plat falls back to 0 when it is absent, empty or not all digits, so "-1" gives 0; an
        // all-digit value past int range makes parseInt throw NumberFormatException.
        int plat = !TextUtils.isEmpty(strPlat) && TextUtils.isDigitsOnly(strPlat) ? Integer.parseInt(strPlat) : 0;
        return new CorpAuthEntity(msg, plat);
    }

    @Override
    public String toString() {
        return "CorpAuthEntity{" +
                "msg='" + msg + '\'' +
                ", plat=" + platform +
                '}';
    }
}
