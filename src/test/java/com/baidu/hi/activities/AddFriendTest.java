package com.baidu.hi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.ScreenCheck;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.FriendAddCommand;
import com.baidu.hi.bean.command.FriendListChangeCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.hicore.DirectMessage_T;
import com.baidu.hi.hicore.HiCoreSession;
import com.baidu.hi.hicore.IEvtCallback;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.push.hicore.LoginStateHolder;
import com.baidu.hi.push.hicore.ipc.CoreService2;
import com.baidu.hi.push.hicore.local.LocalLoginState;
import com.baidu.hi.ui.ConversationListTest;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Adding a friend: the account searched for, the server's answers routed as the chat core hands them over. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

    /** The screens a test opened, closed after it: a friends list left open redrew a later test's changes with this test's context. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private Application app;
    private AddFriend screen;

    @After
    public void close() {
        ChatScreenTest.closeAll(OPENED);
    }

    private static <T extends Activity> T shown(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller.get();
    }

    /** Signed in through the chat core (a search goes out on its connection), then the add-friend screen. */
    private void open(String me) throws Exception {
        app = CoreHost.start();
        CoreHost.signIn(me);
        screen = shown(Robolectric.buildActivity(AddFriend.class).setup());
    }

    /** Types the account and taps search; the find command's sequence number, which its answer carries. */
    private int search(String account) {
        ((EditText) screen.findViewById(R.id.search_edit)).setText(account);
        int seq = NetManager.allocateSeqId() + 1;
        screen.findViewById(R.id.search_bt).performClick();
        return seq;
    }

    private static void route(String head, String body) {
        String packet = head + "\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);
    }

    @SuppressWarnings("unchecked")
    private static Integer pendingFind() throws Exception {
        Field seqs = ContactLogic.class.getDeclaredField("findFriendSeqs");
        seqs.setAccessible(true);
        HashSet<Integer> pending = (HashSet<Integer>) seqs.get(ContactLogic.getInstance());
        return pending.isEmpty() ? null : pending.iterator().next();
    }

    /** A stranger found by account is shown with an add button that opens the friend request. */
    @Test
    public void aFoundStrangerIsShownAndTheAddButtonOpensTheFriendRequest() throws Exception {
        open("13800138301");
        int find = search("dave");
        // the test answers Dave's query as the server: the chat core's stand-in, which doesn't
        // hold him, would refuse it, so the core is let go first
        NetManager.getInstance().unbindCoreService();
        route("friend 1.0 A " + find + "\r\nmethod:find\r\ncode:200\r\nimid:6302", "");
        CoreHost.runUntil(() -> pendingFindOrNull() != null);
        Integer seq = pendingFind();
        assertNotNull(seq);
        route("contact 1.0 A " + seq + "\r\nmethod:query\r\ncode:200",
                "<contact imid=\"6302\" baiduid=\"dave\" nickname=\"Dave\" name=\"dave\"/>");
        final TextView name = (TextView) screen.findViewById(R.id.tv_name);
        CoreHost.runUntil(() -> "Dave".contentEquals(name.getText()));
        assertEquals("Dave", name.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_friend).getVisibility());

        screen.findViewById(R.id.bt_add_friend).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SendValidateMsg.class.getName(), next.getComponent().getClassName());
        assertEquals(6302L, next.getLongExtra("imId", 0));
    }

    private static Integer pendingFindOrNull() {
        try {
            return pendingFind();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An account nobody has shows "no user"; a friend already added shows as added, with no add button. */
    @Test
    public void anUnknownAccountShowsNoUserAndAFriendShowsAsAdded() throws Exception {
        open("13800138304");
        int find = search("nobody");
        route("friend 1.0 A " + find + "\r\nmethod:find\r\ncode:404", "");
        final View noUser = screen.findViewById(R.id.no_user);
        CoreHost.runUntil(() -> noUser.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noUser.getVisibility());

        Friend erin = new Friend();
        erin.imId = 6303L;
        erin.validated = 1;
        erin.name = "erin";
        erin.nickname = "Erin";
        FriendsDBUtil.getInstance().insertOrUpdateFriends(Collections.singletonList(erin), 1);
        find = search("erin");
        route("friend 1.0 A " + find + "\r\nmethod:find\r\ncode:200\r\nimid:6303", "");
        final TextView add = (TextView) screen.findViewById(R.id.bt_add_friend);
        final String added = app.getString(R.string.join_group_add_joined);
        CoreHost.runUntil(() -> added.contentEquals(add.getText()));
        assertEquals(added, add.getText().toString());
        assertTrue(!add.isClickable());
    }

    /**
     * At a phone's size, from Add friend or group's search row, the page says
     * nothing before a search, and a search for an account nobody has says no such user was found.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void anUnknownAccountSaysSoOnAPhone() throws Exception {
        app = CoreHost.start();
        CoreHost.signIn("13800138306");
        AddFriendOrGroup add = shown(Robolectric.buildActivity(AddFriendOrGroup.class).setup().visible());
        add.findViewById(R.id.search_box2).performClick();
        screen = shown(Robolectric.buildActivity(AddFriend.class, shadowOf(app).getNextStartedActivity()).setup().visible());
        final TextView noUser = (TextView) screen.findViewById(R.id.no_user);
        assertFalse(noUser.isShown());
        route("friend 1.0 A " + search("nobody") + "\r\nmethod:find\r\ncode:404", "");
        CoreHost.runUntil(noUser::isShown);
        assertEquals(app.getString(R.string.find_friend_fail), noUser.getText().toString());
        assertEquals(Collections.emptyList(), ScreenCheck.unseenControls(screen));
    }

    /** An empty search is refused with a hint; the user's own account shows the user's card, whose avatar opens the own profile. */
    @Test
    public void anEmptySearchIsRefusedAndTheOwnAccountOpensTheOwnProfile() throws Exception {
        open("13800138305");
        search("  ");
        assertEquals(app.getString(R.string.please_input_correct_account), ShadowToast.getTextOfLatestToast());

        int find = search("13800138305");
        route("friend 1.0 A " + find + "\r\nmethod:find\r\ncode:200\r\nimid:"
                + AccountUtil.getInstance().getImid(), "");
        final View card = screen.findViewById(R.id.search_friend);
        CoreHost.runUntil(() -> card.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, card.getVisibility());

        screen.findViewById(R.id.iv_avatar).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SelfData.class.getName(), next.getComponent().getClassName());
    }

    /** Posts a command as another client writes it on its own connection to the chat core. */
    static void post(HiCoreSession client, ProtocolCommand command) throws Exception {
        byte[] bytes = command.buildRequest().getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(bytes);
        packet.setUlen(bytes.length);
        assertTrue(client.postMessage(packet));
    }

    /** The texts that a view shows, its children's included. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The rows of the friends list's left page: its teams' friends. */
    private static String teamsPage(FriendActivity screen) {
        StringBuilder rows = new StringBuilder();
        ExpandableListView teams = (ExpandableListView) screen.findViewById(R.id.contact_list);
        ExpandableListAdapter left = teams.getExpandableListAdapter();
        for (int g = 0; g < left.getGroupCount(); g++) {
            for (int c = 0; c < left.getChildrenCount(g); c++) {
                rows.append(texts(left.getChildView(g, c, false, null, teams)));
            }
        }
        return rows.toString();
    }

    /** The rows of the friends list's right page: the contacts by letter. */
    private static String contactsPage(FriendActivity screen) {
        StringBuilder rows = new StringBuilder();
        ListAdapter right = screen.mContactList.getAdapter();
        for (int i = 0; right != null && i < right.getCount(); i++) {
            rows.append(texts(right.getView(i, null, screen.mContactList)));
        }
        return rows.toString();
    }

    /** The friends list once it shows the name on both of its pages (the right one opened for it), else null. */
    private static FriendActivity listedOnBothPages(String name) throws Exception {
        FriendActivity screen = shown(Robolectric.buildActivity(FriendActivity.class).setup());
        if (!CoreHost.runUntil(() -> teamsPage(screen).contains(name))) {
            return null;
        }
        screen.naviBar.findViewById(R.id.center_right_btn).performClick();
        return CoreHost.runUntil(() -> contactsPage(screen).contains(name)) ? screen : null;
    }

    /** The other client's friend list as the chat core answers its sync from the start (timestamp 0). */
    private static String friendListOf(HiCoreSession client, List<String> received) throws Exception {
        received.clear();
        FriendListChangeCommand sync = new FriendListChangeCommand();
        String request = sync.buildRequest().replaceFirst("timestamp:\\d+", "timestamp:0");
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        DirectMessage_T packet = new DirectMessage_T();
        packet.setBuf(bytes);
        packet.setUlen(bytes.length);
        assertTrue(client.postMessage(packet));
        assertTrue(CoreHost.runUntil(() -> received.toString().contains("list_type:1")));
        return received.toString();
    }

    /**
     * A request that another user sends is accepted from the verify box (its list from the
     * verify-box server, played here): the chat core makes them friends and tells both, so each
     * lists the other: the app on both pages of its friends list (also after signing in again),
     * the other client in its friend list sync; once the app deletes him, neither lists the other.
     */
    @Test
    public void anAcceptedRequestListsEachAsTheOthersFriendUntilDeleted() throws Exception {
        app = CoreHost.start();
        UserAccount ann = CoreHost.signIn("ann.friend@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        final List<String> toTom = new CopyOnWriteArrayList<>();
        final String[] tomId = new String[1];
        HiCoreSession tom = ConversationListTest.anotherClient("tom.friend@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                toTom.add(new String(packet, 0, length, StandardCharsets.UTF_8));
            }
        }, tomId);
        post(tom, new FriendAddCommand(ann.imid, "it is Tom", "", "", "", ""));
        assertTrue(CoreHost.runUntil(() -> toTom.toString().contains("method:add\r\ncode:200")));

        String request = "{\"vid\":81,\"reqtype\":10001,\"fromuid\":" + tomId[0] + ",\"fromname\":\"Tom\","
                + "\"from\":\"tom.friend@example.com\",\"touid\":" + ann.imid + ",\"status\":0,\"basemsgid\":"
                + (System.currentTimeMillis() << 20) + ",\"message\":\"it is Tom\"}";
        HostMappedService verifyBox = new HostMappedService("api.example", path -> path.endsWith("/verifylist")
                ? "{\"code\":0,\"verifylist\":{\"user\":[" + request + "],\"group\":[]}}" : "{\"code\":1}");
        try {
            SystemMessage box = shown(Robolectric.buildActivity(SystemMessage.class).setup());
            final ListView requests = (ListView) box.findViewById(R.id.system_msg_items);
            assertTrue(CoreHost.runUntil(() -> requests.getAdapter() != null && texts(requests).contains("Tom")));
            View accept = null;
            for (int i = 0; i < requests.getChildCount() && accept == null; i++) {
                View button = requests.getChildAt(i).findViewById(R.id.system_msg_arrow);
                accept = button != null && button.getVisibility() == View.VISIBLE ? button : null;
            }
            assertNotNull(texts(requests), accept);
            accept.performClick();
        } finally {
            verifyBox.stop();
        }

        final String tomName = "tom.friend@example.com";
        assertNotNull(listedOnBothPages(tomName));
        assertTrue(toTom.toString(), CoreHost.runUntil(() -> toTom.toString().contains("<friend imid=\"" + ann.imid + "\"")));
        assertTrue(friendListOf(tom, toTom).contains("<info id=\"" + ann.imid + "\""));

        // signed in again, Ann still lists Tom
        LoginLogic.getInstance().logout();
        assertTrue(CoreHost.runUntil(() -> LoginStateHolder.getInstance().getLoginState().getStateEnum()
                == LocalLoginState.state_enum.LS_UNLOGIN));
        CoreHost.signIn("ann.friend@example.com");
        final FriendActivity friends = listedOnBothPages(tomName);
        assertNotNull(friends);

        // Ann deletes Tom (the server verifies the deletion, played here): neither lists the other
        DeleteFriend delete = shown(Robolectric.buildActivity(DeleteFriend.class,
                new Intent(app, DeleteFriend.class).putExtra("imId", Long.parseLong(tomId[0]))).setup());
        assertTrue(CoreHost.runUntil(() -> waitingVerify() != null));
        final int verify = waitingVerify().seq;
        ServerSide.answer("security 1.0 A " + verify + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"abcd\"/>");
        assertTrue(CoreHost.runUntil(() -> delete.verifyResponse != null));
        delete.findViewById(R.id.dialog_delete_bt).performClick();
        assertTrue(CoreHost.runUntil(() -> !teamsPage(friends).contains(tomName)));
        final FriendActivity reopened = shown(Robolectric.buildActivity(FriendActivity.class).setup());
        reopened.naviBar.findViewById(R.id.center_right_btn).performClick();
        assertTrue(CoreHost.runUntil(() -> reopened.mContactList.getEmptyView() != null));
        assertTrue(contactsPage(reopened), !contactsPage(reopened).contains(tomName));
        assertTrue(toTom.toString(), CoreHost.runUntil(() -> toTom.toString().contains("<friend imid=\"" + ann.imid + "\" team=\"0\" change=\"2\"")));
        assertTrue(!friendListOf(tom, toTom).contains("<info id=\"" + ann.imid + "\""));
    }

    /**
     * Ann and Tom became friends on other clients (each asked the other). Signed in, the app gets
     * its friends by id and asks the chat core for their names; the core answers on its own thread,
     * here before the app's send of that query returns (held a second after the core took it): the
     * friends list still shows Tom by name.
     */
    @Test
    public void friendsAreListedByNameWhenTheCoreAnswersTheirQueryAtOnce() throws Exception {
        app = CoreHost.start();
        // a new process has no friend list taken yet: an earlier test's is let go
        ReflectionHelpers.callInstanceMethod(CacheManager.getInstance(), "clearAllCaches");
        final String[] annId = new String[1];
        final String[] tomId = new String[1];
        HiCoreSession annElsewhere = ConversationListTest.anotherClient("ann.names@example.com", new IEvtCallback(), annId);
        HiCoreSession tom = ConversationListTest.anotherClient("tom.names@example.com", new IEvtCallback(), tomId);
        post(tom, new FriendAddCommand(Long.parseLong(annId[0]), "", "", "", "", ""));
        post(annElsewhere, new FriendAddCommand(Long.parseLong(tomId[0]), "", "", "", "", ""));
        UserAccount ann = new UserAccount("ann.names@example.com", "secret12", true);
        ann.account = ann.inputAccount;
        LoginLogic.getInstance().login(ann, 15, false);
        assertTrue(CoreHost.runUntil(() -> ReflectionHelpers.getField(NetManager.getInstance(), "coreService") != null));
        final List<String> held = holdContactQueries(tomId[0]);
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().isLoginFinished()));
        assertNotNull(listedOnBothPages("tom.names@example.com"));
        assertTrue(held.toString(), !held.isEmpty());
    }

    /** The app's sends of contact queries naming id, each held a second after the chat core took it (its answer comes first); the held ones. */
    private static List<String> holdContactQueries(String id) {
        final CoreService2 core = ReflectionHelpers.getField(NetManager.getInstance(), "coreService");
        final List<String> held = new CopyOnWriteArrayList<>();
        ReflectionHelpers.setField(NetManager.getInstance(), "coreService", Proxy.newProxyInstance(
                CoreService2.class.getClassLoader(), new Class<?>[]{CoreService2.class}, (proxy, method, args) -> {
                    Object result = method.invoke(core, args);
                    if ("sendPacket".equals(method.getName()) && ((String) args[0]).startsWith("contact ")
                            && ((String) args[0]).contains(id)) {
                        held.add((String) args[0]);
                        Thread.sleep(1000);
                    }
                    return result;
                }));
        return held;
    }

    /**
     * Tom is found, then Uma, whose details the chat core answers before the
     * app's send of their query returns: Uma's card shows her name, and Add opens the request to her.
     */
    @Test
    public void theNextFoundPersonIsShownWhenTheCoreAnswersHerQueryAtOnce() throws Exception {
        final String[] tomId = new String[1];
        final String[] umaId = new String[1];
        app = CoreHost.start();
        CoreHost.signIn("ann.finds@example.com");
        screen = shown(Robolectric.buildActivity(AddFriend.class).setup().visible());
        ConversationListTest.anotherClient("tom.finds@example.com", new IEvtCallback(), tomId);
        ConversationListTest.anotherClient("uma.finds@example.com", new IEvtCallback(), umaId);
        final List<String> held = holdContactQueries(umaId[0]);
        final TextView name = (TextView) screen.findViewById(R.id.tv_name);
        for (String[] found : new String[][]{{"tom.finds@example.com", tomId[0]}, {"uma.finds@example.com", umaId[0]}}) {
            ServerSide.answer("friend 1.0 A " + search(found[0]) + "\r\nmethod:find\r\ncode:200\r\nimid:" + found[1], "");
            assertTrue(name.getText().toString(), CoreHost.runUntil(() -> found[0].contentEquals(name.getText())));
        }
        assertTrue(held.toString(), !held.isEmpty());
        assertTrue(name.isShown());
        screen.findViewById(R.id.bt_add_friend).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SendValidateMsg.class.getName(), next.getComponent().getClassName());
        assertEquals(Long.parseLong(umaId[0]), next.getLongExtra("imId", 0));
    }

    /**
     * Accepting a request on its detail screen: once the answer to the user's own request back
     * (verified with the server, played here) says they are friends, the screen shows Chat, which
     * opens the chat with the new friend.
     */
    @Test
    public void theDetailScreensChatAfterAcceptingOpensTheChat() throws Exception {
        app = CoreHost.start();
        UserAccount ann = CoreHost.signIn("ann.detail@example.com");
        assertTrue(CoreHost.runUntil(() -> LoginLogic.getInstance().syncHandled.get()));
        final List<String> toTom = new CopyOnWriteArrayList<>();
        final String[] tomId = new String[1];
        HiCoreSession tom = ConversationListTest.anotherClient("tom.detail@example.com", new IEvtCallback() {
            @Override
            public void notify(byte[] packet, int length, long logid) {
                toTom.add(new String(packet, 0, length, StandardCharsets.UTF_8));
            }
        }, tomId);
        post(tom, new FriendAddCommand(ann.imid, "it is Tom", "", "", "", ""));
        assertTrue(CoreHost.runUntil(() -> toTom.toString().contains("method:add\r\ncode:200")));

        // the request as the verify box's list hands it to its detail screen
        SysMessage request = new SysMessage();
        request.setId(82L);
        request.setReqType(10001);
        request.setVerType(1);
        request.setDisplayType(2);
        request.setFromUid(Long.parseLong(tomId[0]));
        request.setFromName("Tom");
        request.setFromAccount("tom.detail@example.com");
        request.setToUid(ann.imid);
        request.setMessage("it is Tom");
        Intent intent = new Intent(app, SystemMsgDetail.class).putExtra("message", request);
        SystemMsgDetail detail = shown(Robolectric.buildActivity(SystemMsgDetail.class, intent).setup());
        detail.findViewById(R.id.agree).performClick();

        // the app asks to add Tom back: the server verifies the request
        assertTrue(CoreHost.runUntil(() -> waitingVerify() != null));
        ServerSide.answer("security 1.0 A " + waitingVerify().seq + "\r\nmethod:verify\r\ncode:200",
                "<verify v_url=\"http://127.0.0.1/v\" v_time=\"1\" v_period=\"60\" v_code=\"abcd\"/>");
        final View chat = detail.findViewById(R.id.chat);
        assertTrue(CoreHost.runUntil(() -> chat.getVisibility() == View.VISIBLE));
        chat.performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Chat.class.getName(), opened.getComponent().getClassName());
        assertEquals(Long.parseLong(tomId[0]), opened.getLongExtra("chatUserImid", 0));
    }

    private static VerifyCommand waitingVerify() {
        try {
            return ServerSide.waiting(VerifyCommand.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
