/*
 * Requests an upload signature for a group file by POSTing gid, fn, fs, md5, host and bmd5 to
 * group/get/uploadsign. The constructor stores every value, selects POST and builds the JSON body
 * at once, so the request content is fixed at construction.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成签名api
 */
public class GroupGetUploadSignLoader extends FileShareLoader {

    private final long gid;
    private final String fileName;
    private final long fileSize;
    private final String fileMd5;
    /**
     * Sent under the key host.
     */
    private final String bosHost;
    /**
     * Sent under the key bmd5; it comes from the constructor's bMd5 argument.
     */
    private final String httpMd5;
    private final long fsDbId; // 本地数据表ID

    public GroupGetUploadSignLoader(long fsDbId, long gid, String fn, long fizeSize, String md5, String host, String bMd5) {
        this.relativeUrl = "group/get/uploadsign";
        this.baseUrl = FShareConstants.fileBaseUrl;

        this.fsDbId = fsDbId;
        this.gid = gid;
        this.fileName = fn;
        this.fileSize = fizeSize;
        this.fileMd5 = md5;
        this.bosHost = host;
        this.httpMd5 = bMd5;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Maps fileName to fn, fileSize to fs, fileMd5 to md5, bosHost to host and httpMd5 to bmd5.
     * Under org.json put rules, null string values are left out of the body. On JSONException it
     * returns false and leaves params unchanged.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("gid", gid);
            jsonobj.put("fn", fileName);
            jsonobj.put("fs", fileSize);
            jsonobj.put("md5", fileMd5);
            jsonobj.put("host", bosHost);
            jsonobj.put("bmd5", httpMd5);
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
        return "GroupGetUploadSign";
    }

    @Override
    public String toString() {
        return "GroupGetUploadSignLoader [fsDBId=" + fsDbId + ", gid=" + gid + ", fileName=" + fileName + ", fileSize="
                + fileSize + ", fileMd5=" + fileMd5 + ", bosHost=" + bosHost + ", httpMd5=" + httpMd5 + ", isReady=" + isReady
                + ", baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params
                + ", loaderListener=" + loaderListener + "]";
    }

}
