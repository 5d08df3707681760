/*
 * Wraps an AttachmentCommand and turns it into one byte array for sending, with the encoded header
 * followed directly by the encoded body; getDescription returns the command's own text
 * description.
 */
package com.baidu.hi.attachment.request;

import android.support.annotation.NonNull;

import com.baidu.hi.attachment.command.AttachmentCommand;

public class AttachmentsAuthRequest {

    private final AttachmentCommand packet;

    public AttachmentsAuthRequest(AttachmentCommand packet) {
        this.packet = packet;
    }

    @NonNull
    public byte[] getBytes() {
        byte[] headerBytes = packet.encodeHeader();
        byte[] bodyBytes = packet.encodeBody();
        // E.g. a 12-byte header and a 20-byte body give 32 bytes, with the body starting at offset
        // 12.
        byte[] returns = new byte[headerBytes.length + bodyBytes.length];
        System.arraycopy(headerBytes, 0, returns, 0, headerBytes.length);
        System.arraycopy(bodyBytes, 0, returns, headerBytes.length, bodyBytes.length);
        return returns;
    }

    public String getDescription() {
        return packet.describe();
    }
}
