/*
 * Reports a finished group upload by POSTing gid and fid to group/set/uploadsuccess; the body is
 * built in the constructor and nothing else is sent.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传状态上报
 */
public class GroupSetUploadSuccessLoader extends FileShareLoader {

    private final long gid;
    private final String fid;
    private final long fsDbId; // 本地数据表ID

    public GroupSetUploadSuccessLoader(long fsDbId, long gid, String fid) {
        this.relativeUrl = "group/set/uploadsuccess";
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.gid = gid;
        this.fid = fid;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * On JSONException it returns false and leaves params unchanged; a null fid is omitted from
     * the body.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("gid", gid);
            jsonobj.put("fid", fid);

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
        // Unlike the other group operation names, this one has the Loader suffix, so cancelling by
        // name needs this exact string.
        return "GroupSetUploadSuccessLoader";
    }

    @Override
    public String toString() {
        return "GroupSetUploadSuccessLoader [fsDBId=" + fsDbId + ", gid=" + gid + ", fid=" + fid + ", isReady=" + isReady
                + ", baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params
                + ", loaderListener=" + loaderListener + "]";
    }

}
