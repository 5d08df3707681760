/*
 * Builds business analytics reports as local log entries and passes them to LogReporter. Each
 * static report method fills a fastjson JSONObject of parameters, often translating a UI or
 * message code into a report code. It then wraps the parameters in a BusinessReport under a fixed
 * report key and submits it. The constructor only stores the key and parameters, which are written
 * into the body later, when prepareContent runs. Some methods skip the report entirely when there
 * is nothing to send.
 */
package com.baidu.hi.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.ChatLogicHolder;
import com.baidu.hi.logic.InComingLogic;
import com.baidu.hi.voice.record.report.RecordReportEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 通用的业务上报
 * @ClassName: BusinessReport
 * @PackageName: com.baidu.hi.utils
 */
public class BusinessReport extends LocalLog {
    /**
     * Report key, written to the body as report_key, naming which business event the params
     * describe.
     */
    private final String key;
    /**
     * Held by reference, so changes made to this object before prepareContent runs end up in the
     * report.
     */
    private final JSONObject params;

    /**
     * Sets the header action and log type 13 at construction. Key and params are not written until
     * prepareContent, and both are marked non-null.
     */
    public BusinessReport(@NonNull String key, @NonNull JSONObject params) {
        addHeader("action", "business_report");
        setLogType(13);

        this.key = key;
        this.params = params;
    }

    @Override
    protected void prepareContent() {
        // Runs the parent step before adding body fields, so the base content already exists.
        super.prepareContent();
        addBody("report_key", key);
        addBody("param", params);
    }

    @Override
    public boolean isReportImmediately() {
        // Business reports always answer false here, overriding whatever LocalLog returns.
        return false;
    }

