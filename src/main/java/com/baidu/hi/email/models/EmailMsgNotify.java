/*
 * Turns a new-mail notification, arriving as JSON or as an Android Parcel, into a six-string
 * record with no setters and renders it as a one-line summary. summaryFromJson parses the text,
 * maps its keys through fromJson and passes the record to buildSummary, which prefers the sender's
 * display name over the raw address.
 */
package com.baidu.hi.email.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮件通知
 */
public class EmailMsgNotify implements Parcelable {
    public String getMessageId() {
        return messageId;
    }

    public String getDateTimeSent() {
        return dateTimeSent;
    }

    private String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getFolderId() {
        return folderId;
    }

    private String getFromName() {
        return fromName;
    }

    private String messageId;
    private String dateTimeSent;
    private String from;
    private String subject;
    private String folderId;
    private String fromName;

    private EmailMsgNotify() {

    }

    EmailMsgNotify(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the six strings in the order writeToParcel writes them; both methods must change
     * together or values land in the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        messageId = in.readString();
        dateTimeSent = in.readString();
        from = in.readString();
        subject = in.readString();
        folderId = in.readString();
        fromName  = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(dateTimeSent);
        dest.writeString(from);
        dest.writeString(subject);
        dest.writeString(folderId);
        dest.writeString(fromName);
    }

    public static final Creator<EmailMsgNotify> CREATOR = new Creator<EmailMsgNotify>() {

        @Override
        public EmailMsgNotify createFromParcel(Parcel source) {
            return new EmailMsgNotify(source);
        }

        @Override
        public EmailMsgNotify[] newArray(int size) {
            return new EmailMsgNotify[size];
        }
    };


    public static EmailMsgNotify fromJson(JSONObject json) {

        EmailMsgNotify msg = new EmailMsgNotify();

        msg.messageId = json.optString("messageId");
        msg.dateTimeSent = json.optString("dateTimeSent");
        msg.from = json.optString("from");
        msg.subject = json.optString("subject");
        msg.folderId = json.optString("folderId");
        // The display name is read from the "fromUserName" key; optString gives "" for a missing
        // key, so no field built here is null.
        msg.fromName = json.optString("fromUserName");

        return msg;
    }

    public String getSender() {
        // JSON null can arrive as the text "null", so it counts as no name and the address is used
        // instead.
        if (!TextUtils.isEmpty(getFromName()) && !"null".equals(getFromName()))
            return getFromName();
        else return getFrom();
    }

    @Override
    public String toString() {
        return "messgaeId: " + messageId + " dateReceived: "
                + dateTimeSent + " from: " + from + " subject: "
                + subject + " folderId: " + folderId
                + " fromName: " + fromName;
    }

    /**
     * Returns null if the text is not valid JSON or if building the summary throws.
     */
    public static String summaryFromJson(String json, boolean fullWidthAlert) {
        String summary = null;

        JSONObject template;
        try {
            template = new JSONObject(json);
            summary = buildSummary(fromJson(template), fullWidthAlert);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return summary;
    }

    private static String buildSummary(EmailMsgNotify msg, boolean fullWidthAlert) {
        String summary = null;
        try {
            // Names over 20 characters and addresses over 30 are cut to their first 16 characters
            // plus "...", e.g. "abcdefghijklmnopqrstuvwxyz" becomes "abcdefghijklmnop...".
            String fromName = !TextUtils.isEmpty(msg.getFromName()) && !"null".equals(msg.getFromName()) ? (msg.getFromName().length() > 20 ? msg.getFromName().substring(0, 16) + "..." : msg.getFromName()) : (msg.getFrom().length() > 30 ? msg.getFrom().substring(0, 16) + "..." : msg.getFrom());
            // Sender "bob" with subject "Report" gives "bob[Report]"; fullWidthAlert swaps in the
            // escaped bracket pair, and a null subject leaves the brackets empty.
            summary = fromName + (fullWidthAlert ? "\u3010" : "[") + (msg.getSubject() != null ? msg.getSubject() : "") + (fullWidthAlert ? "\u3011" : "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return summary;
    }
}
