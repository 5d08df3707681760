/*
 * Per-session state attached as "image" by ImageTunnel.open, tying a session to its ImageTask
 * along with mutable send, reply and timing fields. A new instance starts ready and active, with
 * no request or reply and zero length.
 */
package com.baidu.hi.image;

class SessionImageState {
    public boolean ready;
    public RequestHeader sendState;
    public ImageInfoResponse ackInfo;
    public ThumbnailInfoResponse thumbnailInfo;
    public long startTime;
    public long endTime;
    public final ImageTask imageTask;
    public boolean active;
    public int length;

	SessionImageState(ImageTask task) {
        super();
        imageTask = task;
        reset();
    }

    private void reset() {
	    ready =true;
	    active = true;
        sendState = null;
        ackInfo = null;
        thumbnailInfo = null;
        length = 0;
    }
}
