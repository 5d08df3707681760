/*
 * Finishes a group multipart upload. gid, fid and upid travel in the query string built into
 * relativeUrl, while the POST body holds only a parts array built from partResponseList. Because
 * load simply joins baseUrl and relativeUrl, the query string is part of the requested URL. gid,
 * fid and uploadId are not kept as fields, so toString shows them only through relativeUrl.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;
import com.baidu.hi.file.fileshare.FSharePartComplete;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成群文件分块上传
 */
public class GroupSetCompleteMultipartUploadLoader extends FileShareLoader {

    public final List<FSharePartComplete> partResponseList;
    private final long fsDbId; // 本地数据表ID

    public GroupSetCompleteMultipartUploadLoader(long fsDbId, long gid, String fid, String uploadId,
                                                 List<FSharePartComplete> partResponseList) {
        // Example: gid 5, fid f1 and uploadId u9 give
        // group/set/completemultipartupload?gid=5&fid=f1&upid=u9; a null fid appears as the text
        // null.
        this.relativeUrl = "group/set/completemultipartupload?gid=" + gid + "&fid=" + fid
                + "&upid=" + uploadId;
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.partResponseList = partResponseList;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Only parts goes into the body, with one object per entry in list order. A null list gives an
     * empty parts array, and on JSONException it returns false with params left unchanged.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK = false;
        try {
            JSONObject jsonPartResponseobj;
            JSONArray jsonobjList = new JSONArray();
            int size = 0;
            if (partResponseList != null) {
                size = partResponseList.size();
            }

            FSharePartComplete partResponse;
            for (int i = 0; i < size; i++) {
                partResponse = partResponseList.get(i);
                jsonPartResponseobj = new JSONObject();
                jsonPartResponseobj.put("partNumber", partResponse.partNumber);
                // The JSON key is eTag with a capital T, while the source field is etag. Example
                // entry: {partNumber:1,eTag:...}.
                jsonPartResponseobj.put("eTag", partResponse.etag);
                jsonobjList.put(jsonPartResponseobj);
            }

            jsonobj.put("parts", jsonobjList);

            setParams(jsonobj.toString());
            isOK = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOK;
    }

    @Override
    public String getOperationName() {
        return "GroupSetCompleteMultipartUpload";
    }

    @Override
    public String toString() {
        return "GroupSetCompleteMultipartUploadLoader [fsDBId=" + fsDbId
                + ", partResponseList=" + partResponseList + ", isReady=" + isReady + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params + ", loaderListener=" + loaderListener
                + "]";
    }

}
