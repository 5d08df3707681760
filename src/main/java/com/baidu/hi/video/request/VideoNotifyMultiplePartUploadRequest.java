/*
 * Reports the finished parts of a multipart upload: a POST to "/video/set/upnotify" whose JSON
 * body holds the fid, the uploadId and one entry per completed part. Each FSharePartComplete is
 * written as its part number paired with its etag.
 */
package com.baidu.hi.video.request;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.file.fileshare.FSharePartComplete;

import java.util.List;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频分片上传: tells the server that all parts are uploaded.
 */
public class VideoNotifyMultiplePartUploadRequest extends FileShareLoader {

    private final String fid;

    private final String uploadId;

    private final List<FSharePartComplete> partList;

    public VideoNotifyMultiplePartUploadRequest(String fid, String uploadId, List<FSharePartComplete> partList) {
        this.relativeUrl = "/video/set/upnotify";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.fid = fid;
        this.uploadId = uploadId;
        this.partList = partList;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        // Runs after the fields are set, because the body is serialised from them only once.
        buildParams();
    }

    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            // A null list sends an empty "parts" array. Entries keep the list's order, so parts 1,
            // 2 and 3 in that order come out as 1, 2, 3.
            int count = partList != null ? partList.size() : 0;
            for (int i = 0; i < count; i++) {
                FSharePartComplete part = partList.get(i);
                JSONObject jsonPart = new JSONObject();
                jsonPart.put("partNumber", part.partNumber);
                // The wire key is spelled "eTag" while the field is etag; the key spelling is what
                // the server receives.
                jsonPart.put("eTag", part.etag);
                arr.put(jsonPart);
            }
            json.put("fid", fid);
            json.put("uploadId", uploadId);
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
        return "VideoNotifyMultiplePartUploadRequest";
    }
}
