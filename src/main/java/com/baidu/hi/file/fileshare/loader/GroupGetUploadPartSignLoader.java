/*
 * Asks for signatures for a batch of parts of a group multipart upload by POSTing gid, fid, host,
 * upid and a parts array to group/get/uploadpartsign. Each entry in partRequestList becomes one
 * object in parts, in list order. The list is held by reference and read once in the constructor,
 * so later changes to it show in the public field and in toString but not in the body already
 * built.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;
import com.baidu.hi.file.fileshare.FSharePartRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取群文件分块上传签名
 */
public class GroupGetUploadPartSignLoader extends FileShareLoader {
    private final long gid;
    private final String fid;
    private final String host;
    private final String uploadId;

    /**
     * Stored as passed; it may be null, which buildParams treats as no parts.
     */
    public final List<FSharePartRequest> partRequestList;
    private final long fsDbId; // 本地数据表ID

    public GroupGetUploadPartSignLoader(long fsDbId, long gid, String fid, String bosHost, String uploadId,
                                        List<FSharePartRequest> partRequestList) {
        this.relativeUrl = "group/get/uploadpartsign";
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.gid = gid;
        this.fid = fid;
        this.host = bosHost;
        this.uploadId = uploadId;
        this.partRequestList = partRequestList;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    public boolean buildParams() {
        boolean isOK = false;
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("gid", gid);
            jsonobj.put("fid", fid);
            jsonobj.put("host", host);
            // uploadId goes out under the key upid.
            jsonobj.put("upid", uploadId);
            JSONObject jsonPartRequestobj;
            JSONArray jsonobjList = new JSONArray();
            int size = 0;
            // A null list gives size 0, so parts is sent as an empty array instead of failing.
            if (partRequestList != null) {
                size = partRequestList.size();
            }
            FSharePartRequest partRequest;
            // Example: two requests with partNum 1 and 2 produce parts
            // [{pn:1,bmd5:...},{pn:2,bmd5:...}]. A null element in the list throws
            // NullPointerException out of the constructor.
            for (int i = 0; i < size; i++) {
                partRequest = partRequestList.get(i);
                jsonPartRequestobj = new JSONObject();
                jsonPartRequestobj.put("pn", partRequest.partNum);
                jsonPartRequestobj.put("bmd5", partRequest.bmd5);
                jsonobjList.put(jsonPartRequestobj);
            }

            jsonobj.put("parts", jsonobjList);

            setParams(jsonobj.toString());
            isOK = true;
        } catch (JSONException e) {
            // On JSONException isOK stays false and params keep their previous value.
            e.printStackTrace();
        }
        return isOK;
    }

    @Override
    public String getOperationName() {
        return "GroupGetUploadPartSign";
    }

    @Override
    public String toString() {
        return "GroupGetUploadPartSignLoader [fsDBId=" + fsDbId + ", gid=" + gid + ", fid=" + fid + ", host=" + host
                + ", uploadId=" + uploadId + ", partRequestList=" + partRequestList + ", isReady=" + isReady + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params + ", loaderListener=" + loaderListener
                + "]";
    }

}
