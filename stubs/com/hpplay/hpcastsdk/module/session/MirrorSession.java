// Stand-in for com.hpplay.hpcastsdk.module.session.MirrorSession, of the screen-cast SDK: the
// parameters of one mirroring session, as sent to the receiver.
package com.hpplay.hpcastsdk.module.session;

import com.hpplay.hpcastsdk.module.plist.PlistDictionary;

public class MirrorSession {
    private final PlistDictionary params;

    public MirrorSession(PlistDictionary params) {
        this.params = params;
    }

    public PlistDictionary getParams() {
        return params;
    }
}
