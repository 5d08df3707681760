/*
 * Handles plain-text messages with two templates selected by the declaration's tpl, defaulting to
 * text-1. The transformed output is used unchanged as both payload and display text.
 */
package com.baidu.hi.xpmsg;

import java.util.HashMap;
import java.util.Map;

public class TextEngine extends XslAppMessageEngine {

    private static final String[] TEXT_TEMPLATE_PATHS = {
            "/assets/tpl/appmsg-text-1.xsl",
            "/assets/tpl/appmsg-text-2.xsl"
    };

    private final String[] TEXT_TEMPLATE_NAMES = {
            "text-1",
            "text-2"
    };

    private final Map<String, String> templates = new HashMap<>();

    public TextEngine() {
        loadTemplates(templates, TEXT_TEMPLATE_NAMES, TEXT_TEMPLATE_PATHS);
    }


    @Override
    public String getType() {
        return TYPE_TEXT;
    }

    @Override
    public int getVersion() {
        // Declarations of type text with a version above 1 are not matched by this engine.
        return 1;
    }

    @Override
    protected void fillMessage(final AppMessage message, final String content) {
        message.setPayload(content);
        message.setDisplayMsg(content);
    }

    @Override
    protected Map<String, String> getTemplates() {
        return templates;
    }

    @Override
    protected String getDefaultTemplateName() {
        return TEXT_TEMPLATE_NAMES[0];
    }

    @Override
    public Object render(AppMessage xmlMessage, AppMessageEngineInfo engineInfo, Object options) {
        // This engine renders nothing, so AppMessage.process returns null for text messages.
        return null;
    }

    @Override
    public String getEngineType() {
        return TYPE_TEXT;
    }


}
