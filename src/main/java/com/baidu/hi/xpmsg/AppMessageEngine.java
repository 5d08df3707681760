/*
 * Contract for an engine that recognises one kind of application message and fills or renders it.
 * AppMessage matches getType and getVersion against each declaration, calls apply once at
 * construction and calls render on demand.
 */
package com.baidu.hi.xpmsg;

import java.io.Serializable;

/**
 * 识别和处理引擎
 *
 */
interface AppMessageEngine extends Serializable {

    String TYPE_NONE = "none";
    String TYPE_TEXT = "text";
    String TYPE_TODO = "todo";
    String TYPE_RICHMEDIA = "richmedia";
    String TYPE_EMAIL = "email";
    String TYPE_LUCKYMONEY = "luckymoney";

    String ENGINE_TAG = "engine";
    String TYPE_ATTR = "t";
    String VERSION_ATTR = "v";
    String TEMPLATE_ATTR = "tpl";
    String ENGINES_TAG = "engines";

    String getType();
    int getVersion();
    String getEngineType();

    void apply(AppMessage xmlMessage, AppMessageEngineInfo engineInfo);

    Object render(AppMessage xmlMessage, AppMessageEngineInfo engineInfo, Object options);
}
