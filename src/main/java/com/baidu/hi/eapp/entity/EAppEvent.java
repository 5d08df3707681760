/*
 * Mutable holder filled through setters: besides key, source, type and timestamp it carries two
 * optional payloads, an IssueCommandEntity and a CorpAuthEntity.
 */
package com.baidu.hi.eapp.entity;

/**
 * An event of the company service: what happened (type), to which key, from which source, when.
 */
public class EAppEvent {
    private String key;
    private String source;
    private String type;
    /**
     * A long that stays 0 until set; nothing here fixes its unit.
     */
    private long timestamp;
    /**
     * Both payload fields stay null until their setters run, so a reader has to check them before
     * use, and an event may carry neither, one or both.
     */
    private IssueCommandEntity issueCommand;
    private CorpAuthEntity corpAuth;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public IssueCommandEntity getIssueCommand() {
        return issueCommand;
    }

    public void setIssueCommand(IssueCommandEntity issueCommand) {
        this.issueCommand = issueCommand;
    }

    public CorpAuthEntity getCorpAuth() {
        return corpAuth;
    }

    public void setCorpAuth(CorpAuthEntity corpAuth) {
        this.corpAuth = corpAuth;
    }
}
