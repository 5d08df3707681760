/*
 * Exercises EmailMessage through its setters and setContentAndResolve. It covers splitting
 * comma-separated sender and recipient strings into address arrays, and a slash-joined
 * account/folder/id location that the attachments share. It also covers rewriting or removing cid
 * references in the HTML body against the attachment list. The last test checks what an empty
 * message returns by default.
 */
package com.baidu.hi.email.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailMessageTest {

    /** A stored mail splits its recipient lists and points its inline images at the saved attachments. */
    @Test
    public void storedMailSplitsRecipientsAndResolvesInlineImages() {
        EmailMessage message = new EmailMessage();
        message.setId(3);
        message.setAccountId(1);
        message.setFolderId(2);
        message.setSender("Tom <tom@example.com>");
        // Two comma-separated entries, one with a display name, must give two addresses, the first
        // containing the named entry's mailbox.
        message.setToRecipients("Ann <ann@example.com>, bob@example.com");

        HiEmailAttachment logo = new HiEmailAttachment();
        logo.setFileName("logo.png");
        // The content id is what ties this attachment to the cid reference in the body below.
        logo.setContentId("img1");
        ArrayList<HiEmailAttachment> attachments = new ArrayList<>();
        attachments.add(logo);
        message.setAttachmentList(attachments);

        EmailMessageBody body = new EmailMessageBody();
        body.setHtmlContent("<html><body><img src=\"cid:img1\"></body></html>");
        // The attachment list is set before this call, so resolving sees it when it rewrites the
        // cid link to a relative path built from the file name.
        message.setContentAndResolve(body, true);

        assertEquals(1, message.getSenderAddresses().length);
        assertEquals(2, message.getToAddresses().length);
        assertTrue(message.getToAddresses()[0].contains("ann@example.com"));
        // Account 1, folder 2 and id 3 joined by slashes give "1/2/3", and the attachment is given
        // the same location.
        assertEquals("1/2/3", message.getLocation());
        assertEquals("1/2/3", logo.getLocation());
        assertTrue(message.getContent().getHtmlContent().contains("src=\"./logo.png\""));
        assertFalse(message.getContent().getHtmlContent().contains("cid:img1"));
    }

    /** Removing the cid links named after attachments keeps the mail text between two such links. */
    @Test
    public void mailTextBetweenTwoAttachmentLinksIsKept() {
        EmailMessage message = new EmailMessage();
        HiEmailAttachment report = new HiEmailAttachment();
        report.setFileName("report.pdf");
        ArrayList<HiEmailAttachment> attachments = new ArrayList<>();
        attachments.add(report);
        message.setAttachmentList(attachments);

        EmailMessageBody body = new EmailMessageBody();
        // No content id is set here, so neither cid matches one; the second anchor's text equals
        // the attachment's file name, and only that anchor is removed while the paragraph before
        // it stays.
        body.setHtmlContent("<p><a href=\"cid:a1\">chart</a> Sales rose 5%.</p><a href=\"cid:a2\">report.pdf</a>");
        message.setContentAndResolve(body, true);

        assertEquals("<p><a href=\"cid:a1\">chart</a> Sales rose 5%.</p>", message.getContent().getHtmlContent());
    }

    /** A mail not yet filed in a folder has no location, and an empty recipient list has no addresses. */
    @Test
    public void unfiledMailHasNoLocationAndEmptyListsNoAddresses() {
        EmailMessage message = new EmailMessage();
        message.setCcRecipients("");

        // No folder or id has been set, so there is no location to build.
        assertNull(message.getLocation());
        assertEquals(0, message.getCcAddresses().length);
        // A message with no body set still returns a content object, whose text is empty.
        assertEquals("", message.getContent().getTextContent());
    }
}
