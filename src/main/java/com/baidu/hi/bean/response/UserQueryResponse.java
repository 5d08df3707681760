/*
 * Parses the current user's profile from the account element of the XML body and writes it into
 * the logged-in account. Each account element builds a LoginCVBuilder from the attributes that are
 * present, then updateLocalUser copies it onto the now user and saves it through UsersDbUtil.
 * updated becomes true only when that write happens, so callers can tell whether the local user
 * changed. Parse errors are logged and stop the walk.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 用户信息查询应答
 */
public class UserQueryResponse extends BaseResponse {
    /**
     * 当前用户
     */
    private LoginCVBuilder user;

    /**
     * 当前用户是否已更新
     */
    public boolean updated;

    public UserQueryResponse(final BaseResponse resp) {
        super(resp);
        // Set false before parsing, because create may set it true through updateLocalUser.
        updated = false;

        this.xml = resp.getXml();
        setLogId(resp.getLogId());

        if (this.xml != null) {
            create();
        }
    }

    /**
     * 转换xml
     */
    @SuppressWarnings(value = "DuplicateBranchesInSwitch")
    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("account".equals(xpp.getName())) {
                            // A new builder is made for each account element, so values from an
                            // earlier element do not carry over.
                            user = new LoginCVBuilder(new UserAccount());

                            String username = xpp.getAttributeValue(null,
                                    "baiduid");
                            // Each setter runs only when its attribute is present, so absent
                            // attributes leave the builder's defaults.
                            if (username != null) {
                                user.setAccount(username);
                            }

                            String nickname = xpp.getAttributeValue(null,
                                    "nickname");
                            if (nickname != null) {
                                user.setNickname(nickname);
                            }

                            String comment = xpp.getAttributeValue(null,
                                    "personal_comment");
                            if (comment != null) {
                                user.setPersonalComment(comment);
                            }

                            int gender = getIntAttr(xpp, "sex");
                            // A sex value of 0 is treated as not provided, and the setter is
                            // skipped.
                            if (gender != 0) {
                                user.setGender(gender);
                            }

                            // -1 is the fallback for an absent friendly_level, so the setter is
                            // called only when the attribute is sent. The same holds for
                            // tmsg_policy below.
                            int frdLevel = getIntAttrOr(xpp, "friendly_level", -1);
                            if (frdLevel != -1) {
                                user.setFriendlyLevel(frdLevel);
                            }

                            int tmsgPolicy = getIntAttrOr(xpp, "tmsg_policy", -1);
                            if (tmsgPolicy != -1) {
                                user.setTmsgPolicy(tmsgPolicy);
                            }

                            String historyHead = xpp.getAttributeValue("", "head");
                            if (historyHead != null) {
                                // The head value is stored as the head md5 after passing through
                                // CommonUtils.getFriendHeadName.
                                user.setHeadMd5(CommonUtils.getFriendHeadName(historyHead));
                            }

                            // Called inside the loop, so each account element is written to the
                            // local user as soon as it is read.
                            updateLocalUser();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("UserQueryReponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * 更新本地 user
     */
    private void updateLocalUser() {
        UserAccount nowUser = AccountUtil.getInstance().getNowUser();
        // Without a logged-in user or a parsed builder, nothing is written and updated stays
        // false.
        if (nowUser == null || user == null) {
            LogUtil.e("UserQueryReponse", "update now user fail.");
            return;
        }

        // The imid is taken from the logged-in user so the builder refers to that account before
        // copyTo and the database update.
        user.getValue().imid = nowUser.imid;
        user.copyTo(nowUser);
        // Saves from the builder after its values have been copied onto nowUser.
        UsersDbUtil.getInstance().updateUser(user);

        // Set only after the database update call returns.
        updated = true;
    }
}
