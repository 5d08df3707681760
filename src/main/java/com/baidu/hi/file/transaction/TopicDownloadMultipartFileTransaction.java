/*
 * Downloads a shared group file in fixed-size parts into the download directory and reports
 * progress and results to listeners. doWork drives a strict sequence: build or reuse the
 * FShareFile, check the local file and its database record, cut the file into parts, then for each
 * group of parts fetch one signature and download the group's parts one by one, and finally
 * compare the local length with the expected size. Every step returns a TRANSACTION_CODE, and the
 * first one other than SUCCESS ends the run with that code. The shared FShareFile carries state
 * between steps: filePath, url, the part lists and each part's sign.
 */
package com.baidu.hi.file.transaction;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.BOS_RESP_CODE;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.processor.DownloadPartProcessor;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.response.GroupGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.loader.TopicGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.processor.TopicGetDownloadSignProcessor;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件分享-下载群文件-分片下载的事务类
 */
public class TopicDownloadMultipartFileTransaction extends AbstractFileTransaction {
    /**
     * When true, the run continues an earlier download: existing local bytes are kept and only the
     * remaining parts are fetched, and a complete local file ends the run early.
     */
    private boolean resume = false;

    /**
     * Set only by the constructor. When null, doWork builds one from the fields below.
     */
    private FShareFile shareFile;

    /* 未传入 FShareFile 时用于构建 FShareFile 的参数 */
    private long targetId;
    private int targetType;
    private String fileId;
    private long senderId;
    private String fileType;
    private String senderName;
    private String fileName;
    private long fileSize;


    /**
     * Takes the file to download and whether to continue from bytes already on disk. The fallback
     * fields are left at their defaults.
     */
    public TopicDownloadMultipartFileTransaction(FShareFile shareFile, boolean resumeFlag) {
        this.shareFile = shareFile;
        this.resume = resumeFlag;
    }

    /**
     * Steps must run in this order. The part lists must exist before grouping, and each group's
     * sign must be set before its parts are downloaded.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        /* 未传入 FShareFile 时, 由各参数构建 */
        FShareFile shareFile = this.shareFile;
        // The local variable shadows the field, so a built FShareFile is used for this run only
        // and is never stored back into this.shareFile.
        if (shareFile == null) {
            shareFile = buildShareFile(fileName, fileType, fileId, fileSize,
                    targetId, targetType, senderId, senderName);
        }

        fillFileShareReport(true, shareFile);

        /* 如果是续传就设为对应的状态 */
        if (resume) {
            // Marks the report of this run as a resumed transfer. The value 5 is passed through as
            // is.
            shareFile.report.setUploadType(5);
        }

        TRANSACTION_CODE ret = checkLocalFileAndRecord(shareFile);
        if (ret != TRANSACTION_CODE.SUCCESS) {
            return ret;
        }

        /* prepare parts: 根据文件大小准备好分片 */
        ret = preparePartList(shareFile);
        if (ret != TRANSACTION_CODE.SUCCESS) {
            return ret;
        }

        /* 分组获取签名并下载 */
        boolean firstInSubParts = true;
        // Throws FileTransactionNullPointerException instead of returning a code when the context
        // or the part list is missing.
        List<List<FShareFilePart>> subPartLists = buildSubPartLists(shareFile);
        for (List<FShareFilePart> subPartList : subPartLists) {
            /* 获取下载签名: 这步骤依赖先前填好的 fileParts 规则, 来获得一个同时可以用来下载整组分片的签名 */
            ret = fetchDownloadSign(shareFile, subPartList, firstInSubParts);
            if (ret != TRANSACTION_CODE.SUCCESS) {
                return ret;
            }
            // Only the first group is fetched with the first-group flag, which fetchDownloadSign
            // turns into 0; every later group sends 1.
            firstInSubParts = false;

            /* 逐块下载 */
            for (FShareFilePart pt : subPartList) {
                // Parts inside a group run one after another. A failure in any part stops the
                // whole transaction without touching the later groups.
                ret = downloadPart(shareFile, pt);
                if (ret != TRANSACTION_CODE.SUCCESS) {
                    return ret;
                }
            }
        }

        /* 下载完成后检查下文件 */
        ret = verifyFile(shareFile);
        // A run where every part succeeded can still fail here if the file on disk does not have
        // exactly fileSize bytes.
        if (ret != TRANSACTION_CODE.SUCCESS) {
            return ret;
        }

