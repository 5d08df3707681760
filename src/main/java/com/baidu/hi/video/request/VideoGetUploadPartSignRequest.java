/*
 * Asks the file-share service for upload signatures for the given parts: a POST to
 * "/video/get/upmulti" with op "getsign", the fid, the uploadId, the host, and one entry per part
 * holding its number and block md5. VideoInitMultipleUploadRequest posts to the same path with op
 * "init", so the op field is what tells the two requests apart.
 */
package com.baidu.hi.video.request;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.file.fileshare.FSharePartRequest;

import java.util.List;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频分片上传: asks for the signatures of the parts to upload.
 */
public class VideoGetUploadPartSignRequest extends FileShareLoader {

    private final String fid;

    private final String host;

    private final String uploadId;

    public final List<FSharePartRequest> partList;

    public VideoGetUploadPartSignRequest(String fid, String host, String uploadId, List<FSharePartRequest> partList) {
        this.relativeUrl = "/video/get/upmulti";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fid = fid;
        this.host = host;
        this.uploadId = uploadId;
        this.partList = partList;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        // Must follow the field assignments, because the parts array is read from partList here
        // and the body is not rebuilt later.
        buildParams();
    }

    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("op", "getsign");
            json.put("fid", fid);
            json.put("uploadId", uploadId);
            json.put("host", host);
            JSONArray arr = new JSONArray();
            // A null list is treated as empty and sends "parts":[]. Two parts numbered 1 and 2
            // give [{"pn":1,"bmd5":…},{"pn":2,"bmd5":…}], in list order.
            int count = partList != null ? partList.size() : 0;
            for (int i = 0; i < count; i++) {
                FSharePartRequest part = partList.get(i);
                JSONObject jsonPart = new JSONObject();
                jsonPart.put("pn", part.partNum);
                jsonPart.put("bmd5", part.bmd5);
                arr.put(jsonPart);
            }
            json.put("parts", arr);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "VideoGetUploadPartSignRequest";
    }
}
