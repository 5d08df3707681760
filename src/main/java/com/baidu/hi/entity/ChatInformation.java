/*
 * A chat message record that keeps the raw fields of one message (ids, keys, body, types, send
 * state) and builds typed and rendered views from them. Getters for typed payloads parse msgBody
 * on their first call for a matching displayMsgType and keep the result in a field, so later calls
 * return the cached object. getKeyString builds the row identity that equals and the translation
 * state lookup both use. parseRichContent picks the text to show, cuts it at quote and reply
 * markers, and formats each piece. For each piece, applyLinks adds a SpannableStringBuilder with
 * link spans to spanBuilders, which nextSpanBuilder reads back in order and which a later
 * phone-number callback can update. The block after getThumbnailUrl exposes the same data under
 * other names.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.bean.response.MsgReceiptAckNotifyResponse;
import com.baidu.hi.common.chat.click.TextUrlSpan;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.TranslateLogic;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.message.engine.BaseItem;
import com.baidu.hi.message.engine.FuncInfoItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.MsgEngineParser;
import com.baidu.hi.message.engine.TextItem;
import com.baidu.hi.message.engine.UrlItem;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.LinkPatterns;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.searchbox.plugin.api.InvokeCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息对应的实体类.（会话实体）
 */
public class ChatInformation implements Serializable {

    /**
     * 消息显示的时候的图标类型
     */
    public int displayImageType;
    /**
     * 头像
     */
    public String headUrl;
    private String account;

    /**
     * These four state codes start at 0 and are stored and returned exactly as set. No method here
     * reads them.
     */
    private int uploadState = 0;
    private int retryCount = 0;
    private int downloadState = 0;
    private int playState = 0;
    private String sharedTitle;

    private long serverTime;
    private int extraFlag;
    private int extraCode;

    // 预览消息
    private String previewText;
    private VideoEntity videoEntity;
    private ChatMessageEntity locationEntity;
    private BoothCard linkEntity;
    private LuckyMoneyOpenNotify luckyMoneyMsg;
    private FinishNotify luckyMoneyPacket;

    private MsgReceiptReadNotify receiptReadNotify;
    private FShareFile fileShareFile;

    // oatask消息
    private OATask oaTask;
    public AudioObject audioObject;
    private ShareMessage shareMessage;

    /**
     * Backs getSessionType and setSessionType, and is separate from the public sessionType field
     * below. It stays -1 until setSessionType or getMessageContent writes it, so the
     * isSessionTypeTwo and isSessionTypeThree checks are false at -1.
     */
    private long sessionTypeValue = -1;
    public GroupApp groupApp;

    /**
     * isChatKindTwo reads this public field, while getSessionType and isPlainDisplay read
     * sessionTypeValue.
     */
    public long sessionType;
    public long extraLongA;
    public long extraLongB;
    public String extraInfo;
    public String extraText;
    public String extraUrl;
    public String fromType;
    public int extraState;
    /**
     * Part of getKeyString and hashCode, so two rows that differ only in cutCount are different
     * items.
     */
    private int cutCount = 0;

    public int getCutCount() {
        return cutCount;
    }

