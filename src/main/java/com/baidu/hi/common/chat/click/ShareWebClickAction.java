/*
 * Handles a tap on a shared item: only WEB content is acted on. It reports a share statistic and
 * then re-shares the content through ChatItemShare with its public id, URL, XML form and app id.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ChatItemShare;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.StatEventReportUtil;

/**
 * 分享：网页内容
 *
 */
class ShareWebClickAction extends BaseChatClickListener {

    ShareWebClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void onClick(final View view) {
        ShareMessage form = chatInformation.getShareMessage();

        //判断是否为网页类型
        if (null != form && form.getContentType() == ContentType.WEB) {
            // The statistic key joins prefix, public id, the word "send" and the URL with '#',
            // e.g. prefix P, id 5 and URL u give "P#5#send#u".
            StatEventReportUtil.reportShareClick(MessageLogic.getInstance().getStatPrefix()
                    + "#" + form.getPubIdAsLong() + "#send#" + form.getContentUrl());
            (new ChatItemShare()).shareChatItem(context, form.getPubIdAsLong(),
                    7, form.getContentUrl(), form.toShareXml(), form.getAppId());
        }
    }

}
