/*
 * Builds the friend team list from a server XML reply. The constructor copies the XML body and log
 * id from the wrapped response and, only when the body is non-null, creates an empty list and runs
 * create(). create() walks the XML with a pull parser and turns each team element into a TeamInfo.
 * A null body leaves teamList null, and a parse or read error is logged while the teams read so
 * far are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.TeamInfo;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.kx.util.UtilPinyin;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 取得好友分组列表.
 */
public class FriendGetTeamResponse extends BaseResponse {
    /**
     * Null when the reply had no XML body; otherwise holds one TeamInfo per team element, in
     * document order.
     */
    public List<TeamInfo> teamList;

    @Override
    public String toString() {
        return "FriendGetTeamResponse [teamList=" + (teamList == null ? null : teamList.toString()) + "]";
    }

    public FriendGetTeamResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        this.setLogId(resp.getLogId());
        // The list must exist before create() runs, because create() appends to it.
        if (xml != null) {
            teamList = new ArrayList<>();
            create();
        }
    }

    private void create() {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The tid, online and total attributes go through getIntAttr; name is read
                        // raw and may be null.
                        if ("team".equals(xmlPullParser.getName())) {
                            TeamInfo tempTeamInfo = new TeamInfo();
                            tempTeamInfo.teamId = getIntAttr(xmlPullParser, "tid");
                            tempTeamInfo.teamName = xmlPullParser.getAttributeValue(null, "name");
                            tempTeamInfo.memberCount = getIntAttr(xmlPullParser, "online");
                            tempTeamInfo.totalCount = getIntAttr(xmlPullParser, "total");
                            // Example: a name starting with 'A' or '7' gives adminCount 0, while
                            // one starting with a non-ASCII letter gives 1, and either way the
                            // pinyin form goes to displayName. A blank or missing name is replaced
                            // by the default_team_name string resource, and displayName is left
                            // unset.
                            if (StringUtil.isNotBlank(tempTeamInfo.teamName)) {
                                if (CommonUtils.isAsciiAlnum(tempTeamInfo.teamName.charAt(0))) {
                                    tempTeamInfo.adminCount = 0;
                                } else {
                                    tempTeamInfo.adminCount = 1;
                                }
                                tempTeamInfo.displayName = UtilPinyin.toPinyin(tempTeamInfo.teamName);
                            } else {
                                tempTeamInfo.teamName = HiApplication.context.getResources().getString(R.string.default_team_name);
                            }
                            teamList.add(tempTeamInfo);
                        }
                        break;
                    default:
                        break;
                }
                // The parser advances at the end of every pass, including START_DOCUMENT, so the
                // loop keeps moving until END_DOCUMENT.
                eventType = xmlPullParser.next();
            }

        } catch (XmlPullParserException | IOException e) {
            // Errors are logged and swallowed, so teamList may hold only the teams parsed before
            // the failure.
            LogUtil.e("FriendGetTeamResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

    }
}
