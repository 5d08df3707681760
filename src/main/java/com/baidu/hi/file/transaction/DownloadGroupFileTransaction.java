/*
 * Downloads a group-shared file to local storage in 256 KiB parts and reports progress and outcome
 * to the registered listeners and the file-share report. doWork drives a fixed sequence: it
 * prepares the local path and the database record, builds or resumes the part list, splits the
 * parts into groups sized by network type, fetches one download sign per group, downloads that
 * group's parts, and finally checks the size on disk. Each step checks pause and cancel on entry
 * and returns a TRANSACTION_CODE; the first non-success code ends the run. FShareFile fields such
 * as filePath, fileParts, thumbnailParts and url are written by earlier steps and read by later
 * ones, so the steps must run in this order.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.processor.DownloadPartProcessor;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.response.TopicGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.loader.GroupGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.processor.GroupGetDownloadSignProcessor;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles one download. When constructed with a non-null FShareFile, that object is
 * used and mutated in place; otherwise the descriptive fields below are used to build a new one.
 */
public class DownloadGroupFileTransaction extends AbstractFileTransaction {
    private long targetId;
    private int targetType;
    private String fileId;
    private long groupId;
    private String fileKey;
    private String fileName;
    private String fileType;
    private long fileSize;

    /**
     * When true, the bytes already on disk are kept, and only the parts after them are fetched,
     * through file.thumbnailParts.
     */
    private boolean resumeDownload = false;
    private FShareFile shareFile = null;


    public DownloadGroupFileTransaction(FShareFile shareFile, boolean resumeDownload) {
        super();
        this.shareFile = shareFile;
        this.resumeDownload = resumeDownload;
    }


    /**
     * The body is empty; the run stops early only where isPaused() or isCancelled() is checked at
     * the start of each step.
     */
    @Override
    public void cancel() {

    }

    @Override
    public TRANSACTION_CODE doWork() {
        // A missing shareFile is rebuilt from the instance fields, with groupId and fileKey passed
        // in as the uploader uid and baidu id.
        FShareFile file = shareFile;
        if (file == null) {
            file = createDownloadFile(fileName, fileType, fileId, fileSize, targetId, targetType, groupId, fileKey);
        }
        fillFileShareReport(true, file);
        if (resumeDownload) {
            // Marks the report as a resumed transfer before any network work, so every later
            // report for this run carries that type.
            file.report.setUploadType(5);
        }
        TRANSACTION_CODE preRet = prepareLocalFile(file);
        if (preRet != TRANSACTION_CODE.SUCCESS) {
            return preRet;
        }
        preRet = prepareParts(file);
        if (preRet != TRANSACTION_CODE.SUCCESS) {//can not initialize parts list
            return preRet;
        }
        // Only the first group's sign request is flagged as the first (0); each later group asks
        // with 1.
        boolean onlyFirst = true;
        for (List<FShareFilePart> partList : splitPartLists(file)) {
            TRANSACTION_CODE code = fetchDownloadSign(file, partList, onlyFirst);
            if (code != TRANSACTION_CODE.SUCCESS) {
                return code;
            } else {
                onlyFirst = false;
            }

            // All parts of a group share the sign fetched just above, so a group is fully
            // downloaded before the next sign is requested.
            for (FShareFilePart part : partList) {
                code = downloadPart(file, part);
                if (code != TRANSACTION_CODE.SUCCESS) {
                    return code;
                }
            }
        }
        // A run whose parts all succeed can still fail here if the file on disk does not end up
        // exactly fileSize bytes long.
        TRANSACTION_CODE code = validateFile(file);
        return TRANSACTION_CODE.SUCCESS == code ? TRANSACTION_CODE.SUCCESS : code;
    }

    @Override
    public String getName() {
        return "DownloadGroupFileTransaction";
    }

    private FShareFile createDownloadFile(final String name, final String extension, String fileId, long fileSize, long tid, int type, long uid, String bid) {

        FShareFile file = new FShareFile();
        file.targetId = tid;
        file.targetType = type;
        file.fileId = fileId;
        file.uploaderUid = uid;
        file.uploadBaiduId = bid;
        // The extension is appended directly to the name, so it is expected to carry its own dot,
        // e.g. "report" + ".pdf".
        file.fileName = name + extension;
        file.filePath = downloadPathFor(file.fileName);
        // The file type is detected from the extension string alone, not from the file contents.
        file.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(extension));
        file.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        file.fileKey = null;
        file.downloadUrl = null;
        file.fileSize = fileSize;
        file.status = FILE_STATUS.PENDING;

