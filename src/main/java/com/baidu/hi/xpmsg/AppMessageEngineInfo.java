/*
 * Holds one engine declaration read from a message: the type and version used to choose an engine,
 * and an optional template name.
 */
package com.baidu.hi.xpmsg;

import java.io.Serializable;

/**
 * 引擎信息
 *
 */
public class AppMessageEngineInfo implements Serializable {

    /**
     * type
     */
    public String type;

    /**
     * version
     */
    public int version;

    /**
     * tpl
     */
    public String tpl;

    @Override
    public String toString() {
        return "AppMsgEngineInfo [type=" + type + ", version=" + version + ", tpl=" + tpl + "]";
    }

}
