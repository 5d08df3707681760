package com.baidu.hi.voicecontrol.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.R;
import com.baidu.hi.activities.ServerSide;
import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.voicecontrol.activities.VoiceActivity;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voicecontrol.d.VoiceCommand;
import com.baidu.hi.voicecontrol.widget.VoiceChatItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogManagerTest {

    /** The recogniser's result for what the user said (text), as the assistant gets it. */
    private static String recognised(String text, String domain, String intent, JSONObject object) throws Exception {
        JSONObject jsonRes = new JSONObject();
        jsonRes.put("raw_text", text);
        jsonRes.put("parsed_text", text);
        jsonRes.put("results", new JSONArray().put(new JSONObject().put("domain", domain)
                .put("intent", intent).put("score", 0.9).put("object", object)));
        JSONObject content = new JSONObject();
        content.put("item", new JSONArray().put(text));
        content.put("json_res", jsonRes.toString());
        return new JSONObject().put("content", content.toString())
                .put("result", new JSONObject().put("err_no", 0).put("sn", "s1").toString()).toString();
    }

    /**
     * A stored friend is found by name: the assistant asks what to tell Bob Chen instead of saying
     * that it could not find him.
     */
    @Test
    public void theAssistantFindsAStoredFriendByName() throws Exception {
        CoreHost.start();
        CoreHost.signIn("assistant");
        Friend bob = new Friend(9202L);
        bob.name = "Bob Chen";
        bob.nickname = "Bob Chen";
        bob.baiduId = "bobchen";
        bob.validated = 1;
        bob.setIdentity(1);
        ContactManager.getInstance().saveFriends(Collections.singletonList(bob));

        List<String> shown = say(recognised("send Bob Chen a message", "message", "send",
                new JSONObject().put("name", new JSONArray().put("Bob Chen"))));

        String ask = RuntimeEnvironment.getApplication().getString(R.string.voice_msg_fill_content, "Bob Chen");
        assertTrue(shown.toString(), shown.contains(ask));
    }

    /**
     * Asked for a to-do in an hour, the assistant creates it and then confirms that it was created
     * (rather than asking what the to-do should say).
     */
    @Test
    public void theAssistantConfirmsACreatedTodo() throws Exception {
        CoreHost.start();
        CoreHost.signIn("assistant");

        List<String> shown = say(recognised("remind me to send the report in an hour", "alarm", "insert",
                new JSONObject().put("type", "relative").put("interval", 3600).put("event", "send the report")));

        assertTrue(shown.toString(), shown.contains("To-do created"));
    }

    /**
     * The assistant, started anew, executes what the recogniser made of the user's words (origin);
     * returns the texts that it showed in its chat.
     */
    private static List<String> say(String origin) throws Exception {
        final List<String> shown = new ArrayList<>();
        Handler chat = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 10000 && ((VoiceChatItem<?>) msg.obj).getData() instanceof String) {
                    shown.add((String) ((VoiceChatItem<?>) msg.obj).getData());
                }
            }
        };
        UIEvent.getInstance().registerHandler(chat);
        try {
            VoiceDialogManager assistant = VoiceDialogManager.getInstance();
            assistant.setContext(RuntimeEnvironment.getApplication());
            assistant.destory();
            VoiceCommand command = ResultConverter.convert(JsonResultParser.parseResult(origin));
            command.setJsonRes(JsonResultParser.extractJsonRes(origin));
            assistant.executeCommand(command);
            ShadowLooper.idleMainLooper();
        } finally {
            UIEvent.getInstance().unregisterHandler(chat);
        }
        return shown;
    }

    /**
     * The assistant chose to call Carol, whose phone is not stored: her info is asked for, and
     * once the server's answer brings her phone, the open voice screen dials it.
     */
    @Test
    public void theAssistantDialsAContactWhosePhoneArrivesAfterAsking() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("assistant");
        assertCarolIsDialledOnceHerPhoneArrives(app, 9303L, "13800000303");
    }

    /**
     * Carol is a stored contact without a phone: her info is asked for, and the phone that the
     * server's answer brings is kept and dialled.
     */
    @Test
    public void theAssistantDialsAStoredContactWhosePhoneArrivesAfterAsking() throws Exception {
        Application app = CoreHost.start();
        CoreHost.signIn("assistant");
        Friend stored = new Friend(9304L);
        stored.name = "Carol";
        stored.validated = 1;
        ContactManager.getInstance().saveFriends(Collections.singletonList(stored));
        assertCarolIsDialledOnceHerPhoneArrives(app, 9304L, "13800000304");
    }

    /** The assistant calls Carol (uid) from the open voice screen; the server's answer brings her mobile. */
    private static void assertCarolIsDialledOnceHerPhoneArrives(Application app, long uid, String mobile) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(VoiceActivity.class).setup();
        ContactEntity carol = new ContactEntity();
        carol.setUid(uid);
        carol.setName("Carol");
        // the test answers as the server for Carol, whom the chat core's stand-in doesn't hold (it
        // would refuse her): the core is let go first, so the query waits for the test's answer
        NetManager.getInstance().unbindCoreService();

        VoiceDialogManager.getInstance().selectContactAndCall(new VoiceCommand(), carol);
        ContactQueryCommand query = ServerSide.waiting(ContactQueryCommand.class);
        String body = "<contacts><contact imid=\"" + uid + "\" name=\"Carol\"><staff_detail name=\"Carol\" mobile=\""
                + mobile + "\" /></contact></contacts>";
        ServerSide.answer("contact 4.0 A " + query.seq + "\r\nmethod:query\r\ncode:200\r\ncontent-type:text\r\ncontent-length:"
                + body.length(), body);

        final Intent[] dialled = new Intent[1];
        assertTrue(CoreHost.runUntil(() -> (dialled[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(dialled[0].getAction())));
        assertEquals("tel:" + mobile, dialled[0].getDataString());
    }
}
