/*
 * Describes a GET that pages through the queryuser list for one year. The constructor stores the
 * query values and sets up session, URL, method and channel. buildQuery then puts those values
 * into the relative URL as query parameters rather than into a body.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_QUERY_LIST_TYPE;
import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;

import java.util.Locale;

public class QueryListRequest extends HttpBaseRequest {
    private final int pageNo;
    private final LM_QUERY_LIST_TYPE queryType;
    private final int pageSize;
    private final int year;

    public QueryListRequest(LM_QUERY_LIST_TYPE queryType, int pageNo, int pageSize, int year,
                            LmChannelType channelType, String bduss, Context context) {
        this.queryType = queryType;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.year = year;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext2.im.example/luckymoney/"));
        setMethod(LM_REQUEST_METHOD.GET);
        setChannelType(channelType);
        // Must follow the field assignments, because the query string is built from them.
        buildQuery();
    }

    @Override
    public String getRequestName() {
        return "LuckyMoneyQueryListRequest";
    }

    public void buildQuery() {
        // Locale.US keeps the digits ASCII whatever the device locale; for type code 1, page 2 and
        // size 20 this gives queryuser?querytype=1&pageno=2&pagesize=20&version=2&year= followed
        // by the year. A null queryType throws from getCode here, inside the constructor.
        String query = String.format(Locale.US,
                "queryuser?querytype=%1$d&pageno=%2$d&pagesize=%3$d&version=%4$d&year=%5$d",
                queryType.getCode(), pageNo, pageSize,
                2, year);
        setRelativeUrl(query);
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryListRequest{" +
                "pageNo=" + pageNo +
                ", queryType=" + queryType +
                ", pageSize=" + pageSize +
                ", year=" + year +
                "} " + super.toString();
    }
}
