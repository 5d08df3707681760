/*
 * Holds the options for a selection: mode, a select-type bit mask, a limit, a title, single, multi
 * and VIP-only switches, VIP ids and names, a notice, a source id and a list of chats to exclude.
 * It carries them between Android components as a Parcel. Callers fill an instance through the
 * setters, and addExclude can be chained. The receiver gets a copy rebuilt by CREATOR through the
 * Parcel constructor and reads it with the getters. writeToParcel and the Parcel constructor share
 * one field order, so a field added to one must go in at the same position in the other.
 */
package com.baidu.hi.entity;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectParameters implements Parcelable {

	/**
	 * Android finds this public static field by name to rebuild instances, and createFromParcel
	 * hands the work to the package-private Parcel constructor.
	 */
	public static final Creator<SelectParameters> CREATOR = new Creator<SelectParameters>() {
		@Override
		public SelectParameters createFromParcel(Parcel source) {
			return new SelectParameters(source);
		}

		@Override
		public SelectParameters[] newArray(int size) {
			return new SelectParameters[size];
		}
	};
	private int mode;
	private int selectType;
	private Map<Integer, List<Long>> selectedGroupIds;
	private Map<Integer, List<Long>> selectedUserIds;
	private int limit;
	private String title;
	
	/**
	 * Defaults to true only for instances made with the no-argument constructor; a parceled copy
	 * takes whatever byte was written.
	 */
	private boolean multiSelect = true;
	private boolean singleSelect = false;
	private boolean vipOnly = false;
	private List<Long> vipIds;
	private String notice;
	@SuppressLint("UseSparseArrays")
	private Map<Long, String> vipPersonName;
	private long fromId;
	/**
	 * Starts empty rather than null so addExclude can append without a check; the Parcel
	 * constructor swaps in a fresh list.
	 */
	private List<ExcludeEntity> excludeList = new ArrayList<SelectParameters.ExcludeEntity>();
	public SelectParameters() {
		
	}
	
	@SuppressLint("UseSparseArrays")
	SelectParameters(Parcel in){
		mode = in.readInt();
		selectType = in.readInt();
		selectedGroupIds = in.readHashMap(Map.class.getClassLoader());
		selectedUserIds = in.readHashMap(Map.class.getClassLoader());
		limit = in.readInt();
		title = in.readString();
		// Each flag is written as its own pair of byte values (1/0, 2/3, 4/5), so each test
		// compares against the value that means true; singleSelect true is written as 2 and reads
		// back true, while false is written as 3 and reads back false.
		multiSelect = in.readByte() == 1;
		singleSelect = in.readByte() == 2;
		vipOnly = in.readByte() == 4;		
		fromId = in.readLong();
		excludeList = new ArrayList<SelectParameters.ExcludeEntity>();
		in.readTypedList(excludeList, ExcludeEntity.CREATOR);
		
		notice = in.readString();
		// After unparceling, vipIds and vipPersonName are never null, because fresh containers are
		// created first and then filled by readList and readMap.
		vipIds = new ArrayList<Long>();
		vipPersonName = new HashMap<Long, String>();
		in.readList(vipIds, Long.class.getClassLoader());
		in.readMap(vipPersonName, HashMap.class.getClassLoader());
	}

	

	public boolean isVipOnly() {
		return vipOnly;
	}
	
	public void setVipOnly(boolean vipOnly) {
		this.vipOnly = vipOnly;
	}
	
	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public List<Long> getVipIds() {
		return vipIds;
	}

	public void setVipIds(List<Long> vipIds) {
		this.vipIds = vipIds;
	}

	public Map<Long, String> getVipPersonName() {
		return vipPersonName;
	}

	public void setVipPersonName(Map<Long, String> vipPersonName) {
		this.vipPersonName = vipPersonName;
	}

	public long getFromId() {
		return fromId;
	}

	public void setFromId(long fromId) {
		this.fromId = fromId;
	}

	/**
	 * Appends one (type, id) rule and returns this object so calls chain, e.g. addExclude(a,
	 * 1).addExclude(b, 2); duplicates are appended again.
	 */
	public SelectParameters addExclude(int ruleType, long id) {
		excludeList.add(new ExcludeEntity(ruleType, id));
		return SelectParameters.this;
	}
	/**
	 * Returns the live list, so a caller's changes show up in the next writeToParcel.
	 */
	public List<ExcludeEntity> getExcludeList() {
		return excludeList;
	}



	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}
	
    public int getMode() {
		return mode;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}


	public int getSelectType() {
		return selectType;
	}


	public void setSelectType(int selectType) {
		this.selectType = selectType;
	}

	/** The select type is the mask of what the search covers (bit 2 friends, 4 groups, 8 topics, ...). */
	public int getSearchTypes() {
		return selectType;
	}

	private int selectFlag;
	private boolean supportFileHelper;

	public void setSelectFlag(int selectFlag) {
		this.selectFlag = selectFlag;
	}

	public void setSupportFileHelper(boolean supportFileHelper) {
		this.supportFileHelper = supportFileHelper;
	}


	public int getLimit() {
		return limit;
	}


	public void setLimit(int limit) {
		this.limit = limit;
	}


	public boolean isMultiSelect() {
		return multiSelect;
	}


	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public void setSingleSelect(boolean singleSelect) {
		this.singleSelect = singleSelect;
	}
	
	public boolean isSingleSelect() {
		return singleSelect;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here is the contract that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mode);
		dest.writeInt(selectType);
		dest.writeMap(selectedGroupIds);
		dest.writeMap(selectedUserIds);
		dest.writeInt(limit);
		dest.writeString(title);
		dest.writeByte((byte) (multiSelect ? 1 : 0));
		dest.writeByte((byte) (singleSelect ? 2 : 3));
		dest.writeByte((byte) (vipOnly ? 4 : 5));
		dest.writeLong(fromId);
		dest.writeTypedList(excludeList);
		dest.writeString(notice);
		dest.writeList(vipIds);
		dest.writeMap(vipPersonName);
	}

	/**
	 * An immutable (type, id) pair that names one chat to leave out. It parcels itself as an int
	 * followed by a long, and two entries are equal when both values match.
	 */
	public static class ExcludeEntity implements Parcelable {
		public final int chatType;
		public final long chatId;
		
		ExcludeEntity (int mChatType, long mChatId) {
			this.chatType = mChatType;
			this.chatId = mChatId;
		}
		
		public static final Creator<ExcludeEntity> CREATOR = new Creator<ExcludeEntity>() {
			@Override
			public ExcludeEntity createFromParcel(Parcel source) {
				return new ExcludeEntity(source);
			}

			@Override
			public ExcludeEntity[] newArray(int size) {
				return new ExcludeEntity[size];
			}
		};

		ExcludeEntity(Parcel in) {
			chatType = in.readInt();
			chatId = in.readLong();
		}
		
		@Override
		public boolean equals(Object o) {
			return (o instanceof ExcludeEntity)
					&& chatType == ((ExcludeEntity)o).chatType 
					&& chatId == ((ExcludeEntity)o).chatId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(chatType);
			dest.writeLong(chatId);
		}
	}
	
	

}
