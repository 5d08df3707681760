/*
 * Stores and reads friend records in the per-account friends table and keeps FriendCache in step
 * with the writes it routes. getInstance keeps one instance per account id string in the shared
 * utilsCache and creates it on first use under a class lock. Rows are written from Friend objects
 * through toContentValues or FriendCVBuilder and read back through fromCursor, or through
 * EmployeeDbUtil.cursorToFriendBrief for the contact join. Many reads filter on identity=1, and
 * clearIdentity sets identity to 0 rather than deleting the row. Bulk writes run in one
 * transaction on the helper's database, and queryFriends keeps its last non-empty result in
 * cachedFriends until clearCache, stopRefresh or refreshFriendsAsync drops it.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.conversation.builder.FriendCVBuilder;
import com.baidu.hi.eapp.db.EmployeeDbUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.StaffDetail;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.kx.util.UtilPinyin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Data access object for the friends table on top of BaseDao; the columns array lists the table's
 * columns, and the overridden BaseDao writes update FriendCache alongside the database call.
 */
public class FriendsDBUtil extends BaseDao<Friend> {

    /**
     * friends 表的列
     */
    private static final String[] columns = {"_id", "team_id", "timestamp",
        "validated", "baiduid", "nickname", "monickername", "name",
        "personal_comment", "head_md5", "bad_head", "birthday",
        "personal_description", "gender", "status", "terminal_type",
        "display_name", "email", "get_latest", "chat_opt",
        "phone", "msg_obtain_all", "msg_obtain_now", "msg_first_merge",
        "msg_read_id", "msg_read_sbmi", "staff_timestamp", "is_baiduer",
        "staff_detail", "first_uflag", "second_uflag", "third_uflag",
        "q_type", "timestamp_old", "staff_dept", "staff_email",
        "staff_mobile", "staff_name", "staff_seat", "identity",
        "local_staff_timestamp", "last_update_staff_timestamp",
        "friendee_relation", "corp_relation"};

    /**
     * Builds a full row for one friend; columns such as email, phone and the msg_obtain columns
     * are not written here, so on an update they keep their stored values.
     */
    public ContentValues toContentValues(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("_id", friend.imId);
        values.put("team_id", friend.teamId);
        values.put("timestamp", friend.timestamp);
        values.put("validated", friend.validated);
        values.put("baiduid", friend.baiduId);
        values.put("nickname", friend.nickname);
        values.put("monickername", friend.monickerName);
        values.put("name", friend.name);
        values.put("personal_comment", friend.personalComment);
        values.put("head_md5", friend.headMd5);
        values.put("bad_head", friend.badHead);
        values.put("birthday", friend.birthday);
        values.put("personal_description", friend.personalDescription);
        values.put("gender", friend.gender);
        values.put("status", friend.status);
        values.put("terminal_type", friend.terminalType);
        // display_name holds the pinyin form of the sort name, so queries ordered by display_name
        // sort by pinyin rather than by the raw name.
        values.put("display_name", UtilPinyin.toPinyin(friend.getSortName()));
        values.put("get_latest", friend.getLatest);
        values.put("chat_opt", friend.chatOpt);
        values.put("msg_read_id", friend.msgReadId);
        values.put("msg_read_sbmi", friend.msgReadSbmi);
        values.put("staff_timestamp", friend.staffTimestamp);
        // Stored as 1 or 0; fromCursor reads it back as true only when the column holds 1.
        values.put("is_baiduer", friend.isBaiduer ? 1 : 0);
        // staff_detail is left out when there is no detail object, so an update through these
        // values keeps the stored XML instead of clearing it.
        if (friend.staffDetail != null) {
            values.put("staff_detail", friend.staffDetail.toXml());
        }
        values.put("first_uflag", friend.getFirstUflag());
        values.put("second_uflag", friend.getSecondUflag());
        values.put("third_uflag", friend.getThirdUflag());
        values.put("q_type", friend.qType);
        values.put("identity", friend.getIdentity());
        values.put("friendee_relation", friend.getFriendeeRelation());
        values.put("corp_relation", friend.getCorpRelation());
        return values;
    }

