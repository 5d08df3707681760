/*
 * Builds a share event report: the constructor fixes the event name and id, and getParams turns
 * the share kind and its data into a two-key JSON object.
 */
package com.baidu.hi.utils.report;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.CommonEventReport;

/**
 * 分享上报
 */
public class ShareReport extends CommonEventReport {


    public enum TYPE {
        IMAGE("image"), WEB("web"), PUBVCARD("pubvcard");

        final String name;

        TYPE(String name) {
            this.name = name;
        }
    }

    private final TYPE type;
    private final String data;

    public ShareReport(@NonNull TYPE type,
                       @NonNull String data) {
        super("client_share", 354134687L);
        this.type = type;
        this.data = data;
    }

    @Override
    protected JSONObject getParams() {
        JSONObject object = new JSONObject();
        // type.name reads the enum's own field, not Enum.name(), so IMAGE is written as "image",
        // not "IMAGE".
        object.put("share_type", type.name);
        object.put("share_data", data);
        return object;
    }

}
