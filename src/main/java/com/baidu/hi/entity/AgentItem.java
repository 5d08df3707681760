/*
 * Plain holder for one entry with title, link, path and ids. Callers fill it either through the
 * six-argument constructor (text, url, path and agentId) or the three- or four-argument ones
 * (title, extra, appId, extraData); fields the chosen constructor skips keep their Java defaults.
 */
package com.baidu.hi.entity;

import android.support.annotation.IdRes;

public class AgentItem {
    public String title;
    public String url;
    public String name;
    public String description;
    public String path;
    public int appId;
    public Integer extra;
    private String extraData;
    public long agentId;
    private int id;

    public AgentItem(final String title, final String description, final String name, final String url,
            final String path, final long agentId) {
        this.description = description;
        this.name = name;
        this.url = url;
        this.path = path;
        this.title = title;
        this.agentId = agentId;
    }

    public AgentItem(final String title, final int extra, final int appId) {
        // Passes null for extraData, so the three-argument form differs from the four-argument one
        // only in that field.
        this(title, extra, appId, null);
    }

    public AgentItem(final String title, final int extra, final int appId, String extraData) {
        this.title = title;
        this.extra = extra;
        this.appId = appId;
        this.extraData = extraData;
    }

    public AgentItem() {
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public void setId(@IdRes int id) {
        this.id = id;
    }

}
