/*
 * Picks a short label from a session id: the last four characters of an all-digit id, the last two
 * of an all-CJK id, and otherwise the first character. An id that StringUtil treats as blank gives
 * an empty string. For example, "13800001234" gives "1234", "123" stays "123", and "abc" gives
 * "a".
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;

/**
 * 显示在头像上的名字
 */
public class DisplayNameSuffix {
    /**
     * 获取头像上显示的名字
     * 如果是数字，则取最后4位；如果全是汉字，则取最后2位；否则取第一个字符
     * @param sessionId sessionId
     * @return 头像上显示的名字
     */
    public static String tailOf(String sessionId) {
        String result;

        if (StringUtil.isNotBlank(sessionId)) {
            if (CommonUtils.isDigits(sessionId)) {
                if (sessionId.length() >= 4) {
                    result = sessionId.substring(sessionId.length() - 4);
                } else {
                    result = sessionId;
                }
            } else if (CommonUtils.isAllCjk(sessionId)) {
                if (sessionId.length() >= 2) {
                    result = sessionId.substring(sessionId.length() - 2);
                } else {
                    result = sessionId;
                }
            } else {
                result = sessionId.substring(0, 1);
            }
        } else {
            result = "";
        }
        return result;
    }
}
