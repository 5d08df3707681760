/*
 * Stores group topics in the per-account "topics" table of a SQLCipher database and keeps
 * TopicCache in step with every write. Each single-field setter loads the row with get(tid),
 * returns early when the value is unchanged, puts the edited Topic into the cache, and then
 * updates one column by _id. The bulk writers overlay incoming topics onto the stored row and
 * reset its validated value to 0. The getUnvalidated queries then read those rows back, newest
 * activity first. Instances are per account imid, and getInstance yields null until an imid is
 * set.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.cache.TopicCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicCount;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 和 Topic 有关的数据库操作
 */
public class TopicDbUtil extends BaseDao<Topic> {

    /**
     * Projection handed to the base class through getColumns; the keys put by toValues and read by
     * cursorToTopic use these same names, so adding a column means editing all three places.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,//id
            "head",//头像
            "name",//群名称
            "auto_name",//群自动名称
            "order_name", //排序名称
            "owner_id",//群主id
            "is_marked",
            "now_num",//群当前人数
            "max_num",//群最大人数
            "remark",//备注（自定义群名）
            "scheme",//消息显示方案
            "sticky_on_top",
            "show_nicknames",//群显示昵称（是否显示昵称）
            "my_nickname",//我的昵称
            "my_background",//背景壁纸
            "chat_opt",//消息接收选项
            "read_sid2",//已读位置
            "read_sbid",
            "timestamp",//消息同步时间戳
            "member_timestamp",//成员同步时间
            "member_num_timestamp",
            "mem_status_timestamp",//成员状态同步时间 (服务器timeInMills)
            "validated",
            "last_active_time",//最后活跃时间
            "need_refresh_members",//需要更新成员列表
            "corp_id",//部门或者群组Id
            "watermark"

    };

    /**
     * Lets base-class reads build Topic objects through cursorToTopic.
     */
    @Override
    public Topic fromCursor(Cursor cursor) {
        return cursorToTopic(cursor);
    }

    /**
     * Routes the base-class update-by-id through insertTopic so the cache is refreshed before the
     * row is written.
     */
    @Override
    public boolean updateById(Topic item, long tid) {
        return insertTopic(item, tid);
    }

    /**
     * Routes the base-class replace through upsertTopic, so the stored row is merged with the
     * argument rather than replaced outright.
     */
    @Override
    public boolean replaceOne(Topic topic) {
        return upsertTopic(topic);
    }

    /**
     * Routes the base-class insert through addTopic so the new entity reaches TopicCache first.
     */
    @Override
    public long insertValue(Topic entity) {
        return addTopic(entity);
    }

    /**
     * Private so that instances come only from getInstance, one per imid.
     */
    private TopicDbUtil(String imid) {
        super(imid);
    }

    /**
     * Returns the cached instance for the current account, or null when the account has no imid;
     * callers must handle null.
     */
    public static TopicDbUtil getInstance() {
        String imid = AccountUtil.getInstance().getImidString();
        TopicDbUtil topicDbUtil = null;
        // An empty or null imid skips lookup and creation, and null flows to reportCall and back
        // to the caller.
        if (imid == null||imid.isEmpty()) {
            //imid错，取不到topicDBUtil实例
        } else {
            // The cache key is the imid plus a fixed suffix, so accounts "100" and "200" get
            // separate instances, "100_TopicDBUtil" and "200_TopicDBUtil".
            String mapKey = imid + "_TopicDBUtil";
            topicDbUtil = (com.baidu.hi.database.TopicDbUtil) utilsCache.get(mapKey);
            if (topicDbUtil == null) {
                // Double-checked creation: the second get inside the class lock stops two threads
                // that both missed the first check from creating two instances.
                synchronized (com.baidu.hi.database.TopicDbUtil.class) {
                    topicDbUtil = (com.baidu.hi.database.TopicDbUtil) utilsCache.get(mapKey);
                    if (topicDbUtil == null) {
                        topicDbUtil = new com.baidu.hi.database.TopicDbUtil(imid);
                        utilsCache.put(mapKey, topicDbUtil);
                    }
                }
            }
        }
        // Runs on both paths, so it sees the null result and the imid that caused it.
        reportCall(topicDbUtil, imid, "TopicDBUtil");
        return topicDbUtil;
    }

