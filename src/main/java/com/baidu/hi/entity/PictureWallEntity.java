/*
 * Holds one picture-wall item as parsed from JSON and turns its packed message XML into display
 * text, file details and a MessageChat or ChatInformation for the chat screens. Most numeric
 * fields are kept as strings and parsed on read, and unparsable values become 0. otherInfo is the
 * source for nearly every derived value: getMsgXml decodes it once, and getTextUrlMsg,
 * getVideoEntity, getBosFile, getShareMessage and toMessageChat each parse that XML lazily and
 * cache the result in a field. prepare() runs the costly steps ahead of time off the UI thread.
 * Parcel write and read order must stay in step, and the cached parse results are not parcelled,
 * so they are rebuilt after unparcelling.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Xml;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.msgsearch.UrlSpan;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ValueCallback;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 相册墙数据实体
 */

public class PictureWallEntity extends BaseEntity implements Parcelable, Comparable<PictureWallEntity> {

    private static final String TAG = "PictureWallEntity";

    @JSONField(name = "pic_id")
    private String picId;

    @JSONField(name = "file_type")
    private String fileType;

    @JSONField(name = "from_user")
    private String fromUser;

    @JSONField(name = "to_chat_id")
    private String chatId;

    @JSONField(name = "s_basemsgid")
    private String sBaseMsgId;

    @JSONField(name = "s_msgid2")
    private String sMsgId2;

    @JSONField(name = "to_chat_type")
    private String chatType;

    /**
     * May hold several segments joined by "/"; getFid exposes only the last one, while equals and
     * includeMultiImage read this raw value.
     */
    @JSONField(name = "f_id")
    private String fid;

    @JSONField(name = "file_exten")
    private String fileExten;

    @JSONField(name = "from_type")
    private String fromType;

    /** 上传时间 */
    @JSONField(name = "upload_time")
    private String uploadTime;

    /** 消息XML，不以"<"开头时为base64编码 */
    @JSONField(name = "other_info")
    private String otherInfo;

    /**
     * Lazily built by getLabel, and also carried through the parcel, so an unparcelled copy keeps
     * the label it already had.
     */
    @JSONField(serialize = false)
    private String label;

    /**
     * Cache of the decoded otherInfo; it is parcelled too, so a copy does not need to decode
     * again.
     */
    @JSONField(serialize = false)
    private String msgXml;

    @JSONField(serialize = false)
    private String fileName;

    /* 编辑状态：是否选中 */
    @JSONField(serialize = false)
    private boolean checked;

    @JSONField(serialize = false)
    private VideoEntity videoEntity;

    @JSONField(serialize = false)
    private MessageChat messageChat;

    /**
     * Only written and read by the parcel code; getCutCount does not read this field.
     */
    @JSONField(serialize = false)
    private int cutCount;

    /** 文本消息 解析 匹配到得链接 */
    private List<String> urlList;

    /** 文本消息 解析 匹配到得链接 对应的下标 */
    private List<Integer> urlIndexList;

    /**
     * Cache of the text built by getTextUrlMsg; while it holds only blank text, the next call
     * parses the XML again.
     */
    private SpannableStringBuilder textUrlMsg;

    /** 过期标志 */
    @JSONField(serialize = false)
    private boolean isExpired;

    /** 占位标志 */
    @JSONField(serialize = false)
    private boolean isPlaceholder;

    /** 记录Bos图片的状态信息 */
    @JSONField(serialize = false)
    private FShareFile bosFile;

    /** 判断文件是否下载Result **/
    @JSONField(serialize = false)
    public ValueCallback<Boolean> downloadCallback;

    /** 图片对应的分享消息 */
    private ShareMessage shareMessage;

