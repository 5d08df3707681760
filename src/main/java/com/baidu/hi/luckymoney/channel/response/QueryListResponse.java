/*
 * Parses a packet-list query reply into the inherited status fields, three summary counts and a
 * list of ListItem rows. The constructor parses only a non-empty body. Each row is built by
 * ListItem.fromJson, with this response passed in for its read helpers.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.ListItem;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 红包列表查询响应
 */
public class QueryListResponse extends BaseResponse {

    private int bestCount;
    private int totalCount;
    private int totalMoney;
    /**
     * Never null. It stays empty when the body is empty or has no items array, and parseBody
     * appends to it rather than replacing it.
     */
    private final List<ListItem> items = new ArrayList<>();

    public QueryListResponse(final String body) {
        if (!TextUtils.isEmpty(body)) {
            parseBody(body);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyQueryListResponse";
    }

    public void parseBody(final String body) {
        try {
            final JSONObject jBody = new JSONObject(body);

            // A status value that is not JSON object text throws, so the counts and items that
            // follow are left unread.
            final String jStatus = readString(jBody, "status");
            if (!TextUtils.isEmpty(jStatus)) {
                final JSONObject jStatusObject = new JSONObject(jStatus);
                code = LM_CHANNEL_CODE.parse(readInt(jStatusObject, "code"));
                errorMsg = readString(jStatusObject, "msg");
            }
            // The three summary values come from the top level, not from the items, so they are
            // not recomputed from the list.
            totalCount = readInt(jBody, "total_count");
            bestCount = readInt(jBody, "best_count");
            totalMoney = readInt(jBody, "total_money");
            final JSONArray jItems = readJSONArray(jBody, "items");
            if (jItems != null && jItems.length() > 0) {
                for (int i = 0; i < jItems.length(); ++i) {
                    // A non-object element makes getJSONObject throw, which ends the loop with
                    // earlier rows kept.
                    final JSONObject jitem = jItems.getJSONObject(i);
                    if (jitem != null) {
                        final ListItem item = ListItem.fromJson(jitem, this);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getBestCount() {
        return bestCount;
    }

    public int getTotalMoney() {
        return totalMoney;
    }

    public List<ListItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryListResponse{" +
                "bestCount=" + bestCount +
                ", totalCount=" + totalCount +
                ", totalMoney=" + totalMoney +
                ", itemList=" + items +
                "} " + super.toString();
    }
}
