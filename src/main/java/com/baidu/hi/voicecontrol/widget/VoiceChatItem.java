package com.baidu.hi.voicecontrol.widget;

/**
 * One item of the voice assistant's conversation.
 *
 * @param <T> what the item shows: a text, a message, a to-do, contacts or meetings
 */
public class VoiceChatItem<T> {

    private int id;

    private T content;

    /** who speaks: 1 the assistant (left), 2 a card of the assistant, 3 the user (right) */
    private int source;

    /** what the item is: 11 text, 12 to-do, 13 contacts, 14-16 message, 17 meetings, 18 link */
    private int actionCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public T getData() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public int getViewType() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getContentType() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }
}
