/*
 * Maps groups to rows of the per-account table "hi_group" and keeps GroupCache in step with the
 * writes. The insert, replace and update-by-id, by-key and by-column overrides put the given Group
 * into the cache before calling the BaseDao write. updateField, updateFieldWithValue, updateWhere,
 * deleteById and deleteIds evict groups by id instead. buildValues and readGroup convert between
 * Group fields and columns. A timestamp of -1 marks groups that are pending: resetTimestamps sets
 * it on every row, and queryPendingGroups returns the rows still marked. One instance per imid is
 * held in utilsCache.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 群组表数据操作类
 *
 */
public class GroupDBUtil extends BaseDao {
    /**
     * buildValues and readGroup address columns by index, and updateScheme, updateCorpId,
     * updateCorpAndWatermark, resetCorpIds, updateHead and updateReadMarks use indexes 12, 21, 24,
     * 10, 16 and 17. Entries must keep their positions. The "validated" column holds
     * Group.extraFlag.
     */
    private static final String[] COLUMNS = new String[] {
        "_id",
        "group_name",
        "owner",
        "remark",
        "bulletin",
        "desc",
        "friendly_level",
        "ban",
        "tag",
        "timestamp",
        "head",
        "order_name",
        "scheme",
        "chat_opt",
        "msg_obtain_all",
        "msg_obtain_now",
        "msg_read_id",
        "msg_read_sbmi",
        "member_timestamp",
        "contacts_timestamp",
        "card_timestamp",
        "corp_id",
        "quiet_quit",
        "quiet_join",
        "watermark",
        "validated",
    };

    private GroupDBUtil(String imid) {
        super(imid);
    }

    /**
     * 提供GroupDBUtil实例
     *
     * @return GroupDBUtil实例
     */
    public static GroupDBUtil getInstance() {
        // Unlike a double-checked lookup, this takes the class lock on every call that has an
        // imid. With no imid it returns null after reportCall.
        String imid = AccountUtil.getInstance().getImidString();
        GroupDBUtil instance = null;
        if (imid != null && !imid.isEmpty()) {
            String key = imid + "_GroupDBUtil";
            synchronized (GroupDBUtil.class) {
                instance = (GroupDBUtil) utilsCache.get(key);
                if (instance == null) {
                    instance = new GroupDBUtil(imid);
                    utilsCache.put(key, instance);
                }
            }
        }
        reportCall(instance, imid, "GroupDBUtil");
        return instance;
    }

    /**
     * 生成插入数据
     *
     * @param entity 群实体
     * @return ContentValues值
     */
    public ContentValues buildValues(Group entity) {
        ContentValues cv = new ContentValues();
        // The row id is the group id, so a group's _id equals its gid.
        cv.put(COLUMNS[0], entity.gid);
        cv.put(COLUMNS[1], entity.groupName);
        cv.put(COLUMNS[2], entity.ownerId);
        cv.put(COLUMNS[3], entity.remark);
        cv.put(COLUMNS[4], entity.bulletin);
        cv.put(COLUMNS[5], entity.desc);
        cv.put(COLUMNS[6], entity.friendlyLevel);
        cv.put(COLUMNS[7], entity.ban);
        cv.put(COLUMNS[8], entity.tag);
        cv.put(COLUMNS[9], entity.timestamp);
        cv.put(COLUMNS[10], entity.head);
        cv.put(COLUMNS[11], entity.orderName);
        cv.put(COLUMNS[12], entity.scheme);
        cv.put(COLUMNS[13], entity.chatOpt);
        cv.put(COLUMNS[14], entity.msgObtainPages);
        cv.put(COLUMNS[15], entity.msgObtainIndex);
        cv.put(COLUMNS[16], entity.msgReadId);
        cv.put(COLUMNS[17], entity.msgReadSbmi);
        cv.put(COLUMNS[18], entity.memberTimestamp);
        cv.put(COLUMNS[19], entity.contactsTimestamp);
        cv.put(COLUMNS[20], entity.cardTimestamp);
        cv.put(COLUMNS[21], entity.corpId);
        cv.put(COLUMNS[22], entity.getQuietQuit());
        cv.put(COLUMNS[23], entity.getQuietJoin());
        // The last two columns are put by literal name. They must stay equal to COLUMNS[24] and
        // COLUMNS[25].
        cv.put("watermark", entity.watermark);
        cv.put("validated", entity.extraFlag);

        return cv;
    }

