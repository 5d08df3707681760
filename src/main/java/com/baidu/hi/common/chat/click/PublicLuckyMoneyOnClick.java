/*
 * Handles taps on a public-account lucky-money notification. It parses the body as JSON into a
 * LuckyMoneyNotify and passes the notify's chat type, chat id and money id to the item's chat
 * callback.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.luckymoney.LuckyMoneyNotify;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号红包弹窗信息点击类；
 * <P>
 *    用于处理公众号红包弹窗信息点击事件；
 * </P>
 */
class PublicLuckyMoneyOnClick extends BaseChatClickListener {
    PublicLuckyMoneyOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        LogUtil.d("PublicLuckyMoneyOnClick", "NotifyLuckMoney::Click LuckMoney Msg. ");
        JSONObject jsonObject = null;
        try {
            // On a JSON error, jsonObject stays null and is still handed to fromJson below.
            jsonObject = new JSONObject(chatInformation.getMsgBody());
        } catch (JSONException e) {
            LogUtil.d("PublicLuckyMoneyOnClick", "NotifyLuckMoney::Click lucky money msg has json exception. ");
            e.printStackTrace();
        }

        //解析被点击的红包信息
        LuckyMoneyNotify notify = LuckyMoneyNotify.fromJson(jsonObject);
        if (notify != null) {
            // With no chat callback set, only the log line follows.
            if (listItem.getChatCallback() != null) {
                listItem.getChatCallback().onActionWithId(notify.getChatType(), notify.getChatId(), notify.getMoneyId());
            }
            LogUtil.d("PublicLuckyMoneyOnClick", "NotifyLuckMoney::Open lucky money detail info");
        }
    }
}
