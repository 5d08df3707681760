/*
 * Handles rich-media messages and is the base of the email, lucky-money and to-do engines, which
 * inherit its templates, its version 4 and its output split. Each instance loads the default
 * templates used by apply and the share templates used by render, both stored under the same
 * names.
 */
package com.baidu.hi.xpmsg;

import java.util.HashMap;
import java.util.Map;

public class RichMediaEngine extends XslAppMessageEngine {

    private static final String[] TEMPLATE_PATHS = {
            "/assets/tpl/appmsg-richmedia-1.xsl",
    };

    private static final String[] SHARE_TEMPLATE_PATHS = {
        "/assets/tpl/appmsg-richmedia-share-1.xsl",
    };

    /**
     * Though not static, this is initialised before the constructor body runs, so loadTemplates
     * can use it; index i pairs with index i of both path arrays.
     */
    private final String[] TEMPLATE_NAMES = {
            "rm-1",
    };

    private final Map<String, String> templates = new HashMap<>();
    private final Map<String, String> shareTemplates = new HashMap<>();

    public RichMediaEngine() {
        loadTemplates(templates, TEMPLATE_NAMES, TEMPLATE_PATHS);
        loadTemplates(shareTemplates, TEMPLATE_NAMES, SHARE_TEMPLATE_PATHS);
    }


    @Override
    public String getType() {
        return TYPE_RICHMEDIA;
    }

    @Override
    protected void fillMessage(final AppMessage message, final String content) {
        // The transformed output is cut at the marker wrapped in "##"; piece one becomes the
        // payload and piece two, if present, the display text. Example: output made of A, the
        // marker, then B gives payload A and display text B, while output without the marker sets
        // only the payload.
        String[] segments = content.split("##"+SEPERETOR+"##");
        message.setPayload(segments[0]);
        if (segments.length > 1) {
            message.setDisplayMsg(segments[1]);
        }
    }

    @Override
    public Object render(AppMessage xmlMessage, AppMessageEngineInfo engineInfo, Object options) {
        try {


            String tplName;
            // Unlike apply, there is no fallback for a name absent from the share map: the lookup
            // yields null, and the resulting exception is rethrown as IllegalArgumentException.
            if (engineInfo.tpl != null && engineInfo.tpl.length() != 0) {
                tplName = engineInfo.tpl;
            } else {
                tplName = TEMPLATE_NAMES[0];
            }

            // options must be a String; it replaces every literal #index# in the share template
            // before the raw XML is transformed.
            return transform(
                    shareTemplates.get(tplName).replace("#index#", (String) options)
                    , xmlMessage.getRawXml());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String getDefaultTemplateName() {
        return TEMPLATE_NAMES[0];
    }

    @Override
    public String getEngineType() {
        return TYPE_RICHMEDIA;
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    protected Map<String, String> getTemplates() {
        return templates;
    }

}
