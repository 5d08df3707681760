// Stand-in for com.baidu.sapi2.dto.WebRegDTO, the maker's sign-in SDK: how the sign-up page starts.
package com.baidu.sapi2.dto;

import java.util.List;

public class WebRegDTO {
    public String regType;
    public List<PassNameValuePair> extraParams;
}
