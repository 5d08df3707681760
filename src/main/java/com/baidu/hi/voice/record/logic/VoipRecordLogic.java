/*
 * Keeps stored call records in step with the server and with calls made on this device, and tells
 * the registered RecordListeners about each change. queryServerRecords pulls pages of conference
 * records starting from a saved time and writes them through VoipRecordDBUtil. It then calls
 * itself for the next page until the server reports the last one. The static record* methods each
 * build one local ConferenceRecord for a failed, system or removed call, insert it and notify the
 * listener list held by the singleton. Listeners get onRecordsLoaded with rows that were saved and
 * onQueryFinished at the end of a sync or after a local insert.
 */
package com.baidu.hi.voice.record.logic;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.conference.ConferenceMemberSync;
import com.baidu.hi.voice.conference.ConferenceSession;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.record.list.RecordItem;
import com.baidu.hi.voice.record.a.VoipUnreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 由于语音通话记录是基于会议模型实现的 本类只是对会议逻辑进行了封装 为了方便语音通话记录相关操作
 */

public class VoipRecordLogic {
    private final static String queryUrl = Constant.API_BASE_URL + "conf_query";
    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to threads that skip the lock.
     */
    private static volatile VoipRecordLogic instance = null;
    /**
     * Copy-on-write, so each notification loop iterates a snapshot and is not disturbed when
     * another thread adds or removes a listener during a callback.
     */
    final List<RecordListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The unread badge manager is registered at construction, so it hears about record changes
     * without having to register itself.
     */
    private VoipRecordLogic() {
        //数据的角标的监听
        listeners.add(VoipUnreadManager.getInstance());
    }

