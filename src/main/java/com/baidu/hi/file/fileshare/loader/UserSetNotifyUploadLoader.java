/*
 * Tells the file-share service at /user/set/upnotify that a single-piece upload has finished,
 * sending only the file id as a JSON POST body. The constructor stores fid before buildParams
 * reads it, and adds destId as x-xplat-account-id only when category is 7.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户发送分享：上传完成之后
 * 功能:上传完成之后通知服务端进行校验
 *
 */
public class UserSetNotifyUploadLoader extends FileShareLoader {
    
    /**
     * 文件id
     */
    private final String fid;
    
    /**
     * 构造方法:设置默认参数
     * @param fid 文件id
     */
    public UserSetNotifyUploadLoader(String fid, long destId, int category) {
        this.relativeUrl = "/user/set/upnotify";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fid = fid;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * Yields {"fid":"..."}; on JSONException it returns false without setting params.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("fid", fid);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "UserSetNotifyUploadLoader";
    }

}
