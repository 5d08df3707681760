/*
 * Caches Friend objects by imId in a two-level cache and merges updates into them. Lookups either
 * query ContactManager on the calling thread or return at once and load in the background. Writes
 * come in three kinds: putFriend replaces the entry but keeps the old relation when the new one
 * lacks it, replaceFriend swaps it outright, and mergeFriends copies only the fields a build level
 * covers onto the cached object. clear also empties FriendBdIdCache and GroupFriendCache so they
 * are reset together with the friends.
 */
package com.baidu.hi.cache;

import android.os.SystemClock;

import com.baidu.hi.conversation.builder.FriendCVBuilder;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.group.card.GroupFriendCache;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;

/**
 * 好友数据缓存类
 */
public class FriendCache {
    private static volatile FriendCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * 1500 friends are held strongly in access order; overflow goes to up to 3000 soft references.
     */
    final TwoLevelCache<Long, Friend> friendCache = new TwoLevelCache<>(1500);

    private FriendCache() {
    }

    /**
     * 单实例模式
     * @return 单实例
     */
    public static FriendCache getInstance() {
        if (instance == null) {
            synchronized (FriendCache.class) {
                if (instance == null) {
                    instance = new FriendCache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取好友，可能null
     * @param id 好友ID
     * @return 好友信息，可能null
     */
    public Friend getFriend(final long id) {
        // Returns null on a miss and fills the cache from a pool thread, so only a later call may
        // hit.
        return fetchFriend(id, false);
    }

    /**
     * 同步加载好友对象
     * 缓存中没有时去db取
     * @param id 好友ID
     * @return 加载好友信息
     */
    public Friend loadFriend(final long id) {
        return fetchFriend(id, true);
    }

    /**
     * @param id 好友ID
     * @param sync 是否同步
     * @return 获取
     */
    private Friend fetchFriend(final long id, boolean sync) {
        // A friend found only at the soft level is returned without being moved back to the strong
        // map.
        Friend tempFriend = friendCache.get(id);
        if (tempFriend == null) {
            if (sync) {
                // The database read runs on the calling thread and can block.
                tempFriend = ContactManager.getInstance().getFriendByImId(id);
                if (tempFriend != null) {
                    // Only found friends are cached, so an unknown id is queried again on every
                    // synchronous call.
                    friendCache.put(id, tempFriend);
                }
            } else {
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        Friend tempFriend = ContactManager.getInstance().getFriendByImId(id);
                        if (tempFriend != null) {
                            friendCache.put(id, tempFriend);
                        }
                    }
                });
            }
        }
        return tempFriend;
    }

    /**
     * 删除好友
     * @param id 好友ID
     */
    public void removeFriend(final long id) {
        friendCache.remove(id);
    }

    /**
     * 存放好友数据
     * @param friend 存放数据
     */
    public void putFriend(Friend friend) {
        if (friend != null) {
            // The current entry is read first so mergeRelation can carry its relation over before
            // the new object replaces it.
            Friend curFriend = friendCache.get(friend.imId);
            mergeRelation(friend, curFriend);
            // The new object takes the slot; references to the old object elsewhere keep the old
            // data.
            friendCache.put(friend.imId, friend);
        }
    }

    /**
     * 存放多个好友数据
     * @param friends friends
     */
    public void putFriends(List<Friend> friends) {
        for (Friend friend : friends) {
            putFriend(friend);
        }
    }

    /**
     * 替换好友
     * @param friend friend
     */
    public void replaceFriend(Friend friend) {
        if (friend != null) {
            // The remove clears the key from both cache levels, and no relation is merged, so the
            // new friend's fields, a null relation included, win entirely.
            Friend curFriend = friendCache.get(friend.imId);
            if (curFriend != null) {
                friendCache.remove(friend.imId);
            }
            friendCache.put(friend.imId, friend);
        }
    }

    /**
     * @param builder friendCardView
     */
    public void refreshFriend(FriendCVBuilder builder) {
        if (builder == null || builder.getValue() == null) {
            return;
        }
        // Updates only a friend already cached, writing the builder's data into that same object;
        // a miss does nothing and loads nothing.
        Friend friend = friendCache.get(builder.getValue().imId);
        if (friend != null) {
            builder.copyTo(friend);
        }
    }

    /**
     * 根据构建Friend的级别合并新的信息到旧的Friend
     * @param newFriend 新Friend
     * @param buildLevel 合并级别
     */
    private void mergeFriend(Friend newFriend, int buildLevel) {
        if (newFriend != null) {
            // A friend not cached yet, or whose soft reference was collected, is stored whole; the
            // level only limits what is copied onto an existing entry.
            Friend targetOld = friendCache.get(newFriend.imId);
            if (targetOld == null) {
                friendCache.put(newFriend.imId, newFriend);
            } else {
                int buildLevelActual = buildLevel;
                // Each level copies a different subset of fields onto the cached object, and
                // fields outside the subset keep their cached values. Example: at level 10 only
                // baiduId and name change, so a new mobile is ignored, while at level 5 only
                // remark, nickname and avatar change. Levels 8, 9 and 11 copy the same fields; a
                // level with no case, such as 4 or 6, uses default.
                switch (buildLevelActual) {
                    case 1:
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;
                        targetOld.name = newFriend.name;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.setSignature(newFriend.getSignature());
                        targetOld.remark = newFriend.remark;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        targetOld.displayName = newFriend.displayName;
                        targetOld.setCorpRelation(newFriend.getCorpRelation());
                        break;
                    case 2:
                        targetOld.remark = newFriend.remark;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        targetOld.extVersion = newFriend.extVersion;
                        targetOld.setBasicExt(newFriend.getBasicExt());
                        // the level has come: FriendCVBuilder marked it on the new friend and in the table
                        targetOld.setSecondUflag(newFriend.getSecondUflag());
                        break;
                    case 3:
                        targetOld.mobile = newFriend.mobile;
                        targetOld.email = newFriend.email;
                        targetOld.position = newFriend.position;
                        targetOld.extVersion = newFriend.extVersion;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.setDetailExt(newFriend.getDetailExt());
                        targetOld.setThirdUflag(newFriend.getThirdUflag());
                        break;
                    case 5:
                        targetOld.remark = newFriend.remark;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        break;
                    case 7:
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;

                        targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        targetOld.setCorpRelation(newFriend.getCorpRelation());
                        break;
                    case 8: {
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;
                        targetOld.remark = newFriend.remark;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.name = newFriend.name;
                        targetOld.mobile = newFriend.mobile;
                        targetOld.email = newFriend.email;
                        targetOld.position = newFriend.position;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        // With a current corporation the corporate identity is taken, otherwise
                        // the friend relation, so only one of the two is refreshed.
                        if (CorpLogic.getInstance().hasCurrentCorp()) {
                            targetOld.corpIdentity = newFriend.corpIdentity;
                        } else {
                            targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        }
                        break;
                    }
                    case 9: {
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;
                        targetOld.remark = newFriend.remark;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.name = newFriend.name;
                        targetOld.mobile = newFriend.mobile;
                        targetOld.email = newFriend.email;
                        targetOld.position = newFriend.position;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        //FullBoth full下，策略是企业有身份就取身份，否则取好友身份
                        if (CorpLogic.getInstance().hasCurrentCorp()) {
                            targetOld.corpIdentity = newFriend.corpIdentity;
                        } else {
                            targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        }
                        break;
                    }
                    case 10: {
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.name = newFriend.name;
                        break;
                    }
                    case 11: {
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;
                        targetOld.remark = newFriend.remark;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.name = newFriend.name;
                        targetOld.mobile = newFriend.mobile;
                        targetOld.email = newFriend.email;
                        targetOld.position = newFriend.position;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        if (CorpLogic.getInstance().hasCurrentCorp()) {
                            targetOld.corpIdentity = newFriend.corpIdentity;
                        } else {
                            targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        }
                        break;
                    }
                    default:
                        targetOld.baiduId = newFriend.baiduId;
                        targetOld.status = newFriend.status;
                        targetOld.remark = newFriend.remark;
                        targetOld.nickname = newFriend.nickname;
                        targetOld.avatar = newFriend.avatar;
                        targetOld.name = newFriend.name;
                        targetOld.mobile = newFriend.mobile;
                        targetOld.email = newFriend.email;
                        targetOld.position = newFriend.position;
                        targetOld.friendFlag = newFriend.friendFlag;
                        targetOld.corpFlag = newFriend.corpFlag;
                        // A null staffDetail in the update keeps the cached one instead of erasing
                        // it.
                        if (newFriend.staffDetail != null) {
                            targetOld.staffDetail = newFriend.staffDetail;
                        }
                        // Unlike levels 8, 9 and 11, default also copies the corporation relation
                        // when a corporation is current.
                        if (CorpLogic.getInstance().hasCurrentCorp()) {
                            targetOld.corpIdentity = newFriend.corpIdentity;
                            targetOld.setCorpRelation(newFriend.getCorpRelation());
                        } else {
                            targetOld.setFriendeeRelation(newFriend.getFriendeeRelation());
                        }
                        break;
                }
                // These two fields are copied at every level, after the level-specific ones.
                targetOld.extVersion = newFriend.extVersion;
                targetOld.updateTime = newFriend.updateTime;
                // Putting the object back makes it the most recently used entry in the strong map,
                // including when it was found only at the soft level.
                friendCache.put(targetOld.imId, targetOld);
            }
        }
    }

    /**
     * 根据构建Friend的级别合并新的信息到旧的Friend
     * @param newFriends 新Friend列表
     * @param buildLevel 合并级别
     */
    public void mergeFriends(List<Friend> newFriends, int buildLevel) {

        // newFriends must not be null; mergeFriend skips null elements.
        for (Friend friend : newFriends) {
            mergeFriend(friend, buildLevel);
        }
    }

    /**
     * 清理
     */
    public void clear() {
        // Dependent caches are emptied in the same call so the Baidu-id mappings and group friend
        // data are reset together with the friends.
        friendCache.clear();
        FriendBdIdCache.getInstance().clear();
        GroupFriendCache.getInstance().clear();
    }

    /**
     * 恢复没有取到的关系
     * @param newFriend 新Friend
     * @param targetOld 缓存中的旧Friend
     */
    private void mergeRelation(Friend newFriend, Friend targetOld) {
        if (targetOld == null) {
            return;
        }
        // Only a null relation is filled from the cached friend; a non-null new relation, or a
        // friend that was not cached, is left as it is.
        if (newFriend.relation == null) {
            newFriend.relation = targetOld.relation;
        }
    }
}
