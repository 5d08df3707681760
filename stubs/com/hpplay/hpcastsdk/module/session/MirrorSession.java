// Stand-in for com.hpplay.hpcastsdk.module.session.MirrorSession, of the screen-cast SDK: the
// parameters of one mirroring session, as sent to the receiver.
package com.hpplay.hpcastsdk.module.session;

import com.dd.plist.NSDictionary;

public class MirrorSession {
    private final NSDictionary params;

    public MirrorSession(NSDictionary params) {
        this.params = params;
    }

    public NSDictionary getParams() {
        return params;
    }
}
