/*
 * Describes a GET that asks for the create status of one money id. It has no body; buildParams
 * writes the id into the query of the relative URL, so the constructor sets no path of its own.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;

public class QueryCreateStatusRequest extends HttpBaseRequest {
    private final String moneyId;

    public QueryCreateStatusRequest(String moneyId,
            LmChannelType channelType, String bduss, Context context) {
        super();
        this.moneyId = moneyId;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setMethod(LM_REQUEST_METHOD.GET);
        setChannelType(channelType);
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyQueryCreateStatusRequest";
    }

    public void buildParams() {
        // For example, moneyId "m1" gives "querycreatestatus?moneyid=m1", and a null id is
        // formatted as "null".
        setRelativeUrl(
                String.format("querycreatestatus?moneyid=%1$s",
                        moneyId));
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryCreateStatusRequest{"
                + "moneyID='" + moneyId + '\''
                + "} " + super.toString();
    }
}
