/*
 * Opens an image upload task for a web app. It POSTs agent_id, a file name, the size, ftype IMAGE
 * and two MD5 values to app/file/taskcreate under Constant.APP_API_BASE_URL. A hisign form field
 * computed from the full URL goes with the request.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.utils.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取WebApp上传图片权限
 */
public class PicWebAppUploadLoader extends FileShareLoader {
    private final long agentId;
    @SuppressWarnings("FieldCanBeLocal")
    private final long fileSize;
    @SuppressWarnings("FieldCanBeLocal")
    private final String fmd5;
    @SuppressWarnings("FieldCanBeLocal")
    private final String blockMd5;
    private final String fileName;

    public PicWebAppUploadLoader(String fileName, long agentId, long fileSize, String fmd5, String blockMd5) {
        this.relativeUrl = "app/file/taskcreate";
        this.baseUrl = Constant.APP_API_BASE_URL;
        this.fileName = fileName;
        this.agentId = agentId;
        this.fileSize = fileSize;
        this.fmd5 = fmd5;
        this.blockMd5 = blockMd5;
        setMethod(FSHARE_METHOD_TYPE.POST);

        // Must come after baseUrl and relativeUrl are assigned, because the signature is computed
        // over their concatenation, which is the same URL that load requests.
        addFormField("hisign", HiSignUtil.getHiSign(baseUrl + relativeUrl));
        buildParams();
    }

    @Override
    public String getOperationName() {
        return "PicWebAppUploadLoader";
    }


    /**
     * On JSONException it returns false and leaves params unchanged; the constructor ignores the
     * result.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("agent_id", agentId);
            // What is sent is the name that FileUtil.getFileNameWithExtension returns for
            // fileName, not fileName itself.
            jsonobj.put("fname", FileUtil.getFileNameWithExtension(fileName));
            jsonobj.put("fsize", fileSize);
            // The type is fixed, so this loader always declares the upload as an image.
            jsonobj.put("ftype", "IMAGE");
            jsonobj.put("fmd5", fmd5);
            jsonobj.put("bfmd5", blockMd5);
            setParams(jsonobj.toString());
            isOK = true;
        } catch (JSONException e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }
}
