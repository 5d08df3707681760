package com.baidu.hi.entity.json;

import java.util.List;

/**
 * Parameters of the page's picture upload calls: the local ids of the pictures.
 */
public class PicJsMethodParamsEntity {

    private List<String> lids;

    public List<String> getLids() {
        return lids;
    }

    public void setLids(List<String> lids) {
        this.lids = lids;
    }
}
