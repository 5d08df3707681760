/*
 * Base result type built from the code, msg and type fields of a JSON reply; RequestExecutor
 * creates subclasses through their JSONObject constructor.
 */
package com.baidu.eap.lib.network;

import org.json.JSONObject;

public class Response {

    public int code;
    public String errorMsg;
    public int type;

    /**
     * Checks the code field in the JSON body, not the HTTP status, which execute has already
     * required to be 200.
     */
    public boolean isSuccess(){
        return code == 200;
    }

    public String getErrorMsg(){
        return errorMsg;
    }

    public int getCode(){
    	return code;
    }
    
    public int getErrorMessageType(){
    	return type;
    }

    public Response() {
    }

    public Response(JSONObject json) throws Exception{
        // optInt turns missing numeric fields into 0, so a reply without "code" is not a success.
        this.code = json.optInt("code");
        this.errorMsg = json.optString("msg");
        this.type = json.optInt("type");
    }
}
