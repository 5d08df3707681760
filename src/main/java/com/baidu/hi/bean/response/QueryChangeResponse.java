/*
 * Wraps a base response that describes changes to a list, reading mode, list type, timestamp and
 * top_change from its values and then pulling the XML body apart. Within change_set, each info
 * element becomes a Friend or Group in changedItems, or, for latest contacts, a pinned-chat entry
 * in topInfos. The semicolon-separated ids in delete_set and unknown_set go to their own lists.
 * Each top_info element that follows top_list becomes a topChats entry that borrows its top time
 * from a matching topInfos entry, so that time only carries over when the matching info element
 * comes earlier in the document. Parse errors are logged and leave whatever was collected before
 * them.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryChangeResponse extends BaseResponse {

    /**
     * Holds Friend objects for a friends list and Group objects for a groups list; no other list
     * type adds anything here.
     */
    private List<Object> changedItems = new ArrayList<>();

    /**
     * Ids from delete_set; pieces that do not parse as longs are logged and left out.
     */
    private List<Long> deleteList = new ArrayList<>();

    private List<Long> unknownList = new ArrayList<>();

    private ModeEnum mode;

    private E_LIST_CHANGE_TYPE listChangeType;

    /**
     * Copied onto every Friend and Group parsed, so it must be set before parseChanges runs.
     */
    private int timestamp;

    private boolean topChange;

    /**
     * One entry per top_info element, always marked as pinned.
     */
    private List<ChatTopInfo> topChats = new ArrayList<>();
    
    /**
     * 采集改变之后最近一次聊天时间戳服务器返回聊天列表
     */
    private final List<ChatTopInfo> topInfos = new ArrayList<>();

    /**
     * The order of steps matters: the list type and timestamp are stored first, because
     * parseChanges chooses the parser from the list type and copies the timestamp onto each item.
     */
    public QueryChangeResponse(final BaseResponse response) {
        super(response);

        this.xml = response.getXml();
        this.setLogId(response.getLogId());
        // Enum.valueOf needs an exact match with "change" or "list" and throws
        // IllegalArgumentException for any other value.
        this.setMode(ModeEnum.valueOf(response.getString("mode")));
        // Gives null for a value that is not a number or is out of range; parseChanges then treats
        // null as the unknown type.
        this.setListChangeType(E_LIST_CHANGE_TYPE.parse(response.getString("list_type")));
        if (this.getListChangeType() == E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getFriend,
                    "received friends from net");
        } else if (this.getListChangeType() == E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_GROUPS) {
            LoginLogger.log(LoginLogger.LogTypeEnum.getGroup,
                    "received groups from net");
        }
        
        
        this.setTimestamp(response.getInt("timestamp"));
        this.setTopChange(response.getBoolean("top_change"));
        
        // A null or empty body skips parsing, so every list stays empty.
        if (xml != null && !xml.isEmpty()) {
        	parseChanges(xml);
        }
    }
    
    /**
     * Builds one topChats entry from a top_info element: its id and type come from chat_id and
     * chat_type, and its top flag is always 1.
     */
    private void parseTopInfo(final XmlPullParser parser) {
    	final ChatTopInfo chatTopInfo = new ChatTopInfo();
    	chatTopInfo.setChatId(getLongAttr(parser, "chat_id"));
    	chatTopInfo.setChatType(getIntAttr(parser, "chat_type"));
    	chatTopInfo.setTop(1);
    	// indexOf relies on ChatTopInfo equality to find an entry already collected from the
    	// latest-contacts info elements; when none matches, the top time is left unset.
    	final int index = topInfos.indexOf(chatTopInfo);
		if(index >= 0){
			chatTopInfo.setTopTime(topInfos.get(index).getTopTime());
		}
		topChats.add(chatTopInfo);
    }
    
    private void parseChanges(final String xml) {
    	
    	// Cleared first, so the entries from this document are the only ones present.
    	topChats.clear();
    	topInfos.clear();
    	
    	 XmlPullParser parser = Xml.newPullParser();
         final StringReader sr = new StringReader(xml);
         boolean inTopList = false;
         boolean inChangeSet = false;
         try {
         	
         	parser.setInput(sr);
         	int eventType = parser.getEventType();
             while (eventType != XmlPullParser.END_DOCUMENT) {
                 switch (eventType) {
                     case XmlPullParser.START_DOCUMENT:
                         break;
                     case XmlPullParser.START_TAG:
                     	// After this start tag, top_info elements are read as pinned chats.
                     	if("top_list".equals(parser.getName())){
                     		inTopList = true;
                     	}else if(inTopList && "top_info".equals(parser.getName())){
                     		parseTopInfo(parser);
                     	}else if ("delete_set".equals(parser.getName())) {
                             // nextText reads the element's text content and moves the parser to
                             // its end tag.
                             final String deleteSet = parser.nextText();
                             if (StringUtil.hasNonBlankText(deleteSet)) {
                                 // For example, "101;abc;102" adds 101 and 102 and logs one error
                                 // for "abc"; a trailing ";" adds no empty piece, because split
                                 // drops trailing empty strings.
                                 for (String deleteStr : deleteSet.split(";")) {
                                     try {
                                         this.getDeleteList().add(Long.parseLong(deleteStr));
                                     } catch (NumberFormatException e) {
                                     	LogUtil.e("QueryChangeResponse", "create deleteList error,\tdeleteSet=" + deleteSet + "\n" + e.getMessage());
                                     }
                                 }
                             }

                         } else if ("unknown_set".equals(parser.getName())) {
                             String unknownSet = parser.nextText();
                             if (StringUtil.hasNonBlankText(unknownSet)) {
                                 for (String unknownStr : unknownSet.split(";")) {

                                     try {
                                         this.getUnknownList().add(Long.parseLong(unknownStr));
                                     } catch (NumberFormatException e) {
                                     	LogUtil.e("QueryChangeResponse", "create unknownList error,\tunknownSet=" + unknownSet + "\n" + e.getMessage());
                                     }
                                 }
                             }
                         }else if ("change_set".equals(parser.getName())) {    
                         	// Info elements only count between this start tag and the matching
                         	// change_set end tag.
                         	inChangeSet = true;
                         }else if(inChangeSet && "info".equals(parser.getName())){
                         	Object obj = null;
                             // A null listChangeType is read as unknown and adds nothing.
                             switch(listChangeType == null ? E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_UNKNOWN : listChangeType) {
                                 case E_LIST_CHANGE_TYPE_FRIENDS:
                                     obj = parseFriend(parser);
                                     break;

                                 case E_LIST_CHANGE_TYPE_GROUPS:
                                     obj = parseGroup(parser);
                                     break;

                                 case E_LIST_CHANGE_TYPE_LATEST_CONTACTS:
                                     // Latest contacts add nothing to changedItems;
                                     // parseLatestContact puts its result into topInfos instead.
                                     parseLatestContact(parser);
                                     break;

                                 // These list types are recognised but their info elements are
                                 // skipped.
                                 case E_LIST_CHANGE_TYPE_UNKNOWN:
                                 case E_LIST_CHANGE_TYPE_TOPICS:
                                 case E_LIST_CHANGE_TYPE_TEAMS:
                                 case E_LIST_CHANGE_TYPE_GROUP_MEMBER:
                                 case E_LIST_CHANGE_TYPE_TOPIC_MEMBER:
                                 default:

                             }
                             if (obj != null) {
                                 this.getChangedItems().add(obj);
                             }
                         }

                         break;

                     case XmlPullParser.END_TAG:
                     	// Reset here, so info elements that come after the change set are ignored.
                     	if("change_set".equals(parser.getName())){
                     		inChangeSet = false;
                     	}
                         break;
                 }
                 eventType = parser.next();
             }
         } catch (XmlPullParserException e) {
             LogUtil.e("QueryChangeResponse", "", e);
         } catch (IOException e) {
             LogUtil.e("QueryChangeResponse", "", e);
         } finally {
         	IoUtils.closeQuietly(sr);
         }
    }
    
    /**
     * @Description: 解析好友列表
     */
    private Friend parseFriend(final XmlPullParser parser)
    {   
        // Maps one info element to a Friend, with the id required and the other numeric attributes
        // optional. Every friend gets friend type 1 and the response timestamp.
        final Friend friend = new Friend();

        try {
            // A missing id makes Long.valueOf throw NumberFormatException, so the method returns
            // null and the caller skips the element.
            friend.imId = Long.valueOf(parser.getAttributeValue(null, "id"));
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedFriendList error,\tfriend.imId=" + parser.getAttributeValue(null, "id") + "\n" + e.getMessage());
            return null;
        }
        try {
            // The default -1 stays when root is absent or not a number; the error is only logged.
            friend.teamId = -1L;
            if (parser.getAttributeValue(null, "root") != null) {
                friend.teamId = Long.valueOf(parser.getAttributeValue(null, "root"));
            }
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedFriendList error,\tfriend.teamId=" + parser.getAttributeValue(null, "root") + "\n" + e.getMessage());
        }
        try {
            // The default -1 stays when validated is absent or not a number.
            friend.validated = -1;
            if (parser.getAttributeValue(null, "validated") != null) {
                friend.validated = Integer.parseInt(parser.getAttributeValue(null, "validated"));
            }
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedFriendList error,\tfriend.validated=" + parser.getAttributeValue(null, "validated") + "\n" + e.getMessage());
        }
        friend.sign = parser.getAttributeValue(null, "sign");
        friend.nickname = parser.getAttributeValue(null, "nickname");
        friend.monicker = parser.getAttributeValue(null, "monicker");
        friend.timestamp = timestamp;
        friend.setFriendType(1);
        return friend;
    }

    /**
     * @Description: 解析群列表
     */
    private Group parseGroup(final XmlPullParser parser)
    {
        // Maps one info element to a Group in the same way as parseFriend: an unreadable id gives
        // null, and the other numbers fall back to defaults.
        final Group group = new Group();

        try {
            group.gid = Long.valueOf(parser.getAttributeValue(null, "id"));
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedGroupList error,\tgroup.gid=" + parser.getAttributeValue(null, "id") + "\n" + e.getMessage());
            return null;
        }
        try {
            // When owner is absent or not a number, ownerId keeps the default Group gives it.
            if (parser.getAttributeValue(null, "owner") != null) {
                group.ownerId = Long.valueOf(parser.getAttributeValue(null, "owner"));
            }
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedGroupList error,\tgroup.ownerId=" + parser.getAttributeValue(null, "owner") + "\n" + e.getMessage());
        }
        try {
            // The default -1 stays when msg_scheme is absent or not a number.
            group.scheme = -1;
            if (parser.getAttributeValue(null, "msg_scheme") != null) {
                group.scheme = Integer.parseInt(parser.getAttributeValue(null, "msg_scheme"));
            }
        } catch (NumberFormatException e) {
        	LogUtil.e("QueryChangeResponse",
                    "create ChangedGroupList error,\tgroup.scheme=" + parser.getAttributeValue(null, "msg_scheme") + "\n" + e.getMessage());
        }
        group.head = parser.getAttributeValue(null, "head");
        group.remark = parser.getAttributeValue(null, "remark");
        group.groupName = parser.getAttributeValue(null, "name");
        group.timestamp = timestamp;

        return group;
    }

    /**
     * 解析最近联系人
     */
    private void parseLatestContact(final XmlPullParser parser) {
        // Only elements with a non-empty is_top attribute are kept, and they are stored in
        // topInfos so that parseTopInfo can borrow their top time later.
        if (!TextUtils.isEmpty(parser.getAttributeValue(null, "is_top"))) {
            final ChatTopInfo chatTopInfo = new ChatTopInfo();
            chatTopInfo.setChatId(getLongAttr(parser, "id"));
            chatTopInfo.setChatType(getIntAttr(parser, "type"));
            chatTopInfo.setTop(getBoolAttr(parser, "is_top") ? 1 : 0);
            // The attribute is multiplied by 1000, so 1600 becomes 1600000.
            chatTopInfo.setTopTime(getLongAttr(parser, "top_timestamp") * 1000);
            chatTopInfo.setName(getAttrNonBlank(parser, "name"));
            topInfos.add(chatTopInfo);
        }
    }

    /**
     * The getters return the live lists rather than copies, so changes made by a caller show up in
     * this response.
     */
    public List<Long> getUnknownList() {
        return unknownList;
    }

    public List<Object> getChangedItems() {
        return changedItems;
    }

    public List<Long> getDeleteList() {
        return deleteList;
    }

    public ModeEnum getMode() {
        return mode;
    }

    private void setMode(final ModeEnum mode) {
        this.mode = mode;
    }

    public E_LIST_CHANGE_TYPE getListChangeType() {
        return listChangeType;
    }

    private void setListChangeType(final E_LIST_CHANGE_TYPE listChangeType) {
        this.listChangeType = listChangeType;
    }

    public int getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(final int timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isTopChange() {
        return topChange;
    }

    private void setTopChange(final boolean topChange) {
        this.topChange = topChange;
    }

    public List<ChatTopInfo> getTopChats() {
        return topChats;
    }

    public List<ChatTopInfo> getTopInfos() {
        return topInfos;
    }

    /**
     * Constant names must match the mode value exactly, including lower case, because the
     * constructor looks them up with valueOf.
     */
    public enum ModeEnum {
        change, list
    }

    /**
     * The string keys "0" to "7" equal the ordinals, and parse depends on that because it indexes
     * values() by position.
     */
    public enum E_LIST_CHANGE_TYPE {
        E_LIST_CHANGE_TYPE_UNKNOWN("0"),   //未知列表
        E_LIST_CHANGE_TYPE_FRIENDS("1"),   //好友列表
        E_LIST_CHANGE_TYPE_GROUPS("2"),   //群列表
        E_LIST_CHANGE_TYPE_TOPICS("3"),   //系统话题列表
        E_LIST_CHANGE_TYPE_TEAMS("4"),   //好友分组信息列表
        E_LIST_CHANGE_TYPE_GROUP_MEMBER("5"),   //群成员列表
        E_LIST_CHANGE_TYPE_TOPIC_MEMBER("6"),   //topic成员列表
        E_LIST_CHANGE_TYPE_LATEST_CONTACTS("7");   //最近联系人列表

        private final String key;

        E_LIST_CHANGE_TYPE(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Indexes values() by position; for example, 2 gives E_LIST_CHANGE_TYPE_GROUPS, while 8 or
         * -1 is caught as out of bounds and gives null.
         */
        static E_LIST_CHANGE_TYPE parse(final int key) {
            E_LIST_CHANGE_TYPE listTypeEnum;
            try {
                listTypeEnum = values()[key];
            } catch (ArrayIndexOutOfBoundsException e) {
            	LogUtil.e("QueryChangeResponse", "ListTypeEnum parse error. key = " + key);
                listTypeEnum = null;
            }
            return listTypeEnum;
        }

        /**
         * Text that is not a number, such as "abc" or a null key, is caught as
         * NumberFormatException and gives null; numeric text goes on to parse(int).
         */
        static E_LIST_CHANGE_TYPE parse(final String key) {
            E_LIST_CHANGE_TYPE listTypeEnum;
            try {
                listTypeEnum = parse(Integer.parseInt(key));
            } catch (NumberFormatException e) {
            	LogUtil.e("QueryChangeResponse", "ListTypeEnum parse error. key = " + key);
                listTypeEnum = null;
            }
            return listTypeEnum;
        }
    }
}
