/*
 * Adapts a web kit JsPromptResult to the bridge's IPromptResult, so confirm forwards the value and
 * is skipped when no result was given.
 */
package com.baidu.hi.webapp.utils;

import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.webkit.sdk.JsPromptResult;

public class PromptResultWrapper implements IPromptResult {
    private final JsPromptResult promptResult;

    public PromptResultWrapper(JsPromptResult promptResult) {
        this.promptResult = promptResult;
    }

    @Override
    public void confirm(String value) {
        if (promptResult != null) {
            promptResult.confirm(value);
        }
    }
}
