/*
 * Holds the details of one shared or stored file and converts them between three forms: the object
 * itself, an Android Parcel and a single-element XML string. writeToParcel and readFromParcel
 * write and read the same fields in the same order, carrying the status, load-type and file-type
 * enums as integer codes, and CREATOR rebuilds instances through the Parcel constructor.
 * parseFromXml builds an instance from a share_file or bos_file start tag, reading each attribute
 * through getAttributeOrNull. toBosXml writes those same attribute names back, so its output can
 * be parsed again. toShareFileXml and toBosFileXml emit shorter message elements. Fields such as
 * fileName, filePath, fileKey, downloadUrl, fileSize, status, loadType and fileType are inherited
 * from ShareFileInfo.
 */
package com.baidu.hi.file.fileshare;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.fileshare.report.FShareFileReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 应用文件分享文件bean
 */
public class FShareFile extends ShareFileInfo implements Parcelable {
    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private final static String TAG = "FShareFile";

    /** FileDBid */
    public long fileDBId;

    /** 文件Id */
    public String fileId;

    /** 文件上传目标ID */
    public long targetId;

    /** 文件上传目标类型 */
    public int targetType;

    /** Bos文件的桶名 */
    public String bucketName;

    /** BOS文件名 */
    public String objectName;

    /** 上传者UID */
    public long uploaderUid;

    /** 上传者BaiduId */
    public String uploadBaiduId;

    /** 上传者姓名 */
    public String uploadUserName;

    /** 文件的MSGID **/
    public String msgId;

    /** 附件类型*/
    public int category;

    /** 文件上传时间 */
    public long uploadTime;

    /** 文件更新时间 */
    public long updateTime;

    /** 可读长度 */
    public String fileReadableLength;

    /**
     * 文件分享的来源ID
     */
    public String fromSrc;

    /** 来源类型 */
    public int fromType;

    /** 来源IMID */
    public long fromImid;

    /**
     * 文件下载次数
     */
    public long downloadTimes;

    /** 文件上传标识 **/
    public String uploadId;

    /** 文件URL **/
    public String url;

    /** 转发标记 **/
    public int forward;

    /** 转发状态 */
    public int forwardStatus;

    /** transid */
    public int transactionId;

    /** 上报信息 **/
    public FShareFileReport report = new FShareFileReport();

    /** 签名 */
    public String sign;

    /**分享key */
    public String shareKey;

    /** 进度 */
    public int progress;

    /**
     * Parts of the file, carried through the Parcel as a typed list of FShareFilePart and not
     * written to any XML form. readFromParcel always assigns a new list here, so a copy rebuilt
     * from a Parcel has a non-null list.
     */
    public List<FShareFilePart> fileParts;

    /**
     * Thumbnail parts, handled like fileParts. They are parcelled right after fileParts and read
     * back in that same order.
     */
    public List<FShareFilePart> thumbnailParts;

    /**
     * Local path and url of the file's thumbnail; a download needs none.
     */
    public String thumbnailPath;

    /**
     * Neither thumbnailPath nor this URL is written to the Parcel or to XML, so both are null in a
     * copy built by CREATOR or by parseFromXml.
     */
    public String thumbnailUrl;

    // 视频当前帧索引
    public int currentFrameIndex = 0;


    /**
     * Starts with every field at its default. parseFromXml builds on this and fills only the
     * attributes that are present and valid.
     */
    public FShareFile() {
        super();
    }

    /**
     * Called by CREATOR. Field initializers run first, then readFromParcel overwrites every
     * parcelled field. report is not parcelled, so the copy gets a fresh FShareFileReport rather
     * than the writer's.
     */
    FShareFile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the same localized string from the application resources for every instance.
     * HiApplication.context must be set before this is called.
     */
    public String getTitle() {
        return HiApplication.context.getResources().getString(R.string.conv_fshare);
    }

