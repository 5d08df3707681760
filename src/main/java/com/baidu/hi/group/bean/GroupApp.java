/*
 * Holds one group application's display data, entry URLs, status, ordering, unread tracking and a
 * list of nested Extension records, each of which may carry an ExtensionArgs with its action,
 * order and supported message types. The extension list is set directly or parsed from a JSON
 * array string with fastjson, and parsing stamps every entry with this app's gid and agent_id, so
 * both should be set before setExtensionString is called. getExtensionString turns the list back
 * into JSON. Lookup methods filter the list by extension point, ignoring case, and optionally by
 * message type or by the order held in each entry's args. Equality and hashing depend only on gid
 * and agent_id.
 */
package com.baidu.hi.group.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.BaseEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 群应用实体
 */
public class GroupApp extends BaseEntity {

    private static final String TAG = GroupApp.class.getSimpleName();

    private int unreadCount; //未读数
    private long lastUpdate; //最新更新时间
    private long lastRead; //最新读取时间
    private long groupContactLastRead;
    /**
     * Kept apart from unreadCount, and toString prints neither group-contact field.
     */
    private int groupContactUnreadCount; // 群联系人未读消息数

    /**
     * 群应用对应的agent_id
     */
    private int agent_id;

    /**
     * Separate from agent_id: equals, hashCode and the gid/agent_id stamping of extensions all
     * ignore it.
     */
    private int app_agent_id;

    /**
     * 群应用显示的名字(展示用)
     */
    private String name;

    /**
     * 应用对应的logourl
     */
    private String logo;

    /**
     * 群应用的状态
     */
    private int status;

    /**
     * 表明这个群应用机器人的IMID
     */
    private long robot_imid;

    /**
     * 应用的描述信息
     */
    private String description;

    /**
     * 群首页的URL
     */
    private String group_frame_url;

    private String group_frame_url_param;
    /**
     * 管理群应用的入口URL
     */
    private String mgr_url;

    /**
     * 管理入口URL的参数
     */
    private String mgr_url_param;

    /**
     * 群应用最近更新的时间戳
     */
    private long group_app_lm;

    /**
     * 群应用的默认入口
     */
    private int default_entry;

    //群应用的域
    private String domain = "";

    /**
     * 群应用的排序
     */
    private int group_app_order;
    /**
     * May be null; the lookup methods and getExtensionString treat null and an empty list the same
     * way.
     */
    private List<Extension> extension;
    /**
     * 群应用当前的操作权限/状态
     */
    private int ops;

    /**
     * 群应用相关的群ID
     */
    private long gid;

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getGroupContactLastRead() {
        return groupContactLastRead;
    }

    public void setGroupContactLastRead(long groupContactLastRead) {
        this.groupContactLastRead = groupContactLastRead;
    }

    public int getGroupContactUnreadCount() {
        return groupContactUnreadCount;
    }

    public void setGroupContactUnreadCount(int groupContactUnreadCount) {
        this.groupContactUnreadCount = groupContactUnreadCount;
    }

    public int getGroup_app_order() {
        return group_app_order;
    }

    public void setGroup_app_order(int group_app_order) {
        this.group_app_order = group_app_order;
    }

    public int getOps() {
        return ops;
    }

    public void setOps(int ops) {
        this.ops = ops;
    }

    public List<Extension> getExtension() {
        return extension;
    }

    public void setExtension(List<Extension> extension) {
        this.extension = extension;
    }

    /**
     * 设置扩展字符串
     */
    public void setExtensionString(String extension) {
        // A null or empty string leaves the current list as it is rather than clearing it.
        if (!TextUtils.isEmpty(extension)) {
            // Replaces the whole list with newly parsed entries; any gid or agent_id present in
            // the JSON is overwritten just below.
            this.extension = JSON.parseArray(extension, Extension.class);
            // If parsing yields null, the field becomes null and no entry is stamped.
            if (this.extension != null) {
                // Each entry takes the gid and agent_id this app holds right now, so setting
                // either one later does not reach already parsed extensions.
                for (Extension extension1 : this.extension) {
                    extension1.setGid(gid);
                    extension1.setAgent_id(agent_id);
                }
            }
        }

    }

