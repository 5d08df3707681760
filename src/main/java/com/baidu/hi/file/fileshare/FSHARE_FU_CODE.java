/*
 * Maps an integer status to a failure or success constant; parse scans the constants for a
 * matching code.
 */
package com.baidu.hi.file.fileshare;

public enum FSHARE_FU_CODE {
    FALSE(0),      //失败
    TRUE(1);        //成功

    final int code;

    FSHARE_FU_CODE(int code) {
        this.code = code;
    }

    private int getCode() { return code;}

    public static FSHARE_FU_CODE parse(int code) {
        for (FSHARE_FU_CODE s : FSHARE_FU_CODE.values()) {
            if(s.getCode() == code ) {
                return s;
            }
        }
        // Any unmatched code, such as 2, counts as failure.
        return FSHARE_FU_CODE.FALSE;
    }
}