    @Override
    public String toString() {
        // Some base-class fields appear under other labels: fileKey as fileMD5, downloadUrl as
        // fileBMD5, fileSize as fileLength, status as fileStatus, loadType as fileLoadType.
        // parseFromXml logs this text after each successful parse.
        return "FShareFile [fileReadableLength=" + fileReadableLength + ", fileDBId=" + fileDBId + ", fileId="
                + fileId + ", targetId=" + targetId + ", targetType=" + targetType + ", bucketName=" + bucketName
                + ", objectName=" + objectName + ", uploaderUid=" + uploaderUid + ", uploadBaiduId=" + uploadBaiduId
                + ", uploadUserName=" + uploadUserName + ", uploadTime=" + uploadTime + ", updateTime="
                + updateTime + ", fromSrc=" + fromSrc + ", fromType=" + fromType + ", fromImid="
                + fromImid + ", downloadTimes=" + downloadTimes + ", uploadId=" + uploadId + ", url=" + url
                + ", transactionId=" + transactionId+ ", msgId=" + msgId + ", fileName=" + fileName
                + ", filePath=" + filePath + ", fileMD5=" + fileKey + ", fileBMD5=" + downloadUrl
                + ", fileLength=" + fileSize + ", fileStatus=" + status + ", fileLoadType=" + loadType
                + ", fileType=" + fileType + ", currentFrameIndex=" + currentFrameIndex
                + ",forward=" + forward
                + ",forwardStatus=" + forwardStatus
                + ",progress=" + progress
                + ",category=" + category
                + "]";
    }


    /**
     * 获取可读的文件大小，未设置时按文件长度生成
     */
    public String getReadableLength() {
        // Returns the stored text as soon as it is non-empty, without checking fileSize again.
        // Once set, a later change to fileSize is not reflected here.
        if (fileReadableLength != null && fileReadableLength.length() != 0) {
            return fileReadableLength;
        } else if (fileSize > 0) {
            // Only a positive size is formatted. The result is stored so later calls and the
            // Parcel reuse it. A size of 0 or less returns null and leaves the field unset, so the
            // next call tries again.
            fileReadableLength = FileUtil.formatFileSizeOneDecimal(fileSize);
            return fileReadableLength;
        }
        return null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the Parcel format. readFromParcel must read the same types
        // in exactly this order. A field added in one method but not at the same place in the
        // other shifts every later read.
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(fileKey);
        dest.writeString(downloadUrl);
        dest.writeLong(fileSize);
        // Enums travel as their integer codes. status, loadType and fileType must be non-null
        // here, because getCode is called on each.
        dest.writeInt(status.getCode());
        dest.writeInt(loadType.getCode());
        dest.writeInt(fileType.getCode());
        dest.writeString(fileReadableLength);
        dest.writeLong(fileDBId);
        dest.writeString(fileId);
        dest.writeLong(targetId);
        dest.writeInt(targetType);
        dest.writeString(bucketName);
        dest.writeString(objectName);
        dest.writeLong(uploaderUid);
        dest.writeString(uploadBaiduId);
        dest.writeString(uploadUserName);
        dest.writeLong(uploadTime);
        dest.writeLong(updateTime);
        dest.writeString(fromSrc);
        dest.writeInt(fromType);
        dest.writeLong(fromImid);
        dest.writeLong(downloadTimes);
        dest.writeString(uploadId);
        dest.writeString(url);
        dest.writeInt(currentFrameIndex);
        // Each list is written with FShareFilePart's own parcel code and read back with
        // FShareFilePart.CREATOR.
        dest.writeTypedList(fileParts);
        dest.writeTypedList(thumbnailParts);
        dest.writeInt(transactionId);
        dest.writeString(msgId);
        dest.writeString(sign);
        dest.writeString(shareKey);
        dest.writeInt(forward);
        dest.writeInt(forwardStatus);
        dest.writeInt(progress);
        // category is the last value in the stream. A new field appended after it must also be
        // read after category in readFromParcel.
        dest.writeInt(category);
    }

