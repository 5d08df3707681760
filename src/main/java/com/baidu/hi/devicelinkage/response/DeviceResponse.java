/*
 * Wraps a device-protocol reply, copying only the XML body into the inherited xml field.
 */
package com.baidu.hi.devicelinkage.response;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * 设备协议的response
 */
public class DeviceResponse extends BaseResponse {

    //创建实例
    public DeviceResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
