/*
 * Parses a part-upload reply into a status code and the value of that part's ETag header.
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BOS_HEADER_TYPE;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.http.HttpHeader;

public class PartEtagResponse extends BaseResponse {
    public String etag = null;//从响应头获取的etag

    public PartEtagResponse(int code, HttpHeader[] headers, String message) {
        super();
        responseCode = BOS_RESP_CODE.parse(code);
        if (headers != null) {
            for (HttpHeader header : headers) {
                if (BOS_HEADER_TYPE.ETAG.getName().equalsIgnoreCase(header.getName()) && (null != header.getValue())) {
                    // Names match in any case, and a later ETag overwrites an earlier one. Cutting
                    // the first and last characters turns "abc" into abc, and etag stays null when
                    // no ETag is found.
                    etag = header.getValue().substring(1, header.getValue().length() - 1);/* 去掉头尾的双引号 */
                }
            }
        }
    }
}
