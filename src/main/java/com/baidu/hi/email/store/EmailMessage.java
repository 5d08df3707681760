/*
 * Holds one mail message for local storage and display: header strings, flag bits, attachment list
 * and body. Each recipient setter stores the raw header string and also parses it into an address
 * array, so an array getter returns null until its setter has run. Account id, folder id and the
 * inherited id together give the message's location, equality and file paths. These ids must be
 * set before setContentAndResolve rewrites inline image references, because that step stamps each
 * attachment with the location.
 */
package com.baidu.hi.email.store;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.baidu.hi.utils.IoUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class EmailMessage extends StoreItem {

    private ArrayList<HiEmailAttachment> mAttachments;
    private EmailMessageBody content;
    /**
     * FetchEmailTask sets this to 1 when the message has any attachment and 0 otherwise, so it
     * works as a yes/no marker rather than a count.
     */
    private int attachmentCount;

    private String sender;
    private String toRecipients;
    private String ccRecipients;
    private String bccRecipients;
    private String replyTo;
    private long timeStamp;
    private String mSubject;
    private int folderId;
    private int accountId;
    private String folderServerId;
    private String mServerId;

    private String[] senderAddresses;
    private String[] toAddresses;
    private String[] ccAddresses;
    private String[] bccAddresses;
    private String[] replyToAddresses;

    private String mMessageId;

    /**
     * Bit field: 0x1 marks a meeting request, bits 0x2–0x8 hold the status written by
     * setStatusFlags, and 0x10 marks that the body is loaded.
     */
    private int mFlags;


    /**
     * Account and folder start at -1, the unset marker that makes getLocation return null until
     * both are assigned.
     */
    public EmailMessage(){
        mAttachments = new ArrayList<>(0);
        folderId = -1;
        accountId = -1;
        mFlags = 0;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String mServerId) {
        this.mServerId = mServerId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    int getAttachmentCount() {
        return attachmentCount;
    }

    void setAttachmentCount(int attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int mFlags) {
        this.mFlags = mFlags;
    }

    public String getInternetMessageId() {
        return mMessageId;
    }

    public void setInternetMessageId(String internetMessageId) {
        this.mMessageId = internetMessageId;
    }

    int getFolderId() {
        return folderId;
    }

    void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    int getAccountId() {
        return accountId;
    }

    void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getSender() {
        return sender;
    }

    /**
     * Also re-parses the value into senderAddresses. The other recipient setters below follow the
     * same pattern, and null or empty input yields an empty array.
     */
    void setSender(String sender) {
        this.sender = sender;
        senderAddresses = parseAddresses(this.sender);
    }

    public String getToRecipients() {
        return toRecipients;
    }

    void setToRecipients(String toRecipients) {
        this.toRecipients = toRecipients;
        toAddresses = parseAddresses(this.toRecipients);
    }

    public String getCcRecipients() {
        return ccRecipients;
    }

    void setCcRecipients(String ccRecipients) {
        this.ccRecipients = ccRecipients;
        ccAddresses = parseAddresses(this.ccRecipients);
    }

    public String getBccRecipients() {
        return bccRecipients;
    }

    void setBccRecipients(String bccRecipients) {
        this.bccRecipients = bccRecipients;
        bccAddresses = parseAddresses(this.bccRecipients);
    }

	public String getReplyTo() {
        return replyTo;
    }

    void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        replyToAddresses = parseAddresses(this.replyTo);
    }

    public ArrayList<HiEmailAttachment> getAttachmentList() {
        return mAttachments;
    }

    void setAttachmentList(ArrayList<HiEmailAttachment> attachmentList) {
        this.mAttachments = attachmentList;
    }

    /**
     * Creates an empty text body on the first call, so callers never get null. writeHtmlFile and
     * resolveInlineImages read the field directly and need a body to be set first.
     */
    public EmailMessageBody getContent() {
        if(content==null){
            content = new EmailMessageBody();
            content.setTextContent("");
        }
        return content;
    }

    /**
     * The body is stored before resolving because resolveInlineImages rewrites the HTML of this
     * same object.
     */
    void setContentAndResolve(EmailMessageBody content, boolean resolveInlineImages) {
        this.content = content;
        if(resolveInlineImages) {
            resolveInlineImages();
        }
    }

    /**
     * Joins account, folder and message id with slashes: account 3, folder 7 and id 42 give
     * "3/7/42". Returns null if any of the three is still -1.
     */
    public String getLocation() {
        if(accountId == -1 || folderId == -1 || getId() == -1) {
            return null;
        }
        return "" + accountId + "/" + folderId + "/" + getId();
    }

    public String getFolderServerId() {
        return folderServerId;
    }

    void setFolderServerId(String folderServerId) {
        this.folderServerId = folderServerId;
    }

    /**
     * The HTML copy is named after the message id, so id 42 gives ".../42.html" inside the
     * attachment directory from StoreManager.
     */
    public String getHtmlFilePath(){
        return StoreManager.getAttachmentDirPath(accountId, folderId, getId()) + "/" + getId() + ".html";
    }

    /**
     * Writes the HTML body, or the plain text when there is no HTML, using the platform default
     * charset. Any failure is printed and swallowed, and the stream is always closed.
     */
    void writeHtmlFile() {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(getHtmlFilePath());
            outputStream.write((content.getHtmlContent() != null) ? content.getHtmlContent().getBytes() : content.getTextContent().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Backslash-escapes regex metacharacters so a file name can be matched literally inside a
     * pattern. In a replacement string the same backslashes are dropped, so "a.png" becomes
     * "a\.png" and is written back as "a.png". Empty or null input gives "".
     */
    private static String escapeRegex(String input) {

        if(TextUtils.isEmpty(input))
            return "";

        return input.replaceAll("\\{", "\\\\{")
                .replaceAll("\\}", "\\\\}")
                .replaceAll("\\[", "\\\\[")
                .replaceAll("\\]", "\\\\]")
                .replaceAll("\\+", "\\\\+")
                .replaceAll("\\(", "\\\\(")
                .replaceAll("\\)", "\\\\)")
                .replaceAll("\\^", "\\\\^")
                .replaceAll("\\+", "\\\\+")
                .replaceAll("\\.", "\\\\.")
                .replaceAll("\\$", "\\\\\\$")
                .replaceAll("\\*", "\\\\*")
                .replaceAll("\\?", "\\\\?")
                .replaceAll("\\|", "\\\\|");
    }

    /**
     * Does nothing unless the HTML body is non-empty; the rewritten text replaces the body's HTML.
     */
    private void resolveInlineImages() {
        String body = content.getHtmlContent();

        if (!TextUtils.isEmpty(body)) {
            for (HiEmailAttachment attachment : mAttachments) {
                // Stamps the attachment with this message's location, which is null until account,
                // folder and id are set.
                attachment.setLocation(getLocation());
                //将HTML中cid引用的图片替换为本地附件文件。
                body = body.replaceAll("\\s+(?i)src=\"cid(?-i):\\Q" + attachment.getContentId() + "\\E\"", " " + "src=\"./" + escapeRegex(attachment.getFileName()) + "\"");
            }
                //删除HTML中链接文字为附件名的cid链接标记。
            for (HiEmailAttachment attachment : mAttachments) {
                // Removes an anchor such as <a href="cid:x">a.png</a> only when its text is
                // exactly an attachment's file name.
                body = body.replaceAll("<a\\s+href=\"cid(?-i):[^\"]*\">" + escapeRegex(attachment.getFileName()) + "</a>", "");
            }
            content.setHtmlContent(body);
        }
    }

    /**
     * Splits an RFC 822 list into one string per address, so "A <a@x>, b@y" gives two entries.
     * Null or empty input gives a zero-length array.
     */
    private static String[] parseAddresses(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return new String[0];
        } else {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
            String[] addresses = new String[tokens.length];

            for (int i = 0; i < tokens.length; i++) {
                addresses[i] = tokens[i].toString();
            }
            return addresses;
        }
    }

    public ArrayList<HiEmailAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<HiEmailAttachment> mAttachments) {
        this.mAttachments = mAttachments;
    }

    public String[] getSenderAddresses(){
        return senderAddresses;
    }

    public String[] getCcAddresses(){
        return ccAddresses;
    }

    public String[] getBccAddresses(){
        return bccAddresses;
    }

    public String[] getReplyToAddresses(){
        return replyToAddresses;
    }

    public String[] getToAddresses(){
        return toAddresses;
    }

    public String getContentUrl(){
        return "file://" + StoreManager.getInstance().getMailDirPath() + "/" + getLocation()+ "/";
    }

    /**
     * Replaces only bits 0x2–0x8 and keeps the rest: flags 0x13 with argument 4 become 0x11 and
     * then 0x15. Any other bits in the argument are ignored.
     */
    public void setStatusFlags(int flags){
        mFlags &= ~0xe;
        mFlags |= (flags & 0xe);
    }

    public boolean isMeetingRequest() {
        return (mFlags & 1) == 1;
    }

    void markAsMeetingRequest() {
        mFlags |= 1;
    }

    public boolean isBodyLoaded() {
        return (mFlags & 0x10) == 0x10;
    }

    void markBodyLoaded() {
        mFlags |= 0x10;
    }

    /**
     * Two messages are equal when account id, folder id and inherited id all match, whatever their
     * content.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof EmailMessage && accountId == ((EmailMessage) o).accountId
        && folderId == ((EmailMessage) o).folderId && getId() == ((EmailMessage) o).getId());
    }
}
