// Stand-in for com.baidu.sapi2.result.GetTplStokenResult, the maker's sign-in SDK: tokens for other services, by service name.
package com.baidu.sapi2.result;

import java.util.Map;

public class GetTplStokenResult extends SapiResult {
    public Map<String, String> tplStokenMap;
}
