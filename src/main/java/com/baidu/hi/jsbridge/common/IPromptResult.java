package com.baidu.hi.jsbridge.common;

/**
 * The answer to a page's prompt() call, for web views that are not android.webkit ones.
 */
public interface IPromptResult {

    void confirm(String value);
}
