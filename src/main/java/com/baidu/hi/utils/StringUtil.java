/*
 * Gathers static string helpers: XML and HTML entity escaping in matched pairs, hashing to
 * lowercase hex, comma joining and splitting of id lists, URL, query and short-link parsing, path
 * normalization, width-based ellipsizing and @-mention parsing for chat text. Most patterns are
 * compiled once as static constants. Only parseMentions and copyToClipboard touch app state: they
 * read the current account, the contacts and the resources, or write to the system clipboard. Each
 * unescape method reverses only the entities its escape partner writes, so the two should be used
 * as a pair.
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Because of matches() with DOTALL, six consecutive digits anywhere qualify, even in
     * multi-line text. For example, "code:\n123456." matches and "12345" does not.
     */
    private static final Pattern digitsPattern = Pattern.compile("^.*\\d{6}.*$", Pattern.DOTALL);

    public static final Pattern emailPattern = LinkPatterns.EMAIL_ADDRESS;

    /**
     * Matches links of the form <code>&lt;a&amp;nbsp;href="..."&gt;text&lt;/a&gt;</code>, capturing the
     * address and the link text.
     */
    public static final Pattern linkPattern = Pattern.compile(
            "<a&nbsp;href=\"([http|https]+://?[a-zA-Z0-9@:%._\\+~#=-]{2,256}" +
                    "\\.[a-z]{2,6}\\b[-a-zA-Z0-9@:%_\\+.~#?&//= \\[\\]]*)\">([0-9a-zA-Z_\\-\\.:/\\u4e00-\\u9fa5\\s]+)</a>",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Group 1 is the event value, group 2 the linkid after "pa:se:", and group 3 the link text.
     * Attributes are separated by "&nbsp;", not by spaces.
     */
    public static final Pattern eventLinkPattern = Pattern.compile(
            "<a&nbsp;href=\"event:*'?\"?([^(\\s\")]+)\\s*'?\"?&nbsp;linkid=\"pa:se:*'?\"?([^(\\s\")]+)\\s*'?\"?[^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE
    );

    /** Matches all texts */
    public static final Pattern allPattern = Pattern.compile("(.*)", Pattern.CASE_INSENSITIVE);

    public static final Pattern lineBreakPattern = Pattern.compile("\r\n|\n|\r");
    /**
     * \s already includes tab and form feed, so this matches the same characters as \s alone.
     */
    public static final Pattern whitespacePattern = Pattern.compile("\\s|\t|\f");
    public static final Pattern tabFormFeedPattern = Pattern.compile("\t|\f");
    /**
     * Only the listed characters after "&#x0" or "&#x1" match. A trailing ';' is not part of the
     * match and stays in the text.
     */
    private static final Pattern hexEntityPattern = Pattern.compile("&#x((0([0-8]|a|b|c|d|e|f|B|C|E|F))|(1([0-9]|a|b|c|d|e|f|A|B|C|D|E|F)))");

    /**
     * 判断是否包含6个连续数字
     */
    public static boolean containsSixDigits(String content) {
        // content must not be null, because Pattern.matcher throws on null.
        Matcher matcher = digitsPattern.matcher(content);
        if(matcher.matches()) {
            return true;
        }

        return false;
    }

    public static String removeHexEntities(String in) {
        if (in == null) {
            return null;
        }

        Matcher matcher = hexEntityPattern.matcher(in);

        return matcher.replaceAll("");
    }

    public static String md5Hex(String str) {
        String retStr = "";

        // Null or empty input returns "", while a digest or encoding failure returns null.
        if(TextUtils.isEmpty(str)) {
            return retStr;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return null;
        }

        byte[] bytes = md.digest();
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Pads bytes below 0x10 so that each byte gives exactly two digits. For example, 0x0A
            // becomes "0a" rather than "a".
            if ((b & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(0xFF & b));
        }

        return hexString.toString();
    }

    /**
     * Escapes special characters for a XML messageBody. Handles special characters such as &lt; and
     * &#38;#38;.
     * @param in the string to escape.
     * @return the escaped string.
     */
    public static String escapeXml(String in) {
        if (in == null) {
            return null;
        }
        // '&' must be replaced first. Otherwise the '&' of entities made by later steps would be
        // escaped again ("<" would become "&amp;lt;"). Line breaks become spaces, so unescapeXml
        // cannot restore them.
        return in.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("<", "&lt;")
                .replaceAll("'", "&apos;")
                .replaceAll(">", "&gt;")
                .replaceAll("\n", " ")
                .replaceAll("\r", " ");
    }

    /**
     * Unescapes special characters for a XML messageBody. Handles special characters such as &lt; and
     * &#38;#38;.
     * @param in the string to unescape.
     * @return the unescaped string.
     */
    public static String unescapeXml(String in) {
        if (in == null) {
            return null;
        }
        // "&amp;" is decoded last, so the text "&amp;lt;" becomes "&lt;" and not "<".
        return in.replaceAll("&gt;", ">")
                .replaceAll("&apos;", "'")
                .replaceAll("&lt;", "<")
                .replaceAll("&quot;", "\"")
                .replaceAll("&amp;", "&");
    }

    /**
     * Escapes basic special characters for a XML messageBody. Handles special characters such as &lt;
     * and &#38;#38; and escapes characters for a single quote. Does not escape other whitespace such
     * as newline, tab, etc.
     * @param in the string to escape.
     * @return the escaped string.
     */
    public static String escapeXmlBasic(String in) {
        if (in == null) {
            return null;
        }
        // '&' is escaped first for the same reason as in escapeXml. Line breaks are left as they
        // are.
        return in.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("<", "&lt;")
                .replaceAll("'", "&apos;")
                .replaceAll(">", "&gt;");
    }

    public static String escapeXmlWithNewlines(String in) {
        if (in == null) {
            return null;
        }
        // Line breaks become numeric entities instead of spaces, so unescapeXmlWithNewlines can
        // restore them exactly.
        return in.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("<", "&lt;")
                .replaceAll("'", "&apos;")
                .replaceAll(">", "&gt;")
                .replaceAll("\n", "&#10;")
                .replaceAll("\r", "&#13;");
    }

    public static String unescapeXmlWithNewlines(String in) {
        if (in == null) {
            return null;
        }
        // "&amp;" is decoded last, so "&amp;#10;" comes back as the text "&#10;" and not as a line
        // break.
        return in.replaceAll("&gt;", ">")
                .replaceAll("&apos;", "'")
                .replaceAll("&lt;", "<")
                .replaceAll("&quot;", "\"")
                .replaceAll("&#10;", "\n")
                .replaceAll("&#13;", "\r")
                .replaceAll("&amp;", "&");
    }

    public static String trimLineBreaks(String content) {
        String newContent = content;

        // content must not be null, since the matchers are created before the null check below.
        Matcher replyMatcher = MessageUtil.replyPattern.matcher(newContent);
        Matcher subjectMatcher = MessageUtil.quotePattern.matcher(newContent);

        while(replyMatcher.find()){
            // Drops everything up to the end of the match and rescans the rest, so after the loop
            // no reply match remains. Quote matches are then cut the same way.
            newContent = newContent.substring(replyMatcher.end());
            replyMatcher.reset(newContent);
        }

        while(subjectMatcher.find()) {
            newContent = newContent.substring(subjectMatcher.end());
            subjectMatcher.reset(newContent);
        }

        if(newContent != null) {
            // At most one leading and one trailing break is removed. For example, "\n\nx\n"
            // becomes "\nx".
            if(newContent.startsWith("\r\n")){
                newContent = newContent.substring(2);
            }else if(newContent.startsWith("\n")){
                newContent = newContent.substring(1);
            }else if(newContent.startsWith("\n\n")){
                newContent = newContent.substring(2);
            }

            if(newContent.endsWith("\r\n")){
                newContent = newContent.substring(0, newContent.length() - 2);
            }else if(newContent.endsWith("\n")){
                newContent = newContent.substring(0, newContent.length() - 1);
            }else if(newContent.endsWith("\n\n")){
                newContent = newContent.substring(0, newContent.length() - 2);
            }
        }

        return newContent;
    }

    /**
     * Returns true if the given string consists only of digits.
     *
     * @param str the string.
     * @return true if the String contains only digits
     */
    public static boolean isAllDigits(String str) {
        // Compiled on every call. A null str throws, and "" returns false because of the "+".
        Pattern p = Pattern.compile("^[0-9]+$");
        Matcher m = p.matcher(str);
        boolean b = m.matches();
        LogUtil.i("StringUtil", "chekcTimeMS::::m.matches()::" + m.matches());
        return b;
    }

    /**
     * Replace every occurrence of "findString" in "inString" with the replacement string provided,
     * without using regular expressions.
     *
     * @param inString String to operate on
     * @param findString the non-null string to match
     * @param newString the string to replace the non-null string
     * @return an String with the replacements
     */
    private static String replaceLiteral(String inString, String findString, String newString) {
        // findString must be non-empty: an empty one is found at index 0 on every pass, and the
        // loop would never end. Example: ("a.b.c", ".", "-") gives "a-b-c".
        if (inString == null) {
            return null;
        }
        int i = inString.indexOf(findString);
        if (i < 0) {
            return inString;
        }
        StringBuilder out = new StringBuilder();
        while (i >= 0) {
            out.append(inString, 0, i).append(newString);
            inString = inString.substring(i + findString.length());
            i = inString.indexOf(findString);
        }
        out.append(inString);
        return out.toString();
    }

    /**
     * Replace all instances of '&', '<', '>', "'", '\"', line feeds and carriage returns in a string
     * with their corresponding entities.
     *
     * @param str a String.
     * @return an escaped String, or an empty String for null.
     */
    public static String escapeHtmlEntities(String str) {
        // '&' goes first so that the entities added by later steps are not escaped again. Null is
        // mapped to "" before any replacement.
        str = (str == null) ? "" : replaceLiteral(str, "&", "&amp;");
        str = replaceLiteral(str, "<", "&lt;");
        str = replaceLiteral(str, ">", "&gt;");
        str = replaceLiteral(str, "'", "&apos;");
        str = replaceLiteral(str, "\"", "&quot;");
        str = replaceLiteral(str, "\n", "&#x0A;");
        str = replaceLiteral(str, "\r", "&#x0D;");
        return str;
    }

    /*
     * Unescape &lt; &gt; &apos; &quot; &amp; and line break entities
     */
    public static String unescapeHtmlEntities(String in) {
        in = replaceLiteral(in, "&#x0A;", "\n");
        in = replaceLiteral(in, "&#x0D;", "\r");
        in = replaceLiteral(in, "&lt;", "<");
        in = replaceLiteral(in, "&gt;", ">");
        in = replaceLiteral(in, "&apos;", "'");
        in = replaceLiteral(in, "&quot;", "\"");
        in = replaceLiteral(in, "&#10;", "\n");
        in = replaceLiteral(in, "&#13;", "\r");
        in = replaceLiteral(in, "&amp;", "&");
        // "&amp;" is replaced last, so "&amp;lt;" comes back as "&lt;". Both hex and decimal
        // line-break entities are accepted, and null input returns null.
        return in;
    }

    /**
     * Replaces each "&#x1F...;" entity with a space, recursing until none is left. For example,
     * "a&#x1F600;b" becomes "a b". result must not be null, and each entity must end in ';'.
     */
    public static String removeEmojiEntities(String result) {
        int start = result.indexOf("&#x1F");
        int end = result.indexOf(";", start);
        if (result.contains("&#x1F")) {
            // replace() swaps every copy of the first entity found in one step, so each recursion
            // level removes one distinct entity value.
            result = result.replace(result.substring(start, end + 1), " ");
        }
        if (result.contains("&#x1F")) {
            result = removeEmojiEntities(result);
        }
        return result;
    }

    public static String removeBom(String msg) {
        // Strips only a single leading BOM; null is returned as null.
        if (msg != null && msg.startsWith("\uFEFF")) {
            msg = msg.substring(1);
        }
        return msg;
    }

    /**
     * The domain is either dotted labels or a bracketed dotted-number prefix. It must end in 2 to
     * 4 letters or 1 to 3 digits, and an optional closing bracket may follow.
     */
    private static final Pattern emailValidatePattern = Pattern.compile(
            "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\." +
                    "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"
    );

    public static boolean isEmail(String str) {
        // str must not be null.
        if (emailValidatePattern.matcher(str).matches()) {
            return true;
        }
        return false;
    }

    public static String joinStrings(List<String> strings) {
        StringBuilder uidString = new StringBuilder();
        // Null or empty lists give "". Otherwise the items are joined with commas and no trailing
        // comma, so ["a","b"] gives "a,b".
        if(strings != null && strings.size() > 0) {
            for(int i = 0; i < strings.size(); i++) {
                if(i < strings.size() - 1) {
                    uidString.append(strings.get(i)).append(",");
                } else {
                    uidString.append(strings.get(i));
                }
            }
        }
        return uidString.toString();
    }

    public static String joinLongs(List<Long> uids) {
        StringBuilder uidString = new StringBuilder();
        if(uids != null && uids.size() > 0) {
            for(int i = 0; i < uids.size(); i++) {
                if(i < uids.size() - 1) {
                    uidString.append(uids.get(i)).append(",");
                } else {
                    uidString.append(uids.get(i));
                }
            }
        }
        return uidString.toString();
    }

    public static List<Long> splitToLongs(String uids) {
        List<Long> result = new ArrayList<>();
        // uids must not be null. "1,2" gives [1, 2], and split drops trailing empties, so "1,2,"
        // gives the same. An empty or non-numeric part in the middle, as in "1,,2", throws
        // NumberFormatException.
        if(!uids.equals("")) {
            String[] strings = uids.split(",");
            for(String s : strings) {
                result.add(Long.valueOf(s));
            }
        }
        return result;
    }

    /**
     * Normalize the path by removing "./" segments and "dir/.." sequences.
     *
     * @param path
     *            the path to normalize
     * @param preserveCanonicalPath
     *            if true, a ".." segment is resolved even when no preceding directory was counted;
     *            otherwise such a ".." is kept
     * @return the normalized String
     */
    public static String normalizePath(String path, boolean preserveCanonicalPath) {
        // fractureCount counts the segments already passed that a later ".." may remove; a segment
        // ending at index 0 is not counted. Example: "a/./b/../c" drops "./" to give "a/b/../c",
        // then "b/../" to give "a/c". Without preserveCanonicalPath, "../x" stays as it is.
        int fractureCount = 0;
        int pos = 0;
        int start = 0;
        while (pos <= path.length()) {
            int next;
            if (pos == path.length()) {
                next = pos;
            } else if (path.charAt(pos) == '/') {
                next = pos + 1;
            } else {
                pos++;
                continue;
            }
            // A lone "." segment is cut out together with its slash, and the scan resumes at the
            // same start, so consecutive "./" segments are all removed.
            if (pos == start + 1 && path.regionMatches(start, ".", 0, 1)) {
                // remove "./"
                path = path.substring(0, start) + path.substring(next);
                pos = start;
            } else if (pos == start + 2 && path.regionMatches(start, "..", 0, 2)) {
                if (fractureCount <= 0 && !preserveCanonicalPath) {
                    // keep a ".." that has no directory to remove
                    pos++;
                    start = pos;
                } else {
                    // remove "dir/../", searching the start of the dir name
                    fractureCount--;
                    // Moves back to the start of the previous segment. The text from there up to
                    // and including "../" is then removed.
                    pos = path.lastIndexOf('/', start - 2) + 1;
                    path = path.substring(0, pos) + path.substring(next);
                    start = pos;
                }
            } else {
                if (pos > 0) {
                    fractureCount++;
                }
                pos++;
                start = pos;
            }
        }

        return path;
    }

    public static class MentionSpan {
        String content;
        public int end;
        int start;
    }

    /**
     *
     * 解析msg中的AT信息
     *
     * @return 每个AT在重建文本中的位置
     */
    public static List<MentionSpan> parseMentions(CharSequence msg) {
        // For each non-empty captured group, the text since the previous match is copied and the
        // group is replaced. The all-members tag becomes the localized all text, and the current
        // user's id becomes their display name. Any other tag uses the friend's real name if
        // known, else the embedded name. Example: {@:"123|Tom"} gives uid "123" and name "Tom",
        // because 4 characters are skipped before the uid and 2 are cut from the end. A tag that
        // cannot be resolved is dropped and gets no span.
        List<MentionSpan> mentions = new ArrayList<>();

        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher m = ChatPatterns.ATTRIBUTE_PATTERN.matcher(msg);

        int lastEnd = 0;
        int count = m.groupCount();
        while (m.find()) {
            for (int i = 1; i <= count; i++) {
                int start = m.start(i);
                if (start > -1) {
                    int end = m.end(i);
                    String ball = m.group(i);
                    if (!TextUtils.isEmpty(ball)) {
                        builder.append(msg.subSequence(lastEnd, start));

                        String content = null;
                        if ("{@:\"all\"}".equals(ball)) {
                            content = "@" + HiApplication.context.getString(R.string.group_at_all_member);
                        } else if (ball.startsWith("{@:\"" + AccountUtil.getInstance().getImid() + "|")) {
                            content = "@" + AccountUtil.getInstance().getNowUser().getDisplayName();
                        } else {
                            String name = null;
                            int index = ball.indexOf("|");
                            if (index > -1) {
                                try {
                                    String uid = ball.substring(4, index);
                                    name = ball.substring(index + 1, ball.length() - 2);
                                    long luid = Long.valueOf(uid);
                                    Friend friend = ContactManager.getInstance().getFriend(luid);
                                    String realName = friend != null ? friend.getRealName() : null;
                                    if (!TextUtils.isEmpty(realName)) {
                                        name = realName;
                                    }
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                                    name = null;
                                }
                            }
                            if (!TextUtils.isEmpty(name)) {
                                content = "@" + name;
                            }
                        }

                        if (TextUtils.isEmpty(content)) {
                            content = "";
                        }
                        int length = builder.length();
                        builder.append(content);
                        if (!TextUtils.isEmpty(content)) {
                            MentionSpan mentionSpan = new MentionSpan();
                            mentionSpan.content = builder.toString();
                            mentionSpan.start = length;
                            mentionSpan.end = content.length() + length;
                            mentions.add(mentionSpan);
                        }

                        lastEnd = end;
                    }
                }
            }
        }

        builder.append(msg.subSequence(lastEnd, msg.length()));

        return mentions;
    }

    //复制文本
    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        // Null context or empty text does nothing, and the clipboard is left as it was.
        if(context == null || TextUtils.isEmpty(text)) {
            return;
        }
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        if(cm != null) {
            ClipData mClipData = ClipData.newPlainText("from " + ApplicationInfoUtil.getAppName(context), text);
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData);
        }
    }

    public static boolean isShortLink(String link) {
        boolean isShortLink = false;
        try {
            if (link != null && link.length() > 3) {
                String shortLinkPrefix = getShortLinkPrefix();
                URI uri = new URI(link);
                String path = uri.getPath().toLowerCase();
                if (path.length() >= 4) {
                    if (uri.getScheme() == null) {
                        int firstIndexOf = path.indexOf(shortLinkPrefix);
                        int lastIndexOf = path.lastIndexOf(shortLinkPrefix);
                        isShortLink = ((firstIndexOf != -1)
                                && (shortLinkPrefix.length() + firstIndexOf != link.length())
                                && (firstIndexOf == lastIndexOf));
                    } else {
                        isShortLink = path.lastIndexOf(shortLinkPrefix) == 0 && path.startsWith(shortLinkPrefix);
                    }
                }
            }
        } catch (Exception exception) {
            // not a valid link: treated as no short link
        }
        return isShortLink;
    }

    private static String getShortLinkPrefix() {
        return "/s/";
    }

    public static String extractShortLinkCode(String link) {
        String code = null;
        if (isShortLink(link)) {
            String[] seg = Pattern.compile(getShortLinkPrefix(), Pattern.CASE_INSENSITIVE).split(link);
            if (seg.length == 2) {
                code = seg[1];
            }
        }
        return code;
    }

    /**
     * 动态调整ellipsize显示：汉字计为1，其他字符计为0.5，超过count时截断并追加"..."
     */
    public static String ellipsizeByWidth(String originalStr, int count) {
        try {
            if (originalStr == null) {
                return originalStr;
            }
            // If length * 2 < count, even an all-Chinese string cannot exceed count, so the scan
            // is skipped. Example: "abcdef" with count 2 reaches 2.5 at index 4 and returns
            // "abcd...".
            if (originalStr.length() * 2 >= count) {
                double len = 0;
                for (int i = 0; i < originalStr.length(); i++) {
                    String tmp = originalStr.substring(i, i + 1);
                    if (tmp.matches("[\u4E00-\u9FA5]")) {
                        len++;
                    } else {
                        len = len + 0.5;
                    }
                    if (len > count) {
                        originalStr = originalStr.substring(0, i) + "...";
                        return originalStr;
                    }
                }
            }
        }
        catch (RuntimeException ex) {
            LogUtil.e("", "Exception", ex);
        }
        return originalStr;
    }

    public static String normalizeUrl(String url) {
        // The text before the first '?' is returned trimmed and lowercased, so "A/B?x=1" gives
        // "a/b". Without a query the original url is returned unchanged, case included.
        String lowerCaseUrl = url.trim().toLowerCase(Locale.getDefault());
        String[] split = lowerCaseUrl.split("[?]");
        String targetUrl = url;
        if (lowerCaseUrl.length() > 0 && split.length > 1) {
            if (split[0] != null) {
                targetUrl = split[0];
            }
        }
        return targetUrl;
    }


    /**
     * Keys and values are lowercased with the URL. "p?a=1&b" gives {a=1, b=""}. A later duplicate
     * key overwrites an earlier one, and "a=1=2" keeps only "1".
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> queryParams = new HashMap<>();
        String urlPage = truncateUrlPage(url);
        if (urlPage != null) {
            String[] params = urlPage.split("[&]");

            for (String param : params) {
                String[] pair = param.split("[=]");
                if (pair.length > 1) {
                    queryParams.put(pair[0], pair[1]);
                }
                else {
                    if (!ObjectUtils.equals(pair[0], "")) {
                        queryParams.put(pair[0], "");
                    }
                }
            }
        }
        return queryParams;
    }

    private static String truncateUrlPage(String url) {
        String lowerCaseUrl = url.trim().toLowerCase(Locale.getDefault());
        String[] split = lowerCaseUrl.split("[?]");
        // Returns only the text between the first and a possible second '?'. Without a '?', null
        // is returned and the caller's map stays empty.
        if (lowerCaseUrl.length() > 1 && split.length > 1) {
            if (split[1] != null) {
                return split[1];
            }
        }
        return null;
    }

    /**
     * md5加密
     */
    public static String md5(String source) {
        // For non-empty input this gives the same hex as md5Hex. Here, though, empty input and
        // failure both return null.
        String result = null;
        if(!TextUtils.isEmpty(source)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(source.getBytes("utf-8"));
                result = bytesToHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * sha-1加密
     */
    public static String sha1(String source) {

        String result = null;
        if(!TextUtils.isEmpty(source)) {

            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                // ISO-8859-1 gives at most one byte per character, and the whole byte array is
                // hashed. Characters outside it are encoded as '?'.
                md.update(source.getBytes("iso-8859-1"));
                result = bytesToHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * sha-256加密
     */
    public static String sha256(String source) {
        String result = null;
        if(!TextUtils.isEmpty(source)) {

            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Hashes ISO-8859-1 bytes, as sha1 does, so characters outside that set become '?'
                // before hashing.
                md.update(source.getBytes("iso-8859-1"));
                result = bytesToHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * sha-256 of the bytes as lower-case hex; null or empty input gives null
     */
    public static String sha256(byte[] source) {
        String result = null;
        if (source != null && source.length > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(source);
                result = bytesToHex(md.digest());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask and the unsigned shift keep the index in 0 to 15, even for negative bytes.
            // Byte -1 (0xFF) gives "ff".
            sb.append(HEX_DIGITS[(b & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    public static boolean isNumeric(String str) {
        // Blank input is rejected by isNull. Character.isDigit also accepts non-ASCII digits,
        // which isAllDigits's [0-9] does not.
        if (isNull(str) || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Here "null" means blank: null or whitespace only. By contrast, isEmpty is true only for null
     * or zero length, so " " is null by this test but not empty.
     */
    public static boolean isNull(String str) {
        return !isNotBlank(str);
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() != 0;
    }

    public static boolean isNotBlankChars(CharSequence str) {
        return str != null && str.toString().trim().length() != 0;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() != 0;
    }

    public static boolean hasNonBlankText(String text) {
        return text != null && text.trim().length() != 0;
    }
}
