// Stand-in for com.baidu.webkit.sdk.JsPromptResult, the maker's web view SDK: the answer to a
// page's prompt(), with the string that the app gives back.
package com.baidu.webkit.sdk;

public class JsPromptResult extends JsResult {
    private String stringResult;

    public JsPromptResult(ResultReceiver receiver) {
        super(receiver);
    }

    public JsPromptResult(android.webkit.JsPromptResult androidResult) {
        super(androidResult);
    }

    public void confirm(String result) {
        stringResult = result;
        confirm();
    }

    public String getStringResult() {
        return stringResult;
    }
}
