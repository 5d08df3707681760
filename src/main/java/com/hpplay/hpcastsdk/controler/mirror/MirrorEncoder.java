/*
 * Captures the screen through a MediaProjection into a virtual display, encodes it with an H.264
 * MediaCodec on its own thread, and streams the output through a MirrorController. run() opens the
 * connection, builds the encoder and its input surface, then loops pulling encoded output. On a
 * format change the loop posts an HTTP-style /stream request and sends an AVC decoder
 * configuration record. Each frame then goes out as a 128-byte little-endian header, a 4-byte
 * big-endian length and the NAL data, with IDR slices encrypted when the device asks for it. One
 * shared header buffer is reused for every packet, and releaseResources, also reached from
 * requestStop on another thread, sets the stop flag and tears down codec, display and projection.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Process;
import android.view.Surface;

import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.mirror.HappyCastEventUtils;
import com.hpplay.hpcastsdk.module.stream.StreamRequestBody;
import com.hpplay.hpcastsdk.utils.mirror.AppSignUtils;
import com.hpplay.hpcastsdk.utils.mirror.HappyLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Meant to be started once as a Thread; run() owns the socket and codec for its whole life, while
 * requestStop may be called from any other thread.
 */
@SuppressLint("NewApi")
public class MirrorEncoder extends Thread {

    private final String tag = MirrorEncoder.class.getSimpleName();
    private MediaCodec mediaCodec = null;
    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay;
    private HappyCastDevice device = null;
    /**
     * Created in the constructor but only connected in run(); set to null once it has been
     * stopped, so the end of encodeLoop checks for null before stopping it again.
     */
    private MirrorController socket = null;//视频数据发送
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Static, so a frame rate set by one instance changes the dequeue timeout of every instance;
     * the value is in microseconds because it is passed straight to dequeueOutputBuffer.
     */
    private static long frameInterval = 1000000 / 30;//if can't request frame rate,default 30fps
    /**
     * Single 128-byte header reused by every packet type; each writer rewinds it and overwrites
     * only its leading bytes, and the whole capacity is sent each time, so later bytes keep
     * whatever an earlier writer left there.
     */
    private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(128).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Polled by the encode loop; set only in releaseResources, which is how a stop request from
     * another thread ends the loop.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Compile-time constant that turns off the position check in writeTimestamp.
     */
    private static final boolean assertionsOff = true;

    /**
     * 构造方法
     *
     * @param happyCastDevice
     * @param mMediaProjection
     */
    public MirrorEncoder(HappyCastDevice happyCastDevice, MediaProjection mMediaProjection) {
        socket = new MirrorController();
        if (happyCastDevice != null) {
            this.device = happyCastDevice;
        }
        if (mMediaProjection != null) {
            this.mediaProjection = mMediaProjection;
        }
        if (this.device != null) {
            // Example: a requested rate of 60 gives 1000000 / 60 = 16666 microseconds; a rate of
            // zero or below leaves the previous static value (33333 at first).
            int rate = this.device.getRequestFrameRate();
            if (rate > 0) {
                frameInterval = 1000000 / rate;
            }
        }
    }

