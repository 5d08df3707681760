/*
 * Builds the request that tells the file service a multipart topic upload is complete. The
 * constructor fixes a POST to the topic completemultipartupload path on
 * FShareConstants.fileBaseUrl, with tid, fid and upid carried in the query string. It then calls
 * buildParams, which turns the finished parts into a JSON body and hands it to setParams. The
 * fields must be assigned before buildParams runs because it reads partList, and fsDbId is carried
 * only for toString.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FSharePartComplete;
import com.baidu.hi.file.fileshare.FShareConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题：上传完成分片文件
 * 功能:按照服务端逻辑完成分片上传
 *
 */
public class TopicSetCompleteMultipartUploadLoader extends FileShareLoader {

    /**
     * 客户端上传文件id
     */
    private final long fsDbId;
    
    /**
     * 上传完成后的分片列表
     */
    private final List<FSharePartComplete> partList;

    /**
     * 构造方法:设置默认参数
     * @param fsDbId
     * @param partList 参数为实体
     */
    public TopicSetCompleteMultipartUploadLoader(long fsDbId, long tid, String fid, String uploadId, List<FSharePartComplete> partList) {
        this.relativeUrl = "topic/set/completemultipartupload?tid=" + tid + "&fid=" + fid + "&upid=" + uploadId;
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.partList = partList;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Produces {"parts":[...]} with one object per part in list order. For example, parts 1/"a"
     * and 2/"b" give {"parts":[{"partNumber":1,"eTag":"a"},{"partNumber":2,"eTag":"b"}]}, and a
     * null or empty list still yields an empty parts array. If a JSONException is thrown, it
     * prints the stack trace, skips setParams and returns false.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject object = new JSONObject();
        try {
            
            JSONArray arr = new JSONArray();
            int listCount = partList != null ? partList.size() : 0;
            for(int i = 0; i < listCount; i++){
                FSharePartComplete partComplete = partList.get(i);
                JSONObject json = new JSONObject();
                json.put("partNumber", partComplete.partNumber);
                json.put("eTag", partComplete.etag);
                arr.put(json);
            }
            object.put("parts", arr);
            setParams(object.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "TopicSetCompleteMultipartUploadLoader";
    }
    
    public String toString(){
        return "TopicSetCompleteMultipartUploadLoader "
                + "[fsDBId=" + fsDbId
                + ", partResponseList=" + partList
                + ", isReady=false"
                + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl
                + ", method=" + method
                + ", params=" + params
                + ", loaderListener=" + loaderListener
                + "]";
    }

}
