/*
 * Pairs a note's details with the data built to display it: a plain content string, two lists of
 * MatchedSpan ranges, and styled content and summary builders. Both span lists are final and start
 * empty, so callers fill them through their getters and cannot swap them out; the remaining fields
 * are set and read by callers.
 */
package com.baidu.hi.notes.bean;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 云记渲染数据
 *
 */

public class NoteRenderData implements Serializable {
    private NoteDetailsEntity noteDetails;

    /**
     * The getter hands out this same list, so whatever a caller adds or removes is seen by every
     * other holder of this object.
     */
    private final List<MatchedSpan> matchedSpans = new ArrayList<>();
    private final List<MatchedSpan> otherSpans = new ArrayList<>();
    private String mContent;
    //高亮和超链接渲染后内容
    private SpannableStringBuilder styledContent;
    /**
     * Rendered form of the summary, kept apart from styledContent.
     */
    private SpannableStringBuilder styledSummary;

    public NoteDetailsEntity getNoteDetails() {
        return noteDetails;
    }

    public void setNoteDetails(NoteDetailsEntity noteDetail) {
        this.noteDetails = noteDetail;
    }

    public List<MatchedSpan> getMatchedSpans() {
        return matchedSpans;
    }

    public List<MatchedSpan> getOtherSpans() {
        return otherSpans;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public SpannableStringBuilder getStyledContent() {
        return styledContent;
    }

    public void setStyledContent(SpannableStringBuilder styledContent) {
        this.styledContent = styledContent;
    }

    public SpannableStringBuilder getStyledSummary() {
        return styledSummary;
    }

    public void setStyledSummary(SpannableStringBuilder styledSummary) {
        this.styledSummary = styledSummary;
    }

    /**
     * A start and end offset pair; both begin at 0, and nothing checks that start is at most end.
     */
    public static class MatchedSpan {
        private int mStart;
        private int mEnd;

        public int getStart() {
            return mStart;
        }

        public void setStart(int start) {
            this.mStart = start;
        }

        public int getEnd() {
            return mEnd;
        }

        public void setEnd(int end) {
            this.mEnd = end;
        }

        @Override
        public String toString() {
            return "MatchedSpan{" +
                    "mStart=" + mStart +
                    ", mEnd=" + mEnd +
                    '}';
        }
    }
}
