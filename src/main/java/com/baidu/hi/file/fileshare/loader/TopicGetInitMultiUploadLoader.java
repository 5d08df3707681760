/*
 * Starts a multipart upload for a topic file by POSTing tid, fn, fs and md5 to
 * topic/get/initmultiupload. The body is built once in the constructor from final fields, so
 * afterwards only a direct setParams call can change it.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.file.fileshare.FShareConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化话题文件分块上传
 */
public class TopicGetInitMultiUploadLoader extends FileShareLoader {
    private final long tid;
    private final String fileName;
    private final long fileSize;
    private final String fileMd5;
    private final long fsDbId; // 本地数据表ID

    public TopicGetInitMultiUploadLoader(long fsDbId, long tid, String fn, long fizeSize, String md5) {
        this.relativeUrl = "topic/get/initmultiupload";
        this.baseUrl = FShareConstants.fileBaseUrl;
        this.fsDbId = fsDbId;
        this.tid = tid;
        this.fileName = fn;
        this.fileSize = fizeSize;
        this.fileMd5 = md5;

        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Keys are abbreviated: fileName becomes fn, fileSize fs and fileMd5 md5. Example: tid 3, name
     * b.png and size 2048 yield tid 3, fn b.png, fs 2048 plus the md5 string. On JSONException it
     * returns false and leaves params untouched.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("tid", tid);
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
        // Unlike the group counterpart's name, this one carries the Loader suffix; cancelling by
        // name needs this exact string.
        return "TopicGetInitMultiUploadLoader";
    }

    @Override
    public String toString() {
        return "TopicGetInitMultiUploadLoader [fsDBId=" + fsDbId + ", tid=" + tid + ", fileName="
                + fileName + ", fileSize=" + fileSize + ", fileMd5=" + fileMd5 + ", isReady=" + isReady + ", baseUrl=" + baseUrl
                + ", relativeUrl=" + relativeUrl + ", method=" + method + ", params=" + params + ", loaderListener=" + loaderListener
                + "]";
    }

}
