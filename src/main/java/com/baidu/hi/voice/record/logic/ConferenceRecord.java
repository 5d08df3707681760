/*
 * Holds one call or conference history entry and converts it between server JSON, records built on
 * the device, and comma-joined strings for the database. createFromJsonString parses the JSON with
 * fastjson, then replays the event log in records to decide which members to show, and splits them
 * into IM ids, phone numbers and meeting-room ids. The local factories build records on the device
 * and write a matching event log through the mock helpers. The get*String methods sort the lists
 * and join them into storage keys, and the decode methods split those keys back into lists, so
 * both sides must keep the same comma format.
 */
package com.baidu.hi.voice.record.logic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.conference.ConferenceSession;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.entity.PhoneEntity;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议记录
 */
public class ConferenceRecord extends BaseEntity {
    private static final String TAG = "ConferenceRecord";
    
    /**
     * Values stored in confType: 0 marks a multi-party call and 1 a two-party call. The factories
     * choose between them from voipRoom or from the session state.
     */
    private static final int CONF_TYPE_MULTI = 0;

    private static final int CONF_TYPE_DOUBLE = 1;
    
    public static final int CONF_CLASS_VOIP = 0;
    
    public static final int CONF_CLASS_VIDEO = 1;
    
    /**
     * This confClass marks calls placed through the system dialer, and only
     * createLocalSystemRecord sets it.
     */
    public static final int CONF_CLASS_LOCAL_CALL = -1;

    /**
     * 会议类型：VoIP or 视频会议
     */
    @JSONField(name = "conf_class")
    private int confClass;

    /**
     * 会议ID
     */
    @JSONField(name = "conf_id")
    private String confId;

    /**
     * 会议类型：单/多人会议
     */
    @JSONField(name = "conf_type")
    private int confType;

    /**
     * 创建者ID
     */
    @JSONField(name = "conf_creator")
    private String confCreator;

    /**
     * 所有参会人的ID 列表
     */
    @JSONField(name = "conf_members")
    private List<String> confMembers;

    // 这里没有通过 JSON.parse 转化，供数据库存取使用
    private List<String> phones;
    
    /**
     * Holds the room ids of meeting devices that pass either device check. createFromJsonString
     * fills it and decodeRoomId restores it from the room_ids column.
     */
    private List<String> roomId;
    
    /**
     * 会议开始时间
     */
    @JSONField(name = "conf_begin_time")
    private long beginTime;

    /**
     * 会议结束时间
     */
    @JSONField(name = "conf_end_time")
    private long endTime;

    /**
     * 会议详细记录
     */
    private String records;

    /**
     * 电话接口通话集合
     */
    @JSONField(name = "phone_set")
    private List<PhoneEntity> phoneEntityList;

    /**
     * 特殊成员（会议设备）集合
     */
    @JSONField(name = "special_members")
    private List<MeetingEntity> meetingMembers;


    public int getConfClass() {
        return confClass;
    }

