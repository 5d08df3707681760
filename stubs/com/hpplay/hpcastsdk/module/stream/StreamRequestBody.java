// Stand-in for com.hpplay.hpcastsdk.module.stream.StreamRequestBody, of the screen-cast SDK: the
// body of the stream request, the session's parameters as a binary property list.
package com.hpplay.hpcastsdk.module.stream;

import com.dd.plist.BinaryPropertyListWriter;
import com.hpplay.hpcastsdk.module.session.MirrorSession;

public class StreamRequestBody {
    public static byte[] create(MirrorSession session) throws java.io.IOException {
        return BinaryPropertyListWriter.writeToArray(session.getParams());
    }
}
