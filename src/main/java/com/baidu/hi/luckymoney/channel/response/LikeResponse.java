/*
 * Parses a reply that reports an amount, a status, a list of open items and like data. Top-level
 * keys give money, service type and sp_no. When both like_active and like_more are present, they
 * also give a like extension. The optional detail object supplies the open detail, money status,
 * like status, a more-items flag and the open_items list. Nested models are built by their
 * fromJson methods, which also receive this response.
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

public class LikeResponse extends BaseResponse {
    private int money;
    private String serviceType;
    private String spNo;
    private LuckyMoneyOpenDetail detail;
    private LM_MONEY_STATUS moneyStatus;
    /**
     * Final and created empty, so getOpenItemList never returns null; parsing only appends to it.
     */
    private final List<LuckyMoneyOpenItem> openItemList = new ArrayList<>();
    private LuckyMoneyOpenLikeExtension likeExtension;
    private boolean existMoreOpenItems;
    private LmLikeStatus likeStatus;

    public LikeResponse(String body) {
        // Parsing runs in the constructor, so the getters reflect the body as soon as the object
        // exists.
        if (!TextUtils.isEmpty(body)) {
            parseResponse(body);
        }
    }

    public void parseResponse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String statusString = readString(json, "status");
            if (!TextUtils.isEmpty(statusString)) {
                JSONObject statusJson = new JSONObject(statusString);
                code = LM_CHANNEL_CODE.parse(readInt(statusJson, "code"));
                errorMsg = readString(statusJson, "msg");
            }
            // Through the BaseResponse helpers, missing numeric keys read as 0 and missing strings
            // as null.
            money = readInt(json, "money");
            serviceType = readString(json, "service_type");
            spNo = readString(json, "sp_no");
            // Both keys must be present; with only one of them, likeExtension stays null.
            if (json.has("like_active") && json.has("like_more")) {
                likeExtension = LuckyMoneyOpenLikeExtension.fromJson(json, this);
            }
            JSONObject detailJson = readJSONObject(json, "detail");
            // Without detail, the fields detail, moneyStatus and likeStatus stay null,
            // existMoreOpenItems stays false and the list stays empty.
            if (detailJson != null) {
                detail = LuckyMoneyOpenDetail.fromJson(detailJson, this);
                // A money_status or like_status missing from detail is parsed as 0.
                moneyStatus = LM_MONEY_STATUS.parse(readInt(detailJson, "money_status"));
                existMoreOpenItems = readBoolean(detailJson, "exist_more_items");
                likeStatus = LmLikeStatus.parse(readInt(detailJson, "like_status"));
                JSONArray openItems = readJSONArray(detailJson, "open_items");
                // Entries are added in array order; three open_items give a list with three items
                // at indexes 0 to 2.
                if (openItems != null && openItems.length() > 0) {
                    for (int idx = 0; idx < openItems.length(); idx++) {
                        // getJSONObject throws for an entry that is not an object, which ends
                        // parsing and keeps the items already added.
                        JSONObject openItemJson = openItems.getJSONObject(idx);
                        if (openItemJson != null) {
                            LuckyMoneyOpenItem openItem = LuckyMoneyOpenItem.fromJson(openItemJson, this);
                            openItemList.add(openItem);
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
        return "LuckyMoneyLikeResponse";
    }

    public LuckyMoneyOpenDetail getDetail() {
        return detail;
    }

    public int getMoney() {
        return money;
    }

    public LM_MONEY_STATUS getMoneyStatus() {
        return moneyStatus;
    }

    public List<LuckyMoneyOpenItem> getOpenItemList() {
        // Returns the internal list itself, so a caller's changes show in this response.
        return openItemList;
    }

    public LuckyMoneyOpenLikeExtension getLikeExtension() {
        return likeExtension;
    }

    public boolean isExistMoreOpenItems() {
        return existMoreOpenItems;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSpNo() {
        return spNo;
    }

    public LmLikeStatus getLikeStatus() {
        return likeStatus;
    }

    @Override
    public String toString() {
        return "LuckyMoneyLikeResponse{" +
                "detail=" + detail +
                ", money=" + money +
                ", serviceType='" + serviceType + '\'' +
                ", spNo='" + spNo + '\'' +
                ", likeExtension=" + likeExtension +
                ", moneyStatus=" + moneyStatus +
                ", openItemList=" + openItemList +
                ", existMoreOpenItems=" + existMoreOpenItems +
                ", likeStatus=" + likeStatus +
                "} " + super.toString();
    }
}