    public void setCutCount(int cutCount) {
        this.cutCount = cutCount;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * 发送状态
     */
    public int sentStatus;
    /**
     * 消息的时间戳
     */
    public String time;
    /**
     * 消息id
     */
    public long msgId;
    /**
     * 消息体
     */
    public String msgBody;
    /**
     * 图片缩略图地址
     **/
    private String thumbnailUrl;
    /**
     * 是否已读
     */
    private int readOrNot;
    /**
     * 该条消息是否由我发出
     */
    public boolean msgInOut;
    /**
     * 与我聊天的对方id
     */
    public long oppositeUid;
    /**
     * 消息时间 字符串
     */
    public String msgCtime;
    /**
     * 群聊消息为2
     */
    public int msgType;
    private int systemMsgType;
    /**
     * 谁发的该消息，from
     */
    public long from;
    /**
     * 谁收到的该消息 ，to
     */
    public long to;
    /**
     * baseMsgId, msgKey and subId all feed getKeyString and hashCode. msgKeyOne is read by
     * getLookupKey alone.
     */
    public long baseMsgId;
    public long msgKey;
    public long msgKey2;
    public long msgKeyOne;
    public int subId;
    public int nextSubId;
    public int waitAck;
    /**
     * 该人的名字（即from的名字）
     */
    private String displayName;
    /**
     * 区分是谁发的消息
     */
    public long oppositeOwner;
    /**
     * 显示的消息(字符串格式)
     */
    public String displayMsg;
    /**
     * 显示的消息具体类型
     */
    public int displayMsgType;
    /**
     * 最近一条消息的时间
     */
    public String displayTime;
    /**
     * 聊天头像上显示的图标
     */
    private Bitmap displayImage;
    /**
     * 会话显示消息的内容
     */
    private String displayText;
    /**
     * 是否已置顶
     */
    private boolean top;
    /**
     * 是否已屏蔽
     */
    private boolean hidden;
    /**
     * 消息机器人里面的显示
     */
    public String atContent;
    public String sharedKey;
    /**
     * Set by applyLinks and used by ResultCallback to build its spans. Being transient, it is null
     * after deserialization until applyLinks runs again.
     */
    transient Context mContext;

    /**
     * 文件名
     */
    public String getFileName() {
        // Display types 27 to 29 get a name built from the cached share data when its content type
        // is IMAGE. The name is the md5, or "" when the md5 is null, followed by the content time,
        // or ".jpg" when that is null or empty. Example: md5 "ab12" with a null content time gives
        // "ab12.jpg". The method reads the shareMessage field directly and does not parse, so
        // before getShareMessage or isImageShare has filled it, it returns thumbnailUrl.
        String fileName;
        switch (getDisplayMsgType()) {
        case 27:
        case 28:
        case 29:
            if (shareMessage != null && ContentType.IMAGE.equals(shareMessage.getContentType())) {
                fileName = (shareMessage.getContentMd5() == null ? "" : shareMessage.getContentMd5()) + 
                    ((shareMessage.getContentTime() == null || shareMessage.getContentTime().length() == 0) ? ".jpg" : shareMessage.getContentTime());
                break;
            }
            // 不是图片分享时使用缩略图地址
        default:
            fileName = thumbnailUrl;
            break;
        }

        return fileName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * 消息id
     */
    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public boolean isMsgInOut() {
        return msgInOut;
    }

    public void setMsgInOut(boolean msgInOut) {
        this.msgInOut = msgInOut;
    }

    /**
     * 与我聊天的对方id
     */
    public long getOppositeUid() {
        return oppositeUid;
    }

    public void setOppositeUid(long oppositeUid) {
        this.oppositeUid = oppositeUid;
    }

    /**
     * 消息时间 字符串
     */
    public String getMsgCtime() {
        return msgCtime;
    }

    public void setMsgCtime(String msgCtime) {
        this.msgCtime = msgCtime;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getSystemMsgType() {
        return systemMsgType;
    }

    public void setSystemMsgType(int systemMsgType) {
        this.systemMsgType = systemMsgType;
    }

    /**
     * 该人的名字
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 该人的头像url
     */

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * 区分是谁发的消息
     */
    public long getOppositeOwner() {
        return oppositeOwner;
    }

    public void setOppositeOwner(long oppositeOwner) {
        this.oppositeOwner = oppositeOwner;
    }

    /**
     * 显示的消息(字符串格式)
     */

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    /**
     * 是否已置顶
     */
    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * 是否已屏蔽
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * 消息机器人里面的显示
     */
    public String getAtContent() {
        return atContent;
    }

    public void setAtContent(String atContent) {
        this.atContent = atContent;
    }

    /**
     * The given @ content as text, each mention shown as "@name" for this message's chat.
     */
    public CharSequence parseAtContent(String content, Context context) {
        return ChatPatterns.buildAtText(content, getMsgType(), getChatId(), context, false);
    }

    /**
     * 显示的消息具体类型
     */
    public int getDisplayMsgType() {
        return displayMsgType;
    }

    public void setDisplayMsgType(int displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    /**
     * 聊天头像上显示的图标
     */

    public int getDisplayImageType() {
        return displayImageType;
    }

    public void setDisplayImageType(int displayImageType) {
        this.displayImageType = displayImageType;
    }

    /**
     * 该消息的会话类型
     */
    public long getSessionType() {
        return sessionTypeValue;
    }

    /**
     * Writes sessionTypeValue, not the public sessionType field.
     */
    public void setSessionType(long sessionType) {
        sessionTypeValue = sessionType;
    }

    @Override
    public String toString() {
        // Lists ids, keys, body and display fields. Session type, payload objects and state codes
        // are left out.
        return "ChatInformation [msgId=" + msgId + ", msgBody=" + msgBody + ", thumbnailUrl=" + thumbnailUrl
                + ", readOrNot=" + readOrNot + ", msgInOut=" + msgInOut + ", oppositeUid=" + oppositeUid
                + ", msgCtime=" + msgCtime + ", msgType=" + msgType + ", systemMsgType=" + systemMsgType + ", from="
                + from + ", to=" + to + ", time=" + time + ", basemsgid=" + baseMsgId + ", msgid=" + msgKey
                + ", msgid2=" + msgKey2 + ", msgKeyOne=" + msgKeyOne + ", subid=" + subId + ", nextsubid=" + nextSubId
                + ", waitack=" + waitAck + ", displayName=" + displayName + ", headURL=" + headUrl + ", oppositeOwner="
                + oppositeOwner + ", displayMsg=" + displayMsg + ", displayMsgType=" + displayMsgType + ", displayTime="
                + displayTime + ", displayImage=" + displayImage + ", displayImageType=" + displayImageType
                + ", sentStatus=" + sentStatus + "]";
    }

    /**
     * 获取AudioObject对象，仅限声音消息调用
     */
    public AudioObject getAudioObject() {
        // Parses msgBody as XML on the first call for display types 7, 8 and 9. A null parse
        // result is not cached, so the next call parses again. Every other type returns null, even
        // if setAudioObject stored an object.
        if (isAudioMsg()) {
            if (audioObject == null) {
                audioObject = AudioObject.fromXml(msgBody);
            }
            return audioObject;
        }
        return null;
    }
    
    /*
     * 是不是音频消息
     */
    public boolean isAudioMsg(){
        return (displayMsgType == 7 ||
                displayMsgType == 9 ||
                displayMsgType == 8);
    }

    /*
     * 是不是图片
     */
    public boolean isImageMsg(){
    	// Uses the same three display types as isFileMsg.
    	return(displayMsgType == 15 ||
    			displayMsgType == 13 ||
    			displayMsgType == 14);
    }

    private boolean isOaTaskType() {
        return (displayMsgType == 33 
                 || displayMsgType == 34);
    }
    
    /**
     * 任务类消息
     */
    public boolean isTaskOrFile(){
    	return (displayMsgType == 33 
			 || displayMsgType == 34
			 || displayMsgType == 35);
    }

    public boolean isShareFileType() {
		return (displayMsgType == 37
		        || displayMsgType == 38);
	}

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public long getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(long msgKey) {
        this.msgKey = msgKey;
    }

    public long getMsgKey2() {
        return msgKey2;
    }

    public void setMsgKey2(long msgKey2) {
        this.msgKey2 = msgKey2;
    }

    public long getMsgKeyOne() {
        return msgKeyOne;
    }

    public void setMsgKeyOne(long msgKeyOne) {
        this.msgKeyOne = msgKeyOne;
    }

    /**
     * 会话消息的显示内容
     */
    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

	/**
     * 设置AudioObject对象
     */
    public void setAudioObject(AudioObject value) {
        // Also rewrites msgBody with the object's XML, so a later parse of the body sees the same
        // audio data. A null value clears the cache but leaves msgBody unchanged.
        audioObject = value;
        if (value != null) {
            setMsgBody(value.toXml());
        }
    }

    public BoothCard getLinkEntity() {
        // Parses and caches a BoothCard for display type 52. Any other type returns null, even
        // after setLinkEntity.
        if (displayMsgType == 52) {
            if (linkEntity == null) {
                linkEntity = BoothCard.parse(msgBody);
            }
            return linkEntity;
        }
        return null;
    }

    public void setLinkEntity(BoothCard linkEntity) {
        this.linkEntity = linkEntity;
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public VideoEntity getVideoEntity() {

        // Display types 44, 45 and 46 share one cached VideoEntity parsed from the XML body.
        if (isVideoEntityType()) {
            if (videoEntity == null) {
                videoEntity = VideoEntity.parseFromXml(msgBody);
            }
            return videoEntity;
        }
        return null;
    }

    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public ChatMessageEntity getLocationEntity() {
        // The four display types of isLocationMsg share one cached entity parsed from msgBody.
        if (isLocationMsg()) {
            if (locationEntity == null) {
                locationEntity = ChatMessageEntity.parse(msgBody);
            }
            return locationEntity;
        }
        return null;
    }

    public void setLocationEntity(ChatMessageEntity locationEntity) {
        this.locationEntity = locationEntity;
    }
    
    public boolean isLocationMsg(){
        return (displayMsgType == 64 
                || displayMsgType == 49
                || displayMsgType == 65
                || displayMsgType == 50 );
    }

    public LuckyMoneyOpenNotify getLuckyMoneyMsg() {
        // Display type 48 parses and caches the open notice. Other types return null.
        if (displayMsgType == 48) {
            if (luckyMoneyMsg == null) {
                luckyMoneyMsg = LuckyMoneyOpenNotify.parse(msgBody);
            }
            return luckyMoneyMsg;
        }
        return null;
    }

    public void setLuckyMoneyMsg(LuckyMoneyOpenNotify luckyMoneyMsg) {
        this.luckyMoneyMsg = luckyMoneyMsg;
    }

    public FinishNotify getLuckyMoneyPacket() {

        // The body must be non-empty and must not be the literal text "null" before it is parsed,
        // so such bodies return null without touching the cache.
        if (displayMsgType == 57 && !TextUtils.isEmpty(msgBody)
                && !"null".equals(msgBody)) {

            if (luckyMoneyPacket == null) {
                luckyMoneyPacket = FinishNotify.fromXml(msgBody);
            }
            return luckyMoneyPacket;
        }
        return null;
    }

    public void setLuckyMoneyPacket(FinishNotify luckyMoneyPacket) {
        this.luckyMoneyPacket = luckyMoneyPacket;
    }

    public MsgReceiptReadNotify getReceiptReadNotify() {
    	// Any exception from the parse is printed and swallowed, and the method returns null. A
    	// failed parse leaves the cache empty, so the next call tries again.
    	try {
    		if (displayMsgType == 53) {
	            if (receiptReadNotify == null) {
	            	receiptReadNotify = MsgReceiptAckNotifyResponse.parseReadNotify(msgBody);
	            }
	            return receiptReadNotify;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }

    public void setReceiptReadNotify(MsgReceiptReadNotify receiptReadNotify) {
        this.receiptReadNotify = receiptReadNotify;
    }
    
    public ShareMessage getShareMessage() {
        // Image types use the share-message parser, and display types 27 to 29 use the ShareInfo
        // parser. Both write the same shareMessage field, so whichever filled it first, whether a
        // parser, setShareMessage or isImageShare, is what gets returned.
        if (isImageMsg()){
            if (shareMessage == null) {
                shareMessage = ShareMessage.parseShareMsg(msgBody);
            }
            return shareMessage;
        }else if (isShareMsg()) {
            if (shareMessage == null) {
                shareMessage = ShareInfo.parseShareInfo(msgBody);
            }
            return shareMessage;
        }
        return null;
    }

	public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    public OATask getOaTask() {
        // Display types 33 and 34 parse the body as XML. Type 35 parses it as JSON, including
        // coworkers. A JSONException is printed, and the method then returns null.
        if (isOaTaskType()) {
            if (oaTask == null) {
                oaTask = OATask.fromXml(msgBody);
    		}
            return oaTask;
    	} else if(displayMsgType == 35){
    		try {
				// For type 35 the JSON object is built on every call, before the cache is checked.
				JSONObject jsonObject = new JSONObject(msgBody);
				if (oaTask == null) {
					oaTask = OATask.fromJsonWithCoworkers(jsonObject);
				}
				return oaTask;
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
        return null;
    }

    public void setOaTask(OATask oaTask) {
        this.oaTask = oaTask;
    }
    public FShareFile getFileShareFile() {
        if (isShareFileType()) {
            if (fileShareFile == null) {
                fileShareFile = FShareFile.parseFromXml(msgBody);
            } 
            return fileShareFile;
    	}
        return null;
    }

	public void setFileShareFile(FShareFile fileShareFile) {
        this.fileShareFile = fileShareFile;
    }
	
	/**
	 * 该消息是否是图片类型或图片分享类型
	 * @return	true：是	false：不是
	 */
	public boolean isImageShare(){
		// Display types 1, 3 and 5 count as images without any parsing. Types 27 to 29 count only
		// if the share info parses and its content type is IMAGE; for example, type 28 carrying a
		// video share returns false. Checking them fills the shareMessage cache with the ShareInfo
		// parser as a side effect. Every other type returns false.
		boolean result = true;
		if (displayMsgType != 1 && displayMsgType != 3 && displayMsgType != 5) {
			if (displayMsgType != 27 && displayMsgType != 28 && displayMsgType != 29) {
				result = false;
			} else {
				if (shareMessage == null) {
					shareMessage = ShareInfo.parseShareInfo(msgBody);
				}
				if (shareMessage == null || !ContentType.IMAGE.equals(shareMessage.getContentType())) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 分享类型的消息名称
	 * @return
	 */
    public String getSharedTitle() {
        return sharedTitle;
    }
    /**
     * 分享类型的消息名称
     * @param sharedTitle
     */
    public void setSharedTitle(String sharedTitle) {
        this.sharedTitle = sharedTitle;
    }
	
    public long getServerTime() {
		return serverTime;
	}
    
    public int getExtraFlag() {
		return extraFlag;
	}
    
    public int getExtraCode() {
		return extraCode;
	}
    
    public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

    /**
     * 聊天详情中list item的唯一key
     */
	public String getKeyString() {

		// Joins the fields with "@" under a prefix that depends on msgType. Groups (2) and topics
		// (6) end with oppositeOwner and cutCount; all other types use msgInOut in place of
		// oppositeOwner. Example: msgType 1, baseMsgId 10, msgKey 20, subId 0, oppositeUid 5,
		// msgCtime "t", msgInOut true and cutCount 0 give "normal@10@20@0@5@t@true@0". equals and
		// isTranslatable depend on this exact text.
		final StringBuilder sb = new StringBuilder();
		switch (msgType) {
		case 2:
			sb.append("group").append("@");
			sb.append(baseMsgId).append("@");
			sb.append(msgKey).append("@");
			sb.append(subId).append("@");
			sb.append(oppositeUid).append("@");
			sb.append(msgCtime).append("@");
			sb.append(oppositeOwner).append("@");
			sb.append(cutCount);
			break;
		case 6:
			sb.append("topic").append("@");
			sb.append(baseMsgId).append("@");
			sb.append(msgKey).append("@");
			sb.append(subId).append("@");
			sb.append(oppositeUid).append("@");
			sb.append(msgCtime).append("@");
			sb.append(oppositeOwner).append("@");
			sb.append(cutCount);
			break;
		default:
			sb.append("normal").append("@");
			sb.append(baseMsgId).append("@");
			sb.append(msgKey).append("@");
			sb.append(subId).append("@");
			sb.append(oppositeUid).append("@");
			sb.append(msgCtime).append("@");
			sb.append(msgInOut).append("@");
			sb.append(cutCount);
			break;
		}
		return sb.toString();
	}

	/**
	 * 按会话、msgKeyOne和显示类型组成的查找key
	 * @return
	 */
	public String getLookupKey() {

		// Built from the chat id (oppositeOwner for groups and topics, oppositeUid otherwise),
		// msgKeyOne and displayMsgType. Example: group chat 7, msgKeyOne 3, display type 1 gives
		// "group@7@3@1".
		final StringBuilder sb = new StringBuilder();
		switch (msgType) {
		case 2:
			sb.append("group").append("@");
			sb.append(oppositeOwner).append("@");
			sb.append(msgKeyOne).append("@");
			sb.append(displayMsgType);
			break;
		case 6:
			sb.append("topic").append("@");
			sb.append(oppositeOwner).append("@");
			sb.append(msgKeyOne).append("@");
			sb.append(displayMsgType);
			break;
		default:
			sb.append("normal").append("@");
			sb.append(oppositeUid).append("@");
			sb.append(msgKeyOne).append("@");
			sb.append(displayMsgType);
			break;
		}
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR of its high and low 32 bits, then mixed in with
		// the usual multiply-by-31 scheme.
		result = prime * result + (int) (baseMsgId ^ (baseMsgId >>> 32));
		result = prime * result + cutCount;
		result = prime * result + msgType;
		result = prime * result + (int) (msgKey ^ (msgKey >>> 32));
		// Groups and topics hash oppositeOwner, other types hash oppositeUid, matching the chat id
		// that getKeyString uses.
		switch (msgType) {
		case 2:
		case 6:
			result = prime * result + (int) (oppositeOwner ^ (oppositeOwner >>> 32));
			break;
		default:
			result = prime * result + (int) (oppositeUid ^ (oppositeUid >>> 32));
			break;
		}
		result = prime * result + subId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if (obj == null) return false;

		// Because exact classes are compared, an instance of a subclass never equals a plain
		// ChatInformation.
		if (getClass() != obj.getClass()) return false;

		ChatInformation other = (ChatInformation)obj;

		// 类型52与38之间按sharedKey比较
		if (displayMsgType == 52 && other.displayMsgType == 38
				|| displayMsgType == 38 && other.displayMsgType == 52) {
			if (sharedKey != null)
				return sharedKey.equals(other.sharedKey);
		}

		return getKeyString().equals(other.getKeyString());
	}
	
	/**
	 * Cache for getPlainDisplayText. It is transient, so it is rebuilt after deserialization.
	 */
	private transient String plainDisplayText;

	/**
	 * 去掉格式后的显示文本
	 */
	public String getPlainDisplayText() {

		// For rich display types 58 to 61, 69 and 70, the text is rebuilt on every call. It joins
		// the content of the engine's text and URL items in order and decodes the result as HTML.
		// The method reads the messageContent field directly without parsing it, so before
		// getMessageContent has run the result is "". Other types compute the value once from
		// displayMsg. A null displayMsg leaves the cache null, so the next call tries again.
		if (displayMsgType == 58 || 
				displayMsgType == 59 || 
				displayMsgType == 60 || 
				displayMsgType == 61 || 
				displayMsgType == 69 || 
				displayMsgType == 70) {

			final StringBuilder builder = new StringBuilder();
			if (messageContent != null && messageContent.isLinear()) {
				int total = messageContent.getItemCount();
				for (int i = 0; i < total; i++) {
					BaseItem baseItem = messageContent.getItem(i);
					if (baseItem != null) {
						if (baseItem instanceof TextItem) {
							TextItem textItem = (TextItem) baseItem;
							builder.append(textItem.getContent());
						} else if (baseItem instanceof UrlItem) {
							UrlItem urlItem = (UrlItem)baseItem;
				    		builder.append(urlItem.getContent());
						}
					}
				}
			}
			plainDisplayText = Html.fromHtml(builder.toString()).toString();
		} else if (plainDisplayText == null) {
			
			if (displayMsg != null) {
				
				// Line breaks become <br> and whitespace becomes &nbsp; before Html.fromHtml,
				// which would otherwise collapse them.
				final String temp = StringUtil.lineBreakPattern.matcher(displayMsg).replaceAll("<br>");
				final String replaced = StringUtil.whitespacePattern.matcher(temp).replaceAll("&nbsp;");
				plainDisplayText = Html.fromHtml(replaced).toString();
			}
		}
		return plainDisplayText;
	}

	/*
	 * 格式化机器人消息文本
	 */
    public CharSequence formatText(ReplyTextFormatter formatter, String content) {
        // Delegates to the formatter. The message state is not used.
        return formatter.format(content);
    }

	/**
	 * A buffer for spannable-string-builders, reusable for the instance.
	 */
    final transient ArrayList<SpannableStringBuilder> spanBuilders = new ArrayList<SpannableStringBuilder>();

	/** spanBuilders: current index to read */
	private transient int spanIndex = 0;

	private void addSpanBuilder(SpannableStringBuilder builder) {
		spanBuilders.add(builder);
	}

	/**
	 * Hands out the builders in order and wraps to the first after the last. Example: with three
	 * builders, successive calls return items 0, 1, 2, then 0 again. Returns null when there are
	 * none. The read position is shared by every caller of this instance.
	 */
	public SpannableStringBuilder nextSpanBuilder() {
		SpannableStringBuilder builder;
		if (spanBuilders.isEmpty())
			builder = null;
		else {
			if (spanIndex == spanBuilders.size())
				spanIndex = 0;
			builder = spanBuilders.get(spanIndex++);
		}
		return builder;
	}

	/**
	 * 电话号码识别结果回调，为对应文本加上链接
	 */
	class ResultCallback implements InvokeCallback {
		/**
		 * Position in spanBuilders of the builder this callback adds spans to. applyLinks sets it
		 * before starting the lookup.
		 */
		private int matchIndex = 0;

		void setMatchIndex(int index) {
			matchIndex = index;
		}

		@Override
		public void onResult(int status, String strs) {

			String statusStr = "unknown";
			switch (status) {
			case 0:
				statusStr = "STATUS_CODE_SUCCESS";

				// A successful lookup carries a JSON array of objects with url, index_start and
				// index_end. An empty answer or the text "NULL" adds nothing.
				if (!TextUtils.isEmpty(strs) && !strs.equals("NULL")) {
					List<StringUtil.MentionSpan> atContents = null;
					// For hidden messages with @ content, the mention positions are parsed so that
					// links overlapping a name can be trimmed.
					if (isHidden()) {
						String content = getAtContent();
						if (!TextUtils.isEmpty(content)) {
							atContents = StringUtil.parseMentions(content);
							LogUtil.APSD("ChatInformation", "atContents: " + atContents.size());
						}
					}
					SpannableStringBuilder builder;
					// The builder is null only when the list is empty. Otherwise matchIndex is
					// used directly as the list index.
					if (spanBuilders.isEmpty() && matchIndex >= spanBuilders.size()) {
						builder = null;
					} else {
						builder = spanBuilders.get(matchIndex);
					}
					if (builder == null) {
						return;
					}
					try {
						JSONArray array = new JSONArray(strs);
						for (int i = 0; i < array.length(); ++i) {
							JSONObject object = array.getJSONObject(i);
							LinkRange range = new LinkRange();

							// 剪掉艾特人名部分
							if (isHidden() && atContents != null && atContents.size() > 0) {
								String url = object.getString("url");
								int startIndex = object.getInt("index_start");
								int endIdex = object.getInt("index_end");
								boolean allowLink = true;
								int start = startIndex;
								for (StringUtil.MentionSpan content : atContents) {
									if (content == null) {
										continue;
									}
									// The first mention whose end falls inside a link moves the
									// link start to that end, and the url loses the same number of
									// leading characters. If fewer than 7 characters remain, the
									// link is dropped. Example: link 2 to 20 with a mention ending
									// at 5 becomes 5 to 20, with url.substring(3), and is kept
									// because 15 is at least 7.
									if (startIndex <= content.end && content.end < endIdex) {
										start = content.end;
										if (endIdex - start >= 7) {
											url = url.substring(content.end - startIndex);
										} else {
											allowLink = false;
										}
										break;
									}
								}
								if (!allowLink) {
									continue;
								}
								range.url = url;
								range.startIndex = start;
								range.endIndex = endIdex;
							} else {
								range.url = object.getString("url");
								range.startIndex = object.getInt("index_start");
								range.endIndex = object.getInt("index_end");
							}
							int type = 4;

							// Phone links use type 4, and the span is attached to this message.
							builder.setSpan(new TextUrlSpan(mContext, range.url, type, ChatInformation.this, null), range.startIndex, range.endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case -4:
				statusStr = "STATUS_CODE_INTERCEPT";
				break;
			case -2:
				statusStr = "STATUS_CODE_NOT_INSTALL";
				break;
			case -3:
				statusStr = "STATUS_CODE_LOAD_CLASS_ERROR";
				break;
			case -1:
				statusStr = "STATUS_CODE_NOT_SUPPORT";
				break;
			}

			// Every status is logged, including codes not listed above, which log as "unknown".
			LogUtil.APSD("ChatInformation", "InvokeCallback.onResult: " + status + " status: " + statusStr + " info: " + strs);
		}
	}
	
	final private transient ResultCallback resultCallback = new ResultCallback();

	/**
	 * A half-open range, from startIndex up to but not including endIndex, in offsets of the
	 * rendered builder, plus the url it opens.
	 */
	public static class LinkRange {
		int startIndex;
		int endIndex;
		String url;
	}

	/**
	 * Wraps textSequence (the rendered text) in a new builder and adds links in three passes. The
	 * event link pattern and linkPattern scan the raw content, with offsets mapped to rendered
	 * characters. WEB_URL scans textSequence directly. A phone-number lookup may then add more
	 * links later. The builder joins spanBuilders first, so it stays listed even if a pass fails.
	 */
	protected void applyLinks(Context context, CharSequence textSequence, String content) {
		mContext = context;
		int type;
		ArrayList<LinkRange> notIncludeRanges = null;
		SpannableStringBuilder builder = new SpannableStringBuilder(textSequence);
		addSpanBuilder(builder);

		int indexStart = 0;
		int lastNum = 0;

		// Line breaks are turned into "\n" here, not "<br>", so they decode as whitespace when
		// gaps are measured with Html.fromHtml.
		String temp = StringUtil.lineBreakPattern.matcher(content).replaceAll("\n");
		String replaced = StringUtil.whitespacePattern.matcher(temp).replaceAll("&nbsp;");
		Matcher phoneMatcher = StringUtil.eventLinkPattern.matcher(replaced);
		ArrayList<LinkRange> ranges = new ArrayList<>();
		// Offsets are counted in rendered characters. The unlinked gap and the link text are
		// decoded with Html.fromHtml before their lengths are added. For example, a raw gap
		// "a&nbsp;b" decodes to three characters, so a link right after it starts at indexStart +
		// 3.
		while (phoneMatcher.find()) {
			// An event match is linked only when its group 2 contains an allPattern match. Group 3
			// is the text that is shown and measured.
			Matcher allmatcher = StringUtil.allPattern.matcher(phoneMatcher.group(2));
			if (allmatcher.find()) {
				LinkRange range = new LinkRange();
				// "&nbsp;" inside the target becomes the two characters backslash and s.
				range.url = !TextUtils.isEmpty(phoneMatcher.group(2)) ?
						phoneMatcher.group(2).replace("&nbsp;", "\\s") : phoneMatcher.group(2);
				if (phoneMatcher.start() - lastNum > 0) {

					String unlinkableRawText = replaced.substring(lastNum, phoneMatcher.start());
					String unlinkableText = Html.fromHtml(unlinkableRawText).toString();
					range.startIndex = indexStart + unlinkableText.length();
					String linkableText = Html.fromHtml(phoneMatcher.group(3)).toString();
					range.endIndex = range.startIndex + linkableText.length();
					// lastNum moves past the whole raw match, so the next gap starts right after
					// it.
					lastNum = phoneMatcher.start() + phoneMatcher.group(0).length();
					indexStart += unlinkableText.length();
					indexStart += linkableText.length();
				} else {
					range.startIndex = indexStart;
					String linkableText = Html.fromHtml(phoneMatcher.group(3)).toString();
					range.endIndex = range.startIndex + linkableText.length();
					lastNum = phoneMatcher.start() + phoneMatcher.group(0).length();
					indexStart += linkableText.length();
				}
				type = 2;

				builder.setSpan(new TextUrlSpan(context, range.url, type, this, null), range.startIndex, range.endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				ranges.add(range);
			}
		}
		// The event ranges are kept so that the web pass skips any URL lying fully inside one of
		// them.
		if (!ranges.isEmpty()) {
			notIncludeRanges = ranges;
		}
		Matcher webMatcher = LinkPatterns.WEB_URL.matcher(textSequence);
		while (webMatcher.find()) {
			LinkRange range = new LinkRange();
			range.url = webMatcher.group(0);
			range.startIndex = webMatcher.start();
			range.endIndex = webMatcher.end();
			if (!containsRange(notIncludeRanges, range)) {
				final Matcher emailMatcher = StringUtil.emailPattern.matcher(range.url);
				// A URL that starts with an email address gets type 3. Any other gets type 1.
				if (emailMatcher.find() && emailMatcher.start() == 0) {
					type = 3;
				} else
					type = 1;

				builder.setSpan(new TextUrlSpan(context, range.url, type, this, null), range.startIndex,
						range.endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		// The counters and the escaped text are reset so that the linkPattern pass maps its own
		// offsets from the start.
		lastNum = 0;
		indexStart = 0;

		temp = StringUtil.lineBreakPattern.matcher(content).replaceAll("\n");
		replaced = StringUtil.whitespacePattern.matcher(temp).replaceAll("&nbsp;");
		phoneMatcher = StringUtil.linkPattern.matcher(replaced);
		while (phoneMatcher.find()) {
			// Matches whose shown text (group 2) contains a web URL are skipped here, because the
			// web pass already linked them. For the rest, group 1 is the target and group 2 the
			// shown text.
			Matcher allmatch = LinkPatterns.WEB_URL.matcher(phoneMatcher.group(2));
			if (!allmatch.find()) {
				LinkRange range = new LinkRange();
				range.url = phoneMatcher.group(1);
				if (phoneMatcher.start() > lastNum) {
					String unlinkableRawText = replaced.substring(lastNum, phoneMatcher.start());
					String unlinkableText = Html.fromHtml(unlinkableRawText).toString();
					range.startIndex = indexStart + unlinkableText.length();
					String linkableText = Html.fromHtml(phoneMatcher.group(2)).toString();
					range.endIndex = range.startIndex + linkableText.length();
					lastNum = phoneMatcher.start() + phoneMatcher.group(0).length();
					indexStart += unlinkableText.length();
					indexStart += linkableText.length();
				} else {
					range.startIndex = indexStart;
					String linkableText = Html.fromHtml(phoneMatcher.group(2)).toString();
					range.endIndex = range.startIndex + linkableText.length();
					lastNum = phoneMatcher.start() + phoneMatcher.group(0).length();
					indexStart += linkableText.length();
				}
				type = 1;

				builder.setSpan(new TextUrlSpan(context, range.url, type, this, null), range.startIndex, range.endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		// Phone numbers are looked up only when containsSixDigits accepts the text. The result
		// arrives later through a callback of this call's own and goes to the builder added at the
		// start of this call; its index is set just before the lookup.
		if (StringUtil.containsSixDigits(textSequence.toString())) {
			LogUtil.APSD("ChatInformation", "\u7535\u8bdd\u53f7\u7801\u8bc6\u522b: " + textSequence.toString());
			ResultCallback callback = new ResultCallback();
			// Points the callback at the builder added at the start of this call, which is the
			// last one in the list.
			callback.setMatchIndex(spanBuilders.size() - 1);

			HiPluginImpl.getInstance().matchPhoneNumber(context, textSequence.toString(), callback);
		}
	}

	public boolean isTextMsg() {
		// isTextMsg, isGroupMsg and the checks that follow test msgType: 1, 2 and 6 are the chat
		// kinds used here, and 7 is the system kind.
		return (msgType == 1);
	}
	
	public boolean isGroupMsg() {
		return (msgType == 2);
	}
	
	public boolean isGroupOrTopic() {
		return (msgType == 2 || msgType == 6);
	}

	public boolean isChatMsg() {
		return (msgType == 2 || msgType == 6 || msgType == 1);
	}

	public boolean isNotSystemMsg() {
	    return (msgType != 7);
	}
	
	/**
	 * 系统消息
	 * @return 如果该消息是系统消息返回真
	 */
	public boolean isSystemMsg() {
		return (msgType == 7);
	}
	
	public boolean isShareMsg() {
		return displayMsgType == 27
				|| displayMsgType == 29
				|| displayMsgType == 28;
	}
	
	public boolean isPlainDisplay() {
		// Types 60 and 61 are excluded from plain display unless getSessionType is 2 or 3, and
		// types 69 and 70 are excluded when groupApp is set. Example: type 60 with session type 2
		// counts as plain, while with session type -1 it does not.
		return (
			displayMsgType != 6 
			&& displayMsgType != 42
			&& displayMsgType != 23
			&& displayMsgType != 43
			&& displayMsgType != 71
			&& displayMsgType != 41
			&& displayMsgType != 48
			&& displayMsgType != 26
			&& displayMsgType != 24
			&& displayMsgType != 25
			&& displayMsgType != 53
			&& displayMsgType != 57
			&& displayMsgType != 58
			&& !(displayMsgType == 60 && getSessionType() != 2 && getSessionType() != 3)
			&& displayMsgType != 59
			&& !(displayMsgType == 61 && getSessionType() != 2 && getSessionType() != 3)
			&& !(displayMsgType == 69 && groupApp != null)
			&& !(displayMsgType == 70 && groupApp != null)
		);
	}

	public boolean isBurnTypeMsg() {
		return displayMsgType == 40 || displayMsgType == 39;
	}

	/**
	 * 显示的消息不是"1"、"2"、"3"时返回真
	 */
	public boolean isNotSpecialDisplay() {
		return (
			!String.valueOf(3).equals(displayMsg) && 
			!String.valueOf(1).equals(displayMsg) && 
			!String.valueOf(2).equals(displayMsg)
		);
	}


	public boolean isSendOk() {
		// Status 1 counts as sent but not as done. isSendDone accepts only 6 and 0.
		return (
			sentStatus == 1 
			|| sentStatus == 6
			|| sentStatus == 0
		);
	}
	
	/**
	 * 消息是否完成发送.
	 * @return <code>true</code>：完成, <code>false</code>：未完成.
	 */
	public boolean isSendDone() {
		return (
				sentStatus == 6
				|| sentStatus == 0);
	}
	
	
	/**
	 * Groups (2) and topics (6) are identified by oppositeOwner, and all other chats by
	 * oppositeUid.
	 */
	public long getChatId() {
		return (
			msgType != 2 && msgType != 6
			? oppositeUid 
			: oppositeOwner
		);
	}
	
	/**
	 * 单聊或topic聊天消息.
	 * @return <code>true</code>：是, <code>false</code>：不是.
	 */
	public boolean isNormalOrTopic() {
		return (msgType == 1 || msgType == 6);
	}
	
	public boolean isFileMsg(){
		return (
			displayMsgType == 13
			|| displayMsgType == 14
			|| displayMsgType == 15
		);
	}
	
	public boolean isBlankMsg(){
		return displayMsgType == 36;
	}
	
	
	public boolean isVoiceMsg() {
		return displayMsgType == 8;
	}

	public boolean isVoiceNoteMsg() {
		return displayMsgType == 7;
	}

	private boolean isVideoMsg() {
		return (displayMsgType == 4);
	}
	
	public boolean isAudioOnly(){
		return displayMsgType == 9;
	}

	public boolean isVideoCallType() {
		return displayMsgType == 30;
	}

    public boolean isCallMsg() {
        return displayMsgType == 18;
    }

    public boolean isCallTypeMsg() {
        return displayMsgType == 18
        		|| displayMsgType == 19
        		|| displayMsgType == 20;
    }
   
    public boolean isCardMsg() {
        return displayMsgType == 38;
    }
    
    public boolean isEmojiMsg() {
        return displayMsgType == 37;
    }
    
    public boolean isTopicType() {
    	return displayMsgType == 6;
    }
    
    public boolean isNotTopic() {
    	return displayMsgType != 6;
    }
    
    public boolean isNotTaskType() {
    	return (displayMsgType != 43 && displayMsgType != 71);
    }
    
    public boolean isTaskType() {
        return (displayMsgType == 43 || displayMsgType == 71);
    }
    
    public boolean isGroupAppType() {
    	return displayMsgType == 42;
    }
    
    public boolean isPrivateTaskA() {
    	return (displayMsgType == 33);
    }
    
    public boolean isPrivateTaskB() {
    	return (displayMsgType == 34);
    }
    
    public boolean isTextOrFileType() {
    	return (displayMsgType == 5 || displayMsgType == 1
    			|| displayMsgType == 3);
    }

    public boolean isMediaCallType() {
        return displayMsgType == 32
        		|| displayMsgType == 31
        		|| displayMsgType == 30;
    }
    
    public boolean isVideoFileMsg() {
    	return (displayMsgType == 45 || displayMsgType == 44);
    }
    
    public boolean isVideoEntityType() {
        return displayMsgType == 45 ||
                displayMsgType == 44 ||
                displayMsgType == 46;
    }
    
    public boolean isBurnMsg() {
    	return (displayMsgType == 39);
    }
    
    public boolean isMsgTypeFour() {
    	return (msgType == 4);
    }
    
    public boolean isMsgTypeTwo() {
    	return (displayMsgType == 2);
    }

    /**
     * Reads the public sessionType field, not sessionTypeValue.
     */
    public boolean isChatKindTwo() {
    	return (sessionType == 2L);
    }
    
    public boolean isTaskTypeB() {
        return (displayMsgType == 43
        		|| displayMsgType == 71);
    }
    
    public boolean isSpecialTypeC() {
        return (displayMsgType == 55 
        		|| displayMsgType == 56);
        }
    
    public boolean isReceiptMsg() {
    	return (displayMsgType == 53);
    }
    
    public boolean isNoticeMsg() {
    	return displayMsgType == 72
    			|| displayMsgType == 73;
    }

	/**
	 * Display types 69 and 70 count regardless of session type. Other types count only when
	 * sessionTypeValue is 1.
	 */
	public boolean isSessionTypeOne() {
		return (displayMsgType == 70
				|| displayMsgType == 69
				|| sessionTypeValue == 1L);
	}

	public boolean isSessionTypeTwo() {
		return ((displayMsgType == 60
				|| displayMsgType == 61)
				&& sessionTypeValue == 2L);
	}

	public boolean isSessionTypeThree() {
		return ((displayMsgType == 60
				|| displayMsgType == 61)
				&& sessionTypeValue == 3L
		);
	}

	public boolean isInternalUid() {
		// Both bounds are inclusive, so 4100000000 and 4109999999 both return true.
		return (oppositeUid >= 4100000000L && oppositeUid <= 4109999999L);
	}

	private boolean isSpecialTypeD() {
		return (displayMsgType == 36
				|| displayMsgType == 56
		);
	}

	/**
	 * A plain flag, stored and returned as set.
	 */
	private boolean marked = false;

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean b) {
		marked = b;
	}

	public boolean isTypeFiftySix() {
		return (displayMsgType == 56);
	}

	/**
	 * True when some stored range covers the whole candidate. Example: [2,10) covers [3,8) but not
	 * [3,12). A null list or range gives false.
	 */
	private boolean containsRange(ArrayList<LinkRange> ranges, LinkRange range) {

		if (ranges != null && range != null)
			for (LinkRange r : ranges) {
				if (r.startIndex <= range.startIndex && r.endIndex >= range.endIndex)
					return true;
			}
		return false;
	}

	public boolean isLuckyType() {
		return (displayMsgType == 57);
	}

	public boolean isSendStatusOne() {
		return (sentStatus == 1);
	}

	public boolean isTypeFiftyEightOrNine() {
		return displayMsgType == 58 || displayMsgType == 59;
	}

	private MsgEngine messageContent;
	public void setMessageContent(MsgEngine engine) {
		
		messageContent = engine;
	}
	public MsgEngine getMessageContent() {
		
		// Parses the body on first use. A null result is not cached, so the parse is repeated on
		// the next call. When the actions bar carries a FuncInfoItem, its func id becomes the
		// session type, which isPlainDisplay and the session type checks then see.
		if (messageContent == null && !TextUtils.isEmpty(msgBody)) {
			final MsgEngineParser parser = new MsgEngineParser();
			messageContent = parser.parseEngine(msgBody);
			
			if (messageContent != null && messageContent.getActionsBar() != null
					&& messageContent.getActionsBar().getAppInfo() != null
					&& messageContent.getActionsBar().getAppInfo() instanceof FuncInfoItem) {
				
				FuncInfoItem funcInfo = (FuncInfoItem) messageContent.getActionsBar().getAppInfo();
				setSessionType(funcInfo.getFuncId()); // 设置消息的会话类型
			}
		}
		return messageContent;
	}
	
	/**
	 * 是否是需要特殊格式化的机器人消息
	 * @return
	 */
	public boolean isRichContentType() {
	    
	    return (displayMsgType == 58
                || displayMsgType == 59
                || displayMsgType == 60
                || displayMsgType == 61
                || displayMsgType == 69
                || displayMsgType == 70
                || displayMsgType == 73
                || displayMsgType == 72);
	}

	/**
	 * Guards parseRichContent so each instance renders its pieces once. It is transient, so a
	 * deserialized copy renders again.
	 */
	private transient boolean contentParsed = false;
	
	
	public void parseRichContent(Context context) {
		
		// Spans accumulate in spanBuilders, so a second run would add duplicate builders; the flag
		// prevents that. It is set before rendering starts, so a failure part-way through is not
		// retried.
		if (!contentParsed) {
			
			if (isRichContentType()) {
				
				// 初始化机器人消息
				getMessageContent();
			}

			contentParsed = true;

			final String checkStrFirst = "引用";
			final String checkStrSecond = "回复";
			final ReplyTextFormatter formatter = ReplyTextFormatter.getInstance();

			// Hidden messages of display type 4, display type 2, display types 36 and 56, or
			// session kind 2 take their text from the @ content. All others use displayMsg. A null
			// text becomes "".
			String restContent = ((isVideoMsg() || isMsgTypeTwo() || isChatKindTwo() || isSpecialTypeD()) && isHidden()) ? getAtContent() : getDisplayMsg();
			String msgContent = ((isVideoMsg() || isMsgTypeTwo() || isChatKindTwo() || isSpecialTypeD()) && isHidden()) ? getAtContent() : getDisplayMsg();
			msgContent = msgContent == null ? "" : msgContent;
			restContent = restContent == null ? "" : restContent;

			int fIndexQuote = msgContent.indexOf(checkStrFirst);
			int fIndexReply = msgContent.indexOf(checkStrSecond);
			// indexOf gives -1 for a missing marker. Example: no quote marker and the reply marker
			// at 5 makes quoteFirst true. Both markers missing, or a quote marker with no reply
			// marker, make it false.
			boolean quoteFirst = fIndexQuote < fIndexReply;
			String urlStr;
			if (quoteFirst) {
				Matcher urlMatcher = MessageUtil.quotePattern.matcher(msgContent);
				urlStr = msgContent;
				// Each quote match turns the text before it into its own builder, then scanning
				// continues on the text after the match. This loop leaves restContent as it is.
				while (urlMatcher.find()) {
					String tempMsg = urlStr.substring(0, urlMatcher.start());
					tempMsg = StringUtil.trimLineBreaks(tempMsg);

					CharSequence sequence = "";
					if (tempMsg != null) {
						sequence = formatText(formatter, tempMsg);
						sequence = applyPatterns(sequence, context);
					} else {
						tempMsg = "";
					}

					try {
						// A failure is logged and the remaining pieces are still rendered. The
						// builder of the failed piece has already been added, with whatever spans
						// it got.
						applyLinks(context, sequence, tempMsg);
					} catch (Throwable e) {
						LogUtil.e("", "Msg:" + msgContent);
						LogUtil.e("", "Throwable", e);
					}

					urlStr = urlStr.substring(urlMatcher.end());
					urlMatcher.reset(urlStr);
				}
			}

			// The reply scan starts again from the full text. restContent becomes whatever follows
			// the last reply match.
			Matcher replyMatcher = MessageUtil.replyPattern.matcher(msgContent);
			urlStr = msgContent;
			while (replyMatcher.find()) {
				String tmpMsg = urlStr.substring(0, replyMatcher.start());
				tmpMsg = StringUtil.trimLineBreaks(tmpMsg);
				CharSequence sequence = "";
				if (tmpMsg != null) {
					sequence = formatText(formatter, tmpMsg);
					sequence = applyPatterns(sequence, context);
				} else {
					tmpMsg = "";
				}

				try {
					applyLinks(context, sequence, tmpMsg);
				} catch (Throwable e) {
					LogUtil.e("", "Msg:" + msgContent);
					LogUtil.e("", "Throwable", e);
				}

				restContent = urlStr.substring(replyMatcher.end());
				urlStr = urlStr.substring(replyMatcher.end());
				replyMatcher.reset(urlStr);
			}
			// When the reply marker comes first, the quote pieces follow the reply pieces. Here
			// restContent becomes the text after the last quote match.
			if (!quoteFirst) {
				Matcher matcher = MessageUtil.quotePattern.matcher(msgContent);
				urlStr = msgContent;
				while (matcher.find()) {
                    String tmpMsg = urlStr.substring(0, matcher.start());
                    tmpMsg = StringUtil.trimLineBreaks(tmpMsg);
                    CharSequence sequence = "";
                    if (tmpMsg != null) {
                        sequence = formatText(formatter, tmpMsg);
                        sequence = applyPatterns(sequence, context);
                    } else {
                        tmpMsg = "";
                    }

                    try {
                        applyLinks(context, sequence, tmpMsg);
                    } catch (Throwable e) {
                        LogUtil.e("", "Msg:" + msgContent);
                        LogUtil.e("", "Throwable", e);
                    }

                    restContent = urlStr.substring(matcher.end());
                    urlStr = urlStr.substring(matcher.end());
                    matcher.reset(urlStr);
				}
			}

			// The remaining text becomes the last builder, so the number of builders added equals
			// the quote pieces, plus the reply pieces, plus one.
			restContent = StringUtil.trimLineBreaks(restContent);
			CharSequence cSequence = "";
			if (restContent != null) {
				cSequence = formatText(formatter, restContent);
				cSequence = applyPatterns(cSequence, context);
			} else {
				restContent = "";
			}

			try {
				applyLinks(context, cSequence, restContent);
			} catch (Throwable e) {
				LogUtil.e("", "Msg:" + msgContent);
				LogUtil.e("", "Throwable", e);
			}
		}
	}

	public CharSequence applyPatterns(CharSequence text, Context context) {
		
    	// Mention text is built here with the last argument true, while parseAtContent passes
    	// false. Messages that are not hidden, or not of the listed kinds, pass through unchanged.
    	if (this.isHidden()) {

    		if ((isVideoMsg() || isMsgTypeTwo() || isChatKindTwo() || isSpecialTypeD())) {
    			
    			text = ChatPatterns.buildAtText(text, getMsgType(), getChatId(), context, true);
    		}
    	}
		return text;
	}

	public boolean isTranslatable() {
		// The state is looked up by getKeyString, so changing any key field of a row also changes
		// which translation state it finds.
		final TranslateLogic.State state = TranslateLogic.getInstance().getState(getKeyString());
		return state != null && state != TranslateLogic.State.ACTIVE_SHOW_ORIGINAL;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/* ---- the same data under the names the chat list and senders use ---- */

	public long receiptState;

	/** a sent receipt's count of those who haven't read it (receipt_unread_count) */
	public int receiptType;

	/** message kind of the receipt (read ack) handling */
	public int chatKind;

	/** the chat room (group or topic) id */
	public long chatRoomId;

	public int displayImgType;

	public boolean fromSelf;

	public int subId6;

	public int subSequence;

	public long targetId;

	public AudioObject voiceInfo;

	private String sendTimeText;

	private long funcId;

	private String imageMd5;

	private int contentType;

	public CharSequence applyLinkSpans(CharSequence text, Context context) {
		// Applies the @ mention patterns only, through applyPatterns. It adds no link spans.
		return applyPatterns(text, context);
	}

	public int getChatType() {
		return msgType;
	}

	public void setChatType(int chatType) {
		this.msgType = chatType;
	}

	public void setChatId(long chatId) {
		// Writes to whichever id field the current msgType selects, so the chat type must be set
		// before this is called.
		if (msgType == 2 || msgType == 6) {
			oppositeOwner = chatId;
		} else {
			oppositeUid = chatId;
		}
	}

	public long getTargetId() {
		return getChatId();
	}

	public long getGroupId() {
		// Returns oppositeOwner whatever the chat type is, unlike getChatId.
		return oppositeOwner;
	}

	public boolean isGroupChat() {
		return isGroupMsg();
	}

	public String getBody() {
		return msgBody;
	}

	public String getContentText() {
		return getDisplayMsg();
	}

	public long getFromId() {
		// getFromId, getFromImid and getSenderImid all return the same from field.
		return from;
	}

	public long getFromImid() {
		return from;
	}

	public long getSenderImid() {
		return from;
	}

	public void setFromUser(long fromUser) {
		this.from = fromUser;
	}

	public long getToId() {
		return to;
	}

	public String getMsgTime() {
		return getMsgCtime();
	}

	public void setMsgTime(String msgTime) {
		setMsgCtime(msgTime);
	}

	public int getMsgSeq() {
		return getSubId();
	}

	public int getMessageType() {
		return msgType;
	}

	public MsgEngine getMsgEngine() {
		// Same lazy parse and session type side effect as getMessageContent.
		return getMessageContent();
	}

	public ChatMessageEntity getMessageEntity() {
		return getLocationEntity();
	}

	public LuckyMoneyOpenNotify getLuckyMoneyOpenNotify() {
		return getLuckyMoneyMsg();
	}

	public boolean isRedPacket() {
		return isLuckyType();
	}

	public boolean isStickerMsg() {
		return isEmojiMsg();
	}

	public boolean isAudioType() {
		return isAudioMsg();
	}

	public boolean isInOutLocal() {
		return isMsgInOut();
	}

	public void setBoothCard(BoothCard boothCard) {
		// Delegates to setLinkEntity, so getLinkEntity returns the card only for display type 52.
		setLinkEntity(boothCard);
	}

	public void setShareInfo(ShareInfo shareInfo) {
		setShareMessage(shareInfo);
	}

	public String getSendTimeText() {
		return sendTimeText;
	}

	public void setSendTimeText(String sendTimeText) {
		this.sendTimeText = sendTimeText;
	}

	public long getFuncId() {
		return funcId;
	}

	public void setFuncId(long funcId) {
		this.funcId = funcId;
	}

	public String getImageMd5() {
		return imageMd5;
	}

	public void setImageMd5(String imageMd5) {
		this.imageMd5 = imageMd5;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

    /** Reply is offered for every message but system messages. */
    public boolean canReply() {
        return isNotSystemMsg();
    }

    /** Recall follows send status one, as the vcard menu checks it. */
    public boolean canRecall() {
        return isSendStatusOne();
    }

    /** Delete is offered once the message is no longer being sent. */
    public boolean canDelete() {
        return isSendOk();
    }

    /** Notes can be made from any message but a system message. */
    public boolean canAddNote() {
        return isNotSystemMsg();
    }

    /** Share messages get their long-press menu unless they are system messages. */
    public boolean isShareMenuEnabled() {
        return isNotSystemMsg();
    }

    /** To-do messages get their long-press menu unless they are system messages. */
    public boolean isTodoMenuEnabled() {
        return isNotSystemMsg();
    }

    /** Only the messages this side sent (the right-hand rows) can be recalled. */
    public boolean isRecallableType() {
        return isMsgInOut();
    }

    /** Text rows of group chats take the other row type, as the to-do rows do. */
    public boolean needSecondVerify() {
        return isGroupChat();
    }

    /** A reply in the newer form is shown with display type 36, the older form has message type 36. */
    public boolean isNewReply() {
        return displayMsgType == 36;
    }

    /** Set for messages that the received list drops. */
    public boolean flagJ;

    public boolean isFlagJ() {
        return flagJ;
    }

    /** Share rows take their row type from the display type. */
    public int getShowType() {
        return getDisplayMsgType();
    }

    /** An image's full size travels in the server-time field (see MessageSenderPresenter). */
    public long getFullSize() {
        return getServerTime();
    }

    public android.text.Spannable formatContent(ReplyTextFormatter formatter, String content) {
        // Wraps the formatter's result in a SpannableString so callers get a Spannable.
        return android.text.SpannableString.valueOf(formatText(formatter, content));
    }
}
