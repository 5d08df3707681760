/*
 * Sends named events through the StatService statistics SDK, each tied to whichever activity
 * BaseActivity.getTopActivity returns at call time. Most methods pair a fixed event id with the
 * label from getOnlineFlag. A few use a fixed label, a caller-supplied label, a flag-and-label
 * combination or a null label instead. resumeStat and pauseStat forward page lifecycle calls to
 * the same SDK and swallow its exceptions.
 */
package com.baidu.hi.utils;

import android.content.Context;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.mobstat.StatService;

/**
 * 统计时候 事件触发的上报.
 */
public class StatEventReportUtil {

    /**
     * These strings are sent verbatim as StatService event ids, so changing one changes the id
     * that gets reported.
     */
    private static final String RECEIPT_ICON_CLICK = "receipt_icon_click";
    private static final String SINGLE_CONV_DELETE = "single_conv_delete";
    private static final String MSG_DELETE_INITIATIVE = "msg_delete_initiative";

    //在AIO输入框的“＋”菜单中名片功能的点击
    private static final String CLICK_VCARD_ICON_IN_AIO = "click_vcard_icon_in_AIO";

    //名片选择页面中发送按钮的点击
    private static final String CLICK_VCARD_SEND = "click_vcard_send";

    //名片选择页面中取消按钮的点击
    private static final String CLICK_VCARD_CANCEL = "click_vcard_cancel";

    /**
     * Sent by reportVcardSelectorCancel and kept apart from CLICK_VCARD_CANCEL, so the two cancel
     * paths are counted separately.
     */
    private static final String CLICK_VCARD_SELECTOR_CANCEL = "click_vcard_selector_cancel";

    //点击名片查看名片详情
    private static final String CLICK_VCARD_FOR_DETAIL = "click_vcard_for_detail";

    /**
     * Sent by reportMyLmRecordClick with the online flag as label.
     */
    private static final String MY_LM_RECORD_FROM_BOTTOM = "my_lm_record_from_bottom";

    /**
     * Sent by reportLmFromReceive, while reportLmFromSend sends the next id, so received and sent
     * entries are counted apart.
     */
    private static final String CHECK_EACH_LM_FROM_RECEIVE = "check_each_lm_from_receive";

    private static final String CHECK_EACH_LM_FROM_SEND = "check_each_lm_from_send";

    //普通红包打开页面顶部按钮点击
    private static final String NORMAL_LUCKY_MONEY_OPEN = "normal_lucky_money_open";

    //拼手气红包打开页面顶部按钮点击
    private static final String RANDOM_LUCKY_MONEY_OPEN = "random_lucky_money_open";

    //普通红包领取详情页面顶部按钮点击
    private static final String NORMAL_LUCKY_MONEY_DETAIL = "normal_lucky_money_detail";

    //拼手气红包领取详情页面顶部按钮点击
    private static final String RANDOM_LUCKY_MONEY_DETAIL = "random_lucky_money_detail";

    //任意一种类型的红包点击领取红包的时候，不管是成功或者失败
    private static final String LUCKY_MONEY_RECEIVED = "lucky_money_received";

    //点击发红包发送时，不管是成功或者失败
    private static final String LUCKY_MONEY_SEND = "lucky_money_send";

    //我的红包列表页面，底部边栏点击
    private static final String CLICK_MY_LUCKY_MONEY = "click_my_lucky_money";

    //我的红包列表页面，转赠列表的领取按钮点击
    private static final String CLICK_GET_MONEY = "click_get_money";

    /**
     * Sent by reportDoubleLuckyMoneyClick. The one-to-one and group open and detail events below
     * use inline literals instead of constants.
     */
    private static final String DOUBLE_LUCKY_MONEY_CLICK = "double_lucky_money_click";

    //红包发送页面，底部边栏点击
    private static final String MULTI_LUCKY_MONEY_CLICK = "multi_lucky_money_click";

