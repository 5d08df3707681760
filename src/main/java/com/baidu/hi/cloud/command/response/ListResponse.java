/*
 * Base for all list replies. It copies the raw XML and log id from the wrapped BaseResponse and,
 * for type "A" replies, maps the numeric code to a StatusCode. Each subclass then parses the XML
 * into the public fields below.
 */
package com.baidu.hi.cloud.command.response;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.command.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表相关请求返回
 */
public abstract class ListResponse extends BaseResponse {

    /**
     * 列表类型
     */
    public String listType;

    /**
     * 服务器返回时间戳
     */
    public String timestamp;

    /**
     * 响应模式
     */
    public Command.Mode mode;

    /**
     * list_sync返回的排序字符串
     */
    public String sequence;

    /**
     * 记录
     */
    public final List<CloudListItem> items = new ArrayList<>();

    /**
     * 备用
     */
    public final List<CloudListItem> pendingItems = new ArrayList<>();

    /**
     * 请求标志位
     */
    public String localFlag;

    /**
     * 返回码
     */
    public Command.StatusCode statusCode;

    ListResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        this.setLogId(response.getLogId());

        // Only type "A" gets a status code; for any other type statusCode stays null, so readers
        // must check it before use.
        if (type.equals("A")) {
            statusCode = Command.StatusCode.parse(response.code);
        }
    }
}
