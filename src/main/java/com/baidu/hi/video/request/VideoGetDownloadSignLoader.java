/*
 * Sets up a POST to the file-share service at "/video/get/download" with a JSON body naming
 * sender, receiver, file id and host. The body is built once, in the constructor.
 */
package com.baidu.hi.video.request;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频下载: asks for the signature to download a shared video.
 */
public class VideoGetDownloadSignLoader extends FileShareLoader {

    private final long senderId;

    private final long targetId;

    private final String fid;

    private final String host;

    public VideoGetDownloadSignLoader(long senderId, long targetId, String fid, String host) {
        this.relativeUrl = "/video/get/download";
        this.baseUrl = Constant.FILE_SHARE_BASE_URL;
        this.senderId = senderId;
        this.targetId = targetId;
        this.fid = fid;
        this.host = host;
        this.setMethod(FSHARE_METHOD_TYPE.POST);
        // Runs after every field it reads has been assigned. Called earlier, org.json would drop
        // the null fid and host keys and the ids would go out as 0.
        buildParams();
    }

    public boolean buildParams() {
        // Returns true once the body has been passed to setParams, and false if building it threw
        // JSONException.
        boolean result = false;
        JSONObject json = new JSONObject();
        try {
            json.put("sender", senderId);
            json.put("receiver", targetId);
            json.put("fid", fid);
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
        return "VideoGetDownloadSignLoader";
    }
}
