package com.baidu.hi.logic;

import android.text.TextUtils;

import com.baidu.hi.bean.command.FriendFindCommand;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's contacts as the screens read them: from the friend cache first, then from the friends
 * table; unknown contacts are asked from the server.
 */
public class ContactManager {

    private static final String TAG = "ContactManager";

    private static volatile ContactManager instance;

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }
        return instance;
    }

    /**
     * The contact straight from the friends table, or null.
     */
    public Friend getFriendByImId(long imId) {
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        return db != null ? db.getFriendById(imId) : null;
    }

    /**
     * The contact from the cache, read from the table on a miss; null when it is in neither.
     */
    public Friend getFriend(long imId) {
        return FriendCache.getInstance().loadFriend(imId);
    }

    public Friend getFriend(Long imId) {
        return imId == null ? null : getFriend(imId.longValue());
    }

    /**
     * A member of a group or topic chat (owner is the group or topic): the contact as the user
     * knows him.
     */
    public Friend getFriend(long imId, long owner) {
        return getFriend(imId);
    }

    public Friend findFriend(long imId) {
        return getFriend(imId);
    }

    public Friend findFriend(Long imId) {
        return getFriend(imId);
    }

    public Friend findFriend(long imId, long owner) {
        return getFriend(imId, owner);
    }

    public Friend getContact(long imId) {
        return getFriend(imId);
    }

    public Friend getContact(Long imId) {
        return getFriend(imId);
    }

    public Friend findContact(long imId) {
        return getFriend(imId);
    }

    public Friend findContact(Long imId) {
        return getFriend(imId);
    }

    public Friend getContactById(long imId) {
        return getFriend(imId);
    }

    public Friend getContactByUid(long imId) {
        return getFriend(imId);
    }

    public Friend getFriendById(long imId) {
        return getFriend(imId);
    }

    public Friend getFriendById(Long imId) {
        return getFriend(imId);
    }

    public Friend getFriendByImid(long imId) {
        return getFriend(imId);
    }

    public Friend getFriendByUid(long imId) {
        return getFriend(imId);
    }

    public Friend findByImid(long imId) {
        return getFriend(imId);
    }

    public Friend getLocalFriend(long imId) {
        return getFriend(imId);
    }

    public Friend loadFriend(long imId) {
        return getFriend(imId);
    }

    public Friend getDisplayFriend(long imId) {
        return getFriend(imId);
    }

    /**
     * The contact as stored, bypassing the cache.
     */
    public Friend getOriginalFriend(long imId) {
        return getFriendByImId(imId);
    }

    public Friend queryFriend(long imId) {
        return getFriendByImId(imId);
    }

    /**
     * Drops the cached copy and reads the contact again from the table.
     */
    public Friend reloadFriend(long imId) {
        FriendCache.getInstance().removeFriend(imId);
        return getFriend(imId);
    }

    /**
     * Only what the cache holds; the table is not read.
     */
    public Friend getCachedFriend(long imId) {
        return FriendCache.getInstance().getFriend(imId);
    }

    public Friend findCachedFriend(long imId) {
        return getCachedFriend(imId);
    }

    public Friend getFriendCached(Long imId) {
        return imId == null ? null : getCachedFriend(imId.longValue());
    }

    public Friend getGroupMember(long imId, long groupId) {
        return getFriend(imId, groupId);
    }

    public Friend getGroupFriend(long imId, long groupId) {
        return getFriend(imId, groupId);
    }

    public Friend getGroupContact(long imId, long groupId) {
        return getFriend(imId, groupId);
    }

    public Friend getFriendInGroup(long imId, long groupId) {
        return getFriend(imId, groupId);
    }

    public Friend getChatMember(long imId, long owner) {
        return getFriend(imId, owner);
    }

    /**
     * The contact with this account (Baidu id), from the table; null when there is none.
     */
    public Friend getFriendByBaiduId(String baiduId) {
        if (TextUtils.isEmpty(baiduId)) {
            return null;
        }
        List<Friend> friends = queryFriends("baiduid=?", new String[]{baiduId}, null);
        return friends == null || friends.isEmpty() ? null : friends.get(0);
    }

    public Friend findByBaiduId(String baiduId) {
        return getFriendByBaiduId(baiduId);
    }

    public Friend findFriendByAccount(String account) {
        return getFriendByBaiduId(account);
    }

    public Friend getContactByBdid(String baiduId) {
        return getFriendByBaiduId(baiduId);
    }

    /**
     * Asks the server for the user with this account; type 1 is a user name or phone, 2 an email.
     * The answer comes to ContactLogic.
     */
    public void searchContact(String account, int type) {
        if (TextUtils.isEmpty(account)) {
            return;
        }
        NetManager.getInstance().send(new FriendFindCommand(account, type));
    }

    public void fetchContact(String account, int type) {
        searchContact(account, type);
    }

    /**
     * The user's contacts matching selection (a where clause on the friends table).
     */
    public List<Friend> queryFriends(String selection, String[] selectionArgs, String sortOrder) {
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        return db != null ? db.queryFriendsWhere(selection, selectionArgs, sortOrder) : new ArrayList<Friend>();
    }

    public List<Friend> queryAllFriends(String selection, String[] selectionArgs, String sortOrder) {
        return queryFriends(selection, selectionArgs, sortOrder);
    }

    /**
     * Stores the contacts and puts them in the cache.
     */
    public void saveFriends(List<Friend> friends) {
        if (friends == null || friends.isEmpty()) {
            return;
        }
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        if (db != null) {
            db.saveAll(friends);
        }
        FriendCache.getInstance().putFriends(friends);
    }

    public void deleteFriends(List<Long> imIds) {
        if (imIds == null || imIds.isEmpty()) {
            return;
        }
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        if (db != null) {
            db.batchDeleteFriends(imIds);
        }
        for (Long id : imIds) {
            if (id != null) {
                FriendCache.getInstance().removeFriend(id);
            }
        }
    }

    public void removeContact(long imId) {
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        if (db != null) {
            db.deleteById(imId);
        }
    }

    public void removeContactCache(long imId) {
        FriendCache.getInstance().removeFriend(imId);
    }

    public void onContactRemoved(long imId) {
        removeContact(imId);
        removeContactCache(imId);
    }

    public boolean isSelf(long imId) {
        return AccountUtil.getInstance().isCurrentUser(imId);
    }

    /**
     * Asks the server for the contact's data; the answer updates the table and the cache.
     */
    public void requestFriendInfo(long imId) {
        LogUtil.d(TAG, "requestFriendInfo " + imId);
        ContactLogic.getInstance().requestFirstFriendById(imId);
    }

    public void requestUserInfo(long imId) {
        requestFriendInfo(imId);
    }

    public void fetchUserInfo(long imId) {
        requestFriendInfo(imId);
    }

    public void requestFriendDetail(long imId) {
        requestFriendInfo(imId);
    }

    public void requestFriend(long imId) {
        requestFriendInfo(imId);
    }
}
