// Stand-in for com.baidu.sapi2.dto.AccountCenterDTO, the maker's sign-in SDK: the session the account centre opens with.
package com.baidu.sapi2.dto;

public class AccountCenterDTO {
    public String bduss;
}
