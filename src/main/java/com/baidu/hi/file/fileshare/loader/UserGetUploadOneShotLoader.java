/*
 * Requests upload information for a file sent in one piece, not split into parts, from
 * /user/get/uponeshot on Constant.FILE_SHARE_BASE_URL. The constructor stores name, size, both MD5
 * values and host. buildParams maps them to the short keys fn, fs, md5, bmd5 and host in a JSON
 * POST body, alongside a category of 0. When the category argument is 7, destId is added as the
 * x-xplat-account-id form field once the body exists, and fsDbId only appears in toString.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户发送分享：获取非分片上传信息
 * 功能:获取非分片上传的上传信息
 *
 */
public class UserGetUploadOneShotLoader extends FileShareLoader {

    /**
     * 客户端上传文件id
     */
    private final long fsDbId;
    
    /**
     * 文件名(需要转码)
     */
    private final String fileName;
    
    /**
     * 文件大小
     */
    private final long fileSize;

    /**
     * 文件类型：固定为0
     */
    private final int category;
    
    /**
     * 文件md5
     */
    private final String fileMd5;
    
    /**
     * 分块md5(整个文件的md5)
     */
    private final String httpMd5;
    
    /**
     * 云端bos的host(小文件时为域名：上传时直接使用)
     */
    private final String bosHost;

    /**
     * 构造方法:设置默认参数
     */
    public UserGetUploadOneShotLoader(long fsDbId, String fileName, long fileSize, String fileMd5,
            String httpMd5, String bosHost, long destId, int category) {
        this.relativeUrl = "/user/get/uponeshot";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fsDbId = fsDbId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        // The field is fixed at 0; the constructor parameter category shadows it and is used only
        // for the account-id check.
        this.category = 0;
        this.fileMd5 = fileMd5;
        this.httpMd5 = httpMd5;
        this.bosHost = bosHost;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * The field names differ from the wire keys: fileName goes to fn, fileSize to fs, fileMd5 to
     * md5, httpMd5 to bmd5 and bosHost to host. If a JSONException is thrown, it returns false
     * without setting params.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("fn", fileName);
            json.put("fs", fileSize);
            json.put("category", category);
            json.put("md5", fileMd5);
            json.put("bmd5", httpMd5);
            json.put("host", bosHost);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "UserGetUploadOneShotLoader";
    }
    
    public String toString(){
        return "UserGetUploadOneShotLoader "
                + "[fsDBId=" + fsDbId
                + ", fileName=" + fileName
                + ", fileSize=" + fileSize
                + ", category=" + category
                + ", fileMd5=" + fileMd5
                + ", httpMd5=" + httpMd5
                + ", bosHost=" + bosHost
                + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl
                + ", method=" + method
                + ", params=" + params
                + "]";
    }

}
