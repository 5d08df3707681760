/*
 * Maps numeric codes and names to three command types; both parse methods scan values() in
 * declaration order and return UNKNOWN when nothing matches.
 */
package com.baidu.hi.eapp.entity;

public enum ISSUE_COMMAND_TYPE {
    UNKNOWN(0, "unknown"),
    UPLOAD_LOG(1, "upload_log"),
    SET_LOG_LEVEL(2, "set_log_level");


    private final int code;
    private final String name;

    private int getCode() {
        return code;
    }

    private String getName() {
        return name;
    }

    ISSUE_COMMAND_TYPE(int code, String name) {
        this.code = code;
        this.name = name;
    }


    public static ISSUE_COMMAND_TYPE parse(int code) {
        for (ISSUE_COMMAND_TYPE item : ISSUE_COMMAND_TYPE.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive, so "UPLOAD_LOG" or null gives UNKNOWN, as does
     * "unknown" itself.
     */
    public static ISSUE_COMMAND_TYPE parse(String name) {
        for (ISSUE_COMMAND_TYPE item : ISSUE_COMMAND_TYPE.values()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return UNKNOWN;
    }

}
