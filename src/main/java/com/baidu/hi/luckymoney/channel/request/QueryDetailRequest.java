/*
 * Describes a GET for envelope details, built from a money id and optional paging values. The
 * constructor stores them, uses a second base URL, and lets buildParams put everything into the
 * query of the relative URL.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;

import java.util.Locale;

public class QueryDetailRequest extends HttpBaseRequest {
    private final long lastQueryTime;
    private final String moneyId;
    private final long lastUid;
    private final int limit;

    public QueryDetailRequest(String moneyId,
            long lastQueryTime, long lastUid, int limit,
            LmChannelType channelType, String bduss, Context context) {
        super();
        this.moneyId = moneyId;
        this.lastQueryTime = lastQueryTime;
        this.lastUid = lastUid;
        this.limit = limit;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext2.im.example/luckymoney/"));
        setMethod(LM_REQUEST_METHOD.GET);
        setChannelType(channelType);
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyQueryDetailRequest";
    }

    public void buildParams() {
        // A limit of 0 sends only the money id, with no paging values.
        if (limit != 0) {
            // Locale.US keeps the %d digits ASCII. A lastUid of 0 is sent empty; for example, m1,
            // 100, 0, 20 gives "querydetail?moneyid=m1&lastQueryTime=100&lastUid=&limit=20".
            setRelativeUrl(
                String.format(Locale.US,
                        "querydetail?moneyid=%1$s&lastQueryTime=%2$d&lastUid=%3$s&limit=%4$d",
                        moneyId, lastQueryTime, lastUid == 0 ? "" : Long.toString(lastUid), limit));
        } else {
            // Only %s is used here, so the locale does not change the output.
            setRelativeUrl(
                String.format(Locale.getDefault(),
                    "querydetail?moneyid=%1$s",
                    moneyId));
        }
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryDetailRequest{"
                + "lasQueryTime=" + lastQueryTime
                + ", moneyID='" + moneyId + '\''
                + ", lasUid=" + lastUid
                + ", limit=" + limit
                + "} " + super.toString();
    }
}
