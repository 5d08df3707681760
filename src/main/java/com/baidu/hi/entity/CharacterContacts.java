/*
 * Holds one contact picked for a web app in one of two shapes, a numeric id or a pair of string
 * ids; after construction only the session id can change.
 */
package com.baidu.hi.entity;

/**
 * A contact chosen for a web app: its type ("person", department, ...), name and ids, written
 * back to the page as JSON.
 */
public class CharacterContacts {

    private String type;

    private String name;

    private long id;

    private String baiduId;

    private String userId;

    /**
     * Neither constructor sets it, so it stays null until setSessionid is called.
     */
    private String sessionid;

    /**
     * Numeric-id shape: baiduId and userId stay null.
     */
    public CharacterContacts(String type, String name, long id) {
        this.type = type;
        this.name = name;
        this.id = id;
    }

    /**
     * String-id shape: id stays 0.
     */
    public CharacterContacts(String type, String name, String baiduId, String userId) {
        this.type = type;
        this.name = name;
        this.baiduId = baiduId;
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }
}
