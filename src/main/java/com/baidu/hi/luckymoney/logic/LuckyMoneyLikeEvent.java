/*
 * Carries the result of liking a red packet back to the screen. It holds the inherited transaction
 * id, success flag and response code, the chat and sender identifiers, the new like state, an
 * error message, the packet's totals and timing, and the current LuckyMoneyDetailsItem rows. Its
 * Parcelable code writes and reads these fields in one shared order. That layout starts with three
 * inherited fields where LuckyMoneyDetailsEvent's starts with chat fields, so the two parcels
 * cannot be read with each other's code.
 */
package com.baidu.hi.luckymoney.logic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能描述: 点赞红包返回结果通知界面
 */

public class LuckyMoneyLikeEvent extends LuckyMoneyEvent implements Parcelable {

	/**
	 * Android finds this through the static field named CREATOR when it rebuilds the event;
	 * createFromParcel hands the Parcel to the package-private constructor.
	 */
	public static final Creator<LuckyMoneyLikeEvent> CREATOR = new Creator<LuckyMoneyLikeEvent>() {

		@Override
		public LuckyMoneyLikeEvent createFromParcel(Parcel source) {
			return new LuckyMoneyLikeEvent(source);
		}

		@Override
		public LuckyMoneyLikeEvent[] newArray(int size) {
			return new LuckyMoneyLikeEvent[size];
		}
	};
	private String headerMd5;//领取红包者头像
	private String displayName;//领取红包者展示名称
	private int chatType;//对话类型
	private long chatId;//对话id
	private int fromChatType;//来源对话类型
	private long fromChatId;//来源对话id
	private long senderUid;//发送者UID
	private boolean isSender;//是否是发送者
	private String message;//红包留言
	private String moneyId;//红包id
	private String getMoney;//红包金额（分）
	private String errorMsg;//错误信息
	private boolean isLikeActive;// 是否点赞成功
	private boolean canLikeMore;// 能否继续点赞
	private int likeCount;// 点赞次数
	private boolean existMoreItems;//是否还有更多领取者信息未返回
	private long createTime;//红包创建时间
	private long expireTime;//红包过期时间
	private int sendTotalMoneyNum; // 发放红包总人数
	private String sendTotalMoney; // 红包总额:单位为分
	private int openedTotalMoneyNum; // 领取红包总人数
	private String openedTotalMoney; // 红包被领取总额,单位为分
	private int remainNum; // 剩余可领取的红包个数
	private long overDuration; // 过期倒计时,单位为秒
	private int status; //拆红包状态:1 有红包未拆 2 没有红包未拆 3 红包已过期 4 其它错误
	private int likeStatus;//点赞信息 1:可点赞 2:不可点赞
	/**
	 * Null until set, meaning no rows; a null array is written as length -1 and read back as null.
	 */
	private LuckyMoneyDetailsItem detailItems[]; // 红包领取列表
	/**
	 * serviceType and spNo both start as empty strings and are the last two values in the parcel.
	 */
	private String serviceType;//特定业务类型
	private String spNo;

	/**
	 * 构造函数
	 */
	public LuckyMoneyLikeEvent() {
		// Strings start as empty strings rather than null, so a new event can be shown or
		// parcelled without null checks until a setter stores null.
		headerMd5 = "";
		displayName = "";
		chatType = 0;
		chatId = 0;
		fromChatType = 0;
		fromChatId = 0;
		senderUid = 0;
		isSender = false;
		message = "";
		moneyId = "";
		getMoney = "";
		errorMsg = "";
		isLikeActive = false;
		canLikeMore = false;
		likeCount = 0;
		existMoreItems = false;
		createTime = 0;
		expireTime = 0;
		sendTotalMoneyNum = 0;
		sendTotalMoney = "";
		openedTotalMoneyNum = 0;
		openedTotalMoney = "";
		remainNum = 0;
		overDuration = 0;
		// Starts at 4, the "other error" state in the status legend, so an event that is never
		// filled in reads as a failure.
		status = 4;
		// Starts at 1, the "can like" value in the likeStatus legend.
		likeStatus = 1;
		detailItems = null;
		serviceType = "";
		spNo = "";
	}

	/**
	 * Used only by CREATOR; it skips the public constructor's defaults because readFromParcel
	 * assigns every field.
	 */
	LuckyMoneyLikeEvent(Parcel src) {
		readFromParcel(src);
	}

	@Override
	public int describeContents() {
		// 0 means the event holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// transactionID, isSuccess and responseCode belong to LuckyMoneyEvent and are written
		// first; readFromParcel must read them first in the same order.
		dest.writeInt(transactionID);
		dest.writeByte((byte)(isSuccess ? 1:0));
		dest.writeInt(responseCode);
		dest.writeString(headerMd5);
		dest.writeString(displayName);
		dest.writeInt(chatType);
		dest.writeLong(chatId);
		dest.writeInt(fromChatType);
		dest.writeLong(fromChatId);
		dest.writeLong(senderUid);
		// Booleans are written as one byte, 1 or 0, and read back as true for any non-zero byte.
		dest.writeByte((byte)(isSender ? 1:0));
		dest.writeString(message);
		dest.writeString(moneyId);
		dest.writeString(getMoney);
		dest.writeString(errorMsg);
		dest.writeByte((byte)(isLikeActive ? 1:0));
		dest.writeByte((byte)(canLikeMore ? 1:0));
		dest.writeInt(likeCount);
		dest.writeByte((byte)(existMoreItems ? 1:0));
		dest.writeLong(createTime);
		dest.writeLong(expireTime);
		dest.writeInt(sendTotalMoneyNum);
		dest.writeString(sendTotalMoney);
		dest.writeInt(openedTotalMoneyNum);
		dest.writeString(openedTotalMoney);
		dest.writeInt(remainNum);
		dest.writeLong(overDuration);
		dest.writeInt(status);
		dest.writeInt(likeStatus);
		// Each row is written through LuckyMoneyDetailsItem.writeToParcel after the array length,
		// so that class's field order is part of this layout.
		dest.writeTypedArray(detailItems, flags);
		dest.writeString(serviceType);
		dest.writeString(spNo);
	}

