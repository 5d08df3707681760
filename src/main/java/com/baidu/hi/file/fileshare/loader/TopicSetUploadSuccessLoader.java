/*
 * Builds the POST that reports a finished topic upload to the file service at
 * topic/set/uploadsuccess on FShareConstants.fileBaseUrl. The topic id and file id go in a JSON
 * body, not in the URL, and the constructor stores both ids before calling buildParams, which
 * reads them.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题：上传完成
 * 功能:通知服务端文件上传成功
 *
 */
public class TopicSetUploadSuccessLoader extends FileShareLoader {

    /**
     * 客户端上传文件id
     */
    private final long fsDbId;
    
    /**
     * 群号
     */
    private final long tid;
    
    /**
     * 文件id
     */
    private final String fid;

    /**
     * 构造方法:设置默认参数
     * @param fsDbId
     */
    public TopicSetUploadSuccessLoader(long fsDbId, long tid, String fid) {
        this.relativeUrl = "topic/set/uploadsuccess";
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.tid = tid;
        this.fid = fid;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Serializes tid and fid into one JSON object; for example, tid 12 and fid "f1" give
     * {"tid":12,"fid":"f1"}. On JSONException it prints the trace, skips setParams and returns
     * false.
     */
    public boolean buildParams() {
        boolean result = false;
        JSONObject object = new JSONObject();
        try {
            object.put("tid", tid);
            object.put("fid", fid);
            setParams(object.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "TopicSetUploadSuccessLoader";
    }
    
    public String toString(){
        // isReady is written as a fixed false, not read from any state.
        return "TopicSetUploadSuccessLoader "
                + "[fsDBId=" + fsDbId
                + ", tid=" + tid
                + ", fid=" + fid
                + ", isReady=false"
                + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl
                + ", method=" + method
                + ", params=" + params
                + ", loaderListener=" + loaderListener
                + "]";
    }

}
