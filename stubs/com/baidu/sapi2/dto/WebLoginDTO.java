// Stand-in for com.baidu.sapi2.dto.WebLoginDTO, the maker's sign-in SDK: how the sign-in page starts.
package com.baidu.sapi2.dto;

import java.util.List;

public class WebLoginDTO {
    public String loginType;
    public List<PassNameValuePair> extraParams;
}
