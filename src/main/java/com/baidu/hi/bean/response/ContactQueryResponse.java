/*
 * Builds Friend objects from a contact-query reply, with which attributes it reads chosen by the
 * kind of request that produced the reply. The constructor reads the "bind" flag and the XML, then
 * create() looks up the request type that ContactLogic registered under this response's seq.
 * create() then walks the XML: each "contact" opening tag is read by parseContact through a
 * FriendBuilder. A "staff_detail" tag attaches to the Friend currently being built. The closing
 * "contact" tag appends that Friend to both lists.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.StaffDetail;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactQueryResponse extends BaseResponse {

    /**
     * Filled in closing-tag order; the same Friend instances also go into contactSnapshots.
     */
    public List<Friend> contacts;
    public List<Friend> contactSnapshots;
    /**
     * True only for a "bind" value of "1" or "true". It controls whether readStaffTimestamp reads
     * staff_timestamp.
     */
    boolean bind = false;

    public ContactQueryResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        setLogId(response.getLogId());
        String bindValue = response.getString("bind");
        if("1".equals(bindValue) || "true".equals(bindValue))
            bind = true;
        else
            bind = false;

        if (xml != null) {
            create();
        }
    }

    private void create() {
        contacts = new ArrayList<>();
        contactSnapshots = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        StringReader xmlReader = new StringReader(xml);

        // -1 when no type was registered for seq, which sends parseContact to its default branch
        // that reads every attribute.
        int requestType = ContactLogic.getInstance().requestTypes.containsKey(seq)
                ? ContactLogic.getInstance().requestTypes.get(seq) : -1;
        try {
            parser.setInput(xmlReader);
            int eventType = parser.getEventType();
            // Holds the most recent contact until the next "contact" tag replaces it, so a later
            // "staff_detail" attaches to it.
            Friend friend = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("contact".equals(parser.getName())) {
                            friend = parseContact(parser, requestType);
                        } else if ("staff_detail".equals(parser.getName())) {
                            // A "staff_detail" that appears before any "contact" is ignored.
                            if (friend != null) {
                                friend.staffDetail = StaffDetail.parseStaff(parser);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("contact".equals(parser.getName())) {
                            if (friend != null) {
                                // The same object goes into both lists, so a change through one
                                // list shows in the other.
                                contacts.add(friend);
                                contactSnapshots.add(friend);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("ContactQueryResponse", "", e);
        } finally {
            IoUtils.closeQuietly(xmlReader);
        }
    }

    private Friend parseContact(XmlPullParser parser, int requestType) {
        final FriendBuilder builder = new FriendBuilder(parser);
        // imid must be read first because readStatus and readHead compare friend.imId with the
        // signed-in account's imid.
        builder.readImId();
        // which attributes are read depends on the type of the request that was sent
        switch (requestType) {
            case 0:
                builder.readStatus().readCliType();
                break;
            case 1:
                builder.readBaiduId().readStatus().readNickname().readHead().readName().readBaiduerInfo().readPersonalComment().readCliType().readPspStatus().readFriendeeRelation().readCorpRelation();
                break;
            case 2:
                builder.readPersonalComment().readCliType().readPspStatus();
                break;
            case 3:
                builder.readBirthday().readPersonalDesc().readSex().readHead();
                break;
            case 5:
                builder.readNickname().readPersonalComment().readHead();
                break;
            case 7:
                builder.readBaiduId().readFriendeeRelation().readStatus().readPspStatus().readCliType().readCorpRelation();
                break;
            case 8:
                builder.readBaiduId().readStatus().readPersonalComment().readNickname().readHead().readName().readBirthday().readPersonalDesc().readSex().readCliType().readPspStatus();
                builder.readBaiduerInfo();
                builder.readFriendeeRelation();
                break;
            case 9:
                builder.readBaiduId().readStatus().readPersonalComment().readNickname().readHead().readName().readBirthday().readPersonalDesc().readSex().readCliType().readPspStatus().readBaiduerInfo().readFriendeeRelation();
                break;
            case 10:
                builder.readBaiduId().readName();
                break;
            case 11:
                builder.readBaiduId().readStatus().readPersonalComment().readNickname().readHead().readName().readBirthday().readPersonalDesc().readSex().readCliType().readPspStatus().readBaiduerInfo().readFriendeeRelation();
                break;
            default:
                builder.readBaiduId().readStatus().readPersonalComment().readNickname().readHead().readName().readBirthday().readPersonalDesc().readSex().readCliType().readPspStatus().readBaiduerInfo().readFriendeeRelation().readCorpRelation();
                break;
        }
        // These three run for every request type. staff_timestamp is read only when bind is set.
        builder.readStaffTimestamp().readTimestamp().readReqPhone();

        return builder.getFriend();
    }

    /**
     * Writes parsed attributes into one Friend and returns itself, so reads can be chained. Read
     * order matters only where a method looks at friend fields set by an earlier read.
     */
    private class FriendBuilder {
        final Friend friend;
        private final XmlPullParser parser;

        FriendBuilder(XmlPullParser parser) {
            this.parser = parser;
            friend = new Friend();
        }

        FriendBuilder readImId() {
            friend.imId = getLongAttr(parser, "imid");
            return this;
        }

        FriendBuilder readStatus() {
            String status = parser.getAttributeValue(null, "status");
            if (StringUtil.isNotBlank(status)) {
                // Only the part before the first ';' is parsed, so "3;busy" gives 3. A non-numeric
                // part throws NumberFormatException, which the catch in create does not handle, so
                // it leaves the constructor. A blank status gives 1.
                friend.status = Integer.valueOf(status.split(";")[0]);
            } else {
                friend.status = 1;
            }

            // For the signed-in user, the locally held userStatus replaces whatever the XML said.
            if (AccountUtil.getInstance().getNowUser() != null && friend.imId == AccountUtil.getInstance().getImid()) {
                friend.status = AccountUtil.getInstance().getNowUser().userStatus;
            }

            // Both attributes default to -1 when absent or unparsable, so this override applies
            // only when both are present.
            if(getIntAttrOr(parser, "psp_status", -1)==1 && getIntAttrOr(parser, "cli_type", -1)==0){
                //对现拆机状态的就认为上线
                friend.status = 1;
            }
            return this;
        }

        FriendBuilder readCliType() {
            friend.cliType = getIntAttrOr(parser, "cli_type", -1);

            // Turns cli_type 0 into 2 only when psp_status is 1; every other cli_type is stored as
            // read.
            if(getIntAttrOr(parser, "psp_status", -1)==1){
                //对现拆机状态的就认为上线
                if(friend.cliType==0){
                    friend.cliType = 2;
                }
            }

            return this;
        }

        FriendBuilder readPersonalComment() {
            friend.personalComment = parser.getAttributeValue(null, "personal_comment");
            return this;
        }

        FriendBuilder readNickname() {
            friend.nickname = parser.getAttributeValue(null, "nickname");
            return this;
        }

        FriendBuilder readBaiduId() {
            friend.baiduId = parser.getAttributeValue(null, "baiduid");
            return this;
        }

        FriendBuilder readReqPhone() {
            friend.reqPhone = parser.getAttributeValue(null, "req_phone");
            return this;
        }

        FriendBuilder readHead() {
            String headUrl = parser.getAttributeValue(null, "head");
            // For "a;b;png" the result is "a.png", and for "a;b" it is "a.jpg". "a;" splits to one
            // part, ends with ';', and gives "a.jpg". "a.png" is kept. "a" or "a.b.c" gets ".jpg"
            // appended. A blank or missing value is stored unchanged.
            if (StringUtil.isNotBlank(headUrl)) {
                String[] headname = headUrl.split(";");
                if (headname.length == 3) {
                    friend.headName = headname[0] + "." + headname[2];
                } else if (headname.length == 2) {
                    friend.headName = headname[0] + ".jpg";
                } else if (headUrl.endsWith(";")) {
                    friend.headName = headname[0] + ".jpg";
                } else if ((headUrl.split("\\.").length != 2)) {
                    friend.headName = headUrl + ".jpg";
                } else  {
                    friend.headName = headUrl;
                }
            } else {
                friend.headName = headUrl;
            }
            // For the signed-in user, the locally held head always replaces the parsed name.
            if (AccountUtil.getInstance().getNowUser() != null && friend.imId == AccountUtil.getInstance().getImid()) {
                friend.headName = AccountUtil.getInstance().getNowUser().head;
            }
            return this;
        }

        FriendBuilder readName() {
            friend.name = parser.getAttributeValue(null, "name");
            return this;
        }

        FriendBuilder readBirthday() {
            friend.birthday = parser.getAttributeValue(null, "birthday");
            return this;
        }

        FriendBuilder readPersonalDesc() {
            friend.personalDesc = parser.getAttributeValue(null, "personal_desc");
            return this;
        }

        FriendBuilder readSex() {
            friend.gender = getIntAttr(parser, "sex");
            return this;
        }

        /**
         * getIntAttr is used here and for sex, so no explicit fallback is passed, unlike the
         * psp_status and cli_type reads.
         */
        FriendBuilder readTimestamp() {
            friend.timestamp = getIntAttr(parser, "timestamp");
            return this;
        }

        FriendBuilder readStaffTimestamp() {
            if(bind){
                friend.staffTimestamp = getIntAttr(parser, "staff_timestamp");

            }
            return this;
        }

        FriendBuilder readBaiduerInfo() {
            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "baiduer_info"))) {
                // Only bit 0 matters: "5" gives true and "4" gives false. A blank attribute leaves
                // isBaiduer untouched.
                friend.isBaiduer = (getIntAttrOr(parser, "baiduer_info", 0) & 1) == 1;
            }
            return this;
        }

        FriendBuilder readFriendeeRelation() {
            String friendeeStr = parser.getAttributeValue(null, "friendee_relation");
            if (!TextUtils.isEmpty(friendeeStr)) {
                // Integer.parseInt throws on non-numeric text, and this exception is not caught in
                // create. The same holds for corp_relation below.
                friend.setFriendeeRelation(Integer.parseInt(friendeeStr));
            }
            return this;
        }

        FriendBuilder readCorpRelation() {
            String corpRelationStr = parser.getAttributeValue(null, "corp_relation");
            if (!TextUtils.isEmpty(corpRelationStr)) {
                friend.setCorpRelation(Integer.parseInt(corpRelationStr));
            }
            return this;
        }

        FriendBuilder readPspStatus() {
            friend.pspStatus = getIntAttrOr(parser, "psp_status", -1);
            return this;
        }

        Friend getFriend() {
            return friend;
        }
    }
}
