/*
 * Parses a packet-detail query reply. The constructor hands a non-empty body to parseBody, which
 * fills the inherited code and errorMsg from the status object and reads the top-level money. It
 * then builds a like extension when like_active is present, and reads the detail-level statuses,
 * the paging flag and the open records from the detail object. Results are exposed through
 * getters, and getOpenItems hands out the list field itself.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LmLikeStatus;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenLikeExtension;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 红包详情查询响应
 */
public class QueryDetailResponse extends BaseResponse {

    private LuckyMoneyOpenDetail detail;
    private int money;
    private LM_MONEY_STATUS moneyStatus;
    private LuckyMoneyOpenLikeExtension likeExtension;
    private boolean existMoreItems;
    private LmLikeStatus likeStatus;
    /**
     * Final and created up front, so getOpenItems never returns null, even when parsing is skipped
     * or fails. Calling parseBody a second time appends to this same list.
     */
    private final List<LuckyMoneyOpenItem> openItems = new ArrayList<>();

    public QueryDetailResponse(final String body) {
        if (!TextUtils.isEmpty(body)) {
            parseBody(body);
        }
    }

    public void parseBody(final String body) {
        try {
            final JSONObject jBody = new JSONObject(body);

            // A status value that is not valid JSON object text throws, and the catch then skips
            // everything after this point.
            final String jStatus = readString(jBody, "status");
            if (!TextUtils.isEmpty(jStatus)) {
                final JSONObject jStatusObject = new JSONObject(jStatus);
                code = LM_CHANNEL_CODE.parse(readInt(jStatusObject, "code"));
                errorMsg = readString(jStatusObject, "msg");
            }
            money = readInt(jBody, "money");

            // 一赞到底
            if (jBody.has("like_active")) {
                // Only the presence of like_active is tested. The extension reads the whole body,
                // not the detail object.
                likeExtension = LuckyMoneyOpenLikeExtension.fromJson(jBody, this);
            }


            final JSONObject detailObject = readJSONObject(jBody, "detail");
            // Without a detail object, detail, moneyStatus and likeStatus stay null,
            // existMoreItems stays false, and openItems stays empty.
            if (detailObject != null) {
                detail = LuckyMoneyOpenDetail.fromJson(detailObject, this);

                // money_status and like_status are read from detail, not the top level. Unknown
                // codes fall back to EXPIRED and LIKE_UNFINISHED.
                moneyStatus = LM_MONEY_STATUS.parse(readInt(detailObject, "money_status"));
                existMoreItems = readBoolean(detailObject, "exist_more_items");
                likeStatus = LmLikeStatus.parse(readInt(detailObject, "like_status"));

                final JSONArray jOpenItems = readJSONArray(detailObject, "open_items");
                if (jOpenItems != null && jOpenItems.length() > 0) {
                    for (int i = 0; i < jOpenItems.length(); ++i) {
                        // getJSONObject throws if an element is not an object, so one bad element
                        // ends the loop while keeping the items already added.
                        final JSONObject jitem = jOpenItems.getJSONObject(i);
                        if (jitem != null) {
                            final LuckyMoneyOpenItem item = LuckyMoneyOpenItem.fromJson(jitem, this);
                            openItems.add(item);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "LuckyMoneyQueryDetailResponse";
    }

    public int getMoney() {
        return money;
    }

    public LM_MONEY_STATUS getMoneyStatus() {
        return moneyStatus;
    }

    public List<LuckyMoneyOpenItem> getOpenItems() {
        return openItems;
    }

    public LuckyMoneyOpenDetail getDetail() {
        return detail;
    }

    public LuckyMoneyOpenLikeExtension getLikeExtension() {
        return likeExtension;
    }

    public boolean isExistMoreItems() {
        return existMoreItems;
    }

    public LmLikeStatus getLikeStatus() {
        return likeStatus;
    }

    @Override
    public String toString() {
        return "LuckyMoneyQueryDetailResponse{" +
                "detail=" + detail +
                ", money=" + money +
                ", moneyStatus=" + moneyStatus +
                ", likeExtension=" + likeExtension +
                ", existMoreOpenItems=" + existMoreItems +
                ", likeStatus=" + likeStatus +
                ", openItemList=" + openItems +
                "} " + super.toString();
    }
}
