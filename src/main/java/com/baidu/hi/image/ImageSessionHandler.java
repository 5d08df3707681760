/*
 * Drives each image upload or download over an Apache MINA session as a chain of request and reply
 * steps. When the session opens it sends an authentication request, and each server reply in
 * messageReceived triggers the next request (upload query, upload, download or thumbnail slice)
 * until the task is marked done or failed and the session is closed. Replies with a version-three
 * header go to the slice-based handlers, which keep per-slice progress in the ImageTask; other
 * replies are handled inline as single-request transfers. State shared between callbacks lives in
 * the session attributes "image" (a SessionImageState holding the task and transfer start time)
 * and "sliceStream" (the open upload stream). sessionClosed and socket errors end in
 * reportSessionFinish, which reports the task outcome to ImageTransferManager at most once per
 * session.
 */
package com.baidu.hi.image;

import android.util.Pair;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageProgressUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ImageSessionHandler extends IoHandlerAdapter {

    /**
     * Stands in for the declared upload length when the local file size reads as 0, for task types
     * 1, 2, 3 and 5 only; other types send the size as read, even when it is 0.
     */
    private final int DEFAULT_DATA_LEN = 1000;
    private static final String TAG = "ImageEventHandler";
    /**
     * Retry limit shared by the download, thumbnail and upload-notify handlers, which count
     * attempts in task.fragIndex; assigning MAX_RETRY_COUNT + 1 to fragIndex makes every later
     * retry check fail.
     */
    private final int MAX_RETRY_COUNT = 2;

    @Override
    public void sessionOpened(IoSession session) {
        LogUtil.w(TAG, "4. sessionOpened::image socket ready! " + session.toString());
        SessionImageState sis = (SessionImageState) session.getAttribute("image");

        // Without the "image" attribute there is no task to serve, so the session is closed at
        // once and nothing is sent.
        if (sis == null) {
            LogUtil.e(TAG, "4. sessionOpened::image is null! -> closeSession()! session = " + session.toString());
            ImageTunnel.getInstance().closeSession(session);
            return;
        } else {
            ImageTask imageTask = sis.imageTask;

            // upOrDown 0 marks a download; only downloads look for an existing local copy, uploads
            // always go on to authentication.
            if (imageTask.upOrDown == 0) {
                // The cache file name is md5 plus "." plus imageType, placed in a folder chosen by
                // task type; types 3 and 5 share one folder and unknown types fall back to the
                // chat folder.
                String localName = imageTask.md5 + "." + imageTask.imageType;
                File file;
                switch (imageTask.type) {
                    case 0:
                        file = new File(Constant.IMAGE_THUMB_PATH + localName);
                        break;
                    case 1:
                        file = new File(Constant.IMAGE_CHAT_PATH + localName);
                        break;
                    case 2:
                        file = new File(Constant.IMAGE_ORIGINAL_PATH + localName);
                        break;
                    case 3:
                    case 5:
                        file = new File(Constant.IMAGE_EMOTION_PATH + localName);
                        break;
                    case 4:
                        file = new File(Constant.IMAGE_HEAD_PATH + localName);
                        break;
                    default:
                        file = new File(Constant.IMAGE_CHAT_PATH + localName);
                        break;
                }
                // A cached file counts only when it exists and is non-empty, so a 0-byte leftover
                // is downloaded again; a hit marks the task successful and closes the session
                // without contacting the server.
                if (file.exists() && file.length() > 0) {
                    // 图片已经下载完成，不用再次下载
                    LogUtil.I(TAG,
                            "4. 图片已经下载完成，不用二次下载；关闭连接");
                    imageTask.isOk = 1;
                    // targetType picks the prefix of the result string: 2 gives "group", 6
                    // "topic", 7 "public", and anything else "double". The same mapping is
                    // repeated in every result assignment in this class.
                    switch (imageTask.targetType) {
                        case 2:
                            imageTask.result = "group_download_success";
                            break;
                        case 6:
                            imageTask.result = "topic_download_success";
                            break;
                        case 7:
                            imageTask.result = "public_download_success";
                            break;
                        default:
                            imageTask.result = "double_download_success";
                            break;
                    }
                    ImageTunnel.getInstance().closeSession(session);
                    return;
                }
            }

            // Version 3 (the slice protocol) is used only when the task still has pending
            // fragments; otherwise the plain version 1 flow is used. The reply header version
            // later decides which branch of messageReceived runs.
            int version = imageTask.hasPendingFragments() ? 3 : 1;

            // The account id is narrowed to int before conversion to bytes for the auth payload,
            // while the full long goes into the request header.
            long sourceId = AccountUtil.getInstance().getImid();
            ImageAuthRequest request;
            // A version-3 auth request also carries the task's current sessionId, so the server
            // can recognise a continued transfer; handleAuthResponse compares the returned
            // sessionId with it.
            if (version == 3) {
                request = new ImageAuthRequest(imageTask.sessionId, CommonUtils.intToBytes((int) sourceId));
            } else {
                request = new ImageAuthRequest(CommonUtils.intToBytes((int) sourceId));
            }
            // The header service type depends only on task type: 4 for types 0, 1 and 2, 3 for
            // types 3 and 5, and 2 for type 4. Cases 0, 1 and 2 build identical packets and differ
            // only in the log text.
            switch (imageTask.type) {
                case 0:
                    LogUtil.I(TAG, "4. [请求认证]聊天图片缩略图 version = " + version
                            + imageTask.toString());
                    ImagePacket msgImageAuthPacket = new ImagePacket(new RequestHeader((short) version,
                            (short) 4, sourceId), request);
                    ImageTunnel.getInstance().sendImage(session, msgImageAuthPacket, null);
                    break;
                case 1:
                    LogUtil.I(TAG,
                            "4. [请求认证]聊天图片 version = " + version + imageTask.toString());
                    ImagePacket msgRawImageAuthPacket = new ImagePacket(new RequestHeader((short) version,
                            (short) 4, sourceId), request);
                    ImageTunnel.getInstance().sendImage(session, msgRawImageAuthPacket, null);
                    break;
                case 2:
                    LogUtil.I(TAG,
                            "4. [请求认证]聊天原图 version = " + version + imageTask.toString());
                    ImagePacket othImageAuthPacket = new ImagePacket(new RequestHeader((short) version,
                            (short) 4, sourceId), request);
                    ImageTunnel.getInstance().sendImage(session, othImageAuthPacket, null);
                    break;
                case 3:
                case 5:
                    LogUtil.I(TAG,
                            "4. [请求认证]表情图片 version = " + version);
                    ImagePacket othImageAuthAuthPacket = new ImagePacket(new RequestHeader((short) version,
                            (short) 3, sourceId), request);
                    ImageTunnel.getInstance().sendImage(session, othImageAuthAuthPacket, null);
                    break;
                case 4:
                    LogUtil.I(TAG,
                            "4. [请求认证]头像图片！version = " + version);
                    ImagePacket headPicImagePacket = new ImagePacket(new RequestHeader((short) version,
                            (short) 2, sourceId), request);
                    ImageTunnel.getInstance().sendImage(session, headPicImagePacket, null);
                    break;
                // An unknown task type cannot be authenticated, so the task is failed with a
                // local-error result and the session closed before any request goes out.
                default:
                    LogUtil.E(TAG,
                            "4. [请求认证]错误！回调下载失败！关闭连接！"
                                    + imageTask.type);
                    switch (imageTask.targetType) {
                        case 2:
                            imageTask.result = "group_download_local_error";
                            break;
                        case 6:
                            imageTask.result = "topic_download_local_error";
                            break;
                        case 7:
                            imageTask.result = "public_download_local_error";
                            break;
                        default:
                            imageTask.result = "double_download_local_error";
                            break;
                    }
                    imageTask.isOk = 0;
                    ImageTunnel.getInstance().closeSession(session);
                    break;
            }
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        ImagePacket packet = (ImagePacket) message;
        LogUtil.d(TAG, "messageReceived :" + packet.toString());

        SessionImageState sis = (SessionImageState) session.getAttribute("image");
        // The task is read through the "image" attribute, which sessionOpened also relies on; a
        // null task closes the session without touching any result.
        ImageTask task = sis.imageTask;

        if (task == null) {
            // 收到消息后，未找到对应的task，直接关闭连接
            LogUtil.I(TAG, "messageReceived::image is null! -> closeSession() session = " + session.toString());
            ImageTunnel.getInstance().closeSession(session);
            return;

        }

        short cmd = packet.header.serviceType;

        if (packet.header.isVersionThree()) {
            // Version-three response codes map to handlers as follows: -32766..-32764 auth,
            // -32736..-32734 upload query, -32730..-32728 download data, -32721 and -32719
            // thumbnail, -32718 upload notify. Codes not listed are ignored without closing the
            // session.
            switch (cmd) {
                case -32766:
                case -32765:
                case -32764:
                    handleAuthResponse(session, packet, task, cmd);
                    break;
                case -32736:
                case -32735:
                case -32734:
                    handleUploadQueryResponse(session, packet, task, cmd);
                    break;
                case -32730:
                case -32729:
                case -32728:
                    handleDownloadResponse(session, packet, task, cmd);
                    break;
                case -32721:
                case -32719:
                    handleThumbnailResponse(session, packet, task);
                    break;
                case -32718:
                    handleUploadNotifyResponse(session, packet, task);
                    break;
                default:
                    break;
            }
            return;
        }

        switch (cmd) {
            // 图片认证反馈信息
            case -32766:
            case -32765:
            case -32764:
                // The three auth response codes only differ in the log label here; further down
                // they choose the service type of the next request.
                if (cmd == -32766) {
                    LogUtil.I(TAG, "5. 头像图片认证");
                } else if (cmd == -32765) {
                    LogUtil.I(TAG, "5. 表情图片认证");
                } else {
                    LogUtil.I(TAG, "5. 聊天图片认证");
                }

                // result 0 is the only auth success; any other value fails the task and closes the
                // session.
                if (packet.respImageAuth.result == 0) {
                    LogUtil.I(TAG, "图片[" + task.md5 + "]认证成功[OTHER_IMAGE_AUTH_RESP]");
                    if (task.upOrDown == 1) {// 如果是上传类型，则发送图片查询
                        // 4.检查是否需要发送的图片,发送图片查询请求
                        LogUtil.I(TAG, "需要上传图片[" + task.md5 + "]");
                        // The upload query header goes to task.targetId, and its service type
                        // follows the auth code: -32766 gives 0x20, -32765 gives 0x21, and -32764
                        // gives 0x22.
                        RequestHeader requestHeader = new RequestHeader((short) 1, task.targetId);
                        if (cmd == -32766) {
                            requestHeader.serviceType = 0x20;
                        } else if (cmd == -32765) {
                            requestHeader.serviceType = 0x21;
                        } else {
                            requestHeader.serviceType = 0x22;
                        }

                        // sourceId is copied from the server reply instead of being recomputed
                        // from the account.
                        requestHeader.sourceId = packet.header.sourceId;
                        requestHeader.baiduId = task.targetId;
                        RequestImageInfo requestImageInfo = new RequestImageInfo((short) 1);
                        requestImageInfo.szImgMD5 = task.md5;

                        // The cases fall through on purpose: type 2 sets isOriginal and then
                        // isOfficial, type 5 sets isOfficial, and types 1, 2, 3 and 5 all reach
                        // the size rule that replaces a 0 size with DEFAULT_DATA_LEN. For example,
                        // a type 5 task whose file size reads as 0 declares nLen 1000.
                        switch (task.type) {
                            case 2:
                                requestImageInfo.isOriginal[0] = (byte) 1;
                            case 5:
                                requestImageInfo.isOfficial[0] = (byte) 1;
                            case 1:
                            case 3:
                                long fileSize = FileUtil.getFileSizeByPath(task.fileName);
                                if (fileSize == 0) {
                                    requestImageInfo.nLen = DEFAULT_DATA_LEN;
                                } else {
                                    requestImageInfo.nLen = Long.valueOf(fileSize).intValue();// 设置为文件长度
                                }
                                break;
                            default:
                                // Types outside 1, 2, 3 and 5 declare the raw file size, narrowed
                                // from long to int.
                                requestImageInfo.nLen = Long.valueOf(FileUtil.getFileSizeByPath(task.fileName))
                                        .intValue();// 设置为文件长度
                                break;
                        }
                        ImagePacket uploadFilePacket = new ImagePacket(requestHeader, requestImageInfo);
                        ImageTunnel.getInstance().sendImage(session, uploadFilePacket, null);
                    } else if (task.upOrDown == 0) {// 如果是下载类型，则发送图片下载

                        // 4.检查是否需要下载的图片,发送图片下载请求
                        LogUtil.I(TAG, "需要下载图片[" + task.md5 + "]");
                        // Download service type follows the auth code: -32766 gives 49, -32765
                        // gives 39, and -32764 gives 47 for thumbnails (task type 0) or 40 for
                        // everything else.
                        short serviceType;
                        if (cmd == -32766) {
                            serviceType = 49;
                        } else if (cmd == -32765) {
                            serviceType = 39;
                        } else if (task.type == 0) {
                            LogUtil.I(TAG, "需要下载缩略图[" + task.md5 + "]");
                            serviceType = 47;
                        } else {
                            serviceType = 40;
                        }

                        RequestHeader requestHeader = new RequestHeader((short) 1, serviceType, packet.header.sourceId);

                        ImagePacket downFilePacket;
                        // Services 47 and 49 use the thumbnail request body; 49 also asks for a
                        // 320 by 320 image at quality 100 through webpHead, while 40 and 39 use
                        // the plain image request body.
                        if (serviceType == 47) {
                            RequestThumbnailInfo rti = new RequestThumbnailInfo(task.md5, task.imageType);
                            downFilePacket = new ImagePacket(requestHeader, rti);
                        } else if (serviceType == 49) {
                            RequestThumbnailInfo rti = new RequestThumbnailInfo(task.md5, task.imageType);
                            rti.webpHead.imageWidth = 320;
                            rti.webpHead.imageHeight = 320;
                            rti.webpHead.imageQuality = 100;
                            downFilePacket = new ImagePacket(requestHeader, rti);
                        } else {
                            RequestImageInfo requestImageInfo = new RequestImageInfo((short) 1, task.md5);

                            // Unlike the upload query above, these cases do not fall through: type
                            // 2 sets only isOriginal and type 5 sets only isOfficial.
                            switch (task.type) {
                                case 2:

                                    requestImageInfo.isOriginal[0] = (byte) 1;
                                    break;
                                case 5:
                                    requestImageInfo.isOfficial[0] = (byte) 1;
                                    break;
                                default:
                                    break;
                            }

                            downFilePacket = new ImagePacket(requestHeader, requestImageInfo);
                        }
                        // startTime marks the start of the data transfer so the matching success
                        // branch can pass the elapsed time to checkNetworkStatus.
                        sis.startTime = System.currentTimeMillis();
                        LogUtil.I(TAG,
                                "change thread num:" + "startTransferTime:" + sis.startTime);
                        ImageTunnel.getInstance().sendImage(session, downFilePacket, null);
                    }
                } else {
                    LogUtil.I(TAG,
                            "图片[" + task.md5 + "] Auth error!回调下载失败！关闭连接");
                    LogUtil.E(TAG, "图片 Auth error!回调下载失败！关闭连接");
                    task.isOk = 0;
                    // Failed auth records return code 11 for downloads and 5 for uploads.
                    if (task.upOrDown == 0) {
                        task.report.setRetCode(11);
                    } else {
                        task.report.setRetCode(5);
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_download_auth_error";
                            break;
                        case 6:
                            task.result = "topic_download_auth_error";
                            break;
                        case 7:
                            task.result = "public_download_auth_error";
                            break;
                        default:
                            task.result = "double_download_auth_error";
                            break;
                    }
                    ImageTunnel.getInstance().closeSession(session);
                }
                break;

            // 上传查询结果
            case -32736:
            case -32735:
            case -32734:
                // In this inline flow result 0 means the server wants the file; any other result
                // is treated as the server already holding it, which completes the upload without
                // sending data.
                if (packet.respImageInfo.result == 0) {
                    LogUtil.I(TAG, "图片[" + packet.respImageInfo.md5 + "]上传查需成功");
                    // The size is read once here and used both as the declared nLen and as the
                    // 0-size check below.
                    long fileSize = FileUtil.getFileSizeByPath(task.fileName);
                    RequestImageInfo requestImageInfo = new RequestImageInfo((short) 1);
                    requestImageInfo.szImgMD5 = task.md5;
                    requestImageInfo.nLen = Long.valueOf(fileSize).intValue();
                    // Same fall-through as the auth branch: type 2 sets isOriginal and isOfficial,
                    // type 5 sets isOfficial, and types 1, 2, 3 and 5 then check the size. A 0
                    // size for these types means the file cannot be sent, so the task fails with a
                    // query-error result and the session closes before any upload packet is built.
                    switch (task.type) {
                        case 2:
                            requestImageInfo.isOriginal[0] = (byte) 1;
                        case 5:
                            requestImageInfo.isOfficial[0] = (byte) 1;
                        case 1:
                        case 3:
                            if (fileSize == 0) {
                                LogUtil.E(TAG,
                                        "图片[" + packet.respImageInfo.md5
                                                + "]转发图片失败，服务器图片已过期且本地不存在");
                                task.isOk = 0;
                                if (task.upOrDown == 1) {
                                    task.report.setRetCode(6);
                                }
                                switch (task.targetType) {
                                    case 2:
                                        task.result = "group_download_query_error";
                                        break;
                                    case 6:
                                        task.result = "topic_download_query_error";
                                        break;
                                    case 7:
                                        task.result = "public_download_query_error";
                                        break;
                                    default:
                                        task.result = "double_download_query_error";
                                        break;
                                }
                                ImageTunnel.getInstance().closeSession(session);
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    // Upload service type follows the query reply: -32736 gives 35, -32735 gives
                    // 36, and -32734 gives 37.
                    RequestHeader requestHeader = new RequestHeader((short) 1, task.targetId);
                    if (cmd == -32736) {
                        requestHeader.serviceType = 35;
                    } else if (cmd == -32735) {
                        requestHeader.serviceType = 36;
                    } else {
                        requestHeader.serviceType = 37;
                    }
                    requestHeader.sourceId = packet.header.sourceId;
                    requestHeader.baiduId = task.targetId;
                    ImagePacket uploadFilePacket = new ImagePacket(requestHeader, requestImageInfo);
                    // The upload packet carries the local File object along with the header and
                    // request info.
                    uploadFilePacket.file = new File(task.fileName);

                    sis.startTime = System.currentTimeMillis();
                    LogUtil.I(TAG,
                            "change thread num :: " + "startTransferTime:" + sis.startTime);
                    ImageTunnel.getInstance().sendImage(session, uploadFilePacket, null);
                } else {
                    LogUtil.I(TAG, "图片[" + packet.respImageInfo.md5 + "]上传查需失败");
                    LogUtil.I(
                            TAG,
                            "图片不需上传[" + packet.respImageInfo.md5
                                    + "]，回调图片上传成功！关闭连接");
                    // A fast success sets return code 1 and reports the whole file size as
                    // progress, as if every byte had been sent.
                    task.isOk = 1;
                    if (task.upOrDown == 1) {
                        task.report.setRetCode(1);
                        task.report.setProgress(FileUtil.getFileSizeByPath(task.fileName));
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_upload_fast_success";
                            break;
                        case 6:
                            task.result = "topic_upload_fast_success";
                            break;
                        case 7:
                            task.result = "public_upload_fast_success";
                            break;
                        default:
                            task.result = "double_upload_fast_success";
                            break;
                    }
                    ImageTunnel.getInstance().closeSession(session);
                }
                break;

            // 上传结果
            case -32733:
            case -32732:
            case -32731:
                // Only result -1 counts as an upload failure; every other value is taken as
                // success and the session is closed either way.
                if (packet.respImageInfo.result == -1) {
                    LogUtil.I(TAG,
                            "图片上传[" + packet.respImageInfo.md5
                                    + "]服务器返回失败！!回调图片上传失败！关闭连接");
                    LogUtil.E(TAG, "图片上传 服务器返回失败！!回调图片上传失败！关闭连接");
                    task.isOk = 0;
                    task.report.setRetCode(2);
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_upload_upload_error";
                            break;
                        case 6:
                            task.result = "topic_upload_upload_error";
                            break;
                        case 7:
                            task.result = "public_upload_upload_error";
                            break;
                        default:
                            task.result = "double_upload_upload_error";
                            break;
                    }
                } else {
                    LogUtil.I(TAG,
                            "6. 图片上传[" + packet.respImageInfo.md5
                                    + "]成功，回调图片上传成功！关闭连接");
                    // Bandwidth is measured from the bytes written on this session between
                    // sis.startTime and sis.endTime.
                    ImageTunnel.getInstance().checkNetworkStatus(false, session.getWrittenBytes(), sis.startTime,
                            sis.endTime);
                    task.isOk = 1;
                    task.report.setRetCode(0);
                    task.report.setProgress(FileUtil.getFileSizeByPath(task.fileName));
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_upload_success";
                            break;
                        case 6:
                            task.result = "topic_upload_success";
                            break;
                        case 7:
                            task.result = "public_upload_success";
                            break;
                        default:
                            task.result = "double_upload_success";
                            break;
                    }
                }
                ImageTunnel.getInstance().closeSession(session);
                break;

            // 下载文件
            case -32730:
            case -32729:
            case -32728:
                // As with uploads, only result -1 fails the download; any other value completes
                // it, and the read byte count feeds checkNetworkStatus.
                if (packet.respImageInfo.result == -1) {
                    LogUtil.I(TAG,
                            "收到下载[" + packet.respImageInfo.md5
                                    + "]响应[DOWNLOAD_ _RESP] 服务器返回失败！!回调下载失败！关闭连接");
                    LogUtil.E(TAG, "收到下载 响应[DOWNLOAD_ _RESP] 服务器返回失败！!回调下载失败！关闭连接");
                    task.isOk = 0;
                    // Download return codes are recorded only when the task really is a download
                    // (upOrDown 0).
                    if (task.upOrDown == 0) {
                        task.report.setRetCode(4);
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_download_download_error";
                            break;
                        case 6:
                            task.result = "topic_download_download_error";
                            break;
                        case 7:
                            task.result = "public_download_download_error";
                            break;
                        default:
                            task.result = "double_download_download_error";
                            break;
                    }
                } else {
                    LogUtil.I(TAG,
                            "6. 收到下载[" + packet.respImageInfo.md5
                                    + "]响应[DOWNLOAD_ _RESP] 下载成功，回调下载成功！关闭连接");
                    ImageTunnel.getInstance().checkNetworkStatus(false, session.getReadBytes(), sis.startTime,
                            sis.endTime);
                    task.isOk = 1;
                    if (task.upOrDown == 0) {
                        task.report.setRetCode(0);
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_download_success";
                            break;
                        case 6:
                            task.result = "topic_download_success";
                            break;
                        case 7:
                            task.result = "public_download_success";
                            break;
                        default:
                            task.result = "double_download_success";
                            break;
                    }
                }
                ImageTunnel.getInstance().closeSession(session);
                break;

            // 缩略图下载
            case -32721:
            case -32719:
                // Any negative ret fails the thumbnail download; zero or above succeeds, and both
                // outcomes close the session.
                if (packet.respThumbInfo.ret < 0) {
                    LogUtil.E(TAG,
                            "收到缩略图下载[" + packet.respThumbInfo.thumbPrimary.md5
                                    + "]响应[DOWNLOAD_ _RESP] 服务器返回失败！!回调下载失败！关闭连接, 错误码：" + packet.respThumbInfo.ret);
                    task.isOk = 0;
                    if (task.upOrDown == 0) {
                        task.report.setRetCode(4);
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_download_download_error";
                            break;
                        case 6:
                            task.result = "topic_download_download_error";
                            break;
                        case 7:
                            task.result = "public_download_download_error";
                            break;
                        default:
                            task.result = "double_download_download_error";
                            break;
                    }
                } else {
                    LogUtil.I(TAG,
                            "收到缩略图下载[" + packet.respThumbInfo.thumbPrimary.md5
                                    + "]响应[DOWNLOAD_ _RESP] 下载成功，回调下载成功！关闭连接");
                    task.isOk = 1;
                    if (task.upOrDown == 0) {
                        task.report.setRetCode(0);
                    }
                    switch (task.targetType) {
                        case 2:
                            task.result = "group_download_success";
                            break;
                        case 6:
                            task.result = "topic_download_success";
                            break;
                        case 7:
                            task.result = "public_download_success";
                            break;
                        default:
                            task.result = "double_download_success";
                            break;
                    }
                }
                ImageTunnel.getInstance().closeSession(session);
                break;

            default:
                break;
        }
    }

    @Override
    public void sessionClosed(IoSession session) {
        Object sliceStream = session.removeAttribute("sliceStream");
        if (sliceStream instanceof BufferedInputStream) {
            IoUtils.closeQuietly((BufferedInputStream) sliceStream);
        }
        reportSessionFinish(session);
    }


    /**
     * 会话关闭的时候, 报告会话结束
     *
     * @param session
     */
    private static void reportSessionFinish(IoSession session) {
        LogUtil.w(TAG, "session close!");
        // setAttributeIfAbsent returns the earlier value when the flag already exists, so only the
        // first caller gets past this line. Both sessionClosed and handleConnectFailure with
        // release true can reach this method for the same session, and this guard keeps the thread
        // release and the callbacks from running twice.
        if (session.setAttributeIfAbsent("sessionFinishReported", Boolean.TRUE) != null) {
            return;
        }
        // The worker slot is released before the task is inspected, so it is freed even when the
        // "image" attribute is missing.
        ImageTransferManager.getInstance().releaseThread();
        SessionImageState sessionImageState = (SessionImageState) session.getAttribute("image");
        if (sessionImageState == null) {
            return;
        }
        ImageTask task = sessionImageState.imageTask;
        if (task != null) {
            // Upload outcomes split by type: types 1, 2, 3 and 5 use the general upload callbacks,
            // type 4 uses the avatar callbacks, and any other type only asks the manager for the
            // next task. isOk 1 selects the finish callback and any other value the error
            // callback.
            if (task.upOrDown == 1) {
                switch (task.type) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        if (task.isOk == 1) {
                            ImageTransferManager.getInstance().onUploadFinish(task, session.getWrittenBytes());
                        } else {
                            ImageTransferManager.getInstance().onUploadError(task, session.getWrittenBytes());
                        }
                        break;
                    case 4:
                        if (task.isOk == 1) {
                            ImageTransferManager.getInstance().onAvatarUploadFinish(task, session.getWrittenBytes());
                        } else {
                            ImageTransferManager.getInstance().onAvatarUploadError(task, session.getWrittenBytes());
                        }
                        break;
                    default:
                        ImageTransferManager.getInstance().doNext();
                        break;
                }
            } else {
                switch (task.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // A failed download that still has pending fragments is reported through
                        // onFragDownloadError, so the manager can tell a partly received slice
                        // transfer from a plain failure.
                        if (task.isOk == 1) {
                            ImageTransferManager.getInstance().onDownloadFinish(task, session.getWrittenBytes());
                        } else if (task.hasPendingFragments()) {
                            ImageTransferManager.getInstance().onFragDownloadError(task, session.getWrittenBytes());
                        } else {
                            ImageTransferManager.getInstance().onDownloadError(task, session.getWrittenBytes());
                        }
                        break;
                    // Unknown download types, like a missing task below, only advance the queue
                    // without reporting success or failure.
                    default:
                        ImageTransferManager.getInstance().doNext();
                }
            }
        } else {
            ImageTransferManager.getInstance().doNext();
        }
    }

    /**
     * 处理认证命令
     *
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     * @param cmd     当前的认证请求cmd
     */
    private void handleAuthResponse(IoSession session,
                                    ImagePacket packet, ImageTask task, short cmd) {
        if (packet.respImageAuth.result == 0) {
            LogUtil.I(TAG,
                    "4. [认证成功] [" + task.md5 + "] (分片)");
            // If the server returns the same sessionId as the one sent in the auth request, the
            // transfer is treated as a continuation and hasRetried is set; a new id replaces the
            // stored one and clears the flag.
            if (task.sessionId == packet.respImageAuth.sessionId) {
                // 如果没有改变sessionId, 则认为是服务端重试
                task.hasRetried = true;
            } else {
                task.sessionId = packet.respImageAuth.sessionId;
                task.hasRetried = false;
            }
            if (task.upOrDown == 1) {// 如果是上传类型
                // A continued upload asks the server which slices it already has
                // (requestSliceStatus) instead of running a new upload query.
                if (task.hasRetried) {
                    // 如果是服务端重试, 则发送图片状态请求
                    LogUtil.I(TAG,
                            "5. (续传) [图片状态查询]: md5[" + task.md5 + "]");
                    requestSliceStatus(session, task);
                } else {
                    // 否则, 发送图片查询请求
                    LogUtil.I(TAG, "5. [发送上传查需] [" + task.md5 + "]");

                    // Unlike the inline flow, the query header reuses the version of the reply, so
                    // a version-three auth leads to a version-three query and its reply is routed
                    // to handleUploadQueryResponse.
                    RequestHeader requestHeader = new RequestHeader(packet.header.version, task.targetId);
                    if (cmd == -32766) {
                        requestHeader.serviceType = 0x20;
                    } else if (cmd == -32765) {
                        requestHeader.serviceType = 0x21;
                    } else {
                        requestHeader.serviceType = 0x22;
                    }

                    requestHeader.sourceId = packet.header.sourceId;
                    requestHeader.baiduId = task.targetId;
                    RequestImageInfo requestImageInfo = new RequestImageInfo((short) 1, task.md5);
                    // Same fall-through rules as the inline query: type 2 sets isOriginal and
                    // isOfficial, type 5 sets isOfficial, and types 1, 2, 3 and 5 replace a 0 size
                    // with DEFAULT_DATA_LEN.
                    switch (task.type) {
                        case 2:
                            requestImageInfo.isOriginal[0] = (byte) 1;
                        case 5:
                            requestImageInfo.isOfficial[0] = (byte) 1;
                        case 1:
                        case 3:
                            long fileSize = FileUtil.getFileSizeByPath(task.fileName);
                            requestImageInfo.nLen = fileSize == 0 ? DEFAULT_DATA_LEN : Long.valueOf(fileSize)
                                    .intValue();
                            break;
                        default:
                            requestImageInfo.nLen = Long.valueOf(FileUtil.getFileSizeByPath(task.fileName))
                                    .intValue();
                            break;
                    }
                    ImagePacket uploadFilePacket = new ImagePacket(requestHeader, requestImageInfo);
                    ImageTunnel.getInstance().sendImage(session, uploadFilePacket, null);
                }
            } else if (task.upOrDown == 0) {
                // 如果是下载类型，则发送图片下载
                short serviceType;
                // Same code-to-service mapping as the inline download request: -32766 gives 49,
                // -32765 gives 39, and -32764 gives 47 for thumbnails or 40 otherwise.
                if (cmd == -32766) {
                    serviceType = 49;
                } else if (cmd == -32765) {
                    serviceType = 39;
                } else if (task.type == 0) {
                    serviceType = 47;
                } else {
                    serviceType = 40;
                }

                RequestHeader requestHeader = new RequestHeader(packet.header.version,
                        serviceType, packet.header.sourceId);

                // The missing-slice ranges come from fragReceived; when fragReceived is null the
                // pair holds count 0 and an empty byte array.
                Pair<Short, byte[]> pair = collectMissingSlices(task);

                LogUtil.I(TAG, "[首次请求所有分片]: md5[" + task.md5 + "]");
                ImagePacket downFilePacket;
                // progressState is assigned from the shared counter only while it is still 0, so a
                // resumed download keeps the value it already had.
                if(task.progressState == 0){
                    task.progressState = ImageTransferManager.defaultSourceType.getAndIncrement();
                }
                // Both thumbnail variants send the auth sessionId, progressState, fragSize and the
                // missing ranges; service 49 also requests a 320 by 320 image at quality 100.
                if (serviceType == 47) {
                    RequestThumbnailInfo thumbInfo =
                            new RequestThumbnailInfo(packet.respImageAuth.sessionId, task.md5,
                                    task.imageType, task.progressState, task.fragSize, pair.first, pair.second);
                    downFilePacket = new ImagePacket(requestHeader, thumbInfo);
                } else if (serviceType == 49) {
                    RequestThumbnailInfo imageInfo =
                            new RequestThumbnailInfo(packet.respImageAuth.sessionId, task.md5, task.imageType,
                                    task.progressState, task.fragSize, pair.first, pair.second);
                    imageInfo.webpHead.imageWidth = 320;
                    imageInfo.webpHead.imageHeight = 320;
                    imageInfo.webpHead.imageQuality = 100;
                    downFilePacket = new ImagePacket(requestHeader, imageInfo);
                } else {
                    // The image request takes its version from the reply header, and the sessionId
                    // from the auth reply is set on it before the packet is built.
                    RequestImageInfo requestImageInfo =
                            new RequestImageInfo(packet.header.version, task.md5,
                                    task.progressState, task.fragSize, pair.first, pair.second);
                    requestImageInfo.sessionId = packet.respImageAuth.sessionId;
                    if (2 == task.type) {
                        requestImageInfo.isOriginal[0] = (byte) 1;
                    } else {
                        if (5 == task.type) {
                            requestImageInfo.isOfficial[0] = (byte) 1;
                        }
                    }
                    downFilePacket = new ImagePacket(requestHeader, requestImageInfo);
                }

                // The start time is stored in the shared session state so the download success
                // branch can work out elapsed time.
                SessionImageState sessionImageState = (SessionImageState) session.getAttribute("image");
                sessionImageState.startTime = System.currentTimeMillis();
                LogUtil.I(TAG,
                        "change thread num :: " + "startTransferTime:" + sessionImageState.startTime);

                ImageTunnel.getInstance().sendImage(session, downFilePacket, null);

            }
        } else if (packet.respImageAuth.result == -9) {
            // 服务错误, 降级处理, 重走整个流程
            task.report.setRetCode(packet.respImageAuth.result + 200);
            LogUtil.E(TAG,
                    "4. [认证失败] [" + task.md5 + "] 服务错误，降级处理");
            task.resetFragState();
            sessionOpened(session);

        } else {
            LogUtil.E(TAG,
                    "图片[" + task.md5 + "] Auth error!回调下载失败！关闭连接");
            // Any other non-zero result ends the task: return code 11 for downloads or 5 for
            // uploads, an auth-error result string, and the session is closed.
            task.isOk = 0;
            if (task.upOrDown == 0) {
                task.report.setRetCode(11);
            } else {
                task.report.setRetCode(5);
            }
            switch (task.targetType) {
                case 2:
                    task.result = "group_download_auth_error";
                    break;
                case 6:
                    task.result = "topic_download_auth_error";
                    break;
                case 7:
                    task.result = "public_download_auth_error";
                    break;
                default:
                    task.result = "double_download_auth_error";
                    break;
            }
            ImageTunnel.getInstance().closeSession(session);
        }
    }

    /**
     * 处理上传查询结果, 查询后得到上传是否可以忽略不上传, 如果需要上传, 则进行上传动作
     *
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     * @param cmd     当前的上传query cmd
     * @throws Exception
     */
    private void handleUploadQueryResponse(IoSession session, ImagePacket packet,
                                           ImageTask task, short cmd) throws Exception {
        // In the slice flow result 0 likewise means the file must be uploaded; the query code
        // picks the upload command: -32736 gives 35, -32735 gives 36, and -32734 gives 37.
        if (packet.respImageInfo.result == 0) {
            LogUtil.I(TAG,
                    "上传查需成功，图片[" + packet.respImageInfo.md5 + "] (分片)");

            int commandType;

            if (cmd == -32736) {
                commandType = 35;
            } else if (cmd == -32735) {
                commandType = 36;
            } else {
                commandType = 37;
            }

            // Each new upload query takes a fresh progressState from the shared counter, even if
            // the task already held one; this value goes into every slice request.
            task.progressState = ImageTransferManager.defaultSourceType.getAndIncrement();

            SessionImageState sessionImageState = (SessionImageState) session.getAttribute("image");
            sessionImageState.startTime = System.currentTimeMillis();
            LogUtil.I(TAG,
                    "change thread num :: " + "startTransferTime:" + sessionImageState.startTime);
            // Passing null streams and offset 0 makes sendSlices open the file from its start and
            // register the new stream on the session.
            sendSlices(session, packet, task, (short) commandType, null, null, 0);
        } else {
            LogUtil.I(TAG,
                    "图片不需上传[" + packet.respImageInfo.md5
                            + "]，回调图片上传成功！关闭连接");
            // A non-zero query result completes the upload without sending data, with return code
            // 1 and the full file size as progress, as in the inline flow.
            task.isOk = 1;
            if (task.upOrDown == 1) {
                task.report.setRetCode(1);
                task.report.setProgress(FileUtil.getFileSizeByPath(task.fileName));
            }
            switch (task.targetType) {
                case 2:
                    task.result = "group_upload_fast_success";
                    break;
                case 6:
                    task.result = "topic_upload_fast_success";
                    break;
                case 7:
                    task.result = "public_upload_fast_success";
                    break;
                default:
                    task.result = "double_upload_fast_success";
                    break;
            }
            ImageTunnel.getInstance().closeSession(session);
        }
    }

    /**
     * 上传下一个未发送的图片分片, 发送完成后由回调继续上传后续分片
     *
     * @param session        网络session
     * @param packet         服务端返回数据包
     * @param task           当前处理的task
     * @param command        cmd
     * @param fis            文件输入流, 为null时新建
     * @param bis            缓冲输入流, 为null时新建
     * @param offset         流中已经读过的字节数
     * @throws IOException
     */
    void sendSlices(final IoSession session, ImagePacket packet, final ImageTask task, short command,
                            FileInputStream fis, BufferedInputStream bis, final long offset)
            throws IOException {
        // The array is allocated on the first call with fragCount entries, all false, so every
        // slice is pending.
        if (task.fragReceived == null) {
            task.fragReceived = new boolean[task.fragCount];
        }

        // 上传分片
        RequestHeader requestHeader = new RequestHeader(packet.header.version, command, packet.header.sourceId);

        final File file = new File(task.fileName);

        // Streams are created only on the first call of a chain; later calls get them back through
        // the callback. Registering the buffered stream under "sliceStream" lets sessionClosed
        // close it if the session ends midway.
        if (fis == null) {
            fis = new FileInputStream(file);
        }
        if (bis == null) {
            bis = new BufferedInputStream(fis);
            session.setAttribute("sliceStream", bis);
        }

        // 找到最后一个未发送的分片
        short lastSuccIndex = 0;
        for (int i = task.fragReceived.length - 1; i >= 0; --i) {
            if (!task.fragReceived[i]) {
                lastSuccIndex = Integer.valueOf(i).shortValue();
                break;
            }
        }
        for (short i = 0; i <= lastSuccIndex; ++i) {
            if (task.fragReceived[i]) {
                continue;
            }
            final short id = i;
            // All slices are fragSize long except the one at fragCount - 1, which uses
            // lastFragSize; its byte offset in the file is fragSize * id.
            int length = id == task.fragCount - 1 ? task.lastFragSize : task.fragSize;
            RequestImageInfo uploadFragRequestInfo =
                    new RequestImageInfo(packet.header.version, task.sessionId, task.md5,
                            task.progressState, id, task.fragSize * id, length, id == lastSuccIndex);
            if (task.type == 2) {
                uploadFragRequestInfo.isOriginal[0] = (byte) 1;
            } else {
                if (task.type == 5) {
                    uploadFragRequestInfo.isOfficial[0] = (byte) 1;
                }
            }

            // The payload buffer is sized from nLen, the length the request info was built with.
            uploadFragRequestInfo.extra = new byte[uploadFragRequestInfo.nLen];

            // skip is relative to what the stream has already consumed. For example, with fragSize
            // 1000 and slices 1 and 3 pending on a fresh stream, slice 1 skips 1000 - 0 = 1000,
            // the next call receives offset 2000, and slice 3 skips 3000 - 2000 = 1000.
            bis.skip(task.fragSize * id - offset);

            bis.read(uploadFragRequestInfo.extra);
            // The next call's offset assumes a full fragSize slice was read, which holds for every
            // slice except the final one, after which no further skip happens.
            final long newOffset = (id + 1) * task.fragSize;

            // After the last slice has been read into memory the streams are no longer needed, so
            // they are closed before sending. task.canceled is set here, and sessionIdle reads it
            // to ask for the slice status instead of failing the transfer.
            if (id == lastSuccIndex) {
                // 最后一片：关闭文件流
                task.canceled = true;

                fis.close();
                bis.close();
            }
            ImagePacket uploadFilePacket =
                    new ImagePacket(requestHeader, uploadFragRequestInfo, file);

            LogUtil.d(TAG, "上传第" + id + "分片");
            // The callback keeps the streams and the new offset so that the next call continues
            // reading where this one stopped.
            ImageTunnel.getInstance().sendImage(session, uploadFilePacket,
                    new SliceSendCallback(session, packet, task, command, fis, bis, newOffset, id));
            // The break sends only one slice per call; continuing the chain is left to the
            // callback.
            break;
        }
    }

    /**
     * 处理服务端返回的下载数据
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     * @param cmd     当前的下载响应cmd
     */
    private void handleDownloadResponse(IoSession session, ImagePacket packet, final ImageTask task, short cmd) {
        final ImageInfoResponse respImage = packet.respImageInfo;
        if (respImage.result < 0) {
            task.isOk = 0;
            // The fragIndex increment only runs when the result is not -4 or -5, because of
            // short-circuit evaluation. Starting from 0, the values 0, 1 and 2 pass the test, so
            // up to three resends happen before the fourth failure ends the task.
            if (respImage.result != -4 && respImage.result != -5 && task.fragIndex++ <= MAX_RETRY_COUNT) {
                // 服务错误, 重试
                LogUtil.E(TAG,
                        "服务器返回失败！重试分片[" + respImage.status + "] md5["
                                + respImage.md5 + "]");
                // Resends use service 39 when the reply code is -32729 and 40 for the other
                // download reply codes.
                short serviceType = cmd == -32729 ? (short) 39 : (short) 40;
                // 重新发送请求
                resendSlice(session, packet, task, serviceType);
            } else {

                // -4 and -5 are never retried: needRetry is cleared and fragIndex is pushed past
                // the limit so no later check retries either.
                if (respImage.result == -4 || respImage.result == -5) {
                    task.needRetry = false;
                    task.fragIndex = MAX_RETRY_COUNT + 1;
                }

                LogUtil.E(TAG,
                        "[DOWNLOAD_ _RESP] 服务器返回失败 errorCode = " + respImage.result + " 回调失败并关闭链接." + respImage.md5);
                if (task.upOrDown == 0) {
                    // The stored return code is result + 200; for example -4 becomes 196.
                    task.report.setRetCode(respImage.result + 200);
                }
                switch (task.targetType) {
                    case 2:
                        task.result = "group_download_download_error";
                        break;
                    case 6:
                        task.result = "topic_download_download_error";
                        break;
                    case 7:
                        task.result = "public_download_download_error";
                        break;
                    default:
                        task.result = "double_download_download_error";
                        break;
                }
                ImageTunnel.getInstance().closeSession(session);
            }
        } else if (respImage.result == 644) {
            // result 644 is treated as completion of the whole download, and the read byte count
            // and session times feed checkNetworkStatus before the session closes.
            SessionImageState session_image_state =
                    (SessionImageState) session.getAttribute("image");
            ImageTunnel.getInstance().checkNetworkStatus(false, session.getReadBytes(), session_image_state.startTime,
                    session_image_state.endTime);

            LogUtil.I(TAG,
                    "下载成功[" + respImage.md5
                            + "]，回调下载成功！关闭连接");
            task.isOk = 1;
            if (task.upOrDown == 0) {
                task.report.setRetCode(0);
            }
            switch (task.targetType) {
                case 2:
                    task.result = "group_download_success";
                    break;
                case 6:
                    task.result = "topic_download_success";
                    break;
                case 7:
                    task.result = "public_download_success";
                    break;
                default:
                    task.result = "double_download_success";
                    break;
            }
            ImageTunnel.getInstance().closeSession(session);
        } else {
            // Progress is reported only for task types 1 and 2 and only while extraBytes[0] is 0;
            // pos + dataLen gives the byte position reached so far.
            if ((0 == respImage.extraBytes[0]) &&
                    ((1 == task.type) || (2 == task.type))) {
                ImageProgressUtil.notifyTransferProgress(task, respImage.pos + respImage.dataLen, respImage.extraInt);
            }
        }
    }

    /**
     * 重新请求下载失败的分片
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     * @param command cmd
     */
    private void resendSlice(IoSession session, ImagePacket packet, final ImageTask task,
            short command) {
        RequestHeader requestHeader = new RequestHeader(packet.header.version, command, packet.header.sourceId);

        Pair<Short, byte[]> pair = collectMissingSlices(task);

        LogUtil.I(TAG, "[重试 请求第 " + Arrays.toString(pair.second) + " 分片]: md5[" + task.md5 + "]");

        // Repeating the same 4-byte value as start and end makes a range that covers exactly one
        // slice; the count argument of 1 matches that single range.
        byte[] tmpStart = CommonUtils.intToBytes(packet.respImageInfo.status);

        RequestImageInfo requestImageInfo =
                new RequestImageInfo(packet.header.version, task.md5, packet.respImageInfo.time, task.fragSize, (short) 1,
                        CommonUtils.concatBytes(tmpStart, tmpStart));
        if (task.type == 2) {
            requestImageInfo.isOriginal[0] = (byte) 1;
        } else if (task.type == 5) {
            requestImageInfo.isOfficial[0] = (byte) 1;
        }

        requestImageInfo.sessionId = packet.respImageInfo.sessionId;
        ImagePacket requestImagePacket = new ImagePacket(requestHeader, requestImageInfo);

        ImageTunnel.getInstance().sendImage(session, requestImagePacket, null);
    }

    /**
     * 处理服务端返回的缩略图信息, 如果正常, 则发送下一个请求, 直到所有数据都下载完成.
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     */
    private void handleThumbnailResponse(IoSession session, ImagePacket packet,
                                         final ImageTask task) {
        if (packet.respThumbInfo.ret < 0) {
            task.isOk = 0;
            // Same retry rule as handleDownloadResponse: -4 and -5 fail at once, other negative
            // codes are retried while the pre-increment fragIndex is at most MAX_RETRY_COUNT, and
            // the slice named in status is requested again.
            if (packet.respThumbInfo.ret != -4 && packet.respThumbInfo.ret != -5
                    && task.fragIndex++ <= MAX_RETRY_COUNT) {
                LogUtil.E(TAG,
                        "服务器返回失败！重试第" + task.fragIndex + "次[" + packet.respThumbInfo.status + "] md5["
                                + packet.respThumbInfo.thumbPrimary.md5 + "]");
                requestThumbSlice(session, packet, task, packet.respThumbInfo.status);
            } else {
                LogUtil.E(TAG,
                        "缩略图下载失败！errorCode = " + packet.respThumbInfo.ret + " 不再重试，回调失败关闭连接" + packet.respThumbInfo.thumbPrimary.md5);
                if (task.upOrDown == 0) {
                    // ret + 200 is stored as the return code, so -5 becomes 195.
                    task.report.setRetCode(packet.respThumbInfo.ret + 200);
                }
                switch (task.targetType) {
                    case 2:
                        task.result = "group_download_download_error";
                        break;
                    case 6:
                        task.result = "topic_download_download_error";
                        break;
                    case 7:
                        task.result = "public_download_download_error";
                        break;
                    default:
                        task.result = "double_download_download_error";
                        break;
                }
                ImageTunnel.getInstance().closeSession(session);
            }
        } else {
            if (0 == packet.respThumbInfo.extraBytes[0]) {
                // The next slice is the reported status + 1, and task.state keeps it. When ret is
                // 1 the reply's dataLen becomes the slice size for the following requests.
                task.state = (short) (packet.respThumbInfo.status + 1);
                if (packet.respThumbInfo.ret == 1) {
                    task.fragSize = packet.respThumbInfo.dataLen;
                }

                requestThumbSlice(session, packet, task, task.state);
            } else if (1 == packet.respThumbInfo.extraBytes[0]) {
                // On the final reply dataLen is stored as the picture size before the task is
                // marked successful.
                task.report.setPicSize(packet.respThumbInfo.dataLen);

                LogUtil.I(TAG,
                        "所有分片下载成功[" + packet.respThumbInfo.thumbPrimary.md5
                                + "]回调下载成功！关闭连接");
                task.isOk = 1;

                if (task.upOrDown == 0) {
                    task.report.setRetCode(0);
                }
                switch (task.targetType) {
                    case 2:
                        task.result = "group_download_success";
                        break;
                    case 6:
                        task.result = "topic_download_success";
                        break;
                    case 7:
                        task.result = "public_download_success";
                        break;
                    default:
                        task.result = "double_download_success";
                        break;
                }
                ImageTunnel.getInstance().closeSession(session);
            }
        }
    }

    /**
     * 发送获取缩略图的分片请求包
     * @param session 网络session
     * @param packet  服务端返回数据包
     * @param task    当前处理的task
     * @param segment 分片序号
     */
    private void requestThumbSlice(IoSession session, ImagePacket packet, ImageTask task,
                                   int segment) {
        // A reply code of -32721 continues with service 47; any other reply code, such as -32719,
        // continues with 49, which also requests a 320 by 320 image at quality 100.
        short cmd = packet.header.serviceType == -32721 ? (short) 47 : (short) 49;
        RequestHeader requestHeader = new RequestHeader(packet.header.version, cmd, packet.header.sourceId);

        byte[] tmpStart = CommonUtils.concatBytes(CommonUtils.intToBytes(segment),
                CommonUtils.intToBytes(segment));

        ImagePacket imagePacket;

        if (cmd == 47) {
            RequestThumbnailInfo thumbInfo = new RequestThumbnailInfo(packet.respThumbInfo.sessionId, task.md5,
                    task.imageType, packet.respThumbInfo.time, task.fragSize,
                (short) 1, tmpStart);
            imagePacket = new ImagePacket(requestHeader, thumbInfo);
        } else {
            RequestThumbnailInfo thumbInfoHeadPic = new RequestThumbnailInfo(packet.respThumbInfo.sessionId, task.md5,
                    task.imageType, packet.respThumbInfo.time, task.fragSize,
                (short) 1, tmpStart);
            thumbInfoHeadPic.webpHead.imageWidth = 320;
            thumbInfoHeadPic.webpHead.imageHeight = 320;
            thumbInfoHeadPic.webpHead.imageQuality = 100;
            imagePacket = new ImagePacket(requestHeader, thumbInfoHeadPic);
        }
        LogUtil.I(TAG, "6. [下载第" + segment + "分片]: md5[" + task.md5 + "]");
        ImageTunnel.getInstance().sendImage(session, imagePacket, null);
    }


    /**
     * 查询上传的图片分片状态
     *
     * @param session 网络session
     * @param task    当前处理的task
     */
    private void requestSliceStatus(IoSession session, ImageTask task) {
        RequestHeader requestHeader = new RequestHeader((short) 3, (short) 50,
                AccountUtil.getInstance().getImid());

        RequestImageInfo requestInfo = new RequestImageInfo(task.sessionId, task.progressState, task.fragCount);
        ImagePacket imagePacket = new ImagePacket(requestHeader, requestInfo);
        ImageTunnel.getInstance().sendImage(session, imagePacket, null);

        // Clearing canceled means a second idle timeout without any answer goes to
        // handleConnectFailure instead of asking again.
        task.canceled = false;
    }


    /**
     * Handles the server's notice after slices were uploaded: success with no listed slices
     * completes the upload, and a failure that lists slices re-sends them until the retry limit is
     * reached.
     */
    private void handleUploadNotifyResponse(IoSession session, ImagePacket packet,
                                            final ImageTask task) throws IOException {
        if (packet.respImageInfo.result == 0) {
            // Only a success with no listed slices records success; if the server lists slices
            // despite result 0 the session is still closed, but no result is set here.
            if (packet.respImageInfo.pageIndexes == null || packet.respImageInfo.pageIndexes.length == 0) {
                LogUtil.I(TAG,
                        "6. 图片通知[" + packet.respImageInfo.md5
                                + "]成功，回调图片上传成功！关闭连接");
                SessionImageState session_image_state =
                        (SessionImageState) session.getAttribute("image");
                // Upload bandwidth uses the written byte count between the session's start and end
                // times.
                ImageTunnel.getInstance().checkNetworkStatus(false, session.getWrittenBytes(),
                        session_image_state.startTime, session_image_state.endTime);
                task.isOk = 1;
                task.report.setRetCode(0);
                task.report.setProgress(FileUtil.getFileSizeByPath(task.fileName));
                switch (task.targetType) {
                    case 2:
                        task.result = "group_upload_success";
                        break;
                    case 6:
                        task.result = "topic_upload_success";
                        break;
                    case 7:
                        task.result = "public_upload_success";
                        break;
                    default:
                        task.result = "double_upload_success";
                        break;
                }
            }
            ImageTunnel.getInstance().closeSession(session);
        } else {
            // Gives up when no indexes came back, or when errorCode is not positive and the retry
            // counter has reached MAX_RETRY_COUNT; the counter is compared before it is
            // incremented. Otherwise the listed slices are sent again.
            if (packet.respImageInfo.pageIndexes == null
                    || (packet.respImageInfo.errorCode <= 0 && task.fragIndex++ >= MAX_RETRY_COUNT)) {
                LogUtil.E(TAG,
                        "图片通知[" + task.md5 + "] errorCode = " + packet.respImageInfo.result
                                + "，上传失败，回调失败关闭连接");
                task.isOk = 0;
                // fragIndex is pushed past the limit and a fixed return code of 208 is stored for
                // this failure.
                task.fragIndex = MAX_RETRY_COUNT + 1;
                task.report.setRetCode(208);
                switch (task.targetType) {
                    case 2:
                        task.result = "group_upload_upload_error";
                        break;
                    case 6:
                        task.result = "topic_upload_upload_error";
                        break;
                    case 7:
                        task.result = "public_upload_upload_error";
                        break;
                    default:
                        task.result = "double_upload_upload_error";
                        break;
                }
                ImageTunnel.getInstance().closeSession(session);
            } else {
                LogUtil.e(TAG,
                        "5. [图片通知 重新上传部分分片]: " + Arrays.toString(packet.respImageInfo.pageIndexes));
                // The list from the server becomes the new pending set: everything is marked sent,
                // then each listed index within bounds is cleared. For example, with 4 slices and
                // indexes [1] the array becomes true, false, true, false after the line below also
                // clears the last slice.
                Arrays.fill(task.fragReceived, true);
                for (short each : packet.respImageInfo.pageIndexes) {
                    if (each >= 0 && each < task.fragReceived.length) {
                        task.fragReceived[each] = false;
                    }
                }

                int commandType;
                // The slice command depends on task type: 36 for types 3 and 5, 35 for type 4, and
                // 37 otherwise.
                switch (task.type) {
                    case 3:
                    case 5:
                        commandType = 36;
                        break;
                    case 4:
                        commandType = 35;
                        break;
                    default:
                        commandType = 37;
                        break;
                }
                // The last slice is always re-sent, so sendSlices ends the chain on it and its
                // request carries the end flag.
                task.fragReceived[task.fragReceived.length - 1] = false;
                // Null streams and offset 0 make sendSlices reopen the file from its start, since
                // the earlier streams were closed after the last slice.
                sendSlices(session, packet, task, (short) commandType, null, null, 0);
            }
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        LogUtil.E(TAG, "读写超时, 关闭连接: " + status.toString(), null);
        SessionImageState imageState = (SessionImageState) session.getAttribute("image");
        ImageTask task = imageState.imageTask;
        if (task.canceled) {
            requestSliceStatus(session, task);
        } else {
            // Only a write timeout during an upload of type 2 updates the bandwidth estimate,
            // using the bytes written so far and the current time as end time.
            if (task.type == 2 && task.upOrDown == 1
                    && status.toString().equals(IdleStatus.WRITER_IDLE.toString())) {
                // 上传的写超时才更新带宽
                ImageTunnel.getInstance().checkNetworkStatus(true, session.getWrittenBytes(), imageState.startTime,
                        System.currentTimeMillis());
            }
            handleConnectFailure(session, false);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        LogUtil.E(TAG, "发生异常，回调下载失败！关闭连接", cause);
        handleConnectFailure(session, cause instanceof SocketException);
    }

    /**
     * 连接失败的情况下的处理
     *
     * @param session 当前连接
     * @param release 为true时按会话结束上报, 否则直接关闭会话
     */
    static void handleConnectFailure(final IoSession session, boolean release) {
        LogUtil.e(TAG, "onConnectFailed()");
        SessionImageState sis = (SessionImageState) session.getAttribute("image");
        ImageTask task = null;
        if (sis != null) {
            task = sis.imageTask;
            if (task != null) {
                task.isOk = 0;
                switch (task.targetType) {
                    case 2:
                        task.result = "group_download_local_timeout";
                        break;
                    case 6:
                        task.result = "topic_download_local_timeout";
                        break;
                    case 7:
                        task.result = "public_download_local_timeout";
                        break;
                    default:
                        task.result = "double_download_local_timeout";
                        break;
                }
            }
        }

        ImageTransferManager.getInstance().reportTaskState(task);

        // release true calls reportSessionFinish directly, guarded there against a second report;
        // false closes the session through ImageTunnel.
        if (release) {
            reportSessionFinish(session);
        } else {
            ImageTunnel.getInstance().closeSession(session);
        }
    }

    /**
     * Turns the unmarked entries of fragReceived into runs of consecutive indexes, each written as
     * a start and end int pair, and returns the number of runs with the packed bytes. For example,
     * received flags true, false, false, true, false give indexes 1, 2 and 4, which become runs 1
     * to 2 and 4 to 4, so count 2.
     */
    private Pair<Short, byte[]> collectMissingSlices(ImageTask task) {
        byte[] missingSlices = new byte[0];
        short count = 0;
        if (task.fragReceived != null) {
            ArrayList<Integer> notReceived = new ArrayList<>();
            for (int slice = 0; slice < task.fragReceived.length; slice ++) {
                if (!task.fragReceived[slice]) {
                    notReceived.add(slice);
                }
            }

            // 末尾哨兵, 保证最后一段连续区间也会被输出
            notReceived.add(Integer.MAX_VALUE);
            int segStart = notReceived.get(0);
            for (int index = 1; index < notReceived.size(); index ++) {
                // A gap other than 1 closes the current run at the previous index and starts a new
                // run at this one; the sentinel always forms such a gap.
                if (notReceived.get(index) - notReceived.get(index - 1) != 1) {
                    int segEnd = notReceived.get(index - 1);
                    missingSlices = CommonUtils.concatBytes(missingSlices,
                            CommonUtils.concatBytes(CommonUtils.intToBytes(segStart),
                                                    CommonUtils.intToBytes(segEnd)));
                    count ++;

                    LogUtil.d(TAG, "传输分片[" + segStart + "] ~ [" + segEnd + "] md5 = " + task.md5);
                    segStart = notReceived.get(index);
                }
            }
        }

        return new Pair<>(count, missingSlices);
    }

    /**
     * Carries everything sendSlices needs to send the next slice once the previous write
     * completes: the session, the reply packet, the task, the command, both open streams and the
     * stream offset.
     */
    private class SliceSendCallback extends ImageTunnel.UploadImageSentCallback {
        final IoSession session;
        final ImagePacket packet;
        final ImageTask task;
        final short command;
        final FileInputStream fileInputStream;
        final BufferedInputStream bufferedInputStream;
        /**
         * Number of bytes already consumed from the buffered stream, used by the next sendSlices
         * call to work out its skip.
         */
        final long offset;
        /**
         * Index of the slice this callback belongs to; it is marked as received once the write
         * finishes.
         */
        final int sliceIndex;

        SliceSendCallback(IoSession session,
                          ImagePacket packet,
                          ImageTask task,
                          short command,
                          FileInputStream fileInputStream,
                          BufferedInputStream bufferedInputStream,
                          long offset,
                          short sliceIndex) {
            this.session = session;
            this.packet = packet;
            this.task = task;
            this.command = command;
            this.fileInputStream = fileInputStream;
            this.bufferedInputStream = bufferedInputStream;
            this.offset = offset;
            this.sliceIndex = sliceIndex;
        }

        @Override
        public void onSent() throws IOException {
            // The slice is marked only after it has been written, so sendSlices moves on to the
            // next unmarked slice.
            task.fragReceived[sliceIndex] = true;
            // Slice fragCount - 1 is the last one, so the chain stops there; the streams are
            // already closed by then.
            if (sliceIndex != task.fragCount - 1) {
                sendSlices(session, packet, task, command, fileInputStream, bufferedInputStream, offset);
            }
        }
    }
}
