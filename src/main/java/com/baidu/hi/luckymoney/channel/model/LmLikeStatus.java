package com.baidu.hi.luckymoney.channel.model;

/**
 * @brief 一赞到底状态
 */
public enum LmLikeStatus {
    /**
     * 点赞未完成
     */
    LIKE_UNFINISHED(1),
    /**
     * 点赞已完成
     */
    LIKE_FINISHED(2),
    /**
     * 中奖
     */
    LIKE_SUCCESS(3),
    /**
     * 爆炸中
     */
    LIKE_EXPLODING(4),
    /**
     * 已爆炸
     */
    LIKE_EXPLODED(5),;

    private final int code;

    private int getCode() {
        return code;
    }

    LmLikeStatus(final int code) {
        this.code = code;
    }

    /**
     * Unknown codes, such as 0 or 6, map to LIKE_UNFINISHED, so a bad value cannot be told apart
     * from a real status 1.
     */
    public static LmLikeStatus parse(final int likeStatus) {
        for (LmLikeStatus status : LmLikeStatus.values()) {
            if (status.getCode() == likeStatus) {
                return status;
            }
        }
        return LmLikeStatus.LIKE_UNFINISHED;
    }
}
