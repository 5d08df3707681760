/*
 * Turns the body of a recalled message into display text. A body containing a <msg>…</msg> block
 * is parsed with MessageUtil.parseMessageXml, the first part carrying MSG_TEXT is taken, and
 * mention tokens matched by ChatPatterns.ATTRIBUTE_PATTERN are rewritten as "@[...]". Any other
 * body, or one with no text part, is returned unchanged.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.baidu.hi.entity.ChatInformation;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 撤回消息的展示
 *
 */
public class RecallMessageUtils {

    /**
     * 消息中是否包含<msg></ msg>标签
     *
     * @param msgBody msgBody 原始消息
     * @return 消息中是否包含<msg></ msg>标签
     */
    private static boolean containsMsgTag(String msgBody) {
        // The lazy [\s\S]*? also spans line breaks and stops at the first </msg>. The pattern is
        // compiled on every call, and a null body throws NullPointerException.
        Pattern pattern = Pattern.compile("(<msg>[\\s\\S]*?</msg>)");
        Matcher matcher = pattern.matcher(msgBody);
        return matcher.find();
    }

    /**
     * 判断当前消息是否是"消息撤回"
     *
     * @param msg 消息内容
     * @return 是否是"消息撤回"
     */
    public static boolean isRecallMessage(String msg) {
        // This is exact string equality: any change in spacing or attributes gives false, and a
        // null msg throws NullPointerException.
        return msg.equals("<msg><text c=\"撤回了一条消息\"/></msg>");
    }

    /**
     * @param chatInformation 聊天信息
     * @return 消息
     */
    public static String getDisplayMsgBody(Context context, ChatInformation chatInformation) {
        String rawMsg = chatInformation.getMsgBody();    //原始消息
        if (RecallMessageUtils.containsMsgTag(rawMsg)) {  //消息中是否包含<msg></ msg>标签
            List<Map<String, Object>> messages = MessageUtil.parseMessageXml(context, rawMsg);
            if (messages != null) {
                // Only the first text part is used; any later parts of the message are dropped
                // from the result.
                for (Map<String, Object> message : messages) {
                    if (message.containsKey("MSG_TEXT")) {    //这段消息内容是一段文本
                        String content = (String) message.get("MSG_TEXT");    //取出主要的文本
                        LogUtil.d("RecallMessageUtils", "parse msg: " + content);

                        CharSequence displayContent = buildRecallText(content, chatInformation);  //替换@,完成撤回消息的表达
                        LogUtil.d("RecallMessageUtils", "after change: " + displayContent);

                        return displayContent.toString();
                    }
                }
            }
        }

        return rawMsg;
    }

    /**
     * 获取生成真实消息文本
     *
     * @param text textMsg
     */
    private static CharSequence buildRecallText(CharSequence text, ChatInformation chatInformation) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        Matcher matcher = ChatPatterns.ATTRIBUTE_PATTERN.matcher(text);
        int lastIndex = 0;
        int groupcount = matcher.groupCount();
        while (matcher.find()) {
            for (int i = 1; i <= groupcount; i++) {
                // Groups that took no part in the match report start -1 and are skipped. Each
                // non-empty group is swapped for its display form, and the text between groups is
                // copied unchanged.
                if (matcher.start(i) > -1) {
                    int start = matcher.start(i), end = matcher.end(i);
                    String group = matcher.group(i);
                    if (!TextUtils.isEmpty(group)) {
                        b.append(text.subSequence(lastIndex, start));
                        String displayName = "";
                        // The exact token {@:"all"} becomes "@[" plus the opposite owner plus "]".
                        if ("{@:\"all\"}".equals(group)) {
                            displayName = "@[" + chatInformation.getOppositeOwner() + "]";
                        } else {
                            String userId = null;
                            int index = group.indexOf("|");
                            if (index > -1) {
                                // The user id is the text from index 4 up to the first "|", so a
                                // group like {@:"123|x"} gives "@[123]". With no "|" or an empty
                                // id, displayName stays empty and the token is dropped from the
                                // output.
                                userId = group.substring(4, index);
                            }
                            if (!TextUtils.isEmpty(userId)) {
                               displayName  = "@[" + userId + "]";
                            }
                        }
                        b.append(displayName);
                        lastIndex = end;
                    }
                }
            }
        }
        // The tail after the last replaced group is appended; with no match at all, the whole text
        // is copied.
        b.append(text.subSequence(lastIndex, text.length()));
        return b;
    }
}