    //添加点击统计
    //拼手气红包
    private static final String RANDOM_LUCKY_MONEY_CLICK = "random_lucky_money_click";
    //普通红包
    private static final String NORMAL_LUCKY_MONEY_CLICK = "normal_lucky_money_click";

    //桌面快捷职能入口的点击
    private static final String FILE_HELPER_BY_APP = "file_helper_by_app";

    //AIO顶部bar职能入口点击
    private static final String FILE_HELPER_BY_CONV = "file_helper_by_conv";
    //全局搜索结果列表中，点击漫游消息结果的上报
    private static final String GLOBAL_SEARCH_ROAM_MSG = "global_search_roam_msg";

    //全局搜索结果列表，点击逐条跳转按钮的上报
    private static final String ROAM_MSG_LOCATE = "roam_msg_locate";


    //在进行语音发送对话时，选择收件人界面的统计
    private static final String VA_CHOOSE_CONTACT_BY_VOICE = "va_choose_contact_by_voice";
    /**
     * Counterpart of VA_CHOOSE_CONTACT_BY_VOICE, sent by reportVaChooseContactByTouch when
     * recipients are picked by touch.
     */
    private static final String VA_CHOOSE_CONTACT_BY_TOUCH = "va_choose_contact_by_touch";

    //在对话成功后，预约会议室按钮的点击
    private static final String VA_ORDER_MEETING_ROOM_USED = "va_order_meeting_room_used";

    //在对话成功后，事务的下发次数
    private static final String VA_TODO = "va_todo";

    //在进行用语音输入消息的搜索时，从AIO成功进入搜索页
    private static final String VA_SEARCH_DONE = "va_search_done";

    //在进行用语音输入消息的搜索时，从AIO进入搜索页
    private static final String VA_SEARCH_USED = "va_search_used";

    //在语音想要打开一个app，识别成功率的上报，即到台本界面
    private static final String VA_OPEN_APP = "va_open_app";

    //在语音发消息的对话，识别成功率的上报
    private static final String VA_SEND_MSG_DONE = "va_send_msg_done";
    /**
     * Sent by reportVaSendMsgUsed, alongside VA_SEND_MSG_DONE from reportVaSendMsgDone, so the
     * done count can be set against the used count.
     */
    private static final String VA_SEND_MSG_USED = "va_send_msg_used";

    //在语音打电话的对话，识别成功率的上报
    private static final String VA_PHONE_CALL_DONE = "va_phone_call_done";
    /**
     * Sent by reportVaPhoneCallUsed; it pairs with VA_PHONE_CALL_DONE the same way the
     * send-message pair does.
     */
    private static final String VA_PHONE_CALL_USED = "va_phone_call_used";

    //在语音对话界面，选择用文字回复的上报
    private static final String VA_HIDE_SUSPEND_BUTTON = "va_hide_suspend_button";

    private static final String TODO_CREATE_ENTRANCE = "todo_create_entrance";

    /**
     * Labelled EDIT by reportTodoRecipientsEdited and NONE by reportTodoRecipientsCleared.
     */
    private static final String TODO_RECIPIENTS_CHANGED = "todo_recipients_changed";

    /**
     * The null-user check comes first, so CorpLogic is asked only when a user is logged in. Every
     * other case, including no user, yields "0".
     */
    private static String getOnlineFlag() {
        String flag = "0";
        if (AccountUtil.getInstance().getNowUser() == null) {
            flag = "0";
        } else if (CorpLogic.getInstance().hasCurrentCorp()) {
            flag = "1";
        } else {
            flag = "0";
        }
        return flag;
    }

    /**
     * 回执信息图标点击.
     */
    public static void reportReceiptIconClick() {
        // getTopActivity is read on each call, so the event is attributed to the activity on top
        // at that moment, not to the caller.
        StatService.onEvent(BaseActivity.getTopActivity(), RECEIPT_ICON_CLICK, getOnlineFlag());
    }

    /**
     * 删除单个会话.
     */
    public static void reportSingleConvDelete() {
        StatService.onEvent(BaseActivity.getTopActivity(), SINGLE_CONV_DELETE, getOnlineFlag());
    }

