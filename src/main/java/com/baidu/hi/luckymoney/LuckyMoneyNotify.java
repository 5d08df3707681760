/*
 * Holds a lucky-money notification read from a JSON payload and carries it between Android
 * components as a Parcelable. fromJson builds an instance from the nested JSON text in the
 * payload's des field. writeToParcel and readFromParcel must keep the same field order so that
 * CREATOR can rebuild an equal object.
 */
package com.baidu.hi.luckymoney;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckyMoneyNotify implements Parcelable {
    private static final String TAG = LuckyMoneyNotify.class.getSimpleName();
    /**
     * Only the parcel code and toString read this field; no getter exposes it.
     */
    private String senderUid;
    private String moneyId;
    private String mMessage;
    private long mChatId;
    private int mChatType;

    /**
     * Private so that instances come only from fromJson or from a Parcel.
     */
    private LuckyMoneyNotify() {
    }

    LuckyMoneyNotify(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The framework calls createFromParcel and newArray, which forward to the two helper methods
     * above them.
     */
    public static final Parcelable.Creator<LuckyMoneyNotify> CREATOR = new Creator<LuckyMoneyNotify>() {
        public LuckyMoneyNotify createNotify(Parcel in) {
            return new LuckyMoneyNotify(in);
        }
        public LuckyMoneyNotify[] newNotifyArray(int size) {
            return new LuckyMoneyNotify[size];
        }
        @Override
        public LuckyMoneyNotify createFromParcel(Parcel source) {
            return createNotify(source);
        }
        @Override
        public LuckyMoneyNotify[] newArray(int size) {
            return newNotifyArray(size);
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one method without the
     * other scrambles every field after the change.
     */
    private void readFromParcel(Parcel in) {
        senderUid = in.readString();
        moneyId = in.readString();
        mMessage = in.readString();
        mChatId = in.readLong();
        mChatType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderUid);
        dest.writeString(moneyId);
        dest.writeString(mMessage);
        dest.writeLong(mChatId);
        dest.writeInt(mChatType);
    }

    /**
     * Returns null when the payload is null, or when its des text does not parse as a JSON object;
     * the parse error is logged. Missing keys inside des do not cause a failure, because
     * optString, optLong and optInt give empty text or 0.
     */
    public static LuckyMoneyNotify fromJson(JSONObject payload) {
        LuckyMoneyNotify notify = null;
        if (payload != null) {
            try {
                String des = payload.optString("des");
                JSONObject popContent = new JSONObject(des);
                notify = new LuckyMoneyNotify();
                notify.senderUid = popContent.optString("sender_uid");
                notify.moneyId = popContent.optString("moneyid");
                notify.mMessage = popContent.optString("msg");
                notify.mChatId = popContent.optLong("chat_id");
                notify.mChatType = popContent.optInt("chat_type");
            } catch (JSONException e) {
                LogUtil.d(TAG, "LuckyMoneyNotify::JSONException");
            }
        }
        return notify;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public long getChatId() {
        return mChatId;
    }

    public int getChatType() {
        return mChatType;
    }

    @Override
    public String toString() {
        return "mSenderUid: " + senderUid +
                " mMoneyId: " + moneyId +
                " mMessage: " + mMessage +
                " mChatId: " + mChatId +
                " mChatType: " + mChatType;
    }
}
