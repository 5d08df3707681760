// Stand-in for com.baidu.webkit.sdk.ValueCallback, the maker's web view SDK: the callback that
// receives a value (a chosen file, a script's result); same contract as android.webkit.ValueCallback.
package com.baidu.webkit.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
