package com.baidu.hi.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.bean.command.GroupSetMsgSchemeCommand;
import com.baidu.hi.bean.command.SetDataCommand;
import com.baidu.hi.database.GroupDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ConfigLogic;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The group assistant: switched on, it takes the chats of the groups set to scheme 5 off the main
 * list; its screen lists them, and the main list shows one assistant row with their unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAssistantTest {

    private static final long GID = 7700101L;

    /** The group's scheme, set as the group settings do and confirmed by the server. */
    private static void setScheme(int scheme) throws Exception {
        SettingLogic.getInstance().sendPeerCommand(GID, scheme);
        GroupSetMsgSchemeCommand command = ServerSide.waiting(GroupSetMsgSchemeCommand.class);
        ServerSide.answer("group 1.1 A " + command.seq + "\r\nmethod:set_msg_scheme\r\ncode:200", "");
    }

    /** A text in the group from another member, as the server pushes it. */
    private static void receive(String text) throws Exception {
        String body = "<msg><text c=\"" + text + "\" /></msg>";
        ServerSide.answer("msg 1.0 N 0\r\nmethod:msg_notify\r\ntype:2\r\nfrom:5501\r\nto:" + GID + "\r\nmsgid:1\r\ntime:"
                + System.currentTimeMillis() + "\r\ns_basemsgid:" + (System.currentTimeMillis() << 20)
                + "\r\ncontent-length:" + body.length() + "\r\ncontent-type:text", body);
    }

    /** Each row the screen's conversation list shows: its name and its unread count, if shown. */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.lv_conversation);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.conversation_name);
            TextView unread = (TextView) list.getChildAt(i).findViewById(R.id.conversation_unread_count);
            if (name != null) {
                rows.add(name.getText() + (unread.getVisibility() == View.VISIBLE ? " " + unread.getText() : ""));
            }
        }
        return rows;
    }

    /** The user opens the assistant's setting screen and picks it on or off; the server takes it. */
    private static void switchAssistant(boolean on) throws Exception {
        GroupAssistantSettingActivity setting = Robolectric.buildActivity(GroupAssistantSettingActivity.class).setup().get();
        int checked = on ? R.id.btn_not_check : R.id.btn_check;
        int unchecked = on ? R.id.btn_check : R.id.btn_not_check;
        assertTrue(CoreHost.runUntil(() -> setting.findViewById(checked).getVisibility() == View.VISIBLE
                && setting.findViewById(unchecked).getVisibility() == View.GONE));
        setting.findViewById(on ? R.id.assistant_show : R.id.assistant_hidden).performClick();
        ServerSide.answer("user 2.1 A " + ServerSide.waiting(SetDataCommand.class).seq + "\r\nmethod:set_data\r\ncode:200", "");
        // the screen's buttons take clicks again once the switch was applied (the chats folded anew)
        assertTrue(CoreHost.runUntil(() -> ConfigLogic.getInstance().getConfig().groupAssistantEnabled == on
                && setting.findViewById(R.id.btn_check).isClickable()));
    }

    /** What the screen's conversation row of that name shows as its message. */
    private static String message(Activity screen, String name) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.lv_conversation);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = (TextView) list.getChildAt(i).findViewById(R.id.conversation_name);
            if (rowName != null && name.contentEquals(rowName.getText())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.conversation_content)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Switching the assistant off puts the chats it held back on the main list; switching it on
     * again folds them anew. Its row shows their newest message as received.
     */
    @Test
    public void theSwitchFoldsAndUnfoldsTheChatsAndTheRowShowsTheNewestMessage() throws Exception {
        CoreHost.start();
        CoreHost.signIn("heidi@example.com");
        Group group = new Group();
        group.gid = GID;
        group.groupName = "design";
        GroupDBUtil.getInstance().insertValue(group);
        switchAssistant(true);
        setScheme(5);
        receive("lunch at noon?");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String assistant = main.getString(R.string.group_assistant_title);
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of(assistant + " 1"))));
        String shown = message(main, assistant);
        assertTrue(shown, shown.contains("lunch at noon?"));
        assertFalse(shown, shown.contains(main.getString(R.string.conversation_list_send_fail).trim()));

        switchAssistant(false);
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of("design 1"))));
        switchAssistant(true);
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of(assistant + " 1"))));
    }

    @Test
    public void aScheme5GroupsMessagesLandInTheAssistantAndAnotherSchemeBringsThemBack() throws Exception {
        CoreHost.start();
        CoreHost.signIn("grace@example.com");
        Group group = new Group();
        group.gid = GID;
        group.groupName = "design";
        GroupDBUtil.getInstance().insertValue(group);
        switchAssistant(true);

        setScheme(5);
        receive("lunch at noon?");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String assistant = main.getString(R.string.group_assistant_title);
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of(assistant + " 1"))));
        GroupAssistantActivity folded = Robolectric.buildActivity(GroupAssistantActivity.class).setup().get();
        assertTrue(rows(folded).toString(), CoreHost.runUntil(() -> rows(folded).equals(List.of("design 1"))));

        setScheme(1);
        assertTrue(rows(main).toString(), CoreHost.runUntil(() -> rows(main).equals(List.of("design 1"))));
    }
}
