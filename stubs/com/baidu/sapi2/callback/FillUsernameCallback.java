// Stand-in for com.baidu.sapi2.callback.FillUsernameCallback, the maker's sign-in SDK.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.FillUsernameResult;
import com.baidu.sapi2.result.SapiResult;

/**
 * Adds expired-session and already-has-username outcomes to the request steps.
 */
public interface FillUsernameCallback extends SapiCallback<SapiResult> {
    void onBdussExpired(SapiResult result);

    void onUserHaveUsername(FillUsernameResult result);
}
