/*
 * Named result codes for BOS operations: HTTP 200 and 206 plus local codes 10008 to 10011 for send
 * timeout, general error, network error and unknown error, each with a short text.
 */
package com.baidu.hi.file.bos;

public enum BOS_RESP_CODE {
	/**
	 * 存入成功 */
	
	SUCCESS(200, "success"), 
	
	PART_SUCCESS(206, "Partial Content Success"),
	
	/**
	 * 发送请求超时
	 */
	SEND_TIMEOUT(10008, "send timeout"), 
	/**
     * 存入错误
     */
	ERROR(10009, "error"),
	
	/**
	 * 获取网络错误
	 */
	GET_NETWORK_ERROR(10010, "unknown error"),
	
	/**
	 * 未知错误
	 */
	UNKNOWN_ERROR(10011, "unknown error");

    private final int code;
    
    public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	final String name;

	BOS_RESP_CODE(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static BOS_RESP_CODE parse(int code) {
        for (BOS_RESP_CODE r : BOS_RESP_CODE.values()) {
            if (r.getCode() == code) {
                return r;
            }
        }
        // A code with no matching constant falls back to ERROR rather than UNKNOWN_ERROR; for
        // example, parse(404) returns ERROR.
        return ERROR;
    }
}
