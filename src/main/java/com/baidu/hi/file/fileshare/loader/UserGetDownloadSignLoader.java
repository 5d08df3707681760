/*
 * Asks the file-share service at /user/get/download on Constant.FILE_SHARE_BASE_URL for a download
 * signature for a file sent by another user. The constructor stores sender, fid, gid and host,
 * then calls buildParams to put them in a JSON POST body. Only when category is 7 does it add
 * destId as the x-xplat-account-id form field, after the body is built.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户发送分享：获取下载签名
 * 功能:根据要下载的文件（被分享方发送）信息文件id、host（bos）等信息获取sign
 *
 */
public class UserGetDownloadSignLoader extends FileShareLoader {

    /**
     * 客户端上传文件id
     */
    private final long fsDbId;

    /**
     * 发送者uid
     */
    private final long senderId;

    /**
     * 文件id
     */
    private final String fid;
    
    /**
     * 群号:分享到群时为对应群号
     */
    private final long gid;

    /**
     * 云端bos的host(小文件时为域名：下载时直接使用)
     */
    private final String host;

    /**
     * 构造方法:设置默认参数
     * @param fsDbId 本地数据库id
     * @param senderId 发送者uid
     * @param fid 文件id
     * @param gid 群id
     * @param host host（bos）
     * @param destId 目标账号id
     * @param category 目标类型，为7时附带目标账号id
     */
    public UserGetDownloadSignLoader(long fsDbId, long senderId, String fid, long gid,
            String host, long destId, int category) {
        this.relativeUrl = "/user/get/download";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fsDbId = fsDbId;
        this.senderId = senderId;
        this.fid = fid;
        this.gid = gid;
        this.host = host;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        // Any category other than 7 sends no account-id field, and destId is then not used at all.
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * A JSONException prints nothing here: the method returns false and setParams is not called.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("sender", senderId);
            json.put("fid", fid);
            // A gid of 0 or below leaves the key out entirely, so gid 0 gives
            // {"sender":...,"fid":...,"host":...} with no gid key.
            if(gid > 0){
                json.put("gid", gid);
            }
            json.put("host", host);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "UserGetDownloadSignLoader";
    }

    public String toString(){
        return "UserGetDownloadSignLoader "
                + "[fsDBId=" + fsDbId
                + ", sender=" + senderId
                + ", fid=" + fid
                + ", gid=" + gid
                + ", host=" + host
                + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl
                + ", method=" + method
                + ", params=" + params
                + "]";
    }

}