    /**
     * @param cursor
     *            通过cursor获得friend
     */
    private static Friend fromCursor(Cursor cursor, boolean getDetail) {
        Friend friend = new Friend();
        friend.imId = cursor.getLong(cursor.getColumnIndex("_id"));
        friend.teamId = cursor.getLong(cursor.getColumnIndex("team_id"));
        friend.timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
        friend.validated = cursor.getInt(cursor.getColumnIndex("validated"));
        friend.baiduId = cursor.getString(cursor.getColumnIndex("baiduid"));
        friend.monickerName = cursor.getString(cursor.getColumnIndex("monickername"));
        friend.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        friend.name = cursor.getString(cursor.getColumnIndex("name"));
        friend.personalComment = cursor.getString(cursor.getColumnIndex("personal_comment"));
        friend.headMd5 = cursor.getString(cursor.getColumnIndex("head_md5"));
        // Any stored value other than 1 reads as false.
        friend.badHead = cursor.getInt(cursor.getColumnIndex("bad_head")) == 1;
        friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        friend.personalDescription = cursor.getString(cursor.getColumnIndex("personal_description"));
        friend.gender = cursor.getInt(cursor.getColumnIndex("gender"));
        friend.status = cursor.getInt(cursor.getColumnIndex("status"));
        friend.terminalType = cursor.getInt(cursor.getColumnIndex("terminal_type"));
        friend.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        friend.getLatest = cursor.getInt(cursor.getColumnIndex("get_latest")) == 1;
        friend.chatOpt = cursor.getInt(cursor.getColumnIndex("chat_opt"));
        friend.msgReadId = cursor.getLong(cursor.getColumnIndex("msg_read_id"));
        friend.msgReadSbmi = cursor.getLong(cursor.getColumnIndex("msg_read_sbmi"));
        friend.staffTimestamp = cursor.getInt(cursor.getColumnIndex("staff_timestamp"));
        friend.isBaiduer = cursor.getInt(cursor.getColumnIndex("is_baiduer")) == 1;
        // The XML written by StaffDetail.toXml in toContentValues is parsed back here.
        friend.staffDetail = StaffDetail.parseStaffDetail(cursor.getString(cursor.getColumnIndex("staff_detail")));
        friend.setFirstUflag(cursor.getLong(cursor.getColumnIndex("first_uflag")));
        friend.setSecondUflag(cursor.getLong(cursor.getColumnIndex("second_uflag")));
        friend.setThirdUflag(cursor.getLong(cursor.getColumnIndex("third_uflag")));
        friend.qType = cursor.getInt(cursor.getColumnIndex("q_type"));
        friend.setIdentity(cursor.getInt(cursor.getColumnIndex("identity")));
        friend.setFriendeeRelation(cursor.getInt(cursor.getColumnIndex("friendee_relation")));
        friend.setCorpRelation(cursor.getInt(cursor.getColumnIndex("corp_relation")));
        return friend;
    }

    /**
     * Public entry used by the BaseDao override fromCursor(Cursor), so every BaseDao list or find
     * call on this table maps rows through it.
     */
    public static Friend cursorToFriend(Cursor cursor) {
        return fromCursor(cursor, true);
    }

    public FriendsDBUtil(String imidString) {
        super(imidString);
    }

