/*
 * Collects the statistics of one file share operation and hands them to LogReporter as a file
 * share log. Callers fill in the file and chat fields, add one FShareSuccessReport per finished
 * step and set errorReport for the step that failed. commit stamps the end time if finish has not
 * done so yet and reports the object. When prepareContent runs, it writes every field, the list of
 * success steps and the error, if there is one, into bodyObject.
 */
package com.baidu.hi.file.fileshare.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.utils.LogReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of one file transfer: the file, its chat, the steps that succeeded and the one that
 * failed. Sent as a file share log once the transfer ends (commit / submit).
 */
public class FShareFileReport extends LocalLog {

    private String fid;
    private long chatId;
    private int chatType;
    private int targetType;
    private long fileSize;
    private String fileType;
    private int transferType;
    private int fileSource;
    private int uploadType;
    /**
     * Set when the object is created, so the start_time written to the log is when this report was
     * built.
     */
    private final long startTime = System.currentTimeMillis();
    private long endTime;

    /**
     * Steps appear in the log in the order they were added.
     */
    private final List<FShareSuccessReport> successReports = new ArrayList<>();
    /**
     * Public and assigned directly; when it stays null, no "error" key is written.
     */
    public FShareErrorReport errorReport;

    public FShareFileReport() {
        // Marks the log as a file share log for LocalLog.
        setLogType(LOG_TYPE_FSHARE);
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public void setFileSource(int fileSource) {
        this.fileSource = fileSource;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    /**
     * Fills the file and chat fields at once, for operations (forward, delete) that are not a
     * transfer.
     */
    public void setFileInfo(String fid, long chatId, int chatType, long fileSize, String fileType, int transferType) {
        this.fid = fid;
        this.chatId = chatId;
        this.chatType = chatType;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.transferType = transferType;
    }

    public void setSuccessReport(FShareSuccessReport successReport) {
        // A null step is ignored, so callers can pass a step result that may be missing.
        if (successReport != null) {
            successReports.add(successReport);
        }
    }

    /**
     * Marks the end of the transfer; sent with the next commit.
     */
    public void finish() {
        endTime = System.currentTimeMillis();
    }

    public void commit() {
        // An end time already set by finish is kept; otherwise the time of the commit is used, so
        // end_time is never left at 0.
        if (endTime == 0) {
            finish();
        }
        LogReporter.getInstance().reportLog(this);
    }

    /**
     * Does the same as commit.
     */
    public void submit() {
        commit();
    }

    @Override
    protected void prepareContent() {
        // The parent fills its own fields first; the keys below are added to the same bodyObject.
        super.prepareContent();
        bodyObject.put("fid", fid);
        bodyObject.put("chat_id", chatId);
        bodyObject.put("chat_type", chatType);
        bodyObject.put("target_type", targetType);
        bodyObject.put("file_size", fileSize);
        bodyObject.put("file_type", fileType);
        bodyObject.put("transfer_type", transferType);
        bodyObject.put("file_source", fileSource);
        bodyObject.put("upload_type", uploadType);
        bodyObject.put("start_time", startTime);
        bodyObject.put("end_time", endTime);
        JSONArray steps = new JSONArray();
        for (FShareSuccessReport report : successReports) {
            steps.add(report.toJson());
        }
        bodyObject.put("success", steps);
        if (errorReport != null) {
            JSONObject error = errorReport.toJson();
            bodyObject.put("error", error);
        }
    }
}
