/*
 * Describes a POST to the GetDownloadSign path on Constant.BASE_URL whose JSON body names a file
 * id and the host from EndpointConfig. The constructor sets URL, method and fields, then builds
 * the params, so the loader is ready to send once constructed.
 */
package com.baidu.hi.cloud.requests;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadGetSignLoader extends FileShareLoader {

    private final String fid;
    private final String host;

    public DownloadGetSignLoader(String fid) {
        relativeUrl = "/usercloudfile/GetDownloadSign";
        baseUrl = Constant.BASE_URL;
        this.fid = fid;
        this.host = EndpointConfig.getHost();
        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Serialises fid and host into one JSON object, e.g. {"fid":"f1","host":"h"}, and stores its
     * text as the params. Returns true only when that succeeded; on JSONException setParams is
     * skipped.
     */
    public boolean buildParams() {
        boolean ret = false;
        JSONObject obj = new JSONObject();
        try {
            obj.put("fid", fid);
            obj.put("host", host);
            this.setParams(obj.toString());
            ret = true;
        } catch (JSONException e) {
            // params stay unset; false is returned
        }
        return ret;
    }

    @Override
    public String getOperationName() {
        return "DownloadGetSignLoader";
    }

    @Override
    public String toString() {
        return "DownloadGetSignLoader [baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl
                + ", method=" + method + ", params=" + params + "]";
    }
}
