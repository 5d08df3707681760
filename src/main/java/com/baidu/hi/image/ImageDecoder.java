/*
 * Turns the byte stream of an image session into decoded protocol messages, resuming across reads
 * through the SessionImageState stored on the session. Each message is a 36-byte header, then an
 * info block whose size and parser depend on the header's version and service type, then for some
 * types a payload whose length comes from that block. The flag ready means the header is still to
 * be read, and active means the info block is still to be read. Returning false keeps the unread
 * bytes for the next call. Returning true after writing a message to out lets the cumulative
 * decoder try again on any leftover bytes.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.ImageProgressUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 解码器
 */
class ImageDecoder extends CumulativeProtocolDecoder {
    /**
     * 执行解码，解码逻辑为，先处理消息头，如果消息头已经接收完，再处理消息体，直到消息体接收完结束。
     *
     * @param session 会话
     * @param buffer  缓冲区
     * @param out     输出流
     * @return boolean 是否是完整消息包
     */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput out) {
        // The state object must already be attached to the session under "image", or the first
        // field access fails. It outlives this call, so a header or info block read in one call is
        // still known when the rest of the message arrives.
        SessionImageState imgState = (SessionImageState) session.getAttribute("image");
        printLog("接收到数据！总长度" + buffer.limit());
        boolean completed;
        // With no bytes, nothing is consumed, the state is cleared and more data is
        // awaited.
        if (buffer.remaining() > 0) {
            if (imgState.ready) {
                if (buffer.remaining() < 36) {
                    printLog("构建RequestHeader > 不足36 不够构建消息头！");
                    // Returning here leaves ready true and consumes nothing, so the header is read
                    // again from the start once at least 36 bytes have accumulated.
                    return false;
                }
                printLog("构建RequestHeader >" + imgState.ready);
                byte[] bytesHead = new byte[36];
                buffer.get(bytesHead);
                // The parsed header stays in sendState for the rest of the message. Its version
                // and serviceType select the info layout below, and serviceType also picks which
                // info object is emitted at the end.
                imgState.sendState = RequestHeader.fromBytes(bytesHead);
                printLog(imgState.sendState.toString());
            }
            if (imgState.active) {
                // Version 3 uses larger info blocks for thumbnails and the default case, and adds
                // the status-notify type, which the other branch has no case for; any other
                // version takes the else branch.
                if (imgState.sendState.version == 3) {
                    switch (imgState.sendState.serviceType) {
                        // 认证应答
                        case -32766:
                        case -32765:
                        case -32764:
                            printLog("get AUTH_RESP");
                            // No info block is read here: active stays true and these 26 bytes are
                            // treated as the payload in the length check below, so if they are not
                            // all present, the next call passes through this case again and resets
                            // the same length without consuming anything.
                            imgState.length = 26;
                            break;
                        // 上传应答
                        case -32736:
                        case -32735:
                        case -32734:
                        case -32733:
                        case -32732:
                        case -32731: {
                            if (buffer.remaining() < 40) {
                                printLog("不足40 不够构建消息头！");
                                // The header bytes are already consumed, so ready is cleared to
                                // stop them being reparsed; active is still true, so the next call
                                // retries this 40-byte block directly.
                                imgState.ready = false;
                                return false;
                            }
                            final byte[] bodyInfoOut = new byte[40];
                            buffer.get(bodyInfoOut);
                            printLog("<=====" + Arrays.toString(bodyInfoOut));
                            imgState.ackInfo = ImageInfoResponse.parseLegacy(bodyInfoOut);
                            printLog("读完 总长度：" + imgState.length + " 流长度：" + buffer.limit());
                            // Upload responses carry no payload. The message is emitted as soon as
                            // the info block is parsed, and the flags are reset so the next call
                            // starts with a fresh header.
                            out.write(ImageProtocolFactory.getInstance().decode(
                                    session, imgState.sendState, imgState.ackInfo, null, buffer.capacity(imgState.length)));
                            imgState.ready = true;
                            imgState.active = true;
                            imgState.length = 0;
                            return true;
                        }
                        // 缩略图下载应答
                        case -32721:
                        case -32719: {
                            printLog("get THUMB_DOWNLOAD_RESP");
                            if (buffer.remaining() < 138) {
                                printLog("DOWNLOAD_THUMBNAIL_IMAGE_RESP, 不足138 不够构建消息头！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[138];
                            buffer.get(bodyInfoOut);
                            printLog("RESPThumbnailInfo > " + Arrays.toString(bodyInfoOut));
                            printLog("剩余：" + buffer.remaining());
                            imgState.thumbnailInfo = ThumbnailInfoResponse.parseFull(bodyInfoOut);
                            // The payload length comes from the thumbnail block's dataLen, and a
                            // negative value throws out of doDecode. Clearing active means later
                            // calls skip straight to waiting for that many payload bytes.
                            imgState.length = checkBodyLength(imgState.thumbnailInfo.dataLen);
                            imgState.active = false;
                            // The picture size reported here is the block's extraInt field, not
                            // the payload length used by the legacy branch.
                            imgState.imageTask.report.setPicSize(imgState.thumbnailInfo.extraInt);
                            break;
                        }
                        // 图片状态通知
                        case -32718: {
                            // Status notifications, handled only for version 3, are complete after
                            // their 49-byte block and are emitted without waiting for a payload.
                            if (buffer.remaining() < 49) {
                                printLog("IMAGE_STATUS_NOTIFY, 不足49 不够构建RESPImageInfo！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[49];
                            buffer.get(bodyInfoOut);
                            printLog("构建RESPImageInfo > " + Arrays.toString(bodyInfoOut));
                            printLog("剩余：" + buffer.remaining());
                            imgState.ackInfo = ImageInfoResponse.parseWithError(bodyInfoOut);
                            out.write(ImageProtocolFactory.getInstance().decode(
                                    session, imgState.sendState, imgState.ackInfo, null, buffer.capacity(imgState.length)));
                            imgState.ready = true;
                            imgState.active = true;
                            imgState.length = 0;
                            return true;
                        }
                        default: {
                            // Every other version 3 type reads a 60-byte block parsed by
                            // parseWithTime, then waits for a payload of dataLen bytes, again
                            // reporting extraInt as the picture size.
                            if (buffer.remaining() < 60) {
                                printLog("DOWNLOAD_OTHER_IMAGE_RESP, 不足55 不够构建RESPImageInfo！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[60];
                            buffer.get(bodyInfoOut);
                            printLog("构建RESPImageInfo > " + Arrays.toString(bodyInfoOut));
                            printLog("剩余：" + buffer.remaining());
                            imgState.ackInfo = ImageInfoResponse.parseWithTime(bodyInfoOut);
                            imgState.length = checkBodyLength(imgState.ackInfo.dataLen);
                            imgState.active = false;
                            imgState.imageTask.report.setPicSize(imgState.ackInfo.extraInt);
                            break;
                        }
                    }
                } else {
                    switch (imgState.sendState.serviceType) {
                        // 认证应答
                        case -32766:
                        case -32765:
                        case -32764:
                            printLog("get AUTH_RESP");
                            // Legacy authentication responses differ from version 3 only in this
                            // fixed payload length of 4.
                            imgState.length = 4;
                            break;
                        // 上传应答
                        case -32736:
                        case -32735:
                        case -32734:
                        case -32733:
                        case -32732:
                        case -32731: {
                            if (buffer.remaining() < 40) {
                                printLog("不足40 不够构建消息头！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[40];
                            buffer.get(bodyInfoOut);
                            printLog("<=====" + Arrays.toString(bodyInfoOut));
                            imgState.ackInfo = ImageInfoResponse.parseLegacy(bodyInfoOut);
                            printLog("读完 总长度：" + imgState.length + " 流长度：" + buffer.limit());
                            out.write(ImageProtocolFactory.getInstance().decode(
                                    session, imgState.sendState, imgState.ackInfo, null, buffer.capacity(imgState.length)));
                            imgState.ready = true;
                            imgState.active = true;
                            imgState.length = 0;
                            return true;
                        }
                        // 缩略图下载应答
                        case -32721:
                        case -32719: {
                            printLog("get THUMB_DOWNLOAD_RESP");
                            // The legacy thumbnail block is 98 bytes and is parsed by parseBasic,
                            // whose len field gives the payload length; that same length goes to
                            // the report as the picture size.
                            if (buffer.remaining() < 98) {
                                printLog("不足98 不够构建消息头！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[98];
                            buffer.get(bodyInfoOut);
                            printLog("<=====" + Arrays.toString(bodyInfoOut));
                            imgState.thumbnailInfo = ThumbnailInfoResponse.parseBasic(bodyInfoOut);
                            imgState.length = checkBodyLength(imgState.thumbnailInfo.len);
                            imgState.active = false;
                            imgState.imageTask.report.setPicSize(imgState.length);
                            break;
                        }
                        default: {
                            // Legacy default responses reuse the 40-byte parseLegacy layout of
                            // upload responses but, unlike them, then wait for a dataLen-byte
                            // payload.
                            if (buffer.remaining() < 40) {
                                printLog("不足40 不够构建消息头！");
                                imgState.ready = false;
                                return false;
                            }
                            byte[] bodyInfoOut = new byte[40];
                            buffer.get(bodyInfoOut);
                            printLog("<=====" + Arrays.toString(bodyInfoOut));
                            imgState.ackInfo = ImageInfoResponse.parseLegacy(bodyInfoOut);
                            imgState.length = checkBodyLength(imgState.ackInfo.dataLen);
                            imgState.active = false;
                            imgState.imageTask.report.setPicSize(imgState.length);
                            break;
                        }
                    }
                }
            }
            // This point is reached either in the same call that parsed the info block or, with
            // active false, in a later call that only waits for the payload.
            int bytesRemaining = buffer.remaining();
            ImageTask task = imgState.imageTask;
            // Nothing of the payload is consumed until all of it is present. For example, with
            // length 5000 and 3000 bytes buffered, progress is reported as 3000 of 5000, ready is
            // cleared so the header is not reparsed, and false keeps the 3000 bytes for the next
            // call.
            if (imgState.length > bytesRemaining) {
                printLog("尚未读完：" + imgState.ready + "剩余长度： " + bytesRemaining + "总长度需要：" + imgState.length);
                ImageProgressUtil.notifyDownloadProgress(task, bytesRemaining, imgState.length);
                imgState.ready = false;
                completed = false;
            } else {
                printLog("读完 总长度：" + imgState.length + " 流长度：" + buffer.limit());
                // Only downloads without pending fragments record received bytes. The count is
                // the payload length of this message.
                if ((task.upOrDown == 0) && !task.hasPendingFragments()) {
                    task.report.setProgress(imgState.length);
                }
                // 根据不同的serviceType , 确定是否返回图片信息
                if (imgState.sendState.serviceType == -32721
                        || imgState.sendState.serviceType == -32719) {
                    out.write(ImageProtocolFactory.getInstance().decode(
                            session, imgState.sendState, null, imgState.thumbnailInfo, buffer.capacity(imgState.length)));
                } else {
                    out.write(ImageProtocolFactory.getInstance().decode(
                            session, imgState.sendState, imgState.ackInfo, null, buffer.capacity(imgState.length)));
                }
                // Resetting both flags and the length makes the next call start with a new 36-byte
                // header.
                imgState.ready = true;
                imgState.active = true;
                imgState.length = 0;
                completed = true;
            }
        } else {
            imgState.ready = false;
            imgState.length = 0;
            completed = false;
        }
        return completed;
    }

    /**
     * The body is empty, so every message built for it is discarded.
     */
    private void printLog(String log) {
    }

    /**
     * Rejects negative body lengths with IllegalArgumentException and returns any other value
     * unchanged, zero included; for example, -1 throws, while 0 lets the message be emitted at
     * once.
     */
    private static int checkBodyLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("invalid body length: " + length);
        }
        return length;
    }
}
