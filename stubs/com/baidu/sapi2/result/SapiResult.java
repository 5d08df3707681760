// Stand-in for com.baidu.sapi2.result.SapiResult, the maker's sign-in SDK: the code and message of an answer.
package com.baidu.sapi2.result;

public class SapiResult {
    public static final int RESULT_CODE_SUCCESS = 0;
    /** The session's bduss is not valid (any more). */
    public static final int ERROR_CODE_BDUSS_EXPIRED = 400021;
    /** No sign-in service could be reached. */
    public static final int ERROR_CODE_NO_SERVICE = -202;

    private int resultCode;
    private String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
