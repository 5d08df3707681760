/*
 * Wraps a new-message push: it copies the base response and its XML, then has a ChatMessage parse
 * itself from the whole response.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage;

/*
 * 新消息推送通知
 */
public class TmsgNotifyResponse extends BaseResponse {

    /**
     * Created along with this object and filled by the constructor; final, so the reference never
     * changes after that.
     */
    public final ChatMessage tmsgNotify = new ChatMessage();

    public TmsgNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        tmsgNotify.parse(response);
    }

    @Override
    public String toString() {
        return "TmsgNotifyResponse{mn=" + tmsgNotify + "} " + super.toString();
    }
}
