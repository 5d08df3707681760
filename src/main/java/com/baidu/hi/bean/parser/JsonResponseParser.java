/*
 * Turns a JSON reply into a DownloadEntity by copying error_code into the status and error_msg
 * into the status text. A non-empty content string is handed to the ListProvider, whose items
 * become the entity's list data.
 */
package com.baidu.hi.bean.parser;

import android.text.TextUtils;

import com.baidu.hi.entity.DownloadEntity;
import com.baidu.hi.listener.ListProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {
    public DownloadEntity parse(final String json, final ListProvider listProvider) {
        final DownloadEntity body = new DownloadEntity();
        try {
            final JSONObject jsonObj = new JSONObject(json);

            body.setStatus(jsonObj.getInt("error_code"));
            body.setStatusText(jsonObj.getString("error_msg"));
            final String content = jsonObj.getString("content");
            if (!TextUtils.isEmpty(content)) {
                if (listProvider != null) {
                    body.setListData(listProvider.getItems(content));
                }
            }
        } catch (JSONException e) {
            // A parse error ends the reading early, so the caller gets whatever was set so far;
            // for example, if error_msg is missing, the status is set but the text is not.
            return body;
        }
        return body;
    }
}
