/*
 * Shares an uploaded video: a POST to "/video/set/share" whose JSON body is copied from an
 * FShareFile when the object is built.
 */
package com.baidu.hi.video.request;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;
import com.baidu.hi.file.fileshare.FShareFile;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频分享: shares the uploaded video with its receiver (a user, group or topic).
 */
public class VideoShareRequest extends FileShareLoader {

    private final FShareFile file;

    public VideoShareRequest(FShareFile file) {
        this.relativeUrl = "/video/set/share";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.file = file;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        // Reads file's fields directly, so a null FShareFile makes the constructor throw
        // NullPointerException.
        buildParams();
    }

    public boolean buildParams() {
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            // Field to key: targetId becomes receiver, targetType becomes category, fileId becomes
            // fid, fileName becomes fname, fileSize becomes fsz, fileKey becomes md5, and
            // downloadUrl becomes url.
            json.put("receiver", file.targetId);
            json.put("category", file.targetType);
            json.put("fid", file.fileId);
            json.put("fname", file.fileName);
            json.put("fsz", file.fileSize);
            json.put("md5", file.fileKey);
            // A null downloadUrl, or any other null object field, drops its key, because
            // org.json's put removes a name whose value is null.
            json.put("url", file.downloadUrl);
            setParams(json.toString());
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getOperationName() {
        return "VideoShareRequest";
    }
}