    /**
     * Column names do not match the Topic fields they hold. For example, "now_num" stores
     * notifyFlag, "is_marked" stores visibility, "validated" stores priority and
     * "need_refresh_members" stores unreadFlag, and cursorToTopic reads each pair back the same
     * way.
     */
    @Override
    protected ContentValues toValues(Topic entity) {
        ContentValues v = new ContentValues();
        v.put(BaseColumns._ID, entity.tid);
        v.put("head", entity.head);
        // "name" holds customName and "auto_name" holds name, and updateNames writes only
        // "auto_name".
        v.put("name", entity.customName);
        v.put("auto_name", entity.name);
        v.put("order_name", entity.orderName);
        v.put("owner_id", entity.ownerId);
        v.put("is_marked", entity.visibility);
        v.put("now_num", entity.notifyFlag);
        v.put("max_num", entity.memberLimit);
        v.put("remark", entity.remark);
        v.put("scheme",entity.scheme);
        v.put("sticky_on_top", entity.muteFlag);
        v.put("show_nicknames", entity.pinFlag);
        v.put("my_nickname", entity.description);
        v.put("my_background", entity.announcement);
        v.put("chat_opt", entity.chatOpt);
        v.put("read_sid2", entity.msgReadId);
        v.put("read_sbid", entity.msgReadSubmit);
        v.put("timestamp", entity.timestamp);
        // "member_timestamp" carries topicType and "member_num_timestamp" carries groupType, which
        // is why updateMemberNum sets those fields when it writes these columns.
        v.put("member_timestamp", entity.topicType);

        v.put("member_num_timestamp", entity.groupType);
        v.put("mem_status_timestamp", entity.syncTime);
        v.put("validated",entity.priority);
        v.put("last_active_time",entity.lastActive);
        v.put("need_refresh_members",entity.unreadFlag);

        v.put("corp_id", entity.corpId);
        v.put("watermark", entity.watermark);

        return v;
    }

    /**
     * Looks up every column by name, so the cursor must carry all COLUMNS. Cursor.getColumnIndex
     * gives -1 for a missing name, so a narrower projection cannot be passed here.
     */
    public Topic cursorToTopic(Cursor cursor) {
        Topic topic = new Topic();
        topic.tid = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        topic.head = cursor.getString(cursor.getColumnIndex("head"));
        topic.customName = cursor.getString(cursor.getColumnIndex("name"));
        topic.name = cursor.getString(cursor.getColumnIndex("auto_name"));
        topic.orderName = cursor.getString(cursor.getColumnIndex("order_name"));
        topic.ownerId = cursor.getLong(cursor.getColumnIndex("owner_id"));
        topic.visibility = cursor.getInt(cursor.getColumnIndex("is_marked"));
        topic.notifyFlag = cursor.getInt(cursor.getColumnIndex("now_num"));
        topic.memberLimit = cursor.getInt(cursor.getColumnIndex("max_num"));
        topic.remark = cursor.getString(cursor.getColumnIndex("remark"));
        topic.scheme = cursor.getInt(cursor.getColumnIndex("scheme"));
        topic.muteFlag = cursor.getInt(cursor.getColumnIndex("sticky_on_top"));
        topic.pinFlag = cursor.getInt(cursor.getColumnIndex("show_nicknames"));
        topic.description = cursor.getString(cursor.getColumnIndex("my_nickname"));
        topic.announcement = cursor.getString(cursor.getColumnIndex("my_background"));
        topic.chatOpt = cursor.getInt(cursor.getColumnIndex("chat_opt"));
        topic.msgReadId = cursor.getLong(cursor.getColumnIndex("read_sid2"));
        topic.msgReadSubmit = cursor.getLong(cursor.getColumnIndex("read_sbid"));
        topic.timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
        topic.topicType = cursor.getInt(cursor.getColumnIndex("member_timestamp"));
        topic.groupType = cursor.getInt(cursor.getColumnIndex("member_num_timestamp"));
        topic.syncTime = cursor.getLong(cursor.getColumnIndex("mem_status_timestamp"));
        topic.priority = cursor.getInt(cursor.getColumnIndex("validated"));
        topic.lastActive = cursor.getLong(cursor.getColumnIndex("last_active_time"));
        topic.unreadFlag = cursor.getInt(cursor.getColumnIndex("need_refresh_members"));

        topic.corpId = cursor.getInt(cursor.getColumnIndex("corp_id"));
        topic.watermark = cursor.getInt(cursor.getColumnIndex("watermark"));
        return topic;
    }

