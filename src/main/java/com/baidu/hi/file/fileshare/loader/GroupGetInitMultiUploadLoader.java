/*
 * Requests the start of a multipart upload for a group file by POSTing gid, fn, fs and md5 to
 * group/get/initmultiupload. The body is built once in the constructor from final fields, so
 * afterwards only a direct setParams call can change it.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化群文件分块上传
 */
public class GroupGetInitMultiUploadLoader extends FileShareLoader {
    private final long gid;
    private final String fileName;
    private final long fileSize;
    private final String fileMd5;
    private final long fsDbId; // 本地数据表ID

    public GroupGetInitMultiUploadLoader(long fsDbId, long gid, String fn, long fizeSize, String md5) {
        this.relativeUrl = "group/get/initmultiupload";
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.gid = gid;
        this.fileName = fn;
        this.fileSize = fizeSize;
        this.fileMd5 = md5;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Keys are abbreviated: fileName goes out as fn, fileSize as fs and fileMd5 as md5. Example:
     * gid 7, name a.txt and size 1024 yield a body with gid 7, fn a.txt, fs 1024 and the md5
     * string. On JSONException it returns false and leaves params untouched; a null name or md5 is
     * omitted from the body.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("gid", gid);
            jsonobj.put("fn", fileName);
            jsonobj.put("fs", fileSize);
            jsonobj.put("md5", fileMd5);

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
        return "GroupGetInitMultiUpload";
    }

    @Override
    public String toString() {
        return "GroupGetInitMultiUploadLoader [fsDBId=" + fsDbId + ", gid=" + gid + ", fileName="
                + fileName + ", fileSize=" + fileSize + ", fileMd5=" + fileMd5 + ", isReady=" + isReady + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params + ", loaderListener=" + loaderListener
                + "]";
    }

}
