package com.baidu.hi.voicecontrol.model2;

import com.baidu.hi.search.entity.ContactEntity;

import java.util.List;

/**
 * 搜索模型结构封装类
 */
public class SearchResultHolder {
    // 联系人搜索结果集合
    private List<ContactEntity> searchResults;

    public List<ContactEntity> getSearchResults() {
        return searchResults;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through here.
     */
    public void setSearchResults(List<ContactEntity> result) {
        this.searchResults = result;
    }
}
