// Stand-in for com.coloros.mcssdk.mode.SubscribeResult, a phone maker's push SDK: one alias, tag
// or account of a subscription answer.
package com.coloros.mcssdk.mode;

public class SubscribeResult {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
