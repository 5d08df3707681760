// Stand-in for com.baidu.wallet.api.IWalletListener, the maker's payment SDK: what the wallet asks of the app.
package com.baidu.wallet.api;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.Set;

public interface IWalletListener {
    void login(ILoginBackListener listener);

    boolean startPage(String url);

    boolean callShare(Activity activity, Map<String, String> params, ILightappInvokerCallback callback);

    boolean getCurrentLocation(ILocationCallback callback);

    Set<String> getMethodList();

    void lightappInvoke(Context context, String params, ILightappInvokerCallback callback);
}
