// Stand-in for com.baidu.sapi2.shell.result.WebAuthResult, the maker's sign-in SDK: how a sign-in page ended.
package com.baidu.sapi2.shell.result;

import com.baidu.sapi2.result.SapiResult;

public class WebAuthResult extends SapiResult {
}