    private void readFromParcel(Parcel in) {
        // Reads in the exact order of writeToParcel. The enum codes are turned back into values by
        // each enum's parse method.
        fileName = in.readString();
        filePath = in.readString();
        fileKey = in.readString();
        downloadUrl = in.readString();
        fileSize = in.readLong();
        status = FILE_STATUS.parse(in.readInt());
        loadType = FILE_LOAD_TYPE.parse(in.readInt());
        fileType = FILE_TYPE.parse(in.readInt());
        fileReadableLength = in.readString();
        fileDBId = in.readLong();
        fileId = in.readString();
        targetId = in.readLong();
        targetType = in.readInt();
        bucketName = in.readString();
        objectName = in.readString();
        uploaderUid = in.readLong();
        uploadBaiduId = in.readString();
        uploadUserName = in.readString();
        uploadTime = in.readLong();
        updateTime = in.readLong();
        fromSrc = in.readString();
        fromType = in.readInt();
        fromImid = in.readLong();
        downloadTimes = in.readLong();
        uploadId = in.readString();
        url = in.readString();
        currentFrameIndex = in.readInt();

        // A new list is created first so readTypedList has a non-null target to fill. fileParts is
        // read before thumbnailParts, matching the write order.
        fileParts = new ArrayList<>();
        in.readTypedList(fileParts, FShareFilePart.CREATOR);

        thumbnailParts = new ArrayList<>();
        in.readTypedList(thumbnailParts, FShareFilePart.CREATOR);

        // These fields follow the two lists in the stream, in the same order writeToParcel uses.
        transactionId = in.readInt();
        msgId = in.readString();
        sign = in.readString();
        shareKey = in.readString();

        forward = in.readInt();
        forwardStatus = in.readInt();

        progress = in.readInt();
        category = in.readInt();
    }

    /**
     * Lets Android rebuild FShareFile instances from a Parcel, for example when one is passed
     * through an Intent or Bundle.
     */
    public static final Parcelable.Creator<FShareFile> CREATOR = new Parcelable.Creator<FShareFile>() {
        @Override
        public FShareFile createFromParcel(Parcel in) {
            return new FShareFile(in);
        }

        @Override
        public FShareFile[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new FShareFile[size];
        }
    };

