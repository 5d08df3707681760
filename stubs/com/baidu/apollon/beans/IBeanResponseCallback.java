// Stand-in for com.baidu.apollon.beans.IBeanResponseCallback, the maker's payment SDK: the answer to one request (bean).
package com.baidu.apollon.beans;

public interface IBeanResponseCallback {
    void onBeanExecSuccess(int what, Object response, String msg);

    void onBeanExecFailure(int what, int errorCode, String msg);
}
