/*
 * Handles a tap on a shared card by reading the share info from the message details held by the
 * base class. If there is no share info, nothing happens. A topic-type card only shows a
 * compatibility toast. Any other card reports a statistics event and is handed to
 * ContentActionHandler to open.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ContentActionHandler;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StatEventReportUtil;

/**
 * 点击卡片跳转
 */
class ShareClickListener extends BaseChatClickListener {

    ShareClickListener(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        ShareInfo shareInfo = (ShareInfo) chatInformation.getShareMessage();
        if (shareInfo != null) {
            if (shareInfo.getContentType() == ContentType.VCARDTOPIC) {
                CommonUtils.showToast(R.string.topic_compitable_failure);
            } else {
                StatEventReportUtil.reportVcardDetailClick();
                new ContentActionHandler(context).dispatchContentClick(shareInfo);
            }
        }
    }
}