    public void setConfClass(int confClass) {
        this.confClass = confClass;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public int getConfType() {
        return confType;
    }

    public void setConfType(int confType) {
        this.confType = confType;
    }

    public String getConfCreator() {
        return confCreator;
    }

    public void setConfCreator(String confCreator) {
        this.confCreator = confCreator;
    }

    public List<String> getConfMembers() {
        return confMembers;
    }

    public void setConfMembers(List<String> confMembers) {
        this.confMembers = confMembers;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getRecords() {
        return records;
    }

    public void setRecords(String records) {
        this.records = records;
    }

    public List<String> getRoomId() {
        return roomId;
    }

    public void setRoomId(List<String> roomId) {
        this.roomId = roomId;
    }
    
    public List<String> getPhones() {
        return phones;
    }
    
    public void setPhones(List<String> phones) {
        this.phones = phones;
    }

    public List<MeetingEntity> getMeetingMembers() {
        return meetingMembers;
    }

    /**
     * The annotation ties deserialization of the special_members key to this setter.
     */
    @JSONField(name = "special_members")
    public void setMeetingMembers(List<MeetingEntity> meetingMembers) {
        this.meetingMembers = meetingMembers;
    }

    /**
     * phoneEntityList has no getter, so outside deserialization it is read only inside this class.
     */
    @JSONField(name = "phone_set")
    public void setPhoneEntityList(List<PhoneEntity> phoneEntityList) {
        this.phoneEntityList = phoneEntityList;
    }
    
    /**
     * Returns the parsed record even when its event log fails to parse. In that case the
     * JSONException is logged and the member, phone and room lists keep the values parsed from the
     * JSON.
     */
    @Nullable
    static ConferenceRecord createFromJsonString(String jsonString) {
        ConferenceRecord record = JSON.parseObject(jsonString, ConferenceRecord.class);

        try {
            // records must hold a JSON array string. Anything else throws JSONException and skips
            // all of the rebuilding below.
            JSONArray array = new JSONArray(record.getRecords());
            List<String> showList = getShowMembersImid(record, array);

            // 记录是否有被移除的情况
            boolean hasBeenRemoved = false;
            if (showList != record.getConfMembers()) {
                hasBeenRemoved = true;
            }
            
            List<String> confMembers = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            List<String> roomId = new ArrayList<>();

            // list is the record's own meetingMembers list, so a removal from it below also
            // changes the device list kept on the record.
            List<MeetingEntity> list = record.getMeetingMembers();
            List<PhoneEntity> phoneEntityList = record.phoneEntityList;
            // Every device that passes either device check adds its room id, whether or not its
            // imid is among the shown members.
            if(list != null) {
                for(MeetingEntity meeting : list) {
                    if(meeting.isCiscoDevice() || meeting.isHiTvDevice()) {
                        roomId.add(meeting.getRoomIdXp());
                    }
                }
            }

            for (String member : showList) {
                boolean addInConfMember = true;
                if(list != null) {
                    for(MeetingEntity meeting : list) {
                        if(meeting.isHiboxDevice() && meeting.getSceneType() == MeetingEntity.SCENE_TYPE_HIBOX_TRANSFER && meeting.getImid().equals(member)) {
                            addInConfMember = false;
                            // break follows the removal straight away, so the for-each iterator
                            // never advances over the changed list.
                            list.remove(meeting);
                            break;
                        }
                        if(meeting.isHiTvDevice() && meeting.getImid().equals(member)) {
                            addInConfMember = false;
                            break;
                        }
                        // This rule applies only when hasBeenRemoved is false, and it never drops
                        // my own imid.
                        if(!hasBeenRemoved && meeting.getImid().equals(member) && meeting.getSceneType() == MeetingEntity.SCENE_TYPE_KICK_OUT
                                && !meeting.getImid().equals(String.valueOf(AccountUtil.getInstance().getImid()))) {
                            addInConfMember = false;
                            break;
                        }
                    }
                }

                if(addInConfMember) {
                    // member must be a decimal number for Long.parseLong. An id in the phone range
                    // is swapped for its phone number from the event log, and an id with no
                    // phone_set entry ends up in neither list.
                    if (VoiceUtils.isPhoneNumberInRange(Long.parseLong(member))) {
                        String phone = processEvent(array, member);
                        if (!TextUtils.isEmpty(phone)) {
                            phones.add(phone);
                        }
                    } else {
                        confMembers.add(member);
                    }
                }
            }

            // The rebuilt lists replace the parsed ones only when the whole replay finished
            // without a JSONException.
            record.setConfMembers(confMembers);
            record.setPhones(phones);
            record.setRoomId(roomId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        
        return record;
    }

    /**
     * Scans the events from last to first and stops at the latest leave event whose uid matches my
     * imid, ignoring case. If that event has reason 15 and a uidset, the result is a new list of
     * those uids with my imid appended when absent. In every other case it returns the record's
     * confMembers list itself. For example, events [create, leave(uid=me, reason=15,
     * uidset=[a,b])] give [a, b, me]. Every event scanned must carry op and uid, or JSONException
     * is thrown.
     */
    private static List<String> getShowMembersImid(final ConferenceRecord record, final JSONArray array) 
            throws JSONException{
        // 我的IMID
        final String myImid = String.valueOf(AccountUtil.getInstance().getImid());
        List<String> showList;

        // 从最后一个Event往前遍历
        int start = array.length() - 1;
        while (start >= 0) {
            JSONObject obj = array.getJSONObject(start);

            String op = obj.getString("op");
            // A missing reason defaults to Integer.MIN_VALUE, so it can never match 15.
            int reason = obj.optInt("reason", Integer.MIN_VALUE);
            String uid = obj.getString("uid");
            if ("leave".equals(op) &&
                    myImid.equalsIgnoreCase(uid)) {
                // 如果会议终止原因(op) 是我退出（leave），那可能是被踢
                if (reason == 15 && obj.has("uidset")) {
                    // 状态为被踢（15）并且有"uidset"的情况下，"uidset"即为被踢时当前群的成员列表
                    JSONArray membersArray = obj.getJSONArray("uidset");
                    List<String> members = new ArrayList<>();
                    for (int i = 0; i < membersArray.length(); i++) {
                        members.add(membersArray.getString(i));
                    }
                    
                    if (!members.contains(myImid)) {
                        members.add(myImid);
                    }
                    showList = members;
                } else {
                    // 自己退出也显示当前列表
                    showList = record.getConfMembers();
                }
                return showList;
            }
            start--;
        }
        
        showList = record.getConfMembers();
        
        return showList;
    }

    /**
     * Scans the events from first to last, looking only at create and add_member events. Returns
     * the phone_num of the first phone_set entry whose uid equals id, or null when none matches.
     * Every event must carry op, and every phone_set entry needs uid and phone_num, or
     * JSONException is thrown.
     */
    private static String processEvent(final JSONArray array, final String id) throws JSONException{
        int start = 0;
        while (start < array.length()) {
            JSONObject obj = array.getJSONObject(start);

            String op = obj.getString("op");
            
            if (("create".equals(op) ||
                    "add_member".equals(op)) && obj.has("phone_set")) {
                JSONArray phoneArray = obj.getJSONArray("phone_set");
                if(phoneArray != null && phoneArray.length() > 0) {
                    for(int i = 0; i < phoneArray.length(); i++) {
                        JSONObject jsonObject = phoneArray.getJSONObject(i);
                        String uid = jsonObject.getString("uid");
                        if(id.equals(uid)) {
                            return jsonObject.getString("phone_num");
                        }
                    }
                }
            }
            start++;
        }
        return null;
    }

    static ConferenceRecord createLocalVoipRecord(final boolean voipRoom, List<String> memberList,
                                            List<String> phoneList) throws JSONException {
        ConferenceRecord record = new ConferenceRecord();

        // 会议类型
        record.setConfClass(CONF_CLASS_VOIP);

        // id
        String currentTimeString = String.valueOf(System.currentTimeMillis());
        // The id is the millisecond timestamp as text, so two records created in the same
        // millisecond share an id.
        record.setConfId(currentTimeString);

        // 会议人数
        record.setConfType(voipRoom ? CONF_TYPE_MULTI : CONF_TYPE_DOUBLE);

        // 记录创建者
        String creator = String.valueOf(AccountUtil.getInstance().getImid());
        record.setConfCreator(creator);

        // 成员列表
        record.setConfMembers(memberList);

        // 电话成员列表
        record.setPhones(phoneList);
        
        // 会议开始结束时间
        long currentTime = System.currentTimeMillis();
        record.setBeginTime(currentTime);
        record.setEndTime(currentTime);

        // 生成流程
        String record_string = mockFailedRecordEvent(creator, memberList);
        record.setRecords(record_string);

        return record;
    }

    /**
     * 创建系统拨打电话记录
     */
    static ConferenceRecord createLocalSystemRecord(List<String> memberList,
                                            List<String> phoneList) throws JSONException {
        // Reuses the two-party local record and changes only its class.
        ConferenceRecord record = createLocalVoipRecord(false, memberList, phoneList);

        // 会议类型
        record.setConfClass(CONF_CLASS_LOCAL_CALL);

        return record;
    }

    static ConferenceRecord createHasBeenRemovedRecord(List<String> membersList, List<String> phoneList,
                                                       ConferenceSession session, long currentStatusDuration)
            throws JSONException {
        ConferenceRecord record = new ConferenceRecord();

        record.setConfClass(CONF_CLASS_VOIP);

        String uid = String.valueOf(session.getCid());
        record.setConfId(uid);

        // Only the DOUBLE call state maps to two-party, and every other state counts as
        // multi-party.
        int sessionType = session.getState() == ConferenceCall.CallType.DOUBLE ? CONF_TYPE_DOUBLE : CONF_TYPE_MULTI;

        record.setConfType(sessionType);

        String creator = String.valueOf(session.getUid());

        record.setConfCreator(creator);
        record.setConfMembers(membersList);
        record.setPhones(phoneList);

        // 会议开始结束时间
        long currentTime = ServerTimeLogic.getInstance().getServerTime();
        record.setBeginTime(currentTime);
        record.setEndTime(currentTime);

        // status stays Integer.MIN_VALUE when no manage entity has my imid, so the event log then
        // gets no join event.
        int status = Integer.MIN_VALUE;
        ManageEntity entity;
        List<ManageEntity> manageEntities = session.getManageEntities();
        if(manageEntities != null) {
            for(Iterator<ManageEntity> iterator = manageEntities.iterator(); iterator.hasNext();) {
                entity = iterator.next();
                // The first entity whose imid equals mine supplies the status.
                if(entity.getImid() == AccountUtil.getInstance().getImid()) {
                    status = entity.getStatus();
                    break;
                }
            }
        }
        // 将自己加到成员列表里
        String self = String.valueOf(AccountUtil.getInstance().getImid());
        // This runs after setConfMembers on the same list object, so the record's member list
        // gains my imid too.
        if (!membersList.contains(self)) {
            membersList.add(self);
        }

        String record_string = mockHasBeenRemovedRecordEvent(creator, membersList, currentTime, status, currentStatusDuration);
        record.setRecords(record_string);

        return record;
    }

    /**
     * Produces a log with a single event. Its time is read from the clock again, so it can differ
     * slightly from the record's begin time.
     */
    private static String mockFailedRecordEvent(String creator, List<String> memberList) throws JSONException {
        long currentTimeStamp = System.currentTimeMillis();
        JSONArray array = new JSONArray();
        JSONObject createObj = mockCreate(creator, currentTimeStamp, memberList);
        array.put(createObj);

        return array.toString();
    }

    /**
     * Produces a create event, then a join by the creator only when currentStatus is 6 or 4, then
     * my leave with reason 15 carrying the status. Example: startTime 1000, duration 300 and
     * status 4 give create at 1000, join at 1000 and leave at 1300.
     */
    private static String mockHasBeenRemovedRecordEvent(String creator, List<String> memberList, long startTime,
                                                        final int currentStatus, long currentStatusDuration) throws JSONException {
        JSONArray array = new JSONArray();
        String self = String.valueOf(AccountUtil.getInstance().getImid());

        JSONObject createObj = mockCreate(creator, startTime, memberList);
        array.put(createObj);

        if (currentStatus == 6 || currentStatus == 4) {
            JSONObject joinObj = mockJoin(creator, startTime);
            array.put(joinObj);
        }

        // 离开时间为开始时间加上传入的持续时间
        long leaveTimeStamp = startTime + currentStatusDuration;
        JSONObject leave = mockLeave(self, leaveTimeStamp, 15, currentStatus);
        array.put(leave);

        return array.toString();
    }

    /**
     * uidset lists memberList in the given order, and a null memberList throws
     * NullPointerException.
     */
    private static JSONObject mockCreate(String creator, long currentTimeStamp, List<String> memberList)
            throws JSONException {
        // 创建事件
        JSONObject createObj = new JSONObject();
        createObj.put("creator", creator);
        createObj.put("op", "create");
        createObj.put("plat", "android");
        createObj.put("mock", true);
        createObj.put("time", currentTimeStamp);
        createObj.put("uid", creator);
        JSONArray uidset = new JSONArray();
        for (String uid : memberList) {
            uidset.put(uid);
        }
        createObj.put("uidset", uidset);
        return createObj;
    }

    private static JSONObject mockJoin(String creator, long currentTimeStamp)
            throws JSONException {
        // join event
        JSONObject createObj = new JSONObject();
        createObj.put("op", "join");
        createObj.put("mock", true);
        createObj.put("time", currentTimeStamp);
        createObj.put("uid", creator);

        return createObj;
    }

    /**
     * This leave event has no uidset, so when getShowMembersImid replays it, the result falls back
     * to confMembers.
     */
    private static JSONObject mockLeave(String operator, long currentTime, int reason, int status)
            throws JSONException {
        JSONObject mock = new JSONObject();
        mock.put("op", "leave");
        mock.put("reason", reason);
        mock.put("mock", true);
        mock.put("time", currentTime);
        mock.put("uid", operator);
        mock.put("status", status);
        return mock;
    }

    /**
     * Builds a cancel event with reason 1, in the same mock shape as the other events.
     */
    private static JSONObject mockCancel(String operator, long currentTime)
            throws JSONException {
        JSONObject mock = new JSONObject();
        mock.put("op", "cancel");
        mock.put("reason", 1);
        mock.put("mock", true);
        mock.put("time", currentTime);
        mock.put("uid", operator);
        return mock;
    }

    /**
     * Joins the member ids after a numeric sort, so the resulting imid_members key does not depend
     * on member order. For example, ["30","4"] gives "4,30". A null or empty list gives an empty
     * string.
     */
    @Nullable
    public String getImidMemberString() {
        String membersString = "";
        if (confMembers != null && !confMembers.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            List<Long> longMemberList = convertStringToLongIds(confMembers);

            for (int i = 0; i < longMemberList.size(); i++) {
                if (i != 0) {
                    builder.append(",");
                }

                builder.append(String.valueOf(longMemberList.get(i)));
            }
            membersString = builder.toString();
        }

        return membersString;
    }


    /**
     * 生成电话号码字段
     */
    @NonNull
    public String getPhoneMemberString() {
        String phoneMemberString = "";
        if (phones != null && !phones.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            // Sorts phones in place, which reorders the record's own list, so the same set of
            // phones always gives the same key.
            Collections.sort(phones, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return CommonUtils.compare(lhs.compareTo(rhs), 0);
                }
            });

            int size = phones.size();

            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    builder.append(",");
                }

                builder.append(phones.get(i));
            }

            phoneMemberString = builder.toString();
        }

        return phoneMemberString;
    }
    
