/*
 * Describes one issued command: its enum command type, a trace ID, the request content, a free
 * type string and a platform number. The content is typed as the base CommandEntity, so a concrete
 * payload such as UploadLogEntity can be stored there and must be cast back by whoever reads it.
 * toString prints all five fields for logging.
 */
package com.baidu.hi.eapp.entity;

public class IssueCommandEntity {

	/**
	 * 命令类型
	 */
	private ISSUE_COMMAND_TYPE commandType;

	/**
	 * 事务ID
	 */
	private String traceId;

	/**
	 * 具体请求的内容实体
	 */
	private CommandEntity contentEntity;

	/**
	 * This string type is separate from the enum commandType, and each is set and read on its own.
	 */
	private String type;

	private int platform;

	public ISSUE_COMMAND_TYPE getCommandType() {
		return commandType;
	}

	public void setCommandType(ISSUE_COMMAND_TYPE commandType) {
		this.commandType = commandType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public CommandEntity getContentEntity() {
		return contentEntity;
	}

	public void setContentEntity(CommandEntity contentEntity) {
		this.contentEntity = contentEntity;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int plat) {
		this.platform = plat;
	}

	@Override
	public String toString() {
		// The platform value is labelled "plat" in the output, and contentEntity is printed
		// through its own toString.
		return "IssueCommandEntity [commandType=" + commandType + ", traceId=" + traceId + ", plat=" + platform +", contentEntity="
				+ contentEntity + ", type=" + type + "]";
	}
}
