/*
 * Stores and reads the group_member table for the signed-in account, where each row links a group
 * id to a friend id and carries the member's role (identity_type), group-card fields and a count
 * of how often the member was @-mentioned in that group. getInstance keeps one instance per
 * account imid. The overridden BaseDao hooks route to buildValues and readMember, the same column
 * mapping the local queries use. Queries that need names or online status join group_member to the
 * friends table on friend_id = friends._id. Role changes rewrite identity_type, where 2 marks the
 * owner, 1 a manager and 0 a plain member, and the bulk writes run inside one database
 * transaction.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.group.api.GroupCardManager;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupMemberDBUtil extends BaseDao {
    private static final String TAG = "GroupMemberDBUtil";

    /**
     * Other methods pick columns by index: 1 is group_id, 2 is friend_id and 5 to 8 are the card
     * fields. Reordering this array changes what getMemberCard and insertIfAbsent query.
     * getMembersDescending also selects exactly these columns through getColumns.
     */
    private static final String[] COLUMNS = new String[] {
        "_id",
        "group_id",
        "friend_id",
        "moniker",
        "identity_type",
        "card_name",
        "card_phone",
        "card_email",
        "card_remark",
        "group_at_freq"
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readMember(cursor);
    }

    @Override
    protected ContentValues toValues(Object value) {
        // The cast means any value that is not a GroupMember fails with a ClassCastException.
        return buildValues((GroupMember)value);
    }

    private GroupMemberDBUtil(String imid) {
        super(imid);
    }

    /**
     * Returns null when the account has no imid or an empty one; reportCall still runs in that
     * case, so callers must handle a null result. Otherwise the instance is cached under the key
     * imid + "_GroupMemberDBUtil", so switching accounts yields a separate object bound to that
     * account's imid.
     */
    public static GroupMemberDBUtil getInstance() {
        String imid = AccountUtil.getInstance().getImidString();
        GroupMemberDBUtil instance = null;
        if (imid != null && !imid.isEmpty()) {
            String key = imid + "_GroupMemberDBUtil";
            instance = (GroupMemberDBUtil) utilsCache.get(key);
            if (instance == null) {
                synchronized (GroupMemberDBUtil.class) {
                    // Read again under the class lock because another thread may have created and
                    // cached the instance between the first unlocked check and taking the lock;
                    // without this, two instances could be built for one account.
                    instance = (GroupMemberDBUtil) utilsCache.get(key);
                    if (instance == null) {
                        instance = new GroupMemberDBUtil(imid);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }

        reportCall(instance, imid, TAG);
        return instance;
    }

    /**
     * 创建数据列
     */
    protected ContentValues buildValues(GroupMember groupMember) {
        // _id is never put, so inserts let the database assign the key and updates built from this
        // map leave the key unchanged. Every other column is written, including null card fields,
        // so an update with this map overwrites all stored values with the object's current ones.
        ContentValues values = new ContentValues();
        values.put("group_id", groupMember.groupId);
        values.put("friend_id", groupMember.friendId);
        values.put("moniker", groupMember.moniker);
        values.put("identity_type", groupMember.identityType);
        values.put("card_name", groupMember.cardName);
        values.put("card_phone", groupMember.cardPhone);
        values.put("card_email", groupMember.cardEmail);
        values.put("card_remark", groupMember.cardRemark);
        values.put("group_at_freq", groupMember.groupAtFreq);
        return values;
    }

    /**
     * 读取成员信息
     */
    protected GroupMember readMember(Cursor cursor) {
        // Columns are looked up by name, so the same reader works on plain group_member cursors
        // and on the joined group_member/friends cursor used by getGroupMembers. imid, friendId
        // and uid all end up holding the same friend_id value.
        GroupMember member = new GroupMember();
        // Card fields and moniker go through getString, while ids and counters are read as
        // numbers.
        member.id = getLong(cursor, "_id");
        member.groupId = getLong(cursor, "group_id");
        member.imid = member.friendId = getLong(cursor, "friend_id");
        // the member's uid, which GroupCardDb matches the fetched cards on
        member.uid = member.friendId;
        member.moniker = getString(cursor, "moniker");
        member.identityType = getInt(cursor, "identity_type");
        member.cardName = getString(cursor, "card_name");
        member.cardPhone = getString(cursor, "card_phone");
        member.cardEmail = getString(cursor, "card_email");
        member.cardRemark = getString(cursor, "card_remark");
        member.groupAtFreq = getInt(cursor, "group_at_freq");
        return member;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "group_member";
    }

    /**
     * groupId and the excluded ids are appended into the SQL text as numbers. For example, the
     * exclude list [7, 9] appends " and friends._id not in (7,9)": each id gets a trailing comma,
     * and the replace step turns the last comma into ")". Returns null if rawQuery throws. The
     * caller owns the returned cursor and must close it.
     */
    Cursor queryGroupMembers(long groupId, List<Long> excludeFriendIds) {
        String sql = "select * from group_member,friends where group_member.friend_id = friends._id and group_member.group_id = " +
            groupId;
        // 排除指定的好友ID
        if (excludeFriendIds != null && excludeFriendIds.size() > 0) {
            StringBuilder notInIds = new StringBuilder(" and friends" +
                "")
                .append("._id").append(" not in ").append("(");

            for (Long friendId : excludeFriendIds) {
                notInIds.append(friendId).append(",");
            }

            notInIds.replace(notInIds.length() - 1, notInIds.length(), ")");

            sql = sql + notInIds;
        }
        // Sorting by identity_type descending puts the owner (2) first, then managers (1), then
        // plain members (0). Within each role, rows sort by the friend's status and then by
        // display_name. getGroupMembers relies on owners coming first.
        sql = sql + "  order by identity_type desc,status,display_name";
        try {
            return getHelper().getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllGroupMember-rawQuery");
        }
        return null;
    }

    /**
     * 查找指定群全部的成员
     */
    public List<GroupMember> getGroupMembers(long groupId, List<Long> excludeIds) {
        // Returns an empty list, never null, when the query fails. Each joined row yields a
        // GroupMember plus a Friend built from the same row by FriendsDBUtil.cursorToFriend. If
        // reading throws partway, the members collected so far are returned after the cursor is
        // closed.
        List<GroupMember> members = new ArrayList<GroupMember>();
        Cursor cursor = queryGroupMembers(groupId, excludeIds);
        if (cursor == null) {
            return members;
        }

        try {
            // Because owner rows sort first, the first identity_type 2 row is kept and any later
            // ones are skipped. The list therefore holds at most one owner even if several rows
            // are marked as owner.
            boolean bOwner = false;
            while (cursor.moveToNext()) {
                GroupMember member = readMember(cursor);

                // 只保留第一个群主
                if (member.identityType == 2) {
                    if (!bOwner) {
                        bOwner = true;
                    } else {
                        continue;
                    }
                }

                member.friends = FriendsDBUtil.cursorToFriend(cursor);

                members.add(member);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            closeCursor(cursor);
        }
        return members;
    }


    /**
     * 得到群成员的主要信息（不包括本人）
     * */
    public List<Friend> getMemberInfos(long groupId) {
        // Builds lightweight Friend objects from the join, in no set order, and skips the
        // signed-in user. Unlike getGroupMembers, it returns null rather than an empty list when
        // the query throws.
        Cursor cursor = null;
        String sql = "SELECT group_member.card_name, group_member.identity_type, group_member.group_at_freq, friends._id, friends.monickername, friends.nickname, friends.baiduid, friends.head_md5, friends.is_baiduer, friends.staff_name FROM group_member, friends where group_member.group_id = "
                + groupId + " AND group_member.friend_id = friends._id";
        try {
            List<Friend> listFriend = new ArrayList<Friend>();
            cursor = getHelper().getDatabase().rawQuery(sql, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    Friend friend = new Friend();
                    friend.imId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The row for the current account is dropped here, so the result lists
                    // everyone except the caller.
                    if (friend.imId == AccountUtil.getInstance().getImid()) {
                        continue;
                    }
                    friend.baiduId = cursor.getString(cursor.getColumnIndex("baiduid"));
                    friend.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    friend.monickerName = cursor.getString(cursor.getColumnIndex("monickername"));
                    friend.headMd5 = cursor.getString(cursor.getColumnIndex("head_md5"));
                    friend.isBaiduer = cursor.getInt(cursor.getColumnIndex("is_baiduer")) == 1;
                    String groupCardName = cursor.getString(cursor.getColumnIndex("card_name"));
                    friend.identityType = cursor.getInt(cursor.getColumnIndex("identity_type"));
                    friend.groupAtFreq = cursor.getInt(cursor.getColumnIndex("group_at_freq"));

                    // A GroupCard holding only the name is attached, and only when card_name is
                    // non-empty. Members without a card name keep whatever card Friend has by
                    // default.
                    if (groupCardName != null && groupCardName.length() > 0) {
                        GroupCard card = new GroupCard();
                        card.name = groupCardName;
                        friend.setGroupCard(card);
                    }
                    listFriend.add(friend);
                }
            }
            return listFriend;
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllGroupMember-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * 得到全部的成员ID
     */
    public List<Long> getFriendIds(long groupId) {
        // Reads group_member alone with no join, so ids without a matching friends row are
        // included; compare getExistingContactIds. Returns an empty list when the group has no
        // rows and null when the query throws.
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        String sql = "select friend_id from group_member where group_id="
                + groupId;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(cursor.getColumnIndex("friend_id")));
                }
            }
            return ids;
        } catch (Exception e) {
            LogUtil.e(TAG, "getAllGroupMember-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * 得到某群中的好友
     */
    public List<Long> getExistingContactIds(long groupId) {
        // The join keeps only friend ids that also have a row in friends. A group member whose
        // friend record was never stored is therefore left out, and getFriendIds would still list
        // it. Returns null on failure.
        List<Long> friendids = new ArrayList<Long>();
        String sql = "SELECT friend_id FROM group_member,friends WHERE group_id="
                + groupId + " AND group_member.friend_id=friends._id";
        Cursor cursor = null;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    friendids.add(cursor.getLong(cursor.getColumnIndex(
                            "friend_id")));
                }
            }
            return friendids;
        } catch (Exception e) {
            LogUtil.e(TAG, "getHasExistContacts-rawQuery");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 查找指定群在线成员的数量
     */
    public int countOnlineMembers(long groupId) {
        // Counts joined rows whose friends.status is below 4. The result stays 0 when the query
        // throws or yields no row, so a failure cannot be told apart from an empty group.
        String sql = "select COUNT(*) from group_member,friends where friend_id = friends._id and group_id = " +
            groupId + " and status < 4 order by status,identity_type desc,display_name ";
        Cursor cursor = null;
        int counts = 0;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                counts = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getAllOnlineGroupMember-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return counts;
    }

    /**
     * Uses bound arguments and returns null when the pair has no row. There is no catch block, so
     * a query exception reaches the caller after the finally closes the cursor.
     */
    public GroupMember getMember(long groupId, long iMId) {
        String sql = "select * from group_member where group_id=? and friend_id=?";
        Cursor c = null;
        try {
            c = rawQuery(sql, new String[]{String.valueOf(groupId), String.valueOf(iMId)});
            if (c.moveToFirst()) {
                return readMember(c);
            }
        } finally {
            closeCursor(c);
        }
        return null;
    }

    // 得到群成员的群名片
    public GroupCard getMemberCard(long gid, long uid){
        // Always returns a card with gid and uid set, even when no row matches; in that case name,
        // phone, email and remark keep their defaults. The four selected columns are card_name,
        // card_phone, card_email and card_remark in that order, which is why positions 0 to 3 are
        // read below. The limit "1" keeps a single row.
        GroupCard card = new GroupCard();
        card.gid = gid;
        card.uid = uid;

        String selection = COLUMNS[1] + "=? and " + COLUMNS[2] + "=?";
        Cursor cursor = queryColumnsLimited(new String[] { COLUMNS[5], COLUMNS[6], COLUMNS[7], COLUMNS[8]}, selection,
                new String[] { Long.toString(gid), Long.toString(uid)}, null, "1");
        if(cursor != null && cursor.moveToFirst()) {
            card.name = cursor.getString(0);
            card.phone = cursor.getString(1);
            card.email = cursor.getString(2);
            card.remark = cursor.getString(3);
        }
        if (cursor != null){
            cursor.close();
        }
        return card;
    }

    /**
     * Inserts rows holding only group_id and friend_id, so role, card fields and @ count take the
     * table defaults. No check for existing pairs is made here. All inserts share one transaction:
     * an exception skips setTransactionSuccessful, so endTransaction rolls back the whole batch. A
     * null list throws inside the try and is logged.
     */
    public void batchInsertMembers(long groupId, List<Long> friendIds) {
        SQLiteDatabase db = null;
        try {
            db = getHelper().getDatabase();
            db.beginTransaction();
            for (Long friendId : friendIds) {
                ContentValues v = new ContentValues();
                v.put("group_id", groupId);
                v.put("friend_id", friendId);
                db.insert(getTable(), null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "batchInsertGroupMember error!", e);
        } finally {
            // db stays null only when getDatabase threw, and then no transaction was begun that
            // needs ending.
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * 得到所有的管理员
     * **/
    public List<GroupMember> getManagers(long gId) {
        // Returns only rows with identity_type 1, so the owner (2) is not included. On an empty
        // cursor, moveToFirst leaves isAfterLast true and the loop never runs. If reading throws,
        // the managers collected so far are returned.
        List<GroupMember> managers = new ArrayList<GroupMember>();

        String sql = "select * from group_member where group_id=? and identity_type=?";
        Cursor c = null;
        try {
            c = rawQuery(sql, new String[] { String.valueOf(gId), String.valueOf(1)});

            c.moveToFirst();
            while (!c.isAfterLast()) {
                managers.add(readMember(c));
                c.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return managers;
    }

    /**
     * The demotion must run before the promotion. In the other order, a member who was already
     * owner would be promoted and then demoted back to 0 in the same call. Both updates share one
     * transaction, and the method is synchronized on the instance so two concurrent owner changes
     * cannot interleave their steps.
     */
    public synchronized void setOwner(long gid, long friendId) {
        SQLiteDatabase db = null;
        try {
            db = getHelper().getDatabase();
            db.beginTransaction();
            //原来的群主改成普通成员
            ContentValues values = new ContentValues();
            values.put("identity_type", 0);
            // Every row marked as owner in this group becomes a plain member, not just one, so at
            // most one owner remains after the next step.
            db.update(getTable(), values, "group_id = ? and identity_type = ?",
                    new String[]{String.valueOf(gid), String.valueOf(2)});
            //当前的群成员改成群主
            values.put("identity_type", 2);
            int updateNum = db.update(getTable(), values, "group_id = ? and friend_id = ?",
                    new String[]{String.valueOf(gid), String.valueOf(friendId)});
            // Zero updated rows means the new owner has no row in this group yet, so one is
            // inserted carrying identity_type 2 and defaults for the other fields.
            if (updateNum <= 0) {
                GroupMember criteria = new GroupMember();
                criteria.friendId = friendId;
                criteria.groupId = gid;
                criteria.identityType = 2;
                GroupMemberDBUtil.getInstance().insertIfAbsent(criteria);
            }

            db.setTransactionSuccessful();
            //remove from cache
            GroupCache.getInstance().removeGroup(gid);

        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * A null criteria does nothing. The lookup matches on group_id and friend_id, and the insert
     * runs only when no row is found. The check and the insert are separate statements, not one
     * transaction.
     */
    public void insertIfAbsent(GroupMember criteria) {
        if (criteria == null)
            return;
        String selection = COLUMNS[1] + "=? and " + COLUMNS[2] + " = ?";
        GroupMember member = (GroupMember) findOneWhere(selection, new String[] {
                String.valueOf(criteria.groupId), String.valueOf(criteria.friendId) });
        if (member == null) {
            super.insertValue(criteria);
        }
    }


    /**
     * True when the member's row has identity_type 1 or 2. A query failure leaves count at 0, so
     * it reads as false.
     */
    public boolean isManagerOrOwner(long groupId, long imId){
        String sql = "select count(*) from group_member where group_id = ? and friend_id = ? and" +
                " (identity_type=? or identity_type=?)";
        Cursor cursor = null;
        int count = 0;
        try {
            String[] selectionArgs = new String[] { String.valueOf(groupId), String.valueOf(imId),
                    String.valueOf(1), String.valueOf(2) };
            cursor = rawQuery(sql, selectionArgs);
            if (cursor != null){
                if (cursor.moveToFirst()){
                    count = cursor.getInt(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isManagerOrOwnerInGroup-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return count > 0;
    }

    /**
     * Each id is handled separately, not in one transaction. An existing row is read in full and
     * written back by _id with identity_type 1, so its card fields and @ count are kept. A missing
     * row is inserted with only group, friend and role set.
     */
    public void addManagers(long groupId, List<Long> ids) {
        for (Long uid : ids) {
            LogUtil.i(TAG, "addManager:" + groupId + "|" + uid);
            Cursor cursor = null;

            String sql = "select * from group_member where group_id = " + groupId + " and friend_id = " + uid;

            try {
                cursor = getHelper().getDatabase().rawQuery(sql, null);
            } catch (Exception e) {
                LogUtil.e(TAG, "addManager-rawQuery");
            }

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    GroupMember criteria = readMember(cursor);
                    criteria.identityType = 1;
                    updateValue(criteria, criteria.id);
                } else {
                    GroupMember criteria = new GroupMember();
                    criteria.friendId = uid;
                    criteria.groupId = groupId;
                    criteria.identityType = 1;
                    insertValue(criteria);
                }
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Mirrors addManagers with identity_type 0: an existing row keeps its other fields and is
     * demoted by _id. An id with no row gets a new plain-member row rather than being skipped.
     */
    public void removeManagers(long groupId, List<Long> ids) {

        for (Long uid : ids) {
            LogUtil.i(TAG, "deleteManager:" + groupId + "|" + uid);
            Cursor cursor = null;
            String sql = "select * from group_member where group_id = " + groupId + " and friend_id = " + uid;
            try {
                cursor = getHelper().getDatabase().rawQuery(sql, null);
            } catch (Exception e) {
                LogUtil.e(TAG, "deleteManager-rawQuery");
            }

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    GroupMember criteria = readMember(cursor);
                    criteria.identityType = 0;
                    updateValue(criteria, criteria.id);
                } else {
                    GroupMember criteria = new GroupMember();
                    criteria.friendId = uid;
                    criteria.groupId = groupId;
                    criteria.identityType = 0;
                    insertValue(criteria);
                }
            } finally {
                closeCursor(cursor);
            }
        }

    }

    /**
     * All deletes run in one transaction keyed on group_id and friend_id, so any exception rolls
     * back the whole batch.
     */
    public void batchDeleteMembers(long groupId, List<Long> friendIds) {
        SQLiteDatabase db = null;
        try {
            db = getHelper().getDatabase();
            db.beginTransaction();
            for (Long friendId : friendIds) {
                db.delete(getTable(),"group_id =? and friend_id =?", new String[]{String.valueOf(groupId), String.valueOf(friendId)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "batchInsertGroupMember error!", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        // Runs after the transaction has ended, whether or not the delete committed, so the
        // members' cached group cards are removed in either case.
        GroupCardManager.getInstance().removeCards(groupId, friendIds);
    }

    /**
     * The row is matched with the groupId argument and member.friendId. buildValues, however,
     * writes member.groupId into group_id, so the two group ids normally need to be equal. Returns
     * whether at least one row changed; exceptions reach the caller.
     */
    public boolean updateMember(long groupId,GroupMember member){
        SQLiteDatabase db = getHelper().getDatabase();
        ContentValues contentValues = buildValues(member);
        int row = db.update(getTable(), contentValues,
                "group_id =? and friend_id =?",
                new String[]{String.valueOf(groupId), String.valueOf(member.friendId)});
        return row > 0;
    }

    public void incrementAtFreq(long groupId, long friendId){
        // The increment happens inside SQLite in a single statement, so no stale count is read
        // into Java first. If the pair has no row, nothing changes.
        execSql("UPDATE group_member SET group_at_freq=group_at_freq+1 WHERE group_id=" + groupId +
                " AND friend_id=" + friendId);
    }

    /**
     * Returns at most five friend ids whose @ count is above zero, highest count first. Members
     * never mentioned are left out, and the result is empty rather than null when the query fails.
     */
    public List<Long> getTopAtFriendIds(long groupId){
        List<Long> result = new ArrayList<>();

        String sql = "SELECT friend_id FROM group_member WHERE group_id=" + groupId +
                " AND group_at_freq>0 ORDER BY group_at_freq DESC LIMIT 5";

        Cursor cursor = null;
        try {
            cursor = getHelper().getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteManager-rawQuery");
        }

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long friendId = cursor.getLong(0);
                    result.add(friendId);
                } while (cursor.moveToNext());
            }

        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public List<GroupMember> getMembersDescending(long groupId) {
        Cursor cursor = null;
        List<GroupMember> result = new ArrayList<GroupMember>();
        try {
            // Selects exactly the COLUMNS set sorted by friend_id from high to low. Both Exception
            // and Error are caught, so a failure returns the members read so far instead of
            // throwing.
            cursor = getHelper().getDatabase().query(getTable(), getColumns(), "group_id=?",
                    new String[]{Long.toString(groupId)}, null, null,"friend_id desc");
            if (cursor != null){
                while (cursor.moveToNext()) {
                    result.add(readMember(cursor));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (Error e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Rows are matched by _id, so each member must come from a read that filled id. An id of 0 or
     * an unknown id updates nothing and is not treated as failure. Any exception or error returns
     * false.
     */
    public boolean updateMembers(List<GroupMember> members){
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            for (GroupMember member : members) {
                ContentValues cv = buildValues(member);
                db.update(getTable(), cv, "_id=?", new String[]{Long.toString(member.id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        } catch (Error e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        }
        finally {
            // Also runs after the catch blocks return false; since setTransactionSuccessful was
            // not reached, all updates in the batch are rolled back.
            db.endTransaction();
        }
        return true;
    }

    public boolean insertMembers(List<GroupMember> members){
        SQLiteDatabase db = getHelper().getDatabase();
        db.beginTransaction();
        try {
            for (GroupMember member : members) {
                ContentValues cv = buildValues(member);
                db.insert(getTable(),null, cv);
            }
            db.setTransactionSuccessful();
            // The finally block still runs endTransaction before true is returned, so the batch is
            // committed before the caller sees the result. On any exception or error, the inserts
            // are rolled back and false is returned.
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (Error e) {
            LogUtil.e(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
        return false;
    }

    /* ---- the same operations under the names the group logic calls them ---- */

    public void addMembers(long groupId, List<Long> friendIds) {
        batchInsertMembers(groupId, friendIds);
    }

    public void deleteMembers(long groupId, List<Long> friendIds) {
        batchDeleteMembers(groupId, friendIds);
    }

    public void deleteManagers(long groupId, List<Long> ids) {
        removeManagers(groupId, ids);
    }

    public GroupCard getGroupCard(long gid, long uid) {
        return getMemberCard(gid, uid);
    }

    public List<Long> getMemberIds(long groupId) {
        return getTopAtFriendIds(groupId);
    }

    /**
     * Same list as getMemberInfos: the caller is excluded, and the result is null if the query
     * fails.
     */
    public List<Friend> getMembers(long groupId) {
        return getMemberInfos(groupId);
    }
}