    /**
     * 获取群组数据
     *
     * @param cursor 请求结果
     * @return Group实体
     */
    protected Group readGroup(Cursor cursor) {
        // Each getColumnIndex must find its column in the cursor, so cursors passed here need
        // every listed column, as the SELECT * in queryGroupsByIds provides.
        Group group = new Group();
        group.gid = cursor.getLong(cursor.getColumnIndex(COLUMNS[0]));
        group.groupName = cursor.getString(cursor.getColumnIndex(COLUMNS[1]));
        group.ownerId = cursor.getLong(cursor.getColumnIndex(COLUMNS[2]));
        group.remark = cursor.getString(cursor.getColumnIndex(COLUMNS[3]));
        group.bulletin = cursor.getString(cursor.getColumnIndex(COLUMNS[4]));
        group.desc = cursor.getString(cursor.getColumnIndex(COLUMNS[5]));
        group.friendlyLevel = cursor.getInt(cursor.getColumnIndex(COLUMNS[6]));
        group.ban = cursor.getInt(cursor.getColumnIndex(COLUMNS[7]));
        group.tag = cursor.getString(cursor.getColumnIndex(COLUMNS[8]));
        group.timestamp = cursor.getInt(cursor.getColumnIndex(COLUMNS[9]));
        group.head = cursor.getString(cursor.getColumnIndex(COLUMNS[10]));
        group.orderName = cursor.getString(cursor.getColumnIndex(COLUMNS[11]));
        group.scheme = cursor.getInt(cursor.getColumnIndex(COLUMNS[12]));
        group.chatOpt = cursor.getInt(cursor.getColumnIndex(COLUMNS[13]));
        group.msgObtainPages = cursor.getInt(cursor.getColumnIndex(COLUMNS[14]));
        group.msgObtainIndex = cursor.getInt(cursor.getColumnIndex(COLUMNS[15]));
        group.msgReadId = cursor.getLong(cursor.getColumnIndex(COLUMNS[16]));
        group.msgReadSbmi = cursor.getLong(cursor.getColumnIndex(COLUMNS[17]));
        group.memberTimestamp = cursor.getInt(cursor.getColumnIndex(COLUMNS[18]));
        group.contactsTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMNS[19]));
        group.cardTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMNS[20]));
        group.corpId = cursor.getInt(cursor.getColumnIndex(COLUMNS[21]));
        group.setQuietQuit(cursor.getInt(cursor.getColumnIndex(COLUMNS[22])));
        group.setQuietJoin(cursor.getInt(cursor.getColumnIndex(COLUMNS[23])));
        group.watermark = cursor.getInt(cursor.getColumnIndex("watermark"));
        group.extraFlag = cursor.getInt(cursor.getColumnIndex("validated"));

        return group;
    }

    /**
     * 得到数据库表列名
     *
     * @return 数据库列名集合
     */
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    /**
     * 返回数据库表名
     *
     * @return 数据库表名
     */
    @Override
    protected String getTable() {
        return "hi_group";
    }

    /**
     * 更新群规则
     *
     * @param gid    群组号
     * @param scheme 群规则选项
     * @return 是否成功
     */
    public boolean updateScheme(long gid, int scheme) {
        LogUtil.i("GroupDBUtil", "updateSetting：" + gid + ", scheme " + scheme);
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[12], scheme);
        // The overridden updateWhere evicts the group from the cache. The row is then re-read and
        // put back, so the cache holds what the database now has; under the cache's lock, which a
        // reload of the group list (GroupLogic.reloadGroupList) reads and puts under too.
        synchronized (GroupCache.getInstance()) {
            // The selection argument is the gid as a string, which is also what the updateWhere
            // override parses to choose the cache entry to evict.
            boolean update = updateWhere(cv, "_id=?", new String[]{String.valueOf(gid)});

            Group group = (Group) get(gid);
            GroupCache.getInstance().putGroup(group);
            return update;
        }
    }

    /**
     * 更新群组时间戳
     */
    public void resetTimestamps() {
        // This writes straight through the helper's writable database, skipping every override in
        // this class, so GroupCache entries keep their old timestamp. With a null where clause,
        // every row is updated.
        ContentValues cv = new ContentValues();
        cv.put("timestamp", "-1");
        getHelper().getWritableDb().update(getTable(), cv, null, null);
    }

    /**
     * 查询待刷新的群
     *
     * @return 群组列表
     */
    public List<Group> queryPendingGroups() {
        // Returns groups whose timestamp is still -1, that is, rows not written with a new
        // timestamp since resetTimestamps.
        return findListBy("timestamp=-1", (String[]) null, null);
    }


    //以下方法重写BaseDao基类方法，加入GroupCache 操作

    public boolean saveGroupById(Group entity, long id) {
        // The cache gets the entity before the database write, and it is not reverted when
        // updateById returns false.
        GroupCache.getInstance().putGroup(entity);
        return super.updateById(entity, id);
    }

    public boolean saveGroupByName(Group entity, String byName) {
        GroupCache.getInstance().putGroup(entity);
        return super.updateByKey(entity, byName);
    }

    public boolean saveGroupForKey(String key, Group entity, long id) {
        GroupCache.getInstance().putGroup(entity);
        return super.updateByColumn(key, entity, id);
    }

    @Override
    public boolean updateField(ContentValues values, String key, long value) {
        // Evicts by value, so the method assumes key names the id column. The callers in this
        // class all pass "_id" with a gid.
        GroupCache.getInstance().removeGroup(value);
        return super.updateField(values, key, value);
    }

    @Override
    public boolean updateFieldWithValue(ContentValues values, String key, String value) {
        try {
            //若有缓存需要，则更新缓存
            long cId = Long.parseLong(value);
            if (0 != cId) {
                GroupCache.getInstance().removeGroup(cId);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return super.updateFieldWithValue(values, key, value);
    }

    @Override
    public boolean updateWhere(ContentValues cv, String key, String[] value) {
        // Every selection argument that parses to a nonzero long is evicted as a gid, whatever
        // column the where clause names. {"123"} evicts group 123, {"abc"} evicts nothing, and an
        // empty array evicts nothing.
        for (String s : value) {
            long gid = 0;
            try {
                gid = Long.parseLong(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (0 != gid) {
                GroupCache.getInstance().removeGroup(gid);
            }
        }

        return super.updateWhere(cv, key, value);
    }

    @Override
    public void replaceAll(List list) {
        // The whole list is cached before the table contents are replaced. The raw List is assumed
        // to hold Group objects.
        GroupCache.getInstance().putGroups(list);
        super.replaceAll(list);
    }

    @Override
    public boolean replaceOne(Object entity) {
        // Routed through updateGroupCache, which calls super.replaceOne. Calling this.replaceOne
        // there would loop back here.
        return updateGroupCache((Group) entity);
    }

    @Override
    public long insertValue(Object entity) {
        // Same pattern as replaceOne: insertGroupCache calls super.insertValue so the override is
        // not re-entered.
        return insertGroupCache((Group) entity);
    }

    public boolean updateGroupCache(Group entity) {
        GroupCache.getInstance().putGroup(entity);
        return super.replaceOne(entity);
    }

    public long insertGroupCache(Group entity) {
        GroupCache.getInstance().putGroup(entity);
        return super.insertValue(entity);
    }

    @Override
    public boolean insertList(List list) {
        GroupCache.getInstance().putGroups(list);
        return super.insertList(list);
    }


    @Override
    public boolean deleteById(long id) {
        GroupCache.getInstance().removeGroup(id);
        return super.deleteById(id);
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readGroup(cursor);
    }

    @Override
    public boolean updateById(Object entity, long gid) {
        // BaseDao callers that update by id, key or column are routed through the save methods, so
        // the cache receives the entity on those paths as well.
        return saveGroupById((Group) entity, gid);
    }

    @Override
    public boolean updateByKey(Object entity, String groupName) {
        return saveGroupByName((Group) entity, groupName);
    }

    @Override
    public boolean updateByColumn(String key, Object entity, long value) {
        return saveGroupForKey(key, (Group) entity, value);
    }

    @Override
    public ContentValues toValues(Object obj) {
        return buildValues((Group) obj);
    }

    /**
     * 更新群的验证状态
     *
     * @param gid       群组号
     * @param validated 验证状态
     * @return 是否成功
     */
    public boolean updateValidated(long gid, int validated) {
        // Returns false when the group row does not exist. When the flag already equals validated,
        // nothing is written and true is returned.
        Group group = (Group) get(gid);
        if (group == null) {
            return false;
        }

        if (group.extraFlag != validated) {
            ContentValues cv = new ContentValues();
            cv.put("validated", validated);

            group.extraFlag = validated;
            GroupCache.getInstance().putGroup(group);
            return updateField(cv, "_id", gid);
        }

        return true;
    }

    /**
     * 更新群头像
     *
     * @param gid  群组号
     * @param head 头像
     * @return 是否成功
     */
    public boolean updateHead(long gid, String head) {
        // Returns false for an unknown gid. Otherwise the head is set on the loaded group, the
        // group is cached, and the column is then written through updateField.
        Group group = (Group) get(gid);
        if (group == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[10], head);
        group.head = head;
        GroupCache.getInstance().putGroup(group);
        return updateField(cv, "_id", gid);

    }

    public List<Group> queryUnvalidated(String order) {
        // Groups whose validated flag is 0, in the caller's order string.
        return findListBy("validated" + "=?",
                new String[] {
                    Integer.toString(0)
                }, order);
    }

    @Override
    public Cursor queryOrdered(String order) {
        // Same validated=0 filter, returned as a raw cursor. The caller owns the cursor and must
        // close it.
        return super.queryCursor("validated" + "=0", null, order);
    }

    /**
     * 删除多个id的群
     *
     * @param ids 记录id集合
     * @return boolean
     */
    @Override
    public boolean deleteIds(Long[] ids) {
        for (Long id : ids) {
            // Each id is evicted before the rows are deleted.
            GroupCache.getInstance().removeGroup(id);
        }
        return super.deleteIds(ids);
    }

    public void updateCorpId(long gid, int corpId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[21], corpId);
        // Goes through the updateWhere override, so the group is evicted from the cache as well as
        // updated.
        updateWhere(cv, "_id=?", new String[] {String.valueOf(gid)});
    }

    /**
     * Each key is a gid. Its list holds the corp id at index 0 and the watermark at index 1; for
     * example, key 42 with [3, 1] sets group 42's corp_id to 3 and watermark to 1. One
     * ContentValues is reused, and both keys are overwritten on each pass.
     */
    public void updateCorpAndWatermark(LongSparseArray<List<Integer>> list) {
        ContentValues cv = new ContentValues();
        final SQLiteDatabase database = getHelper().getWritableDb();
        database.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                cv.put(COLUMNS[21], list.valueAt(i).get(0));
                cv.put(COLUMNS[24], list.valueAt(i).get(1));
                updateWhere(cv, "_id=?", new String[]{String.valueOf(list.keyAt(i))});
            }
            database.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("GroupDBUtil", e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    public boolean resetCorpIds() {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[21], 0);
        // The empty argument array means the override evicts nothing, so groups with a corp id are
        // evicted here first.
        List<Group> groups = findListBy(COLUMNS[21] + "<>0", (String[]) null, null);
        for (Group group : groups) {
            GroupCache.getInstance().removeGroup(group.gid);
        }
        // An empty where clause updates every row, setting each corp_id to 0.
        return updateWhere(cv, "", new String[0]);
    }

    /**
     * 批量更新已读标记
     *
     * @param groupList 要更新的群
     * @return true为成功,false为失败
     */
    public boolean updateReadMarks(List<Group> groupList) {
        // Every group gets read-mark values; groups found in the cache are updated there too.
        // cvList and ids stay index-aligned for updateBatch.
        List<ContentValues> cvList = new ArrayList<>();
        long[] ids = new long[groupList.size()];

        for (int i = 0; i < ids.length; i++) {
            Group group = groupList.get(i);
            ContentValues cv = new ContentValues();

            Group cachedGroup = GroupCache.getInstance().loadGroup(group.gid, false);
            if (cachedGroup != null) {
                cachedGroup.msgReadSbmi = group.msgReadSbmi;
                cachedGroup.msgReadId = group.msgReadId;
                GroupCache.getInstance().putGroup(cachedGroup);
            }
            cv.put(COLUMNS[17], group.msgReadSbmi);
            cv.put(COLUMNS[16], group.msgReadId);

            cvList.add(cv);
            ids[i] = group.gid;
        }

        // Row i of cvList is applied to the row whose _id equals ids[i].
        return super.updateBatch(cvList, "_id", ids);
    }

    /**
     * query is put verbatim inside IN (...). For example, "1,2" returns groups 1 and 2 keyed by
     * gid. An empty query returns an empty array without touching the database.
     */
    public LongSparseArray<Group> queryGroupsByIds(String query) {
        LongSparseArray<Group> groups = new LongSparseArray<>();
        if (TextUtils.isEmpty(query)) {
            return groups;
        }

        Cursor cursor = rawQuery("SELECT * FROM hi_group where _id IN (" + query + ")", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Group group = readGroup(cursor);
                    if (group != null) {
                        groups.put(group.gid, group);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception | Error e) {
            LogUtil.e("GroupDBUtil", e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return groups;
    }


    /* ---- the same operations under the names the group logic calls them ---- */

    /**
     * Marks every group as pending (timestamp -1) until the server lists it again.
     */
    public void markAllDeleted() {
        resetTimestamps();
    }

    /**
     * The groups still pending after the update: the server no longer lists them.
     */
    public List<Group> getDeletedGroups() {
        return queryPendingGroups();
    }

    /**
     * Caches the group, then replaces its row through BaseDao's replaceOne.
     */
    public boolean updateGroup(Group group) {
        return updateGroupCache(group);
    }
}
