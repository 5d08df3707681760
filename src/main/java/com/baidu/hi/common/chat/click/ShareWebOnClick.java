/*
 * Handles taps on a shared web message. For a share whose content type is WEB, it reports the
 * click as the stat prefix, public id, "rcv" and content URL joined by "#", then opens the URL
 * through ChatItemShare. Other content types and messages without a share are ignored.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.common.chat.listitem.ChatItemShare;
import com.baidu.hi.utils.StatEventReportUtil;

/**
 * Web消息处理
 * <P>
 *     点击处理；
 * </P>
 */
class ShareWebOnClick extends BaseChatClickListener {
    ShareWebOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        ShareMessage shareMessage = chatInformation.getShareMessage();
        if (shareMessage != null && shareMessage.getContentType() == ContentType.WEB) {
            //点击Web消息统计
            StatEventReportUtil.reportShareClick(MessageLogic.getInstance().getStatPrefix() + "#"
                    + shareMessage.getPubIdAsLong() + "#" + "rcv" + "#" + shareMessage.getContentUrl());

            ChatItemShare itemClickHandler = new ChatItemShare();
            // The id argument is the share's public id, the type is fixed at 7, and the share XML
            // and app id follow the URL.
            itemClickHandler.shareChatItem(context,
                        shareMessage.getPubIdAsLong(), 7,
                        shareMessage.getContentUrl(),
                        shareMessage.toShareXml(), shareMessage.getAppId());
        }
    }
}
