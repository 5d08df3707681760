/*
 * Builds a POST to the SetUploadSuccess path on Constant.BASE_URL whose JSON body holds only the
 * file id. Parameters are built in the constructor from a final field, so a new loader is needed
 * for each file id.
 */
package com.baidu.hi.cloud.requests;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadSendNotifyLoader extends FileShareLoader {

    private final String fid;

    public UploadSendNotifyLoader(String fid) {
        relativeUrl = "/usercloudfile/SetUploadSuccess";
        baseUrl = Constant.BASE_URL;
        this.fid = fid;
        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Produces {"fid":...} as the params and returns true; on JSONException it prints the trace
     * and returns false without calling setParams.
     */
    public boolean buildParams() {
        boolean res = false;
        JSONObject obj = new JSONObject();
        try {
            obj.put("fid", fid);
            this.setParams(obj.toString());
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getOperationName() {
        return "UploadSendNotifyLoader";
    }

    @Override
    public String toString() {
        return "UploadSendNotifyLoader [baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl
                + ", method=" + method + ", params=" + params + "]";
    }

}
