package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted to close the web app screen that shows the given URL (all of them when it is null).
 */
public class CloseHiAppEvent extends BaseEvent {
    private String appUrl;

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}
