/*
 * Builds an app-alarm log entry from a JSON message. The constructor reads agentId, ecode, emsg
 * and param, then looks up the app's name and lm in the local app database by agentId.
 * prepareContent writes these fields under the "app_alarm" action, and report hands the entry to
 * LogReporter only when that lookup filled them in.
 */
package com.baidu.hi.plugin;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.LogReporter;

/**
 * plugin上报类
 */

public class AppReporter extends LocalLog {
    private long agentId;
    private String name;//名称
    private int ecode;
    private String emsg;
    private long lm;
    private String param;

    public AppReporter(String json) {
        setLogType(11);
        JSONObject jsonObject = JSONObject.parseObject(json);
        if (jsonObject.containsKey("agentId")) {
            agentId = jsonObject.getLong("agentId");
        }
        if (jsonObject.containsKey("ecode")) {
            ecode = jsonObject.getInteger("ecode");
        }
        if (jsonObject.containsKey("emsg")) {
            emsg = jsonObject.getString("emsg");
        }
        if (jsonObject.containsKey("param")) {
            param = jsonObject.getString("param");
        }
        // Without an "agentId" key, agentId stays 0 and the lookup runs with 0; report then
        // refuses to send.
        EappEntity appentity = (EappEntity) EappDBUtil.getInstance().get(agentId);
        if(appentity !=null){
            name = appentity.getName();
            lm = appentity.getLm();
        }
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();

        addHeader("action", "app_alarm");

        addBody("name", name);
        addBody("agent_id", agentId);
        addBody("ecode", ecode);
        addBody("emsg", emsg);
        addBody("lm", lm);
        addBody("param", param);
    }

    public void report(){
        // Sends only for a non-zero agentId whose database lookup succeeded with a non-zero lm;
        // otherwise the entry is dropped silently.
        if (agentId !=0 && name != null && lm !=0){
            LogReporter.getInstance().reportLog(AppReporter.this);
        }

    }
}
