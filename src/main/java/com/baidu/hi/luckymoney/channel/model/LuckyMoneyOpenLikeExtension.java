/*
 * Carries the like-related claim data of a packet: whether the like condition is met, whether more
 * can be earned, the total like count and an array of amounts. The fields are written only through
 * private setters called from fromJson. Outside code can read a parsed instance but cannot
 * reassign its fields.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.response.BaseResponse;

import org.json.JSONObject;

/** 查看赞领取信息 */
public class LuckyMoneyOpenLikeExtension {
    private boolean likeActive; // 拆赞红包条件是否满足
    private boolean likeMore;   // 是否还能赚更多的钱
    private int likeCount;      // 总赞数
    private int[] likeMoneys;   // 拆赞红包集合

    public LuckyMoneyOpenLikeExtension() {
        // empty constructor
    }

    public boolean isLikeActive() {
        return likeActive;
    }

    private void setLikeActive(boolean active) {
        likeActive = active;
    }

    public int getLikeCount() {
        return likeCount;
    }

    private void setLikeCount(int count) {
        likeCount = count;
    }

    public boolean isLikeMore() {
        return likeMore;
    }

    private void setLikeMore(boolean more) {
        likeMore = more;
    }

    public int[] getLikeMoneys() {
        return likeMoneys;
    }

    private void setLikeMoneys(int[] moneys) {
        likeMoneys = moneys;
    }


    /**
     * Reads four keys through the response helpers and stores each through its private setter. The
     * like_moneys array is stored as returned, and getLikeMoneys hands back that same reference,
     * so changing its elements changes this instance.
     */
    public static LuckyMoneyOpenLikeExtension fromJson(JSONObject json, BaseResponse response) {
        final LuckyMoneyOpenLikeExtension extension = new LuckyMoneyOpenLikeExtension();

        extension.setLikeActive(response.readBoolean(json, "like_active"));
        extension.setLikeMore(response.readBoolean(json, "like_more"));
        extension.setLikeCount(response.readInt(json, "like_count"));
        extension.setLikeMoneys(response.readIntArray(json, "like_moneys"));

        return extension;
    }

    @Override
    public String toString() {
        return "LuckyMoneyOpenLikeExtension{" +
                "likeActive=" + likeActive +
                ", likeMore=" + likeMore +
                ", likeCount=" + likeCount +
                '}';
    }
}
