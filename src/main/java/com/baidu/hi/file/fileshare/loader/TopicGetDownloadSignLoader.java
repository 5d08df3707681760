/*
 * Builds a POST to topic/get/downloadsign under FShareConstants.fileBaseUrl with a JSON body of
 * tid, fid, rd and host. Everything is stored and the body is built in the constructor, so only a
 * listener needs setting before load. The body has the same shape as the group download-sign
 * request, except that the id goes out as tid.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取话题文件下载签名
 */
public class TopicGetDownloadSignLoader extends FileShareLoader {

    private final long tid;
    private final String fid;
    /**
     * Sent under the key rd.
     */
    private final int rangeDays;
    private final String host;
    private final long fsDbId; // FsDBid

    public TopicGetDownloadSignLoader(long fsDBId, long tid, String fid, int rd, String host) {
        this.relativeUrl = "topic/get/downloadsign";
        this.baseUrl = FShareConstants.fileBaseUrl;

        this.fsDbId = fsDBId;
        this.tid = tid;
        this.fid = fid;
        this.rangeDays = rd;
        this.host = host;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Writes tid, fid, rd and host into params and reports success. On JSONException it returns
     * false and params keep their previous value, and the constructor ignores the result. Under
     * org.json put rules, a null fid or host is dropped.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("tid", tid);
            jsonobj.put("fid", fid);
            jsonobj.put("rd", rangeDays);
            jsonobj.put("host", host);

            setParams(jsonobj.toString());
            isOK = true;
        } catch (JSONException e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }

    @Override
    public String getOperationName() {
        return "TopicGetDownloadSign";
    }

    @Override
    public String toString() {
        return "TopicGetDownloadSignLoader [fsDBId=" + fsDbId + ", tid=" + tid + ", fid=" + fid + ", rd=" + rangeDays + ", host="
                + host + ", isReady=" + isReady + ", baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl + ", method=" + method
                + ", params=" + params + ", loaderListener=" + loaderListener + "]";
    }
}
