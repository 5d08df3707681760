/*
 * Holds a reply's raw body bytes, with its status mapped through BOS_RESP_CODE.parse; the headers
 * are not read.
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.http.HttpHeader;

public class DataResponse extends BaseResponse {
    private final byte[] data;

    public DataResponse(int code, HttpHeader[] headers, byte[] bytes) {
        super();
        this.responseCode = BOS_RESP_CODE.parse(code);
        this.data = bytes;
    }
}
