/*
 * Manages topic_member rows, each linking a group (topic_id) to a member (friend_id) with a
 * moniker, login id, ability value, list order and a per-member counter group_at_freq. readMember
 * and toContentValues convert rows to and from TopicMember for BaseDao's generic finders, which
 * list, find, save and delete members, usually ordered by order_num. listGroupMembers joins with
 * the friends table to build Friend objects. incrementAtFreq and listTopFrequentFriendIds write
 * and read the counter. The last three methods only forward to earlier queries.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TopicFriendDBUtil extends BaseDao {
    /**
     * Column list given to BaseDao through getColumns; readMember reads each of these names.
     */
    private static final String[] COLUMNS = {
        "_id",
        "topic_id",
        "friend_id",
        "moniker",
        "friend_lid",
        "topic_ability",
        "order_num",
        "group_at_freq"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return readMember(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((TopicMember) object);
    }

    private TopicFriendDBUtil(String imidStirng) {
        super(imidStirng);
    }

    /**
     * Returns null when there is no account imid string. Otherwise it returns one instance per
     * account, cached under the imid plus "_TopicFriendDBUtil" and created at most once because of
     * the recheck under the class lock.
     */
    public static TopicFriendDBUtil getInstance(){
        TopicFriendDBUtil topicFriendDBUtil = null;
        String imidStirng = AccountUtil.getInstance().getImidString();
        if(imidStirng != null && !imidStirng.isEmpty() ) {
            String className = TopicFriendDBUtil.class.getSimpleName();
            String key = imidStirng + '_' + className;
            topicFriendDBUtil = (TopicFriendDBUtil) utilsCache.get(key);
            if (topicFriendDBUtil == null) {
                synchronized (TopicFriendDBUtil.class) {
                    topicFriendDBUtil = (TopicFriendDBUtil) utilsCache.get(key);
                    if (topicFriendDBUtil == null) {
                        topicFriendDBUtil = new TopicFriendDBUtil(imidStirng);
                        utilsCache.put(key, topicFriendDBUtil);
                    }
                }
            }
        }
        reportCall(topicFriendDBUtil, imidStirng, TopicFriendDBUtil.class.getSimpleName());
        return topicFriendDBUtil;
    }


    /**
     * _id is not written, so inserts get a database-assigned id; imid is not stored separately
     * because friend_id carries it.
     */
    public ContentValues toContentValues(TopicMember member) {
        ContentValues content = new ContentValues();
        content.put("topic_id", member.topicId);
        content.put("friend_id", member.friendId);
        content.put("moniker", member.moniker);
        content.put("friend_lid", member.loginId);
        content.put("topic_ability", member.topicAbility);
        content.put("order_num", member.order);
        content.put("group_at_freq", member.groupAtFreq);
        return content;
    }


    public TopicMember readMember(Cursor cursor) {
        TopicMember member = new TopicMember();
        member.id = cursor.getLong(cursor.getColumnIndex("_id"));
        member.topicId = cursor.getLong(cursor
                .getColumnIndex("topic_id"));
        // friend_id fills both imid and friendId, so every member read back has the two equal.
        member.imid = member.friendId = cursor.getLong(cursor
                .getColumnIndex("friend_id"));
        member.moniker = cursor.getString(cursor.getColumnIndex("moniker"));
        member.loginId = cursor.getString(cursor.getColumnIndex("friend_lid"));
        member.topicAbility = cursor.getInt(cursor.getColumnIndex("topic_ability"));
        member.order = cursor.getInt(cursor.getColumnIndex("order_num"));
        member.groupAtFreq = cursor.getInt(cursor.getColumnIndex("group_at_freq"));
        return member;
    }


    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }


    @Override
    protected String getTable() {
        return "topic_member";
    }


    /** 得到某群的 群成员 */
    public List<TopicMember> listMembersByTopic(long topicId) {
        // Returns every member row of the group, ascending by order_num.
        return findListBy("topic_id=? ",
                new String[] { Long.valueOf(topicId).toString() }, "order_num");
    }

    /**
     * Returns the members of gid other than hostFriendId, in order_num order. Each result is
     * enriched with its Friend from FriendsDBUtil, one lookup per member.
     */
    public List<TopicMember> listOtherMembers(long gid, long hostFriendId) {
        List<TopicMember> othersGroupMember = findListBy(
                "topic_id=? and friend_id<>?",
                new String[] { Long.valueOf(gid).toString(),
                        String.valueOf(hostFriendId) }, "order_num");
        if (!othersGroupMember.isEmpty()) {
            for (TopicMember topicMember : othersGroupMember)
                topicMember.friends = FriendsDBUtil.getInstance().queryFriendById(
                        topicMember.friendId);
        }
        return othersGroupMember;
    }

    /** 查询群成员 */
    public List<Friend> listGroupMembers(long topicId) {
        Friend member = null;
        List<Friend> list = null;
        Cursor query = null;
        String sSql = null;
        LongSparseArray<Boolean> idList = new LongSparseArray<Boolean>();
        // Inner join on friend_id = friends._id, so members without a friends row are left out;
        // topicId is a long concatenated directly into the SQL text.
        sSql = "SELECT topic_member.group_at_freq, friends._id, friends.monickername, "
                + "friends.nickname, friends.baiduid, friends.head_md5, "
                + "friends.staff_name, friends.is_baiduer "
                + "FROM topic_member,friends "
                + "WHERE topic_member.topic_id = " + topicId
                + " AND topic_member.friend_id = friends._id";
        try {
            list = new ArrayList<Friend>();
            query = getHelper().getDatabase().rawQuery(sSql, null);
            if (query != null) {
                while (query.moveToNext()) {
                    member = new Friend();
                    member.imId = query.getLong(query
                            .getColumnIndex("_id"));
                    // Skips the logged-in account itself, so the result lists only the other
                    // members.
                    if (member.imId == AccountUtil.getInstance().getImid()) {
                        continue;
                    }
                    member.baiduId = query.getString(query
                            .getColumnIndex("baiduid"));
                    member.nickname = query.getString(query
                            .getColumnIndex("nickname"));
                    member.monickerName = query.getString(query
                            .getColumnIndex("monickername"));
                    member.headMd5 = query.getString(query
                            .getColumnIndex("head_md5"));
                    member.isBaiduer = query.getInt(query
                            .getColumnIndex("is_baiduer")) == 1;
                    member.groupAtFreq = query.getInt(query
                            .getColumnIndex("group_at_freq"));
                    list.add(member);
                    idList.put(member.imId, true);
                }
                query.close();
            }
        } catch (Exception e) {
            LogUtil.e("TopicFriendDBUtil", "getAllGroupMember-rawQuery");
            // Any exception while querying or reading yields null rather than a partial list,
            // whereas a null cursor yields an empty list.
            return null;
        }
        return list;
    }

    /** 得到某群的 群成员id */
    public List<Long> listFriendIds(long topicId) {
        List<Long> friendIds = new ArrayList<Long>();
        Cursor cursor = queryColumnsOrdered(new String[] { "friend_id" },
                "topic_id=? ", new String[] { Long.valueOf(topicId).toString() },
                "order_num");
        if (cursor != null && cursor.moveToFirst())
            do {
                // Index 0 is friend_id, the only projected column.
                friendIds.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        closeCursor(cursor);
        return friendIds;
    }

    /** 得到某群的 群成员用户 */
    public TopicMember findMember(long topicId, long friendId) {
        return (TopicMember) findOneOrdered("topic_id=? and friend_id=? ",
                new String[] { Long.toString(topicId), Long.toString(friendId) },
                null);
    }

    /** 保存群成员 */
    public boolean saveMember(TopicMember member) {
        boolean rt = true;
        // The topic logic fills in a member's imid only; it is the same id as friendId.
        if (member.friendId == 0) {
            member.friendId = member.imid;
        }
        // A member whose topicId or friendId is still 0 (for example when imid was also 0) is
        // rejected with false before any query.
        if (member.topicId == 0 || member.friendId == 0)
            return false;

        TopicMember existMember = findMember(member.topicId, member.friendId);
        if (existMember == null) {// if not exist, insert new
            // The id from insertValue must be positive for success; 0 or -1 reports false.
            long id = insertValue(member);
            if (id <= 0)
                rt = false;
        } else {
            boolean needUpdate = false;
            // A blank incoming loginId or moniker never triggers an update by itself. groupAtFreq
            // is neither compared nor copied, so the stored counter is kept.
            if (StringUtil.isNotBlank(member.loginId)
                    && (StringUtil.isNull(existMember.loginId) || !existMember.loginId.equals(member.loginId))) {
                needUpdate = true;
            }
            if (StringUtil.isNotBlank(member.moniker)
                    && (StringUtil.isNull(existMember.moniker) || !existMember.moniker.equals(member.moniker))) {
                needUpdate = true;
            }
            if (existMember.topicAbility != member.topicAbility)
                needUpdate = true;
            if (existMember.order != member.order)
                needUpdate = true;
            boolean isRest = false;
            if (needUpdate) {
                // Once an update is needed, all four fields are copied as given, so a blank
                // loginId or moniker then replaces the stored one.
                existMember.loginId = member.loginId;
                existMember.moniker = member.moniker;
                existMember.topicAbility = member.topicAbility;
                existMember.order = member.order;
                isRest = updateById(existMember, existMember.id);
                rt = isRest;
            }
        }
        // Returns true when nothing changed, the insert succeeded or the update succeeded.
        return rt;
    }

    /** 删除群成员 */
    public boolean deleteMember(long topicId, long friendId) {
        // Removes the row matching both ids; the boolean is deleteWhere's own result.
        return deleteWhere(
                "topic_id =? and friend_id =? ",
                new String[] { Long.toString(topicId), Long.toString(friendId) });
    }

    /**
     * Finds the highest order_num in the group with a descending, LIMIT 1 query: orders 1, 3 and 7
     * give 7, and a group with no members gives 0.
     */
    public int getMaxOrderNum(long topicId) {
        int maxOrder = 0;
        Cursor cursor = queryColumnsLimited(new String[] { "order_num" },
                "topic_id=? ", new String[] { Long.toString(topicId) },
                "order_num desc", Integer.toString(1));
        if (cursor != null && cursor.moveToFirst())
            maxOrder = cursor.getInt(0);
        closeCursor(cursor);
        return maxOrder;
    }

    /**
     * Increments inside SQL, so the read and the write happen in one statement; no row changes
     * when the pair is not a member.
     */
    public void incrementAtFreq(long groupId, long friendId) {
        String sql = "UPDATE topic_member SET group_at_freq=group_at_freq+1 "
                + "WHERE topic_id=" + groupId + " AND friend_id=" + friendId;
        execSql(sql);
    }

    /**
     * Returns up to five friend ids with a positive group_at_freq, highest count first: counts 9,
     * 4 and 0 yield only the first two ids. A failed query is logged and results in an empty list.
     */
    public List<Long> listTopFrequentFriendIds(long groupId) {
        List<Long> list = new ArrayList<Long>();
        Cursor cursor = null;
        String sSql = "SELECT friend_id FROM topic_member "
                + "WHERE topic_id=" + groupId + " AND group_at_freq>0 "
                + "ORDER BY group_at_freq DESC LIMIT 5";
        try {
            cursor = getHelper().getDatabase().rawQuery(sSql, null);
        } catch (Exception e) {
            LogUtil.e("TopicFriendDBUtil", "deleteManager-rawQuery");
        }
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /* ---- the same queries under the names the topic logic calls them ---- */

    public List<Friend> getMemberFriends(long topicId) {
        // Returns the same list as listGroupMembers, so it excludes the logged-in account and can
        // be null on failure.
        return listGroupMembers(topicId);
    }

    /**
     * Returns the top-five frequency list from listTopFrequentFriendIds, not every member id.
     */
    public List<Long> getMemberIds(long topicId) {
        return listTopFrequentFriendIds(topicId);
    }

    public List<TopicMember> getTopicMembers(long topicId) {
        return listMembersByTopic(topicId);
    }
}
