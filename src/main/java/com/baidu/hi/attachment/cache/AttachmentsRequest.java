/*
 * Pairs one Attachments with the missing-seg ranges computed from it, ready for enqueueSlice.
 */
package com.baidu.hi.attachment.cache;

import java.util.ArrayList;
import java.util.List;

public class AttachmentsRequest {
    public Attachments attachments;
    public short segmentCount = 0;
    public List<short[]> segments = new ArrayList<>();

    /**
     * attachments must already be set. segmentCount mirrors the number of inclusive ranges and is
     * 0 when there are none.
     */
    public void loadSegments() {
        segments.clear();

        List<short[]> seg = attachments.getFailedSegments();
        if (seg.size() > 0) {
            segmentCount = (short) seg.size();
            segments.clear();
            segments.addAll(seg);
            seg.clear();
        } else {
            segmentCount = 0;
            segments = new ArrayList<>();
        }
    }

}
