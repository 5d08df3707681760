/*
 * Notifies the file-share service at /user/set/upnotify that the parts of a multipart upload have
 * been uploaded, so that it can check them. The single-piece notify loader uses the same path but
 * sends only fid. The constructor stores fid, upload id and completed parts, calls buildParams to
 * build the JSON POST body, and adds destId as x-xplat-account-id only for category 7.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePartComplete;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户文件分享服务：分片文件上传之后
 * 功能:上传完成之后通知服务端进行校验
 *
 */
public class UserSetNotifyMultiplePartUploadLoader extends FileShareLoader {

    /**
     * 分片上传的fid
     */
    private final String fid;
    
    /**
     * 分片上传的bos uploadid
     */
    private final String uploadId;
    
    /**
     * 分片上传上传完成的任务列表
     */
    private final List<FSharePartComplete> partList;

    /**
     * 构造方法:设置默认参数
     * @param fid 文件id
     * @param uploadId 分片上传任务id
     * @param partList 上传完成的分片列表
     */
    public UserSetNotifyMultiplePartUploadLoader(String fid, String uploadId, 
            List<FSharePartComplete> partList, long destId, int category) {
        this.relativeUrl = "/user/set/upnotify";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fid = fid;
        this.uploadId = uploadId;
        this.partList = partList;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
        if(category == 7){
        	addFormField("x-xplat-account-id", destId);
        }
    }

    /**
     * The body is {"fid":...,"uploadId":...,"parts":[{"partNumber":n,"eTag":e},...]}, with parts
     * in list order and in the same shape as the topic completion request. A null partList sends
     * an empty array, and a JSONException makes the method return false without calling setParams.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            int listCount = partList != null ? partList.size() : 0;
            for(int i = 0; i < listCount; i++){
                FSharePartComplete partComplete = partList.get(i);
                JSONObject jsonPart = new JSONObject();
                jsonPart.put("partNumber", partComplete.partNumber);
                jsonPart.put("eTag", partComplete.etag);
                arr.put(jsonPart);
            }
            json.put("fid", fid);
            json.put("uploadId", uploadId);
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
        return "UserSetNotifyMultiplePartUploadLoader";
    }

}
