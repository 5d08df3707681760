/*
 * Turns a contact-change notification into either an update of the signed-in user or an update of
 * one contact, and collects the contact's per-device records from its "resource" tags. The
 * constructor copies the raw XML and log id, then create() walks the XML once with a pull parser.
 * A "contact" tag whose imid matches the signed-in account fills a UserAccount through
 * selfTracker. Any other "contact" tag fills a Friend through contactTracker. Each attribute that
 * is present is copied and flagged on its tracker, so later code can tell which fields changed.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.conversation.builder.FriendCVBuilder;
import com.baidu.hi.conversation.builder.LoginCVBuilder;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PeerInfo;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactNotifyResponse extends BaseResponse {

    /**
     * One entry per "resource" tag, in document order; it stays empty when the XML has no such
     * tags or is null.
     */
    public final List<PeerInfo> peerInfos = new ArrayList<>();

    /**
     * Stays -1 unless a non-self contact carries a numeric info_open_level. It is kept on the
     * response rather than on the Friend.
     */
    public int infoOpenLevel = -1;
    /**
     * Created anew for every non-self "contact" tag, so only the last one remains; null if no such
     * tag was parsed.
     */
    public FriendCVBuilder contactTracker;
    /**
     * Set only when a contact's imid equals the signed-in account's imid. Like contactTracker, it
     * is replaced per matching tag.
     */
    public LoginCVBuilder selfTracker;

    public ContactNotifyResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        setLogId(response.getLogId());

        // With no XML nothing is parsed, so both trackers stay null and peerInfos stays empty.
        if (xml != null) {
            create();
        }
    }

    /**
     * Single pass over the pull-parser events. Only START_TAG events for "contact" and "resource"
     * do any work; every other event just advances the parser.
     */
    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader xmlReader = new StringReader(xml);
        try {
            parser.setInput(xmlReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("contact".equals(parser.getName())) {
                            long imId = getLongAttr(parser, "imid");
                            // The self branch builds a fresh UserAccount holding only the imid.
                            // Each attribute below is written to it, and the matching put call
                            // records that the field was supplied.
                            if (imId == AccountUtil.getInstance().getImid()) {
                                LogUtil.d("ContactNotifyResponse", "=============>contact notify xml imid is nowuser!!");
                                UserAccount user = new UserAccount(imId);
                                selfTracker = new LoginCVBuilder(user);

                                if (parser.getAttributeValue(null, "sex") != null) {
                                    // The current user.sex is passed as the fallback, so an
                                    // unparsable value leaves the field at whatever
                                    // UserAccount(imId) set.
                                    user.sex = parseIntOr(parser.getAttributeValue(null, "sex"), user.sex);
                                    selfTracker.putGender();
                                }

                                if (parser.getAttributeValue(null, "friendly_level") != null) {
                                    user.friendlyLevel = parseIntOr(parser.getAttributeValue(null, "friendly_level"), user.friendlyLevel);
                                    selfTracker.putFriendlyLevel();
                                }

                                if (parser.getAttributeValue(null, "personal_comment") != null) {
                                    user.personalComment = String.valueOf(parser.getAttributeValue(null, "personal_comment"));
                                    selfTracker.putPersonalComment();
                                }

                                if (parser.getAttributeValue(null, "birthday") != null) {
                                    user.birthday = String.valueOf(parser.getAttributeValue(null, "birthday"));
                                    selfTracker.putBirthday();
                                }

                                // Unlike the other self attributes, a blank head is skipped
                                // entirely, so neither the field nor its tracker flag is set.
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "head"))) {
                                    user.head = CommonUtils.getFriendHeadName(parser.getAttributeValue(null, "head"));
                                    selfTracker.putHeadMd5();
                                }

                                if (parser.getAttributeValue(null, "nickname") != null) {
                                    user.nickname = String.valueOf(parser.getAttributeValue(null, "nickname"));
                                    selfTracker.putNickname();
                                }

                                if (parser.getAttributeValue(null, "tmsg_policy") != null) {
                                    user.tmsgPolicy = parseIntOr(parser.getAttributeValue(null, "tmsg_policy"), user.tmsgPolicy);
                                    selfTracker.putTmsgPolicy();
                                }
                                LogUtil.d("ContactNotifyResponse", "=============>user is " + user);
                                // This break leaves the switch, so a self contact never reaches
                                // the Friend parsing below and contactTracker is not replaced.
                                break;
                            }

                            Friend friend = new Friend();
                            contactTracker = new FriendCVBuilder(friend);
                            friend.imId = imId;

                            String status = parser.getAttributeValue(null, "status");
                            if (!TextUtils.isEmpty(status)) {
                                // Only the text before the first ';' is parsed, with -1 as the
                                // fallback; for example "3;away" yields 3.
                                friend.status = parseIntOr(status.split(";")[0], -1);
                                contactTracker.putStatus();
                            }

                            // 备注
                            String personalComment = parser.getAttributeValue(null, "personal_comment");
                            if (personalComment != null) {
                                friend.personalComment = personalComment;
                                contactTracker.putPersonalComment();
                            }

                            // 昵称
                            String nickname = parser.getAttributeValue(null, "nickname");
                            if (nickname != null) {
                                friend.nickname = nickname;
                                contactTracker.putNickname();
                            }

                            // 头像名称
                            String headName = parser.getAttributeValue(null, "head");
                            // Normalises the head value into a file name. For "abc;x;png" the
                            // three ';' parts give "abc.png". "abc.png" has two '.' parts and is
                            // kept as it is. "abc" or "a.b.c" gets ".jpg" appended. An empty
                            // string is stored unchanged, but it still sets the head flag.
                            if (headName != null) {
                                if (headName.length() > 0) {
                                    String[] headNames = headName.split(";");
                                    if (headNames.length != 3) {
                                        String[] newheadName = headName.split("\\.");
                                        if (newheadName.length != 2) {
                                            friend.headName = headName + ".jpg";
                                        } else {
                                            friend.headName = headName;
                                        }
                                    } else {
                                        friend.headName = headNames[0] + "." + headNames[2];
                                    }
                                } else {
                                    friend.headName = headName;//为空
                                }

                                contactTracker.putHeadMd5();
                            }
                            // 真实姓名
                            String nameStr = parser.getAttributeValue(null, "name");
                            if (nameStr != null) {
                                friend.name = nameStr;
                                contactTracker.putName();
                            }

                            // 生日
                            String birthday = parser.getAttributeValue(null, "birthday");
                            if (birthday != null) {
                                friend.birthday = birthday;
                                contactTracker.putBirthday();
                            }

                            // 个人说明
                            String personalDesc = parser.getAttributeValue(null, "personal_desc");
                            if (personalDesc != null) {
                                friend.personalDesc = personalDesc;
                                contactTracker.putPersonalDescription();
                            }

                            // 性别
                            String sex = parser.getAttributeValue(null, "sex");
                            if (sex != null) {
                                friend.gender = parseIntOr(sex, 0);
                                contactTracker.putGender();
                            }

                            // 终端类型
                            String cliType = parser.getAttributeValue(null, "cli_type");
                            if (cliType != null) {
                                friend.cliType = parseIntOr(cliType, -1);
                                contactTracker.putTerminalType();
                            }

                            // 时间戳
                            String timstamp = parser.getAttributeValue(null, "timestamp");
                            if (timstamp != null) {
                                friend.timestamp = parseIntOr(timstamp, 0);
                                contactTracker.putTimestamp();
                            }

                            if (parser.getAttributeValue(null, "baiduer_info") != null) {
                                // Only bit 0 counts: "3" gives true (3 & 1 = 1) and "2" gives
                                // false. A missing or unparsable value falls back to 0.
                                friend.isBaiduer = (getIntAttrOr(parser, "baiduer_info", 0) & 1) == 1;
                                contactTracker.putIsBaiduer();
                            }

                            // info_open_level
                            String infoOpenLevel = parser.getAttributeValue(null, "info_open_level");
                            // A non-numeric or missing value leaves the field at its previous
                            // value. The field has no tracker flag.
                            if(StringUtil.isNumeric(infoOpenLevel)){
                                this.infoOpenLevel = Integer.valueOf(infoOpenLevel);
                            }

                            // psp_status
                            String pspStatus = parser.getAttributeValue(null, "psp_status");
                            if(pspStatus != null) {
                                friend.pspStatus = parseIntOr(pspStatus, -1);
                                // This uses passThrough() rather than a dedicated put method for
                                // psp_status.
                                contactTracker.passThrough();
                            }

                            // Runs only after both cli_type and psp_status are read. When cliType
                            // still holds -1, psp_status 1 sets cliType 2 and status 1, and
                            // psp_status 0 sets cliType 2 and status 5. Any other psp_status
                            // leaves both fields alone.
                            if (friend.cliType == -1) {
                                if (friend.pspStatus == 1) {
                                    friend.cliType = 2;
                                    friend.status = 1;
                                    contactTracker.putTerminalType();
                                    contactTracker.putStatus();
                                } else if (friend.pspStatus == 0) {
                                    friend.cliType = 2;
                                    friend.status = 5;
                                    contactTracker.putTerminalType();
                                    contactTracker.putStatus();
                                }
                            }
                        } else if ("resource".equals(parser.getName())) {
                            // A "resource" tag does not depend on a preceding "contact". Each one
                            // becomes its own PeerInfo and is appended to peerInfos.
                            PeerInfo peerinfo = new PeerInfo();

                            peerinfo.platform = getIntAttr(parser, "platform");
                            peerinfo.time = getLongAttr(parser, "time");
                            peerinfo.device = getAttrNonBlank(parser, "device");
                            peerinfo.status = getIntAttr(parser, "status");
                            //若无返回，则通过platform判断相应类型
                            if (peerinfo.device == null || peerinfo.device.isEmpty()) {
                                switch (peerinfo.platform) {
                                    case 1:
                                        peerinfo.device = "Web hi";
                                        break;
                                    case 2:
                                        peerinfo.device = "PC";
                                        break;
                                    case 4:
                                        peerinfo.device = "MAC";
                                        break;
                                    case 8:
                                        peerinfo.device = "Android";
                                        break;
                                    case 16:
                                        peerinfo.device = "IPhone";
                                        break;
                                    default:
                                        break;
                                }
                            }
                            peerinfo.location = getAttrNonBlank(parser, "location");
                            LogUtil.d("ContactNotifyResponse", "MultiPeer::ContactNotifyResponse =============> peerinfo is :" + peerinfo.platform + ";" + peerinfo.time + ";" + peerinfo.device + ";" + peerinfo.status + ";" + peerinfo.location);
                            peerInfos.add(peerinfo);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("ContactNotifyResponse", "", e);
        } finally {
            // Runs on both success and failure, so the reader is always closed.
            IoUtils.closeQuietly(xmlReader);
        }

    }
}