    /**
     * Supplies the full projection that base-class queries use when they feed rows into
     * fromCursor.
     */
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * Table name used by the base class and by replaceTopics' direct db.replace.
     */
    @Override
    protected String getTable() {
        return "topics";
    }

    /**
     * Lists every topic id whose validated column is 0, with the most recently active first and no
     * row limit.
     */
    public List<Long> getUnvalidatedIds() {
        List<Long> result = new ArrayList<Long>();
        // The order string concatenates to "last_active_time  desc"; SQLite ignores the extra
        // space.
        Cursor cursor = queryColumnsOrdered(new String[]{"_id"}, "validated = ?",
                new String[]{Integer.toString(0)}, "last_active_time" + " " + " desc");
        // A null or empty cursor leaves the result empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                result.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * 返回需要同步成员和群人数的id列表
     * 限制群数量
     *
     * @return List<TopicCount>
     */
    public List<TopicCount> getUnvalidatedWithMemberTimestamp() {
        List<TopicCount> result = new ArrayList<TopicCount>();
        // The same filter and order as getUnvalidatedIds, capped at 100 rows, paired with
        // member_num_timestamp and tagged false in TopicCount.
        Cursor cursor = queryColumnsLimited(
                new String[]{"_id", "member_num_timestamp"},
                "validated = ?",
                new String[]{Integer.toString(0)},
                "last_active_time" + " " + " desc",
                String.valueOf(100));
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                int time = cursor.getInt(cursor.getColumnIndex("member_num_timestamp"));
                result.add(new TopicCount(id, time, false));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * 返回需要同步成员的id列表
     *
     * @return List<TopicCount>
     */
    public List<TopicCount> getUnvalidatedWithTimestamp() {
        List<TopicCount> result = new ArrayList<TopicCount>();
        // Has no row limit, unlike the method above, and pairs each id with the "timestamp"
        // column, tagged true.
        Cursor cursor = queryColumnsOrdered(new String[]{"_id", "timestamp"}, "validated = ?",
                new String[]{Integer.toString(0)}, "last_active_time" + " " + " desc");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Reads by position, which works because the projection lists _id first and
                // timestamp second.
                long id = cursor.getLong(0);
                int time = cursor.getInt(1);
                result.add(new TopicCount(id, time, true));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * Full Topic objects for up to 100 rows with validated 0, most recently active first.
     */
    public List<Topic> getUnvalidatedTopics() {
        return findListWithOrder("validated=?", new String[]{Integer.toString(0)},
                "last_active_time  desc",
                Integer.toString(100));
    }

    /**
     * Topic 全量更新
     *
     * @param topicList topic 列表
     */
    public void updateTopics(List<Topic> topicList) {
        // Calls this class's replaceAll override, so each topic is merged with its stored row
        // before the write.
        replaceAll(topicList);
    }

    /**
     * Topic 批量更新
     *
     * @param topicList topic 列表
     */
    public List<Boolean> batchUpdate(List<Topic> topicList, boolean isFullUpdate) {
        // isFullUpdate true skips the stored-row merge and writes each topic as given. The
        // returned flags follow the list order.
        return mergeTopics(topicList, isFullUpdate);
    }

    /**
     * 更新群成员的同步时间戳、群人数和是否需要刷新成员
     */
    public boolean updateMemberNum(final long tid, int memberTimestamp, int nowNum, boolean needRefreshMembers,
            boolean isMemberTimeStamp) {
        // Returns false without writing when tid has no row.
        boolean result = false;
        Topic topic = get(tid);
        if (topic != null) {
            ContentValues v = new ContentValues();
            // The flag picks the target column. With true and 5, member_timestamp and topicType
            // become 5. With false, member_num_timestamp and groupType become 5.
            if (isMemberTimeStamp) {
                v.put("member_timestamp", memberTimestamp);
                topic.topicType = memberTimestamp;
            } else {
                v.put("member_num_timestamp", memberTimestamp);
                topic.groupType = memberTimestamp;
            }

            v.put("now_num", nowNum);
            topic.notifyFlag = nowNum;

            int needRefresh = needRefreshMembers?1:0;
            v.put("need_refresh_members", needRefresh);
            topic.unreadFlag = needRefresh;
            // The cache is updated before the database write, so it shows the new values even if
            // that write returns false.
            TopicCache.getInstance().putTopic(topic);
            result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        }
        return result;
    }

    /**
     * 刷新群列表时,更新member_num_timestamp和now_num和need_refresh_members
     *
     * @param topicList topic 增量更新
     */
    public void updateMemberTimestamps(List<Topic> topicList) {
        // Only topics with a non-zero topicType are applied. For each, the stored row takes
        // topicType into member_num_timestamp/groupType and notifyFlag into now_num, and its
        // refresh flag is cleared.
        List<Topic> toCacheTopics = new ArrayList<>();
        Topic topicFromDb;
        ContentValues v;
        Topic valueTopic = null;
        for (Topic topic : topicList) {
            // A topic with topicType 0, or whose tid has no stored row, is skipped and not
            // written.
            if (topic.topicType != 0) {//topicType
                topicFromDb = TopicLogic.getInstance().getTopicFromDb(topic.tid);
                if (topicFromDb != null) {
                    v = new ContentValues();
                    v.put("member_num_timestamp", topic.topicType);
                    valueTopic = topicFromDb;
                    valueTopic.groupType = topic.topicType;
                    v.put("now_num", topic.notifyFlag);
                    valueTopic.notifyFlag = topic.notifyFlag;
                    v.put("need_refresh_members", 0);//表示已经同步群成员列表
                    valueTopic.unreadFlag = 0;
                    TopicCache.getInstance().putTopic(valueTopic);
                    toCacheTopics.add(valueTopic);
                }
            }
        }
        // super.replaceAll bypasses this class's override, so the stored rows are written with
        // only the three fields changed, and validated is not reset to 0.
        super.replaceAll(toCacheTopics);//super替换
    }

    /**
     * 设置是否需要刷新群成员列表
     *
     * @return 是否更新成功
     */
    public boolean setNeedRefreshMembers(final long tid, final boolean needRefresh) {
        boolean result = false;
        int needRefreshInt;
        Topic topic = get(tid);
        if (topic != null) {
            needRefreshInt = needRefresh?1:0;
            // Writes only on a real change, and an unchanged value returns false, the same as a
            // missing topic. Callers cannot tell "already set" from "not found".
            if(topic.unreadFlag != needRefreshInt){
                ContentValues v = new ContentValues();
                v.put("need_refresh_members", needRefreshInt);
                topic.unreadFlag = needRefreshInt;
                TopicCache.getInstance().putTopic(topic);
                result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
            }
        }
        return result;
    }

    /**
     * Sets the validated column. A missing topic returns false, and a state equal to the stored
     * one returns true with no write.
     */
    public boolean setValidated(final long tid, int state) {
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        // The early true means the row already holds this state.
        if (topic.priority == state) {
            return true;
        }

        ContentValues v = new ContentValues();
        v.put("validated", state);
        topic.priority = state;
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        return result;
    }

    /**
     * Same pattern as setValidated, applied to the scheme column.
     */
    public boolean setScheme(final long tid, int state) {
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        if (topic.scheme == state) {
            return true;
        }

        ContentValues v = new ContentValues();
        v.put("scheme", state);
        topic.scheme = state;
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        return result;
    }
    /**
     * 批量更新群消息显示方案
     *
     * @param topicList topic 列表
     */

    public void updateSchemes(final List<Topic> topicList) {
        // An empty list writes nothing and makes no cache calls.
        if (topicList.size() > 0) {
            List<Topic> toCacheTopics = new ArrayList<>();
            Topic topicFromDb;
            ContentValues v;
            Topic valueTopic = null;
            for (Topic topic : topicList) {
                // A scheme of 0 in the incoming topic means "no value" and leaves the stored
                // scheme alone. A stored row is collected only when its scheme differs.
                if (topic.scheme != 0) {
                    topicFromDb = TopicLogic.getInstance().getTopicFromDb(topic.tid);
                    if (topicFromDb != null) {
                        if (topicFromDb.scheme != topic.scheme) {
                            v = new ContentValues();
                            v.put("scheme", topic.scheme);
                            valueTopic = topicFromDb;
                            valueTopic.scheme = topic.scheme;
                            TopicCache.getInstance().putTopic(valueTopic);
                            toCacheTopics.add(valueTopic);
                        }
                    }
                }
            }
            // Uses the base replaceAll so the collected stored rows, edited only in scheme, are
            // written without the merge that resets validated.
            super.replaceAll(toCacheTopics);//super替换
        }
    }
    /**
     * Same pattern as setValidated, for mem_status_timestamp as a long.
     */
    public boolean setMemStatusTimestamp(final long tid, long syncTime) {
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        if (topic.syncTime == syncTime) {
            return true;
        }

        ContentValues v = new ContentValues();
        v.put("mem_status_timestamp", syncTime);
        topic.syncTime = syncTime;
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        return result;
    }

    /**
     * last_active_time only moves forward. With 1000 stored, 900 or 1000 returns true and writes
     * nothing, while 1200 writes 1200.
     */
    public boolean setLastActiveTime(final long tid, long lastActiveTime) {
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        // Older or equal times are treated as success, so callers may report activity out of
        // order.
        if (topic.lastActive >= lastActiveTime) {
            return true;
        }

        ContentValues v = new ContentValues();
        v.put("last_active_time", lastActiveTime);
        topic.lastActive = lastActiveTime;
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        return result;
    }

    /**
     * Returns false when both arguments are null per StringUtil.isNull, or when tid has no row.
     */
    public boolean updateNames(final long tid, String autoName, String groupHead) {
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        // If only one argument is given, the other is still compared and written below as given.
        if (StringUtil.isNull(autoName) && StringUtil.isNull(groupHead)) {
            return false;
        }

        ContentValues v = new ContentValues();
        // A column is added to the update only when the stored value is null or differs, so the
        // update holds zero, one or two columns.
        if (StringUtil.isNull(topic.name)
                || !topic.name.equals(autoName)) {
            v.put("auto_name", autoName);
            topic.name = autoName;
        }
        if (StringUtil.isNull(topic.head)
                || !topic.head.equals(groupHead)) {
            v.put("head", groupHead);
            topic.head = groupHead;
        }
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));

        return result;
    }

    /**
     * 更新已读位置
     *
     * @param readSubmit 已读位置1
     * @param readId     已读位置2
     * @return 是否更新成功
     */
    public boolean setReadPosition(final long tid, long readSubmit, long readId) {
        // An identical pair returns true without a write; otherwise both columns are written
        // together.
        boolean result = false;
        Topic topic = get(tid);
        if (topic == null) {
            return false;
        }
        // Both values must match to skip, so a change in either one rewrites both.
        if (topic.msgReadSubmit == readSubmit && topic.msgReadId == readId) {
            return true;
        }

        ContentValues v = new ContentValues();
        v.put("read_sbid", readSubmit);
        v.put("read_sid2", readId);
        topic.msgReadSubmit = readSubmit;
        topic.msgReadId = readId;
        TopicCache.getInstance().putTopic(topic);
        result = updateFieldWithValue(v, BaseColumns._ID, Long.toString(tid));
        return result;
    }


    /**
     * 批量更新群的已读位置
     */
    public boolean setReadPositions(List<Topic> tl) {
        // vList and ids are parallel arrays sized to tl, and updateBatch pairs each ContentValues
        // with the id at the same index.
        List<ContentValues> vList = new ArrayList<ContentValues>();
        long[] ids = new long[tl.size()];
        int index = 0;
        Topic temp = null;
        ContentValues u = null;

        // i and index always advance together, so both address the same element of tl.
        for (int i = 0; i < ids.length; i++, index++) {
            temp = tl.get(index);
            u = new ContentValues();
            Topic topic = TopicCache.getInstance().getTopic(temp.tid);
            // The new read positions come from temp but go through the cached Topic, so a topic
            // missing from TopicCache adds no columns.
            if (topic != null) {
                topic.msgReadSubmit = (temp.msgReadSubmit);
                topic.msgReadId = (temp.msgReadId);
                TopicCache.getInstance().putTopic(topic);
                u.put("read_sbid", topic.msgReadSubmit);
                u.put("read_sid2", topic.msgReadId);
            }
            // Added even when empty, which keeps each id aligned with its ContentValues.
            vList.add(u);
            ids[i] = temp.tid;
        }
        return super.updateBatch(vList, BaseColumns._ID, ids);
    }

    /**
     * 更新 corp_id
     */
    public void updateCorpIds(final LongSparseArray<List<Integer>> idsAndNetWM) {

        // A single ContentValues is reused, and each pass overwrites both keys, so no value
        // carries over between topics.
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getHelper().getDatabase();

        // All per-topic updates share one transaction: they commit together, or the first
        // exception rolls back the lot.
        db.beginTransaction();
        try {
            for (int i = 0; i < idsAndNetWM.size(); i++) {
                // Each value list must hold corp_id at index 0 and watermark at index 1. A shorter
                // list throws, and the catch below rolls back every topic.
                cv.put("corp_id", idsAndNetWM.valueAt(i).get(0));
                cv.put("watermark", idsAndNetWM.valueAt(i).get(1));

                updateWhere(cv, "_id=?", new String[]{String.valueOf(idsAndNetWM.keyAt(i))});
            }
            // Skipped when an exception was thrown, so endTransaction then discards the writes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("TopicDBUtil", "updateTopicCorpIds --> " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Evicts each tid in params from TopicCache, so the next read reloads the updated row rather
     * than a stale cached copy.
     */
    @Override
    public boolean updateWhere(ContentValues v, String where, String[] params) {
        //清理缓存
        for (String param : params) {
            long tid = 0;
            try {
                // A parameter that is not a number keeps tid at 0 and is skipped for eviction. The
                // database update below still runs with all params.
                tid = Long.parseLong(param);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Only a parsed, non-zero id is evicted. For example, "42" removes topic 42 and "0"
            // removes nothing.
            if (tid != 0) {
                TopicCache.getInstance().removeTopic(tid);
            }
        }
        return super.updateWhere(v, where, params);
    }

    /**
     * 重置 corp_id
     *
     * @return true corp_id 重置ok，否则 false
     */
    public boolean resetCorpIds() {
        ContentValues cv = new ContentValues();
        cv.put("corp_id", 0);
        // The empty params array evicts no cached topics, so cached corpId values stay as they
        // were.
        return updateWhere(cv, "", new String[]{});
    }

    /**
     * Caches the item as given, then writes it by tid through the base class.
     */
    public boolean insertTopic(Topic item, final long tid) {
        TopicCache.getInstance().putTopic(item);
        return super.updateById(item, tid);
    }

    /**
     * The entity is cached before the insert, so the cache holds it even if the insert fails.
     */
    public long addTopic(Topic entity) {
        TopicCache.getInstance().putTopic(entity);
        return super.insertValue(entity);
    }

    /**
     * Merges each incoming topic onto its stored row, then bulk-writes through the base class. The
     * caller's list is modified in place.
     */
    @Override
    public void replaceAll(List<Topic> list) {
        for (int i = 0; i < list.size(); i++) {
            Topic topic = list.get(i);
            Topic toCache = TopicLogic.getInstance().getTopicFromDb(topic.tid);
            // A topic with no stored row is cached and written exactly as given, including its own
            // validated value.
            if (toCache == null){
                TopicCache.getInstance().putTopic(topic);
                continue;
            }

            // Names and head are taken only when not blank, and timestamp and lastActive only when
            // non-zero. A stored "Team A" survives an incoming blank name.
            if (StringUtil.isNotBlank(topic.customName)){
                toCache.customName = topic.customName;
            }
            if (StringUtil.isNotBlank(topic.name)){
                toCache.name = topic.name;
            }

            // ownerId is always copied, even when the incoming value is 0.
            toCache.ownerId = topic.ownerId;

            if(topic.timestamp != 0){
                toCache.timestamp = topic.timestamp;
            }

            if(topic.lastActive != 0){
                toCache.lastActive= topic.lastActive;
            }

            if (StringUtil.isNotBlank(topic.head)){
                toCache.head = topic.head;
            }
            // Every merged row gets validated 0, which puts it in the unvalidated queries'
            // results.
            toCache.priority = 0;
            TopicCache.getInstance().putTopic(toCache);
            // Replacing the element makes the merged stored row what the base replaceAll writes.
            list.set(i,toCache);

        }
        super.replaceAll(list);
    }


    /**
     * update群资料表
     *
     */
    private List<Boolean> mergeTopics(List<Topic> list, boolean isFullUpdate) {
        //缓存
        for (int i = 0; i < list.size(); i++) {
            // Applies the same merge as replaceAll, except the result is written by replaceTopics
            // with a per-row result.
            Topic newTopic = list.get(i);
            Topic toCache =null;

            // A full update never looks up the stored row, so toCache stays null and every
            // incoming topic is cached and written as given.
            if(!isFullUpdate){
                toCache = TopicLogic.getInstance().getTopicFromDb(newTopic.tid);
            }

            if (toCache == null){
                TopicCache.getInstance().putTopic(newTopic);
                continue;
            }

            if (StringUtil.isNotBlank(newTopic.customName)){
                toCache.customName = newTopic.customName;
            }
            if (StringUtil.isNotBlank(newTopic.name)){
                toCache.name = newTopic.name;
            }

            toCache.ownerId = newTopic.ownerId;

            if(newTopic.timestamp != 0){
                toCache.timestamp = newTopic.timestamp;
            }

            if(newTopic.lastActive != 0){
                toCache.lastActive= newTopic.lastActive;
            }

            if (StringUtil.isNotBlank(newTopic.head)){
                toCache.head = newTopic.head;
            }
            toCache.priority = 0;
            TopicCache.getInstance().putTopic(toCache);
            list.set(i,toCache);
        }
        //写入数据库
        return replaceTopics(list);//replace
    }

    /**
     * Writes each topic with db.replace in one transaction and returns one flag per topic, in list
     * order.
     */
    private List<Boolean> replaceTopics(List<Topic> ts) {
        List<Boolean> serialResult = new ArrayList<Boolean>();
        SQLiteDatabase db = getHelper().getDatabase();
        try {
            db.beginTransaction();
            for (Topic topic : ts) {
                boolean result = true;
                try {
                    // A failing row is logged and marked false, and the loop goes on, so one bad
                    // topic does not stop the rest.
                    db.replace(getTable(), null, toValues(topic));
                } catch (Exception e) {
                    result = false;
                    LogUtil.e("TopicDBUtil", e.getMessage());
                } catch (Error e) {
                    result = false;
                    LogUtil.e("TopicDBUtil", e.getMessage());
                }
                // One entry per topic keeps the flags aligned with the input list.
                serialResult.add(result);

            }
            // Marked successful even when some rows failed, so the rows that succeeded are
            // committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("TopicDBUtil", e.getMessage());
        } catch (Error e) {
            LogUtil.e("TopicDBUtil", e.getMessage());
        } finally {
            db.endTransaction();
        }
        return serialResult;
    }


    /**
     * Single-topic form of the replaceAll merge: a topic with no stored row is written as given,
     * and otherwise the merged stored row is written.
     */
    public boolean upsertTopic(Topic topic){
        boolean result = false;
        Topic toCache;
        toCache = TopicLogic.getInstance().getTopicFromDb(topic.tid);

        // With no stored row, the incoming topic is written whole through the base replaceOne.
        if (toCache == null)
        {
            TopicCache.getInstance().putTopic(topic);
            result = super.replaceOne(topic);
            return result;
        }

        if (StringUtil.isNotBlank(topic.customName)){
            toCache.customName = topic.customName;
        }
        if (StringUtil.isNotBlank(topic.name)){
            toCache.name = topic.name;
        }

        toCache.ownerId = topic.ownerId;

        if(topic.timestamp != 0){
            toCache.timestamp = topic.timestamp;
        }

        if(topic.lastActive != 0){
            toCache.lastActive= topic.lastActive;
        }

        if (StringUtil.isNotBlank(topic.head)){
            toCache.head = topic.head;
        }
        toCache.priority = 0;
        TopicCache.getInstance().putTopic(toCache);
        // Goes to the base replaceOne directly, since this class's replaceOne calls back into this
        // method.
        result = super.replaceOne(toCache);

        return result;
    }


    /* ---- the same updates under the names the topic logic calls them ---- */

    public boolean updateAutoName(long tid, String autoName, String head) {
        // Delegates to updateNames with the same results: false when both values are null or tid
        // has no row.
        return updateNames(tid, autoName, head);
    }

    /**
     * Delegates to setReadPosition with the arguments in the same order.
     */
    public boolean updateTopicMarks(long tid, long readSubmit, long readId) {
        return setReadPosition(tid, readSubmit, readId);
    }

    /**
     * Inserts or updates each topic; true when all were written.
     */
    public boolean upsert(List<Topic> topics) {
        // Starts true, so an empty list returns true.
        boolean ok = true;
        for (Topic topic : topics) {
            // The non-short-circuit &= still writes every remaining topic after a failure. The
            // result is true only if all of them succeeded.
            ok &= upsertTopic(topic);
        }
        return ok;
    }
}
