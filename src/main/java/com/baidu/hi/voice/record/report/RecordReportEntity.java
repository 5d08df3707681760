/*
 * Holds four integer report fields, each starting at -1 and kept at that value until its setter is
 * called. Setters and getters copy values in and out with no checks. Each field, setter parameter
 * and getter is tagged with a matching nested annotation type; these annotations declare no
 * members and only mark which group of values each int belongs to.
 */
package com.baidu.hi.voice.record.report;

public class RecordReportEntity {
    @RecordReportEntry
    private int entry = -1;
    @RecordReportOpt
    private int opt = -1;
    @RecordReportOptParam
    private int optParam = -1;
    @RecordReportExtOpt
    private int extOpt = -1;

    public RecordReportEntity() {
    }

    public void setEntry(@RecordReportEntry int entry) {
        this.entry = entry;
    }

    public void setOpt(@RecordReportOpt int opt) {
        this.opt = opt;
    }

    public void setOptParam(@RecordReportOptParam int optParam) {
        this.optParam = optParam;
    }

    public void setExtOpt(@RecordReportExtOpt int extOpt) {
        this.extOpt = extOpt;
    }

    @RecordReportEntry
    public int getEntry() {
        return this.entry;
    }

    @RecordReportOpt
    public int getOpt() {
        return this.opt;
    }

    @RecordReportOptParam
    public int getOptParam() {
        return this.optParam;
    }

    @RecordReportExtOpt
    public int getExtOpt() {
        return this.extOpt;
    }

    /**
     * Declares no members, so applying it adds no value and changes no behavior here.
     */
    @interface RecordReportEntry {
    }

    @interface RecordReportOpt {
    }

    @interface RecordReportOptParam {
    }

    @interface RecordReportExtOpt {
    }
}
