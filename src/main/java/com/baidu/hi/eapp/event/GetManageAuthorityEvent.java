/*
 * Event holding an authority code and an application list URL.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class GetManageAuthorityEvent extends BaseEvent {

    private final int authorityCode;
    private final String applicationListUrl;

    public GetManageAuthorityEvent(int authorityCode, String applicationListUrl) {
        this.authorityCode = authorityCode;
        this.applicationListUrl = applicationListUrl;
    }

    /**
     * Only code 1 counts as having authority; 0, negatives and any other value give false.
     */
    public boolean hasAuthority() {
        return 1 == authorityCode;
    }
}
