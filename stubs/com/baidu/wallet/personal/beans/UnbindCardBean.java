// Stand-in for com.baidu.wallet.personal.beans.UnbindCardBean, the maker's payment SDK: the request that unbinds a card. There is no wallet service here: it always fails.
package com.baidu.wallet.personal.beans;

import com.baidu.apollon.beans.IBeanResponseCallback;

public class UnbindCardBean {
    /** The request's id (what) in the callback. */
    public static final int BEAN_ID = 514;
    /** Error code of a request that could not be sent. */
    public static final int ERROR_UNAVAILABLE = -1;

    private IBeanResponseCallback callback;
    private String cardNo;
    private String phoneNo;
    private boolean usePass;
    private String value;

    public void setResponseCallback(IBeanResponseCallback callback) {
        this.callback = callback;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setUsePass(boolean usePass) {
        this.usePass = usePass;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void execBean() {
        if (callback != null) {
            callback.onBeanExecFailure(BEAN_ID, ERROR_UNAVAILABLE, "");
        }
    }
}
