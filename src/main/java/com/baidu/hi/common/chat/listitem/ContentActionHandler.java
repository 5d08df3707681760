package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;

/**
 * Opens the page of the contact, group or public account that a shared card names. The card's
 * param holds the decimal id.
 */
public class ContentActionHandler {

    private final Context context;

    public ContentActionHandler(Context context) {
        this.context = context;
    }

    public void dispatchContentClick(ShareInfo shareInfo) {
        if (shareInfo == null || shareInfo.getContentType() == null || TextUtils.isEmpty(shareInfo.param)) {
            return;
        }
        final long id;
        try {
            id = Long.parseLong(shareInfo.param.trim());
        } catch (NumberFormatException e) {
            LogUtil.e("ContentActionHandler", "card id is not a number: " + shareInfo.param);
            return;
        }
        switch (shareInfo.getContentType()) {
            case VCARDFRIEND: {
                Intent intent = new Intent(context, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra(FriendData.IMID_TAG, id);
                context.startActivity(intent);
                break;
            }
            case VCARDGROUP: {
                Intent intent = new Intent(context, GroupInfo.class);
                intent.putExtra("chat_intent_chatId", id);
                context.startActivity(intent);
                break;
            }
            case VCARDPUBLIC: {
                // Only a cached account can be shown; otherwise the click does nothing.
                PublicAccount account = PublicAccountLogic.getInstance().getCachedPublicAccount(id);
                if (account != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("account", account);
                    Intent intent = new Intent(context, PublicAccountDetail.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
                break;
            }
            default:
                // Cards that failed to parse and phone contacts have no page to open.
                break;
        }
    }
}