    /**
     * Sets the same defaults as the parcel constructor; if one changes, the other must change with
     * it.
     */
    public PictureWallEntity() {
        checked = false;
        cutCount = -1;
        textUrlMsg = new SpannableStringBuilder();
        urlList = new ArrayList<String>();
        urlIndexList = new ArrayList<Integer>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other mixes up every later value. The cached parse results
     * are not read here and are rebuilt on demand.
     */
    protected PictureWallEntity(Parcel in) {
        checked = false;
        cutCount = -1;
        textUrlMsg = new SpannableStringBuilder();
        urlList = new ArrayList<String>();
        urlIndexList = new ArrayList<Integer>();

        picId = in.readString();
        fileType = in.readString();
        fromUser = in.readString();
        chatId = in.readString();
        sBaseMsgId = in.readString();
        sMsgId2 = in.readString();
        chatType = in.readString();
        fid = in.readString();
        fileExten = in.readString();
        fromType = in.readString();
        uploadTime = in.readString();
        otherInfo = in.readString();
        label = in.readString();
        msgXml = in.readString();
        checked = in.readByte() != 0;
        fileName = in.readString();
        cutCount = in.readInt();
    }

    public static final Creator<PictureWallEntity> CREATOR = new Creator<PictureWallEntity>() {
        @Override
        public PictureWallEntity createFromParcel(Parcel in) {
            return new PictureWallEntity(in);
        }

        @Override
        public PictureWallEntity[] newArray(int size) {
            return new PictureWallEntity[size];
        }
    };

    /**
     * Formats the upload time with the pattern from picture_wall_month_day. If the result is the
     * same as today's date formatted the same way, the picture_wall_month string is used instead.
     * The result is cached in label, and an empty label is worked out again on the next call.
     */
    @NonNull
    public String getLabel() {
        if (TextUtils.isEmpty(label)) {
            final String formatPattern = HiApplication.context.getString(R.string.picture_wall_month_day);
            final SimpleDateFormat format = new SimpleDateFormat(formatPattern, Locale.getDefault());
            String tempStr = format.format(new Date(getUploadTime()));
            if (tempStr.equals(format.format(new Date()))) {
                label = HiApplication.context.getString(R.string.picture_wall_month);
            } else {
                label = tempStr;
            }
        }
        return label;
    }

    /**
     * 获取JSON所用的年月样式
     * @return
     */
    @NonNull
    public String getMonth4Json() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        return format.format(new Date(getUploadTime()));
    }

    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Like the other numeric getters below, this parses the stored string on every call and
     * returns 0 for null or non-numeric text.
     */
    public long getFromUser() {
        return parseLong(fromUser);
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public long getChatId() {
        return parseLong(chatId);
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getsBaseMsgId() {
        return parseLong(sBaseMsgId);
    }

    public void setsBaseMsgId(String sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public long getsMsgId2() {
        return parseLong(sMsgId2);
    }

    public void setsMsgId2(String sMsgId2) {
        this.sMsgId2 = sMsgId2;
    }

    public int getChatType() {
        return parseInt(chatType);
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }


    /**
     * Derived from the last fid segment, so items that share that segment get the same value; an
     * empty fid gives the hash of "", which is 0.
     */
    public int getCutCount() {
        return getFid().hashCode();
    }

    /**
     * 判断当前图片是否为链接卡片类型的分享消息
     * @return
     */
    public boolean isLinksCard() {
        // A plain substring test on the decoded XML, so an empty XML gives false.
        return getMsgXml().contains("<sharemsg");
    }

    /**
     * A null parse result is not cached, so each call parses again until one succeeds.
     */
    public ShareMessage getShareMessage() {
        if (shareMessage == null) {
            shareMessage = ShareMessage.parseShareMsg(getMsgXml());
        }
        return shareMessage;
    }

    /**
     * 获取链接图片对应的链接字符串
     * @param context
     * @return
     */
    public SpannableStringBuilder getTextUrlMsg(Context context) {
        if (StringUtil.hasNonBlankText(textUrlMsg.toString())) {
            return textUrlMsg;
        }
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader sr = new StringReader(getMsgXml());
        try {
            parser.setInput(sr);
            int event = parser.getEventType();
            String tag = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if ("reply".equals(tag)) {
                            // A missing or non-numeric t makes parseInt throw
                            // NumberFormatException. The catch below ends the whole parse, and the
                            // text built so far is kept.
                            int t = Integer.parseInt(parser.getAttributeValue(null, "t"));
                            switch (t) {
                                case 1:
                                    String n = StringUtil.unescapeXmlWithNewlines(parser.getAttributeValue(null, "n"));
                                    //再次处理，去除多余可能存在的xml标签
                                    if(n.contains("<")){
                                        n = n.substring(0,n.indexOf("<"));
                                    }
                                    textUrlMsg.append("[回复 ").append(n).append("]").append("\n");
                                    break;
                                case 2:
                                    textUrlMsg.append("[引用]").append("\n");
                                    break;
                            }
                        }

                        if ("text".equals(tag)) {
                            String q = parser.getAttributeValue(null, "c");
                            if (StringUtil.hasNonBlankText(q)) {
                                textUrlMsg.append(q).append(" ");
                            }
                        }

                        if ("face".equals(tag)) {
                            final String id = parser.getAttributeValue(null, "id");
                            if (StringUtil.hasNonBlankText(id)) {
                                // emojiIds and emojiNames are parallel arrays: the index of the id
                                // in one selects the name in the other, and ReplyTextFormatter
                                // turns that name into the shown sequence.
                                final int index = Arrays.asList(EmojiTable.emojiIds).indexOf(id);
                                if (index != -1) {
                                    final String emojiName = EmojiTable.emojiNames[index];
                                    final CharSequence emojiStr = ReplyTextFormatter.getInstance().format(emojiName);
                                    textUrlMsg.append(emojiStr).append(" ");
                                } else {
                                    //特殊未提取表情的显示 [face101]
                                    textUrlMsg.append("[").append(parser.getAttributeValue(null, "n")).append("]").append(" ");
                                }
                            }
                        }

                        if ("cface".equals(tag)) {
                            textUrlMsg.append("[表情]").append(" ");
                        }

                        if ("img".equals(tag)) {
                            textUrlMsg.append("[图片]").append(" ");
                        }

                        if ("url".equals(tag)) {
                            // The offset is taken before appending. For example, if the builder
                            // holds "hi " (length 3) and ref is "abcd", then 3 is recorded, the
                            // builder becomes "hi abcd\t" and the span covers offsets 3 to 8, tab
                            // included.
                            int start = textUrlMsg.length();
                            String url = parser.getAttributeValue(null, "ref");
                            if (StringUtil.hasNonBlankText(url)) {
                                urlList.add(url);
                                // 链接后追加一个tab
                                textUrlMsg.append(url).append("\t");
                                urlIndexList.add(start);
                                UrlSpan span = new UrlSpan(context, url);
                                textUrlMsg.setSpan(span, start, textUrlMsg.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Advancing only at the end of the loop means every event, START_DOCUMENT
                // included, goes through the switch once.
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            LogUtil.e(TAG, "", e);
        } finally {
            // Runs on both the normal and the exception path, so the reader is closed either way.
            IoUtils.closeQuietly(sr);
        }
        return textUrlMsg;
    }

    /**
     * 文本消息 解析 匹配到得链接
     * @return
     */
    public List<String> getUrlList() {
        return urlList;
    }

    /**
     * 文本消息 解析 匹配到得链接 对应的下标
     * @return
     */
    public List<Integer> getUrlIndexList() {
        return urlIndexList;
    }

    /**
     * True if the flag was set. Otherwise, only an item that is shown by file and lies in chat
     * type 6 or 2 skips the age check. Every other item expires once server time minus upload time
     * (both in ms) is greater than ChatMessageAdapter.picDueInterval. An unparsable upload time
     * reads as 0, so such an item counts as very old.
     */
    public boolean isExpired() {
        if (isExpired
            || ((!showByFile() || (getChatType() != 6 && getChatType() != 2))
                && (ServerTimeLogic.getInstance().getServerTime() - getUploadTime()
                > ChatMessageAdapter.picDueInterval))) {
            return true;
        }
        return false;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    /**
     * Returns the last "/" segment, for example "dir/abc" gives "abc". String.split drops trailing
     * empty strings, so a fid made only of slashes such as "/" splits to nothing and is returned
     * as it is. A null or empty fid gives "".
     */
    public String getFid() {
        if (!TextUtils.isEmpty(fid)) {
            String[] tempArray = fid.split("/");
            if (tempArray.length == 0) {
                return fid;
            } else if (tempArray.length == 1) {
                return tempArray[0];
            } else {
                String lastOne = tempArray[tempArray.length - 1];
                if (TextUtils.isEmpty(lastOne)) {
                    return tempArray[tempArray.length - 2];
                } else {
                    return lastOne;
                }
            }
        } else {
            return "";
        }
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFileExten() {
        return fileExten;
    }

    public void setFileExten(String fileExten) {
        this.fileExten = fileExten;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    /**
     * Appends three zeros to turn seconds into milliseconds, for example "1500000000" becomes
     * 1500000000000L. A null value becomes "null000", which does not parse, and an empty value
     * becomes "000"; both give 0.
     */
    public long getUploadTime() {
        return parseLong(uploadTime + "000");
    }

    /**
     * Returns the raw seconds string, without the conversion getUploadTime applies.
     */
    public String copyUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    /**
     * Caches the first non-empty result. A video takes its thumbnail's thumbMd5 plus ".jpg", or ""
     * when that is missing, and "" is worked out again on every call. Any other type joins the
     * last fid segment and the extension, for example fid "x/abc" with extension "png" gives
     * "abc.png", and a null extension gives "abc.null".
     */
    public String getFileName() {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        if (isVideo()) {
            VideoEntity entity = getVideoEntity();
            if (entity != null && entity.thumbMd5 != null) {
                fileName = entity.thumbMd5 + ".jpg";
            } else {
                fileName = "";
            }
        } else {
            fileName = getFid() + "." + getFileExten();
        }
        return fileName;
    }

    @Nullable
    public VideoEntity getVideoEntity() {
        if (videoEntity == null) {
            videoEntity = VideoEntity.parseFromXml(getMsgXml());
        }
        return videoEntity;
    }

    /**
     * A null otherInfo gives "" without caching anything. Text starting with "<" is taken as XML
     * as it is. Anything else has its newlines removed, is Base64-decoded, and is turned into a
     * String with the platform's default charset.
     */
    @NonNull
    public String getMsgXml() {
        if (otherInfo == null) {
            return "";
        }
        if (TextUtils.isEmpty(msgXml)) {
            if (otherInfo.startsWith("<")) {
                msgXml = otherInfo;
            } else {
                msgXml = new String(Base64Util.decode(otherInfo.replace("\n", "")));
            }
        }
        return msgXml;
    }

    /**
     * Runs the lazy getters in an order where the XML is decoded first, since the other three read
     * it. getBosFile also checks the file system. After this runs, later calls on the UI thread
     * return cached values.
     */
    @WorkerThread
    public void prepare() {
        getMsgXml();
        getBosFile();
        getFileName();
        getVideoEntity();
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both give
     * 0 here.
     */
    private int parseInt(String in) {
        int result = 0;
        try {
            result = Integer.parseInt(in);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    private long parseLong(String in) {
        long result = 0;
        try {
            result = Long.parseLong(in);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Orders items by base message id, ascending. Unparsable ids count as 0 and so sort first. The
     * explicit comparison avoids the overflow that subtracting two longs could cause.
     */
    @Override
    public int compareTo(@NonNull final PictureWallEntity another) {
        final long baseMsgId = getsBaseMsgId();
        final long anotherBaseMsgId = another.getsBaseMsgId();
        return baseMsgId == anotherBaseMsgId ? 0 : (baseMsgId < anotherBaseMsgId ? -1 : 1);
    }

    /***
     * 是否是视频(包括文件聊天中的视频)
     * @return
     */
    public boolean isVideo() {
        return "4".equals(getFileType());
    }

    /**
     * 是否是图片
     * @return
     */
    public boolean isImage() {
        return "2".equals(getFileType());
    }

    /**
     * 是否来源于FShare
     * @return
     */
    public boolean isFromBos() {
        return "2".equals(getFromType());
    }

    /**
     * 是否是文件聊天中的视频
     * @return
     */
    public boolean isVideoFile() {
        // A video whose XML has no "<video" element.
        return isVideo() && !isChatVideo();
    }

    /**
     * 是否是聊天中的视频
     * @return
     */
    private boolean isChatVideo() {
        return getMsgXml().contains("<video");
    }

    /**
     * Only items where fromType is "2" can return true: images always do, and videos do when
     * getFileName is empty, meaning the parsed video has no thumbMd5.
     */
    public boolean showByFile() {
        if (isFromBos()) {
            if (isVideo()) {
                return TextUtils.isEmpty(getFileName());
            } else if (isImage()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the BOS file on demand and gives "" when the XML has none.
     */
    @NonNull
    public String getRealFileName(){
        if(bosFile == null){
            bosFile = getBosFile();
        }
        return bosFile == null ? "" : bosFile.fileName;
    }

    /**
     * Parses once and fills in the chat target, the uploader and a local path under the download
     * directory. If a file already exists at that path, status is set to FINISHED. A null parse
     * result is not cached, so later calls try again.
     */
    public FShareFile getBosFile() {
        if (bosFile == null) {
            bosFile = FShareFile.parseFromXml(getMsgXml());
            if (bosFile != null) {
                bosFile.targetType = getChatType();
                bosFile.targetId = getChatId();
                bosFile.uploaderUid = getFromUser();
                bosFile.filePath = resolveDownloadPath(bosFile.fileName);
                File imageFile  = new File(bosFile.filePath);
                if (imageFile.exists()) {
                    bosFile.status = FILE_STATUS.FINISHED;
                }
            }
        }
        return bosFile;
    }

    /**
     * Joins the name onto the download directory. If the canonical result lies under the canonical
     * directory, the joined path is returned; otherwise, for example with "../a.jpg", only the
     * last name component is appended, giving "a.jpg". If canonicalizing throws, that
     * last-component form is used too. A null name skips the check.
     */
    private static String resolveDownloadPath(String name) {
        final String path = Constant.FILE_DOWNLOAD_PATH + name;
        if (name == null) {
            return path;
        }
        try {
            final String basePath = new File(Constant.FILE_DOWNLOAD_PATH).getCanonicalPath();
            final String targetPath = new File(path).getCanonicalPath();
            if (targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return path;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "", e);
        }
        return Constant.FILE_DOWNLOAD_PATH + new File(name).getName();
    }

    /**
     * 由Photo中的消息创建实体
     * @param photo
     * @return
     */
    public static PictureWallEntity create(@NonNull Photo photo) {
        PictureWallEntity wallEntity = new PictureWallEntity();
        wallEntity.fileName = photo.messageChat.getDisplayFileName();
        wallEntity.setFid("");
        wallEntity.setsBaseMsgId(String.valueOf(photo.messageChat.getMsgKeyOne()));
        wallEntity.setsMsgId2(String.valueOf(photo.messageChat.getsMsgId2()));
        long fromUser = 0;
        switch (photo.messageChat.getMsgType()) {
            case 2:
            case 6:
                fromUser = photo.messageChat.getGroupId();
                break;
            default:
                fromUser = photo.messageChat.getOppositeUid();
        }
        wallEntity.setFromUser(String.valueOf(fromUser));
        wallEntity.setChatType(String.valueOf(photo.messageChat.getMsgType()));
        wallEntity.setUploadTime(String.valueOf(Long.parseLong(photo.messageChat.getMsgSequence()) / 1000));

        // The message's display name, local path, sequence, width and height go into a
        // ChatInformation, and c2cToS then turns that into the otherInfo string that getMsgXml
        // will later read.
        ChatInformation chatInformation = new ChatInformation();
        chatInformation.setThumbnailUrl(photo.messageChat.getDisplayFileName());
        chatInformation.setSharedTitle(photo.messageChat.getLocalPath());
        chatInformation.setServerTime(photo.messageChat.getSequence());
        chatInformation.setDownloadState(photo.messageChat.getImageWidth());
        chatInformation.setPlayState(photo.messageChat.getImageHeight());
        MsgRequestCommand2 req2 = new MsgRequestCommand2(null, null);
        wallEntity.setOtherInfo(req2.c2cToS(chatInformation));
        return wallEntity;
    }

    /**
     * Builds the result once and caches it. Parsed parts that are not image, BOS, FShare, video or
     * share-info are dropped. If one part is left it is used; if several are left, the first image
     * whose path contains getFid() is used. An empty fid matches the first image, and non-image
     * parts are never picked in that case. If nothing matches, null is returned and nothing is
     * cached.
     */
    @Nullable
    public MessageChat toMessageChat() {
        if (this.messageChat != null) {
            return this.messageChat;
        }
        List<Map<String, Object>> parsedList = MessageUtil.parseMessageXml(HiApplication.context, getMsgXml());
        if (parsedList == null || parsedList.isEmpty()) {
            return null;
        }
        Iterator<Map<String, Object>> iterator = parsedList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> message = iterator.next();
            if (!message.containsKey("MSG_IMG")
                && !message.containsKey("MSG_BOS")
                && !message.containsKey("MSG_FSHARE")
                && !message.containsKey("MSG_VIDEO")
                && !message.containsKey("INFO_SHARE")) {
                iterator.remove();
            }
        }
        if (parsedList.isEmpty()) {
            LogUtil.w(TAG, "toMessageChat: not image message!" + getMsgXml());
            return null;
        }
        Map<String, Object> targetMessage = null;
        if (parsedList.size() == 1) {
            targetMessage = parsedList.get(0);
        } else {
            for (Map<String, Object> message : parsedList) {
                final String imgPath = (String) message.get("MSG_IMG");
                if (message.containsKey("MSG_IMG") && imgPath != null && imgPath.contains(getFid())) {
                    targetMessage = message;
                    break;
                }
            }
        }
        if (targetMessage == null) {
            LogUtil.w(TAG, "toMessageChat: find msg index error! " + getFid() + ", msg=" + getMsgXml());
            return null;
        }
        MessageChat messageChat = new MessageChat();
        // The direction comes from comparing the sender with the current account id, and the
        // content type chosen in each branch below depends on it.
        final boolean isInOut = getFromUser() == AccountUtil.getInstance().getImid();
        messageChat.setInOut(isInOut);

        if (targetMessage.containsKey("MSG_IMG")) {
            messageChat.setDisplayMsg(MessageChat.IMAGE_DISPLAY_MSG);
            if (isInOut) {
                messageChat.setContentType(3);
            } else {
                messageChat.setContentType(1);
            }
            messageChat.setExtraFlag(2);
            messageChat.setMediaPath((String) targetMessage.get("MSG_IMG"));
            if (targetMessage.containsKey("IMAGE_WIDTH") && targetMessage.containsKey("IMAGE_HEIGHT")) {
                try {
                    // Width and height are only set when both keys are present, and a bad number
                    // in either resets both to 0.
                    int imageWidth = Integer.valueOf((String) targetMessage.get("IMAGE_WIDTH"));
                    int imageHeight = Integer.valueOf((String) targetMessage.get("IMAGE_HEIGHT"));
                    messageChat.setImageWidth(imageWidth);
                    messageChat.setImageHeight(imageHeight);
                } catch (NumberFormatException e) {
                    messageChat.setImageWidth(0);
                    messageChat.setImageHeight(0);
                }
            }
            if (targetMessage.containsKey("MSG_OSIZE") && targetMessage.containsKey("MSG_OIMG")) {
                try {
                    messageChat.setSequence(Long.parseLong((String) targetMessage.get("MSG_OSIZE")));
                    messageChat.setLocalPath((String) targetMessage.get("MSG_OIMG"));
                } catch (NumberFormatException e) {
                    messageChat.setSequence(0L);
                    messageChat.setLocalPath(null);
                }
            }
        } else if (targetMessage.containsKey("MSG_BOS") || targetMessage.containsKey("MSG_FSHARE")) {
            if (isInOut) {
                messageChat.setContentType(38);
            } else {
                messageChat.setContentType(37);
            }
            messageChat.setShareFile(getBosFile());
        } else if (targetMessage.containsKey("MSG_VIDEO")) {
            messageChat.setDisplayMsg(MessageChat.VIDEO_DISPLAY_MSG);
            if (isInOut) {
                messageChat.setContentType(46);
            } else {
                messageChat.setContentType(44);
            }
            messageChat.setExtraFlag(11);
            VideoEntity entity = VideoEntity.parseFromXml(getMsgXml());
            messageChat.setRichContent(entity);
        } else if (targetMessage.containsKey("INFO_SHARE")) {
            if (messageChat.isInOut()) {
                messageChat.setContentType(28);
            } else {
                messageChat.setContentType(27);
            }
            ShareInfo shareInfo = ShareInfo.parseShareInfo((String) targetMessage.get("INFO_SHARE"));
            messageChat.setShareMessage(shareInfo);
            if (shareInfo !=null && shareInfo.getContentType() == ContentType.IMAGE) {
                messageChat.setExtraFlag(2);
            }
        }
        // The message type comes from the chat that is open now, not from this item's chatType
        // field. So the same item can give a different result depending on which chat is open when
        // this first runs.
        messageChat.setMsgType(MessageLogic.getInstance().getCurrentChatType());
        if (messageChat.getMsgType() == 6
            || messageChat.getMsgType() == 2) {
            messageChat.setGroupId(getChatId());
            messageChat.setOppositeUid(getFromUser());
        } else {
            if (isInOut) {
                messageChat.setOppositeUid(getChatId());
            } else {
                messageChat.setOppositeUid(getFromUser());
            }
        }
        messageChat.setBaseMessageId(getsBaseMsgId());
        messageChat.setMsgKeyOne(getsBaseMsgId());
        messageChat.setMsgId(getsMsgId2());
        messageChat.setSecondaryMsgId(getsMsgId2());
        messageChat.setCutCount(getCutCount());
        // The millisecond upload time is stored as the sequence, so an item built by create gives
        // back its sequence truncated to whole seconds.
        messageChat.setMsgSequence(String.valueOf(getUploadTime()));
        messageChat.setMsgBody(getMsgXml());

        this.messageChat = messageChat;
        return messageChat;
    }

    /**
     * 是否包含多图
     * @return
     */
    public boolean includeMultiImage() {
        if (fid == null) {
            return false;
        }
        if (fid.split("/").length > 1 || getMsgXml().split("<img").length > 2) {
            return true;
        }
        return false;
    }

    /**
     * 是否为图文消息
     * @return
     */
    public boolean isRichMsg() {
        return getMsgXml().contains("<img") && getMsgXml().contains("<text");
    }

    /**
     * Returns null whenever toMessageChat does. Otherwise the target is set to the current chat
     * target, and an empty msgId on an attached share file is filled with the information's key
     * string.
     */
    @Nullable
    public ChatInformation toChatInformation() {
        MessageChat temp = toMessageChat();
        if (temp != null) {
            ChatInformation chatInformation = MessageLogic.getInstance().convertToChatInformation(temp, false, false);
            chatInformation.to = MessageLogic.getInstance().getCurrentChatTarget();

            FShareFile shareFile = chatInformation.getFileShareFile();
            if (shareFile != null && TextUtils.isEmpty(shareFile.msgId)) {
                shareFile.msgId = chatInformation.getKeyString();
            }

            return chatInformation;
        } else {
            return null;
        }
    }

    /**
     * make a entity list to ChatInformation list
     * @return
     */
    @NonNull
    public static List<ChatInformation> makeList(List<PictureWallEntity> sources) {
        List<ChatInformation> chatInformationList = new ArrayList<ChatInformation>();
        for (PictureWallEntity entity : sources) {
            ChatInformation temp = entity.toChatInformation();
            if (temp != null) {
                chatInformationList.add(temp);
            }
        }
        return chatInformationList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the parcel constructor. The cached video, BOS, share and message objects,
     * the URL data, downloadCallback and the expired and placeholder flags are not written, so an
     * unparcelled copy starts with both flags false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(picId);
        dest.writeString(fileType);
        dest.writeString(fromUser);
        dest.writeString(chatId);
        dest.writeString(sBaseMsgId);
        dest.writeString(sMsgId2);
        dest.writeString(chatType);
        dest.writeString(fid);
        dest.writeString(fileExten);
        dest.writeString(fromType);
        dest.writeString(uploadTime);
        dest.writeString(otherInfo);
        dest.writeString(label);
        dest.writeString(msgXml);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(fileName);
        dest.writeInt(cutCount);
    }

    /**
     * Joins the two parsed ids with no separator, for example 12 and 34 give "1234".
     */
    public String getMsgKey() {
        return String.valueOf(getsBaseMsgId()) + getsMsgId2();
    }

    /**
     * Needs a non-null fid on this object. It compares the raw fid strings, not the last segments,
     * plus both parsed message ids.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PictureWallEntity && fid != null) {
            final PictureWallEntity entity = (PictureWallEntity) o;
            if (fid.equals(entity.fid) && entity.getsBaseMsgId() == getsBaseMsgId() && entity.getsMsgId2() == getsMsgId2()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    /**
     * Also sets the file type to "2", which isImage accepts, and sets fid to empty.
     */
    public void setPlaceholder(boolean placeholder) {
        isPlaceholder = placeholder;
        setFileType("2");
        setFid("");
    }
}
