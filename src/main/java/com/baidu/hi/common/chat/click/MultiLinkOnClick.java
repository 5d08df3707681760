/*
 * Attaches click listeners to a multi-article news row. How many articles are parsed from the
 * message body decides the wiring. A single article makes the whole row clickable. With several,
 * the header frame opens the first article and each item layout opens one of the rest. Every click
 * opens the article's URL through ChatItemShare, using share XML built from the matching article
 * of the body, and then reports the click. execute only sets listeners, so it must run after the
 * row's layouts exist, and rows that are not a NewsItem are left alone.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.chat.listitem.ChatItemShare;
import com.baidu.hi.common.chat.listitem.NewsItem;
import com.baidu.hi.entity.ArticleMessage;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.xpmsg.AppMessage;

import java.util.List;

/**
 * 收到多图文消息的点击事件
 * <P>
 *     1.分享图文消息;
 * </P>
 */
public class MultiLinkOnClick extends ChatItemClickBase {

    /**
     * A single ChatItemShare is shared by all listeners this action sets.
     */
    final ChatItemShare itemClickHandler = new ChatItemShare();

    MultiLinkOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void execute() {
        if (!(listItem instanceof NewsItem)) return;
        RelativeLayout[] itemLayouts = ((NewsItem) listItem).getItemLayouts();
        // The body is parsed once, and every listener below captures the resulting list. With an
        // empty list, no listener is set.
        final List<ArticleMessage> links = ArticleMessage.parseMessages(chatInformation.getMsgBody());
        //多图文中只有一条的情况下
        if (links.size() == 1) {
            ((NewsItem) listItem).getTotalLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry with no URL turns the click into a no-op.
                    if (links.get(0) != null && !TextUtils.isEmpty(links.get(0).url)) {
                        //判断点击消息的链接
                        final String linkUrl = links.get(0).url;
                        AppMessage appMessage = new AppMessage(chatInformation.getMsgBody());
                        // The argument is the article's 1-based position, so the first article
                        // uses "1".
                        String shareMsgBody = (String) appMessage.process("1");
                        ShareMessage shareMessage = ShareMessage.parseArticleXml(shareMsgBody);
                        long fromId = chatInformation.getOppositeUid();
                        int shareType = chatInformation.getMsgType();
                        // If the body yields no ShareMessage, empty XML is passed. The last
                        // argument is always empty here.
                        itemClickHandler.shareChatItem(context, fromId, shareType, linkUrl, shareMessage != null ? shareMessage.toShareXml() : "", "");
                        //图文点击的统计
                        StatEventReportUtil.reportPicTextClick("#" + MessageLogic.getInstance().getStatPrefix() + "#"  + linkUrl);
                        // The single-article case reports position -1, while the first of several
                        // reports 1.
                        BusinessReport.reportPublicAccountMsg(chatInformation, -1);
                    }
                }
            });
        }
        if (links.size() > 1) {
            //判断点击第一条消息
            ((NewsItem) listItem).getFrameLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header frame is wired to the first article whenever there are two or
                    // more.
                    if (links.get(0) != null && !TextUtils.isEmpty(links.get(0).url)) {
                        final String linkUrl = links.get(0).url;
                        AppMessage appMessage = new AppMessage(chatInformation.getMsgBody());
                        String shareMsgBody = (String) appMessage.process("1");
                        ShareMessage shareMessage = ShareMessage.parseArticleXml(shareMsgBody);
                        long fromId = chatInformation.getOppositeUid();
                        int shareType = chatInformation.getMsgType();
                        itemClickHandler.shareChatItem(context, fromId, shareType, linkUrl, shareMessage != null ? shareMessage.toShareXml() : "", "");
                        //图文点击的统计
                        StatEventReportUtil.reportPicTextClick("#"  + MessageLogic.getInstance().getStatPrefix() + "#" +linkUrl);
                        BusinessReport.reportPublicAccountMsg(chatInformation, 1);
                    }
                }
            });

            //判断点击往下的消息
            for (int i = 0; i < links.size() - 1; i++) {
                // linkIndex is a final copy of i so the anonymous listener can capture it.
                final int linkIndex = i;
                itemLayouts[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (links.get(linkIndex + 1) != null && !TextUtils.isEmpty(links.get(linkIndex + 1).url)) {
                            final String linkUrl = links.get(linkIndex + 1).url;
                            long fromId = chatInformation.getOppositeUid();
                            int shareType = chatInformation.getMsgType();
                            AppMessage appMessage = new AppMessage(chatInformation.getMsgBody());
                            String shareMsgBody = (String) appMessage.process(String.valueOf(linkIndex + 2));
                            ShareMessage shareMessage = ShareMessage.parseArticleXml(shareMsgBody);
                            // Unlike the header, these clicks are not sent to StatEventReportUtil.
                            itemClickHandler.shareChatItem(context, fromId, shareType, linkUrl, shareMessage != null ? shareMessage.toShareXml() : "", "");
                            BusinessReport.reportPublicAccountMsg(chatInformation, linkIndex + 2);
                        }
                    }
                });
            }
        }

    }
}