    @NonNull
    public String getRoomIdString() {
        String roomIdString = "";
        if (roomId != null && !roomId.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            // Sorts roomId in place, the same way as phones, so the room_ids key is independent of
            // the order.
            Collections.sort(roomId, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return CommonUtils.compare(lhs.compareTo(rhs), 0);
                }
            });

            int size = roomId.size();

            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    builder.append(",");
                }

                builder.append(roomId.get(i));
            }

            roomIdString = builder.toString();
        }

        return roomIdString;
    }
    
    /**
     * Sorts numerically rather than as text. Ids that fail to parse are logged and skipped, so
     * they are missing from the key.
     */
    private List<Long> convertStringToLongIds(List<String> idStringList) {
        List<Long> idList = new ArrayList<>();
        for (int i = 0; i < idStringList.size(); i++) {
            String idString = idStringList.get(i);
            try {
                Long id = Long.valueOf(idString);
                idList.add(id);
            } catch (Exception e) {
                LogUtil.e(TAG, "id convert error", e);
            }
        }

        Collections.sort(idList, new Comparator() {
            @Override
            public int compare(Object lhVar, Object rhVar) {
                return compareIds((Long) lhVar, (Long) rhVar);
            }

            public int compareIds(Long lhl,Long rhl) {
                int ret = 0;
                if (lhl.longValue() > rhl.longValue()) {
                    ret = 1;
                } else if (lhl.longValue() < rhl.longValue()) {
                    ret = -1;
                }
                return ret;
            }
        });
        return idList;
    }
    
    /**
     * Reverses getImidMemberString and always leaves a fresh list, which is empty for a null or
     * empty column. The ids stay strings, in stored order.
     */
    void decodeImidMember(String imidMembers) {
        confMembers = new ArrayList<>();
        if (!TextUtils.isEmpty(imidMembers)) {
            String[] idArray = imidMembers.split(",");
            Collections.addAll(confMembers, idArray);
        }
    }

    /**
     * Reverses getPhoneMemberString, with the same rules for an empty or null value.
     */
    void decodePhoneMember(String phoneMembers) {
        phones = new ArrayList<String>();
        if (!TextUtils.isEmpty(phoneMembers)) {
            String[] idArray = phoneMembers.split(",");
            Collections.addAll(phones, idArray);
        }
    }
    
    /**
     * Reverses getRoomIdString, with the same rules for an empty or null value.
     */
    void decodeRoomId(String roomIds) {
        roomId = new ArrayList<String>();
        if (!TextUtils.isEmpty(roomIds)) {
            String[] idArray = roomIds.split(",");
            Collections.addAll(roomId, idArray);
        }
    }

    /**
     * Returns a new list of the devices that pass either device check, the same filter that fills
     * roomId. When meetingMembers is null, the list is empty.
     */
    @NonNull
    public List<MeetingEntity> getMeetingDeviceExceptHibox () {
        List<MeetingEntity> list = new ArrayList<>();
        if (meetingMembers != null) {
            for (MeetingEntity entity : meetingMembers) {
                if (!entity.isCiscoDevice() && !entity.isHiTvDevice()) {
                    continue;
                }

                list.add(entity);
            }
        }

        return list;
    }
}
