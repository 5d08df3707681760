/*
 * Holds the slots of a text-message instruction that CommandFactory.createCommand copies from a
 * JSON object: recipient name and number, phone and message types, head, tail, location and
 * operator strings, the message body and a list of wishes. Only name and message body have
 * getters; the other fields are visible only through toString.
 */
package com.baidu.hi.voicecontrol.d;

import java.util.List;

/**
 *  短信指令
 *
 */
public class MessageObject extends BaseCommand{
    /**
     * Only the first element of the JSON "name" array, or an empty string when that key is not an
     * array.
     */
    private String name;
    private String number;
    private String phoneType;
    private String smsType;
    private String head;
    private String tail;
    private String location;
    private String operator;
    /**
     * Filled from the lowercase "msgbody" key, and toString prints it under that same label.
     */
    private String msgBody;
    /**
     * The factory always sets this to null, so toString prints wishes=null for factory-built
     * objects.
     */
    private List<String> wishes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public void setSmsType(String smsType) {
        this.smsType = smsType;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setTail(String tail) {
        this.tail = tail;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setWishes(List<String> wishes) {
        this.wishes = wishes;
    }
	
	@Override
    public String toString() {
        return "MessageObject [name=" + name + ", number=" + number + ", phoneType=" + phoneType + ", smsType=" + smsType + ", head=" + head + ", tail=" + tail
                + ", location=" + location + ", operator=" + operator + ", msgbody=" + msgBody + ", wishes=" + wishes + "]";
    }
}