        return TRANSACTION_CODE.SUCCESS;
    }

    @Override
    public String getName() {
        return "TopicDownloadMultipartFileTransaction";
    }

    /**
     * Fills only the fields later steps read. The key and download URL start as null, and the
     * status starts as PENDING.
     */
    private FShareFile buildShareFile(String fileName, String fileType, String fid, long fileSize,
                                      long groupId, int targetType, long senderUid, String senderBaiduId) {
        FShareFile shareFile = new FShareFile();
        shareFile.targetId = groupId;
        shareFile.targetType = targetType;
        shareFile.fileId = fid;
        shareFile.uploaderUid = senderUid;
        shareFile.uploadBaiduId = senderBaiduId;
        // The type string is appended directly with no separator added. The extension of that same
        // string decides fileType on the next lines.
        shareFile.fileName = fileName + fileType;
        shareFile.filePath = Constant.FILE_DOWNLOAD_DIR + shareFile.fileName;
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileType));
        shareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        shareFile.fileKey = null;
        shareFile.downloadUrl = null;
        shareFile.fileSize = fileSize;
        shareFile.status = FILE_STATUS.PENDING;

        LogUtil.I(getName(), "prepareDownloadFShareFile: " + shareFile.toString());
        return shareFile;
    }

    /**
     * checkLocalFileAndRecord: 检查本地文件并根据情况移动文件路径
     *
     * @param shareFile FShareFile
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE checkLocalFileAndRecord(FShareFile shareFile) {
        /* 检测点: 暂停 */
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }

        /* 检测点: 取消 */
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // The path is rebuilt from the download directory and the current fileName on every run,
        // replacing any earlier filePath.
        shareFile.filePath = Constant.FILE_DOWNLOAD_DIR + shareFile.fileName;
        // A name that resolves outside the download directory, for example one containing "../",
        // is refused before any file is created or renamed.
        if (!isInsideDownloadDir(shareFile.filePath)) {
            LogUtil.E(getName(), "checkLocalFileAndRecord: invalid file name");
            return TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
        }
        File localFile = new File(shareFile.filePath);

        // An existing file is either treated as the partial data of a resumed download or, on a
        // new download, avoided by choosing a unique name.
        if (localFile.exists()) {
            /* 续传时本地文件已完整则直接返回, 非续传时重名则改名并通知 */
            if (resume) {
                // A resumed file whose length already equals fileSize needs no network work. A
                // shorter file falls through and is continued.
                if (localFile.length() == (shareFile.fileSize)) {
                    return TRANSACTION_CODE.ALREADY_EXIST;
                }
            } else {
                boolean renamed;
                // Listeners get RENAMED with shareFile.filePath only when renameToUnique reports
                // that a rename happened.
                renamed = FileUtil.renameToUnique(shareFile);

                if (renamed && getListeners() != null) {
                    for (FShareTransactionListener listener : getListeners()) {
                        if (listener != null) {
                            listener.onResult(TRANSACTION_CODE.RENAMED, shareFile.filePath);
                        }
                    }
                }
            }
        } else {
            // When no file exists yet, the stored path for this file id is set to the newly built
            // path.
            FileListDao.getInstance().updatePath(shareFile.fileId, shareFile.filePath);
        }

        // An existing record for the file id is kept, and its transaction id is pointed at this
        // transaction's hashCode(). A null or empty file id always goes to the else branch.
        if (!TextUtils.isEmpty(shareFile.fileId) &&
                FileListDao.getInstance().findByFid(shareFile.fileId) != null) {
            LogUtil.E("TopicDownloadMultipartFileTransaction","---renameFShareFile--DB Already");
            FileListDao.getInstance().updateTransactionId(shareFile.fileId, hashCode());
        } else {
            //数据库中没有记录时, 新增记录
            LogUtil.E("TopicDownloadMultipartFileTransaction","---renameFShareFile--add DB");
            // The group id fills both gid and the receiving id. Status 1 and op type 2 are passed
            // as given, and time is the current wall clock.
            FileTransferRecord record = new FileTransferRecord();
            record.setGid(shareFile.targetId);
            record.setFromImid(shareFile.uploaderUid);
            record.setToImid(shareFile.targetId);
            record.setFid(shareFile.fileId);
            record.setStatus(1);
            record.setOpType(2);
            record.setPath(shareFile.filePath);
            record.setName(shareFile.fileName);
            record.setMsgId(shareFile.msgId);
            record.setTargetType(shareFile.targetType);
            record.setTime(System.currentTimeMillis());
            record.setSize(shareFile.fileSize);
            record.setUploadUserName(shareFile.uploadBaiduId);
            record.setTransactionId(hashCode());
            FileListDao.getInstance().removeFile(record);

            // Posts the record on the application bus together with the file id, uploader id, size
            // and the same 1 and 2 codes.
            HiApplication.getInstance().postBusEvent(new FileAddTransferingEvent(shareFile.fileId, shareFile.uploadBaiduId, shareFile.fileSize, 1, System.currentTimeMillis(), 2, record));
        }

        return TRANSACTION_CODE.SUCCESS;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * check.
     */
    private static boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(Constant.FILE_DOWNLOAD_DIR).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling folder from matching. With base "/sd/dl", the
            // path "/sd/dl2/a" fails because it does not start with "/sd/dl/".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory, so
            // checkLocalFileAndRecord returns LOCAL_GET_FILE_ERROR.
            return false;
        }
    }

    /**
     * preparePartList: 获取分片列表
     *
     * @param shareFile FShareFile
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE preparePartList(FShareFile shareFile) {
        /* 检测点: 暂停 */
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }

        /* 检测点: 取消 */
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        // A part list supplied with the FShareFile is reused as is. For a resume, only the
        // remaining-parts view is recomputed from the current local length.
        if (shareFile.fileParts != null && !shareFile.fileParts.isEmpty()) {
            if (resume) {
                int startIndex = 0;
                File localFile = new File(shareFile.filePath);
                if (localFile.exists()) {
                    // Parts are 262144 bytes. A local file of 600000 bytes gives 600000 / 262144 =
                    // 2, so the download restarts at index 2 and rewrites bytes from 524288 on.
                    startIndex = (int) (localFile.length() / 262144L);
                }

                /* 取分片 */
                shareFile.thumbnailParts = shareFile.fileParts.subList(startIndex, shareFile.fileParts.size());
            }

            LogUtil.I(getName(), "prepareFShareFileParts: Already has part list.");
            return TRANSACTION_CODE.SUCCESS;
        }

        /* 切分文件为对应的分片:  */
        List<FShareFilePart> partList = BosFileUtil.createFileParts(shareFile.fileSize, 262144);

        // A null or empty list, for example from a size that yields no parts, ends the run with
        // PREPARE_PARTS_ERROR.
        if (partList != null && !partList.isEmpty()) {
            shareFile.fileParts = partList;
            LogUtil.I(getName(), "prepareFShareFileParts: Init part list success.");
        } else {
            LogUtil.I(getName(), "prepareDownloadFShareFile: Can not get part list.");
            return TRANSACTION_CODE.PREPARE_PARTS_ERROR;
        }

        /* 如果是续传, 就得检查是否已经下载了一部分. */
        if (resume) {
            /* part Index 开始的位置, 即本地已下载的文件的最后一个完整分片 */
            int startLastPartIndex = 0;
            // Unlike the reuse branch above, this branch checks the local length against fileSize.
            File localFile = new File(shareFile.filePath);
            if (localFile.exists()) {
                // A file that is empty, or at least fileSize bytes, is deleted and the download
                // starts from part 0. A failed delete is only logged, and the index stays 0.
                long currentSizeBytes = localFile.length();
                /* 文件长度 */
                if (currentSizeBytes > 0 && currentSizeBytes < shareFile.fileSize) {
                    startLastPartIndex = (int) (currentSizeBytes / 262144L);
                } else if(!localFile.delete()) {
                    LogUtil.e("", "delete file failed:" + localFile.getName());
                }
            }

            /* 取分片 */
            shareFile.thumbnailParts = shareFile.fileParts.subList(startLastPartIndex, shareFile.fileParts.size());
        }

        return TRANSACTION_CODE.SUCCESS;
    }

    /**
     * 根据不同网络类型, 定制最大组分片数.
     *
     * @param shareFile FShareFile
     * @return List<List < FShareFilePart>>
     */
    private List<List<FShareFilePart>> buildSubPartLists(FShareFile shareFile) {
        // A missing context or part list is an exception, not a TRANSACTION_CODE, so doWork's
        // callers see a throw.
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: Can not get context");
        }

        if (shareFile == null || shareFile.fileParts == null || shareFile.fileParts.isEmpty()) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: can not get Part List");
        }

        List<List<FShareFilePart>> subList = new ArrayList<>();
        // Group size is the number of parts sharing one signature: 10 on Wi-Fi, 5 on 4G, 1 on 2G,
        // and 2 on any other network type.
        int maxPartSize = 2;

        BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (networkType) {
            case TYPE_WIFI:
                maxPartSize = 10;
                break;
            case TYPE_4G:
                maxPartSize = 5;
                break;
            case TYPE_2G:
                maxPartSize = 1;
                break;
            default:
                break;
        }

        // A resumed run groups only the remaining parts in thumbnailParts. A fresh run groups all
        // of fileParts.
        if (resume) {
            int partSize = shareFile.thumbnailParts.size();
            // This is ceiling division. For 23 parts on Wi-Fi it gives 23 / 10 = 2, plus 1 for the
            // remainder, which makes 3 groups.
            int subNum = partSize / maxPartSize;
            if ((partSize % maxPartSize) != 0) {
                subNum++;
            }

            for (int i = 0; i < subNum; i++) {
                int basePosition = i * maxPartSize;
                int subPartSize = maxPartSize;
                // The last group shrinks to what is left. For 23 parts the groups are 10, 10 and
                // 23 - 20 = 3, so subList never goes past the end.
                if (maxPartSize >= partSize - basePosition) {
                    subPartSize = partSize - basePosition;
                }

                // Each group is a subList view, so the signs set on its elements later are set on
                // the same part objects the FShareFile holds.
                List<FShareFilePart> partList = shareFile.thumbnailParts.subList(basePosition, basePosition + subPartSize);
                subList.add(partList);
                LogUtil.I(getName(), "prepareSubFilePartLists: resumePartList Sublist "
                        + partList.toString());
            }
        } else {
            int partSize = shareFile.fileParts.size();
            int subNum = partSize / maxPartSize;
            if ((partSize % maxPartSize) != 0) {
                subNum++;
            }

            for (int i = 0; i < subNum; i++) {
                int basePosition = i * maxPartSize;
                int subPartSize = maxPartSize;
                if (maxPartSize >= partSize - basePosition) {
                    subPartSize = partSize - basePosition;
                }

                // Same slicing as the resume branch, applied to the full part list.
                List<FShareFilePart> partList = shareFile.fileParts.subList(basePosition, basePosition + subPartSize);
                subList.add(partList);
                LogUtil.I(getName(), "prepareSubFilePartLists: partList Sublist "
                        + partList.toString());
            }
        }

        return subList;
    }

    /**
     * getTopicDownloadSign: 获取下载签名
     *
     * @param shareFile   FShareFile
     * @param partList 本组分片
     * @param firstInSubParts 是否为第一组分片
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE fetchDownloadSign(FShareFile shareFile,
                                               List<FShareFilePart> partList,
                                               boolean firstInSubParts) {
        /* 检测点: 暂停 */
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }

        /* 检测点: 取消 */
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        /* 准备 TopicGetDownloadSignLoader */
        if (shareFile == null
                || shareFile.fileDBId == -1
                || shareFile.targetId <= 0
                || shareFile.fileId == null
                || shareFile.fileId.length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                    + "getTopicDownloadSign: init TopicGetDownloadSignLoader error");
        }

        // Restarts the timing kept by the base class for this request.
        markStartTime();

        // The third argument tells the server whether this is the first signature request of the
        // run: 0 for the first group, 1 afterwards.
        TopicGetDownloadSignLoader loader = new TopicGetDownloadSignLoader(shareFile.fileDBId,
                shareFile.targetId, shareFile.fileId,
                firstInSubParts ? 0 : 1,
                EndpointConfig.getHost());
        LogUtil.I(getName(), "getTopicDownloadSign: " + loader.toString());

        /* 请求 GetDownloadSignProcessor */
        TopicGetDownloadSignProcessor processor = new TopicGetDownloadSignProcessor(loader);
        // A null response is reported with the fixed code 3 and then turned into an exception
        // instead of a return code.
        GroupGetDownloadSignResponse response = (GroupGetDownloadSignResponse) processor.execute();
        if (response == null) {
            reportFileShareResult(3,
                    FSHARE_RESP_CODE.ERROR, "init TopicGetDownloadSignResponse error",
                    shareFile.report, loader, processor);
            throw new FileTransactionNullPointerException(getName()
                    + "getTopicDownloadSign: init TopicGetDownloadSignProcessor error");
        }

        TRANSACTION_CODE ret;
        // Stores the numeric server code in the inherited workerCount field before it is mapped.
        workerCount = response.code.getCode();
        String logMsg;

        switch (response.code) {
            case OK:
                logMsg = "getTopicDownloadSign: get response success. " + response.code;
                LogUtil.I(getName(), logMsg);

                /* 下載url */
                if (response.sign == null || response.sign.length() <= 0
                        || response.url == null || response.url.length() <= 0) {
                    // An OK reply without a sign or URL is still treated as a server error.
                    ret = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }

                // The download URL is the configured endpoint followed by the returned path, and
                // it is shared by every part of this group.
                shareFile.url = EndpointConfig.getEndpoint() + response.url;
                // One signature covers the whole group, so every part in it gets the same sign.
                // downloadPart later refuses any part without one.
                for (FShareFilePart part : partList) {
                    part.setSign(response.sign);
                }

                ret = TRANSACTION_CODE.SUCCESS;
                break;
            case FILE_NOEXIST:
                logMsg = "getTopicDownloadSign: get response file not existed on server. " + response.code;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.NOT_EXISTED;
                break;
            case SEND_TIMEOUT:
                logMsg = "getTopicDownloadSign: get response timeout. " + response.code;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                logMsg = "getTopicDownloadSign: get response network error. " + response.code;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.NETWORK_ERROR;
                break;
            case BDUSS_ERROR:
                logMsg = "getTopicDownloadSign: get response BDUSS_EXPIRE. " + response.code;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                logMsg = "getTopicDownloadSign: get response server error. " + response.code;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        // Every answer that was received, successful or not, is reported with the same fixed code
        // 3 used for the null case.
        reportFileShareResult(3,
                response.code, logMsg,
                shareFile.report, loader, processor);

        return ret;
    }


    /**
     * startDownloadPart: 按分片下载
     *
     * @param shareFile FShareFile
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE downloadPart(FShareFile shareFile, FShareFilePart part) {
        /* 检测点: 暂停 */
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }

        /* 检测点: 取消 */
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }

        /* 准备参数 */
        if (shareFile.filePath == null || shareFile.filePath.length() <= 0
                || shareFile.url == null || shareFile.url.length() <= 0
                || part.getStart() == -1 || part.getSize() <= 0
                || part.getSign() == null || part.getSign().length() <= 0) {
            throw new FileTransactionNullPointerException(getName()
                    + "startDownloadPart: init BOSDownloadLoader error");
        }

        // Each part's request is timed on its own.
        markStartTime();

        /* 请求接口 */
        DownloadLoader downloadLoader = new DownloadLoader(shareFile.filePath, shareFile.url,
                part.getStart(), part.getSize(), part.getSign());

        // Progress is counted in units where a full-size part is worth 100. With 5 parts whose
        // head is 262144 bytes and whose tail is 131072 bytes, the tail is worth 50 and the total
        // is 4 * 100 + 50 = 450.
        int totalPartSize;
        int numOfParts = shareFile.fileParts.size();
        int nowPartSize = 100; // tail part size
        if (numOfParts > 1) {
            long headSize = shareFile.fileParts.get(0).getSize();
            long tailSize = shareFile.fileParts.get(numOfParts - 1).getSize();

            // Integer division rounds down, so a tiny tail part can be worth 0 units.
            nowPartSize = (int) ((tailSize * 100) / headSize);
            totalPartSize = ((numOfParts - 1) * 100) + nowPartSize;
        } else {
            totalPartSize = 100;
        }

        // Only the part whose number equals the part count keeps the tail weight. Every other part
        // counts as a full 100.
        if (numOfParts != part.getNum()) {
            nowPartSize = 100;
        }

        // Units already finished, scaled by 1000. For part number 3 this is (3 - 1) * 100000 =
        // 200000. Number 0 is treated like 1 and gives 0.
        int basePartSize = (part.getNum() != 0 ? (part.getNum() - 1) : 0) * 100000;
        // With a total of 450, 200000 / 450 = 444 thousandths, and / 10 gives 44 percent.
        int basePercent = basePartSize / totalPartSize / 10;

        LogUtil.I(getName(), "startDownloadPart. totalPartsSize:" + totalPartSize
                + " nowPartSize:" + nowPartSize + " percent:" + basePercent
                + " milli:" + basePartSize / totalPartSize);

        DownloadPartProcessor processor = new DownloadPartProcessor(downloadLoader);
        // A new listener is made for each part, so its running maximum starts again at each part's
        // base.
        processor.setProgressListener(new DownloadProgressListener(basePercent, basePartSize / totalPartSize,
                nowPartSize, totalPartSize));
        DataResponse response = (DataResponse) processor.execute();
        if (response == null) {
            reportBosResult(BOS_RESP_CODE.ERROR, "startDownloadPart: init BOSDownloadResponse error",
                    shareFile.report, downloadLoader, processor);
            throw new FileTransactionNullPointerException(getName()
                    + "startDownloadPart: init BOSDownloadResponse error");
        }

        TRANSACTION_CODE ret;
        workerCount = response.responseCode.getCode();
        String logMsg;

        // A full or partial success both count as SUCCESS. Only the timeout and network codes get
        // their own mapping, and everything else is a server error.
        switch (response.responseCode) {
            case SUCCESS:
            case PART_SUCCESS:
                logMsg = "startDownloadPart: get response success. " + response.responseCode;
                LogUtil.I(getName(), logMsg);
                ret = TRANSACTION_CODE.SUCCESS;
                break;
            case SEND_TIMEOUT:
                logMsg = "startDownloadPart: get response timeout. " + response.responseCode;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                logMsg = "startDownloadPart: get response network error. " + response.responseCode;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.NETWORK_ERROR;
                break;
            default:
                logMsg = "startDownloadPart: get response server error. " + response.responseCode;
                LogUtil.E(getName(), logMsg);
                ret = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        // Every received response is reported with its BOS code and message before the mapped code
        // is returned.
        reportBosResult(response.responseCode, logMsg,
                shareFile.report, downloadLoader, processor);

        return ret;
    }

    /**
     * verifyFile: 检查文件是否正确可用，一般在全部分片下载完成后执行
     *
     * @param shareFile FShareFile
     * @return TRANSACTION_CODE
     */
    private TRANSACTION_CODE verifyFile(FShareFile shareFile) {
        /* 参数 */
        if (shareFile == null
                || shareFile.filePath == null
                || shareFile.filePath.length() == 0
                || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }

        // Length is the only check. The content of the file is not compared.
        File localFile = new File(shareFile.filePath);
        if (localFile.exists()) {
            long currentSizeBytes = localFile.length();
            LogUtil.E("TopicDownloadMultipartFileTransaction", "---validateFile--" + currentSizeBytes + "|" + shareFile.fileSize);
            if (currentSizeBytes == shareFile.fileSize) {
                return TRANSACTION_CODE.SUCCESS;
            }
        }

        // A missing file, or a length different from fileSize, gives LOCAL_GET_FILE_ERROR.
        return TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
    }

    /**
     * Turns byte progress inside one part into an overall percent, using the part weights computed
     * in downloadPart.
     */
    private class DownloadProgressListener implements ProgressListener {
        private final int baseMilli;
        private final int partSize;
        private final int totalSize;
        /**
         * The highest percent sent so far. Listeners are called only when the value rises.
         */
        private int percent = 0;

        DownloadProgressListener(int basePercent, int baseMilli, int partSize, int totalSize) {
            this.baseMilli = baseMilli;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long processedBytes, long totalBytes) {
            // Inconsistent counts where processed bytes exceed the total are ignored.
            if (totalBytes < processedBytes) {
                return;
            }

            // Thousandths within the part are scaled by the part's weight over the total, the base
            // thousandths are added, and the sum is divided by 10. For half of a full part with a
            // total of 450: 50000 / 450 = 111, plus 444 is 555, which gives 55 percent.
            int nowPercent = (((int) ((processedBytes * 1000 * partSize) / totalBytes) / totalSize) + baseMilli) / 10;
            if (nowPercent > percent) {
                percent = nowPercent;
                if (getListeners() == null) {
                    return;
                }

                for (FShareTransactionListener listener : getListeners()) {
                    if (listener != null) {
                        listener.onProgress(percent);
                    }
                }
            }
        }
    }

    /**
     * Left empty, so cancelling relies on the isCancelled checks run at each step.
     */
    @Override
    public void cancel() {
    }
}
