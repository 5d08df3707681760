/*
 * Replays a stored outcome to a ChannelListener at most once. Results sit in a static map keyed by
 * an id, and dispatch removes the entry before calling the listener, so a second dispatch for the
 * same id does nothing.
 */
package com.baidu.hi.luckymoney.channel.response;

import com.baidu.hi.luckymoney.channel.request.ChannelListener;

import java.util.HashMap;
import java.util.Map;

public class CallbackDispatcher {
    /**
     * Static, so one map is shared by every CallbackDispatcher caller; each entry is consumed by
     * at most one dispatch.
     */
    private static final Map<String, CachedResult> pendingResults = new HashMap<>();

    // Hands a stored result for the given id to the listener and forgets it.
    public static void dispatch(ChannelListener listener, final String uniqueID) {
        CachedResult response = pendingResults.remove(uniqueID);
        // An unknown or already dispatched id returns without touching the listener.
        if (response == null) {
            return;
        }
        // Matching uses the exact, case-sensitive callback name.
        switch (response.getCallbackType()) {
            case "onSuccess":
                // The second argument is always passed as null; only the status code and body are
                // replayed.
                listener.onSuccess(response.getStatusCode(), null, response.getBody());
                break;
            case "onFailure":
                // Every failure, an IOException included, reaches the listener.
                listener.onFailure(response.getStatusCode(), null, response.getBody());
                break;
            // Cancelled and unrecognised entries are dropped silently, since they were already
            // removed.
            case "onCancel":
            default:
                break;
        }
    }

    /**
     * Snapshot of one listener callback: which method to call, plus its status code and body.
     */
    private static class CachedResult {
        private String body;
        private int statusCode;
        private Throwable throwable;
        private String callbackType;

        String getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }

        Throwable getThrowable() {
            return throwable;
        }

        String getCallbackType() {
            return callbackType;
        }
    }
}
