/*
 * Reports on a web app upload task by POSTing agent_id, task_id, fid and fmd5 to
 * app/file/taskreport, with a hisign form field computed over the full URL.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HiSignUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PicWebAppUploadReportLoader extends FileShareLoader {

    private final long agentId;
    private final long taskId;
    private final String fid;
    private final String fmd5;

    public PicWebAppUploadReportLoader(long agent_id, long task_id, String fid, String fmd5) {
        this.agentId = agent_id;
        this.taskId = task_id;
        this.fid = fid;
        this.fmd5 = fmd5;
        this.relativeUrl = "app/file/taskreport";
        this.baseUrl = Constant.APP_API_BASE_URL;
        setMethod(FSHARE_METHOD_TYPE.POST);

        // The URL fields are assigned first, so the signature covers the exact URL that load will
        // request.
        addFormField("hisign", HiSignUtil.getHiSign(baseUrl + relativeUrl));
        buildParams();
    }

    @Override
    public String getOperationName() {
        // This name is shorter than the class name; cancelling by name needs this exact string.
        return "PicWebAppUploadReportLo";
    }

    /**
     * On JSONException it returns false and leaves params unchanged; a null fid or fmd5 is omitted
     * from the body.
     */
    public boolean buildParams() {
        JSONObject jsonobj = new JSONObject();
        boolean isOK;
        try {
            jsonobj.put("agent_id", agentId);
            jsonobj.put("task_id", taskId);
            jsonobj.put("fid", fid);
            jsonobj.put("fmd5", fmd5);
            setParams(jsonobj.toString());
            isOK = true;
        } catch (JSONException e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }
}
