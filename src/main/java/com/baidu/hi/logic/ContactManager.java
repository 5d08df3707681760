package com.baidu.hi.logic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendFindCommand;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
     * Asks the server for the contact's data; the answer (ContactLogic's single contact query)
     * updates the table and the cache and tells the screens (event 36886 with friend_id).
     */
    public void requestFriendInfo(long imId) {
        LogUtil.d(TAG, "requestFriendInfo " + imId);
        Friend friend = new Friend();
        friend.imId = imId;
        ContactQueryCommand command = new ContactQueryCommand(Collections.singletonList(friend));
        ContactLogic.getInstance().friendQuerySeqs.add(command.seq);
        NetManager.getInstance().send(command);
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
    // ---- what kind of contact ----

    /**
     * The assistant account that carries the user's own devices' messages.
     */
    static final long FILE_HELPER_ID = 2248282820L;

    public boolean isFileHelper(long imId) {
        return imId == FILE_HELPER_ID;
    }

    /**
     * Accounts that are no persons (the assistant) open their own data page.
     */
    public boolean isSpecialFriend(long imId) {
        return isFileHelper(imId);
    }

    /**
     * A chat with the assistant account, which answers by itself.
     */
    public boolean isBotChat(long imId) {
        return isFileHelper(imId);
    }

    /**
     * A single chat (1) with someone who is not the user's friend.
     */
    public boolean isStranger(int chatType, long imId) {
        if (chatType != 1) {
            return false;
        }
        Friend friend = getFriend(imId);
        return friend == null || !friend.isFriend();
    }

    public boolean getSendFlag(int chatType, long imId) {
        return isStranger(chatType, imId);
    }

    public boolean resolveSendFlag(int chatType, long imId) {
        return isStranger(chatType, imId);
    }

    /**
     * Whether a single chat's messages wait for a verify code before they go, as temporary
     * messages (BaseMessage.needsFileTransferCheck, MsgSenderQueue): never a friend's, and a
     * stranger's go without one too, as the chat core asks for none.
     */
    public boolean isEnabled(int chatType, long imId) {
        return false;
    }

    /**
     * The contact as a user item (for names and heads), or null.
     */
    public AbstractUserItem getUser(long imId) {
        return getFriend(imId);
    }

    public AbstractUserItem getUserItem(long imId) {
        return getFriend(imId);
    }

    /**
     * Sets the contact's relation (1: friend) in the table and the cache.
     */
    public void setContactStatus(long imId, int friendType) {
        Friend friend = getFriend(imId);
        if (friend == null) {
            return;
        }
        friend.friendType = friendType;
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        if (db != null) {
            db.updateFriend(friend);
        }
        FriendCache.getInstance().putFriend(friend);
    }

    /**
     * Keeps a user that the user chats with but who is not a contact yet (imId, account, name;
     * extra is shown when there is no name). A stored contact only gets the missing values.
     */
    public Friend saveContact(long imId, String baiduId, String name, String extra) {
        Friend friend = getFriend(imId);
        boolean known = friend != null;
        if (!known) {
            friend = new Friend();
            friend.imId = imId;
        }
        if (TextUtils.isEmpty(friend.baiduId) && !TextUtils.isEmpty(baiduId)) {
            friend.baiduId = baiduId;
        }
        if (TextUtils.isEmpty(friend.name)) {
            friend.name = !TextUtils.isEmpty(name) ? name : extra;
        }
        FriendsDBUtil db = FriendsDBUtil.getInstance();
        if (db != null) {
            if (known) {
                db.updateFriend(friend);
            } else {
                db.insertFriend(friend);
            }
        }
        FriendCache.getInstance().putFriend(friend);
        return friend;
    }

    public Friend addContact(long imId, String baiduId, String name, String extra) {
        return saveContact(imId, baiduId, name, extra);
    }

    public Friend addTempContact(long imId, String baiduId, String name, String extra) {
        return saveContact(imId, baiduId, name, extra);
    }

    public Friend createContact(long imId, String baiduId, String name, String extra) {
        return saveContact(imId, baiduId, name, extra);
    }

    public Friend cacheStaffInfo(long imId, String baiduId, String name, String extra) {
        return saveContact(imId, baiduId, name, extra);
    }

    // ---- status icons ----

    /**
     * The icon of an online status: 1 online, 2 busy, 3 away, 4 invisible, 5 offline, 6 invalid;
     * 0 for any other.
     */
    public static int getStatusIcon(int status) {
        switch (status) {
            case 1:
                return R.drawable.iv_status_online;
            case 2:
                return R.drawable.iv_status_busy;
            case 3:
                return R.drawable.iv_status_leave;
            case 4:
                return R.drawable.iv_status_invisible;
            case 5:
                return R.drawable.iv_status_offline;
            case 6:
                return R.drawable.iv_status_invalid;
            default:
                return 0;
        }
    }

    /**
     * The icon of the signed-in user's own status (the codes of getStatusIcon); -1 while the app is
     * offline, so that the caller shows the offline icon whatever the status.
     */
    public static int getSelfStatusIcon(int userStatus) {
        if (!HiApplication.isOnline()) {
            return -1;
        }
        return getStatusIcon(userStatus);
    }

    public static int getStatusIconId(int status) {
        return getStatusIcon(status);
    }

    public static int getStatusFlagIcon(int status) {
        return getStatusIcon(status);
    }

    public static Drawable getStatusIcon(Context context, int status) {
        return getStatusDrawable(context, getStatusIcon(status));
    }

    /**
     * The drawable of an icon id; null for 0.
     */
    public static Drawable getStatusDrawable(Context context, int iconId) {
        if (context == null || iconId == 0) {
            return null;
        }
        return context.getResources().getDrawable(iconId);
    }

    public static int getDefaultHeadResId(Context context) {
        return R.drawable.default_headicon_online;
    }

    public static Drawable getDefaultHeadIcon(Context context) {
        return context.getResources().getDrawable(getDefaultHeadResId(context));
    }

    /** Name of the employee attribute that holds the entry date. */
    static final String ATTR_WORK_AGE = "度龄";

    /**
     * The time since entry that the contact's work-age attribute gives, measured up to serverTime
     * (ms); null when the contact has no such attribute.
     */
    public static String getEntryPeriod(List<EmployeeAttrEntity> attrs, Context context, long serverTime) {
        if (attrs == null) {
            return null;
        }
        for (EmployeeAttrEntity attr : attrs) {
            if (attr != null && TextUtils.equals(attr.getName(), ATTR_WORK_AGE) && !TextUtils.isEmpty(attr.getValue())) {
                return formatWorkAge(attr.getValue(), context, serverTime);
            }
        }
        return null;
    }

    /**
     * The time from the entry date workAge (a date "yyyy-MM-dd", "yyyy/MM/dd" or "yyyyMMdd", or a
     * time in seconds or ms) up to serverTime (ms), as years, months and days. A value that is no
     * date is shown as it is.
     */
    public static String formatWorkAge(String workAge, Context context, long serverTime) {
        if (TextUtils.isEmpty(workAge)) {
            return workAge;
        }
        String value = workAge.trim();
        long entry = -1;
        if (value.matches("\\d{9,13}")) {
            entry = Long.parseLong(value);
            if (entry < 100000000000L) {
                entry *= 1000;
            }
        } else {
            for (String pattern : new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"}) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    entry = format.parse(value).getTime();
                    break;
                } catch (ParseException ignored) {
                    // the next pattern
                }
            }
        }
        if (entry < 0 || entry > serverTime) {
            return value;
        }
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(entry);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(serverTime);
        int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
        int months = to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        int days = to.get(Calendar.DAY_OF_MONTH) - from.get(Calendar.DAY_OF_MONTH);
        if (days < 0) {
            months--;
            Calendar prev = (Calendar) to.clone();
            prev.add(Calendar.MONTH, -1);
            days += prev.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (months < 0) {
            years--;
            months += 12;
        }
        StringBuilder sb = new StringBuilder();
        if (years > 0) {
            sb.append(years).append("年");
        }
        if (months > 0) {
            sb.append(months).append("个月");
        }
        if (years == 0 && (days > 0 || sb.length() == 0)) {
            sb.append(days).append("天");
        }
        return sb.toString();
    }

    /**
     * The small icons of the medals, one for each medal in its order (the screens index the medals
     * by the icon's position).
     */
    public static List<String> getMedalIconUrls(List<MedalsEntity> medals) {
        List<String> urls = new ArrayList<>();
        if (medals != null) {
            for (MedalsEntity medal : medals) {
                urls.add(medal == null ? null : medal.getIcon_small());
            }
        }
        return urls;
    }
}
