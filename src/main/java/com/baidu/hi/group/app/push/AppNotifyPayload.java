package com.baidu.hi.group.app.push;

/**
 * Input to Notifier.show; every field except title, content and pushArgs goes into the click
 * intent.
 */
public class AppNotifyPayload {
    public long gid;
    public long agentId;
    public String title;
    public String content;
    public String url;
    public String data;
    public String args;
    public String pushArgs;
}
