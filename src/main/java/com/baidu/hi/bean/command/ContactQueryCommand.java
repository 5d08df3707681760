/*
 * Builds the XML body of a contact:query request: one query element whose attributes name the
 * fields to fetch and the ids to fetch them for. The constructor chosen sets the inputs: a friend
 * list, a friend list plus a level, or group ids with the group flag. All three constructors also
 * add the sender uid header. buildContent dispatches on level to one helper, which adds attributes
 * to the open query element; when CorpLogic reports a current corp, several helpers also attach
 * staff timestamps, the device id and the auth token. Every id list is joined with semicolons and
 * has no trailing semicolon.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的contact:query命令类
 *
 */
public class ContactQueryCommand extends QueryBaseCommand {
    /**
     * 待查询的好友联系人对象集合
     */
    private List<Friend> members;

    /**
     * 批量查询uid
     */
    private List<Long> groupIds;

    /**
     * 是否按群组查询
     */
    private boolean isGroup;

    /**
     * Phone numbers that the default level joins into the phones attribute; a non-empty list also
     * narrows the requested fields to baiduid and name.
     */
    private List<String> phones;

    /**
     * 决定查询哪些字段
     */
    private int level = -1;

    private final boolean pending = false;

    /**
     * contact:query的构造函数
     *
     * @param conversationList 待查询的会话集合
     */
    public ContactQueryCommand(List<Friend> conversationList) {
        // Level stays -1, so buildContent takes the default branch with isGroup false and reads
        // members.
        super("query", "4.0");
        addUidAttribute();
        members = conversationList;
    }

    /**
     * A level from 0 to 7 selects its own helper; any other value falls through to the default
     * helper.
     */
    public ContactQueryCommand(List<Friend> conversationList, int level) {
        super("query", "4.0");
        addUidAttribute();
        members = conversationList;
        this.level = level;
    }

    /**
     * Only group ids are set, and members stays null and level stays -1. With isGroup true, the
     * default helper lists these ids with a 0 timestamp each; with isGroup false, it reads the
     * null members list and sends an empty id attribute.
     */
    public ContactQueryCommand(List<Long> gids, boolean isGroup) {
        super("query", "4.0");
        addUidAttribute();
        this.isGroup = isGroup;
        groupIds = gids;
    }


    /**
     * 增加属性uid，消息的发送者
     */
    private void addUidAttribute() {
        // The uid header carries the current account's imid as decimal text.
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    /**
     * 构造content部分
     *
     * @return String 联系人列表组装成的后台规定的消息
     */
    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // The helpers only add attributes, so they must run after this startTag and before the
            // matching endTag, while the serializer still accepts attributes on the open element.
            serializer.startTag(null, "query");

            // Example: level 3 writes fields "phone;birthday;personal_desc;sex;email;head" plus
            // the joined ids, while the single-argument constructor's level of -1 goes to the
            // default helper.
            switch (level) {
                case 0:
                    contactAttrLevel0(isGroup, serializer);
                    break;
                case 1:
                    contactAttrLevel1(isGroup, serializer);
                    break;
                case 2:
                    contactAttrLevel2(isGroup, serializer);
                    break;
                case 3:
                    contactAttrLevel3(isGroup, serializer);
                    break;
                case 4:
                    contactAttrLevel4(isGroup, serializer);
                    break;
                case 5:
                    contactAttrLevel5(isGroup, serializer);
                    break;
                case 6:
                    contactAttrLevel6(isGroup, serializer);
                    break;
                case 7:
                    contactAttrLevel7(isGroup, serializer);
                    break;
                default:
                    contactAttrLevelDefault(isGroup, serializer);
                    break;
            }

            serializer.endTag(null, "query");
            serializer.endDocument();

        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Any serializer failure is logged, and whatever text was written up to that point is
            // returned.
            LogUtil.e("ContactQueryCommand", "", e);
        }

        final String content = writer.toString();

