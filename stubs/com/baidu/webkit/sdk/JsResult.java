// Stand-in for com.baidu.webkit.sdk.JsResult, the maker's web view SDK: the answer to a page's
// alert, confirm or prompt. It hands on to an android.webkit.JsResult when built over one.
package com.baidu.webkit.sdk;

public class JsResult {
    /** Told when the page's dialog is answered. */
    public interface ResultReceiver {
        void onJsResultComplete(JsResult result);
    }

    private final ResultReceiver receiver;
    private final android.webkit.JsResult androidResult;
    private boolean result;

    public JsResult(ResultReceiver receiver) {
        this.receiver = receiver;
        this.androidResult = null;
    }

    /** A result that hands the answer on to the android web view's own. */
    public JsResult(android.webkit.JsResult androidResult) {
        this.receiver = null;
        this.androidResult = androidResult;
    }

    public final void cancel() {
        result = false;
        wakeUp();
    }

    public final void confirm() {
        result = true;
        wakeUp();
    }

    public final boolean getResult() {
        return result;
    }

    void wakeUp() {
        if (androidResult != null) {
            if (androidResult instanceof android.webkit.JsPromptResult && this instanceof JsPromptResult && result) {
                ((android.webkit.JsPromptResult) androidResult).confirm(((JsPromptResult) this).getStringResult());
            } else if (result) {
                androidResult.confirm();
            } else {
                androidResult.cancel();
            }
        }
        if (receiver != null) {
            receiver.onJsResultComplete(this);
        }
    }
}
