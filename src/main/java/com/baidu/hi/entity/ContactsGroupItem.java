/*
 * Holds one group entry of the contacts menu. Several accessors are aliases: getGroupName,
 * getSortKey and setTitle all use teamName, and getItemType and setItemType use teamType, so a
 * write made through one name is seen through the others.
 */
package com.baidu.hi.entity;

/**
 * 通讯录中的每一个menu项
 * 
 */
public class ContactsGroupItem {
	private int teamType; // 对应后台系统定义的组类型
	private long groupId;
	private String teamName; // 组名
	private int totalCount;
	private String displayName; // icon对应的名字

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getTeamType() {
		return teamType;
	}

	public void setTeamType(int teamType) {
		this.teamType = teamType;
	}

	/**
	 * Prints groupId, teamName, totalCount and displayName only; teamType and selectCount are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("groupId=");
		builder.append(groupId);
		builder.append(",");
		builder.append("teamName=");
		builder.append(teamName);
		builder.append(",");
		builder.append("totalCount=");
		builder.append(totalCount);
		builder.append(",");
		builder.append("displayName=");
		builder.append(displayName);
		return builder.toString();
	}


	/**
	 * The selection count is kept apart from totalCount and changes only through its own setter.
	 */
	private int selectCount;

	public String getGroupName() {
		return teamName;
	}

	/**
	 * The item's title: the group name.
	 */
	public void setTitle(String title) {
		this.teamName = title;
	}

	public int getItemType() {
		return teamType;
	}

	public void setItemType(int itemType) {
		this.teamType = itemType;
	}

	/**
	 * The name the item is listed and titled under.
	 */
	public String getSortKey() {
		return teamName;
	}

	public int getSelectCount() {
		return selectCount;
	}

	public void setSelectCount(int selectCount) {
		this.selectCount = selectCount;
	}
}
