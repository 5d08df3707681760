/*
 * Holds the content part of a parsed voice result: a list of item strings and the JsonRes with the
 * recognition details, all of which toString prints.
 */
package com.baidu.hi.voicecontrol.model;

import java.util.List;

public class Content {
	private List<String> items;
	private JsonRes jsonRes;

    public void setItems(List<String> items) {
        this.items = items;
    }

    public JsonRes getJsonRes() {
        return jsonRes;
    }

    public void setJsonRes(JsonRes jsonRes) {
        this.jsonRes = jsonRes;
    }

    @Override
    public String toString() {
        return "Content [item=" + items + ", jsonRes=" + jsonRes + "]";
    }
}
