/*
 * Plain holder of a mail account's username, password and type, each with a getter and a setter
 * that read or write the field unchanged; all three start null and nothing is checked.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * A mail account a page hands over.
 */
public class AccountFastJson {
    private String username;
    private String password;
    private String type;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