	private void readFromParcel(Parcel src) {
		// Reads in exactly the order writeToParcel wrote; adding a field only to one side shifts
		// every later read, and the two strings at the end would then take bytes meant for other
		// fields.
		transactionID = src.readInt();
		isSuccess = src.readByte() != 0;
		responseCode = src.readInt();
		headerMd5 = src.readString();
		displayName = src.readString();
		chatType = src.readInt();
		chatId = src.readLong();
		fromChatType = src.readInt();
		fromChatId = src.readLong();
		senderUid = src.readLong();
		isSender = src.readByte() != 0;
		message = src.readString();
		moneyId = src.readString();
		getMoney = src.readString();
		errorMsg = src.readString();
		isLikeActive = src.readByte() != 0;
		canLikeMore = src.readByte() != 0;
		likeCount = src.readInt();
		existMoreItems = src.readByte() != 0;
		createTime = src.readLong();
		expireTime = src.readLong();
		sendTotalMoneyNum = src.readInt();
		sendTotalMoney = src.readString();
		openedTotalMoneyNum = src.readInt();
		openedTotalMoney = src.readString();
		remainNum = src.readInt();
		overDuration = src.readLong();
		status = src.readInt();
		likeStatus = src.readInt();
		// Rebuilds the rows with LuckyMoneyDetailsItem.CREATOR; the result is null when null was
		// written.
		detailItems = src.createTypedArray(LuckyMoneyDetailsItem.CREATOR);
		serviceType = src.readString();
		spNo = src.readString();
	}

	public String getHeaderMd5() {
		return headerMd5;
	}

	public void setHeaderMd5(String headerMd5) {
		this.headerMd5 = headerMd5;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public long getChatId() {
		return chatId;
	}

	public void setChatId(long chatId) {
		this.chatId = chatId;
	}

	public int getFromChatType() {
		return fromChatType;
	}

	public void setFromChatType(int fromChatType) {
		this.fromChatType = fromChatType;
	}

	public long getFromChatId() {
		return fromChatId;
	}

	public void setFromChatId(long fromChatId) {
		this.fromChatId = fromChatId;
	}

	public long getSenderUid() {
		return senderUid;
	}

	public void setSenderUid(long senderUid) {
		this.senderUid = senderUid;
	}

	public boolean isSender() {
		return isSender;
	}

	public void setSender(boolean sender) {
		isSender = sender;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMoneyId() {
		return moneyId;
	}

	public void setMoneyId(String moneyId) {
		this.moneyId = moneyId;
	}

	public String getGetMoney() {
		return getMoney;
	}

	public void setGetMoney(String getMoney) {
		this.getMoney = getMoney;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isLikeActive() {
		return isLikeActive;
	}

	public void setLikeActive(boolean likeActive) {
		isLikeActive = likeActive;
	}

	public boolean isCanLikeMore() {
		return canLikeMore;
	}

	public void setCanLikeMore(boolean canLikeMore) {
		this.canLikeMore = canLikeMore;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public boolean isExistMoreItems() {
		return existMoreItems;
	}

	public void setExistMoreItems(boolean existMoreItems) {
		this.existMoreItems = existMoreItems;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public int getSendTotalMoneyNum() {
		return sendTotalMoneyNum;
	}

	public void setSendTotalMoneyNum(int sendTotalMoneyNum) {
		this.sendTotalMoneyNum = sendTotalMoneyNum;
	}

	public String getSendTotalMoney() {
		return sendTotalMoney;
	}

	public void setSendTotalMoney(String sendTotalMoney) {
		this.sendTotalMoney = sendTotalMoney;
	}

	public int getOpenedTotalMoneyNum() {
		return openedTotalMoneyNum;
	}

	public void setOpenedTotalMoneyNum(int openedTotalMoneyNum) {
		this.openedTotalMoneyNum = openedTotalMoneyNum;
	}

	public String getOpenedTotalMoney() {
		return openedTotalMoney;
	}

	public void setOpenedTotalMoney(String openedTotalMoney) {
		this.openedTotalMoney = openedTotalMoney;
	}

	public int getRemainNum() {
		return remainNum;
	}

	public void setRemainNum(int remainNum) {
		this.remainNum = remainNum;
	}

	public long getOverDuration() {
		return overDuration;
	}

	public void setOverDuration(long overDuration) {
		this.overDuration = overDuration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLikeStatus() {
		return likeStatus;
	}

	public void setLikeStatus(int likeStatus) {
		this.likeStatus = likeStatus;
	}

	/**
	 * Returns the stored array itself, not a copy, and may return null.
	 */
	public LuckyMoneyDetailsItem[] getDetailItems() {
		return detailItems;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show up in this event and
	 * in what writeToParcel writes.
	 */
	public void setDetailItems(
		LuckyMoneyDetailsItem[] detailItems) {
		this.detailItems = detailItems;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getSpNo() {
		return spNo;
	}

	public void setSpNo(String spNo) {
		this.spNo = spNo;
	}
}
