/*
 * Handles the current user's own profile edits and edits to a friend's record. It also consumes
 * replies that land on this receiver. updateUserInfo and updateFriendInfo check the network first,
 * then send a protocol command. updateFriendInfo keeps the friend's id and new remark in static
 * fields, and onResponse writes them into the database when a successful LoginResponse comes back.
 * A ContactQueryResponse is used only if its seq is in pendingRequestIds. Its query type is then
 * taken from ContactLogic's requestTypes, and the returned friends are saved.
 */
package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.bean.command.FriendSetCommand;
import com.baidu.hi.bean.command.SetUserInfoCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactQueryResponse;
import com.baidu.hi.bean.response.LoginResponse;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 【包含】 1.更新好友信息 2.从联网服务得到好友信息
 */
public class FriendInfoLogic implements CommandReceiver {

    /**
     * Seqs of contact queries this object will accept. Each seq is removed on its first matching
     * reply, so a repeated reply is dropped.
     */
    private final HashSet<Integer> pendingRequestIds = new HashSet<>();
    /** 单例 */
    private static volatile FriendInfoLogic instance = null;

    /**
     * Together with pendingRemark, holds one pending friend edit at a time. A later
     * updateFriendInfo call replaces both before any reply is applied.
     */
    private static long pendingImId;
    private static String pendingRemark;

    /**
     * 同步操作 获取FriendInfoLogic实例
     * @return FriendInfoLogic实例
     */
    public static FriendInfoLogic getInstance() {
        // Double-checked locking. The volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (FriendInfoLogic.class) {
                if (instance == null) {
                    instance = new FriendInfoLogic();
                }
            }
        }
        return instance;
    }

    @Override
    public List<String> getKeys() {
        // A new list is built on each call, holding the names of the two command types whose
        // replies come to onResponse.
        List<String> keys = new ArrayList<>();
        keys.add(FriendSetCommand.getCommandName());
        keys.add(ContactQueryCommand.getCommandName());
        return keys;
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {

        if (response instanceof LoginResponse) {
            LoginResponse loginResponse = (LoginResponse) response;
            switch (loginResponse.code) {
                case 200:
                    // Code 200 applies the remark saved by the last updateFriendInfo to the friend
                    // with the saved id, then sends two UI event codes. Any other code sends one
                    // failure code.
                    Friend friend = ContactManager.getInstance().loadFriend(pendingImId);
                    friend.remark = pendingRemark;
                    FriendsDBUtil.getInstance().updateFriend(friend);
                    UIEvent.getInstance().send(34);
                    UIEvent.getInstance().send(4100);
                    break;
                default:
                    UIEvent.getInstance().send(35);
                    break;
            }
        } else if (response instanceof ContactQueryResponse) {
            // An unknown or already handled seq ends processing here, before requestTypes is
            // touched.
            if (!pendingRequestIds.remove(response.seq)) {
                return;
            }

            // Stays -1 when ContactLogic has no query type for this seq. Removing the entry means
            // each seq's type is used only once.
            int contactQueryType = -1;
            if (ContactLogic.getInstance().requestTypes.containsKey(response.seq)) {
                contactQueryType = ContactLogic.getInstance().requestTypes.remove(response.seq);
            }

            switch (response.code) {
                case 200:
                    List<Friend> friends = ((ContactQueryResponse) response).contactSnapshots;
                    // Only code 200 saves the snapshots and sends the UI event. Other codes are
                    // ignored.
                    FriendsDBUtil.getInstance().saveFriends(friends, contactQueryType);
                    UIEvent.getInstance().send(4101);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新个人信息
     *
     * @param userId      当前用户ID
     * @param userAccount
     */
    public boolean updateUserInfo(long userId, UserAccount userAccount, int userInfoOptionType) {
        // With no network, the error text goes out with event code 65 and false is returned.
        boolean isConnected = NetworkUtil.isConnected();
        if (!isConnected) {
            String errorMessage = HiApplication.context.getResources().getString(R.string.chat_net_null);
            UIEvent.getInstance().sendWithString(65, errorMessage);
            LogUtil.d("PersonalInfoLogic", "updateUserInfo 无网络");
            return false;
        }
        LogUtil.d("PersonalInfoLogic", "updateUserInfo 当前登录用户【" + userId + "】");
        // A userId of 0 sends nothing but still returns true.
        if (userId != 0) {
            SetUserInfoCommand command = new SetUserInfoCommand(userId, userAccount, userInfoOptionType);
            // The seq is recorded before the send so LoginLogic can match a reply that comes at once.
            LoginLogic.getInstance().userInfoRequestSeqs.add(command.seq);
            NetManager.getInstance().send(command);
        }
        return true;
    }

    /**
     * 更新联系人信息
     *
     * @param userId 当前用户ID
     * @param friend 好友
     */
    public void updateFriendInfo(long userId, Friend friend) {
        boolean isConnected = NetworkUtil.isConnected();
        if (!isConnected) {
            // With no network, the error text goes out with event code 38 and nothing is stored.
            String errorMessage = HiApplication.context.getResources().getString(R.string.group_net_null);
            UIEvent.getInstance().sendWithString(38, errorMessage);
            return;
        }
        LogUtil.d("PersonalInfoLogic", "updateFriendInfo 当前登录用户【" + userId + "】");
        if (userId != 0) {
            // The remark and imId are stored only when a command is really sent, so the success
            // reply has a target to update.
            pendingRemark = friend.remark;
            pendingImId = friend.imId;
            NetManager.getInstance().send(new FriendSetCommand(userId, friend));
        }
    }

    public Friend getFriendById(long friendId) {
        return ContactManager.getInstance().getFriend(friendId);
    }

}