    /**
     * 解析xml
     *
     * @param fileXMLStr 文件xml
     * @return 文件信息实体
     */
    public static FShareFile parseFromXml(String fileXMLStr) {
        // Null or empty input returns null without creating a parser.
        if (null == fileXMLStr || 0 == fileXMLStr.length()) {
            return null;
        }
        FShareFile fShareFile = null;
        XmlPullParser xpp = Xml.newPullParser();
        try {
            // The string is converted to bytes and handed to the parser with UTF-8 declared as the
            // encoding.
            xpp.setInput(new ByteArrayInputStream(fileXMLStr.getBytes()), "UTF-8");
            boolean isDone = false;
            // Walks parser events until END_DOCUMENT (1). START_TAG (2) fills the object. END_TAG
            // (3) of a share_file or bos_file element sets isDone to stop early. Other tags are
            // skipped, so the element may sit inside wrapper elements. If no such element is
            // found, the method returns null.
            for (int eventType = xpp.getEventType(); eventType != 1; eventType = xpp.next()) {
                switch (eventType) {
                    case 2: {
                        // A share_file start tag creates a new instance, replacing any built
                        // earlier, and reads the id from c_path. This matches what toBosXml writes
                        // when targetType is 2 or 6.
                        if ("share_file".equals(xpp.getName())) {
                            fShareFile = new FShareFile();
                            // unescapeXmlWithNewlines is applied only to the id, the name and
                            // a_status. Other text attributes are stored exactly as read.
                            fShareFile.fileId = StringUtil.unescapeXmlWithNewlines(getAttributeOrNull(xpp, "c_path"));
                            fShareFile.fileName = StringUtil.unescapeXmlWithNewlines(getAttributeOrNull(xpp, "name"));
                            String fileType = getAttributeOrNull(xpp, "type");
                            if (fileType != null && fileType.length() != 0) {
                                // The type attribute is appended to the name, so name "report"
                                // with type ".pdf" becomes "report.pdf". toBosXml writes the two
                                // halves in this shape. A missing or blank type leaves the name
                                // and fileType as they were.
                                fShareFile.fileName = fShareFile.fileName + fileType;
                                // fileType is detected from the extension FileUtil derives from
                                // the type attribute alone, not from the joined name.
                                fShareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileType));
                            }
                            // Each numeric attribute follows one rule. If it is absent or blank,
                            // the field keeps its value. If the text does not parse, the error is
                            // logged and the field likewise keeps its value. So one bad attribute
                            // never stops the parse: size="12x" logs an error and fileSize is left
                            // unchanged.
                            String fileSize = getAttributeOrNull(xpp, "size");
                            if (fileSize != null && fileSize.length() != 0) {
                                try {
                                    fShareFile.fileSize = Long.parseLong(fileSize);
                                } catch (NumberFormatException e4) {
                                    LogUtil.E(TAG, "Parsing File Size Error", e4);
                                }
                            }
                            // md5 and bmd5 are copied into fileKey and downloadUrl only when
                            // non-blank. The text is used as-is.
                            String fileMd5 = getAttributeOrNull(xpp, "md5");
                            if (fileMd5 != null && fileMd5.length() != 0) {
                                fShareFile.fileKey = fileMd5;
                            }
                            String bmd5 = getAttributeOrNull(xpp, "bmd5");
                            if (bmd5 != null && bmd5.length() != 0) {
                                fShareFile.downloadUrl = bmd5;
                            }
                            String fsdbid = getAttributeOrNull(xpp, "fsdbid");
                            if (fsdbid != null && fsdbid.length() != 0) {
                                try {
                                    fShareFile.fileDBId = Long.parseLong(fsdbid);
                                } catch (NumberFormatException e3) {
                                    LogUtil.E(TAG, "Parsing File DBID Error", e3);
                                }
                            }
                            // These three are assigned directly, so a missing or blank attribute
                            // sets the field to null instead of keeping the earlier value.
                            fShareFile.filePath = getAttributeOrNull(xpp, "a_path");
                            fShareFile.uploadId = getAttributeOrNull(xpp, "upload_id");
                            fShareFile.uploadUserName = getAttributeOrNull(xpp, "upload_user_name");
                            String curFrameIndex = getAttributeOrNull(xpp, "cur_frame_index");

                            if (!TextUtils.isEmpty(curFrameIndex)) {
                                try {
                                    fShareFile.currentFrameIndex = Integer.parseInt(curFrameIndex);
                                } catch (NumberFormatException ne) {
                                    LogUtil.E(TAG, "Parsing File CurrentFrameIndex Error",ne);
                                }
                            }
                            // a_status is unescaped before it is parsed as an integer and mapped
                            // through FILE_STATUS.parse. The value for an unknown code depends on
                            // that enum.
                            String status = getAttributeOrNull(xpp, "a_status");
                            status = StringUtil.unescapeXmlWithNewlines(status);
                            if (status != null && status.length() != 0) {
                                try {
                                    fShareFile.status = FILE_STATUS.parse(Integer.parseInt(status));
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File STATUS Error", e);
                                }
                            }
                            String transactionId = getAttributeOrNull(xpp, "a_transaction");
                            if (transactionId != null && transactionId.length() != 0) {
                                try {
                                    fShareFile.transactionId = Integer.parseInt(transactionId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File TransactionId Error", e);
                                }
                            }
                            // XML attribute names are case-sensitive, so a_Load_Type must match
                            // the spelling toBosXml writes exactly.
                            String fileLoadType = getAttributeOrNull(xpp, "a_Load_Type");
                            if (fileLoadType != null && fileLoadType.length() != 0) {
                                try {
                                    fShareFile.loadType = FILE_LOAD_TYPE.parse(Integer.parseInt(fileLoadType));
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            // forward, forward_status, from_type, from_imid, target_type,
                            // target_imid and progress all use the keep-on-failure rule.
                            // target_imid fills targetId.
                            String forward = getAttributeOrNull(xpp, "forward");
                            if (forward != null && forward.length() != 0) {
                                try {
                                    fShareFile.forward = Integer.parseInt(forward);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }

                            String forwardStatus = getAttributeOrNull(xpp, "forward_status");
                            if (forwardStatus != null && forwardStatus.length() != 0) {
                                try {
                                    fShareFile.forwardStatus = Integer.parseInt(forwardStatus);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }

                            String fromType = getAttributeOrNull(xpp, "from_type");
                            if (fromType != null && fromType.length() != 0) {
                                try {
                                    fShareFile.fromType = Integer.parseInt(fromType);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String fromImId = getAttributeOrNull(xpp, "from_imid");
                            if (fromImId != null && fromImId.length() != 0) {
                                try {
                                    fShareFile.fromImid = Long.parseLong(fromImId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String targetType = getAttributeOrNull(xpp, "target_type");
                            if (targetType != null && targetType.length() != 0) {
                                try {
                                    fShareFile.targetType = Integer.parseInt(targetType);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String targetImId = getAttributeOrNull(xpp, "target_imid");
                            if (targetImId != null && targetImId.length() != 0) {
                                try {
                                    fShareFile.targetId = Long.parseLong(targetImId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String progress = getAttributeOrNull(xpp, "progress");
                            if (progress != null && progress.length() != 0) {
                                try {
                                    fShareFile.progress = Integer.parseInt(progress);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File Progress Error", e);
                                }
                            }

                        } else if ("bos_file".equals(xpp.getName())) {
                            // A bos_file start tag builds its instance the same way, but reads the
                            // id from fid instead of c_path. This branch does not read
                            // upload_user_name. toBosXml writes this element for every targetType
                            // other than 2 and 6.
                            fShareFile = new FShareFile();
                            fShareFile.fileId = StringUtil.unescapeXmlWithNewlines(getAttributeOrNull(xpp, "fid"));
                            fShareFile.fileName = StringUtil.unescapeXmlWithNewlines(getAttributeOrNull(xpp, "name"));
                            String fileType = getAttributeOrNull(xpp, "type");
                            if (fileType != null && fileType.length() != 0) {
                                fShareFile.fileName = fShareFile.fileName + fileType;
                                fShareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileType));
                            }
                            String fileSize = getAttributeOrNull(xpp, "size");
                            if (fileSize != null && fileSize.length() != 0) {
                                try {
                                    fShareFile.fileSize = Long.parseLong(fileSize);
                                } catch (NumberFormatException e4) {
                                    LogUtil.E(TAG, "Parsing File Size Error", e4);
                                }
                            }
                            String fileMd5 = getAttributeOrNull(xpp, "md5");
                            if (fileMd5 != null && fileMd5.length() != 0) {
                                fShareFile.fileKey = fileMd5;
                            }
                            String bmd5 = getAttributeOrNull(xpp, "bmd5");
                            if (bmd5 != null && bmd5.length() != 0) {
                                fShareFile.downloadUrl = bmd5;
                            }
                            String fsdbid = getAttributeOrNull(xpp, "fsdbid");
                            if (fsdbid != null && fsdbid.length() != 0) {
                                try {
                                    fShareFile.fileDBId = Long.parseLong(fsdbid);
                                } catch (NumberFormatException e3) {
                                    LogUtil.E(TAG, "Parsing File DBID Error", e3);
                                }
                            }
                            fShareFile.filePath = getAttributeOrNull(xpp, "a_path");
                            fShareFile.uploadId = getAttributeOrNull(xpp, "upload_id");
                            String curFrameIndex = getAttributeOrNull(xpp, "cur_frame_index");

                            if (!TextUtils.isEmpty(curFrameIndex)) {
                                try {
                                    fShareFile.currentFrameIndex = Integer.parseInt(curFrameIndex);
                                } catch (NumberFormatException ne) {
                                    LogUtil.E(TAG, "Parsing File CurrentFrameIndex Error",ne);
                                }
                            }
                            String status = getAttributeOrNull(xpp, "a_status");
                            status = StringUtil.unescapeXmlWithNewlines(status);
                            if (status != null && status.length() != 0) {
                                try {
                                    fShareFile.status = FILE_STATUS.parse(Integer.parseInt(status));
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File STATUS Error", e);
                                }
                            }
                            String transactionId = getAttributeOrNull(xpp, "a_transaction");
                            if (transactionId != null && transactionId.length() != 0) {
                                try {
                                    fShareFile.transactionId = Integer.parseInt(transactionId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File TransactionId Error", e);
                                }
                            }
                            String fileLoadType = getAttributeOrNull(xpp, "a_Load_Type");
                            if (fileLoadType != null && fileLoadType.length() != 0) {
                                try {
                                    fShareFile.loadType = FILE_LOAD_TYPE.parse(Integer.parseInt(fileLoadType));
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }

                            String forward = getAttributeOrNull(xpp, "forward");
                            if (forward != null && forward.length() != 0) {
                                try {
                                    fShareFile.forward = Integer.parseInt(forward);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String forwardStatus = getAttributeOrNull(xpp, "forward_status");
                            if (forwardStatus != null && forwardStatus.length() != 0) {
                                try {
                                    fShareFile.forwardStatus = Integer.parseInt(forwardStatus);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }

                            String fromType = getAttributeOrNull(xpp, "from_type");
                            if (fromType != null && fromType.length() != 0) {
                                try {
                                    fShareFile.fromType = Integer.parseInt(fromType);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String fromImId = getAttributeOrNull(xpp, "from_imid");
                            if (fromImId != null && fromImId.length() != 0) {
                                try {
                                    fShareFile.fromImid = Long.parseLong(fromImId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String targetType = getAttributeOrNull(xpp, "target_type");
                            if (targetType != null && targetType.length() != 0) {
                                try {
                                    fShareFile.targetType = Integer.parseInt(targetType);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String targetImId = getAttributeOrNull(xpp, "target_imid");
                            if (targetImId != null && targetImId.length() != 0) {
                                try {
                                    fShareFile.targetId = Long.parseLong(targetImId);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File FileLoadType Error", e);
                                }
                            }
                            String progress = getAttributeOrNull(xpp, "progress");
                            if (progress != null && progress.length() != 0) {
                                try {
                                    fShareFile.progress = Integer.parseInt(progress);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(TAG, "Parsing File Progress Error", e);
                                }
                            }
                        }
                        // Start tags with any other name fall through here and change nothing.
                        break;
                    }
                    case 3:
                        // Only the end of a share_file or bos_file element stops the walk. If
                        // several are nested, the one started last supplies the result.
                        if ("share_file".equals(xpp.getName())) {
                            isDone = true;
                        } else if ("bos_file".equals(xpp.getName())) {
                            isDone = true;
                        }
                        break;
                }
                // A break inside the switch only exits the switch. This second break leaves the
                // for loop once the element has ended.
                if (isDone) {
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            // A malformed document or a read failure discards any partly filled object. Callers
            // get either a parsed instance or null.
            LogUtil.E(TAG, "Parsing xml parser error.", e);
            fShareFile = null;
        } catch (IOException e2) {
            LogUtil.E(TAG, "Parsing xml io error.", e2);
            fShareFile = null;
        }
        if (fShareFile != null) {
            // Every successful parse is logged through toString.
            LogUtil.I(TAG, fShareFile.toString());
        }
        return fShareFile;
    }

    /**
     * 文件转Bosxml
     */
    public String toBosXml() {
        // Builds one self-closing element using the attribute names parseFromXml reads, so the
        // output can be parsed back into an equivalent object.
        StringBuilder xml = new StringBuilder();
        // 目标类型为2或6时使用share_file及c_path
        if (targetType == 2 || targetType == 6) {
            // The element name decides which parse branch handles the result and where the id
            // lives: c_path for share_file, fid for bos_file.
            xml.append("<share_file ");
            // A null fileId is written as an empty attribute. getAttributeOrNull reads that back
            // as null.
            xml.append("c_path").append("=\"").append(fileId == null ? "" : fileId).append("\" ");
        } else {
            xml.append("<bos_file ");
            xml.append("fid").append("=\"").append(fileId == null ? "" : fileId).append("\" ");
        }

        // The name is split into a stem and an extension. The extension is written with a leading
        // dot so that parseFromXml, which appends type to name, joins the two halves again. Both
        // halves are escaped.
        String fileNameWithoutExt = FileUtil.getFileNameWithoutExtension(fileName);
        xml.append("name").append("=\"").append(StringUtil.escapeXmlBasic(fileNameWithoutExt)).append("\" ");
        String fileExt = FileUtil.getFileExtension(fileName);
        xml.append("type").append("=\"");
        // With no extension the type attribute is written empty, and parsing then leaves the name
        // and fileType unchanged.
        if (fileExt != null && fileExt.length() != 0) {
            xml.append(".").append(StringUtil.escapeXmlBasic(fileExt));
        }
        xml.append("\" ");
        // Numeric fields are always written, even when 0, so they parse back to the same numbers.
        xml.append("size").append("=\"").append(fileSize).append("\" ");
        xml.append("md5").append("=\"");
        // An empty fileKey or downloadUrl produces an empty attribute. That reads back as null,
        // and the parser then skips the field.
        if (!TextUtils.isEmpty(fileKey)) {
            xml.append(fileKey);
        }
        xml.append("\" ");
        xml.append("bmd5").append("=\"");
        if (!TextUtils.isEmpty(downloadUrl)) {
            xml.append(downloadUrl);
        }
        xml.append("\" ");
        xml.append("fsdbid").append("=\"").append(fileDBId).append("\" ");
        xml.append("a_path").append("=\"").append(StringUtil.escapeXmlBasic(filePath)).append("\" ");
        xml.append("upload_id").append("=\"").append(uploadId == null ? "" : uploadId).append("\" ");
        xml.append("upload_user_name").append("=\"").append(uploadUserName == null ? "" : StringUtil.escapeXmlBasic(uploadUserName)).append("\" ");
        xml.append("cur_frame_index").append("=\"").append(currentFrameIndex).append("\" ");
        // status and loadType are written as codes, so both must be non-null here. fileType itself
        // is not written. On parse it is detected again from the type attribute.
        xml.append("a_status").append("=\"").append(status.getCode()).append("\" ");
        xml.append("a_transaction").append("=\"").append(transactionId).append("\" ");
        xml.append("a_Load_Type").append("=\"").append(loadType.getCode()).append("\" ");
        xml.append("forward").append("=\"").append(forward).append("\" ");
        xml.append("forward_status").append("=\"").append(forwardStatus).append("\" ");
        xml.append("from_type").append("=\"").append(fromType).append("\" ");
        xml.append("from_imid").append("=\"").append(fromImid).append("\" ");
        xml.append("target_type").append("=\"").append(targetType).append("\" ");
        xml.append("target_imid").append("=\"").append(targetId).append("\" ");
        xml.append("progress").append("=\"").append(progress).append("\" ");
        xml.append(" />");
        // The finished element is logged before it is returned.
        LogUtil.I(TAG, xml.toString());
        return xml.toString();
    }


    /**
     * 分享文件消息的xml
     */
    public String toShareFileXml() {
        // Builds a share_file message element. fid and path are always empty, and only c_path,
        // name, type, size and mode carry values. Unlike toBosXml, it writes no status, ids or
        // progress, and it is not logged.
        StringBuilder xml = new StringBuilder();
        xml.append("<share_file ");
        xml.append("fid").append("=\"").append("\" ");
        xml.append("path").append("=\"").append("\" ");
        xml.append("c_path").append("=\"").append(fileId).append("\" ");
        String fileNameWithoutExt = FileUtil.getFileNameWithoutExtension(fileName);
        xml.append("name").append("=\"").append(StringUtil.escapeXmlBasic(fileNameWithoutExt)).append("\" ");

        String fileExt = FileUtil.getFileExtension(fileName);
        xml.append("type").append("=\"");
        if (fileExt != null && fileExt.length() != 0) {
            xml.append(".").append(StringUtil.escapeXmlBasic(fileExt));
        }
        xml.append("\" ");
        xml.append("size").append("=\"").append(fileSize).append("\" ");
        xml.append("mode").append("=\"");
        // mode is "7" only when targetType is 6 and "5" for every other target type.
        if (targetType == 6) {
            xml.append("7");
        } else {
            xml.append("5");
        }
        xml.append("\" ");
        xml.append(" />");
        return xml.toString();
    }


    /**
     * Bos文件消息的xml
     */
    public String toBosFileXml() {
        // Builds a short bos_file element with fid, name, type, size and md5 only. Unlike
        // toShareFileXml, it has no mode attribute.
        StringBuilder xml = new StringBuilder();
        xml.append("<bos_file ");
        xml.append("fid").append("=\"").append(fileId).append("\" ");
        String fileNameWithoutExt = FileUtil.getFileNameWithoutExtension(fileName);
        xml.append("name").append("=\"").append(StringUtil.escapeXmlBasic(fileNameWithoutExt)).append("\" ");

        // type is the dotted, escaped extension, or empty when the name has none, as in the other
        // two builders.
        String fileExt = FileUtil.getFileExtension(fileName);
        xml.append("type").append("=\"");
        if (fileExt != null && fileExt.length() != 0) {
            xml.append(".").append(StringUtil.escapeXmlBasic(fileExt));
        }
        xml.append("\" ");
        xml.append("size").append("=\"").append(fileSize).append("\" ");
        xml.append("md5").append("=\"");
        xml.append(fileKey);
        xml.append("\" ");
        xml.append(" />");
        return xml.toString();
    }

    /**
     * Reads the attribute without a namespace. XmlPullParser gives null for an absent attribute,
     * and any value that StringUtil.isNotBlank rejects is also turned into null. So parseFromXml
     * needs only one null check per attribute.
     */
    private static String getAttributeOrNull(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return !StringUtil.isNotBlank(value) ? null : value;
    }
}