    /**
     * 主动删除消息.
     */
    public static void reportMsgDeleteInitiative() {
        StatService.onEvent(BaseActivity.getTopActivity(), MSG_DELETE_INITIATIVE, getOnlineFlag());
    }

    /**
     * 名片转发图标的点击.
     */
    public static void reportVcardIconClick() {
        // Pairs with reportVcardSend and reportVcardCancel, so the number of times the card flow
        // is entered can be compared with how it ends.
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_VCARD_ICON_IN_AIO, getOnlineFlag());
    }

    /**
     * 名片选择页面中发送按钮的点击.
     */
    public static void reportVcardSend() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_VCARD_SEND, getOnlineFlag());
    }


    /**
     * 名片选择页面中取消按钮的点击.
     */
    public static void reportVcardCancel() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_VCARD_CANCEL, getOnlineFlag());
    }

    /**
     * Uses a different id from reportVcardCancel, so cancelling in the selector is not mixed with
     * the card page's cancel.
     */
    public static void reportVcardSelectorCancel() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_VCARD_SELECTOR_CANCEL, getOnlineFlag());
    }


    /**
     * 名片接收者点击查看名片详情.
     */
    public static void reportVcardDetailClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_VCARD_FOR_DETAIL, getOnlineFlag());
    }

    /**
     * Same pattern as the rest of the file: one fixed id and the online flag.
     */
    public static void reportMyLmRecordClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), MY_LM_RECORD_FROM_BOTTOM, getOnlineFlag());
    }

    public static void reportLmFromReceive() {
        StatService.onEvent(BaseActivity.getTopActivity(), CHECK_EACH_LM_FROM_RECEIVE, getOnlineFlag());
    }


    public static void reportLmFromSend() {
        StatService.onEvent(BaseActivity.getTopActivity(), CHECK_EACH_LM_FROM_SEND, getOnlineFlag());
    }

    //普通红包打开页面顶部按钮点击
    public static void reportNormalLuckyMoneyOpen() {
        // Open events for normal and random lucky money are separate ids rather than one id with a
        // type label.
        StatService.onEvent(BaseActivity.getTopActivity(), NORMAL_LUCKY_MONEY_OPEN, getOnlineFlag());
    }

    //拼手气红包打开页面顶部按钮点击
    public static void reportRandomLuckyMoneyOpen() {
        StatService.onEvent(BaseActivity.getTopActivity(), RANDOM_LUCKY_MONEY_OPEN, getOnlineFlag());
    }

    //普通红包领取详情页顶部按钮点击
    public static void reportNormalLuckyMoneyDetail() {
        StatService.onEvent(BaseActivity.getTopActivity(), NORMAL_LUCKY_MONEY_DETAIL, getOnlineFlag());
    }

    //拼手气红包领取详情页顶部按钮点击
    public static void reportRandomLuckyMoneyDetail() {
        StatService.onEvent(BaseActivity.getTopActivity(), RANDOM_LUCKY_MONEY_DETAIL, getOnlineFlag());
    }

    //任何一种类型的红包点领取时，无论成功或者失败 调用此方法
    public static void reportLuckyMoneyReceived() {
        // Called for both success and failure, so this counts attempts, not successful receipts.
        StatService.onEvent(BaseActivity.getTopActivity(), LUCKY_MONEY_RECEIVED, getOnlineFlag());
    }

    //点击发送红包 发送时，不管是成功还是失败 此方法会被调用
    public static void reportLuckyMoneySend() {
        // Like the receive event, this counts send attempts whatever their outcome.
        StatService.onEvent(BaseActivity.getTopActivity(), LUCKY_MONEY_SEND, getOnlineFlag());
    }

    //我的红包列表页，底部边栏点击
    public static void reportMyLuckyMoneyClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_MY_LUCKY_MONEY, getOnlineFlag());
    }

    //我的红包列表页，转赠列表领取处 点击
    public static void reportGetMoneyClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), CLICK_GET_MONEY, getOnlineFlag());
    }

    public static void reportDoubleLuckyMoneyClick() {
        // Sends DOUBLE_LUCKY_MONEY_CLICK; MULTI_LUCKY_MONEY_CLICK below comes from
        // reportMultiLuckyMoneyClick.
        StatService.onEvent(BaseActivity.getTopActivity(), DOUBLE_LUCKY_MONEY_CLICK, getOnlineFlag());
    }

    //添加边栏红包点击统计
    public static void reportMultiLuckyMoneyClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), MULTI_LUCKY_MONEY_CLICK, getOnlineFlag());
    }

    //单聊红包拆开
    public static void reportDoubleOpen() {
        // One-to-one and group variants of open and detail are distinct event ids, written inline
        // here.
        StatService.onEvent(BaseActivity.getTopActivity(), "double_lucky_money_open", getOnlineFlag());
    }

    //群聊红包拆开
    public static void reportGroupOpen() {
        StatService.onEvent(BaseActivity.getTopActivity(), "group_lucky_money_open", getOnlineFlag());
    }

    //单聊红包详情
    public static void reportDoubleDetail() {
        StatService.onEvent(BaseActivity.getTopActivity(), "double_lucky_money_detail", getOnlineFlag());
    }

    //群聊红包详情
    public static void reportGroupDetail() {
        StatService.onEvent(BaseActivity.getTopActivity(), "group_lucky_money_detail", getOnlineFlag());
    }


    //添加点击统计
    //普通红包
    public static void reportNormalLuckyMoneyClick() {
        // This event and the random one below send a null label instead of the online flag, so
        // they are not split by corp status.
        StatService.onEvent(BaseActivity.getTopActivity(), NORMAL_LUCKY_MONEY_CLICK, null);
    }

    //拼手气红包
    public static void reportRandomLuckyMoneyClick() {
        StatService.onEvent(BaseActivity.getTopActivity(), RANDOM_LUCKY_MONEY_CLICK, null);
    }

    //桌面快捷职能入口的点击次数
    public static void reportFileHelperByApp() {
        // With reportFileHelperByConv, this splits file-helper entries by where they start: this
        // method sends FILE_HELPER_BY_APP and the other sends FILE_HELPER_BY_CONV.
        StatService.onEvent(BaseActivity.getTopActivity(), FILE_HELPER_BY_APP, getOnlineFlag());
    }

    /**
     * AIO顶部bar职能入口点击.
     */
    public static void reportFileHelperByConv() {
        StatService.onEvent(BaseActivity.getTopActivity(), FILE_HELPER_BY_CONV, getOnlineFlag());
    }

    //全局搜索结果列表中，点击漫游消息结果的上报
    public static void reportGlobalSearchRoamMsg() {
        StatService.onEvent(BaseActivity.getTopActivity(), GLOBAL_SEARCH_ROAM_MSG, getOnlineFlag());
    }

    //全局搜索结果列表，点击逐条跳转按钮的上报
    public static void reportRoamMsgLocate() {
        StatService.onEvent(BaseActivity.getTopActivity(), ROAM_MSG_LOCATE, getOnlineFlag());
    }


    //在进行语音发送对话时，选择收件人界面的统计
    public static void reportVaChooseContactByVoice() {
        // With reportVaChooseContactByTouch, this splits recipient selection by input method.
        StatService.onEvent(BaseActivity.getTopActivity(), VA_CHOOSE_CONTACT_BY_VOICE, getOnlineFlag());
    }

    public static void reportVaChooseContactByTouch() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_CHOOSE_CONTACT_BY_TOUCH, getOnlineFlag());
    }

    //在对话成功后，预约会议室按钮的点击
    public static void reportVaOrderMeetingRoomUsed() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_ORDER_MEETING_ROOM_USED, getOnlineFlag());
    }

    //在对话成功后，事务的下发次数
    public static void reportVaTodo() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_TODO, getOnlineFlag());
    }

    //在进行用语音输入消息的搜索时，从AIO成功进入搜索页
    public static void reportVaSearchDone() {
        // Paired with reportVaSearchUsed, so successful entries into search can be compared with
        // all attempts.
        StatService.onEvent(BaseActivity.getTopActivity(), VA_SEARCH_DONE, getOnlineFlag());
    }

    //在进行用语音输入消息的搜索时，从AIO进入搜索页
    public static void reportVaSearchUsed() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_SEARCH_USED, getOnlineFlag());
    }

    //在语音想要打开一个app，识别成功率的上报，即到台本界面
    public static void reportVaOpenApp() {
        // Sends VA_OPEN_APP with the online flag, like the other voice-assistant events.
        StatService.onEvent(BaseActivity.getTopActivity(), VA_OPEN_APP, getOnlineFlag());
    }

    //在语音发消息的对话，识别成功率的上报
    public static void reportVaSendMsgDone() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_SEND_MSG_DONE, getOnlineFlag());
    }

    public static void reportVaSendMsgUsed() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_SEND_MSG_USED, getOnlineFlag());
    }

    //在语音打电话的对话，识别成功率的上报
    public static void reportVaPhoneCallDone() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_PHONE_CALL_DONE, getOnlineFlag());
    }

    public static void reportVaPhoneCallUsed() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_PHONE_CALL_USED, getOnlineFlag());
    }

    //在语音对话界面，选择用文字回复的上报
    public static void reportVaHideSuspendButton() {
        StatService.onEvent(BaseActivity.getTopActivity(), VA_HIDE_SUSPEND_BUTTON, getOnlineFlag());
    }

    public static void resumeStat(Context context) {
        try {
            // Any SDK exception is printed and dropped, so a statistics failure never reaches the
            // lifecycle code that calls this.
            StatService.onResume(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pauseStat(Context context) {
        try {
            // Mirrors resumeStat, including swallowing SDK exceptions.
            StatService.onPause(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportTodoCreateFromList() {
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_CREATE_ENTRANCE, "LIST");
    }

    public static void reportTodoCreateFromDouble() {
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_CREATE_ENTRANCE, "DOUBLE");
    }

    public static void reportTodoCreateFromTopic() {
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_CREATE_ENTRANCE, "TOPIC");
    }

    public static void reportTodoCreateFromMain() {
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_CREATE_ENTRANCE, "MAIN");
    }

    public static void reportTodoRecipientsEdited() {
        // Recipient changes share one id and differ by label: EDIT here and NONE when cleared.
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_RECIPIENTS_CHANGED, "EDIT");
    }

    public static void reportTodoRecipientsCleared() {
        StatService.onEvent(BaseActivity.getTopActivity(), StatEventReportUtil.TODO_RECIPIENTS_CHANGED, "NONE");
    }

    public static void reportShareToContact(String label) {
        // The label joins the online flag and the caller's label with '#', so flag 1 and label x
        // give 1#x.
        StatService.onEvent(BaseActivity.getTopActivity(), "share_to_contact", getOnlineFlag() + "#" + label);
    }

    public static void reportShareToGroup(String label) {
        // Same flag#label format as reportShareToContact.
        StatService.onEvent(BaseActivity.getTopActivity(), "share_to_group", getOnlineFlag() + "#" + label);
    }

    public static void reportShareToTopic(String label) {
        // Same flag#label format as reportShareToContact.
        StatService.onEvent(BaseActivity.getTopActivity(), "share_to_topic", getOnlineFlag() + "#" + label);
    }


    public static void reportContactBarClick() {
        // Sends a literal event id with the online flag as label.
        StatService.onEvent(BaseActivity.getTopActivity(), "contact_bar_click", getOnlineFlag());
    }

    public static void reportPicTextClick(final String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "pictext_click", getOnlineFlag());
    }


    public static void reportShareSend(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "share_send", getOnlineFlag());
    }

    public static void reportShareClick(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "share_click", getOnlineFlag());
    }

    /**
     * 二维码相关
     */
    public static void reportQrScan(String eventName) {
        // Each scan outcome (text, URL, phone, person, inner URL, group) has its own qr_scan event
        // id, all labelled with the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan", getOnlineFlag());
    }

    public static void reportQrScanText(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_text", getOnlineFlag());
    }

    public static void reportQrScanUrl(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_url", getOnlineFlag());
    }

    public static void reportQrScanTel(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_tel", getOnlineFlag());
    }

    public static void reportQrScanDouble(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_double", getOnlineFlag());
    }

    public static void reportQrScanInnerUrl(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_inner_url", getOnlineFlag());
    }

    public static void reportQrScanGroup(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_scan_group", getOnlineFlag());
    }

    public static void reportQrGen(String eventName) {
        // The QR generation events follow the scan pattern: one id per kind of code, plus one for
        // saving.
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_gen", getOnlineFlag());
    }

    public static void reportQrGenDouble(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_gen_double", getOnlineFlag());
    }

    public static void reportQrGenGroup(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_gen_group", getOnlineFlag());
    }

    public static void reportQrGenSave(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "qr_gen_save", getOnlineFlag());
    }

    /**
     * 消息发送详细上报
     */
    public static void reportMsgSendDetail(String eventName) {
        // Sends msg_send_detail with the online flag as label.
        StatService.onEvent(BaseActivity.getTopActivity(), "msg_send_detail", getOnlineFlag());
    }

    public static void reportUserLoginFailure() {
        // Together with user_login and user_login_success below, this lets login attempts be set
        // against successes and failures.
        StatService.onEvent(BaseActivity.getTopActivity(), "user_login_failure", getOnlineFlag());
    }

    /**
     * 语音发送相关
     */
    public static void reportAudioResend(String eventName) {
        // Each audio stage (resend, getting an address, recording, upload, download and
        // redownload) has its own event id labelled with the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_resend", getOnlineFlag());
    }

    public static void reportAudioGetIp(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_get_ip", getOnlineFlag());
    }

    public static void reportAudioGetIpSuccess(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_get_ip_success", getOnlineFlag());
    }

    public static void reportAudioRecord(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_record", getOnlineFlag());
    }

    public static void reportAudioRecordCancel(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_record_cancel", getOnlineFlag());
    }

    public static void reportAudioUploadSuccess(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_upload_succ", getOnlineFlag());
    }

    public static void reportAudioDownloadSuccess(String eventNmae) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_download_succ", getOnlineFlag());
    }

    public static void reportAudioDownloadFail(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_download_fail", getOnlineFlag());
    }

    public static void reportAudioChatRedownload(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_chat_redownload", getOnlineFlag());
    }

    public static void reportAudioRedownloadSuccess(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_redownload_succ", getOnlineFlag());
    }

    public static void reportAudioRedownloadFail(String eventName) {
        StatService.onEvent(BaseActivity.getTopActivity(), "audio_redownload_fail", getOnlineFlag());
    }

    public static void reportDbUpgradeVersion(String eventName) {
        // The caller's string is passed through as the label instead of the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "db_upgrade_version", eventName);
    }

    public static void reportDbUpgradeSuccess(String eventName) {
        // Like reportDbUpgradeVersion, this passes the caller's string through as the label.
        StatService.onEvent(BaseActivity.getTopActivity(), "db_upgrade_v_succ", eventName);
    }

    static void reportDbException(String alterSql) {
        // Sends db_exception labelled with the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "db_exception", getOnlineFlag());
    }

    public static void reportMsgSend(String eventName) {
        // msg_send, msg_send_succ and msg_send_fail are three separate ids, so outcomes can be
        // compared with sends.
        StatService.onEvent(BaseActivity.getTopActivity(), "msg_send", getOnlineFlag());
    }

    public static void reportMsgSendSuccess() {
        StatService.onEvent(BaseActivity.getTopActivity(), "msg_send_succ", getOnlineFlag());
    }

    public static void reportMsgSendFail() {
        StatService.onEvent(BaseActivity.getTopActivity(), "msg_send_fail", getOnlineFlag());
    }

    public static void reportUserLogin() {
        StatService.onEvent(BaseActivity.getTopActivity(), "user_login", getOnlineFlag());
    }

    public static void reportUserLoginSuccess() {
        StatService.onEvent(BaseActivity.getTopActivity(), "user_login_success", getOnlineFlag());
    }

    public static void reportContactOpen() {
        // Sends contact_open with the online flag as label.
        StatService.onEvent(BaseActivity.getTopActivity(), "contact_open", getOnlineFlag());
    }

    public static void reportSearchGroups() {
        // The search_groups and join_groups events below use the same flag label.
        StatService.onEvent(BaseActivity.getTopActivity(), "search_groups", getOnlineFlag());
    }

    public static void reportJoinGroups() {
        StatService.onEvent(BaseActivity.getTopActivity(), "join_groups", getOnlineFlag());
    }

    public static void reportCheckUpdate() {
        // Sends check_update with the online flag as label.
        StatService.onEvent(BaseActivity.getTopActivity(), "check_update", getOnlineFlag());
    }

    public static void reportUpdateChoice(boolean doUpdate) {
        // The event id is chosen by doUpdate: true sends choose_update and false sends
        // cancel_update, both labelled with the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), doUpdate ? "choose_update" : "cancel_update", getOnlineFlag());
    }

    public static void reportGroupMsgSetting(String groupId) {
        // The label is the caller's group id instead of the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "group_msg_setting", groupId);
    }

    public static void reportSyncMsgSetting(String on) {
        // The label is the caller's value as given.
        StatService.onEvent(BaseActivity.getTopActivity(), "sync_msg_setting", on);
    }

    /**
     * 多端管理相关
     */
    public static void reportKickoutPc() {
        // The multi-device events kickout_pc, kickout_mobile and disable_multipeer_online each use
        // their own id with the online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "kickout_pc", getOnlineFlag());
    }

    public static void reportKickoutMobile() {
        StatService.onEvent(BaseActivity.getTopActivity(), "kickout_mobile", getOnlineFlag());
    }

    public static void reportDisableMultipeerOnline() {
        StatService.onEvent(BaseActivity.getTopActivity(), "disable_multipeer_online", getOnlineFlag());
    }

    /**
     * 全局搜索相关
     */
    public static void reportGlobalSearch() {
        // Each global search category, action and cancel has its own literal id labelled with the
        // online flag.
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search", getOnlineFlag());
    }

    public static void reportGlobalSearchFriend() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_friend", getOnlineFlag());
    }

    public static void reportGlobalSearchGroup() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_group", getOnlineFlag());
    }

    public static void reportGlobalSearchTopic() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_topic", getOnlineFlag());
    }

    public static void reportGlobalSearchPublic() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_public", getOnlineFlag());
    }

    public static void reportGlobalSearchStaff() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_staff", getOnlineFlag());
    }

    public static void reportGlobalSearchCancel() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_cancel", getOnlineFlag());
    }

    public static void reportGlobalSearchStaffClick() {
        // Sends global_search_staff_click, the same id that reportStaffClick sends further down,
        // so both add to one count.
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_staff_click", getOnlineFlag());
    }

    public static void reportGlobalSearchStaffPhone() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_staff_phone", getOnlineFlag());
    }

    public static void reportGlobalSearchStaffDetail() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_staff_detail", getOnlineFlag());
    }

    public static void reportGlobalSearchPublicShare() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_public_share", getOnlineFlag());
    }

    public static void reportGlobalSearchFriendPhone() {
        StatService.onEvent(BaseActivity.getTopActivity(), "global_search_friend_phone", getOnlineFlag());
    }

    public static void reportSurpriseSend(String eventName) {
        // The label is the caller's string, and the event id is written in mixed case, unlike the
        // other ids.
        StatService.onEvent(BaseActivity.getTopActivity(), "Event_Surprise_Send", eventName);
    }

    private static void reportEventWithFlag(String eventName) {
        // Used by every method below; equivalent to a direct onEvent call with the online flag as
        // label.
        StatService.onEvent(BaseActivity.getTopActivity(), eventName, getOnlineFlag());
    }

    /**
     * 上报相机打开次数
     */
    public static void reportJssdkCameraOpen() {
        // The two jssdk source events, camera and album, are separate ids, as are the original and
        // thumbnail choices further down.
        reportEventWithFlag("jssdk_upload_camera_open");
    }

    /**
     * 上报相册打开次数
     */
    public static void reportJssdkAlbumOpen() {
        reportEventWithFlag("jssdk_upload_ablum_open");
    }

    /**
     * 上报jssdk上传图片开始
     */
    public static void reportJssdkUploadStart() {
        // Paired with reportJssdkUploadSuccess, so upload starts can be compared with successes.
        reportEventWithFlag("jssdk_upload_start");
    }

    /**
     * 图片上传成功
     */
    public static void reportJssdkUploadSuccess() {
        reportEventWithFlag("jssdk_upload_success");
    }

    /**
     * 上报jssdk选择原图
     */
    public static void reportJssdkUploadOriginal() {
        reportEventWithFlag("jssdk_upload_original");
    }

    /**
     * 上报jssdk选择缩略图
     */
    public static void reportJssdkUploadThumbnail() {
        reportEventWithFlag("jssdk_upload_thumbnail");
    }

    /**
     * 多PEER入口
     */
    public static void reportMultiPeerEntrance() {
        // Each of the four multi-peer management actions (entrance, push switch, file helper, kick
        // out) is its own event id.
        reportEventWithFlag("multi_peer_manage_entrance");
    }

    /**
     * 多PEER 推送开关
     */
    public static void reportMultiPeerPushSwitch() {
        reportEventWithFlag("multi_peer_manage_push_switch");
    }

    /**
     * 多PEER文件助手
     */
    public static void reportMultiPeerFileHelper() {
        reportEventWithFlag("multi_peer_manage_file_helper");
    }

    /**
     * 多PEER踢人
     */
    public static void reportMultiPeerKickOut() {
        reportEventWithFlag("multi_peer_manage_kick_out");
    }

    /**
     * 全局搜索页面打开
     */
    public static void reportSearchOpen() {
        // Counts opens of the global search page, separate from the global_search event sent by
        // reportGlobalSearch.
        reportEventWithFlag("global_search_open");
    }

    /**
     * 全局搜索结果中点击好友
     */
    public static void reportFriendClick() {
        reportEventWithFlag("global_search_friend_click");
    }

    /**
     * 全局搜索结果中点击群
     */
    public static void reportGroupClick() {
        reportEventWithFlag("global_search_group_click");
    }

    /**
     * 全局搜索结果中点击同事
     */
    public static void reportStaffClick() {
        // Shares its event id with reportGlobalSearchStaffClick.
        reportEventWithFlag("global_search_staff_click");
    }

    /**
     * 全局搜索结果中点击服务号
     */
    public static void reportPublicClick() {
        reportEventWithFlag("global_search_public_click");
    }

    /**
     * 全局搜索结果中点击讨论组
     */
    public static void reportTopicClick() {
        reportEventWithFlag("global_search_topic_click");
    }

    /**
     * 全局搜索结果中点击更多漫游消息
     */
    public static void reportRoamMsgMore() {
        // Sends global_search_roam_msg_more, an id distinct from GLOBAL_SEARCH_ROAM_MSG used by
        // reportGlobalSearchRoamMsg.
        reportEventWithFlag("global_search_roam_msg_more");
    }

    /**
     * 全局搜索中搜索同事
     */
    public static void reportStaffSearch() {
        reportEventWithFlag("global_search_staff_search");
    }

    /**
     * 全局搜索中未输入就搜索
     */
    public static void reportNoSearchInput() {
        // Sends global_search_no_input through the same flag-labelled helper.
        reportEventWithFlag("global_search_no_input");
    }
}
