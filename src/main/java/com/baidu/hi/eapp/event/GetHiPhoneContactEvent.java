/*
 * Immutable event carrying one flag, fixed in the constructor, that tells whether Hi phone
 * contacts exist.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class GetHiPhoneContactEvent extends BaseEvent {

    private final boolean isHasHiPhoneContacts;


    public GetHiPhoneContactEvent(boolean isHasHiPhoneContacts) {
        this.isHasHiPhoneContacts = isHasHiPhoneContacts;
    }

    public boolean isHasHiPhoneContacts() {
        return isHasHiPhoneContacts;
    }
}