    /**
     * 申请停止
     */
    public void requestStop() {
        // Runs on the caller's thread; the loop then exits either on its next stopped check or
        // through its catch block when the released or nulled codec throws.
        releaseResources();
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        // Raised priority so that draining encoder output and sending it keep up with capture.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        if (!socket.start(device)) {
            // Also releases the projection, so this encoder cannot be restarted after a failed
            // connection.
            releaseResources();
            socket = null;
            return;
        }
        if (!prepareEncoder()) {
            // The socket is stopped here because prepareEncoder only releases codec, display and
            // projection, not the connection.
            socket.stop();
            socket = null;
            IHappyCastEventListener iHappyCastEventListener = device.getHappyCastEventListener();
            if (iHappyCastEventListener != null) {
                iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_CODEC_PREPARE_EXCEPTION);
            }
            return;
        }
        // 2: one preallocated buffer is reused for encrypted frames
        encodeLoop(2);
    }

    /**
     * 编码
     */
    @SuppressLint("NewApi")
    private void encodeLoop(int streamType) {
        // Fetched once; the listener can be null, so every callback below is guarded.
        IHappyCastEventListener iHappyCastEventListener = device.getHappyCastEventListener();
        if (mediaCodec == null) {
            if (iHappyCastEventListener != null) {
                iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_CODEC_PREPARE_EXCEPTION);
            }
            return;
        }
        int idx;
        long timestamp;

        int headerSize;
        int frameSize;
        MediaCodec.BufferInfo buf = new MediaCodec.BufferInfo();
        ByteBuffer qualifiedFrameBuffer = null;
        // Holds the 4-byte big-endian length that replaces each frame's Annex B start code on the
        // wire.
        ByteBuffer scratchBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
        long lastHeartBeatTimeTime = System.currentTimeMillis();
        long lastHeartBeatTimeHeart = System.currentTimeMillis();
        // Output buffers are indexed by the value dequeueOutputBuffer returns, so this array must
        // be refreshed whenever the codec reports that it changed.
        ByteBuffer[] encoderBuffers = mediaCodec.getOutputBuffers();
        // Three parts per frame: shared header, length prefix, payload (either the codec buffer
        // itself or the encrypted copy).
        ByteBuffer[] bufferSendBuffers = new ByteBuffer[3];
        ByteBuffer[] configSendBuffers = new ByteBuffer[2];
        byte[] qualifiedFrame = null;

        while (!stopped.get()) {
            try {
                // Waits up to one frame interval; on timeout the index is INFO_TRY_AGAIN_LATER and
                // the loop still runs the heartbeat checks below, so they fire even when no frames
                // arrive.
                idx = mediaCodec.dequeueOutputBuffer(buf, frameInterval);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mediaCodec.getOutputFormat();
                    try {
                        // The /stream request announces the stream before any media is sent; its
                        // body comes from StreamRequestBody for the current socket session.
                        byte[] conf = StreamRequestBody.create(socket.getSession());
                        String request = "POST /stream HTTP/1.1\r\n" +
                                "Content-Type: application/octet-stream\r\n" +
                                "X-LeLink-Device-ID: " + device.getDeviceID() + "\r\n" +
                                "User-Agent: AirPlay/150.33\r\n" +
                                "Content-Length: " + conf.length + "\r\n" +
                                "\r\n";
                        configSendBuffers[0] = ByteBuffer.allocate(request.length());
                        configSendBuffers[0].put(request.getBytes());
                        // Rewound after put so that sendBuffers sees the whole request from byte
                        // 0.
                        configSendBuffers[0].position(0);
                        configSendBuffers[1] = ByteBuffer.allocate(conf.length);
                        configSendBuffers[1].put(conf);
                        configSendBuffers[1].position(0);
                        if (!socket.sendBuffers(configSendBuffers)) {
                            if (iHappyCastEventListener != null) {
                                iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);
                            }
                            break;
                        }
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_STREAM_PREPARED_FINISHED_REQSTOP_ANIMATION);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_FILE_IO_EXCEPTION);
                        }
                        break;
                    }
                    // Fills the shared header with viewport fields; the config header written next
                    // overwrites only bytes 0 to 23, so the viewport data from byte 24 on goes out
                    // inside that 128-byte packet and stays in every later header.
                    writeViewportHeader();
                    ByteArrayOutputStream config = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(config);
                    // csd-0 and csd-1 carry SPS and PPS, each starting with a 4-byte start code;
                    // duplicate() copies them out without moving the format's buffer positions.
                    ByteBuffer spsBuffer = format.getByteBuffer("csd-0");
                    byte[] sps = new byte[spsBuffer.remaining()];
                    spsBuffer.duplicate().get(sps);
                    ByteBuffer ppsBuffer = format.getByteBuffer("csd-1");
                    byte[] pps = new byte[ppsBuffer.remaining()];
                    ppsBuffer.duplicate().get(pps);
                    try {
                        output.write(1); // version
                        // With the 4-byte start code at 0 to 3 and the NAL header at 4, bytes 5, 6
                        // and 7 are profile_idc, the constraint flags and level_idc, as an
                        // AVCDecoderConfigurationRecord needs.
                        output.write(sps[5]); // profiles
                        output.write(sps[6]); // (compatible) profiles
                        output.write(sps[7]); // level
                        output.write(0xff); // 6 bits reserved (111111) + 2 bits nal size length - 1 (11)
                        output.write(0xe1); // 3 bits reserved (111) + 5 bits number of sps (00001)
                        // Lengths and bodies skip the 4-byte start code; a 15-byte csd-0 gives a
                        // length field of 11 followed by bytes 4 to 14.
                        output.writeShort(sps.length - 4);
                        output.write(sps, 4, sps.length - 4);
                        output.write(1); // number of pps
                        output.writeShort(pps.length - 4);
                        output.write(pps, 4, pps.length - 4);
                        output.flush();
                    } catch (IOException e) {
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_FILE_IO_EXCEPTION);
                        }
                        e.printStackTrace();
                        break;
                    }
                    byte[] header = config.toByteArray();
                    headerBuffer.position(0);
                    headerBuffer.putInt(header.length);
                    // Type 1 marks the codec-config packet; frames use type 0 with the same 0x106
                    // field.
                    headerBuffer.putShort((short) 1);
                    headerBuffer.putShort((short) 0x106);
                    timestamp = System.nanoTime() / 1000;
                    // Header position is 8 here (int plus two shorts), which is where
                    // writeTimestamp expects to write.
                    writeTimestamp(timestamp);
                    headerBuffer.putFloat(device.getRealWitdh());
                    headerBuffer.putFloat(device.getRealHeight());
                    headerBuffer.position(0);
                    // The full 128 bytes are sent regardless of how many were just written.
                    headerBuffer.limit(headerBuffer.capacity());
                    configSendBuffers[0] = headerBuffer;
                    configSendBuffers[1] = ByteBuffer.allocate(header.length);
                    configSendBuffers[1].put(header);
                    configSendBuffers[1].position(0);
                    if (!socket.sendBuffers(configSendBuffers)) {
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);
                        }
                        break;
                    }
                } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderBuffers = mediaCodec.getOutputBuffers();
                } else if ((idx == MediaCodec.INFO_TRY_AGAIN_LATER) || (idx < 0)) {
                    //skip
                } else if ((buf.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Config buffers are dropped because SPS and PPS were already sent from the
                    // output format.
                    mediaCodec.releaseOutputBuffer(idx, false);
                } else {
                    ByteBuffer ob = encoderBuffers[idx];
                    // Absolute read of the NAL header byte after the 4-byte start code; the low
                    // five bits give the NAL unit type, where 5 is an IDR slice.
                    byte frameType = (byte) (ob.get(4) & 0x1f);
                    headerBuffer.position(0);
                    headerBuffer.putInt(buf.size);
                    headerBuffer.putShort((short) 0);
                    headerBuffer.putShort((short) 0x106);
                    timestamp = System.nanoTime() / 1000;
                    writeTimestamp(timestamp);
                    headerBuffer.putFloat(device.getRealWitdh());
                    headerBuffer.putFloat(device.getRealHeight());
                    headerBuffer.position(0);
                    headerBuffer.limit(headerBuffer.capacity());
                    ByteOrder originalByteOrder = ob.order();
                    ob.order(ByteOrder.BIG_ENDIAN);
                    // Reads the first four bytes big-endian; a value of 1 means the 00 00 00 01
                    // start code, and the read leaves the position at 4 so the start code is not
                    // sent.
                    headerSize = ob.getInt();
                    // Any other start (for example a 3-byte start code) ends streaming with a
                    // format error after returning the buffer to the codec.
                    if (headerSize != 1) {
                        HappyLog.warn(tag, "did not receive expected annex b mHeader");
                        ob.clear();
                        mediaCodec.releaseOutputBuffer(idx, false);
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_FORMAT_EXCEPTION);
                        }
                        break;
                    }
                    // With position 4 and this limit, the payload sent is buf.size - 4 bytes,
                    // matching the length prefix; example: a 1000-byte output is sent as length
                    // 996 plus 996 bytes.
                    ob.limit(buf.offset + buf.size);
                    ob.order(originalByteOrder);
                    scratchBuffer.clear();
                    int size = buf.size - 4;
                    scratchBuffer.putInt(size);
                    // clear() resets position to 0 and limit to 4 so the prefix just written is
                    // sent in full.
                    scratchBuffer.clear();
                    bufferSendBuffers[0] = headerBuffer;
                    bufferSendBuffers[1] = scratchBuffer;
                    if (!device.isStreamEncryptedFlag()) {
                        bufferSendBuffers[2] = ob;
                    } else {
                        if (frameType != 5) {
                            //only IDR slices (NAL type 5) are encrypted
                            bufferSendBuffers[2] = ob;
                        } else {
                            // Mode 2 allocates a 3 MiB buffer and array once and reuses them for
                            // every IDR frame; mode 1 allocates them per frame at the exact size.
                            if (streamType == 2 && qualifiedFrameBuffer == null) {
                                qualifiedFrameBuffer = ByteBuffer.allocate(3 * 1024 * 1024);
                                qualifiedFrame = new byte[3 * 1024 * 1024];
                            }
                            headerSize = buf.size;
                            if (streamType == 1) {
                                qualifiedFrame = new byte[headerSize - 4];
                                qualifiedFrameBuffer = ByteBuffer.allocate(headerSize);
                            }
                            ob.position(4);
                            ob.get(qualifiedFrame, 0, headerSize - 4);
                            // Frame size excludes the start code and the NAL header byte, which
                            // the encrypt call skips by starting at offset 1.
                            frameSize = headerSize - 5;
                            // Half the body, rounded down to a multiple of 16: a 1005-byte output
                            // gives frameSize 1000, 1000 / 32 = 31, and 31 * 16 = 496 bytes passed
                            // to encrypt.
                            int encryptedLength = frameSize / 32 * 16;
                            // The same array is passed as source and destination, both at offset
                            // 1, so the NAL header byte and everything past the encrypted length
                            // go out as they came from the codec.
                            AppSignUtils.encrypt(qualifiedFrame, 1, encryptedLength, qualifiedFrame, 1);
                            qualifiedFrameBuffer.clear();
                            if (streamType == 1) {
                                qualifiedFrameBuffer.put(qualifiedFrame);
                            } else if (streamType == 2) {
                                qualifiedFrameBuffer.put(qualifiedFrame, 0, headerSize - 4);
                            }
                            // flip() makes the buffer cover exactly the size - 4 bytes just put.
                            qualifiedFrameBuffer.flip();
                            bufferSendBuffers[2] = qualifiedFrameBuffer;
                        }
                    }
                    //送出
                    if (!socket.sendBuffers(bufferSendBuffers)) {
                        // The codec buffer is returned even on failure so the codec is not left
                        // holding it.
                        ob.clear();
                        mediaCodec.releaseOutputBuffer(idx, false);
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);
                        }
                        break;
                    }
                    ob.clear();
                    mediaCodec.releaseOutputBuffer(idx, false);
                }
                //每隔1S发送一次heartBeat
                long currentTimeMillis = System.currentTimeMillis();
                // Heartbeat packet: size 0 and type 5 overwrite only the first six bytes, and the
                // rest of the 128-byte buffer goes out with its earlier contents.
                if (currentTimeMillis > lastHeartBeatTimeHeart + 1000) {
                    headerBuffer.position(0);
                    headerBuffer.putInt(0);
                    headerBuffer.putShort((short) 5);
                    headerBuffer.position(0);
                    headerBuffer.limit(headerBuffer.capacity());
                    if (!socket.sendBuffer(headerBuffer)) {
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);
                        }
                        break;
                    }
                    lastHeartBeatTimeHeart = System.currentTimeMillis();
                }
                //每隔2S发送一次带时间戳的包
                if (System.currentTimeMillis() > lastHeartBeatTimeTime + 2000) {
                    // Timing packet: size 0, type 2, field 30, then a fresh timestamp at bytes 8
                    // to 15.
                    headerBuffer.position(0);
                    headerBuffer.putInt(0);
                    headerBuffer.putShort((short) 2);
                    headerBuffer.putShort((short) 30);
                    long timestamp01 = System.nanoTime() / 1000;
                    writeTimestamp(timestamp01);
                    headerBuffer.position(0);
                    headerBuffer.limit(headerBuffer.capacity());
                    if (!socket.sendBuffer(headerBuffer)) {
                        if (iHappyCastEventListener != null) {
                            iHappyCastEventListener.onStage3MirrorEventCallBack(HappyCastEventUtils.HappyCastMirrorEventCode.EVENT_ERROR_STREAM_SOCKET_IO_EXCEPTION);
                        }
                        break;
                    }
                    lastHeartBeatTimeTime = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                HappyLog.error(tag, "dequeueOutputBuffer exception,exception!!");
                break;
            }
        }
        // Cleared after the loop; this instance is not meant to write headers again.
        headerBuffer = null;
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        releaseResources();
    }

    /**
     * 写入时间戳(秒 + 2^32/10^6 比例的小数部分)
     *
     * @param timestamp
     */
    @SuppressLint("Assert")
    private void writeTimestamp(long timestamp) {
        // assertionsOff is true, so this check never runs; it documents that the timestamp goes at
        // byte 8.
        if (!assertionsOff && headerBuffer.position() != 8) {
            throw new AssertionError();
        }
        // ms holds whole seconds of the microsecond input, and ns the leftover microseconds,
        // scaled by 2^32 / 10^6 into a 32-bit fraction.
        final long ms = timestamp / 1000 / 1000;
        final long ns = timestamp % (1000L * 1000L);
        final long remainder = (long) (4294.967296 * ns);
        // The shift is lost by the int cast, so the first int is only the fraction; example:
        // 2,500,000 gives ms 2, ns 500000, fraction 2147483648, written as 0x80000000 then 2.
        final long out = remainder | (ms << 32);
        headerBuffer.putInt((int) out);
        // In the little-endian buffer this puts the fraction before the seconds, forming one
        // 64-bit fixed-point value.
        headerBuffer.putInt((int) ms);
    }

    /**
     * 准备编码器
     *
     * @return
     */
    @SuppressLint("NewApi")
    synchronized private boolean prepareEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, device.getRealWitdh(), device.getRealHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, device.getRequestBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, device.getRequestFrameRate());
        // Surface input means frames come from createInputSurface rather than queued input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, device.getIFRAME_INTERVAL());
        boolean isOk = false;
        // CBR is tried first. If creating or configuring fails, a second encoder is created and
        // configured with the variable bitrate mode instead.
        if (device.isbRequireSmoothFlag() == true) {//using CBR
            try {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                mediaCodec = MediaCodec.createEncoderByType(mimeType);
                if (mediaCodec != null) {
                    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    isOk = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isOk = false;
                if (mediaCodec != null) {
                    mediaCodec.release();
                    mediaCodec = null;
                }
            }
            // Falls back to VBR with a new encoder when the CBR attempt threw, after the failed
            // one was released above.
            if (isOk == false) {
                try {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    mediaCodec = MediaCodec.createEncoderByType(mimeType);
                    if (mediaCodec != null) {
                        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        isOk = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                mediaCodec = MediaCodec.createEncoderByType(mimeType);
                if (mediaCodec != null) {
                    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    isOk = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isOk) {
            releaseResources();
            return false;
        } else {
            // Without a projection there is nothing to capture, so the configured codec is
            // released.
            if (mediaProjection == null) {
                releaseResources();
                return false;
            }
            try {
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                Surface surface = mediaCodec.createInputSurface();
                if (mediaCodec != null) {
                    mediaCodec.start();
                    // The virtual display renders the captured screen at the encoder's size and
                    // the device DPI directly onto the encoder's input surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay("HappyCastScreen",
                            device.getRealWitdh(), device.getRealHeight(), device.getScreenDPI(),
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
                    return true;
                }
            } catch (Exception e) {
                releaseResources();
            }
        }
        return false;
    }

    /**
     * 释放资源
     */
    @SuppressLint("NewApi")
    synchronized private void releaseResources() {
        // Set first so the loop stops even if releasing the codec below throws.
        stopped.set(true);
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
                // Fields are nulled after release, so repeated calls from requestStop and the end
                // of encodeLoop do nothing further.
                mediaCodec = null;//setting references null
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // Stopping the projection ends the capture session; a new projection would be needed
            // to mirror again.
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * viewport
     * fits the video into the receiver screen and writes the viewport header
     */
    private void writeViewportHeader() {
        int receiverWidth = device.getReceiverWidth();
        int receiverHeight = device.getReceiverHeight();
        int videoWidth = device.getRealWitdh();
        int videoHeight = device.getRealHeight();
        int videoViewWidth;
        int videoViewHeight;
        int videoViewX;
        int videoViewY;
        float sWidthHeight = (float) receiverWidth / receiverHeight;
        float vWidthHeight = (float) device.getRealWitdh() / device.getRealHeight();
        HappyLog.debug(tag, "screenProportion=" + sWidthHeight + ",videoProportion=" + vWidthHeight);
        // Letterbox fit: receiver 1920x1080 (1.78) with video 1080x1920 (0.5625) takes this
        // branch, giving width 1080 * 0.5625 = 607, height 1080, X = (1920 - 607) / 2 = 656, Y =
        // 0.
        if (sWidthHeight > vWidthHeight) {
            videoViewWidth = (int) (receiverHeight * vWidthHeight);
            videoViewHeight = receiverHeight;
        } else {
            // Receiver 1280x1024 (1.25) with video 1920x1080 (1.78) fills the width: height 1280 /
            // 1.78 = 720, X = 0, Y = (1024 - 720) / 2 = 152.
            videoViewWidth = receiverWidth;
            videoViewHeight = (int) (receiverWidth / vWidthHeight);
        }
        videoViewX = (receiverWidth - videoViewWidth) / 2;
        videoViewY = (receiverHeight - videoViewHeight) / 2;
        headerBuffer.position(0);
        headerBuffer.putInt(0); // header size
        headerBuffer.putShort((short) 0);
        // Type 0x04 marks the viewport header, though the config header written right after it
        // replaces bytes 0 to 23 before anything is sent.
        headerBuffer.putShort((short) 0x04);
        headerBuffer.putLong(0);
        headerBuffer.putLong(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
        // Source size followed by the fitted rectangle in receiver pixels, at byte offsets 40 to
        // 63, all as floats.
        headerBuffer.putFloat(videoWidth);
        headerBuffer.putFloat(videoHeight);
        headerBuffer.putFloat(videoViewX);
        headerBuffer.putFloat(videoViewY);
        headerBuffer.putFloat(videoViewWidth);
        headerBuffer.putFloat(videoViewHeight);
        headerBuffer.putInt(0);
        headerBuffer.putInt(0);
    }
}