        LogUtil.I(getName(), "prepareDownloadFShareFile: " + file.toString());

        return file;
    }

    /**
     * File.getName keeps only the last path element, so a name like "dir/a.txt" yields
     * FILE_DOWNLOAD_PATH + "a.txt". A null name concatenates as the text "null".
     */
    private static String downloadPathFor(String name) {
        String baseName = name == null ? null : new File(name).getName();
        return Constant.FILE_DOWNLOAD_PATH + baseName;
    }

    private TRANSACTION_CODE prepareLocalFile(FShareFile file) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // The path is recomputed from fileName even when shareFile already had one, so every
        // download lands in the download directory.
        file.filePath = downloadPathFor(file.fileName);
        File localFile = new File(file.filePath);
        if (localFile.exists()) {
            // On resume, a local file whose length already equals fileSize ends the run with
            // ALREADY_EXIST and downloads nothing. A shorter or longer file is left for
            // prepareParts to handle.
            if (resumeDownload) {
                long fileLocalSize = localFile.length();
                if (fileLocalSize == file.fileSize) {//local file is same as new one , then notify db or ui ,
                    return TRANSACTION_CODE.ALREADY_EXIST;
                }
            } else {
                // For a fresh download, an existing file is not overwritten. renameToUnique
                // changes file.filePath, and listeners receive the new path with RENAMED.
                boolean result = FileUtil.renameToUnique(file);
                if (!resumeDownload && result) {
                    if (null != getListeners()) {
                        for (FShareTransactionListener listener : getListeners()) {
                            if (null != listener) {
                                listener.onResult(TRANSACTION_CODE.RENAMED, file.filePath);
                            }
                        }
                    }
                }
            }
        } else {//no local file exist
            // With no local file yet, the stored record for this fid is pointed at the current
            // path.
            FileListDao.getInstance().updatePath(file.fileId, file.filePath);
        }
        // A record is built when there is no fid or no stored row for it; otherwise the existing
        // row is only re-bound to this transaction through hashCode().
        if (TextUtils.isEmpty(file.fileId) || (null == FileListDao.getInstance().findByFid(file.fileId))) {
            LogUtil.E("DownloadGroupFileTransaction", "---renameFShareFile--addDB");
            FileTransferRecord fb = new FileTransferRecord();
            fb.setGid(file.targetId);
            fb.setFromImid(file.uploaderUid);
            fb.setToImid(file.targetId);
            fb.setFid(file.fileId);
            // Status 1 and op type 2 are repeated in the FileAddTransferingEvent below, so the
            // event and the record describe the transfer the same way.
            fb.setStatus(1);
            fb.setOpType(2);
            fb.setPath(file.filePath);
            fb.setName(file.fileName);
            fb.setMsgId(file.msgId);
            fb.setTargetType(file.targetType);
            fb.setTime(System.currentTimeMillis());
            fb.setSize(file.fileSize);
            fb.setUploadUserName(file.uploadBaiduId);
            // hashCode() of this transaction is the id that links the stored record to this
            // running instance.
            fb.setTransactionId(hashCode());
            FileListDao.getInstance().removeFile(fb);
            HiApplication.getInstance().postBusEvent(new FileAddTransferingEvent(file.fileId, file.uploadBaiduId,
                    file.fileSize, 1, System.currentTimeMillis(), 2, fb));
        } else {
            LogUtil.E("DownloadGroupFileTransaction", "---renameFShareFile--db aleady");
            FileListDao.getInstance().updateTransactionId(file.fileId, this.hashCode());
        }
        return TRANSACTION_CODE.SUCCESS;
    }


    private TRANSACTION_CODE prepareParts(FShareFile file) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // An existing part list is reused. On resume, parts are skipped by whole 256 KiB units
        // already on disk, e.g. 600000 bytes gives index 2 and fetching restarts at part 2.
        if (file.fileParts != null && !file.fileParts.isEmpty()) {
            if (resumeDownload) {
                // resume from the part following the bytes already on disk
                int fromindex = 0;
                File smallFile = new File(file.filePath);
                if (smallFile.exists()) {
                    long fileSize = smallFile.length();
                    if (fileSize > 0) {
                        // Integer division drops any partial trailing part, so that part is
                        // fetched again in full rather than appended to.
                        fromindex = (int) (fileSize / 262144L);
                    }
                }
                file.thumbnailParts = file.fileParts.subList(fromindex, file.fileParts.size());
            }
            LogUtil.I(getName(), "prepareFShareFileParts: Already has part list.");
            return TRANSACTION_CODE.SUCCESS;
        }
        // The part size 262144 bytes (256 KiB) must match the divisor used for the resume index in
        // this method.
        List<FShareFilePart> partList = BosFileUtil.createFileParts(file.fileSize, 262144);
        if (partList == null || partList.isEmpty()) {
            LogUtil.I(getName(), "prepareDownloadFShareFile: Can not get part list.");
            return TRANSACTION_CODE.PREPARE_PARTS_ERROR;
        } else {
            file.fileParts = partList;
            LogUtil.I(getName(), "prepareFShareFileParts: Init part list success.");
            if (resumeDownload) {
                int fromindex = 0;
                File smallFile = new File(file.filePath);
                if (smallFile.exists()) {
                    long fileSize = smallFile.length();
                    // A local file that is empty or not smaller than fileSize cannot be resumed
                    // from. It is deleted and fromindex stays 0, so every part is fetched again.
                    if (fileSize > 0 && fileSize < file.fileSize) {
                        fromindex = (int) (fileSize / 262144L);
                    } else {
                        boolean success = smallFile.delete();
                        if (!success) {
                            LogUtil.e("DownloadGroupFileTransaction", "delete file failed:" + smallFile.getName());
                        }
                    }
                }
                // thumbnailParts is a subList view of fileParts, the remaining parts for a resumed
                // run; splitPartLists reads it whenever resumeDownload is set.
                file.thumbnailParts = file.fileParts.subList(fromindex, file.fileParts.size());
            }
            return TRANSACTION_CODE.SUCCESS;
        }
    }


    private List<List<FShareFilePart>> splitPartLists(FShareFile file) {
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: Can not get context");
        }
        if (file == null || file.fileParts == null || file.fileParts.isEmpty()) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: can not get Part List");
        }

        List<List<FShareFilePart>> partLists = new ArrayList<>();
        // The group size is the number of parts covered by one sign request: 1 on 2G, 5 on 4G, 10
        // on Wi-Fi, and 2 for any other network type.
        int groupSize = 2;

        BOSNetworkTypeUtil.NETWORK_TYPE netType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (netType) {
            case TYPE_2G:
                groupSize = 1;
                break;
            case TYPE_4G:
                groupSize = 5;
                break;
            case TYPE_WIFI:
                groupSize = 10;
                break;
            default:
                break;
        }
        if (resumeDownload) {
            int wholePartSize = file.thumbnailParts.size();
            // The group count is rounded up so the tail gets its own smaller group, e.g. 23 parts
            // on Wi-Fi give groups of 10, 10 and 3.
            int groupCount = wholePartSize / groupSize;
            if (wholePartSize % groupSize != 0) {
                groupCount++;
            }
            for (int i = 0; i < groupCount; i++) {
                int fromIndex = i * groupSize;
                // The last group takes only what is left, so fromIndex + subSize never passes the
                // list end.
                int subSize = groupSize < (wholePartSize - fromIndex) ? groupSize : (wholePartSize - fromIndex);
                // The groups are subList views over thumbnailParts, so the signs set on them later
                // land on the same part objects that downloadPart reads.
                List<FShareFilePart> subList = file.thumbnailParts.subList(fromIndex, fromIndex + subSize);
                partLists.add(subList);
                LogUtil.I(getName(), "prepareSubFilePartLists: resumePartList Sublist " + subList.toString());
            }
        } else {
            int wholePartSize = file.fileParts.size();
            int groupCount = wholePartSize / groupSize;
            if (wholePartSize % groupSize != 0) {
                groupCount++;
            }
            for (int i = 0; i < groupCount; i++) {
                int fromIndex = i * groupSize;
                int subSize = groupSize < wholePartSize - fromIndex ? groupSize : (wholePartSize - fromIndex);
                List<FShareFilePart> subList = file.fileParts.subList(fromIndex, fromIndex + subSize);
                partLists.add(subList);
                LogUtil.I(getName(), "prepareSubFilePartLists: partList Sublist " + subList.toString());
            }
        }
        return partLists;
    }

    private TRANSACTION_CODE fetchDownloadSign(FShareFile file, List<FShareFilePart> partList, boolean firstSign) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // A file with no database id (-1), no target or an empty fid cannot be signed, and throws
        // instead of returning a code.
        if (file == null || file.fileDBId == -1 || file.targetId <= 0 || file.fileId == null || file.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "getGroupDownloadSign: init GroupGetDownloadSignLoader error");
        }
        // Marks the start time before the request; the report sent after it uses this loader and
        // processor.
        markStartTime();
        GroupGetDownloadSignLoader loader = new GroupGetDownloadSignLoader(file.fileDBId, file.targetId, file.fileId,
                firstSign ? 0 : 1, EndpointConfig.getHost());
        LogUtil.I(getName(), "getGroupDownloadSign: " + loader.toString());
        GroupGetDownloadSignProcessor processor = new GroupGetDownloadSignProcessor(loader);
        TopicGetDownloadSignResponse res = (TopicGetDownloadSignResponse) processor.execute();
        // A null response is reported as an error and then thrown, so doWork gets no code for it.
        if (res == null) {
            reportFileShareResult(3, FSHARE_RESP_CODE.ERROR, "getGroupDownloadSign response error", file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + "getGroupDownloadSign: init GroupGetDownloadSignProcessor error");
        }
        workerCount = res.code.getCode();
        String log;
        TRANSACTION_CODE ret;
        switch (res.code) {
            case OK:
                log = "getGroupDownloadSign: get response success. " + res.code;
                LogUtil.I(getName(), log);
                // An OK response without both a sign and a url is still treated as a server error.
                if (res.sign == null || res.sign.length() <= 0 || res.url == null || res.url.length() <= 0) {
                    ret = TRANSACTION_CODE.SERVER_ERROR;
                } else {
                    // The url returned by the server is relative and is joined to the configured
                    // endpoint. Every part in the group gets the same sign.
                    file.url = EndpointConfig.getEndpoint() + res.url;
                    for (FShareFilePart part : partList) {
                        part.setSign(res.sign);
                    }
                    ret = TRANSACTION_CODE.SUCCESS;
                }
                break;
            case FILE_NOEXIST:
                log = "getGroupDownloadSign: get response file not existed on server. " + res.code;
                LogUtil.E(getName(), log);
                ret = TRANSACTION_CODE.NOT_EXISTED;
                break;
            case SEND_TIMEOUT:
                log = "getGroupDownloadSign: get response timeout. " + res.code;
                LogUtil.E(getName(), log);
                ret = TRANSACTION_CODE.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                log = "getGroupDownloadSign: get response network error. " + res.code;
                LogUtil.E(getName(), log);
                ret = TRANSACTION_CODE.NETWORK_ERROR;
                break;
            case BDUSS_ERROR:
                log = "getGroupDownloadSign: get response BDUSS_EXPIRE. " + res.code;
                LogUtil.E(getName(), log);
                ret = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                log = "getGroupDownloadSign: get response server error. " + res.code;
                LogUtil.E(getName(), log);
                ret = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        // Each outcome, success included, is reported with type 3 and the raw server code.
        reportFileShareResult(3, res.code, log, file.report, loader, processor);
        return ret;
    }


    /**
     * Turns the byte progress of one part into an overall percentage of the file. Work is counted
     * in thousandths (milli): baseMilli covers the finished parts, and this part adds up to
     * partSize/totalSize of the thousand.
     */
    private class DownloadProgressListener implements ProgressListener {
        private int percent = 0;
        private final int baseMilli;
        private final int partSize;
        private final int totalSize;

        DownloadProgressListener(int posNum, int baseMilli, int partSize, int totalSize) {
            this.baseMilli = baseMilli;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long down, long total) {
            // Callbacks where down exceeds total are ignored.
            if (total >= down) {
                // For example, with partSize 100 and totalSize 250, a part halfway done adds
                // 1000*0.5*100/250 = 200 to baseMilli.
                int milli = (int) (1000 * down * partSize / total / totalSize);
                milli += baseMilli;
                int tempPercent = milli / 10;
                // Listeners are notified only when the whole-number percent goes up, so repeated
                // or falling values are never sent.
                if (tempPercent > percent) {
                    percent = tempPercent;
                    LogUtil.I(getName(), "Download Progress: " + percent);
                    if (null != getListeners()) {
                        for (FShareTransactionListener listener : getListeners()) {
                            if (null != listener) {
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }

    }


    private TRANSACTION_CODE downloadPart(FShareFile file, FShareFilePart part) {
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // Missing path, url or sign, or a part with no start or size, throws rather than returning
        // a code.
        if (file.filePath == null || file.filePath.length() <= 0 || file.url == null || file.url.length() <= 0
                || part.getStart() == -1 || part.getSize() <= 0 || part.getSign() == null || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error:" +
                    "filePath:" + file.filePath + " url:" + file.url + "   start:" + part.getStart() + "  size:" + part.getSize() + "   sign:" + part.getSign());
        }
        markStartTime();
        DownloadLoader loader = new DownloadLoader(file.filePath, file.url, part.getStart(), part.getSize(), part.getSign());
        // Each part weighs 100 units except the last, whose weight is scaled by its size against
        // the first part. With parts of 262144, 262144 and 131072 bytes, the last weighs 50 and
        // the total is 250.
        int totalSize = 100;
        int totalPartsSize = totalSize;
        int nowPartSize = totalSize;
        int fSize = file.fileParts.size();
        if (fSize > 1) {
            long firstPartSize = file.fileParts.get(0).getSize();
            long lastPartSize = file.fileParts.get(fSize - 1).getSize();
            nowPartSize = (int) (lastPartSize * 100 / firstPartSize);
            totalPartsSize = (fSize - 1) * totalSize + nowPartSize;
        }
        // getNum() is read as a 1-based position: only the part whose number equals the part count
        // gets the reduced weight.
        if (fSize != part.getNum()) {
            nowPartSize = totalSize;
        }

        // Earlier parts are all counted at full weight. For part 3 of the example, baseMilli =
        // 2*1000*100/250 = 800, which starts progress at 80 percent.
        int finishPartSize = part.getNum() == 0 ? 0 : part.getNum() - 1;
        int baseMilli = finishPartSize * 1000 * totalSize / totalPartsSize;
        int percent = baseMilli / 10;
        LogUtil.I(getName(), "startDownloadPart. totalPartsSize:" + totalPartsSize + " nowPartSize:" + nowPartSize + " percent:" + percent + " milli:" + baseMilli);
        DownloadPartProcessor processor = new DownloadPartProcessor(loader);
        processor.setProgressListener(new DownloadProgressListener(percent, baseMilli, nowPartSize, totalPartsSize));
        DataResponse response = (DataResponse) processor.execute();
        if (response == null) {
            reportBosResult(BOS_RESP_CODE.ERROR, "startDownloadPart: init BOSDownloadResponse error", file.report, loader, processor);
            throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
        }
        retryCount = response.responseCode.getCode();
        String log;
        TRANSACTION_CODE ret;
        // SUCCESS and PART_SUCCESS both count as success; every other code ends the run through
        // doWork.
        switch (response.responseCode) {
            case SUCCESS:
                log = "startDownloadPart: get response success. " + response.responseCode;
                ret = TRANSACTION_CODE.SUCCESS;
                LogUtil.I(getName(), log);
                break;
            case SEND_TIMEOUT:
                log = "startDownloadPart: get response timeout. " + response.responseCode;
                ret = TRANSACTION_CODE.TIMEOUT;
                LogUtil.E(getName(), log);
                break;
            case GET_NETWORK_ERROR:
                log = "startDownloadPart: get response network error. " + response.responseCode;
                ret = TRANSACTION_CODE.NETWORK_ERROR;
                LogUtil.E(getName(), log);
                break;
            case PART_SUCCESS:
                log = "startDownloadPart: get response success. " + response.responseCode;
                ret = TRANSACTION_CODE.SUCCESS;
                LogUtil.I(getName(), log);
                break;
            default:
                log = "startDownloadPart: get response server error. " + response.responseCode;
                ret = TRANSACTION_CODE.SERVER_ERROR;
                LogUtil.E(getName(), log);
                break;
        }
        // The result is reported to the BOS report for every response code, not only for failures.
        reportBosResult(response.responseCode, log, file.report, loader, processor);
        return ret;
    }


    

    private TRANSACTION_CODE validateFile(FShareFile file) {
        // A file size of zero or less throws here, so empty files never reach the length
        // comparison.
        if (file == null || file.filePath == null || file.filePath.length() == 0 || file.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }
        File smallFile = new File(file.filePath);
        if (smallFile.exists()) {
            long fileSize = smallFile.length();
            LogUtil.E("DownloadGroupFileTransaction", "--validateFile--" + fileSize + "|" + file.fileSize);
            // The check is length only: an equal-sized file is SUCCESS, and a missing or
            // differently sized file is LOCAL_GET_FILE_ERROR.
            if (fileSize == file.fileSize) {
                return TRANSACTION_CODE.SUCCESS;
            }
        }
        return TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
    }


}
