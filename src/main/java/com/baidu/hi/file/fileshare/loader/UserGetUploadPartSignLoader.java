/*
 * Requests upload signatures for individual parts of a multipart upload. It uses the same
 * /user/get/upmulti endpoint as the init request, but with op set to "getsign". The constructor
 * stores the file id, the multipart upload task id, the host and the part list, then buildParams
 * serializes them into one JSON POST body. destId is added as x-xplat-account-id only for category
 * 7.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePartRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户发送分享：获取上传sign,分片操作
 * 功能:根据文件id、分片上传任务id、host（bos）及分片信息获取sign
 *
 */
public class UserGetUploadPartSignLoader extends FileShareLoader {

    /**
     * 操作
     */
    private final String operation;
    
    /**
     * 文件id
     */
    private final String fid;
    
    /**
     * 分片上传任务id
     */
    private final String uploadId;
    
    /**
     * 云端bos的host(小文件时为域名：上传时直接使用)
     */
    private final String host;
    
    /**
     * 文件分片的任务列表
     */
    public final List<FSharePartRequest> partList;
    
    /**
     * 构造方法:设置默认参数
     * @param fid 文件id
     * @param uploadId 分片上传任务id
     * @param host  bos的host
     * @param partList 分片任务列表
     */
    public UserGetUploadPartSignLoader(String fid, String uploadId,
            String host,List<FSharePartRequest> partList, long destId, int category) {
        this.relativeUrl = "/user/get/upmulti";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.operation = "getsign";
        this.fid = fid;
        this.uploadId = uploadId;
        this.host = host;
        this.partList = partList;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * Each part becomes {"pn":partNum,"bmd5":bmd5} in list order; for example, two parts give
     * "parts":[{"pn":1,"bmd5":"x"},{"pn":2,"bmd5":"y"}]. A null list sends an empty array. A
     * JSONException prints its trace, and the method then returns false without calling setParams.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("op", operation);
            json.put("fid", fid);
            json.put("uploadId", uploadId);
            json.put("host", host);
            JSONArray arr = new JSONArray();
            int listCount = partList != null ? partList.size() : 0;
            for(int i = 0; i < listCount; i++){
                FSharePartRequest partRequest = partList.get(i);
                JSONObject jsonPart = new JSONObject();
                jsonPart.put("pn", partRequest.partNum);
                jsonPart.put("bmd5", partRequest.bmd5);
                arr.put(jsonPart);
            }
            json.put("parts", arr);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "UserGetUploadPartSignLoader";
    }

}
