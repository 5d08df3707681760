/*
 * Builds an AppPushMsg from the XML body of a BaseResponse by walking the body once with a pull
 * parser from the constructor. Each start tag with a known name fills one part of the message:
 * app_msg sets the ids and control values, provider and remind fill sub-objects created on first
 * use, data takes the element text, selector hands the parser to UrlItem, ext_notify appends an
 * action, and menu_status decorates the latest action. A repeated element overwrites the earlier
 * values, except ext_notify, which accumulates. Parse errors are logged, and the fields filled
 * before the error are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.group.app.push.AppPushMsg;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 跳转外部app的消息推送
 */
public class AppMsgPushNotifyResponse extends BaseResponse {

    /**
     * Log tag used only when parsing fails.
     */
    private static final String TAG = AppMsgPushNotifyResponse.class.getSimpleName();

    /**
     * 跳转app 信息
     */
    public final AppPushMsg appMsg;

    /**
     * 构造函数
     *
     * @param resp BaseResponse
     */
    public AppMsgPushNotifyResponse(BaseResponse resp) {
        super(resp);
        // appMsg is created before any parsing, so callers get an empty message rather than null
        // when the body is null or parsing stops early.
        appMsg = new AppPushMsg();
        // create reads this field, so it must be assigned before the call.
        xml = resp.getXml();
        if (xml != null) {
            create();
        }
    }

    /**
     * 解析xml
     */
    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("app_msg".equals(xpp.getName())) {
                            appMsg.msgId = getLongAttr(xpp, "msg_id");
                            appMsg.appId = getLongAttr(xpp, "app_id");
                            appMsg.gid = getLongAttr(xpp, "gid");
                            appMsg.readCtrl = getIntAttr(xpp, "app_read_ctrl");
                            appMsg.lastUpdate = getLongAttr(xpp, "last_update");
                        }

                        // These checks are plain ifs rather than else-ifs, so every check runs on
                        // each start tag; because the names differ, at most one matches.
                        if ("provider".equals(xpp.getName())) {
                            if (appMsg.pushInfo == null) {
                                appMsg.pushInfo = new AppPushMsg.AppPushRemind();
                            }
                            appMsg.pushInfo.text = getAttrNonBlank(xpp, "app_id");
                        }

                        if ("remind".equals(xpp.getName())) {
                            if (appMsg.content == null) {
                                appMsg.content = new AppPushMsg.AppPushContent();
                            }
                            appMsg.content.mTitle = getAttrNonBlank(xpp, "title");
                            appMsg.content.mContent = getAttrNonBlank(xpp, "content");
                        }
                        if ("data".equals(xpp.getName())) {
                            // nextText consumes the element's text and leaves the parser on the
                            // closing data tag, so the next() below moves past the element.
                            appMsg.mData = xpp.nextText();
                        }
                        if ("selector".equals(xpp.getName())) {
                            if (appMsg.content == null) {
                                appMsg.content = new AppPushMsg.AppPushContent();
                            }
                            UrlItem urlItem = new UrlItem();
                            // parseSelector reads from the parser's current position, and the loop
                            // resumes from wherever it leaves the parser.
                            urlItem.parseSelector(xpp);
                            // A later selector replaces an earlier one, so only the last selector
                            // is kept.
                            appMsg.content.message = urlItem;
                        }
                        if ("ext_notify".equals(xpp.getName())) {
                            // The list is created on the first ext_notify, and each ext_notify
                            // adds one action to it.
                            if (appMsg.actions == null) {
                                appMsg.actions = new ArrayList<>();
                            }
                            AppPushMsg.AppPushAction pushAction = new AppPushMsg.AppPushAction();
                            pushAction.extPoint = getAttrNonBlank(xpp, "ext_point");
                            pushAction.extId = getAttrNonBlank(xpp, "ext_id");
                            pushAction.method = getAttrNonBlank(xpp, "method");
                            appMsg.actions.add(pushAction);
                        }

                        if ("menu_status".equals(xpp.getName())) {
                            // menu_status applies to the most recent ext_notify. For example,
                            // ext_notify A, then ext_notify B, then menu_status gives B a menu and
                            // leaves A without one. A menu_status that arrives before any
                            // ext_notify is ignored.
                            if (appMsg.actions != null && !appMsg.actions.isEmpty()) {
                                AppPushMsg.AppPushAction pushAction = appMsg.actions.get(appMsg.actions.size() - 1);
                                pushAction.menu = new AppPushMsg.AppPushAction.AppMenu();
                                pushAction.menu.enabled = getBoolAttr(xpp, "enabled");
                                pushAction.menu.menuEffect = getAttrNonBlank(xpp, "menu_effect");
                                pushAction.menu.menuDesc = getAttrNonBlank(xpp, "menu_desc");
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // The loop advances one event at a time until END_DOCUMENT.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Errors are logged and not rethrown, so a malformed body does not fail construction.
            LogUtil.e(TAG, "", e);
        } finally {
            // Runs whether parsing succeeded or failed.
            IoUtils.closeQuietly(reader);
        }
    }

    @Override
    public String toString() {
        // Prints only the parsed message.
        return "AppMsgPushNotifyResponse{" +
                "mAppPushMsg=" + appMsg +
                '}';
    }
}
