/*
 * Builds a "user_option" event whose only parameter is the option code given to the constructor;
 * the name and 0L are handed to CommonEventReport.
 */
package com.baidu.hi.utils.report;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.CommonEventReport;

/**
 * 用户在设置页的操作上报；option 是操作编号（如 1 进入设置、2 通知设置改动、4/5 打开/关闭某个开关）。
 */
public class UserOptionReport extends CommonEventReport {

    static final String EVENT_NAME = "user_option";

    private final int option;

    public UserOptionReport(int option) {
        super(EVENT_NAME, 0L);
        this.option = option;
    }

    @Override
    protected JSONObject getParams() {
        JSONObject object = new JSONObject();
        // The code is sent unchanged, so option 4 gives {"option":4}.
        object.put("option", option);
        return object;
    }
}
