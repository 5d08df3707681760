/*
 * Extracts share data from a web page's HTML (title, description and thumbnail URL) and sends it
 * to a share target. Each extractor first looks for a fixed key="value" pair anywhere in the raw
 * HTML. If that fails, it removes script blocks and collapses whitespace through cleanHtml, tries
 * meta tags in a fixed order, and finally scans body tags. shareFromMenu runs the three
 * extractors, resolves a relative image URL against the page URL, routes the message by shareType,
 * and then reports the share. WeChat shares run on a thread pool, and fetchHtml loads a page
 * through a synchronous HTTP call with a mobile User-Agent.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.HttpRequestCallback;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.ShareBuilder;
import com.baidu.hi.share.ShareCallback;
import com.baidu.hi.share.SocialShareFactory;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareContentUtil {

    private static final String TAG_LOG = "ShareContentUtil";

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static ShareContentUtil instance;

    public static ShareContentUtil getInstance() {
        if (instance == null) {
            synchronized (ShareContentUtil.class) {
                if (instance == null) {
                    instance = new ShareContentUtil();
                }
            }
        }
        return instance;
    }

    private ShareContentUtil() {
    }

    /**
     * Tries the sources in order: the msg_cdn_url value, og:image meta, itemprop image meta, then
     * an img whose width is at least 40, then any img, then a link icon. It returns the first
     * accepted URL trimmed, or "" if none is accepted.
     */
    public String getImageUrl(String html) {
        String imgUrl = "";
        String imgElement = "";
        boolean continueProcess = false;
        // getMetaValue scans the raw HTML, so a match inside a script block counts here, unlike in
        // the later stages.
        String wxImg = getMetaValue(html, "msg_cdn_url");
        if (wxImg != null && !wxImg.isEmpty()) {
            imgUrl = wxImg;
            continueProcess = true;
            LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->WX");
        }
        if (!continueProcess) {
            // imgElement is only filled here, and every later stage reads it. That is safe because
            // the later stages run only when this stage also ran.
            imgElement = cleanHtml(html);
            imgUrl = getMetaContent(imgElement, "property", "og:image");
            if (!imgUrl.isEmpty()) {
                continueProcess = true;
                LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->property");
            }
        }
        if (!continueProcess) {
            imgUrl = getMetaContent(imgElement, "itemprop", "image");
            if (!imgUrl.isEmpty()) {
                continueProcess = true;
                LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->itemprop");
            }
        }
        if (!continueProcess) {
            // Group 1 is the text between "<img" and "src", so only a width attribute written
            // before src is examined. For <img src="a.png"> group 1 is a single space and the tag
            // is skipped.
            String regEx_img = "<img(\\s.*?)?src\\s*=\\s*\\\".*?\\\"(\\s.*?)?>";
            String attachMentRegEx = "width\\s*=\\s*\\\"(.*?)\\\"";
            String srcRegEx = "src\\s*=\\s*\\\"(.*?)\\\"";
            Pattern pImg = Pattern.compile(regEx_img);
            Matcher mImg = pImg.matcher(imgElement);
            while (mImg.find()) {
                String attachment = mImg.group(1);
                if (attachment.trim().isEmpty()) {
                    continue;
                }
                Pattern pAttachment = Pattern.compile(attachMentRegEx);
                Matcher mAttachment = pAttachment.matcher(attachment);
                if (mAttachment.find()) {
                    String width = mAttachment.group(1);
                    // A "120px" width becomes "120", which parses to 120 and passes. A value such
                    // as "50%" throws NumberFormatException, which is caught below, and the tag is
                    // skipped.
                    if (width.endsWith("px") || width.endsWith("PX")) {
                        width = width.substring(0, width.length() - 2);
                    }
                    try {
                        //width's unit is px, compare with 40px
                        if (Integer.valueOf(width) >= 40) {
                            String img = mImg.group(0);
                            Pattern pHref = Pattern.compile(srcRegEx);
                            Matcher mHref = pHref.matcher(img);
                            // The loop keeps the last src= match in the tag. Because the pattern
                            // is not anchored to an attribute name, an attribute like data-src
                            // also matches.
                            while (mHref.find()) {
                                imgUrl = mHref.group(1);
                            }
                            // A URL ending in gif or containing an angle bracket is rejected, and
                            // the search moves on to the next img tag.
                            if (imgUrl != null && !imgUrl.isEmpty()
                                    && !imgUrl.endsWith("gif")
                                    && !imgUrl.endsWith("GIF")
                                    && !imgUrl.contains("<")
                                    && !imgUrl.contains(">")) {
                                continueProcess = true;
                                LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->img");
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!continueProcess) {
            // Same img pattern as above but without the width filter, so the first img whose src
            // passes the checks wins.
            String ImageRegEX = "<img(\\s.*?)?src\\s*=\\s*\\\".*?\\\"(\\s.*?)?>";
            String srcRegEx = "src\\s*=\\s*\\\"(.*?)\\\"";
            Pattern pImg = Pattern.compile(ImageRegEX);
            Matcher mImg = pImg.matcher(imgElement);
            while (mImg.find()) {
                String href = mImg.group(0);
                Pattern pHref = Pattern.compile(srcRegEx);
                Matcher mHref = pHref.matcher(href);
                while (mHref.find()) {
                    imgUrl = mHref.group(1);
                }
                if (imgUrl == null || imgUrl.isEmpty()
                        || imgUrl.endsWith("gif")
                        || imgUrl.endsWith("GIF")
                        || imgUrl.contains("<")
                        || imgUrl.contains(">")) {
                    continue;
                } else {
                    continueProcess = true;
                    LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->img");
                    break;
                }
            }
        }

        if (!continueProcess) {
            // Matches link tags whose rel is exactly icon, shortcut icon or apple-touch-icon in
            // double quotes, and takes their href.
            String regEx = "<link[^<>]*?\\s*rel\\s*=\\s*\\\"(icon|shortcut icon|apple-touch-icon)\\\"(\\s.*?)?\\>";
            String start = "href\\s*=\\s*\\\"(.*?)\\\"";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(imgElement);
            while (m.find()) {
                String icon = m.group(0);
                Pattern startP = Pattern.compile(start);
                Matcher startM = startP.matcher(icon);
                while (startM.find()) {
                    imgUrl = startM.group(1);
                    if (imgUrl == null || imgUrl.isEmpty()
                            || imgUrl.endsWith("gif")
                            || imgUrl.endsWith("GIF")
                            || imgUrl.contains("<")
                            || imgUrl.contains(">")) {
                        continue;
                    } else {
                        continueProcess = true;
                        LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->Link");
                        break;
                    }
                }
                // The inner break only leaves the href loop, so this second break is needed to
                // stop scanning further link tags.
                if (continueProcess) {
                    break;
                }
            }
        }

        // If a stage rejected a candidate, imgUrl may still hold that value, but "" is returned
        // whenever no stage accepted one.
        if (!continueProcess) {
            LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml-->NotFound");
            return "";
        }

        LogUtil.i(TAG_LOG, "ParseHtml::getImgUrlFromHtml:imgUrl->" + imgUrl);

        return imgUrl.trim();
    }

    /**
     * 获取检测文章中的文字描述内容相关的html
     */
    public String getDescription(String html) {
        // The builder stays empty until a stage succeeds, so each append in the meta stages acts
        // as an assignment. The order is msg_desc, og:description, itemprop description, name
        // description, then paragraph text.
        StringBuilder description = new StringBuilder();
        boolean continueProcess = false;
        String wxDigests = getMetaValue(html, "msg_desc");
        if (wxDigests != null && !wxDigests.isEmpty()) {
            description.append(wxDigests);
            LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->WX");
            continueProcess = true;
        }
        if (!continueProcess) {
            String descriptionHtml = cleanHtml(html);
            description.append(getMetaContent(descriptionHtml, "property", "og:description"));
            if (description.toString().isEmpty()) {
                continueProcess = false;
            } else {
                continueProcess = true;
                LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->property");
            }

            if (!continueProcess) {
                description.append(getMetaContent(descriptionHtml, "itemprop", "description"));
                if (description.toString().isEmpty()) {
                    continueProcess = false;
                } else {
                    continueProcess = true;
                    LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->itemprop");
                }
            }

            if (!continueProcess) {
                description.append(getMetaContent(descriptionHtml, "name", "description"));
                if (description.toString().isEmpty()) {
                    continueProcess = false;
                } else {
                    continueProcess = true;
                    LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->name");
                }
            }

            if (!continueProcess) {
                // Only paragraphs holding plain text with no nested tag match, because the
                // captured group excludes '<'.
                String regEx = "<p[^?>]*>([^<]*)</p>";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(descriptionHtml);
                while (m.find()) {
                    String item = m.group(1);
                    if (item != null && !item.isEmpty()) {
                        // A paragraph of 50 or more characters replaces anything gathered so far
                        // with its first 50 characters. Shorter ones are appended with a leading
                        // space until the length reaches 20. For example, "Hello world" gives
                        // length 12, and then "Second line" gives 24, which stops the loop.
                        if (item.length() >= 50) {
                            description = new StringBuilder(item.substring(0, 50));
                            continueProcess = true;
                            LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->p");
                            break;
                        } else {
                            description.append(" ").append(item);
                            if (description.length() >= 20) {
                                continueProcess = true;
                                LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->p");
                                break;
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }

            // Even when no stage reached its threshold, whatever short paragraphs were gathered is
            // still returned, trimmed, and it may be "".
            if (!continueProcess) {
                LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->NotFound");
                return description.toString().trim();
            }
        }

        LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml:description->" + description);
        return description.toString().trim();
    }

    /**
     * 获取检测文章的标题
     */
    public String getTitle(String html) {
        // The order is the msg_title value, og:title meta, itemprop name meta, then the text of
        // the first title element. The result is "" when none of them yields a value.
        String title = "";
        boolean continueProcess = false;
        String wxTitle = getMetaValue(html, "msg_title");
        if (wxTitle != null && !wxTitle.isEmpty()) {
            title = wxTitle;
            continueProcess = true;
            LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->WX");
        }
        if (!continueProcess) {
            String descriptionHtml = cleanHtml(html);
            title = getMetaContent(descriptionHtml, "property", "og:title");
            if (title.isEmpty()) {
                continueProcess = false;
            } else {
                continueProcess = true;
                LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->property");
            }

            if (!continueProcess) {
                title = getMetaContent(descriptionHtml, "itemprop", "name");
                if (title.isEmpty()) {
                    continueProcess = false;
                } else {
                    continueProcess = true;
                    LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->itemprop");
                }
            }

            if (!continueProcess) {
                // Only the first title element is used, and it must hold no nested tag; text of
                // any length, even empty, is accepted.
                String regEx = "<title[^?>]*>([^<]*)</title>";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(descriptionHtml);
                if (m.find()) {
                    title = m.group(1);
                    continueProcess = true;
                    LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->title");
                }
            }

            if (!continueProcess) {
                LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml-->NotFound");
                return "";
            }
        }

        LogUtil.i(TAG_LOG, "ParseHtml::getDescriptionFromHtml:title->" + title);
        return title.trim();
    }

    /**
     * 将nameTag元素中content的内容返回
     *
     * @param src
     * @param nameTag
     * @param value
     */
    private String getMetaContent(String src, String nameTag, String value) {
        //测试样例 <meta itemprop="description" content = "这是内容"/>/>
        String regEx = "<meta[^<>]*?\\s" + nameTag + "\\s*=\\s*\\\"([\\s\\S]*?)\\\"" +
                "(\\s.*?)?\\s*content\\s*=\\s*\\\"([\\s\\S]*?)\\\"?([\\s\\S]*?)?>";
        // The outer pattern only finds meta tags where the nameTag attribute comes before content.
        // This pattern then takes the first nameTag value in the tag, and regExItem takes the
        // first content value in either quote style. The first non-empty content whose key equals
        // value exactly (case-sensitive) is returned trimmed. For example, <meta
        // property="og:title" content=" Hi "> with property and og:title gives "Hi".
        String attReg = nameTag + "\\s*=\\s*\\\"?(.*?)\\\"";
        String regExItem = "content\\s*=\\s*['\"]([\\s\\S]*?)['\"]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(src);
        String key;
        String content;
        while (m.find()) {
            String att = m.group(0);
            Pattern attPattern = Pattern.compile(attReg);
            Matcher attm = attPattern.matcher(att);
            if (attm.find()) {
                key = attm.group(1);
                Pattern contentPattern = Pattern.compile(regExItem);
                Matcher contentm = contentPattern.matcher(att);
                if (contentm.find()) {
                    content = contentm.group(1);
                    if (content != null && !content.isEmpty() && value.equals(key)) {
                        return content.trim();
                    }
                }
            }
        }

        return "";
    }

    /**
     * 已知的字段里获取它的value
     *
     * @param src
     * @param key
     */
    private static String getMetaValue(String src, String key) {
        // Only the first occurrence of key= followed by a double-quoted value is checked, anywhere
        // in the text. If that value is empty, "" is returned without looking further. For
        // example, msg_title = "Hello" gives Hello.
        String regEx = key + "\\s*=\\s*\"(.*?)\"";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(src);
        String content = "";
        if (m.find()) {
            content = m.group(1);
            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        }

        return "";
    }

    /**
     * 清理html
     */
    public String cleanHtml(String html) {
        // Scripts are removed first. Then each run of two or more whitespace characters, and each
        // lone CR or LF, becomes one space, so "a\r\n  b" becomes "a b". This lets the later
        // single-line patterns match tags that spanned several lines.
        String noScript = removeScripts(html);
        Pattern pattern = Pattern.compile("\\s{2,}|\\r|\\n");
        Matcher matcher = pattern.matcher(noScript);
        noScript = matcher.replaceAll(" ");
        return noScript;
    }

    /**
     * 把危险的标签去掉
     */
    private String removeScripts(String html) {
        // Each block from "<script" to the next lowercase "</script>" is replaced by a space. The
        // match is case-sensitive, so an upper-case SCRIPT tag is left in place.
        String regEx = "\\<script\\b[^<]*(?:(?!<\\/script>)<[^<]*)*<\\/script>";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(html);
        html = matcher.replaceAll(" ");
        return html;
    }

    /**
     * Written from the thread-pool task in shareToWeChat each time a WeChat share is built.
     */
    ShareBuilder pendingShare = null;

    /**
     * With an existing shareMessage, fields are overwritten only when the page yields non-empty
     * values; otherwise a new WEB message is built. An mPubId of -1 means no pub id is set.
     * shareType 0 goes to in-app targets, 5 to shareWebPage, 6 and 7 to WeChat, and 8 to notes.
     * Any other value shares nothing but is still reported.
     */
    public void shareFromMenu(SelectActivity activity, ShareMessage shareMessage, long mPubId, String defaultTitle
            , Handler mHandler, String htmlPage, String html, String url, int shareType) {
        ShareContentUtil util = ShareContentUtil.getInstance();
        // Each extractor cleans the HTML again, so this first pass only matters for the raw-HTML
        // key lookups they do first.
        html = util.cleanHtml(html);

        LogUtil.i(TAG_LOG, "Share::menuShare->url:" + url);
        if (shareMessage != null) {
            LogUtil.i(TAG_LOG, "Share::menuShare->shareMessage != null");
            if (mPubId != -1L) {
                shareMessage.setPubId(String.valueOf(mPubId));
            }
            if (url != null && url.length() > 0) {
                shareMessage.setContentUrl(url);
            }

            String title = util.getTitle(html);
            if (title != null && title.length() > 0) {
                shareMessage.setTitle(title);
            } else if (shareMessage.getTitle() == null || shareMessage.getTitle().length() == 0) {
                shareMessage.setTitle(defaultTitle);
            }

            String digest = util.getDescription(html);
            if (digest != null && digest.length() != 0) {
                shareMessage.setDigest(digest);
            }

            String icon = util.getImageUrl(html);
            // Entities in the URL are unescaped before it is checked, so "&amp;" in a query
            // becomes "&".
            icon = StringUtil.unescapeXmlWithNewlines(icon);
            if (icon != null && icon.length() != 0) {
                // A prefix of "http" covers both http and https, so only relative and
                // protocol-relative URLs are rewritten.
                if (!icon.startsWith("http")) {
                    if (icon.startsWith("//")) {
                        icon = "http:" + icon;
                    } else {
                        assert url != null;
                        String regexString = "[a-zA-z]+://[^\\s]*?\\/";
                        Pattern pattern = Pattern.compile(regexString);
                        //最后面不是/的加个/
                        Matcher matcher = pattern.matcher(url.endsWith("/") ? url : url + "/");
                        if (matcher.find()) {
                            String g = matcher.group(0);
                            String path = url.split("[?#]")[0];
                            String dir = path.substring(0, path.lastIndexOf('/') + 1);
                            icon = (icon.startsWith("/") || dir.length() < g.length() ? g : dir) + icon;
                        }
                    }
                }
                shareMessage.setThumbUrl(icon);
            }
            // Type 7 gives scene 2 in shareToWeChat, and type 6 gives scene 1.
            switch (shareType) {
                case 0:
                    ShareLogic.getInstance().shareToTargets(activity, shareMessage, mHandler, null, false);
                    break;
                case 5:
                    ShareToOtherPlatformUtil.shareWebPage(activity, shareMessage.title, shareMessage.thumbUrl, url);
                    break;
                case 6:
                case 7:
                    shareToWeChat(ApplicationInfoUtil.getMetaDataString(activity, "baidu_hi_wx_appId", "")
                            , shareType, shareMessage);
                    break;
                case 8:
                    NotesLogic.getInstance().collectLink(activity, shareMessage.getTitle(),
                            shareMessage.getDigest(), shareMessage.contentUrl, shareMessage.thumbUrl);
                    break;
                default:
            }
        } else {
            LogUtil.i(TAG_LOG, "Share::menuShare->mController != null");
            ShareMessage mShareMessage = new ShareMessage();
            mShareMessage.setSource("android");
            // Title fallback runs from the extracted title to htmlPage to defaultTitle.
            String title = util.getTitle(html);
            if (title == null || title.length() == 0) {
                title = htmlPage;
            }
            if (title == null || title.length() == 0) {
                title = defaultTitle;
            }
            mShareMessage.setTitle(title);

            String digest = util.getDescription(html);
            // Unlike the branch above, the digest is set even when it is empty.
            mShareMessage.setDigest(digest);

            String icon = util.getImageUrl(html);
            icon = StringUtil.unescapeXmlWithNewlines(icon);
            if (icon != null && icon.length() != 0) {
                if (!icon.startsWith("http")) {
                    if (icon.startsWith("//")) {
                        icon = "http:" + icon;
                    } else {
                        // In this branch a relative icon is always joined to the host root,
                        // without the page's directory.
                        String regexString = "[a-zA-z]+://[^\\s]*?\\/";
                        Pattern pattern = Pattern.compile(regexString);
                        //最后面不是/的加个/
                        Matcher matcher = pattern.matcher(url.endsWith("/") ? url : url + "/");
                        if (matcher.find()) {
                            String g = matcher.group(0);
                            icon = g + icon;
                        }
                    }
                }
                mShareMessage.setThumbUrl(icon);
            }
            // The content URL is set unconditionally here, even when url is null or empty.
            mShareMessage.setContentUrl(url);
            mShareMessage.setContentType(ContentType.WEB);
            if (mPubId != -1L) {
                mShareMessage.setPubId(String.valueOf(mPubId));
            }
            switch (shareType) {
                case 0:
                    ShareLogic.getInstance().shareToTargets(activity, mShareMessage, mHandler, null, false);
                    break;
                case 5:
                    ShareToOtherPlatformUtil.shareWebPage(activity, mShareMessage.title, mShareMessage.thumbUrl, url);
                    break;
                case 6:
                case 7:
                    shareToWeChat(ApplicationInfoUtil.getMetaDataString(activity, "baidu_hi_wx_appId", "")
                            , shareType, mShareMessage);
                    break;
                case 8:
                    NotesLogic.getInstance().collectLink(activity, mShareMessage.getTitle(),
                            mShareMessage.getDigest(), mShareMessage.getContentUrl(), mShareMessage.getThumbUrl());
                    break;
                default:
            }
        }

        // The report type maps 0 to 1, 5 to 2, 6 to 3 and 7 to 4. Type 8 and unknown values keep
        // the default 1.
        int type = 1;
        switch (shareType) {
            case 0:
                type = 1;
                break;
            case 5:
                type = 2;
                break;
            case 6:
                type = 3;
                break;
            case 7:
                type = 4;
                break;
            default:
                break;
        }
        BusinessReport.reportShareTo(type, url);
    }

    /**
     * Runs on the thread pool because the thumbnail is downloaded before the share is built. If
     * thumbUrl is empty, there is no network, or any error occurs, the share still goes ahead
     * without an image.
     */
    private void shareToWeChat(final String wechatAppId, final int shareType, final ShareMessage shareMessage) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                //获取图片
                Bitmap imageData = null;
                if (!TextUtils.isEmpty(shareMessage.thumbUrl) && NetworkUtil.isConnected()) {
                    try {
                        final String imageDir = Constant.IMAGE_CACHE_DIR;
                        // A timestamp filename gives each download its own cache file.
                        final String fileName = Long.toString(System.currentTimeMillis());
                        HttpClientManager.getInstance().download(shareMessage.thumbUrl, imageDir, fileName,
                                null, null);
                        File file = new File(imageDir, fileName);
                        if (file.exists()) {
                            imageData = BitmapFactory.decodeFile(imageDir + fileName);
                        }
                    } catch (Throwable e) {
                        LogUtil.e(TAG_LOG, "shareToWX get image error", e);
                        imageData = null;
                    }
                    if (imageData != null)
                        if (imageData.getWidth() > 150 || imageData.getHeight() > 150) {
                            imageData = Bitmap.createScaledBitmap(imageData, 150, 150, true);
                        }
                    LogUtil.d(TAG_LOG, "shareToWX imageData url=" + shareMessage.thumbUrl + ", exist=" + (imageData != null));
                }
                //是否是朋友圈，还是会话
                int scene = shareType == 7 ? 2 : 1;
                
                // The field holds the latest builder. Each onFinish releases the builder its own
                // callback was set on.
                final ShareBuilder[] share = new ShareBuilder[1];
                share[0] = SocialShareFactory.createWXShare(scene, wechatAppId)
                        .shareWebpage(shareMessage.getContentUrl(), shareMessage.getTitle(), shareMessage.getDigest(), imageData)
                        .setCallback(new ShareCallback() {
                            @Override
                            public void onSuccess(@Nullable Object o) {
                                CommonUtils.showToast(R.string.lucky_money_like_share_success);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                LogUtil.w(TAG_LOG, "WXShare error:" + code + ", msg=" + msg);
                                // A failure with code -1 is only logged, while every other failure
                                // code also shows a toast.
                                if (code != -1) {
                                    CommonUtils.showToast(R.string.lucky_money_like_share_failed);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Destroys the builder this callback belongs to.
                                if (share[0] != null)
                                    share[0].onDestroy();
                            }
                        });
                // Set after setCallback returns; onFinish reads share[0], not this field, so a
                // later share cannot change which builder is destroyed.
                pendingShare = share[0];
            }
        });
    }


    /**
     * A null URL gives "" at once.
     */
    public String fetchHtml(String urlStr){
        if(urlStr == null){
            return "";
        }
        final String[] html = {""};
        List<HttpHeader> headers = new ArrayList<>();
        // The User-Agent includes the device's Android release and model, in the form of a mobile
        // browser string.
        String agent = "Mozilla/5.0 (Linux; U; Android " + android.os.Build.VERSION.RELEASE
                + " en-us; " + android.os.Build.MODEL + " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        HttpHeader header = new HttpHeader("User-Agent", agent);
        headers.add(header);
        // 用final数组把回调中拿到的网页内容传出来
        HttpClientManager.getInstance().getSync(urlStr, (Map<String, String>) null,
                headers.toArray(new HttpHeader[0]), new HttpRequestCallback() {
                    @Override
                    public void requestAsync(int statusCode, HttpHeader[] header, String error) {
                        LogUtil.e(TAG_LOG, "ParseHtml::getHtml:ResponseCodeError->" + statusCode);
                    }

                    @Override
                    public void requestSync(int statusCode, HttpHeader[] header, String html2) {
                        LogUtil.d(TAG_LOG, "ParseHtml::getHtml:getHtmlSuccess");
                        html[0] = html2;
                    }

                    @Override
                    public void setUserAgent(String userAgent) {

                    }

                    @Override
                    public void setProxy(Proxy p) {

                    }
                });
        // Returns what requestSync stored before getSync returned; if only requestAsync ran, the
        // result stays "".
        return html[0];
    }
}
