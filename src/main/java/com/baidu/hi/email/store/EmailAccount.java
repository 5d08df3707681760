package com.baidu.hi.email.store;

/**
 * A mail account row of the store: its id and address.
 */
public class EmailAccount extends StoreItem {
    private String emailAddress;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
