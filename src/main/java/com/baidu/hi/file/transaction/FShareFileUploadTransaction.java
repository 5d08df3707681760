/*
 * Uploads one local file into a group file share as a resumable multipart upload, reporting
 * progress and results along the way. doWork fills in the file's name, type, digest and size, then
 * asks the server to start or resume the upload. It builds the part list, signs and uploads each
 * part not yet recorded, and finally commits the recorded parts with their ETags. One FShareFile
 * object is mutated at every step. Each step returns PAUSED or CANCELLED first if flagged, returns
 * a TRANSACTION_CODE on failure, and throws FileTransactionNullPointerException on missing input
 * or a null response.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.PartMd5Info;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.loader.UploadPartLoader;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.UploadPartProcessor;
import com.baidu.hi.file.bos.response.EtagResponse;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.db.FShareFileDao;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.db.FilePartDao;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.FSharePartComplete;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.file.fileshare.FSharePartRequest;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.GroupGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.loader.GroupGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.loader.GroupSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.GroupGetInitMultiUploadProcessor;
import com.baidu.hi.file.fileshare.processor.GroupGetUploadPartSignProcessor;
import com.baidu.hi.file.fileshare.processor.GroupSetCompleteMultipartUploadProcessor;
import com.baidu.hi.file.fileshare.response.GroupGetInitMultiuploadResponse;
import com.baidu.hi.file.fileshare.response.GroupGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.GroupSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *      FileShare 功能文件上传事务.
 * </pre>
 */
public class FShareFileUploadTransaction extends AbstractFileTransaction {

    /**
     * The file being uploaded; prepareFile fills it in place, and every later step reads and
     * writes this same object, so one transaction is tied to exactly one file.
     */
    private final FShareFile shareFile;

    /**
     * FShareFileUploadTransaction 构造函数.
     *
     * @param file     要上传的文件
     * @param isImage  未使用
     *
     * -------------------------------------------------------------------
     * Transaction 使用流程:
     *  0) 准备文件信息（文件名、类型、md5、大小），文件不存在时返回 TRANSACTION_CODE.NOT_EXISTED.
     *  1) initFShareFile 获得 fileId/uploadId/url，秒传时返回 TRANSACTION_CODE.FAST_UPLOAD.
     *  2) 调用 preparePartList 构建 part 信息，已有分片列表时直接使用.
     *  3) 调用 signPart 获得分片签名.
     *  4) 调用 uploadPart 执行分片上传，上传成功后保存 ETag.
     *  5) 调用 completeMultipartUpload 提交所有分片.
     */
    FShareFileUploadTransaction(FShareFile file, boolean isImage) {
        this.shareFile = file;
    }

