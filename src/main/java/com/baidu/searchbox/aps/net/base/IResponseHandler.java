package com.baidu.searchbox.aps.net.base;

/**
 * Handling of plugin server answers.
 */
public interface IResponseHandler {
    /** The outcome of a request: the parsed result, no response, or a network failure (by request code). */
    abstract class ResponseCallback<T> {
        /** The parsed answer; result is a T (null when the answer held nothing). */
        public abstract void handleResponse(int requestCode, java.util.List netResponses, Object result);

        /** No answer came; by default nothing more is done. */
        public void handleNoResponse(int requestCode, java.util.List<NetResponse<String>> netResponses) {
        }

        /** The request failed on the network; by default nothing more is done. */
        public void handleNetException(int requestCode) {
        }
    }
}
