package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall;

/**
 * A two-party call to start: either to an imid or to a phone number.
 */
public class CallParams {

    private final long imid;

    private final ContactItem contact;

    public CallParams(long imid) {
        this.imid = imid;
        this.contact = null;
    }

    public CallParams(String phone) {
        this.imid = 0L;
        this.contact = new ContactItem(phone);
    }

    public long getImid() {
        return imid;
    }

    public ContactItem getContact() {
        return contact;
    }

    public boolean hasPhones() {
        return contact != null && contact.getPhone() != null;
    }

    /**
     * A call in progress may be replaced by this one only when it is the same two-party call:
     * a double call whose peer is this imid.
     */
    public boolean canReplace(ConferenceCall call) {
        return call != null && call.isDoubleConf() && imid != 0L
                && call.getPeerMember() != null && call.getPeerMember().imid == imid;
    }

    @Override
    public String toString() {
        return "CallParams{imid=" + imid + ", phone=" + contact + '}';
    }
}
