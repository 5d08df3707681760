/*
 * Builds a static-config request for one config id. The id is kept in a single-element list that
 * buildContent turns into a cfg_set body.
 */
package com.baidu.hi.bean.command;

import java.util.ArrayList;
import java.util.List;

public class GetStaticConfigCommand extends ConfigCommand {

    private final List<Long> configIds;

    public GetStaticConfigCommand(long configId) {
        super("get_static_config", "2.0");
        initParams();
        configIds = new ArrayList<Long>();
        configIds.add(configId);
    }

    private void initParams() {
    }

    @Override
    protected String buildContent() {
        // For configId 42 the body is <cfg_set><cfg id="42" /></cfg_set>; ids are Longs, so they
        // are appended without escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("<cfg_set>");
        if (configIds != null) {
            for (Long cId : configIds) {
                sb.append("<cfg ").append("id=\"").append(cId).append("\" />");
            }
        }
        sb.append("</cfg_set>");
        return sb.toString();
    }

    public static String getCommandName() {
        return "config:get_static_config";
    }
}
