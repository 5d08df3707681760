/*
 * Holds a parsed search-style response built by CommandFactory.parseMeetingCommand. The top-level
 * error code and message, the content's param and result type, and the nested result's
 * description, URL, title, subtitle, image, jump URL and text-to-speech text all land in their own
 * fields. It does no validation, and the parser fills every string with optString, so absent keys
 * read as empty strings, not null. Title, subtitle, image, jump URL and error message have setters
 * only and are read back only through toString.
 */
package com.baidu.hi.voicecontrol.d;

public class MeetingCommand {

	//错误码
	private int errorCode;
	//错误信息
	private String errorMsg;
	//可用与结果二次数据获取
	private String param;
	//搜索结果类别
	private String resultType;
	//摘要/描述
	private String desc;
	//结果地址
	private String url;
	//结果标题
	private String title;
	//结果副标题
	private String subtitle;
	//首部图
	private String img;
	//跳转URL
	private String jumpUrl;
	//文字转语音
    private String ttsText;
	
	public String getTtsText() {
        return ttsText;
    }

    public void setTtsText(String ttsText) {
        this.ttsText = ttsText;
    }

    /**
     * Zero when the response has no numeric "error_code", because the parser uses optInt.
     */
    public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
	
	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setImg(String img) {
		this.img = img;
	}
	
	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}
	
	@Override
	public String toString() {
		return "MeetingCommand [errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", param=" + param + ", resultType=" + resultType + ", desc=" + desc
				+ ", url=" + url + ", title=" + title + ", subtitle=" + subtitle + ", img=" + img + ", jumpUrl=" + jumpUrl
				+ ", ttsText=" + ttsText + "]";
	}
	
}
