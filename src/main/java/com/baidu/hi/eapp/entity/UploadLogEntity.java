/*
 * Command payload asking the client to upload its log. It carries a time window given by two
 * timestamps, a destination URL and a force flag. Because it extends CommandEntity, it can be
 * carried as the content of an IssueCommandEntity.
 */
package com.baidu.hi.eapp.entity;

/**
 * 上传客户端日志实体类
 */
public class UploadLogEntity extends CommandEntity{

	/**
	 * 开始时间戳
	 */
	private long beginTimestamp;

	/**
	 * 结束时间戳
	 */
	private long endTimestamp;

	/**
	 * 日志文件上传路径
	 */
	private String destUrl;

	/**
	 * 是否强制上传日志
	 */
	private boolean force;

	public long getBeginTimestamp() {
		return beginTimestamp;
	}

	public void setBeginTimestamp(long beginTimestamp) {
		this.beginTimestamp = beginTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public String getDestUrl() {
		return destUrl;
	}

	public void setDestUrl(String destUrl) {
		this.destUrl = destUrl;
	}

	public void setForce(String value) {
	   // Only the exact string "1" turns force on; null, "0", "true" or any other text leave it
	   // false. Each call overwrites the previous value.
	   force = "1".equals(value);
	}

	public boolean isForce(){
	   return force;
	}

	@Override
	public String toString() {
		// Prints all four fields for logging.
		return "UploadLogEntity [beginTimestamp=" + beginTimestamp + ", endTimestamp=" + endTimestamp + ", destUrl="
				+ destUrl + ", force=" + force + "]";
	}

}
