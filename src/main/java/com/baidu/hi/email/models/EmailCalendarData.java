package com.baidu.hi.email.models;

/**
 * A calendar event handed over by the mail web page: the event plus its sender's address and the
 * time the invitation was sent.
 */
public class EmailCalendarData extends CalendarEventInfo {
    private String fromEmail;

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    /**
     * The invitation's send time is the time the event was received.
     */
    public void setSendTime(long sendTime) {
        setDateReceived(sendTime);
    }

    public long getSendTime() {
        return getDateReceived();
    }
}
