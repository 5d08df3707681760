package com.baidu.hi.message.mergedmessage.entity;

import java.io.Serializable;

/**
 * The server's answer to a merged message request: code 200 and the merged message.
 */
public class GetMergedMsgResponseEntity implements Serializable {
    private int code;
    private MergedMessageEntity data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public MergedMessageEntity getData() {
        return data;
    }

    public void setData(MergedMessageEntity data) {
        this.data = data;
    }
}
