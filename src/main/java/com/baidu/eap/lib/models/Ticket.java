/*
 * Mutable record of one login attempt: credentials and verify-code inputs go in, and success plus
 * newSession come out.
 */
package com.baidu.eap.lib.models;

public class Ticket {

    public String username;
    public String password;
    public int loginType;
    /**
     * A non-empty array here is what makes isSavePassword return true.
     */
    public String[] secretMessageCallback = null;
    public String verifyCode;
    public String vcodeKey;
    public String captchaKey;
    public boolean success;
    public boolean firstTime;
    public Session newSession;
    public boolean rememberMe = false;
    public String secretMsg;

    public String countryCode = "";

    public Ticket() {
    }

    public Ticket(String username) {
        // Username-only construction marks a repeat attempt; the constructors that take a password
        // set firstTime to true.
        firstTime = false;
        this.username = username;
    }

    public Ticket(String username, String password, String[] secretMessageCallback) {
        firstTime = true;
        this.username = username;
        this.password = password;
        this.secretMessageCallback = secretMessageCallback;
    }

    public Ticket(String username, String password) {
        // Passes a null callback array, so isSavePassword is false for these tickets.
        this(username, password, null);
    }

    public boolean requireBindDevice() {
        // Constant false, so no ticket ever asks for device binding.
        return false;
    }

    public boolean hasVerifyCode() {
        // Both the code and its key must be set; one without the other counts as none.
        return verifyCode != null && vcodeKey != null;
    }

    public boolean isSavePassword() {
        return secretMessageCallback != null && secretMessageCallback.length > 0;
    }
}
