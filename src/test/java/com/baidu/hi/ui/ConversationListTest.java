package com.baidu.hi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ServerSide;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreEnv;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.hicore.ILoginCallback;
import com.baidu.hi.hicore.LoginInfo_T;
import com.baidu.hi.hicore.LoginResult_T;
import com.baidu.hi.hicore.LoginState_T;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.push.hicore.LoginStateHolder;
import com.baidu.hi.push.hicore.local.LocalLoginState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The conversation list of the signed-in user follows the chats that the chat core delivers to
 * him, and its title the state of the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    private UserAccount me;

    @Before
    public void signIn() throws Exception {
        CoreHost.start();
        me = CoreHost.signIn("ivy@example.com");
    }

    /** Another client signed in to the chat core as account, its events to events, its id put in uid[0]. */
    public static HiCoreSession anotherClient(String account, IEvtCallback events, final String[] uid) {
        HiCoreEnv env = new HiCoreEnv();
        env.initEnv(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        HiCoreSession session = env.createSession("another client");
        session.initSession();
        session.set_notify_callback(events);
        LoginInfo_T info = new LoginInfo_T();
        info.setAccount(account);
        info.setPassword("secret12");
        session.login(info, new ILoginCallback() {
            @Override
            public void notify(LoginState_T state, long err, LoginResult_T result) {
                if (result != null) {
                    uid[0] = result.getImid();
                }
            }
        });
        try {
            assertTrue(CoreHost.runUntil(() -> uid[0] != null));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return session;
    }

    /**
     * Another user's client: signs in to the chat core as account and sends the user the texts,
     * one request each, as the app writes them; answers the sender's id.
     */
    static long sendFromAnotherClient(String account, long to, String... texts) {
        final String[] uid = new String[1];
        HiCoreSession session = anotherClient(account, new IEvtCallback(), uid);
        for (String text : texts) {
            ChatInformation message = new ChatInformation();
            message.setMsgType(1);
            message.setChatId(to);
            message.setMsgBody("<msg><text c=\"" + text + "\" /></msg>");
            try {
                byte[] bytes = new MsgRequestCommand2(uid[0], message).buildRequest().getBytes(StandardCharsets.UTF_8);
                DirectMessage_T packet = new DirectMessage_T();
                packet.setBuf(bytes);
                packet.setUlen(bytes.length);
                assertTrue(session.postMessage(packet));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return Long.parseLong(uid[0]);
    }

    /** The list's row of the chat with unread messages, or null. */
    private static View unreadRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View unread = row.findViewById(R.id.conversation_unread_count);
            if (unread != null && unread.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void aMessageDeliveredToTheUserShowsWithItsUnreadCountAndOpensTheChat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);
        // the tabs were swiped and came to rest (dragging, settling, idle) before the message
        main.onPageScrollStateChanged(1);
        main.onPageScrollStateChanged(2);
        main.onPageScrollStateChanged(0);

        long jack = sendFromAnotherClient("jack@example.com", me.imid, "lunch at noon?");

        assertTrue(CoreHost.runUntil(() -> unreadRow(list) != null));
        View row = unreadRow(list);
        assertEquals("1", ((TextView) row.findViewById(R.id.conversation_unread_count)).getText().toString());
        String shown = ((TextView) row.findViewById(R.id.conversation_content)).getText().toString();
        assertTrue(shown, shown.contains("lunch at noon?"));
        assertTrue(shown, !shown.contains(main.getString(R.string.conversation_list_send_fail).trim()));

        row.performClick();
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals(jack, opened.getLongExtra("chatUserImid", 0));

        // The status run of the login has ended before the network is lost and the core with it:
        // the title says so.
        assertTrue(CoreHost.await(CoreHost::connectionStatusSettled, 30));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginLogic.getInstance().onLoginStateChanged(
                new LocalLoginState(LocalLoginState.state_enum.LS_OFFLINE.ordinal()), 0, null);
        final TextView title = (TextView) main.findViewById(R.id.main_title);
        assertTrue(CoreHost.await(() -> "Not connected".contentEquals(title.getText()), 20));
    }

    /** The main list's row names, each with its message. */
    public static String rows(RecyclerView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.conversation_name);
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.conversation_content);
            if (name != null && content != null) {
                rows.append(name.getText()).append(": ").append(content.getText()).append('\n');
            }
        }
        return rows.toString();
    }

    /**
     * After a logout and a sign-in as another account, what the first account held is not the
     * second's: a message in a group that both are in is listed without the name the first
     * account gave the group.
     */
    @Test
    public void anotherAccountSignedInAfterALogoutSeesNoNameOfTheFirst() throws Exception {
        Group group = new Group();
        group.gid = 890201L;
        group.groupName = "design";
        group.remark = "Ivy's design team";
        GroupDBUtil.getInstance().insertValue(group);
        assertEquals("Ivy's design team", GroupLogic.getInstance().getGroupForced(group.gid).getDisplayName());

        LoginLogic.getInstance().logout();
        assertTrue(CoreHost.runUntil(() -> LoginStateHolder.getInstance().getLoginState().getStateEnum()
                == LocalLoginState.state_enum.LS_UNLOGIN));
        CoreHost.signIn("zoe.second@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.lv_conversation);
        String body = "<msg><text c=\"stand-up at ten\" /></msg>";
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:2\r\nfrom:5405\r\nto:" + group.gid
                + "\r\nmsgid:1\r\ntime:" + System.currentTimeMillis() + "\r\ns_basemsgid:" + (System.currentTimeMillis() << 20)
                + "\r\ncontent-length:" + body.length() + "\r\ncontent-type:text", body);

        assertTrue(rows(list), CoreHost.runUntil(() -> rows(list).contains("stand-up at ten")));
        assertTrue(rows(list), !rows(list).contains("Ivy's design team"));
    }
}
