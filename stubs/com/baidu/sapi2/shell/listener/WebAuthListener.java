// Stand-in for com.baidu.sapi2.shell.listener.WebAuthListener, the maker's sign-in SDK: told how a sign-in page ended.
package com.baidu.sapi2.shell.listener;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.shell.result.WebAuthResult;

public abstract class WebAuthListener {
    public void beforeSuccess(SapiAccount account) {
    }

    public abstract void onSuccess(WebAuthResult result);

    public abstract void onFailure(WebAuthResult result);
}
