/*
 * Test screen that fills a chat list with six incoming messages built entirely in code, so their
 * rendering can be checked. Setup installs a fixed current user, then each message is built from
 * an XML body plus a header map and parsed through MsgNotifyResponse. The parsed messages are
 * converted by NotificationLogic, converted again by MessageLogic and handed to a
 * ChatMessageAdapter. setDataToList reads chatListView, so initView must have run before
 * initParam.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.VisibleForTesting;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.widget.ChatListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state beyond the list view; every value it shows comes from the literals in
 * setDataToList and initHead.
 */
@VisibleForTesting
public class ChatTest extends BaseActivity {
    /**
     * Set in initView and read by setDataToList; it stays null until initView runs.
     */
    private ChatListView chatListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags are added after super.onCreate on this activity's own window and combined with
        // bitwise OR so all five apply together: show over the lock screen, dismiss the keyguard,
        // keep the screen on, turn it on, and ignore cheek presses.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES); //锁屏界面也能弹起粗啊
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_test;
    }

    @Override
    protected void initView(Context context) {
        // The cast assumes chat_listview in the layout is a ChatListView; any other view type
        // there would throw ClassCastException.
        chatListView = (ChatListView) findViewById(R.id.chat_listview);
    }

    @Override
    protected void initParam(Context context) {
        // A throwaway account with a fixed id, name and corp id, marked both beep-authed and
        // corp-authed, becomes the current user.
        UserAccount userAccount = new UserAccount();
        userAccount.imid = 123L;
        userAccount.account = "sampleusertest";
        userAccount.setCorpId(1L);
        userAccount.setBeepAuthed(true);
        userAccount.setCorpAuthed(true);
        // Installed before setDataToList so the current user is already in place when the messages
        // below are parsed and converted.
        AccountUtil.getInstance().setNowUser(userAccount);
        setDataToList();
    }

    @Override
    protected Handler initHandler() {
        // No handler is supplied; nothing in this class posts messages.
        return null;
    }

    /**
     * Nothing to wire here; item clicks reach the adapter through chatMessageItemClick, which is
     * set in setDataToList.
     */
    @Override
    protected void initListener(Context context) {

    }


    /**
     * Builds six messages in three pairs, where each pair keeps one thing fixed and varies
     * another, so the list shows how that one change renders. Every response gets its own header
     * map from initHead, and MsgNotifyResponse turns headers plus XML into the ChatMessage read
     * from its message field.
     */
    private void setDataToList(){

        List<ChatMessage> messageList = new ArrayList<>();
        // Pair one is a namecard message with cardtype 6; the second message differs only in
        // having cardtype 2.
        BaseResponse baseResponse1 = new BaseResponse();
        baseResponse1.setHeaders(initHead());
        baseResponse1.setXml("<msg><font c=\"0\" b=\"0\" i=\"0\" n=\"宋体\" ul=\"0\" s=\"10\" cs=\"134\" /><text c=\"\" cfn=\"4\"><namecard cardtype=\"6\" id=\"1601631\"><title c=\"1231231231231\" /><digest c=\"1601631\" /><head md5=\"\" t=\"0\" url=\"\" thumbdata=\"\" /></namecard></text><text c=\"推荐了一张名片，请安装新版Hi查看 \" cfn=\"999\" /><url ref=\"http://im.example/upgrade?t=namecard\" c=\"http://im.example/upgrade?t=namecard\" t=\"2\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse1).message);

        BaseResponse baseResponse2 = new BaseResponse();
        baseResponse2.setHeaders(initHead());
        baseResponse2.setXml("<msg><font c=\"0\" b=\"0\" i=\"0\" n=\"宋体\" ul=\"0\" s=\"10\" cs=\"134\" /><text c=\"\" cfn=\"4\"><namecard cardtype=\"2\" id=\"1601631\"><title c=\"1231231231231\" /><digest c=\"1601631\" /><head md5=\"\" t=\"0\" url=\"\" thumbdata=\"\" /></namecard></text><text c=\"推荐了一张名片，请安装新版Hi查看 \" cfn=\"999\" /><url ref=\"http://im.example/upgrade?t=namecard\" c=\"http://im.example/upgrade?t=namecard\" t=\"2\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse2).message);

        // Pair two is a message whose contents are referenced by three engines (hi-rm-2, hi-rm and
        // linear); this first copy keeps initHead's default to and type.
        BaseResponse baseResponse3 = new BaseResponse();
        baseResponse3.setHeaders(initHead());
        baseResponse3.setXml("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\"【话题】你收到一条群应用消息\"><contents><img id=\"TI\" md5=\"\" url=\"https://st0.im.example/static/topic.png\" /><text id=\"1\" c=\"测试\" /><text id=\"2\" c=\"测试\" /><text id=\"c1\" c=\"【话题】消息，请\" /><text id=\"c3\" c=\"查看\" /><text id=\"S\" c=\"GroupChildTopicCreate\" /><url id=\"3\" c=\"查看话题\"><selector platform=\"0\" ref=\"https://e4hi.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://e4hi.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><url id=\"c2\" c=\"下载新版示例Hi\"><selector platform=\"0\" ref=\"https://im.example/upgrade?t=groupmsg\" open_type=\"N\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"hi-rm-2\" v=\"1\"><top_bar><image id=\"TI\" /><title type=\"app_info\" id=\"A\" /></top_bar><content_container><title id=\"1\" /><content><main_content id=\"2\" /></content></content_container><click_url id=\"3\" /><bottom_bar><action_url id=\"3\" /></bottom_bar></engine><engine t=\"hi-rm\" v=\"2\"><title id=\"1\" /><content id=\"2\" /><click_url id=\"3\" /><actions_bar><app_info id=\"A\" /><actions><action_url id=\"3\" /></actions></actions_bar></engine><engine t=\"linear\" v=\"1\"><item id=\"c1\" /><item id=\"c2\" /><item id=\"c3\" /><actions_bar><app_info id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版示例Hi\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse3).message);

        BaseResponse baseResponse4 = new BaseResponse();
        // Same body as message three, but to and type are overwritten. Because initHead returns a
        // new map on each call, these puts change no other message's headers.
        Map<String,String> header4 = initHead();
        header4.put("to","1593588");
        header4.put("type","2");
        baseResponse4.setHeaders(header4);
        baseResponse4.setXml("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\"【话题】你收到一条群应用消息\"><contents><img id=\"TI\" md5=\"\" url=\"https://st0.im.example/static/topic.png\" /><text id=\"1\" c=\"测试\" /><text id=\"2\" c=\"测试\" /><text id=\"c1\" c=\"【话题】消息，请\" /><text id=\"c3\" c=\"查看\" /><text id=\"S\" c=\"GroupChildTopicCreate\" /><url id=\"3\" c=\"查看话题\"><selector platform=\"0\" ref=\"https://e4hi.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://e4hi.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><url id=\"c2\" c=\"下载新版示例Hi\"><selector platform=\"0\" ref=\"https://im.example/upgrade?t=groupmsg\" open_type=\"N\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"hi-rm-2\" v=\"1\"><top_bar><image id=\"TI\" /><title type=\"app_info\" id=\"A\" /></top_bar><content_container><title id=\"1\" /><content><main_content id=\"2\" /></content></content_container><click_url id=\"3\" /><bottom_bar><action_url id=\"3\" /></bottom_bar></engine><engine t=\"hi-rm\" v=\"2\"><title id=\"1\" /><content id=\"2\" /><click_url id=\"3\" /><actions_bar><app_info id=\"A\" /><actions><action_url id=\"3\" /></actions></actions_bar></engine><engine t=\"linear\" v=\"1\"><item id=\"c1\" /><item id=\"c2\" /><item id=\"c3\" /><actions_bar><app_info id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版示例Hi\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse4).message);

        // Pair three is a message with a single linear v3 engine; this copy has the overwritten to
        // and type, while message six keeps the defaults.
        BaseResponse baseResponse5 = new BaseResponse();
        Map<String,String> header5 = initHead();
        header5.put("to","1593588");
        header5.put("type","2");
        baseResponse5.setHeaders(header5);
        baseResponse5.setXml("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\" 测试\"><contents><text id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" c=\"测试\" /><text id=\"a77fecce0e5266c925afbe4404073805\" c=\"[话题]测试\" /><url id=\"3\" c=\"查看\"><selector platform=\"0\" ref=\"https://e4hi.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://e4hi.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"linear\" v=\"3\"><title id=\"a77fecce0e5266c925afbe4404073805\" /><item id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" /><actions_bar><actions><action_url id=\"3\" /></actions><title type=\"app_info\" id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版示例Hi\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse5).message);

        BaseResponse baseResponse6 = new BaseResponse();
        baseResponse6.setHeaders(initHead());
        baseResponse6.setXml("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\" 测试\"><contents><text id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" c=\"测试\" /><text id=\"a77fecce0e5266c925afbe4404073805\" c=\"[话题]测试\" /><url id=\"3\" c=\"查看\"><selector platform=\"0\" ref=\"https://e4hi.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://e4hi.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"linear\" v=\"3\"><title id=\"a77fecce0e5266c925afbe4404073805\" /><item id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" /><actions_bar><actions><action_url id=\"3\" /></actions><title type=\"app_info\" id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版示例Hi\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        messageList.add(new MsgNotifyResponse(baseResponse6).message);

        // Two conversion steps: NotificationLogic turns the parsed messages into MessageChat
        // entries, then MessageLogic turns those into the ChatInformation rows the adapter
        // displays, with both boolean flags passed as true.
        List<MessageChat> messageChatList = NotificationLogic.getInstance().buildContactSummaries(messageList);
        List<ChatInformation> list = MessageLogic.getInstance().convertToChatInformation(messageChatList,true,true);

        // The adapter also receives the list view, and the same adapter object serves as both the
        // list's data source and its item-click handler.
        ChatMessageAdapter chatMessageAdapter = new ChatMessageAdapter(this, chatListView, list);
        chatListView.setAdapter(chatMessageAdapter);
        chatListView.chatMessageItemClick = chatMessageAdapter;

    }

    /**
     * Returns a fresh, mutable HashMap on each call, holding a fixed set of fourteen header
     * fields. Callers may override entries such as to and type without affecting other messages.
     */
    private Map<String, String> initHead() {
        Map<String, String> head = new HashMap<>();
        head.put("baiduid", "hiid_8GZF35841");
        head.put("basemsgid", "2454855818");
        head.put("from", "3000039304");
        head.put("s_basemsgid", "1623869969906389853");
        head.put("s_msgid", "1111645882396638560");
        head.put("s_msgid2", "300012381");
        head.put("msgid", "5");
        head.put("nextsubid", "0");
        head.put("subid", "0");
        head.put("time", "1548643082378");
        head.put("to", "5031046387");
        head.put("type", "6");
        head.put("uid", "3000039304");
        head.put("waitack", "120");
        return head;
    }
}
