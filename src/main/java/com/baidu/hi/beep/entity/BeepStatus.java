package com.baidu.hi.beep.entity;

/**
 * The state of the latest gesture verification.
 */
public enum BeepStatus {
    DEFAULT,
    SUCCESS,
    FAILED
}