        IoUtils.closeQuietly(writer);
        return content;
    }

    /**
     * Level 0 asks only for status and client type, and it reads members even when isGroup is
     * true. A null list gives id="", and friends with imIds 11 and 22 give id="11;22".
     */
    private void contactAttrLevel0(boolean isGroup, XmlSerializer serializer) throws IOException {
        //所有联系人不在本接口进行缓存，只为刷新状态
        serializer.attribute(null, "fields", "status;cli_type");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;
        if (members != null) {
            for (Friend friend : members) {
                sTmpIMID.append(friend.imId).append(";");
                nCount++;
            }
            // A count above zero means at least one "x;" was appended, so the last character is
            // the trailing semicolon.
            if (nCount > 0) {
                sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
            }
            String imids = sTmpIMID.toString();
            serializer.attribute(null, "id", imids);
        } else {
            serializer.attribute(null, "id", "");
        }

    }

    /**
     * 查询联系人详细资料
     * @param isGroup      是否群组
     * @param serializer   序列化
     * @throws IOException IO异常
     */
    private void contactAttrLevel1(boolean isGroup, XmlSerializer serializer) throws IOException {

        serializer.attribute(null, "fields",
                "baiduid;status;nickname;head;name;baiduer_info;personal_comment;cli_type;psp_status;friendee_relation;corp_relation");

        //只有联系人才用到staff_timestamp
        StringBuilder sTmpIMID = new StringBuilder();
        // Timestamps are collected in step with the ids, one per id: group ids get 0 and friends
        // get their staffTimestamp.
        StringBuilder sTmpTimestamp = new StringBuilder();
        int nCount = 0;
        if (isGroup) {
            if (groupIds != null) {
                for (Long gid : groupIds) {
                    sTmpIMID.append(gid).append(";");
                    sTmpTimestamp.append(0).append(";");//群组没有变更时间戳
                    nCount++;
                }
            }
        } else {
            if (members != null) {
                for (Friend friend : members) {
                    sTmpIMID.append(friend.imId).append(";");
                    //联系人的staff_timestamp
                    sTmpTimestamp.append(friend.staffTimestamp).append(";");
                    nCount++;
                }
            }
        }
        // 拼接字符串id，如果数量大于0，截取最后一个;
        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        // The timestamp builder grows together with the id builder, so trimming by its own length
        // matches the nCount check. Example: friends (imId 11, timestamp 5) and (imId 22,
        // timestamp 9) give id "11;22" and staff_timestamp "5;9".
        if (sTmpTimestamp.length() > 0)
            sTmpTimestamp.deleteCharAt(sTmpTimestamp.length() - 1);
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);

        // 添加staff_timestamp&bind_device_id&bind_key
        if (CorpLogic.getInstance().hasCurrentCorp()) {
            // Reached only when a current corp exists; without one the request carries only fields
            // and id.
            String strStaffTimestamp = sTmpTimestamp.toString();
            serializer.attribute(null, "staff_timestamp", strStaffTimestamp);
            serializer.attribute(null, "bind_device_id", PreferenceUtil.getDeviceId());
            // A null auth token is sent as an empty bind_key, so the attribute is never left out.
            String bindKey = AccountUtil.getInstance().getAuthToken() == null ? "" : AccountUtil.getInstance().getAuthToken();
            serializer.attribute(null, "bind_key", bindKey);
        }
    }

    /**
     * Level 2 asks for comment, client type and psp status. It uses group ids when isGroup is set
     * and friend imIds otherwise, and it sends no timestamps.
     */
    private void contactAttrLevel2(boolean isGroup, XmlSerializer serializer) throws IOException {
        serializer.attribute(null, "fields",
                "personal_comment;cli_type;psp_status");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;

        if (isGroup) {
            if (groupIds != null) {
                for (Long gid : groupIds) {
                    sTmpIMID.append(gid).append(";");
                    nCount++;
                }
            }
        } else {//联系人
            if (members != null) {
                for (Friend friend : members) {
                    sTmpIMID.append(friend.imId).append(";");
                    nCount++;
                }
            }
        }

        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);


    }

    /**
     * Level 3 builds ids the same way as level 2 but asks for profile fields such as phone,
     * birthday, sex, email and head.
     */
    private void contactAttrLevel3(boolean isGroup, XmlSerializer serializer) throws IOException {
        serializer.attribute(null, "fields", "phone;birthday;personal_desc;sex;email;head");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;

        if (isGroup) {
            if (groupIds != null) {
                for (Long gid : groupIds) {
                    sTmpIMID.append(gid).append(";");
                    nCount++;
                }
            }
        } else {//联系人
            if (members != null) {
                for (Friend friend : members) {
                    sTmpIMID.append(friend.imId).append(";");
                    nCount++;
                }
            }
        }

        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);

    }

    /**
     * Level 4 names fields only when a current corp exists, so without one the element carries
     * just id. With a corp it adds the same staff timestamp, device id and bind key attributes as
     * level 1.
     */
    private void contactAttrLevel4(boolean isGroup, XmlSerializer serializer) throws IOException {
        if (CorpLogic.getInstance().hasCurrentCorp()) {
            serializer.attribute(null, "fields", "baiduid;staff_detail");
        }

        StringBuilder sTmpIMID = new StringBuilder();
        StringBuilder sTmpTimestamp = new StringBuilder();
        int nCount = 0;
        if (isGroup) {
            if (groupIds != null) {
                for (Long gid : groupIds) {
                    sTmpIMID.append(gid).append(";");
                    sTmpTimestamp.append(0).append(";");//群组没有变更时间戳
                    nCount++;
                }
            }
        } else {
            if (members != null) {
                for (Friend friend : members) {
                    sTmpIMID.append(friend.imId).append(";");
                    sTmpTimestamp.append(friend.staffTimestamp).append(";");
                    nCount++;
                }
            }
        }

        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        if (sTmpTimestamp.length() > 0)
            sTmpTimestamp.deleteCharAt(sTmpTimestamp.length() - 1);
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);

        // 添加staff_timestamp&bind_device_id&bind_key
        if (CorpLogic.getInstance().hasCurrentCorp()) {
            String strStaffTimestamp = sTmpTimestamp.toString();
            serializer.attribute(null, "staff_timestamp", strStaffTimestamp);
            serializer.attribute(null, "bind_device_id", PreferenceUtil.getDeviceId());
            String bindKey = AccountUtil.getInstance().getAuthToken() == null ? ""
                    : AccountUtil.getInstance().getAuthToken();
            serializer.attribute(null, "bind_key", bindKey);
        }
    }

    /**
     * Level 5 identifies friends by baiduId instead of imId and writes them to the baiduid
     * attribute with is_uname="true". It ignores groupIds and isGroup; baiduIds "a" and "b" give
     * baiduid="a;b".
     */
    private void contactAttrLevel5(boolean isGroup, XmlSerializer serializer) throws IOException {
        serializer.attribute(null, "fields",
                "nickname;personal_comment;phone;head;info_open_level;friendly_level");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;
        if (members != null) {
            for (Friend friend : members) {
                sTmpIMID.append(friend.baiduId).append(";");
                nCount++;
            }
        }
        // 拼接字符串id，如果数量大于0，截取最后一个;
        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        String sIds = sTmpIMID.toString();
        serializer.attribute(null, "baiduid", sIds);
        serializer.attribute(null, "is_uname", "true");
    }

    /**
     * Level 6 asks for baiduid, baiduer_info and corp_relation for friend imIds only, and a null
     * members list gives id="".
     */
    private void contactAttrLevel6(boolean isGroup, XmlSerializer serializer) throws IOException {
        serializer.attribute(null, "fields", "baiduid;baiduer_info;corp_relation");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;
        if (members != null) {
            for (Friend friend : members) {
                sTmpIMID.append(friend.imId).append(";");
                nCount++;
            }
        }
        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);
    }

    /**
     * Level 7 asks for relation and presence fields for friend imIds only, again with an empty id
     * when members is null.
     */
    private void contactAttrLevel7(boolean isGroup, XmlSerializer serializer) throws IOException {
        serializer.attribute(null, "fields", "baiduid;friendee_relation;status;psp_status;cli_type;corp_relation");

        StringBuilder sTmpIMID = new StringBuilder();
        int nCount = 0;
        if (members != null) {
            for (Friend friend : members) {
                sTmpIMID.append(friend.imId).append(";");
                nCount++;
            }
        }
        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);
    }



    /**
     * A non-empty phones list narrows the fields to baiduid and name. Otherwise the full profile
     * list is requested, ending in baiduer_info and corp_relation when a corp exists and in
     * friendee_relation when none does.
     */
    protected void contactAttrLevelDefault(boolean isGroup, XmlSerializer serializer) throws IOException {
        if (phones != null && phones.size() > 0) {
            serializer.attribute(null, "fields", "baiduid;name");
        } else {
            if (CorpLogic.getInstance().hasCurrentCorp()) {
                serializer.attribute(null, "fields",
                        "baiduid;status;personal_comment;nickname;phone;head;name;birthday;personal_desc;sex;cli_type;email;psp_status;baiduer_info;corp_relation");
            } else {
                serializer.attribute(null, "fields",
                        "baiduid;status;personal_comment;nickname;phone;head;name;birthday;personal_desc;sex;cli_type;email;psp_status;friendee_relation");
            }
        }

        StringBuilder sTmpIMID = new StringBuilder();
        StringBuilder sTmpTimestamp = new StringBuilder();
        int nCount = 0;

        if (isGroup) {
            if (groupIds != null) {
                for (Long gid : groupIds) {
                    sTmpIMID.append(gid).append(";");
                    sTmpTimestamp.append(0).append(";");// current no json field
                    nCount++;
                }
            }
        } else {// 联系人
            if (members != null) {
                for (Friend friend : members) {
                    sTmpIMID.append(friend.imId).append(";");
                    sTmpTimestamp.append(friend.staffTimestamp).append(";");
                    nCount++;
                }
            }
        }

        if (nCount > 0) {
            sTmpIMID.deleteCharAt(sTmpIMID.length() - 1);
        }
        if (sTmpTimestamp.length() > 0)
            sTmpTimestamp.deleteCharAt(sTmpTimestamp.length() - 1);
        String imids = sTmpIMID.toString();
        serializer.attribute(null, "id", imids);

         // The phones attribute is written even with no phones, as an empty string, and is_phone
         // is always "false".
         StringBuilder sb  = new StringBuilder();
         if (phones !=null && phones.size()>0) {
             for (String phone : phones) {
                 sb.append(phone).append(";");
             }
         }
         if (sb.length()>0) {
             sb.deleteCharAt(sb.length()-1);
         }
         serializer.attribute(null,"phones", sb.toString());
         serializer.attribute(null, "is_phone", "false");
        // 添加staff_timestamp&bind_device_id&bind_key
        if (CorpLogic.getInstance().hasCurrentCorp()) {
            // Same corp-only block as level 1, sending the trimmed staff timestamps.
            String strStaffTimestamp = sTmpTimestamp.toString();
            serializer.attribute(null, "staff_timestamp", strStaffTimestamp);
            serializer.attribute(null, "bind_device_id", PreferenceUtil.getDeviceId());
            String bindKey = AccountUtil.getInstance().getAuthToken() == null ? ""
                    : AccountUtil.getInstance().getAuthToken();
            serializer.attribute(null, "bind_key", bindKey);
        }

    }

    /**
     * 获取本命令的名称
     *
     * @return String 命令名称
     */
    public static String getCommandName() {
        // Unlike the contact_delete name, this one is a fixed literal and is not built from
        // BaseCommand.
        return "contact:query";
    }

}
