/*
 * Turns server search snippets marked with <em>…</em> into Android text where the marked parts are
 * shown in a fixed highlight color. It also converts corp-user and group search items into the
 * app's contact and group result objects. The two highlight methods split out the tags, record
 * each marked span's start and end in the tag-free text, then apply one ForegroundColorSpan per
 * span. The converters copy fields item by item and join array or list values into single strings.
 */
package com.baidu.hi.search.highlight;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.SearchGorupTopicResult;
import com.baidu.hi.search.entity.json.CorpuserItemsJsonEntity;
import com.baidu.hi.search.entity.json.GroupItemsJsonEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 高亮工具类
 */
public class SearchHighlighter {

    /**
     * Parsed once when the class loads and shared by every span.
     */
    private static final int highlightColor = Color.parseColor("#007aff");

    /**
     * 高亮显示
     */
    public static SpannableStringBuilder buildHighlight(final String text) {
        SpannableStringBuilder builder;
        if (text != null && text.length() != 0) {
            List<String> textList = new ArrayList();
            // Splitting on "</em>" and then splitting each piece on "<em>" gives plain and marked
            // pieces in turn. For example, "a<em>b</em>c" gives ["a<em>b","c"], then
            // ["a","b","c"]. A leading tag leaves an empty first piece, as in "<em>y</em>z" giving
            // ["","y","z"], so even indices stay plain and odd indices marked.
            String[] textSegments = text.split("</em>");
            for (String textSegment : textSegments) {
                Collections.addAll(textList, textSegment.split("<em>"));
            }
            List<int[]> positions = new ArrayList();
            StringBuilder builderNoneTag = new StringBuilder();
            // Each pass appends one plain piece. If a next piece exists, the loop consumes it with
            // ++i and records the span around it.
            for (int i = 0; i < textList.size(); i++) {
                builderNoneTag.append(textList.get(i));
                if (i + 1 < textList.size()) {
                    // The array initializer is evaluated left to right, so the start length is
                    // read before the append grows the builder. For ["a","b","c"] this records
                    // [1,2], and the text becomes "abc".
                    positions.add(new int[]{builderNoneTag.length(), builderNoneTag.append(textList.get(++i)).length()});
                }
            }
            builder = new SpannableStringBuilder(builderNoneTag.toString());
            for (int[] position : positions) {
                // With EXCLUSIVE_INCLUSIVE, text later inserted at a span's end takes the color,
                // and text inserted at its start does not.
                builder.setSpan(new ForegroundColorSpan(highlightColor), position[0], position[1],
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {
            // Null or empty input gives an empty builder, never null.
            builder = new SpannableStringBuilder("");
        }
        return builder;
    }

    /**
     * 把被转义的字符替换回来html再高亮显示
     */
    public static SpannableStringBuilder buildHighlightUnescaped(final String text) {
        SpannableStringBuilder builder;
        if (text != null && text.length() != 0) {
            List<String> textList = new ArrayList();
            String[] textSegments = text.split("</em>");
            for (String textSegment : textSegments) {
                String[] textSegment2 = textSegment.split("<em>");
                for (String textSegment3 : textSegment2) {
                    // Each piece is HTML-decoded only after the tag split. Escaped markup
                    // therefore becomes literal text and cannot create new highlights, and span
                    // positions are measured on the decoded text.
                    textList.add(Html.fromHtml(textSegment3).toString());
                }
            }
            List<int[]> positions = new ArrayList();
            StringBuilder builderNoneTag = new StringBuilder();
            for (int i = 0; i < textList.size(); i++) {
                builderNoneTag.append(textList.get(i));
                if (i + 1 < textList.size()) {
                    positions.add(new int[]{builderNoneTag.length(), builderNoneTag.append(textList.get(++i)).length()});
                }
            }
            builder = new SpannableStringBuilder(builderNoneTag.toString());
            for (int[] position : positions) {
                builder.setSpan(new ForegroundColorSpan(highlightColor), position[0], position[1],
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } else {
            builder = new SpannableStringBuilder("");
        }
        return builder;
    }

    /**
     * 转换搜索企业号用户列表结果到联系人点对象
     */
    public static List<ContactEntity> toCorpuserResults(final List<CorpuserItemsJsonEntity> items) {
        // Returns null, not an empty list, when items is null or empty. toGroupResults returns an
        // empty list in that case.
        List<ContactEntity> result = null;
        if (items != null && items.size() > 0) {
            result = new ArrayList<>();
            for (CorpuserItemsJsonEntity item : items) {
                if (item != null) {//处理list中出现null节点的异常
                    ContactEntity contactInfo = new ContactEntity();
                    String[] completeTelNumber = item.getCompleteTelNumber();
                    StringBuilder sb = new StringBuilder();
                    if (completeTelNumber != null && completeTelNumber.length > 0) {
                        for (String cn : completeTelNumber) {
                            if (!TextUtils.isEmpty(cn)) {
                                sb.append(cn).append("-");
                            }
                        }
                    }
                    if (sb.length() > 0) {
                        // Non-empty parts are joined with "-" and the trailing dash is cut. For
                        // example, {"010","","1234"} gives "010-1234". With no non-empty part,
                        // phone is never set.
                        contactInfo.setPhone(sb.substring(0, sb.length() - 1));
                    }
                    contactInfo.setCorpId(item.getCorpId());
                    String[] dept = item.getDept();
                    StringBuilder sb2 = new StringBuilder();
                    if (dept != null && dept.length > 0) {
                        for (String dt : dept) {
                            if (!TextUtils.isEmpty(dt)) {
                                sb2.append(dt).append(" ");
                            }
                        }
                    }
                    if (sb2.length() > 0) {
                        // Departments are joined the same way with single spaces, so {"A","B"}
                        // gives "A B".
                        contactInfo.setDept(sb2.substring(0, sb2.length() - 1));
                    }
                    contactInfo.setEmail(item.getEmail());
                    contactInfo.setUid(item.getImuid());
                    contactInfo.setMobile(item.getMobile());
                    // getName fills userName, while getRealname below fills name.
                    contactInfo.setUserName(item.getName());
                    contactInfo.setPicUrl(item.getPicurl());
                    contactInfo.setName(item.getRealname());
                    contactInfo.setSeatNumber(item.getSeatNumber());
                    result.add(contactInfo);
                }
            }
        }
        return result;
    }

    /**
     * 转换搜索企业号群列表结果到群/话题对象
     */
    public static List<SearchGorupTopicResult> toGroupResults(List<GroupItemsJsonEntity> items) {
        // Always returns a list, which is empty for null or empty input.
        List<SearchGorupTopicResult> result = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (GroupItemsJsonEntity item : items) {
                SearchGorupTopicResult resultItem = new SearchGorupTopicResult();
                resultItem.setGid(item.getGid());
                resultItem.setName(item.getName());
                resultItem.setPicUrl(item.getPicurl());
                resultItem.setPicMd5(item.getPicmd5());
                if (item.getMemberName() != null && !item.getMemberName().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String member : item.getMemberName()) {
                        sb.append(member).append(",");
                    }
                    // Every name gets a comma after it, and the last comma is removed. For
                    // example, ["A","B"] builds "A,B," and ends as "A,B".
                    sb.deleteCharAt(sb.lastIndexOf(","));
                    resultItem.setMemberNames(sb.toString());
                }
                resultItem.setMatchLevel(item.getMatchLevel());
                result.add(resultItem);
            }
        }
        return result;
    }

}