    /**
     * Returns null when the account has no id string; otherwise uses double-checked locking on the
     * class, so two threads asking for the same account get one instance. For account id "123" the
     * cache key is "123_FriendsDBUtil".
     */
    public static FriendsDBUtil getInstance() {
        FriendsDBUtil friendsUtil = null;
        String imidString = AccountUtil.getInstance().getImidString();
        if (imidString != null && !imidString.isEmpty()) {
            String key = imidString + "_FriendsDBUtil";
            friendsUtil = (FriendsDBUtil) utilsCache.get(key);
            if (friendsUtil == null) {
                synchronized (FriendsDBUtil.class) {
                    friendsUtil = (FriendsDBUtil) utilsCache.get(key);
                    if (friendsUtil == null) {
                        friendsUtil = new FriendsDBUtil(imidString);
                        utilsCache.put(key, friendsUtil);
                    }
                }
            }
        }

        // reportCall is reached even when friendsUtil is null, so a missing account is still
        // reported.
        reportCall(friendsUtil, imidString, "FriendsDBUtil");
        return friendsUtil;

    }

    /**
     * Index 0 must stay "_id": updateOnlineState, updateFriends and insertOrUpdateFriends use
     * getColumns()[0] as their key column.
     */
    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "friends";
    }

    @Override
    protected Friend fromCursor(Cursor cursor) {
        return cursorToFriend(cursor);
    }

    @Override
    public ContentValues toValues(Friend t) {
        return toContentValues(t);
    }

    /**
     * Selects validated friends of one team and leaves out the row whose _id is the signed-in
     * account's own id; rows come ordered by status, then display_name.
     */
    private Cursor queryTeamFriendsCursor(long teamId) {
        String selection = "identity=1 AND validated=? AND team_id=? AND _id<>"
                + AccountUtil.getInstance().getImid();
        String[] selectArgs = new String[] { String.valueOf(1), String.valueOf(teamId) };
        return queryCursor(selection, selectArgs, "status ,display_name");
    }

    public List<Friend> getTeamFriends(long teamId) {
        List<Friend> friends = new ArrayList<Friend>();
        Cursor cursor = queryTeamFriendsCursor(teamId);
        try {
            // A null or empty cursor gives an empty list; if reading fails midway, the rows
            // already read are returned and the cursor is still closed in finally.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    friends.add(fromCursor(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return friends;
    }

    public Friend getFriendById(long imId) {
        return queryByIdAndIdentity(imId, 1);
    }

    /**
     * identity is bound as a string argument; getFriendById passes 1, so rows whose identity was
     * cleared to 0 are not found.
     */
    private Friend queryByIdAndIdentity(long imId, int identity) {
        String selection = "_id=?" + " and " + "identity=?";
        String[] selectionArgs = { String.valueOf(imId), String.valueOf(identity) };
        return findOneWhere(selection, selectionArgs);
    }

    /**
     * No identity filter, so unlike getFriendById this also returns rows that clearIdentity has
     * set to 0.
     */
    public Friend queryFriendById(long imId) {
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(imId) };
        return findOneWhere(selection, selectionArgs);
    }

    /**
     * Null or empty input returns the shared immutable empty list, so callers must not add to it.
     */
    public List<Friend> getFriendsByIds(long[] friendIds) {
        if (friendIds == null || friendIds.length <= 0) {
            return Collections.emptyList();
        }
        // The id list is built from Arrays.toString: for {3, 7} the text "[3, 7]" loses its
        // brackets and gives "_id in ( 3, 7 )", with no selection arguments.
        String listString = Arrays.toString(friendIds);
        String arrayString = listString.replace("[", "");
        arrayString = arrayString.replace("]", "");
        String selection = "_id in ( " + arrayString + " )";
        return findListBy(selection, null, "status ,display_name");
    }

    /**
     * Sets timestamp to -1 on every identity=1 row; rows written again afterwards with a real
     * timestamp survive, and removeAllOldFriends then deletes the rows still at -1.
     */
    public void markAllFriendsStale() {
        ContentValues values = new ContentValues();
        values.put("timestamp", "-1");
        getHelper().getDatabase().update(getTable(), values, "identity=1", null);
    }

    /**
     * No where clause, so every row in the table is changed; first_uflag is left as it is.
     */
    public void clearUflags() {
        ContentValues values = new ContentValues();
        values.put("second_uflag", 0);
        values.put("third_uflag", 0);
        getHelper().getDatabase().update(getTable(), values, null, null);
    }

    /**
     * Deletes each stale friend's conversation rows and then the stale friend rows in one
     * transaction, so a failure rolls back both steps and returns false. The database is written
     * directly, so FriendCache is not updated here.
     */
    public boolean removeAllOldFriends() {
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            // delete conversation
            Cursor cursor = db.rawQuery("select * from friends where identity=1 and timestamp=-1", null);
            long _id = 0L;
            if (cursor != null && cursor.moveToFirst()) {
                // For each stale friend, conversation rows whose opposite_uid is that friend's _id
                // with msg_type 0 and type 1 are deleted.
                do {
                    int index = cursor.getColumnIndex("_id");
                    _id = cursor.getLong(index);
                    String selection = "opposite_uid = ? and msg_type = 0 and type = 1";
                    db.delete("conversation", selection, new String[] { String.valueOf(_id) });
                } while (cursor.moveToNext());
                cursor.close();
            }
            closeCursor(cursor);
            db.delete(getTable(), "timestamp = -1 ", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("FriendsDBUtil", "removeAllOldFriends error!", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;

    }

    /**
     * Does not delete rows: each id that still has an identity=1 row gets identity 0 through
     * clearIdentity, all inside one transaction; on an exception the transaction is rolled back
     * and nothing is reported to the caller.
     */
    public void batchDeleteFriends(List<Long> friendIds) {
        if (friendIds == null || friendIds.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            for (long id : friendIds) {
                // getFriendById checks identity=1, so ids with no row or an already cleared row
                // are skipped.
                if (getFriendById(id) != null) {
                    clearIdentity(id);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("FriendsDBUtil", "batchDeleteFriends error!", e);
        } finally {
            db.endTransaction();
        }
    }

    public Friend queryFirstFriend(String whereClause, String[] whereArgs, String orderBy) {
        return findOneOrdered(whereClause, whereArgs, orderBy);
    }

    /**
     * Deletes the row by imId in its own transaction and returns false if the delete throws;
     * FriendCache is not touched, unlike deleteById.
     */
    public boolean removeFriend(Friend friend) {
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            db.delete(getTable(), "_id =  " + friend.imId, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("FriendsDBUtil", "removeFriend error!", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;

    }

    /**
     * 全量更新好友在线状态
     * 
     * @param friendStatus
     *            全量的在线状态集合
     */
    public void updateOnlineState(List<Friend> friendStatus) {
        if (friendStatus == null || friendStatus.size() == 0) {
            return;
        }
        SQLiteDatabase db = getHelper().getDatabase();
        FriendCVBuilder friendCVBuilder = new FriendCVBuilder();
        db.beginTransaction();
        try {

            // A blank Friend carries the bulk status, and its timestamp and terminal type are
            // written together with it.
            Friend friend = new Friend();
            // 先将所有好友的状态置为 5
            friend.status = 5;
            friendCVBuilder.setValue(friend);
            friendCVBuilder.putStatus().putTimestamp().putTerminalType();
            ContentValues values = friendCVBuilder.build();
            db.update(getTable(), values, "identity=?", new String[] { "1" });

            // 未验证的好友状态置为 6
            friend.status = 6;
            friendCVBuilder.setValue(friend);
            friendCVBuilder.putStatus().putTimestamp().putTerminalType();
            ContentValues values1 = friendCVBuilder.build();
            db.update(getTable(), values1, "identity=? and "
                    + "validated=?", new String[] { "1", String.valueOf(0) });

            // 修改好友在线状态
            for (int i = 0; i < friendStatus.size(); i++) {
                // 更新在线状态
                Friend ft = friendStatus.get(i);
                // The same builder is reused for each friend; each row is keyed by that friend's
                // imId, and an imId with no row changes nothing.
                friendCVBuilder.setValue(ft);
                ContentValues cv = friendCVBuilder.putStatus().putTerminalType().putTimestamp().build();

                db.update(getTable(), cv, getColumns()[0] + "=?", new String[] { String.valueOf(ft.imId) });
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("FriendsDBUtil", "updateOnlineState:: " + e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Applies each builder's values to the row keyed by its friend's imId. The cache refresh
     * happens inside the loop, so cache changes stay even if the transaction later rolls back.
     */
    public void updateFriends(List<FriendCVBuilder> friends) {
        if (friends == null || friends.size() == 0) {
            return;
        }

        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < friends.size(); i++) {
                FriendCVBuilder f = friends.get(i);
                db.update(getTable(), f.build(), getColumns()[0] + "=?", new String[] { String.valueOf(f.getValue().imId) });
                FriendCache.getInstance().refreshFriend(f);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("FriendsDBUtil", "updateFriends:: " + e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Tries an update first and falls back to a full save when no row matched. For example, a
     * friend with imId 42 that has no row gets updateCount 0 and is written through updateFriend.
     * dataType picks which columns FriendCVBuilder.buildValues puts.
     */
    public void insertOrUpdateFriends(List<Friend> friends, int dataType) {
        if (friends == null || friends.size() == 0) {
            return;
        }

        FriendCVBuilder builder = new FriendCVBuilder();
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < friends.size(); i++) {
                Friend f = friends.get(i);
                builder.setValue(f);
                ContentValues cv = builder.buildValues(dataType);
                int updateCount = db.update(getTable(), cv, getColumns()[0] + "=?", new String[] { String.valueOf(f.imId) });
                if (updateCount <= 0) {
                    updateFriend(f);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.i("FriendsDBUtil", "insertOrUpdate::exception->" + e);
        } finally {
            db.endTransaction();
        }
        //update cache in last
        FriendCache.getInstance().mergeFriends(friends, dataType);
    }

    /**
     * Puts the friend in FriendCache first, then calls super.insert; calling this.insert here
     * would loop, since insert is overridden to call back into this method.
     */
    public long insertFriend(Friend friend) {
        FriendCache.getInstance().putFriend(friend);
        return super.insert(friend);
    }

    /**
     * Routes BaseDao inserts through insertFriend so the cache write is never skipped.
     */
    @Override
    public long insert(Friend friend) {
        return insertFriend(friend);
    }

    /**
     * Caches each friend before the batch insert; the list must not be null.
     */
    @Override
    public boolean insertAll(List<Friend> list) {
        for (Friend friend : list) {
            FriendCache.getInstance().putFriend(friend);
        }
        return super.insertAll(list);
    }

    /**
     * Writes to the database first, then caches the whole list.
     */
    @Override
    public void saveAll(List<Friend> list) {
        super.saveAll(list);
        FriendCache.getInstance().putFriends(list);
    }

    /**
     * Must call super.save, not save, since save is overridden to come back here; the cache gets
     * the friend whatever the save returns.
     */
    public boolean updateFriend(Friend friend) {
        boolean res = super.save(friend);
        FriendCache.getInstance().putFriend(friend);
        return res;
    }

    @Override
    public boolean save(Friend friend) {
        return updateFriend(friend);
    }

    /**
     * The cached entry is removed before the row is deleted.
     */
    @Override
    public boolean deleteById(long id) {
        FriendCache.getInstance().removeFriend(id);
        return super.deleteById(id);
    }

    /**
     * Id 0 is skipped for the cache but still passed to the database delete; a null element throws
     * NullPointerException when unboxed.
     */
    @Override
    public boolean deleteByIds(Long[] ids) {
        for (long id : ids) {
            if (id != 0) {
                FriendCache.getInstance().removeFriend(id);
            }
        }
        return super.deleteByIds(ids);
    }

    /**
     * Each where argument is read as a friend id for cache removal; a non-numeric argument is
     * logged and skipped, and the database delete still runs with all arguments.
     */
    @Override
    public boolean delete(String whereClause, String[] whereArgs) {
        for (String id : whereArgs) {
            try {
                long idl = Long.parseLong(id);
                if (idl != 0) {
                    FriendCache.getInstance().removeFriend(idl);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return super.delete(whereClause, whereArgs);
    }

    /**
     * Empties FriendCache, then the table.
     */
    @Override
    public void clearAll() {
        FriendCache.getInstance().clear();
        super.clearAll();
    }

    /**
     * Caches the whole friend object although only the named column is written to the table.
     */
    @Override
    public boolean updateColumnById(String column, Friend friend, long keyId) {
        FriendCache.getInstance().putFriend(friend);
        return super.updateColumnById(column, friend, keyId);
    }

    /**
     * Uses replaceFriend rather than putFriend before updating the row by keyId.
     */
    @Override
    public boolean updateById(Friend friend, long keyId) {
        FriendCache.getInstance().replaceFriend(friend);
        return super.updateById(friend, keyId);
    }

    @Override
    public boolean updateByColumn(Friend friend, String column) {
        FriendCache.getInstance().putFriend(friend);
        return super.updateByColumn(friend, column);
    }

    /**
     * Only raw ContentValues are known here, so the cached entry for that id is dropped instead of
     * patched.
     */
    @Override
    public boolean updateValuesById(ContentValues updateMaps, String whereClause, long whereArgs) {
        FriendCache.getInstance().removeFriend(whereArgs);
        return super.updateValuesById(updateMaps, whereClause, whereArgs);
    }

    /**
     * The single argument is treated as an id; id 0 or a non-numeric value leaves the cache
     * untouched.
     */
    @Override
    public boolean updateValuesByArg(ContentValues updateMaps, String whereClause, String whereArgs) {
        try {
            long id = Long.parseLong(whereArgs);
            if (id != 0) {
                FriendCache.getInstance().removeFriend(id);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return super.updateValuesByArg(updateMaps, whereClause, whereArgs);
    }

    /**
     * Same cache handling as delete: each numeric, non-zero argument drops that id from the cache
     * before the update.
     */
    @Override
    public boolean updateValuesByArgs(ContentValues updateMaps, String whereClause, String[] whereArgs) {
        for (String id : whereArgs) {
            try {
                long idl = Long.parseLong(id);
                if (idl != 0) {
                    FriendCache.getInstance().removeFriend(idl);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return super.updateValuesByArgs(updateMaps, whereClause, whereArgs);
    }

    /**
     * Same team filter as getTeamFriends but through findListBy and without leaving out the
     * signed-in account's own row.
     */
    public List<Friend> queryTeamFriends(final long team_id) {
        return findListBy("team_id=? and validated=? and identity=1", new String[] {
                String.valueOf(team_id), String.valueOf(1) }, "status ,display_name");
    }

    /**
     * Counts rows by fetching only _id and reading the cursor's row count; a null cursor gives 0.
     */
    public int countTeamFriends(final long team_id) {
        Cursor cursor = queryColumns(new String[] { "_id" }, "team_id=? and validated=? and "
                + "identity=1", new String[] { String.valueOf(team_id), String.valueOf(1) });
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }

        closeCursor(cursor);
        return count;
    }

    /**
     * clear identity from friends table
     */
    public void clearIdentity(long ftId) {
        ContentValues values = new ContentValues();
        values.put("identity", "0");
        getHelper().getDatabase().update(getTable(), values, "_id=?", new String[] { String.valueOf(ftId) });
    }

    /**
     * 生成queryFriendsWhere接口的selection，限定了条件IDENTITY=1
     *
     * @param where
     *            查询的额外条件
     */
    public List<Friend> queryFriendsWhere(String where, String[] selectionArgs, String sortOrder) {
        String selection = "";
        if (where != null && where.length() > 0) {
            selection += "identity=1 and " + where;
        } else {
            selection += "identity=1";
        }
        return findListBy(selection, selectionArgs, sortOrder);
    }

    /**
     * 查询IM联系人列表
     *
     * @param where
     *            SQL查询where语句，可无
     * @param selectionArgs
     *            查询参数,可无
     * @param sortOrder
     *            查询排序语句，可无
     */
    private Cursor queryContacts(String where, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            String query = "select "
                    + " friends._id as _id"
                    + ",friends.bad_head"
                    + ",friends.baiduid"
                    + ",friends.display_name"
                    + ",friends.email"
                    + ",friends.head_md5"
                    + ",friends.identity"
                    + ",friends.monickername"
                    + ",friends.name"
                    + ",friends.nickname"
                    + ",friends.phone"
                    + ",friends.validated"
                    + ",friends.status"
                    + ",friends.terminal_type"
                    + ",employee._id"
                    + ",employee.e_corp_id"
                    + ",employee.e_data_code"
                    + ",employee.e_department"
                    + ",employee.e_email"
                    + ",employee.e_mobile"
                    + ",employee.e_attr"
                    + ",employee.e_name"
                    + ",employee.e_position"
                    + ",employee.e_user_id"
                    + ",employee.e_medals"
                    + " from friends left join employee on employee._id=friends._id and employee.e_corp_id=?"
                    + " where friends.identity=1 and friends.validated=1";
            // where and sortOrder are pasted into the SQL text, so only their placeholders are
            // bound.
            if (!TextUtils.isEmpty(where)) {
                query += " and " + where;
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                query += " order by " + sortOrder;
            }
            String[] selectionArgs1;
            // The corp id fills the first placeholder, in the join, so the caller's arguments move
            // up by one: args ["x"] become [corpId, "x"].
            if (selectionArgs == null || selectionArgs.length <= 0) {
                selectionArgs1 = new String[] { String.valueOf(AccountUtil.getInstance().getCorpId()) };
            } else {
                selectionArgs1 = new String[selectionArgs.length + 1];
                selectionArgs1[0] = String.valueOf(AccountUtil.getInstance().getCorpId());
                System.arraycopy(selectionArgs, 0, selectionArgs1, 1, selectionArgs.length);
            }
            result = rawQuery(query, selectionArgs1);
        } else {
            String query = "select "
                + " friends._id as _id"
                + ",friends.bad_head"
                + ",friends.baiduid"
                + ",friends.display_name"
                + ",friends.email"
                + ",friends.head_md5"
                + ",friends.identity"
                + ",friends.monickername"
                + ",friends.name"
                + ",friends.nickname"
                + ",friends.phone"
                + ",friends.validated"
                + ",friends.status"
                + ",friends.terminal_type"
                + ",employee._id"
                + ",employee.e_corp_id"
                + ",employee.e_data_code"
                + ",employee.e_department"
                + ",employee.e_email"
                + ",employee.e_mobile"
                + ",employee.e_attr"
                + ",employee.e_name"
                + ",employee.e_position"
                + ",employee.e_user_id"
                + ",employee.e_medals"
                + " from friends left join employee on employee._id=friends._id and employee.e_corp_id<0"
                + " where friends.identity=1 and friends.validated=1";
            if (!TextUtils.isEmpty(where)) {
                query += " and " + where;
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                query += " order by " + sortOrder;
            }
            result = rawQuery(query, selectionArgs);
        }
        return result;
    }
    /**
     * 清空缓存并异步重新查询联系人
     */
    public void refreshFriendsAsync() {
        cachedFriends = null;//先对缓存进行清空
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                queryFriends(null, null, null);
            }
        });
    }

    /**
     * The search that used the cached list is over: the cache is let go.
     */
    public void stopRefresh() {
        clearCache();
    }

    /**
     * 清除缓存数据
     */
    public void clearCache(){
        cachedFriends = null;
    }

    /**
     * 联系人查询结果缓存
     */
    private List<Friend> cachedFriends = null;

    /**
     * 查询通讯录，非空结果会被缓存
     */
    public List<Friend> queryFriends(String where, String[] selectionArgs, String sortOrderBy) {
        if (cachedFriends != null && cachedFriends.size() > 0) {
            return cachedFriends;
        }
        List<Friend> result = null;
        long time = System.currentTimeMillis();
        Cursor cursor = queryContacts(where, selectionArgs, sortOrderBy);
        long time2 = System.currentTimeMillis();
        // The logged durations are time spent querying and reading the cursor; they do not affect
        // the result.
        LogUtil.D("query_contact_time", "query_contact_time 1=" + (time2 - time));
        if (cursor != null && cursor.moveToFirst()) {
            result = new ArrayList<Friend>();
            long time3 = System.currentTimeMillis();
            LogUtil.D("query_contact_time", "query_contact_time moveToFirst=" + (time3 - time2));
            while (!cursor.isAfterLast()) {
                Friend friend = EmployeeDbUtil.cursorToFriendBrief(cursor);
                if (friend != null) {
                    result.add(friend);
                }
                cursor.moveToNext();
            }
        }
        closeCursor(cursor);
        long time4 = System.currentTimeMillis();
        LogUtil.D("query_contact_time", "query_contact_time 2=" + (time4 - time2));
        cachedFriends = result;
        return result;
    }

    /**
     * 查询好友总数
     */
    public int countValidatedFriends() {
        return queryFriendsWhere("validated =1 ", null, null).size();
    }

    /**
     * 批量更新好友消息读取状态
     */
    public boolean updateReadState(List<Friend> list) {
        List<ContentValues> contentValues = new ArrayList<ContentValues>();
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            Friend f = list.get(i);
            ContentValues values = new ContentValues();
            Friend oldFriend = FriendCache.getInstance().loadFriend(f.imId);
            if (oldFriend != null) {
                oldFriend.msgReadSbmi = f.msgReadSbmi;
                oldFriend.msgReadId = f.msgReadId;
                FriendCache.getInstance().putFriend(oldFriend);
                values.put("msg_read_sbmi", oldFriend.msgReadSbmi);
                values.put("msg_read_id", oldFriend.msgReadId);
            }
            contentValues.add(values);
            ids[i] = f.imId;
        }

        return super.batchUpdate(contentValues, "_id", ids);
    }

    /* ---- the same queries under the names the contact logic calls them ---- */

    public int getFriendCount() {
        return countValidatedFriends();
    }

    /**
     * Leaves out the signed-in account's own row, unlike queryTeamFriends.
     */
    public List<Friend> getFriendsByTeam(long teamId) {
        return getTeamFriends(teamId);
    }

    /**
     * Counts through countTeamFriends, which does not leave out the signed-in account's own row.
     */
    public int getTeamFriendCount(long teamId) {
        return countTeamFriends(teamId);
    }

    /**
     * Passes the clause and order straight to findOneOrdered without an identity filter.
     */
    public Friend queryFriend(String whereClause, String[] whereArgs, String orderBy) {
        return queryFirstFriend(whereClause, whereArgs, orderBy);
    }

    /**
     * Update-or-save with cache merge, as in insertOrUpdateFriends.
     */
    public void saveFriends(List<Friend> friends, int dataType) {
        insertOrUpdateFriends(friends, dataType);
    }

    /**
     * Runs the three-step status reset and per-friend update of updateOnlineState.
     */
    public void updateFriendStatuses(List<Friend> friends) {
        updateOnlineState(friends);
    }

    /**
     * The friends changed: the cached list is dropped and read again.
     */
    public void notifyChanged() {
        // Drops cachedFriends at once; the refill runs on the thread pool, so the new list may not
        // be ready when this returns.
        refreshFriendsAsync();
    }
}
