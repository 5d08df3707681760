/*
 * Handles taps on a public-account email notification. It parses the message body as JSON into an
 * EmailMsgNotify and then acts through EmailNotifyManager. When account setup is needed, the
 * notify is stored as pending and the list's UI controller shows dialog 12. Otherwise, when the
 * email core reports not ready, the mail detail is opened directly.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号邮箱弹窗信息点击类；
 * <P>
 *    用于处理公众号邮箱弹窗信息点击事件；
 * </P>
 */
class PublicEmailOnClick extends BaseChatClickListener {
    PublicEmailOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        LogUtil.d("PublicEmailOnClick", "NotifyMail::Click Email Msg. ");
        // A JSON error leaves notify null, so the tap does nothing beyond logging.
        EmailMsgNotify notify = null;
        try {
            //解析被点击的邮箱推送
            notify = EmailMsgNotify.fromJson(new JSONObject(chatInformation.getMsgBody()));
        } catch (JSONException e) {
            LogUtil.d("PublicEmailOnClick", "NotifyMail::Click email msg has json exception. ");
            e.printStackTrace();
        }

        if (notify != null) {
            LogUtil.d("PublicEmailOnClick", "NotifyMail::Open mail detail info");
            //显示邮件详情
            if (EmailNotifyManager.getInstance().needsAccountSetup()) {
                // Without a list view or UI controller, no pending notify is stored and no dialog
                // appears.
                if (listItem.getChatListView() != null && listItem.getChatListView().getUiController() != null) {
                    EmailNotifyManager.getInstance().setPendingNotify(notify);
                    listItem.getChatListView().getUiController().showDialog(12);
                    LogUtil.d("PublicEmailOnClick", "NotifyMail::Need Authed Before open mail detail. ");
                }
            } else if (!EmailNotifyManager.getInstance().isEmailCoreReady()) {
                // When setup is not needed and the core reports ready, neither branch runs.
                EmailNotifyManager.getInstance().openNotifyDetail(context, notify);
            }
        }
    }
}
