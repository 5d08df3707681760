package com.baidu.hi.bean.response;

/**
 * An event request (event:event_request) that came in the message sync list, kept with its xml.
 */
public class ImageTypeDetector extends BaseResponse {

    public ImageTypeDetector(final BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
