/*
 * Records search items the user picked, stores them through GlobalSearchDBUtil, and feeds them
 * back as "recent" entries in later search results. collectRecentMatches puts stored records into
 * a caller's tag maps and marks each one with source_from_recent. saveRecordIfNew checks that
 * mark, so a recent item that is picked again is not inserted a second time. Records are compared
 * and keyed by their _id, uid, id and match_TYPE extras, where a missing value and an empty value
 * count as equal. The report methods send "recent_choice" usage events to LogReporter.
 */
package com.baidu.hi.logic;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GlobalSearchDBUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.mdc.interpreter.utils.StringUtils;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.search.event.GlobalSearchDataChange;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalSearchLogic {

    private volatile static GlobalSearchLogic instance;

    public static GlobalSearchLogic getInstance() {
        if (instance == null) {
            synchronized (GlobalSearchLogic.class) {
                if (instance == null) {
                    instance = new GlobalSearchLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 获取最近搜索项
     */
    public void collectRecentMatches(@NonNull HashMap<String, List<String>> tagData, @NonNull SparseArray<HashMap<String, String>> tagMap, @NonNull String key) {
        // The record extras are written into the caller's maps and changed in place. Nothing is
        // added, not even the divider, when this returns an empty list.
        List<SearchRecord> list = GlobalSearchDBUtil.getInstance().searchByKey(key, 3);
        if (list.size() > 0) {
            final HashMap<String, String> map0 = new HashMap<>();
            map0.put("match_TYPE", "type_recent_divide");
            // Slot 800 holds the divider entry. Records start at 802, so slot 801 stays unused.
            tagMap.put(800, map0);
            for (int m = 0; m < list.size(); m++) {
                final HashMap<String, String> entity = list.get(m).getExtras();
                // 获取matchType
                final String matchType = getValueOrEmpty(entity, "match_TYPE");
                // 如果matchType为空，表示dirty data，正式版不允许出现
                if (StringUtils.isEmpty(matchType)) {
                    // A record without a match type stops the whole collection with an exception,
                    // so stored data must always carry match_TYPE.
                    throw new IllegalArgumentException("GlobalSearch matchType null, data is dirty");
                }
                final String key2 = buildRecordKey(entity);

                // tagData groups record keys by match type, and a key already listed under that
                // type is not added again.
                if (tagData.containsKey(matchType)) {
                    List<String> ids = tagData.get(matchType);
                    if (!ids.contains(key2)) {
                        ids.add(key2);
                    }
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(key2);
                    tagData.put(matchType, ids);
                }
                // 打tag表示数据来自最近搜索
                entity.put("source_from_recent", "true");
                // Records go at 802 and up. For example, m = 0 gives 0 + 1 + 801 = 802, and the
                // third record lands at 804.
                tagMap.put(m + 1 + 801, entity);
            }
        }
    }

    public void saveRecordIfNew(@NonNull final HashMap<String, String> entity) {
        // source_from_recent用于标记此搜索项是否是从最近搜索中点进来，若是，则不插入记录
        if (!entity.containsKey("source_from_recent")) {
            // The database insert runs on a pool thread, so the caller is never blocked. The
            // entity must not be changed after this call.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    // 保存当前点击的搜索项
                    insertGlobalSearchRecord(entity);
                }
            });
        }
    }

    /**
     * 查找是否存在此searchRecord
     *
     * @return true：查找到此项，false：未找到此项
     */
    public boolean hasSearchRecord(SearchRecord record) {
        final HashMap<String, String> extras = record.getExtras();
        // A missing or empty _id becomes "", and Long.parseLong then throws NumberFormatException.
        // The record is found when at least one friend id comes back for this id.
        long id = Long.parseLong(getValueOrEmpty(extras, "_id"));
        return GroupMemberDBUtil.getInstance().getFriendIds(id).size() != 0;
    }

    /**
     * 判断该群组是否有当前用户
     *
     * @return true:有，false:没有
     */
    public boolean hasCurrentUserRecord(SearchRecord record) {
        final HashMap<String, String> extras = record.getExtras();
        long id = Long.parseLong(getValueOrEmpty(extras, "_id"));
        long im = AccountUtil.getInstance().getImid();
        // The _id is treated as the group id, and the signed-in account's imid is looked up as a
        // member of that group.
        return TopicFriendDBUtil.getInstance().findMember(id, im) != null;
    }

    /**
     * 将点击搜索项插入global search表中
     */
    void insertGlobalSearchRecord(@NonNull HashMap<String, String> entity) {
        String matchType = entity.get("match_TYPE");
        LogUtil.d("GlobalSearchLogic", "createGlobalSearchRecode:" + "\nmatch_TYPE:" + matchType);
        // An entity without _id is still saved. Its full contents are only written to the error
        // log first.
        if (!entity.containsKey("_id")) {
            StringBuilder log = new StringBuilder();
            log.append("\n");
            for (Map.Entry<String, String> entry : entity.entrySet()) {
                log.append(entry.getKey()).append(":").append(entry.getValue() == null ? "null" : entry.getValue()).append("\n");
            }
            LogUtil.e("global search develop", log.toString());
        }
        long id = GlobalSearchDBUtil.getInstance().saveSearch(entity);
        // A return of -1 means nothing was saved, so no change event is posted.
        if (id != -1) {
            GlobalSearchDataChange globalSearchDataChange = new GlobalSearchDataChange();
            HiApplication.getInstance().postBusEvent(globalSearchDataChange);
        }
        // 若数据库数据超过100条，将最老的10条移除
        if (GlobalSearchDBUtil.getInstance().getCount() > 100) {
            GlobalSearchDBUtil.getInstance().deleteOldest(10);
        }
    }

    /**
     * 获取Map中的某项value，map或着其中对应key的value为null，返回""
     */
    @NonNull
    public static String getValueOrEmpty(@NonNull HashMap<String, String> map, @NonNull String key) {
        // A missing key and a null value both give "", so callers never get null back.
        String v = "";
        if (map.containsKey(key)) {
            v = map.get(key);
            if (v == null) {
                v = "";
            }
        }
        return v;
    }

    @Nullable
    public static SearchRecord findMatchingEntity(@NonNull List<SearchRecord> records, @NonNull HashMap<String, String> target) {
        // This returns the first record whose extras match the target under isSameRecord. It
        // returns null when the list is empty or nothing matches.
        if (records.size() != 0) {
            for (SearchRecord record : records) {
                if (isSameRecord(record.getExtras(), target)) {
                    return record;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The key comes from _id, then uid, then id, taking the first one that is non-empty. For
     * example, {uid:"42", id:"7"} gives "42", and a map with none of the three gives "".
     */
    private static String buildRecordKey(HashMap<String, String> r) {
        String _id = getValueOrEmpty(r, "_id");
        if (StringUtils.isEmpty(_id)) {
            _id = getValueOrEmpty(r, "uid");
        }
        if (StringUtils.isEmpty(_id)) {
            _id = getValueOrEmpty(r, "id");
        }
        if (StringUtils.isEmpty(_id)) {
            _id = "";
        }
        return _id;
    }

    /**
     * All four fields must match, so two records with the same _id but different match_TYPE are
     * different records.
     */
    public static boolean isSameRecord(HashMap<String, String> a, HashMap<String, String> b) {
        return isSameField(a, b, "_id")
                && isSameField(a, b, "uid")
                && isSameField(a, b, "id")
                && isSameField(a, b, "match_TYPE");
    }

    public static boolean isSameField(HashMap<String, String> a, HashMap<String, String> b, String key) {
        String v1 = a.get(key);
        String v2 = b.get(key);
        // A null value and "" count as equal. For example, if a has no "uid" and b has uid "",
        // they match, but a missing value against "5" does not. Any other pair is compared with
        // ObjectUtils.equals.
        return (v1 == null && v2 != null && v2.length() == 0)
                || (v2 == null && v1 != null && v1.length() == 0)
                || (v1 == null && v2 == null)
                || ObjectUtils.equals(v1, v2);

    }

    /**
     * 最近聊天联系人打点数据，用来打点当前API使用次数，一次使用有效进入最近联系人界面
     * @param itemNum 进入搜索弹窗时最近联系人的个数(item_num)
     */
    public static void reportRecentChoiceItemNum(int itemNum) {
        final String BUSINESS_ID = "recent_choice";
        JSONObject extra_info = new JSONObject();
        // This shares the "recent_choice" business id with reportRecentChoiceOption. Only the
        // extra key tells the two apart: item_num here and opt there.
        extra_info.put("item_num", itemNum);
        BusinessReport report = new BusinessReport(BUSINESS_ID, extra_info);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 最近聊天联系人打点，用来打点当前API使用次数，一次使用有效选中一个人
     * @param opt 在最近联系人里选中的item序号(opt)，有效范围[1-6]
     */
    public static void reportRecentChoiceOption(@IntRange(from = 1, to = 6) int opt) {
        final String BUSINESS_ID = "recent_choice";
        JSONObject extra_info = new JSONObject();
        // The range annotation is only a lint hint. Values outside 1 to 6 are still reported
        // unchanged.
        extra_info.put("opt", opt);
        BusinessReport report = new BusinessReport(BUSINESS_ID, extra_info);
        LogReporter.getInstance().reportLog(report);
    }
}
