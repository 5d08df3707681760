/*
 * Parses the open reply, which has the same shape as the like reply but no like data and an extra
 * in_process flag. Status is read as text and parsed again for code and msg. Top-level keys give
 * the amount, the in-process flag, service type and sp_no. The optional detail object supplies the
 * detail model, money status, the more-items flag and the open items.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LM_MONEY_STATUS;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenDetail;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyOpenItem;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenResponse extends BaseResponse {
    private int money;
    private boolean inProcess;
    private String serviceType;
    private String spNo;
    private LuckyMoneyOpenDetail detail;
    private LM_MONEY_STATUS moneyStatus;
    /**
     * Never null; it is filled only from detail.open_items.
     */
    private final List<LuckyMoneyOpenItem> openItemList = new ArrayList<>();
    private boolean existMoreOpenItems;

    public OpenResponse(String body) {
        // Empty input leaves money at 0, inProcess false and the list empty.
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
            money = readInt(json, "money");
            // An absent or non-boolean in_process reads as false.
            inProcess = readBoolean(json, "in_process");
            serviceType = readString(json, "service_type");
            spNo = readString(json, "sp_no");
            JSONObject detailJson = readJSONObject(json, "detail");
            // detail and moneyStatus are set only when a detail object is present; otherwise both
            // stay null.
            if (detailJson != null) {
                detail = LuckyMoneyOpenDetail.fromJson(detailJson, this);
                moneyStatus = LM_MONEY_STATUS.parse(readInt(detailJson, "money_status"));
                existMoreOpenItems = readBoolean(detailJson, "exist_more_items");
                JSONArray openItems = readJSONArray(detailJson, "open_items");
                // An empty or missing open_items leaves the list empty without entering the loop.
                if (openItems != null && openItems.length() > 0) {
                    for (int idx = 0; idx < openItems.length(); idx++) {
                        // An element that is not an object throws JSONException, which ends the
                        // parse and keeps earlier items.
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
        return "LuckyMoneyOpenResponse";
    }

    public int getMoney() {
        return money;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public LuckyMoneyOpenDetail getDetail() {
        return detail;
    }

    public LM_MONEY_STATUS getMoneyStatus() {
        return moneyStatus;
    }

    public List<LuckyMoneyOpenItem> getOpenItemList() {
        // Returns the live list, not a copy.
        return openItemList;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSpNo() {
        return spNo;
    }

    public boolean isExistMoreOpenItems() {
        return existMoreOpenItems;
    }

    @Override
    public String toString() {
        return "LuckyMoneyOpenResponse{" +
                "detail=" + detail +
                ", money=" + money +
                ", inProcess=" + inProcess +
                ", serviceType='" + serviceType + '\'' +
                ", spNo='" + spNo + '\'' +
                ", moneyStatus=" + moneyStatus +
                ", existMoreOpenItems=" + existMoreOpenItems +
                ", openItemList=" + openItemList +
                "} " + super.toString();
    }
}
