/*
 * Seeds the phone book by answering a list_sync request for list type 9 with one contact encoded
 * as base64 JSON. The contact is then read back through PhoneContactLogic, a call on it is
 * recorded, and it is looked up again by number. The answer's head carries the sequence that
 * sendListSync returned.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.net.NetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The phone book kept in the cloud space: a contact stored before this session, listed from
 * storage while the cache is still empty, can be dialled.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactLogicTest {

    /**
     * The list type is sent in the request and echoed in the answer's list_type attribute.
     */
    private static final String PHONE_CONTACT = "9";

    @Test
    public void dialingAStoredContactBeforeTheCacheFillsKeepsTheContact() {
        SignedInUser.signIn(540002L);
        // The phone book synced earlier is in storage.
        int seq = CloudListProtocolChannel.getInstance().sendListSync(PHONE_CONTACT);
        String data = "{\"name\":\"Li\",\"cellphone\":[\"13800138000\"]}";
        // The item's data attribute is the JSON in base64, so the JSON's quotes cannot break the
        // XML attribute. unique_id is what comes back as the contact's uuid.
        String body = "<list list_type=\"" + PHONE_CONTACT + "\" timestamp=\"100\" flag=\"1\" mode=\"list\">"
                + "<sequence list=\"21\"/><item id=\"21\" unique_id=\"u21\" data=\""
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\"/></list>";
        String packet = "user 1.0 A " + seq + "\r\nmethod:list_sync\r\ncode:200\r\n\r\n" + body;
        NetManager.getInstance().getResponseRouter()
                .buildResponse(BaseResponse.parse(packet.getBytes(StandardCharsets.UTF_8)), null);

        List<Contact> contacts = PhoneContactLogic.getInstance().getAllContacts();
        assertEquals(1, contacts.size());
        Contact contact = contacts.get(0);
        assertEquals("u21", contact.getUuid());

        // Recording the call must leave the contact findable by its cellphone afterwards.
        PhoneContactLogic.getInstance().modifyPhoneContactLastCallTime(contact);

        assertEquals("13800138000", PhoneContactLogic.getInstance().findContactByPhone("13800138000").getCellphone()[0]);
    }
}
