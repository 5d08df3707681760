package com.baidu.hi.database;

import android.graphics.Bitmap;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.UsersDbUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.db.FileLogic;
import com.baidu.hi.db.MsgDbHelper;
import com.baidu.hi.db.UserDbHelper;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.ImageLoader2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

/**
 * Test set-up: the account as the app keeps it once the login is done (LoginLogic.onLoggedIn):
 * the user row in the common database with is_login 1, the account as the current user, the kept
 * half of its database key (keyC, as the core hands it over). The per-user DAOs then open
 * "&lt;imid&gt;_new" and "&lt;imid&gt;_msg" through their own helpers.
 */
public final class SignedInUser {

    private SignedInUser() {
    }

    public static UserAccount signIn(long imid) {
        // An earlier test's login still running would set its own user when it lands: let it go.
        com.baidu.hi.net.NetManager.getInstance().unbindCoreService();
        com.baidu.hi.logic.CoreHost.endEarlierWork();
        com.baidu.hi.logic.LoginLogic.getInstance().resetLoginState();
        // With no core the user is not online: an earlier login's app status is let go too.
        com.baidu.hi.HiApplication.setAppStatus(com.baidu.hi.HiApplication.AppStatus.OFFLINE);
        // Helpers cached by an earlier test belong to that test's application.
        FileLogic.clearAllCache();
        UserDbHelper.clearCache();
        MsgDbHelper.clearCache();
        CommonDatabaseHelper.clearAllDBCache();

        UserAccount account = new UserAccount(imid);
        account.account = "user" + imid;
        account.isLogin = 1;
        account.lastLoginTime = System.currentTimeMillis();
        AccountUtil.getInstance().setNowUser(account);
        UsersDbUtil.getInstance().insertUser(account);
        // without it the account's next login (the first send binds the core) asks the core for the
        // key and, when it comes, closes every open user database under the test
        byte[] keyB = ("key-" + imid).getBytes(StandardCharsets.US_ASCII);
        byte[] keyC = new byte[keyB.length + 16];
        int n = NetManager.getInstance().aesEncrypt(keyB, keyB.length, keyC, keyC.length);
        PreferenceUtil.putGlobalString("DBKC" + imid, Base64.getEncoder().encodeToString(Arrays.copyOf(keyC, n)));
        return account;
    }

    /**
     * signIn, then as current user the account with its sign-in tokens ("bduss-" and "stoken-" with
     * the imid) and the imid as uid, as the chat screens read it.
     */
    public static UserAccount signInWithTokens(long imid) {
        signIn(imid);
        UserAccount me = new UserAccount("user" + imid, "bduss-" + imid, "stoken-" + imid);
        me.imid = imid;
        me.isLogin = 1;
        me.setUid(String.valueOf(imid));
        AccountUtil.getInstance().setNowUser(me);
        return me;
    }

    /** A validated contact in the signed-in user's friend list: the name in lower case, the nickname as given. */
    public static void addFriend(long imid, String nickname) {
        addFriend(imid, nickname, null);
    }

    /**
     * addFriend with the given head md5, the head already downloaded (in the image loader's cache,
     * under the key a head view asks for); returns that head.
     */
    public static Bitmap addFriendWithHead(long imid, String nickname, String headMd5) {
        addFriend(imid, nickname, headMd5);
        Bitmap head = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageLoader2.getInstance().cacheBitmap(headMd5 + "@7", head);
        return head;
    }

    private static void addFriend(long imid, String nickname, String headMd5) {
        Friend friend = new Friend();
        friend.headMd5 = headMd5;
        friend.imId = imid;
        friend.validated = 1;
        friend.name = nickname.toLowerCase(Locale.ROOT);
        friend.nickname = nickname;
        friend.setIdentity(1);
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(friend), 1);
    }

    /** addFriend, and a 1:1 chat with the contact among the recent chats, its last message the given text. */
    public static void addFriendWithChat(long imid, String nickname, String lastText) {
        addFriend(imid, nickname);
        Conversation chat = new Conversation();
        chat.setType(1);
        ConversationDBUtil.getInstance().saveBuilder(new ConversationDbUtil(chat).putType().withOppositeUid(imid)
                .withMsgType(0).withMsgBody(lastText).withMsgKeyOne(1L).withEffective(true));
    }
}
