/*
 * Queries status data for a device. The account's imid is sent as the uid header, and the body is
 * one query element with qtid, device id, device md5 and a client_ability of 1.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;

public class QueryStatusDataCommand extends BatchBaseCommand {
    private String qtid;
    private String deviceId;
    private final String deviceMd5;

    /**
     * @param qtid  标识
     * @param tpl   设备标识
     * @param usign 设备md5
     */
    public QueryStatusDataCommand(String qtid,
                                  String tpl,
                                  String usign) {

        super("query_status_data", "1.0");
        this.qtid = qtid;
        this.deviceId = tpl;
        this.deviceMd5 = usign;
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        markXpType();
    }

    @Override
    protected String buildContent() {
        // A null or empty qtid or deviceId is replaced with an empty string, and the field keeps
        // that value, so the attribute reads "" rather than "null". deviceMd5 gets no such
        // replacement.
        if (TextUtils.isEmpty(qtid)) {
            qtid = "";
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }


        StringBuilder content = new StringBuilder();

        content.append("<query ")
                .append("qtid=\"" + qtid + "\" ")
                .append("device_id=\"" + deviceId + "\" ")
                .append("device_md5=\"" + deviceMd5 + "\" ")
                .append("client_ability=\"" + 1  + "\"")
                .append("/>");

        return content.toString();
    }

    public static String getCommandKey() {
        return "query:query_status_data";
    }
}
