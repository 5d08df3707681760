/*
 * Starts a multipart video upload: a POST to "/video/get/upmulti" with op "init" and the file
 * name, size, whole-file md5, block md5 and host. These are built into a JSON body when the object
 * is constructed. The same path also serves the "getsign" request of
 * VideoGetUploadPartSignRequest.
 */
package com.baidu.hi.video.request;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频分片上传: starts a multipart upload of a video file (name, size, md5 and the host that keeps
 * it).
 */
public class VideoInitMultipleUploadRequest extends FileShareLoader {

    private final String fileName;

    private final long fileSize;

    private final String md5;

    private final String bmd5;

    private final String host;

    public VideoInitMultipleUploadRequest(String fileName, long fileSize, String md5, String bmd5, String host) {
        this.relativeUrl = "/video/get/upmulti";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.bmd5 = bmd5;
        this.host = host;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        // Called after all fields are set, because the body is serialised from them once and never
        // rebuilt.
        buildParams();
    }

    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("op", "init");
            json.put("fn", fileName);
            // The size goes out as a JSON number (a long), not as a string.
            json.put("fs", fileSize);
            json.put("md5", md5);
            json.put("bmd5", bmd5);
            json.put("host", host);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "VideoInitMultipleUploadRequest";
    }
}
