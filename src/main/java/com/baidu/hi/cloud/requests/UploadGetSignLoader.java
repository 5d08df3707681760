/*
 * Builds a POST to the GetUploadSign path carrying a file's name, size, category, two hash values
 * and the endpoint host as JSON. The constructor copies every value from the FShareFile into final
 * fields and serialises them once, so later changes to the file object do not reach this request.
 */
package com.baidu.hi.cloud.requests;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.loader.FSHARE_METHOD_TYPE;
import com.baidu.hi.file.fileshare.loader.FileShareLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGetSignLoader extends FileShareLoader {

    private final String fileName;
    private final long fileSize;
    private final int category;
    private final String host;
    private final String md5;
    private final String blockMd5;

    public UploadGetSignLoader(FShareFile file) {
        relativeUrl = "/usercloudfile/GetUploadSign";
        baseUrl = Constant.BASE_URL;
        this.host = EndpointConfig.getHost();
        this.fileName = file.fileName;
        // The md5 field comes from fileKey and the block hash from downloadUrl; they are sent
        // under the keys md5 and bmd5.
        this.md5 = file.fileKey;
        this.blockMd5 = file.downloadUrl;
        this.fileSize = file.fileSize;
        this.category = file.category;
        setMethod(FSHARE_METHOD_TYPE.POST);
        buildParams();
    }

    /**
     * Keys are short: fn carries fileName and fs carries fileSize. Returns true only when the
     * params were set; on JSONException the trace is printed and setParams is not called.
     */
    public boolean buildParams() {
        boolean res = false;
        JSONObject obj = new JSONObject();
        try {
            obj.put("fn", fileName);
            obj.put("fs", fileSize);
            obj.put("category", category);
            obj.put("md5", md5);
            obj.put("bmd5", blockMd5);
            obj.put("host", host);
            this.setParams(obj.toString());
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;

    }

    @Override
    public String getOperationName() {
        return "UploadGetSignLoader";
    }

    @Override
    public String toString() {
        return "UploadGetSignLoader [baseUrl=" + baseUrl + ", relativeUrl=" + relativeUrl
                + ", method=" + method + ", params=" + params + "]";
    }

}