    /**
     * Runs the steps strictly in order, because each needs what the previous one set:
     * initFShareFile needs the digest and size from prepareFile, the part list needs fileId and
     * uploadId, and uploadPart needs the sign from signPart. Any code other than SUCCESS,
     * FAST_UPLOAD included, ends the run at once, so a fast upload never reaches the part loop.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        // 初始化 Transaction Id
        if (!TextUtils.isEmpty(shareFile.fileId)) {
            // Tags the file-list record of an already known fileId with this object's hashCode,
            // the same id initFShareFile writes into a newly built record, so the record can be
            // matched to this transaction.
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, hashCode());
        }

        // 准备当前事务的上传文件内容
        FShareFile file = prepareFile(shareFile.filePath, shareFile.targetId, shareFile.targetType);

        // 如果上传文件不存在.
        if (!new File(file.filePath).exists()) {
            // prepareFile has already marked the file FAILED in this case; returning here keeps
            // initFShareFile from ever seeing it.
            return TRANSACTION_CODE.NOT_EXISTED;
        }

        fillFileShareReport(false, file);

        // 初始化上传文件信息
        TRANSACTION_CODE code = initFShareFile(file);

        // FAST_UPLOAD also leaves here, either because the server answered with a fast upload or
        // because a resumed upload already has every part recorded.
        if (code != TRANSACTION_CODE.SUCCESS) return code;

        // 获得分片列表
        code = preparePartList(file);

        if (code != TRANSACTION_CODE.SUCCESS) return code;

        // 已上传的分片之后的第一个分片序号
        int startPartNum = FilePartDao.getInstance().getMaxPartNum(file.fileId, file.uploadId) + 1;

        // GroupFileUploadSign，BOSUploadPart，SetGroupCompleteMultipartUpload
        for (FShareFilePart part : file.fileParts) {
            // 已上传的分片直接跳过
            if (part.getNum() < startPartNum) {
                // Parts numbered below startPartNum were sent in an earlier run; with a recorded
                // maximum of 2, parts 1 and 2 are skipped and sending resumes at 3. The report is
                // marked with upload type 5 for such a resumed upload.
                file.report.setUploadType(5);
                continue;
            }
            // GroupFileUploadSign 增量
            code = signPart(file, part);
            // Signing must come first, because uploadPart throws when the part has no sign.
            if (code != TRANSACTION_CODE.SUCCESS) {
                return code;
            }

            // BOSUploadPart 增量
            code = uploadPart(file, part);
            if (code != TRANSACTION_CODE.SUCCESS) {
                return code;
            }

            FilePartDao.getInstance().removePart(part);

            // Counts only the parts sent in this run; skipped parts are not counted.
            ++file.currentFrameIndex; // 递增索引
        }

        // SetGroupCompleteMultipartUpload 增量
        code = completeMultipartUpload(file);
        if (code == TRANSACTION_CODE.SUCCESS) {
            return TRANSACTION_CODE.SUCCESS;
        }

        return code;
    }

    @Override
    public String getName() {
        // Used as the log tag and as the prefix of every exception message in this class.
        return "GroupUploadMultipartFileTransaction";
    }

    /**
     * 准备上传文件.
     *
     * @return FShareFile 准备好的文件内容
     */
    private FShareFile prepareFile(String filePath, long targetId, int targetType) {
        // Overwrites the shared shareFile in place and returns it, so the object doWork works on
        // is the field itself; the uploader ids come from the current account.
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.uploaderUid = AccountUtil.getInstance().getImid();
        shareFile.uploadBaiduId = AccountUtil.getInstance().getImidString();
        shareFile.fileName = FileUtil.getFileNameWithExtension(filePath);
        shareFile.filePath = filePath;
        // File type is detected from the extension only, not from the content.
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(filePath));
        shareFile.loadType = FILE_LOAD_TYPE.UPLOAD;

        // 取出文件相关的md5等信息
        if (new File(filePath).exists()) {
            // A null digest result leaves fileKey empty and fileSize 0, which makes initFShareFile
            // throw when it has to start a fresh upload. The bmd5 digest is kept in downloadUrl,
            // which initFShareFile later copies into the record's bmd5.
            final BosFileUtil.BosFileInfo fileInfo = BosFileUtil.computeFileDigest(filePath);
            shareFile.fileKey = null == fileInfo ? "" : fileInfo.md5;
            shareFile.downloadUrl = null == fileInfo ? "" : fileInfo.bmd5;
            shareFile.fileSize = null == fileInfo ? 0 : fileInfo.size;
            shareFile.status = FILE_STATUS.PROCESSING;
        } else {
            // A missing file gets FAILED, and initFShareFile returns ERROR for that status.
            shareFile.status = FILE_STATUS.FAILED;
        }

        LogUtil.I(getName(), "Prepare FShare file: " + shareFile.toString());

