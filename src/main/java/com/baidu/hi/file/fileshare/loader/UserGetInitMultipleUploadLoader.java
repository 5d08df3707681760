/*
 * Requests permission to start a multipart upload from /user/get/upmulti on
 * Constant.FILE_SHARE_BASE_URL, with the op field set to "init" so the same endpoint can serve
 * other operations. The constructor stores the file name, size, both MD5 values and host, then
 * buildParams packs them with op and category into a JSON POST body. The category argument only
 * decides whether destId is attached as x-xplat-account-id; it never reaches the body.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户发送分享：获取分片上传许可
 * 功能:获取分片上传任务的id、host等信息
 *
 */
public class UserGetInitMultipleUploadLoader extends FileShareLoader {

    /**
     * 操作
     */
    private final String operation;
    
    /**
     * 文件名(需要转码)
     */
    private final String fn;
    
    /**
     * 文件大小（分片文件的总大小）
     */
    private final long fs;

    /**
     * 文件类型：固定为0
     */
    private final int category;
    
    /**
     * 文件md5
     */
    private final String md5;
    
    /**
     * 分块md5(整个文件的md5)
     */
    private final String bmd5;
    
    /**
     * 云端bos的host(小文件时为域名：上传时直接使用)
     */
    private final String host;

    /**
     * 构造方法:设置默认参数
     */
    public UserGetInitMultipleUploadLoader(String fn, long fs, String md5,
            String bmd5, String host, long destId, int category) {
        this.relativeUrl = "/user/get/upmulti";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.operation = "init";
        this.fn = fn;
        this.fs = fs;
        // This assigns the field, which the parameter of the same name shadows. The body therefore
        // always sends category 0, while the check below reads the parameter.
        this.category = 0;
        this.md5 = md5;
        this.bmd5 = bmd5;
        this.host = host;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * For example, fn "a.txt" and fs 1024 give
     * {"op":"init","fn":"a.txt","fs":1024,"category":0,...} plus md5, bmd5 and host. On
     * JSONException it prints the trace and returns false without calling setParams.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("op", operation);
            json.put("fn", fn);
            json.put("fs", fs);
            json.put("category", category);
            json.put("md5", md5);
            json.put("bmd5", bmd5);
            json.put("host", host);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "UserGetInitMultipleUploadLoader";
    }
    
    public String toString(){
        return "UserGetInitMultipleUploadLoader "
                + "[op=" + operation
                + ", fn=" + fn
                + ", fs=" + fs
                + ", category=" + category
                + ", md5=" + md5
                + ", bmd5=" + bmd5
                + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl
                + ", method=" + method
                + "]";
    }

}
