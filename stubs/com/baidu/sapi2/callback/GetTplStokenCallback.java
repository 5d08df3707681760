// Stand-in for com.baidu.sapi2.callback.GetTplStokenCallback, the maker's sign-in SDK.
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetTplStokenResult;

public interface GetTplStokenCallback extends SapiCallback<GetTplStokenResult> {
}
