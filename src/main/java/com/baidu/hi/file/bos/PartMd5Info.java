/*
 * Description of one part of a file, stored as its part number, MD5 string, start value and size;
 * it has no setters, so each value is fixed at construction, and toString renders all four for
 * logging.
 */
package com.baidu.hi.file.bos;

public class PartMd5Info {
	private int partNumber;
	private String md5;
	private long partStart;
	private long partSize;
	
	public PartMd5Info(int partNumber, String md5, long partStart, long partSize) {
		super();
		this.partNumber = partNumber;
		this.md5 = md5;
		this.partStart = partStart;
		this.partSize = partSize;
	}
	
	public int getPartNumber() {
		return partNumber;
	}
	
	public String getMd5() {
		return md5;
	}
	
	public long getPartStart() {
		return partStart;
	}
	
	public long getPartSize() {
		return partSize;
	}

	@Override
	public String toString() {
		return "PartMD5 [partNumber=" + partNumber + ", md5=" + md5 + ", partStart=" + partStart + ", partSize="
				+ partSize + "]";
	}
	
	
}