        return shareFile;
    }

    /**
     * 初始化 FShareFile 文件内容.
     */
    private TRANSACTION_CODE initFShareFile(FShareFile Infile) {
        // Pause is checked before cancel here and in every step, so a transaction flagged both
        // ways reports PAUSED.
        if (isPaused()) return TRANSACTION_CODE.PAUSED;
        if (isCancelled()) return TRANSACTION_CODE.CANCELLED;
        if (Infile == null || Infile.status == FILE_STATUS.FAILED) {
            return TRANSACTION_CODE.ERROR;
        }

        // 如果数据存在于数据库中，就用数据里的数据覆盖
        if (!TextUtils.isEmpty(Infile.fileId)) {
            // A stored record replaces the in-memory fileId, uploadId and url; with no stored
            // record all three become null, which forces a fresh server init below.
            FShareFile fileFromDB = FShareFileDao.getInstance().findByFileId(Infile.fileId);
            Infile.fileId = null == fileFromDB ? null : fileFromDB.fileId;
            Infile.uploadId = null == fileFromDB ? null : fileFromDB.uploadId;
            Infile.url = null == fileFromDB ? null : fileFromDB.url;
        }

        // 已有上传信息时，根据已上传的分片判断是继续上传还是已全部上传
        if (!TextUtils.isEmpty(Infile.fileId) && !TextUtils.isEmpty(Infile.uploadId) && !TextUtils.isEmpty(
                Infile.url)) {
            // Resume path. The part count is the file length over 5242880 bytes, rounded up: a
            // 12000000-byte file gives 2 whole parts plus a 1514240-byte rest, so 3. If the
            // highest recorded part is 2, then 2 < 3 returns SUCCESS and doWork resumes; if it is
            // 3, FAST_UPLOAD is returned and nothing is sent. A missing local file falls through
            // to a fresh init.
            File file = new File(Infile.filePath);
            if (file.exists()) {
                int frameCount = (int) (file.length() / 5242880L);
                if (file.length() % 5242880L != 0) {
                    frameCount += 1;
                }

                int lastFrameIndex = FilePartDao.getInstance().getMaxPartNum(Infile.fileId, Infile.uploadId);
                return lastFrameIndex < frameCount ? TRANSACTION_CODE.SUCCESS : TRANSACTION_CODE.FAST_UPLOAD;
            }
        }

        // 没有 fileId，uploadId，url 信息，需要重新初始化上传
        if (Infile.targetId <= 0 || null == Infile.fileName || Infile.fileName.length() <= 0 || Infile.fileSize <= 0
                || null == Infile.fileKey || Infile.fileKey.length() <= 0) {
            // A fresh init needs a positive targetId, a name, a positive size and an MD5 key; any
            // missing value throws rather than returning a code.
            throw new FileTransactionNullPointerException(
                    getName() + " init GroupGetInitMultiUploadLoader error");
        }

        // 保存上传动作开始时间
        markStartTime();

        // 执行上传
        GroupGetInitMultiUploadLoader loader =
                new GroupGetInitMultiUploadLoader(Infile.fileDBId, Infile.targetId, Infile.fileName, Infile.fileSize,
                        Infile.fileKey);
        LogUtil.I(getName(), "initFShareFile: " + loader.toString());
        final GroupGetInitMultiUploadProcessor processor = new GroupGetInitMultiUploadProcessor(loader);
        // Registering the processor lets cancel abort this request while execute blocks.
        fileShareLoaders.add(processor);
        final GroupGetInitMultiuploadResponse response = (GroupGetInitMultiuploadResponse) processor.execute();

        // After an aborted request, only a set pause or cancel flag ends the step here; otherwise
        // the response is handled as usual.
        if (loader.cancelled) {
            if (isPaused()) return TRANSACTION_CODE.PAUSED;
            if (isCancelled()) return TRANSACTION_CODE.CANCELLED;
        }

        // 处理结果，返回错误码
        if (null == response) {
            final String errorMsg = "get GroupGetInitMultiuploadResponse error";
            // The failure is reported with request type 14 before throwing, so the report still
            // records the null response.
            reportFileShareResult(14, FSHARE_RESP_CODE.ERROR, errorMsg, Infile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + " " + errorMsg);
        }

        LogUtil.I(getName(), "initFShareFile: " + response.toString());

        TRANSACTION_CODE code;
        String msg;
        switch (response.code) {
            case OK:
                // With fuCode FALSE a real upload follows, so the server must send fid, uploadId
                // and a relative url; the url is prefixed with the configured endpoint. Any other
                // fuCode takes the fast-upload path below, which keeps only fid.
                if (response.fuCode == FSHARE_FU_CODE.FALSE) {
                    if (null != response.fid && response.fid.length() > 0 && null != response.uploadId
                            && response.uploadId.length() > 0 && null != response.url
                            && response.url.length() > 0) {
                        Infile.fileId = response.fid;
                        Infile.uploadId = response.uploadId;
                        Infile.url = EndpointConfig.getEndpoint() + response.url;

                        LogUtil.I(getName(), "initFShareFile: Get Init Group FShare File Response."
                                + response.toString());
                        msg = "initFShareFile: Get Init Group FShare File Response. Success " + Infile.toString();
                        LogUtil.I(getName(), msg);

                        FShareFileDao.getInstance().remove(Infile);

                        // 通知状态信息
                        notifyStart(Infile.fileId);

                        // 数据库中没有该文件的记录时，新建一条记录
                        FileListDao fileDBHelper = FileListDao.getInstance();
                        // A record for the new fid is built with status and op type 1 and this
                        // transaction's hashCode. A FileAddTransferingEvent carrying that record
                        // is posted on the application bus for the UI.
                        if (TextUtils.isEmpty(Infile.fileId) || fileDBHelper.findByFid(Infile.fileId) == null) {
                            FileTransferRecord fileRecord = new FileTransferRecord();
                            fileRecord.setGid(Infile.targetId);
                            fileRecord.setFromImid(Infile.uploaderUid);
                            fileRecord.setToImid(Infile.targetId);
                            fileRecord.setFid(Infile.fileId);
                            fileRecord.setStatus(1);
                            fileRecord.setOpType(1);
                            fileRecord.setPath(Infile.filePath);
                            fileRecord.setName(Infile.fileName);
                            fileRecord.setMd5(Infile.fileKey);
                            fileRecord.setBmd5(Infile.downloadUrl);
                            fileRecord.setMsgId(Infile.msgId);
                            fileRecord.setTargetType(Infile.targetType);
                            fileRecord.setTime(System.currentTimeMillis());
                            fileRecord.setSize(Infile.fileSize);
                            fileRecord.setUid(AccountUtil.getInstance().getUid());
                            fileRecord.setTransactionId(hashCode());

                            fileDBHelper.removeFile(fileRecord);

                            // 发送事件给UI
                            final FileAddTransferingEvent evt =
                                    new FileAddTransferingEvent(Infile.fileId, Infile.uploadBaiduId, Infile.fileSize,
                                            1, System.currentTimeMillis(), 1, fileRecord);
                            HiApplication.getInstance().postBusEvent(evt);
                        }

                        // 正常返回
                        code = TRANSACTION_CODE.SUCCESS;
                        break;
                    }

                    // An OK response with fuCode FALSE but an empty fid, uploadId or url is
                    // treated as a server error.
                    msg = "initFShareFile: Get Init Group FShare File Response. Server error " + response.code.getCode();
                    LogUtil.E(getName(), msg);
                    code = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }

                // 当前FILE是秒传的
                Infile.report.setUploadType(2);
                Infile.fileId = response.fid;

                msg = "initFShareFile: Get Init Group FShare File Response. Fast upload " + response.code.getCode();
                LogUtil.I(getName(), msg);

                code = TRANSACTION_CODE.FAST_UPLOAD;
                break;
            case SEND_TIMEOUT:
                msg = "initFShareFile: Get Init Group FShare File Response. Timeout. " + response.code.getCode();
                LogUtil.E(getName(), msg);
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_ERROR:
                // Bduss过期
                msg = "initFShareFile: BDUSS_EXPIRE. " + response.code.getCode();
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            // NO_SPACE is mapped only here; in signPart and completeMultipartUpload the same code
            // falls to the default SERVER_ERROR.
            case NO_SPACE:
                msg = "initFShareFile: NO_SPACE. " + response.code.getCode();
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.NO_SPACE;
                break;
            default:
                msg = "initFShareFile: Get Init Group FShare File Response. Server error. " + response.code.getCode();
                LogUtil.E(getName(), msg);
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        // Each response that reaches the switch is reported once with request type 14 and its own
        // response code, whatever the outcome.
        reportFileShareResult(14, response.code, msg, Infile.report, loader, processor);
        return code;
    }

    /**
     * Builds the part list only once; a list already on the file is reused as it is.
     */
    private TRANSACTION_CODE preparePartList(FShareFile file) {
        if (isPaused()) return TRANSACTION_CODE.PAUSED;
        if (isCancelled()) return TRANSACTION_CODE.CANCELLED;

        // 已有就退出
        if (file.fileParts != null && !file.fileParts.isEmpty()) {
            LogUtil.I(getName(), "PrepareFSharePart: Already has part list.");
            return TRANSACTION_CODE.SUCCESS;
        }

        // splitResumableChunks returning null gives PREPARE_PARTS_ERROR. An empty but non-null
        // list gives SUCCESS with no parts, so doWork goes straight to the commit.
        List<PartMd5Info> partMd5Infos = BosFileUtil.splitResumableChunks(file);

        if (partMd5Infos != null) {
            List<FShareFilePart> result = new ArrayList<>();
            for (PartMd5Info info : partMd5Infos) {
                // Each part copies its number, MD5, start offset and size from its chunk, and the
                // fileId and uploadId from init; the sign and ETag are filled in later.
                FShareFilePart part = new FShareFilePart(info.getPartNumber());
                part.setFileId(file.fileId);
                part.setUploadId(file.uploadId);
                part.setMd5(info.getMd5());
                part.setStart(info.getPartStart());
                part.setSize(info.getPartSize());
                result.add(part);
            }

            file.fileParts = result;

            LogUtil.I(getName(), "PrepareFSharePart: Init part list success.");

            return TRANSACTION_CODE.SUCCESS;
        }

        LogUtil.I(getName(), "PrepareFSharePart: Can not get part list.");
        return TRANSACTION_CODE.PREPARE_PARTS_ERROR;
    }

    /**
     * 获取part sign.
     */
    private TRANSACTION_CODE signPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) return TRANSACTION_CODE.PAUSED;
        if (isCancelled()) return TRANSACTION_CODE.CANCELLED;

        // Needs a stored fileDBId (not -1), a positive targetId and the fileId from init; missing
        // values throw.
        if (file == null || file.fileDBId == -1 || file.targetId <= 0 || null == file.fileId
                || file.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "getGroupUploadSign: init GroupGetUploadPartSignLoader error");
        }

        // 保存上传动作开始时间
        markStartTime();

        // 执行上传
        List<FSharePartRequest> list = new ArrayList<>();
        // Only this one part is requested, so an OK response must carry exactly one sign to pass
        // the size check below.
        FSharePartRequest item = new FSharePartRequest();
        item.partNum = part.getNum();
        item.bmd5 = part.getMd5();
        list.add(item);

        GroupGetUploadPartSignLoader loader =
                new GroupGetUploadPartSignLoader(file.fileDBId, file.targetId, file.fileId, EndpointConfig.getHost(),
                        file.uploadId, list);
        LogUtil.I(getName(), "getGroupUploadPartSign: " + loader.toString());
        final GroupGetUploadPartSignProcessor processor = new GroupGetUploadPartSignProcessor(loader);
        fileShareLoaders.add(processor);
        final GroupGetUploadPartSignResponse response = (GroupGetUploadPartSignResponse) processor.execute();

        if (loader.cancelled) {
            if (isPaused()) return TRANSACTION_CODE.PAUSED;
            if (isCancelled()) return TRANSACTION_CODE.CANCELLED;
        }

        // 处理结果，返回错误码
        if (null == response) {
            final String errorMsg = "get GroupGetUploadPartSignResponse error";
            // Reported with request type 3, the type used for every sign result.
            reportFileShareResult(3, FSHARE_RESP_CODE.ERROR, errorMsg, file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + " " + errorMsg);
        }

        workerCount = response.code.getCode();

        TRANSACTION_CODE code;
        String msg;
        switch (response.code) {
            case OK:
                // check size
                if (response.partSignList == null || response.partSignList.isEmpty() || loader.partRequestList == null
                        || loader.partRequestList.size() != response.partSignList.size()) {
                    msg = "getGroupUploadPartSign: Get Group FShare File Sign Response. Server error. "
                            + response.code.getCode();
                    LogUtil.E(getName(), msg);
                    code = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }

                // 保存sign
                msg = "getGroupUploadPartSign: Get Group FShare File Sign Response. Success.";
                LogUtil.I(getName(), msg);
                // Starts as SERVER_ERROR and becomes SUCCESS only when an entry with this part's
                // number carries a non-empty sign; the first entry with the matching number ends
                // the search either way.
                code = TRANSACTION_CODE.SERVER_ERROR;
                for (FSharePartSign ele : response.partSignList) {
                    if (part.getNum() != ele.partNum) {
                        continue;
                    }
                    if (ele.partSign != null && ele.partSign.length() > 0) {
                        part.setSign(ele.partSign);
                        LogUtil.I(getName(),
                                "getGroupUploadPartSign: Save part sign: partNum=" + part.getNum() + " partSign:" +
                                        part.getSign());
                        code = TRANSACTION_CODE.SUCCESS;
                    }
                    break;
                }
                break;
            case SEND_TIMEOUT:
                msg = "getGroupUploadPartSign: Get Group FShare File Sign Response. Timeout. "
                        + response.code.getCode();
                LogUtil.E(getName(), msg);
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_ERROR:
                // Bduss过期
                msg = "getGroupUploadPartSign: Get Group FShare File Sign Response. BDUSS_EXPIRE. "
                        + response.code.getCode();
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                // 出错
                msg = "getGroupUploadPartSign: Get Group FShare File Sign Response. Server error. "
                        + response.code.getCode();
                LogUtil.E(getName(), msg);
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportFileShareResult(3, response.code, msg, file.report, loader, processor);
        return code;
    }

    /**
     * 上传一个分片.
     *
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE uploadPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) return TRANSACTION_CODE.PAUSED;
        if (isCancelled()) return TRANSACTION_CODE.CANCELLED;
        if (file.filePath == null || file.filePath.length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: init BOSUploadPartLoader error");
        }

        File upFile = new File(file.filePath);

        // The url is reloaded from FShareFileDao by fileId, so a missing stored record leaves url
        // null and the check below throws.
        FShareFile shareFile = FShareFileDao.getInstance().findByFileId(file.fileId);
        file.url = null == shareFile ? null : shareFile.url;

        // Every field the part request needs must be present, including the sign from signPart; a
        // part number or start of -1 counts as unset.
        if (!upFile.exists() || null == file.url || file.url.length() <= 0 || null == file.uploadId
                || file.uploadId.length() <= 0 || part.getNum() == -1 || part.getSize() <= 0 || part.getStart() == -1
                || null == part.getMd5() || part.getMd5().length() <= 0 || null == part.getSign()
                || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(
                    getName() + "startUploadFile: init BOSUploadPartLoader error");
        }

        // 保存上传动作开始时间
        markStartTime();

        // 执行上传文件
        UploadPartLoader loader =
                new UploadPartLoader(upFile, file.url, file.uploadId, part.getNum(), part.getSize(),
                        part.getStart(), part.getMd5(), part.getSign());

        LogUtil.I(getName(), "startUploadFile: " + loader.toString());
        final UploadPartProcessor processor = new UploadPartProcessor(loader);

        // Kept in bosLoaders only while this part is in flight; it is removed after the response
        // is handled, on success and also on a null response.
        bosLoaders.add(processor);

        /**
         * total part count
         */
        int frameCount = (int) (file.fileSize / 5242880L);
        // The part count uses the same rounding up as in initFShareFile.
        if (file.fileSize % 5242880L != 0) {
            frameCount += 1;
        }
        /**
         * progress share of a full part
         */
        int quota = 100;
        // Progress is measured in weights, where a full part weighs 100 and the last part weighs
        // its share of a full part. For 12000000 bytes there are 3 parts, and the last one's
        // 1514240 bytes give 1514240*100/5242880 = 28, so totalSize = 28 + 2*100 = 228. A one-part
        // file keeps both totalSize and the part weight at 100.
        int totalSize = quota;     // total size
        int lastPartSize = quota;  // last part size
        if (frameCount > 1) {
            long lastPart = file.fileSize % 5242880L;
            lastPartSize = (int) ((lastPart == 0 ? 5242880L : lastPart) * quota / 5242880L);
            totalSize = lastPartSize + quota * (frameCount - 1);
        }
        /**
         * this part size
         */
        int partSize = quota;
        // Only the part whose number equals the part count gets the last-part weight, so part
        // numbers are taken to run from 1 to frameCount.
        if (frameCount == part.getNum()) {
            partSize = lastPartSize;
        }

        int offset = 0;
        if (part.getNum() != 0) {
            offset = (part.getNum() - 1);
        }
        // Start of this part in thousandths of the whole; parts 0 and 1 both start at 0. In the
        // 228 example, part 2 starts at 1*100*1000/228 = 438, which is 43 percent, and part 3
        // starts at 877, which is 87 percent.
        offset = offset * quota * 1000 / totalSize;

        int progress = offset / 10;
        LogUtil.I(getName(), "startUploadPart. totalPartsSize:" + totalSize + " nowPartSize:" + partSize + " percent:" +
                progress + " milli:" + offset);
        // The listener starts from this part's start percent, so progress reported across parts
        // only rises.
        processor.setProgressListener(new UploadProgressListener(progress, offset, partSize, totalSize));
        final EtagResponse response = (EtagResponse) processor.execute();
        if (null == response) {
            String msg = "startUploadFile: init BOSUploadPartResponse error";
            // BOS results go through reportBosResultWithFlag instead of the file-share report, and
            // the processor is dropped from bosLoaders before throwing.
            reportBosResultWithFlag(true, BOS_RESP_CODE.ERROR, msg, file.report, loader, processor);
            bosLoaders.remove(processor);
            throw new FileTransactionNullPointerException(getName() + msg);
        }

        retryCount = response.responseCode.getCode();

        TRANSACTION_CODE code;
        String msg;
        switch (response.responseCode) {
            case SUCCESS:
                // A success without an ETag counts as a server error, because
                // completeMultipartUpload sends an ETag for each part.
                if (response.etag == null || response.etag.length() <= 0) {
                    msg = "startUploadFile: get response server error. " + response.responseCode;
                    LogUtil.I(getName(), msg);
                    code = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }

                // 保存etag
                part.setETag(response.etag);
                LogUtil.I(getName(), "startUploadFile: save etag: " + response.etag);
                msg = "startUploadFile: get response success. " + response.responseCode;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.SUCCESS;
                break;
            // Unlike the file-share steps, the BOS upload has no BDUSS branch; anything other than
            // SUCCESS or SEND_TIMEOUT becomes SERVER_ERROR.
            case SEND_TIMEOUT:
                msg = "startUploadFile: get response timeout. " + response.responseCode;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            default:
                msg = "startUploadFile: get response server error. " + response.responseCode;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportBosResultWithFlag(true, response.responseCode, msg, file.report, loader, processor);
        bosLoaders.remove(processor);
        return code;
    }

    /**
     * Commits the upload using the parts recorded in FilePartDao for this fileId and uploadId, not
     * the in-memory list, which is replaced by the stored one; each entry sends a part number and
     * its ETag.
     */
    private TRANSACTION_CODE completeMultipartUpload(FShareFile file) {
        if (isPaused()) return TRANSACTION_CODE.PAUSED;
        if (isCancelled()) return TRANSACTION_CODE.CANCELLED;

        List<FSharePartComplete> list = new ArrayList<>();

        // 从数据库中读取已上传的分片
        file.fileParts = FilePartDao.getInstance().findParts(file.fileId, file.uploadId);

        for (FShareFilePart part : file.fileParts) {
            FSharePartComplete item = new FSharePartComplete();
            item.etag = part.getETag();
            item.partNumber = part.getNum();
            list.add(item);
        }

        // No recorded parts, or a missing targetId, fileId or uploadId, throws instead of sending
        // an empty commit.
        if (list.isEmpty() || file.targetId <= 0 || null == file.fileId || file.fileId.length() <= 0
                || null == file.uploadId || file.uploadId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                    + "setGroupCompleteMultipartUpload: init GroupSetCompleteMultipartUploadLoader error");
        }

        // 保存上传动作开始时间
        markStartTime();

        // 执行上传
        GroupSetCompleteMultipartUploadLoader loader =
                new GroupSetCompleteMultipartUploadLoader(file.fileDBId, file.targetId, file.fileId, file.uploadId,
                        list);
        LogUtil.I(getName(), "setGroupCompleteMultipartUpload: " + loader.toString());
        final GroupSetCompleteMultipartUploadProcessor processor = new GroupSetCompleteMultipartUploadProcessor(loader);
        fileShareLoaders.add(processor);
        final GroupSetCompleteMultipartUploadResponse response =
                (GroupSetCompleteMultipartUploadResponse) processor.execute();

        if (loader.cancelled) {
            if (isPaused()) return TRANSACTION_CODE.PAUSED;
            if (isCancelled()) return TRANSACTION_CODE.CANCELLED;
        }

        // 处理结果，返回错误码
        if (null == response) {
            final String errorMsg = "get groupSetCompleteMultipartUploadResponse error";
            // Results of this step, failures included, are reported with request type 7.
            reportFileShareResult(7, FSHARE_RESP_CODE.ERROR, errorMsg, file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName()
                    + "setGroupCompleteMultipartUpload: init groupSetCompleteMultipartUploadResponse error");
        }

        TRANSACTION_CODE code;
        String msg;
        switch (response.code) {
            case OK:
                msg = "setGroupCompleteMultipartUpload: "
                        + " success. " + response.code;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.SUCCESS;
                break;
            case SEND_TIMEOUT:
                msg = "setGroupCompleteMultipartUpload: "
                        + " timeout. " + response.code;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.TIMEOUT;
                break;
            case BDUSS_ERROR:
                // Bduss过期
                msg = "setGroupCompleteMultipartUpload. BDUSS_EXPIRE. " + response.code.getCode();
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                msg = "setGroupCompleteMultipartUpload: "
                        + " server error. " + response.code;
                LogUtil.I(getName(), msg);
                code = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }
        reportFileShareResult(7, response.code, msg, file.report, loader, processor);
        return code;
    }

    /**
     * Turns the byte progress of the current part into an overall whole percent using the weights
     * from uploadPart. partOffset is where the part starts in thousandths; partSize and totalSize
     * are its weight and the total weight.
     */
    private class UploadProgressListener implements ProgressListener {
        final private int partOffset;
        final private int partSize;
        final private int totalSize;
        private int percent = 0;

        UploadProgressListener(int percent, int offset, int size, int totalSize) {
            this.percent = percent;
            this.partOffset = offset;
            this.partSize = size;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long uploadedBytes, long totalBytes) {
            // Callbacks that report more bytes done than the total are ignored. For part 2 of the
            // 228 example, half its bytes gives 1000*0.5*100/228 = 219 thousandths, plus 438,
            // which is 65 percent; all its bytes give 87, the start of part 3.
            if (totalBytes < uploadedBytes) return;
            // 千分比：之前分片的偏移 + 当前分片已上传部分
            int percent = ((int) (1000L * uploadedBytes * partSize / totalBytes / totalSize) + partOffset) / 10;

            // Progress only moves forward. Listeners are told only when the whole percent rises
            // above the last value sent, and that value starts at this part's starting percent.
            if (percent > this.percent) {
                this.percent = percent;
                // Also stores the value in the transaction's progress field before telling each
                // non-null listener.
                progress = percent;
                LogUtil.I(getName(), "Upload Progress: " + percent);

                final List<FShareTransactionListener> listenerList = getListeners();
                if (listenerList != null) {
                    for (FShareTransactionListener listener : listenerList) {
                        if (listener != null) {
                            listener.onProgress(percent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Aborts every registered file-share and BOS processor, but only when the transaction is
     * already flagged paused or cancelled. With neither flag set it does nothing, so the flag must
     * be set before this call for it to take effect.
     */
    @Override
    public void cancel() {
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor : fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor processor : bosLoaders) {
                    processor.cancel();
                }
            }
        }

        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor processor : fileShareLoaders) {
                    processor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor processor : bosLoaders) {
                    processor.cancel();
                }
            }
        }
    }
}