    /**
     * 获取扩展字符串
     */
    public String getExtensionString() {
        // Null and an empty list both give null rather than "[]"; a non-empty list becomes a JSON
        // array of Extension objects, the shape setExtensionString parses.
        return extension != null && !extension.isEmpty() ? JSON.toJSONString(extension.toArray()) : null;
    }

    /**
     * 获取群应用对应是哪个群的唯一标识
     */
    public long getGid() {
        // One of the two values that make up this app's identity in equals and hashCode.
        return gid;
    }

    /**
     * 设置群ID
     */
    public void setGid(long gid) {
        // Changing gid while the app sits in a hash-based collection changes its hash code, so
        // remove it before and re-add it after.
        this.gid = gid;
    }

    /**
     * 获取群应用的agent_id
     */
    public int getAgent_id() {
        return agent_id;
    }

    /**
     * Same rule as setGid: agent_id feeds hashCode and equals, and it is also copied into
     * extensions parsed after this call.
     */
    public void setAgent_id(int agent_id) {
        this.agent_id = agent_id;
    }

    public int getApp_agent_id() {
        return app_agent_id;
    }

    public void setApp_agent_id(int app_agent_id) {
        this.app_agent_id = app_agent_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取应用的图标url
     */
    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getRobot_imid() {
        return robot_imid;
    }

    public void setRobot_imid(long robot_imid) {
        this.robot_imid = robot_imid;
    }

    /**
     * 获取应用的描述信息
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 获取url地址
     */
    public String getGroup_frame_url() {
        return group_frame_url;
    }

    public void setGroup_frame_url(String group_frame_url) {
        this.group_frame_url = group_frame_url;
    }

    public String getGroup_frame_url_param() {
        return group_frame_url_param;
    }

    public void setGroup_frame_url_param(String group_frame_url_param) {
        this.group_frame_url_param = group_frame_url_param;
    }

    public String getMgr_url() {
        return mgr_url;
    }

    public void setMgr_url(String mgr_url) {
        this.mgr_url = mgr_url;
    }

    public String getMgr_url_param() {
        return mgr_url_param;
    }

    public void setMgr_url_param(String mgr_url_param) {
        this.mgr_url_param = mgr_url_param;
    }

    public long getGroup_app_lm() {
        return group_app_lm;
    }

    public void setGroup_app_lm(long group_app_lm) {
        this.group_app_lm = group_app_lm;
    }

    public int getDefault_entry() {
        return default_entry;
    }

    public void setDefault_entry(int default_entry) {
        this.default_entry = default_entry;
    }

    /**
     * 获取群应用的域
     */
    public String getDomain() {
        // Starts as an empty string rather than null, though setDomain may store null.
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * 根据扩展点和消息类型获取扩展列表
     */
    public List<Extension> getExtentions(String extPoint, String msgType) {
        List<Extension> extensionList = null;
        // Returns null, not an empty list, when either argument is null or empty.
        if (TextUtils.isEmpty(extPoint) || TextUtils.isEmpty(msgType)) {
            return null;
        }
        // With no extensions the result is also null; otherwise it is a new list that may be empty
        // when nothing matches.
        if (this.extension != null && !this.extension.isEmpty()) {
            extensionList = new ArrayList<>();
            for (Extension extension : this.extension) {
                // Both tests ignore case and entries without args never match. Example: entries
                // ("dialog_msg", types TEXT) and ("DIALOG_MSG", types IMAGE) queried with
                // ("dialog_msg", "text") return only the first.
                if (extPoint.equalsIgnoreCase(extension.getExt_point())
                && extension.isSupportedMsgType(msgType)) {
                    extensionList.add(extension);
                }
            }
        }
        return extensionList;
    }

    /**
     * 根据扩展点和顺序获取具体的扩展
     */
    public Extension getExtention(String extPoint, int order) {
        // An empty point gives null before the list is looked at.
        if (TextUtils.isEmpty(extPoint)) {
            return null;
        }
        if (this.extension != null && !this.extension.isEmpty()) {
            List<Extension> extensionList = new ArrayList<>();
            for (Extension extension : this.extension) {
                if (extPoint.equalsIgnoreCase(extension.getExt_point())) {
                    // Entries without args are skipped; the order must be equal exactly, and when
                    // several entries share that order the earliest in the list is returned, else
                    // null.
                    if (extension.getExt_args() != null && extension.getExt_args().getOrder() == order) {
                        return extension;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same null rules as the two-argument overload but without a message-type filter: null for an
     * empty point or no extensions, otherwise a new list that may be empty.
     */
    public List<Extension> getExtentions(String extPoint) {
        List<Extension> extensionList = null;
        if (TextUtils.isEmpty(extPoint)){
            return null;
        }
        if (this.extension != null && !this.extension.isEmpty()) {
            extensionList = new ArrayList<>();
            for (Extension extension : this.extension) {
                if (extPoint.equalsIgnoreCase(extension.getExt_point())) {
                    extensionList.add(extension);
                }
            }
        }
        return extensionList;

    }


    /**
     * One extension entry parsed from the app's extension JSON; its gid and agent_id come from the
     * owning GroupApp when parsed through setExtensionString.
     */
    public static class Extension extends BaseEntity {

        /**
         * Message types passed to the lookup methods are compared with msg_type_support ignoring
         * case.
         */
        public final static String MSG_TYPE_TEXT = "TEXT";
        public final static String MSG_TYPE_IMAGE = "IMAGE";

        public static String SCOPE_PL = "PL";
        public static String SCOPE_FH = "FH";
        public static String SCOPE_PA = "PA";
        public static String SCOPE_GP = "GP";
        public static String SCOPE_TP = "TP";

        public static String EXT_POINT_DIALOG_PANEL = "dialog_panel"; // 工具栏
        public final static String EXT_POINT_DIALOG_MSG = "dialog_msg"; // 气泡

        public static String MSG_TYPE_FILE = "FILE"; // 文件
        public static String MSG_TYPE_VOICE = "VOICE"; // 语音气泡
        public static String MSG_TYPE_AT = "AT"; // AT气泡
        public static String MSG_TYPE_REPLY = "REPLY"; // 回复气泡
        public static String MSG_TYPE_REF = "REF"; // 引用气泡
        private long gid;
        private int ext_func; // 扩展能力


        private int agent_id;
        private String ext_point; // 扩展点
        private String ext_id;
        private ExtensionArgs ext_args;

        /**
         * Package-private so GroupApp's lookup methods can match on the extension point.
         */
        String getExt_point() {
            return ext_point;
        }

        public void setExt_point(String ext_point) {
            this.ext_point = ext_point;
        }

        public String getExt_id() {
            return ext_id;
        }

        public void setExt_id(String ext_id) {
            this.ext_id = ext_id;
        }

        public long getGid() {
            return gid;
        }

        public void setGid(long gid) {
            this.gid = gid;
        }

        public int getAgent_id() {
            return agent_id;
        }

        public void setAgent_id(int agent_id) {
            this.agent_id = agent_id;
        }

        /**
         * False when args are missing or msgType is null; the null check matters because
         * ExtensionArgs.isSupportedMsgType calls equalsIgnoreCase on msgType.
         */
        boolean isSupportedMsgType(String msgType) {
            return ext_args != null && msgType != null &&  ext_args.isSupportedMsgType(msgType);
        }

        public int getExt_func() {
            return ext_func;
        }

        public void setExt_func(int ext_func) {
            this.ext_func = ext_func;
        }

        public ExtensionArgs getExt_args() {
            return ext_args;
        }

        public void setExt_args(ExtensionArgs ext_args) {
            this.ext_args = ext_args;
        }

        /**
         * Settings for one extension: order is what getExtention matches on and msg_type_support
         * is what the message-type filter reads; the remaining fields are only stored and
         * returned.
         */
        public static class ExtensionArgs extends BaseEntity {
            private String action_url;
            private String open_type;
            private String icon;
            /**
             * Matched by exact equality in getExtention and stays 0 unless set.
             */
            private int order;
            private String name;
            private String i18n_name;

            private String desc;
            /**
             * Null or empty means no message type is supported, not that every type is.
             */
            private String[] msg_type_support;
            private String msg_multi_select;
            private List<String> scope;

            public String getAction_url() {
                return action_url;
            }

            public void setAction_url(String action_url) {
                this.action_url = action_url;
            }

            public String getOpen_type() {
                return open_type;
            }

            public void setOpen_type(String open_type) {
                this.open_type = open_type;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public int getOrder() {
                return order;
            }

            public void setOrder(int order) {
                this.order = order;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getI18n_name() {
                return i18n_name;
            }

            public void setI18n_name(String i18n_name) {
                this.i18n_name = i18n_name;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }

            public String[] getMsg_type_support() {
                return msg_type_support;
            }

            public void setMsg_type_support(String[] msg_type_support) {
                this.msg_type_support = msg_type_support;
            }

            public String getMsg_multi_select() {
                return msg_multi_select;
            }

            public void setMsg_multi_select(String msg_multi_select) {
                this.msg_multi_select = msg_multi_select;
            }

            public List<String> getScope() {
                return scope;
            }

            public void setScope(List<String> scope) {
                this.scope = scope;
            }

            boolean isSupportedMsgType(String msgType) {

                // An absent or empty support list rejects every type.
                if (msg_type_support == null || msg_type_support.length == 0) {
                    return false;
                } else {
                    for (String str : msg_type_support) {
                        // msgType must not be null, while a null entry in the array simply fails
                        // to match. Example: with {"text", "IMAGE"}, "TEXT" matches the first
                        // entry and returns true.
                        if (msgType.equalsIgnoreCase(str)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GroupApp) {
            GroupApp groupApp = (GroupApp) obj;
            // Two apps are equal when gid and agent_id match, whatever their names, status or
            // extensions.
            return groupApp.getGid() == this.getGid() && groupApp.getAgent_id() == this.getAgent_id();
        } else {
            // Any object that is not a GroupApp falls back to BaseEntity's equality.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit gid into 32 bits as Long.hashCode does, then adds agent_id, which keeps
        // it consistent with equals. Example: gid 5 and agent_id 2 give 31 * 5 + 2 = 157.
        return 31 * (int) (gid ^ (gid >>> 32)) + agent_id;
    }

    @Override
    public String toString() {
        // Serializes the extension list through getExtensionString on each call; the group-contact
        // counters, domain and default_entry are not printed.
        return "GroupApp{" +
                "agent_id=" + agent_id +
                ", app_agent_id=" + app_agent_id +
                ", robot_imid=" + robot_imid +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", status=" + status +
                ", ops=" + ops +
                ", gid=" + gid +
                ", extention='" + getExtensionString() + '\'' +
                ", description='" + description + '\'' +
                ", group_frame_url='" + group_frame_url + '\'' +
                ", group_frame_url_param='" + group_frame_url_param + '\'' +
                ", mgr_url='" + mgr_url + '\'' +
                ", mgr_url_param='" + mgr_url_param + '\'' +
                ", group_app_lm='" + group_app_lm + '\'' +
                ", group_app_order='" + group_app_order + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", lastRead=" + lastRead +
                ", unreadCount=" + unreadCount +
                '}';
    }
}
