package com.baidu.hi.voicecontrol.parse;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.CoreHost;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voicecontrol.d.VoiceCommand;
import com.baidu.hi.voicecontrol.widget.VoiceChatItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogManagerTest {

    /** The recogniser's result for "send Bob Chen a message", as the assistant gets it. */
    private static String sendToBob() throws Exception {
        JSONObject object = new JSONObject().put("name", new JSONArray().put("Bob Chen"));
        JSONObject jsonRes = new JSONObject();
        jsonRes.put("raw_text", "send Bob Chen a message");
        jsonRes.put("parsed_text", "send Bob Chen a message");
        jsonRes.put("results", new JSONArray().put(new JSONObject().put("domain", "message")
                .put("intent", "send").put("score", 0.9).put("object", object)));
        JSONObject content = new JSONObject();
        content.put("item", new JSONArray().put("send Bob Chen a message"));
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
            String origin = sendToBob();
            VoiceCommand command = ResultConverter.convert(JsonResultParser.parseResult(origin));
            command.setJsonRes(JsonResultParser.extractJsonRes(origin));
            assistant.executeCommand(command);
            ShadowLooper.idleMainLooper();
        } finally {
            UIEvent.getInstance().unregisterHandler(chat);
        }

        String ask = RuntimeEnvironment.getApplication().getString(R.string.voice_msg_fill_content, "Bob Chen");
        assertTrue(shown.toString(), shown.contains(ask));
    }
}