    public static VoipRecordLogic getInstance() {
        if (instance == null) {
            synchronized (EappLogic.class) {
                if (instance == null) {
                    instance = new VoipRecordLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 延迟2秒后从服务器同步通话记录
     */
    public void scheduleSyncFromServer() {
        // Runs page 0 of the sync on the thread pool after 2000 ms instead of on the caller's
        // thread.
        ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
            @Override
            public void run() {
                queryServerRecords(0);
            }
        }, 2000L);
    }

    /**
     * 从服务器拉取通话记录数据，保存到本地数据库中 之后服务器会返回etime
     * @param index 第几页
     */
    public void queryServerRecords(final int index) {
        // Each page asks for up to 20 detailed records; index is 0 at first and later the value
        // the server returned. btime is the etime saved after the last complete sync or, when none
        // is stored, server time minus 604800000 ms (7 × 24 × 3600 × 1000).
        Map<String, String> params = new HashMap<>();
        //是否需要返回详细记录
        params.put("record_details", "1");
        //分页
        params.put("limit", "20");
        //index 分页编号
        params.put("index", String.valueOf(index));
        //最近一次请求的时间
        //默认获取7天记录
        params.put("btime", String.valueOf(
                PreferenceUtil.getUserLongForUser("voip_record_last_query_time",
                        ServerTimeLogic.getInstance().getServerTime() - 604800000L)));
        HttpClientManager.getInstance().getAsync(queryUrl, params, null, new HttpCallback() {

            @Override
            public void receive(String s) {
                LogUtil.d("VoipRecordLogic", "syncServerToLocal receive:" + s);
                try {
                    JSONObject object = new JSONObject(s);
                    int code = object.getInt("code");
                    // 200 marks the last page and 210 means more pages follow; any other code ends
                    // the callback without notifying listeners.
                    if (code == 200 || code == 210) {
                        JSONArray array = object.getJSONArray("confs");
                        // save stays false unless this page's rows were written, and it gates both
                        // the listener notification and the etime update below.
                        boolean save = false;
                        if (array.length() > 0) {
                            List<ConferenceRecord> records = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // Elements for which createFromJsonString returns null are
                                // skipped, so one unparsable entry does not drop the rest of the
                                // page.
                                ConferenceRecord record = ConferenceRecord.createFromJsonString(array.getString(i));
                                if (record != null) {
                                    LogUtil.d("VoipRecordLogic", "syncServerToLocal id:" + record.getConfId());
                                    records.add(record);
                                }
                            }
                            if (records.size() > 0) {
                                //保存到数据库
                                save = VoipRecordDBUtil.getInstance().insertList(records);
                                LogUtil.d("VoipRecordLogic", "syncServerToLocal save to db: " + save
                                        + " ,size:" + records.size());
                                if (save && listeners.size() > 0) {
                                    for (RecordListener listener : listeners) {
                                        listener.onRecordsLoaded(records);
                                    }
                                }
                            }
                        }
                        //最后一页 更新etime,拉取完成
                        if (code == 200) {
                            // onQueryFinished fires on the last page whether or not anything was
                            // saved.
                            if (listeners.size() > 0) {
                                for (RecordListener listener : listeners) {
                                    listener.onQueryFinished();
                                }
                            }

                            // getLong throws if etime is absent; that JSONException reaches the
                            // catch after onQueryFinished has already run.
                            long etime =  object.getLong("etime");
                            //更新数据库成功后 时间才刷新
                            if (save && etime != 0) {
                                // etime is stored only when this final page itself saved rows. If
                                // the final page was empty, the next sync sends the old btime
                                // again and asks for the same window.
                                PreferenceUtil.setUserLongForUser("voip_record_last_query_time", etime);
                            }
                        }
                        if (code == 210) {
                            // The next page number comes from the server rather than index + 1,
                            // and the new request carries the same btime, because btime changes
                            // only after the last page.
                            int next = object.getInt("index");
                            queryServerRecords(next);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure stops paging and sends no onQueryFinished.
                    LogUtil.e("VoipRecordLogic", "receive", e);
                }
            }

            @Override
            public void fail(int errorCode, String errorString) {
                LogUtil.w("VoipRecordLogic", "syncServerToLocal fail code:" + errorCode + ", url:" + errorString);
                // On transport failure paging stops, and each listener gets onQueryFinished
                // without any records.
                if (listeners.size() > 0) {
                    for (RecordListener listener : listeners) {
                        listener.onQueryFinished();
                    }
                }
            }
        });
    }

    /**
     * 数据库实现，更新会议参与人数据
     * @param item 通话记录数据
     */
    public void updateRecordMembers(RecordItem item) {
        // The record's imid, phone and room strings are all passed to
        // VoipRecordDBUtil.deleteRecord, and nothing is inserted again here.
        String imid = item.getRecord().getImidMemberString();
        String phone = item.getRecord().getPhoneMemberString();
        String roomId = item.getRecord().getRoomIdString();
        VoipRecordDBUtil.getInstance().deleteRecord(imid, phone, roomId);
    }

    //监听器的初始化注册
    public void addListener(RecordListener listener) {
        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
    }

    //会议创建失败时保存本地记录
    public static void recordFailedCall(ConferenceMemberSync event) {
        // Only codes of 400 or above count as a failed creation; lower codes save nothing.
        if (event.getCode() >= 400) {
            List<String> imids = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            // Every type other than DOUBLE is treated as multi and records every member of the
            // event. A DOUBLE call records only the secondary member; saveLocalVoipRecord adds the
            // own account afterwards.
            boolean multi = event.getType() != ConferenceCall.CallType.DOUBLE;
            //非双人会议
            if (multi) {
                for (ConferenceMember member : event.getMemberList()) {
                    if (!member.isPhoneMember()) {
                        imids.add(String.valueOf(member.imid));
                    } else {
                        phones.add(member.phoneNumber);
                    }
                }
            } else {
                ConferenceMember member = event.getSecondaryMember();
                if (!member.isPhoneMember()) {
                    imids.add(String.valueOf(member.imid));
                } else {
                    phones.add(member.phoneNumber);
                }
            }

            saveLocalVoipRecord(imids, phones, multi);
        }
    }

    //保存系统电话的通话记录
    public static void recordSystemCall(long responder, String defCall) {
        List<String> imids = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        final String imid = String.valueOf(AccountUtil.getInstance().getImid());
        imids.add(imid);
        // The own imid goes in first, and a nonzero responder is then inserted at index 0 ahead of
        // it: responder 42 with own imid 7 gives ["42", "7"]. With responder 0 the other side is
        // recorded only as the phone number defCall.
        if (responder != 0L) {
            imids.add(0, String.valueOf(responder));
        } else {
            phones.add(defCall);
        }
        // Any exception from building or inserting is logged and not rethrown.
        try {
            ConferenceRecord record = ConferenceRecord.createLocalSystemRecord(imids, phones);
            long rowId = VoipRecordDBUtil.getInstance().insertValue(record);
            // Listeners hear of the record only when the insert returned a positive row id; each
            // gets onRecordsLoaded with the single record and then onQueryFinished.
            if (rowId > 0) {
                List<ConferenceRecord> records = new ArrayList<>();
                records.add(record);
                for (RecordListener listener : getInstance().listeners) {
                    //更新列表
                    listener.onRecordsLoaded(records);
                    listener.onQueryFinished();
                }
                LogUtil.d("VoipRecordLogic", "processSystemCallEvent save system call to db");
            }
        } catch (Exception e) {
            LogUtil.e("VoipRecordLogic", "processSystemCallEvent", e);
        }
    }

    //保存本地通话记录并通知监听器
    private static void saveLocalVoipRecord(final List<String> imids, final List<String> phones, final boolean isMulti) {
        // Changes the caller's imids list by appending the own imid when it is missing; a DOUBLE
        // failure with secondary 42 and own imid 7 stores ["42", "7"].
        final String imid = String.valueOf(AccountUtil.getInstance().getImid());
        if (!imids.contains(imid)) {
            imids.add(imid);
        }
        try {
            ConferenceRecord record = ConferenceRecord.createLocalVoipRecord(isMulti, imids, phones);
            long rowId = VoipRecordDBUtil.getInstance().insertValue(record);
            // Same notification rule as recordSystemCall: a positive row id, then onRecordsLoaded
            // and onQueryFinished for each listener.
            if (rowId > 0) {
                List<ConferenceRecord> records = new ArrayList<>();
                records.add(record);
                for (RecordListener listener : getInstance().listeners) {
                    //更新列表
                    listener.onRecordsLoaded(records);
                    listener.onQueryFinished();
                }
                LogUtil.d("VoipRecordLogic", "syncServerToLocal save to db； local");
            }
        } catch (JSONException e) {
            LogUtil.e("VoipRecordLogic", "processFailedCreateEvent", e);
        }
    }

    public static void recordRemovedCall(ConferenceSession conference, long endTime) {
        // Without a member list nothing is stored. Unlike the failed-call path, the own imid is
        // not added, so the lists hold only the session's members, split into phone and IM.
        if (conference.getMembers() != null) {
            List<String> imids = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            for (ConferenceMember member : conference.getMembers()) {
                if (member.isPhoneMember()) {
                    phones.add(member.phoneNumber);
                } else {
                    imids.add(String.valueOf(member.imid));
                }
            }

            try {
                ConferenceRecord record = ConferenceRecord.createHasBeenRemovedRecord(imids, phones, conference, endTime);
                long rowId = VoipRecordDBUtil.getInstance().insertValue(record);
                if (rowId > 0) {
                    List<ConferenceRecord> records = new ArrayList<>();
                    records.add(record);
                    for (RecordListener listener : getInstance().listeners) {
                        listener.onRecordsLoaded(records);
                        listener.onQueryFinished();
                    }
                    LogUtil.d("VoipRecordLogic", "processHasBeenRemovedCallEvent save temp removed conference call to db");
                }
            } catch (Exception e) {
                LogUtil.e("VoipRecordLogic", "processHasBeenRemovedCallEvent", e);
            }

        }
    }


    public Friend getContact(long imid) {
        return ContactManager.getInstance().getFriend(imid);
    }

}
