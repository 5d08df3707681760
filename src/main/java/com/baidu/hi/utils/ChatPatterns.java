/*
 * Turns mention tokens in chat text into display forms and back. applyAtSpans replaces each
 * "@[id]" with a GroupManager image span that draws "@name", and applyAtSpansPlain inserts plain
 * "@name" instead. buildAtText handles the "@[id]", {@:"id|name"} and {@:"all"} forms and can wrap
 * each name in a colored ClickableSpanListener. toPlainText turns GroupManager spans back into
 * "@[id]". Names come from ContactManager, and in chat type 2 or 6 an id equal to the chat id
 * stands for everyone (isAtAll).
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatPatterns {
    /**
     * Shared by every bitmap that createTextBitmap draws; the family name is passed straight to
     * Typeface.create.
     */
    private static final Typeface typeface = Typeface.create("\u5b8b\u4f53", Typeface.NORMAL);
    private static final int greenColor = Color.parseColor("#5CCA6E");
    private static final int blueColor = Color.parseColor("#2F86F2");

    /**
     * Both prefix getters delegate to CommonUtils.getPromptSpannable with a string resource;
     * synchronized makes them take the class lock.
     */
    public static synchronized CharSequence getGroupAtPrefix(Context context) {
        return CommonUtils.getPromptSpannable(context, R.string.group_at_prefix);
    }

    public static synchronized CharSequence getReceiptPrefix(Context context) {
        return CommonUtils.getPromptSpannable(context, R.string.receipt_msg_prefix);
    }

    /**
     * Renders text, first shortened by StringUtil.ellipsizeByWidth with limit 8, onto a
     * transparent bitmap. The bitmap is exactly as wide as the measured text and as tall as the
     * font's ascent-to-descent span; applyAtSpans wraps it in a GroupManager span.
     */
    private static Bitmap createTextBitmap(String text, int textSize, int color) {
        String htmlDecoded = StringUtil.ellipsizeByWidth(text, 8);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(htmlDecoded);
        float textHeight = getTextHeight(paint);
        Bitmap b = Bitmap.createBitmap((int) textWidth, (int) textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.TRANSPARENT);
        // Ascent is negative, so drawing the baseline at leading - ascent keeps glyph tops inside
        // the bitmap.
        canvas.drawText(htmlDecoded, 0, getBaselineOffset(paint), paint);
        return b;
    }

    private static float getTextHeight(@NonNull Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so this difference is the full glyph height without leading.
        return fm.descent - fm.ascent;
    }

    private static float getBaselineOffset(@NonNull Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }

    /*
     * 对输入的消息体加以蓝色样式。
     * @param text 输入的消息体
     * @return 替换后的文本，text为null时返回null
     */
    public static SpannableStringBuilder applyAtSpans(Context context, CharSequence text, int chatType, long chatId) {
        // Null in, null out; an empty text yields an empty builder.
        if (text == null) {
            return null;
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        Matcher matcher = matcherFor(text);
        int lastAppendPosition = 0;
        // The mention label is drawn at 16dp converted to pixels.
        int textSize = CommonUtils.dip2px(context, 16);
        int color = blueColor;
        Bitmap bitmap;
        // Find every position for @ and create an image span for each
        // @username
        while (matcher.find()) {
            // group(2) is the digit run; a run too large for a long throws NumberFormatException
            // out of this method.
            long imId = Long.parseLong(matcher.group(2));
            String atName;
            if (isAtAll(chatType, chatId, imId)) {
                atName = context.getString(R.string.group_at_all_member);
            } else {
                atName = getNameForMember(chatType, chatId, imId);
            }
            // When no name is found the token is not consumed: lastAppendPosition stays put, so
            // the raw "@[id]" is copied along with the next stretch of text. For example, "hi @[5]
            // x" with the name Bob gives "hi ", a span over "@Bob", then " x".
            if (StringUtil.isNotEmpty(atName)) {
                atName = "@" + atName;
                SpannableString ss = new SpannableString(atName);
                bitmap = createTextBitmap(atName, textSize, color);
                // The span covers the whole "@name" and keeps imId, so toPlainText can restore
                // "@[imId]".
                ss.setSpan(new GroupManager(context, bitmap, atName, imId), 0, atName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.append(text.subSequence(lastAppendPosition, matcher.start()));
                result.append(ss);
                lastAppendPosition = matcher.end();
            }
        }
        // Copies whatever follows the last consumed token, or the whole text when nothing matched.
        result.append(text.subSequence(lastAppendPosition, text.length()));
        // For three listed device manufacturers, a zero-width space is appended to any non-empty
        // result; it adds no visible character.
        if ((Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                || Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
                && !TextUtils.isEmpty(result)) {
            result.append("\u200b");
        }
        return result;
    }

    public static SpannableStringBuilder applyAtSpansPlain(Context context, CharSequence text, int chatType, long chatId) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        Matcher matcher = matcherFor(text);
        int lastAppendPosition = 0;
        // Find every position for @ and replace it with
        // @username
        while (matcher.find()) {
            long imId = Long.parseLong(matcher.group(2));
            String atName;
            if (isAtAll(chatType, chatId, imId)) {
                atName = context.getString(R.string.group_at_all_member);
            } else {
                atName = getNameForMember(chatType, chatId, imId);
            }
            if (StringUtil.isNotEmpty(atName)) {
                atName = "@" + atName;
                SpannableString ss = new SpannableString(atName);
                result.append(text.subSequence(lastAppendPosition, matcher.start())).append(ss);
                lastAppendPosition = matcher.end();
            }
        }
        result.append(text.subSequence(lastAppendPosition, text.length()));
        return result;
    }

    /**
     * Matches "@[digits]"; group 1 is the whole token and group 2 the id.
     */
    public static final Pattern atPattern = Pattern.compile("(@\\[(\\d+)\\])");

    @NonNull
    private static Matcher matcherFor(CharSequence text) {
        // A null text gets a matcher over an empty string, which finds no token.
        return text == null ? atPattern.matcher("") : atPattern.matcher(text);
    }

    /**
     * Null stays null, and input without spans is returned as its string.
     */
    public static String toPlainText(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (!(text instanceof Spanned)) {
            return text.toString();
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // When a receipt span is present, the first receiptString.length() characters are cut,
        // which presumes the receipt prompt sits at the start of the text.
        if(ReceiptHintUtil.containsReceiptSpan(ssb)){
            String receiptString = HiApplication.getInstance().getResources().getString(R.string.receipt_msg_in_edittext);
            int length = receiptString.length();
            ssb = ssb.replace(0, length, "");
        }
        // Each GroupManager image span is swapped back for "@[userId]"; for example, a span over
        // "@Bob" with id 5 becomes "@[5]".
        GroupManager[] atSpans = ssb.getSpans(0, ssb.length(), GroupManager.class);
        if (null != atSpans) {
            for (GroupManager span : atSpans) {
                int start = ssb.getSpanStart(span);
                int end = ssb.getSpanEnd(span);
                // replace() shifts later spans, so positions are read fresh for every span, and
                // getSpanStart gives -1 for a span no longer in the builder.
                if (start > -1 && end <= ssb.length()) {
                    ssb = ssb.replace(start, end, "@[" + span.getUserId() + "]");
                }
            }
        }
        return ssb.toString();
    }

    /**
     * True when the text carries at least one GroupManager image span, as produced by
     * applyAtSpans.
     */
    public static boolean hasGroupSpans(CharSequence text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        GroupManager[] atSpans = ssb.getSpans(0, ssb.length(), GroupManager.class);
        return atSpans != null && atSpans.length > 0;
    }

    /**
     * Ids are read only from GroupManager spans, so text without spans gives an empty list.
     * Duplicate mentions are kept; ids of 0 or below and the current user's id are dropped.
     */
    public static List<Long> getAtUserIds(CharSequence text) {
        List<Long> userIds = new ArrayList<>();
        long selfId = AccountUtil.getInstance().getImid();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            GroupManager[] availableSpans = spanned.getSpans(0, spanned.length(), GroupManager.class);
            for (GroupManager span : availableSpans) {
                long spanUserId = span.getUserId();
                // 过滤无效id和自己。
                if (spanUserId > 0 && selfId != spanUserId) {
                    userIds.add(spanUserId);
                }
            }
        }
        return userIds;
    }

    @NonNull
    public static List<String> getAtUserList(@NonNull ChatInformation chatInformation) {
        List<String> list = new ArrayList<>();
        // Only chat types 2 and 6 are scanned; any other type returns an empty list.
        if (chatInformation.getMsgType() == 2
                || chatInformation.getMsgType() == 6) {
            String atContent = chatInformation.getAtContent();
            if (!StringUtil.isNull(atContent)) {
                Matcher matcher = matcherFor(atContent);
                while (matcher.find()) {
                    String id = matcher.group(2);
                    // Skips the at-all token (id equal to chatInformation.to) and the current
                    // user. Ids are returned as strings, duplicates included.
                    if (!isAtAll(chatInformation.getMsgType(), chatInformation.to, Long.parseLong(id))
                            && AccountUtil.getInstance().getImid() != Long.valueOf(id)) {
                        list.add(id);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns true as soon as one token is the at-all id, equal to chatInformation.to. Tokens
     * naming single members don't count, and chat types other than 2 and 6 give false.
     */
    public static boolean hasAtOtherMember(@NonNull ChatInformation chatInformation) {
        if (chatInformation.getMsgType() == 2
                || chatInformation.getMsgType() == 6) {
            String atContent = chatInformation.getAtContent();
            if (!StringUtil.isNull(atContent)) {
                Matcher matcher = matcherFor(atContent);
                while (matcher.find()) {
                    String id = matcher.group(2);
                    if (isAtAll(chatInformation.getMsgType(), chatInformation.to, Long.parseLong(id))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Type 2 uses the member's group show name and every other type the contact's show name. It
     * returns "" when the lookup finds nothing, which makes the apply methods leave the token raw.
     */
    public static String getNameForMember(int chatType, long chatId, long imId) {
        String displayNameForMember = "";
        if (chatType == 2) {
            Friend friend = ContactManager.getInstance().getGroupContact(imId, chatId);
            if (friend != null) {
                displayNameForMember = friend.getGroupShowName();
            }
        } else {
            Friend r = ContactManager.getInstance().getContact(imId);
            if (r != null) {
                displayNameForMember = r.getShowName();
            }
        }
        return displayNameForMember;
    }

    /**
     * 获取@某个用户的显示名称
     *
     * @param chatType 群类型
     * @param chatId   群ID
     * @param imId     用户ID
     * @return 显示文字
     */
    public static String getAtDisplayName(int chatType, long chatId, long imId) {
        // Checked first, so the at-all id never reaches the contact lookups.
        if (isAtAll(chatType, chatId, imId)) {
            return HiApplication.context.getString(R.string.group_at_all_member);
        } else if (chatType == 2) {
            // In type 2 the contact's username is returned whether or not a member row exists. In
            // type 6 only topic members get a name, and every other case returns null.
            if (GroupMemberDBUtil.getInstance().getMember(chatId, imId) != null) {
                Friend r = ContactManager.getInstance().getContact(imId);
                if (r != null) {
                    return r.getUsername();
                }
            } else {
                Friend r = ContactManager.getInstance().getContact(imId);
                if (r != null) {
                    return r.getUsername();
                }
            }
        } else if (chatType == 6) {
            if (TopicFriendDBUtil.getInstance().findMember(chatId, imId) != null) {
                Friend r = ContactManager.getInstance().getContact(imId);
                if (r != null) {
                    return r.getUsername();
                }
            }


        }
        return null;
    }

    /**
     * Chat types 2 and 6 encode "everyone" as a mention whose id equals the chat id; other types
     * never do.
     */
    public static boolean isAtAll(int chatType, long chatId, long imId) {
        return (chatType == 2
                || chatType == 6) && chatId == imId;
    }

    /**
     * Three alternatives, each with one capture group: group 1 is {@:"digits|name"}, group 2 is
     * {@:"all"} and group 3 is @[digits]. buildAtText tells them apart by which group matched.
     */
    public final static Pattern ATTRIBUTE_PATTERN = Pattern
            .compile("(\\{@:\"[0-9]*\\|.*?\"\\})"
                    + "|(\\{@:\"all\"\\})"
                    + "|(@\\[\\d+\\])");

    public static CharSequence buildAtText(@NonNull CharSequence text, int msgType, long chatId, Context context, boolean needAtTextSpan) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(text);
        int offset = 0;
        // Three for ATTRIBUTE_PATTERN, one per alternative.
        int groupCount = matcher.groupCount();
        int index;
        while (matcher.find()) {
            for (int i = 1; i <= groupCount; i++) {
                index = matcher.start(i);
                // Only the alternative that matched has a start of 0 or more, so one pass of the
                // inner loop does the work for each match.
                if (index > -1) {
                    int end = matcher.end(i);
                    String src = matcher.group(i);
                    if (!TextUtils.isEmpty(src)) {
                        ClickableSpanListener atClickSpan = new ClickableSpanListener();
                        builder.append(text.subSequence(offset, index));
                        String displayName = "";
                        switch (i) {
                            case 1:
                                displayName = null;
                                int seperatorIndex = src.indexOf("|");
                                if(seperatorIndex > -1){
                                    try {
                                        // The id sits between the 4-character prefix and the bar,
                                        // and the name runs from after the bar up to the closing
                                        // quote and brace. For example, {@:"42|Ann"} gives id "42"
                                        // and name "Ann". An empty id throws NumberFormatException
                                        // and the token becomes "".
                                        String idStr = src.substring(4, seperatorIndex);
                                        displayName = src.substring(seperatorIndex + 1, src.length() - 2);

                                        long spanUserId = Long.valueOf(idStr);
                                        // The current user is shown under their own display name,
                                        // in green and with type 1, which onClick ignores.
                                        if(spanUserId == AccountUtil.getInstance().getImid()){
                                            displayName = AccountUtil.getInstance().getNowUser().getDisplayName();
                                            atClickSpan.setColor(greenColor);
                                            atClickSpan.setType(1);
                                        }else {
                                            String name = null;
                                            Friend friend = ContactManager.getInstance().getContact(spanUserId);
                                            if (friend != null) {
                                                name = friend.getShowName();
                                            }
                                            atClickSpan.setColor(blueColor);
                                            atClickSpan.setImid(spanUserId);
                                            atClickSpan.setType(0);
                                            // A contact's show name wins; the name embedded in the
                                            // token is only the fallback.
                                            displayName = (TextUtils.isEmpty(name) ? displayName : name);
                                        }
                                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                        displayName = null;
                                    }
                                }

                                // A token with no resolvable name is dropped from the output
                                // entirely, whereas applyAtSpans keeps it raw.
                                if(!TextUtils.isEmpty(displayName)){
                                    displayName = "@"+displayName;
                                }else{
                                    displayName = "";
                                }
                                break;
                            case 2:
                                // The literal all token always renders, in green with type 2.
                                displayName = "@" + context.getString(R.string.group_at_all_member);
                                atClickSpan.setColor(greenColor);
                                atClickSpan.setType(2);
                                break;
                            case 3:
                                long spanUserId;
                                try {
                                    // Strips "@[" and "]", so "@[42]" gives 42; an id too long for
                                    // a long is caught and the token dropped.
                                    spanUserId = Long.valueOf(src.substring(2, src.length() - 1));
                                    if ((msgType == 2
                                            || msgType == 6)
                                            && chatId == spanUserId) {
                                        // The id-equals-chat form of at-all gets the shared label,
                                        // but in blue rather than the green used for {@:"all"}.
                                        displayName = context.getString(R.string.group_at_all_member);
                                        atClickSpan.setColor(blueColor);
                                        atClickSpan.setType(2);

                                    } else {
                                        Friend friend = ContactManager.getInstance().getContact(spanUserId);
                                        displayName = null;
                                        if (friend != null) {
                                            displayName = friend.getShowName();
                                        }
                                        atClickSpan.setColor(blueColor);
                                        atClickSpan.setImid(spanUserId);
                                        atClickSpan.setType(0);
                                    }
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                    displayName = null;
                                }

                                if (!TextUtils.isEmpty(displayName)) {
                                    displayName = "@" + displayName;
                                } else {
                                    displayName = "";
                                }
                                break;
                            default:
                                break;
                        }
                        // start and examEnd bracket the appended name so the span covers it
                        // exactly; empty names get no span.
                        int start = builder.length();
                        int examEnd = start + displayName.length();
                        builder.append(displayName);
                        if (needAtTextSpan && !TextUtils.isEmpty(displayName)) {
                            builder.setSpan(atClickSpan, start, examEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // The copy cursor moves past the token even when nothing was appended,
                        // which is what drops unresolved tokens.
                        offset = end;
                    }
                }
            }
        }
        // Copies the text after the last token, or everything when nothing matched.
        builder.append(text.subSequence(offset, text.length()));
        return builder;
    }
}
