/*
 * Record attached to OriginResult that holds corpusNo, errorNo, idx, resType and sn. It has
 * setters only, so its values are read back only through toString, which prints all five.
 */
package com.baidu.hi.voicecontrol.model;

public class Result {
	private Long corpusNo;
	private int errorNo;
	private int idx;
	private int resType;
	private String sn;

    public void setCorpusNo(Long corpusNo) {
        this.corpusNo = corpusNo;
    }

    public void setErrorNo(int errorNo) {
        this.errorNo = errorNo;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        return "Result [corpusNo=" + corpusNo + ", errorNo=" + errorNo + ", idx=" + idx + ", resType=" + resType + ", sn=" + sn
                + "]";
    }
}