    /**
     * 移动到可见位置时候的定位方式
     *
     * @param lastVisibleItemPos 消息定位方式
     */
    public static void reportMsgLocate(int lastVisibleItemPos) {
        // Negative positions become 0 for msg_locate_type, and only -1 sets is_follow. For
        // example, -1 gives 0 and 1, -2 gives 0 and 0, and 7 gives 7 and 0.
        JSONObject param = new JSONObject();
        param.put("chat_type", ChatLogicHolder.getInstance().getChatType());
        param.put("msg_locate_type", lastVisibleItemPos < 0 ? 0 : lastVisibleItemPos);
        param.put("is_follow", lastVisibleItemPos == -1 ? 1 : 0); //是否跟随最新消息
        BusinessReport report = new BusinessReport("msg_locate_record", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 关注/取关人/群/话题 接口上报
     * @param listType 列表类型
     * @param id 人、群、话题id
     * @param follow true-关注 false-取消关注
     */
    public static void reportSetFollow(String listType, long id, boolean follow) {
        // Maps the list type to a chat type: FOLLOW_PERSON gives 2, UN_FOLLOW_GROUP gives 3,
        // UN_FOLLOW_TOPIC gives 4, and any other type stays 0. set_status is the inverse of
        // follow, so following sends 0 and unfollowing sends 1.
        int chatType = 0;
        if (Command.ListType.FOLLOW_PERSON.getType().equals(listType)) {
            chatType = 2;
        } else if (Command.ListType.UN_FOLLOW_GROUP.getType().equals(listType)) {
            chatType = 3;
        } else if (Command.ListType.UN_FOLLOW_TOPIC.getType().equals(listType)) {
            chatType = 4;
        }

        JSONObject param = new JSONObject();
        param.put("chat_type", chatType);
        param.put("chat_id", id);
        param.put("set_status", follow ? 0 : 1);
        BusinessReport report = new BusinessReport("set_follow", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 点击语音输入按钮
     *
     * @param entry         语音输入按钮入口类型
     * @param actionName    实用场景 action_name
     * @param inputCount    当前执行成功语音输入次数
     */
    public static void reportVoiceInput(int entry, int actionName, int inputCount) {
        JSONObject param = new JSONObject();
        // Zero values are left out of params. A call with all three at zero still sends a
        // voice_input report, with an empty param object.
        if (entry != 0) {
            param.put("entry", entry);
        }
        if (actionName != 0) {
            param.put("action_name", actionName);
        }
        if (inputCount != 0) {
            param.put("input_count", inputCount);
        }
        BusinessReport report = new BusinessReport("voice_input", param);
        LogReporter.getInstance().reportLog(report);
    }

    public static void reportShareTo(int shareTarget, String url) {
        JSONObject param = new JSONObject();
        param.put("target", shareTarget);
        param.put("url", url);

        BusinessReport report = new BusinessReport("share_to", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 点击menu菜单项上报
     * @param type 菜单项类型
     */
    public static void reportMenuClick(int type) {
        JSONObject param = new JSONObject();
        param.put("type", type);
        BusinessReport report = new BusinessReport("menu_click", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 上报公众号会话内容
     *
     * @param msg 公众号消息
     * @param position 多条链接卡片中的序号
     */
    public static void reportPublicAccountMsg(ChatInformation msg, int position) {
        JSONObject param = new JSONObject();
        param.put("from_id", msg.getFromId());
        param.put("basemsgid", msg.baseMsgId);
        // 1-文本消息 2-文件消息
        // 3-基础链接卡片 4-多条链接卡片 5 图文消息
        int msgType = 0;
        // Translates the message type: 1 becomes 1 (text), 7 becomes 5, 26 becomes a link card and
        // 37 becomes a file. Any other type leaves msgType at 0, and nothing is reported.
        switch (msg.getMsgType()) {
            case 1:
                msgType = 1;
                break;
            case 7:
                msgType = 5;
                break;
            case 26:
                // A positive position marks one entry of a multi-link card and is sent as msg_idx;
                // for example, position 2 gives type 4. Zero or a negative position gives the
                // basic card type 3, without msg_idx.
                if (position > 0) {
                    msgType = 4;
                    param.put("msg_idx", position);
                } else {
                    msgType = 3;
                }
                param.put("msg_title", msg.getDisplayMsg());
                break;
            case 37:
                msgType = 2;
                // The file title goes through FileUtil.getDisplayFileName rather than using the
                // raw file name.
                param.put("msg_title", FileUtil.getDisplayFileName(msg.getFileShareFile().fileName));
                break;
        }
        // Unmapped message types return here, after from_id and basemsgid were put but before
        // anything is sent.
        if (msgType <= 0) {
            return;
        }
        param.put("msg_type", msgType);
        BusinessReport report = new BusinessReport("public_account_msg", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * hibox 相关
     * @param entry 入口
     */
    public static void reportHiboxEntry(int entry) {
        // The three hibox methods share the with_hibox key, and each sends just one field: entry,
        // trans_opt or trans_fun.
        JSONObject param = new JSONObject();
        param.put("entry", entry);
        BusinessReport report = new BusinessReport("with_hibox", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * hibox 相关
     * @param transOpt 转发执行结果
     */
    public static void reportHiboxTransOpt(int transOpt) {
        JSONObject param = new JSONObject();
        param.put("trans_opt", transOpt);
        BusinessReport report = new BusinessReport("with_hibox", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * hibox 相关
     * @param transFun 转发功能
     */
    public static void reportHiboxTransFun(int transFun) {
        JSONObject param = new JSONObject();
        param.put("trans_fun", transFun);
        BusinessReport report = new BusinessReport("with_hibox", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 发送高画质图片操作
     * @param chatType 会话类型
     * @param opt 操作类型
     * @param selectCount 选中图片总数
     * @param optCount 发送图片总数
     */
    public static void reportPicWall(int chatType, int opt, int selectCount, int optCount) {
        JSONObject param = new JSONObject();
        param.put("chat_type", chatType);
        // entry and menu are fixed at 1 for every pic_wall report; only the chat type, opt and the
        // two counts vary.
        param.put("entry", 1);
        param.put("menu", 1);
        param.put("opt", opt);
        param.put("select_count", selectCount);
        param.put("opt_count", optCount);
        BusinessReport report = new BusinessReport("pic_wall", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 系统悬浮窗权限状态上报
     * @param status 权限状态
     */
    public static void reportSysAlertWindowStatus(@InComingLogic.SystemAlertWindowStatus int status) {
        JSONObject param = new JSONObject();
        param.put("status", status);
        BusinessReport report = new BusinessReport("sys_alert_window", param);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 点击系统透明悬浮窗上报
     *
     * @param optResult 打开结果
     */
    public static void reportSysAlertWindowOpt(@InComingLogic.SystemAlertWindowOpt int optResult) {
        JSONObject param = new JSONObject();
        // Uses the same sys_alert_window key as the status report, but always adds opt 1 beside
        // opt_result, whereas the status report sends only status.
        param.put("opt", 1);
        param.put("opt_result", optResult);
        BusinessReport report = new BusinessReport("sys_alert_window", param);
        LogReporter.getInstance().reportLog(report);
    }


    /**
     * 通话记录上报
     *
     * @param entity                  RecordReportEntity
     */
    public static void reportVoipRecords(RecordReportEntity entity) {
        // -1 in any entity field means unset, and that field is omitted. If all four are -1,
        // params stay empty and no report is sent, unlike reportVoiceInput.
        JSONObject param = new JSONObject();

        // 入口
        if (entity.getEntry() != -1) {
            param.put("entry", entity.getEntry());
        }

        // 操作类型
        if (entity.getOpt() != -1) {
            param.put("opt", entity.getOpt());
        }

        // 执行参数
        if (entity.getOptParam() != -1) {
            param.put("opt_param", entity.getOptParam());
        }

        // 扩展参数
        if (entity.getExtOpt() != -1) {
            param.put("ext_opt", entity.getExtOpt());
        }

        if (!param.isEmpty()) {
            BusinessReport report = new BusinessReport("voip_records", param);
            LogReporter.getInstance().reportLog(report);
        }
    }

    /**
     * 转发消息
     */
    static void reportForwardMsg(int entry, int operate, int forwardFrom, int forwardDest,
            int msg_cnt, int user_cnt, int add_msg_cnt, int clickUserHeadimgCnt, int clickGroupHeadimgCnt,
            int numAlarmCnt) {
        // The only package-private report method here. Every count is sent as given, including
        // zeros.
        JSONObject params = new JSONObject();
        params.put("entry", entry);
        params.put("operate", operate);
        params.put("forward_from", forwardFrom);
        params.put("forward_dest", forwardDest);
        params.put("msg_count", msg_cnt);
        params.put("user_count", user_cnt);
        params.put("add_msg", add_msg_cnt);
        params.put("click_user_headimg_cnt", clickUserHeadimgCnt);
        params.put("click_group_headimg_cnt", clickGroupHeadimgCnt);
        params.put("num_alarm_cnt", numAlarmCnt);

        BusinessReport report = new BusinessReport("forward_msg", params);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 文件检索信息上报
     */
    public static void reportChatFileSearch(int chatType, int isSearch, int tapSearch) {
        JSONObject params = new JSONObject();
        params.put("chat_type", chatType);
        params.put("is_search", isSearch);

        // tap_search is included only when it is zero or more, so passing -1 leaves it out.
        if (tapSearch > -1) {
            params.put("tap_search", tapSearch);
        }

        BusinessReport report = new BusinessReport("chat_file_search", params);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 会话内搜索
     */
    public static void reportSessionMsgSearch(int chatType, int labelId, int withKeyword, int isSearch) {
        // The chat type picks the entry: 1 gives 2, 2 gives 3, 6 gives 4, and any other type keeps
        // entry 1.
        int entry = 1;
        switch (chatType) {
            case 1:
                entry = 2;
                break;
            case 2:
                entry = 3;
                break;
            case 6:
                entry = 4;
                break;
            default:
                break;
        }

        JSONObject params = new JSONObject();
        params.put("entry", entry);
        params.put("label", labelId);
        // label_input_type 2 is added only for a positive label id, while label itself is always
        // sent.
        if (labelId > 0) {
            params.put("label_input_type", 2);
        }
        params.put("with_kw", withKeyword);
        params.put("is_search", isSearch);

        BusinessReport report = new BusinessReport("session_msg_search", params);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 消息长按操作上传
     *
     * @param ctype 会话类型
     * @param operateType 操作类型
     */
    public static void reportMsgOperation(int ctype, int operateType) {
        JSONObject params = new JSONObject();
        params.put("type", ctype);
        int opt = 0;
        // Several operate types share an opt code; for example, 0, 29, 35 and 39 all give 1, and 1
        // and 28 give 2. Unlisted types stay at 0.
        switch (operateType) {
            case 0:
            case 29:
            case 35:
            case 39:
                opt = 1;
                break;
            case 1:
            case 28:
                opt = 2;
                break;
            case 2:
                opt = 4;
                break;
            case 3:
                opt = 3;
                break;
            case 4:
                opt = 12;
                break;
            case 5:
                opt = 16;
                break;
            case 6:
                opt = 13;
                break;
            case 21:
                opt = 7;
                break;
            case 23:
                opt = 10;
                break;
            case 24:
                opt = 17;
                break;
            case 25:
                opt = 11;
                break;
            case 31:
                opt = 15;
                break;
            case 34:
                opt = 6;
                break;
            case 36:
                opt = 19;
                break;
            case 37:
                opt = 5;
                break;
            case 50:
                opt = 20;
                break;
            default:
                break;
        }

        // Any operate type above 10000 overrides the switch result with 8. For example, 10001
        // falls to the default 0 and is then set to 8.
        if (operateType > 10000) {
            opt = 8;
        }

        params.put("opt", opt);
        BusinessReport report = new BusinessReport("msg_operation", params);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * 手机通讯录导入
     *
     * @param opt 操作类型
     * @param entry 入口
     */
    public static void reportPhoneBook(int opt, int entry) {
        JSONObject params = new JSONObject();
        params.put("opt", opt);
        params.put("entry", entry);
        BusinessReport report = new BusinessReport("phone_book", params);
        LogReporter.getInstance().reportLog(report);
    }

    /**
     * Source retention means the annotation is discarded at compile time and leaves nothing in
     * class files. It declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareTarget {
    }
}
