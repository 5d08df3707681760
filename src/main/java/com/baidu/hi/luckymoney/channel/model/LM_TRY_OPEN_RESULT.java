package com.baidu.hi.luckymoney.channel.model;

/**
 * Result of the try-open step; only SUCCESS lets an envelope be opened.
 */
public enum LM_TRY_OPEN_RESULT {
    SUCCESS,
    FAIL,
}
