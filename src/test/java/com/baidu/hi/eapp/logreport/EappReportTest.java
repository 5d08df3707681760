/*
 * Builds an EappReport for one app, parses its JSON content and checks the app id, type and entry
 * that land under body.param.
 */
package com.baidu.hi.eapp.logreport;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.eapp.entity.EappEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EappReportTest {

    /** An app opened from the left-swipe list (type 1) through a link in a tab (entry 2). */
    @Test
    public void theAppClickReportSendsTheListTypeAsTypeAndTheSourceAsEntry() {
        EappEntity app = new EappEntity();
        app.setAgentId(4301L);
        app.setName("Approvals");

        // The last two constructor arguments are 1 then 2, and the checks below find the 1 as type
        // and the 2 as entry, so swapping them would fail both assertions.
        JSONObject param = JSON.parseObject(new EappReport(2, app, 1700000000000L, 1, 2).getContent())
                .getJSONObject("body").getJSONObject("param");

        assertEquals(4301L, param.getLongValue("app_id"));
        assertEquals(1, param.getIntValue("type"));
        assertEquals(2, param.getIntValue("entry"));
    }
}
