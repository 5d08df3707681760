package com.baidu.hi.hpOfficeScreen.result;

import com.baidu.hi.hpOfficeScreen.PluginInvoker;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResultReporter {
    /**
     * This field is static, so every reporter shares it. While it is 0, report() does nothing.
     */
    public static long agentId = 0;
    private int errorCode;
    private String errorMessage;
    private String param;

    public void setResult(int ecode, String emsg, String param) {
        this.errorCode = ecode;
        this.errorMessage = emsg;
        this.param = param;
    }

    public void report() {
        // Sends the stored result to the pending plugin callback as a JSON string with code 9999,
        // and only when an agent id is set.
        if (agentId != 0) {
            //准备结果
            JSONObject result = new JSONObject();
            try {
                result.put("agentId", agentId);
                result.put("ecode", errorCode);
                // With org.json, putting a null value removes the key, so a null message or param
                // is left out of the JSON.
                result.put("emsg", errorMessage);
                result.put("param", param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //上报结果
            if (PluginInvoker.pendingCallback != null) {
                PluginInvoker.pendingCallback.onResult(9999, result.toString());
            }
        }
    }
}
