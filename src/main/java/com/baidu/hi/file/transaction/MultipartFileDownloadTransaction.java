/*
 * Downloads one shared file into the app's download directory in 262144-byte parts, and can resume
 * from an existing partial local file. doWork runs a fixed pipeline and stops at the first result
 * that is not SUCCESS. prepareFile fixes and checks the local path and records the transfer in the
 * file list database. preparePartList builds the parts and, on resume, the tail still to fetch,
 * and splitPartLists groups them into batches sized by network type. For each batch,
 * fetchDownloadSign gets one sign and URL before downloadPart fetches each of its parts, and
 * validateFile checks the final size. The shareFile, its part lists and url, and the
 * fileShareLoaders and bosLoaders lists that cancel() walks are the state these steps share.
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
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.DownloadPartProcessor;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.data.bean.FileTransferRecord;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.loader.UserGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.fileshare.processor.UserGetDownloadSignProcessor;
import com.baidu.hi.file.fileshare.response.UserGetDownloadSignResponse;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 文件分片下载Transaction
 */
public class MultipartFileDownloadTransaction extends AbstractFileTransaction {

    /**
     * Inputs for createShareFile. doWork reads them only when no FShareFile was passed to the
     * constructor.
     */
    private long userId;
    private long targetId;
    private int targetType;
    private String fileName;
    private String fileType;
    private String fileId;
    private long fileSize;
    private String md5;

    /**
     * 是否为断点续传判断
     */
    private boolean resume = false;
    /**
     * The file being downloaded. The helpers write its filePath, fileParts, thumbnailParts, url
     * and part signs as the pipeline runs.
     */
    private FShareFile shareFile;

    /**
     * With resume true, an existing partial local file is kept and only the parts after its whole
     * 262144-byte blocks are fetched. With resume false, a clashing local file leads to a renamed
     * target instead.
     */
    public MultipartFileDownloadTransaction(FShareFile shareFile, boolean resume) {
        this.shareFile = shareFile;
        this.resume = resume;
    }

    @Override
    public TRANSACTION_CODE doWork() {
        // A supplied FShareFile is used as is. Otherwise a fresh one is built from the fields, and
        // its path and parts are filled in by the later steps.
        FShareFile tempFile = shareFile == null ? createShareFile(fileName, fileType, fileId, fileSize, targetId,
                targetType, userId, md5) : shareFile;
        TRANSACTION_CODE transResult;

        fillFileShareReport(true, tempFile);

        // Resumed runs tag the report with upload type 5.
        if (resume) {
            tempFile.report.setUploadType(5);
        }

        //准备下载文件
        transResult = prepareFile(tempFile);
        if (transResult == TRANSACTION_CODE.SUCCESS) {
            //准备文件的分片
            transResult = preparePartList(tempFile);
            if (transResult == TRANSACTION_CODE.SUCCESS) {
                //按批次分组的分片列表
                List<List<FShareFilePart>> subFilePartLists = splitPartLists(tempFile);
                // Set to false once the first batch has obtained its sign, and passed to every
                // sign request after that.
                boolean isFirstRun = true;
                // The label lets a failed part end every remaining batch, not only the current
                // one. The failing code stays in transResult and is returned.
                outerloop:
                for (List<FShareFilePart> subFilePartList : subFilePartLists) {
                    //获取下载签名
                    transResult = fetchDownloadSign(tempFile, subFilePartList, isFirstRun);
                    if (transResult != TRANSACTION_CODE.SUCCESS) {
                        break;
                    }
                    isFirstRun = false;
                    for (FShareFilePart shareFilePart : subFilePartList) {
                        transResult = downloadPart(tempFile, shareFilePart);
                        if (transResult != TRANSACTION_CODE.SUCCESS) {
                            break outerloop;
                        }
                    }
                }

                //最终验证文件
                if (transResult == TRANSACTION_CODE.SUCCESS) {
                    // Runs only when every batch succeeded. This includes a resume that left no
                    // parts to fetch, where the batch list is empty and transResult is still
                    // SUCCESS from preparePartList.
                    transResult = validateFile(tempFile);
                }

                if (transResult == TRANSACTION_CODE.SUCCESS) {
                    transResult = TRANSACTION_CODE.SUCCESS;
                }
            }
        }
        // This is PAUSED, CANCELLED, ALREADY_EXIST or an error code from whichever step stopped
        // first, or SUCCESS after validateFile passed.
        return transResult;
    }

    /**
     * 准备下载用的FShareFile
     *
     * @param fileName     文件名称
     * @param fileType     文件类型
     * @param fileId       文件ID
     * @param fileSize     文件大小
     * @param targetId     下载目标ID
     * @param targetType   下载目标类型
     * @param userBaiduId  用户id
     * @param uploadBaiduId 上传者id
     * @return FShareFile
     */
    private FShareFile createShareFile(String fileName, String fileType,
                                       String fileId, long fileSize, long targetId, int targetType,
                                       long userBaiduId, String uploadBaiduId) {
        // Builds a PENDING download entry from the raw fields. userBaiduId is stored as
        // uploaderUid, and uploadBaiduId is stored under the same name.
        FShareFile shareFile = new FShareFile();
        shareFile.targetId = targetId;
        shareFile.targetType = targetType;
        shareFile.fileId = fileId;
        shareFile.uploaderUid = userBaiduId;
        shareFile.uploadBaiduId = uploadBaiduId;
        //文件名 + 后缀作为文件名
        shareFile.fileName = fileName + "." + fileType;
        //下载时需要使用Hi目录 + 文件名为路径
        shareFile.filePath = Constant.DOWNLOAD_DIR + shareFile.fileName;
        // The category is detected from the extension that FileUtil.getFileExtension reads out of
        // fileType alone.
        shareFile.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileType));
        shareFile.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        //下载时不需要Thumbnail
        shareFile.thumbnailPath = null;
        shareFile.thumbnailUrl = null;

        shareFile.fileSize = fileSize;
        shareFile.status = FILE_STATUS.PENDING;

        LogUtil.I(getName(), "prepareDownloadFShareFile: " + shareFile.toString());

        return shareFile;
    }

    /**
     * 准备下载用文件
     * 1 本地验证文件
     * 2 如果有同名文件，则修改本地文件名并Callback
     *
     * @param shareFile 准备参数
     * @return 准备结果
     */
    private TRANSACTION_CODE prepareFile(FShareFile shareFile) {

        TRANSACTION_CODE tempTransResult;

        // A paused or cancelled transaction returns before touching the file system or the
        // database.
        if (isPaused()) {
            tempTransResult = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            tempTransResult = TRANSACTION_CODE.CANCELLED;
        } else {
            // The path is always rebuilt from fileName, which replaces any filePath supplied. The
            // check below therefore applies to the exact path that is then written.
            shareFile.filePath = Constant.DOWNLOAD_DIR + shareFile.fileName;
            File checkFile = new File(shareFile.filePath);
            // Rejects a fileName whose resolved path leaves DOWNLOAD_DIR, for example one
            // containing "../". No database record is touched in that case.
            if (!isInsideDownloadDir(checkFile)) {
                LogUtil.E(getName(), "prepareFile: invalid file name " + shareFile.fileName);
                tempTransResult = TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
                return tempTransResult;
            }
            if (checkFile.exists()) {
                if (resume) {
                    //如果文件完整则终止下载
                    if (checkFile.length() == shareFile.fileSize) {
                        // Only an exact size match ends the run. A shorter file on resume falls
                        // through, and preparePartList continues from it.
                        tempTransResult = TRANSACTION_CODE.ALREADY_EXIST;
                        return tempTransResult;
                    }
                } else {
                    //如果文件存在且不是续传则进行唯一化
                    if (FileUtil.renameToUnique(shareFile)) {
                        //文件已更名，通知监听者新的路径
                        if (!(getListeners() == null)) {
                            // The listener list may be null and may hold null entries. Each
                            // listener that is present gets RENAMED with shareFile.filePath as it
                            // stands after renameToUnique.
                            for (FShareTransactionListener listener : getListeners()) {
                                if (listener != null) {
                                    listener.onResult(TRANSACTION_CODE.RENAMED, shareFile.filePath);
                                }
                            }
                        }
                    }
                }
            } else {
                //本地文件不存在,更新数据库
                FileListDao.getInstance().updatePath(shareFile.fileId, shareFile.filePath);
            }

            //数据库中存在fileId的情况，为续传和重传
            if (TextUtils.isEmpty(shareFile.fileId) || FileListDao.getInstance().findByFid(shareFile.fileId) == null) {
                // A transfer record is built when there is no fileId or the database has no row
                // for it. Status 1, opType 2 and this object's hashCode as transaction id are
                // written into it.
                FileTransferRecord fileInfo = new FileTransferRecord();
                fileInfo.setGid(shareFile.targetId);
                fileInfo.setFromImid(shareFile.uploaderUid);
                fileInfo.setToImid(shareFile.targetId);
                fileInfo.setFid(shareFile.fileId);
                fileInfo.setStatus(1);
                fileInfo.setOpType(2);
                fileInfo.setPath(shareFile.filePath);
                fileInfo.setName(shareFile.fileName);
                fileInfo.setMsgId(shareFile.msgId);
                fileInfo.setTargetType(shareFile.targetType);
                fileInfo.setTime(System.currentTimeMillis());
                fileInfo.setSize(shareFile.fileSize);
                fileInfo.setUploadUserName(shareFile.uploadBaiduId);
                fileInfo.setTransactionId(this.hashCode());
                FileListDao.getInstance().removeFile(fileInfo);

                // The event carries the same record and values, so listeners on the bus see the
                // new transfer with status 1 and op type 2.
                FileAddTransferingEvent addTransferingEvent = new FileAddTransferingEvent(shareFile.fileId,
                        shareFile.uploadBaiduId, shareFile.fileSize, 1, System.currentTimeMillis(), 2, fileInfo);
                HiApplication.getInstance().postBusEvent(addTransferingEvent);
            } else {
                // An existing row, as in a resume or a retry, is only re-pointed to this
                // transaction's hashCode. Its other columns are left as they are.
                FileListDao.getInstance().updateTransactionId(shareFile.fileId, this.hashCode());
            }

            // Reached both when a file existed and was renamed or kept, and when no file existed.
            tempTransResult = TRANSACTION_CODE.SUCCESS;
        }
        return tempTransResult;
    }

    /**
     * 判断文件是否位于下载目录中
     *
     * @param file 待检查的文件
     * @return 位于下载目录中返回true
     */
    private static boolean isInsideDownloadDir(File file) {
        try {
            // getCanonicalPath resolves ".", ".." and symbolic links, so the prefix test compares
            // real locations rather than the raw strings.
            String base = new File(Constant.DOWNLOAD_DIR).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator keeps a sibling directory from matching. With base
                // ".../download", the path ".../download2/a" would pass the bare prefix test but
                // fails against ".../download/".
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * 准备ShareFile中FShareFilePart
     * 续传时另生成真正需要下载的Part列表
     *
     * @param shareFile ShareFile
     * @return 处理结果
     */
    private TRANSACTION_CODE preparePartList(FShareFile shareFile) {
        TRANSACTION_CODE tempTransResult;

        //如果前面检测结果需要停止直接返回继续判断
        if (isPaused()) {
            tempTransResult = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            tempTransResult = TRANSACTION_CODE.CANCELLED;
        } else if (shareFile.fileParts != null && !shareFile.fileParts.isEmpty()) {
            //如果FShareFile中已经有了分片信息直接使用
            int resumeFilePartIndex = 0;
            // On resume, whole 262144-byte blocks of the existing file count as done. Example: a
            // 600000-byte file gives 600000 / 262144 = 2, so fetching restarts at part index 2,
            // and bytes 524288 to 599999 are downloaded again.
            if (resume) {
                File alreadyDownloadFile = new File(shareFile.filePath);
                if (alreadyDownloadFile.exists()) {
                    long length = alreadyDownloadFile.length();
                    if (length > 0) {
                        resumeFilePartIndex = (int) (length / 262144L);
                    }
                }
                // thumbnailParts is a subList view of fileParts holding the parts still to fetch,
                // and splitPartLists reads it on resume. In this branch the length is not compared
                // with fileSize before the index is used.
                shareFile.thumbnailParts = shareFile.fileParts.subList(resumeFilePartIndex, shareFile.fileParts.size());
            }

            LogUtil.I(getName(), "prepareFShareFileParts: Already has part list.");
            tempTransResult = TRANSACTION_CODE.SUCCESS;
        } else {
            //根据ShareFile大小转换成Part分片
            List<FShareFilePart> partList = BosFileUtil.createFileParts(shareFile.fileSize, 262144);

            //判断结果
            if (partList != null && !partList.isEmpty()) {
                // Index 0 means everything is fetched. It stays 0 for a new download, for a
                // missing file, and after an unusable file is deleted below.
                int resumeFilePartIndex = 0;
                //设置ShareFile中的Part List用于下载时使用
                shareFile.fileParts = partList;
                LogUtil.I(getName(), "prepareFShareFileParts: Init part list success.");
                //如果续传则生成需要下载的分片列表
                if (resume) {
                    File alreadyDownloadFile = new File(shareFile.filePath);
                    if (alreadyDownloadFile.exists()) {
                        long length = alreadyDownloadFile.length();
                        // Only a length strictly between 0 and fileSize is kept. An empty file, or
                        // one already at or above fileSize, is deleted so the download starts over
                        // from part 0.
                        if (length > 0 && length < shareFile.fileSize) {
                            resumeFilePartIndex = (int) (length / 262144L);
                        } else if (!alreadyDownloadFile.delete()) {
                            // A failed delete is only logged, and the run continues with the
                            // resume index at 0.
                            LogUtil.e("UserDownloadMultipartFileTransaction", "delete file failed:" + alreadyDownloadFile.getName());
                        }
                    }
                    // Set on every resume that reaches here, so splitPartLists can rely on
                    // thumbnailParts being non-null when resume is true.
                    shareFile.thumbnailParts = shareFile.fileParts.subList(resumeFilePartIndex, shareFile.fileParts.size());
                }
                tempTransResult = TRANSACTION_CODE.SUCCESS;
            } else {
                LogUtil.I(getName(), "prepareDownloadFShareFile: Can not get part list.");
                // Reached when BosFileUtil.createFileParts gives null or an empty list for this
                // fileSize.
                tempTransResult = TRANSACTION_CODE.PREPARE_PARTS_ERROR;
            }
        }
        return tempTransResult;
    }

    /**
     * 按当前网络类型将分片列表分成批次
     *
     * @throws FileTransactionNullPointerException 当无法获取context或分片列表为空时
     */
    private List<List<FShareFilePart>> splitPartLists(FShareFile shareFile) {
        // These preconditions throw instead of returning a TRANSACTION_CODE, so doWork does not
        // catch them.
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: Can not get context");
        }

        if (shareFile == null || shareFile.fileParts == null || shareFile.fileParts.isEmpty()) {
            throw new FileTransactionNullPointerException(getName() + "prepareSubFilePartLists: can not get Part List");
        }

        List<List<FShareFilePart>> subFilePartList = new ArrayList<>();

        //根据当前网络状态判断设置分片数大小
        int subListFactor = 2;
        BOSNetworkTypeUtil.NETWORK_TYPE actNetWotk = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        // Batch size per network type: WIFI 10, 4G 5, 2G 1, and 2 for any other type.
        switch (actNetWotk) {
            case TYPE_WIFI:
                subListFactor = 10;
                break;
            case TYPE_4G:
                subListFactor = 5;
                break;
            case TYPE_2G:
                subListFactor = 1;
                break;
            default:
                break;
        }

        if (resume) {
            //续传时将需要下载的Part拎出来
            int partListSize = shareFile.thumbnailParts.size();
            // count is the ceiling of size / factor. Example: 23 parts on WIFI give 23 / 10 = 2,
            // plus 1 for the remainder, so 3 batches of 10, 10 and 3.
            int count = partListSize / subListFactor;
            if ((partListSize % subListFactor) != 0) {
                count += 1;
            }
            for (int i = 0; i < count; i++) {
                int startIndex = subListFactor * i;
                // Despite its name, endIndex holds the batch length. It is reduced to the number
                // of parts left for the final short batch.
                int endIndex = subListFactor;
                if (subListFactor > (partListSize - startIndex)) {
                    endIndex = partListSize - startIndex;
                }
                // Batches are subList views, so signs set on their parts land on the same objects
                // held in fileParts.
                List<FShareFilePart> subPartList = shareFile.thumbnailParts.subList(startIndex, startIndex + endIndex);
                subFilePartList.add(subPartList);
                LogUtil.I(getName(), "prepareSubFilePartLists: resumePartList Sublist " + subPartList.toString());
            }
        } else {
            // Same batching over the full part list for a fresh download.
            int partListSize = shareFile.fileParts.size();
            int count = partListSize / subListFactor;
            if ((partListSize % subListFactor) != 0) {
                count += 1;
            }
            for (int i = 0; i < count; i++) {
                int startIndex = subListFactor * i;
                int endIndex = subListFactor;
                if (subListFactor > (partListSize - startIndex)) {
                    endIndex = partListSize - startIndex;
                }
                List<FShareFilePart> subPartList = shareFile.fileParts.subList(startIndex, startIndex + endIndex);
                subFilePartList.add(subPartList);
                LogUtil.I(getName(), "prepareSubFilePartLists: partList Sublist " + subPartList.toString());
            }
        }

        return subFilePartList;
    }

    /**
     * 获取下载签名
     *
     * @param shareFile    FShareFile
     * @param shareFileParts FShareFilePart List
     * @param isFirstRun 此次是否为批次中的第一次
     * @return 处理结果
     * @throws FileTransactionNullPointerException 当输入参数不为正确值时
     */
    private TRANSACTION_CODE fetchDownloadSign(FShareFile shareFile, List<FShareFilePart> shareFileParts, boolean isFirstRun) {
        TRANSACTION_CODE tempTransResult;
        // Each batch checks again for pause or cancel before going to the network.
        if (isPaused()) {
            tempTransResult = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            tempTransResult = TRANSACTION_CODE.CANCELLED;
        } else {

            //获取文件下载签名
            if (shareFile == null || shareFile.fileDBId == -1 ||
                    shareFile.fileId == null || shareFile.fileId.length() <= 0) {
                // A missing database id (-1) or an empty fileId is treated as a programming error
                // and thrown, not returned as a code.
                throw new FileTransactionNullPointerException(getName() + "getFileDownloadSign: init UserGetDownloadSignLoader error");
            }
            markStartTime();
            long gid = 0;
            // gid stays 0 for target types 1 and 7. Every other type sends targetId as gid, and
            // targetId is sent separately as well.
            if (shareFile.targetType != 1 && shareFile.targetType != 7) {
                gid = shareFile.targetId;
            }
            UserGetDownloadSignLoader userGetDownloadSignRequest = new UserGetDownloadSignLoader(
                    shareFile.fileDBId,
                    shareFile.uploaderUid,
                    shareFile.fileId,
                    gid,
                    EndpointConfig.getHost(),
                    shareFile.targetId,
                    shareFile.targetType
                    );

            LogUtil.I(getName(), "getFileDownloadSign: " + userGetDownloadSignRequest.toString());

            //进行请求
            UserGetDownloadSignProcessor userGetDownloadSignProcessor = new
                    UserGetDownloadSignProcessor(userGetDownloadSignRequest);
            // The processor is listed while execute runs so that cancel() can reach it, and it is
            // removed right after execute returns.
            fileShareLoaders.add(userGetDownloadSignProcessor);
            UserGetDownloadSignResponse userGetDownloadSignResponse =
                    (UserGetDownloadSignResponse) userGetDownloadSignProcessor.execute();
            fileShareLoaders.remove(userGetDownloadSignProcessor);

            //请求被取消时
            if (userGetDownloadSignRequest.cancelled) {
                if (isPaused()) {
                    tempTransResult = TRANSACTION_CODE.PAUSED;
                    return tempTransResult;
                } else if (isCancelled()) {
                    tempTransResult = TRANSACTION_CODE.CANCELLED;
                    return tempTransResult;
                }
            }

            // A missing response is reported as ERROR under step 3 and then thrown.
            if (userGetDownloadSignResponse == null) {
                reportFileShareResult(3, FSHARE_RESP_CODE.ERROR,
                        "init UserGetDownloadSignReponse error",
                        shareFile.report,
                        userGetDownloadSignRequest,
                        userGetDownloadSignProcessor);
                throw new FileTransactionNullPointerException(getName() + "getFileDownloadSign: init UserGetDownloadSignProcessor error");
            }

            // workerCount receives the raw numeric response code of each sign request.
            workerCount = userGetDownloadSignResponse.code.getCode();

            String resultMessage;
            //判断返回结果
            switch (userGetDownloadSignResponse.code) {
                case OK:
                    resultMessage = "getFileDownloadSign: get response success. " + userGetDownloadSignResponse.code;
                    LogUtil.I(getName(), resultMessage);
                    // OK counts as success only when both sign and url are non-empty. Otherwise it
                    // maps to SERVER_ERROR.
                    if (userGetDownloadSignResponse.sign != null && userGetDownloadSignResponse.sign.length() > 0 &&
                            userGetDownloadSignResponse.url != null && userGetDownloadSignResponse.url.length() > 0) {
                        // The url is rebuilt for every batch from the current endpoint.
                        // downloadPart uses whichever url the latest batch set.
                        shareFile.url = EndpointConfig.getEndpoint() + userGetDownloadSignResponse.url;
                        for (FShareFilePart part : shareFileParts) {
                            part.setSign(userGetDownloadSignResponse.sign);
                        }
                        tempTransResult = TRANSACTION_CODE.SUCCESS;
                    } else {
                        tempTransResult = TRANSACTION_CODE.SERVER_ERROR;
                    }
                    break;
                // Both not-exist codes map to NOT_EXISTED.
                case FILE_NOEXIST:
                case DOUBLE_FILE_NOEXIST:
                    resultMessage = "getFileDownloadSign: get response file not existed on server. " + userGetDownloadSignResponse.code;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.NOT_EXISTED;
                    break;
                case SHARE_EXPIRATION:
                    resultMessage = "getFileDownloadSign: get response file share expiration on server. " + userGetDownloadSignResponse.code;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.SHARE_EXPIRATION;
                    break;
                case SEND_TIMEOUT:
                    resultMessage = "getFileDownloadSign: get response timeout. " + userGetDownloadSignResponse.code;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.TIMEOUT;
                    break;
                case GET_NETWORK_ERROR:
                    resultMessage = "getFileDownloadSign: get response network error. " + userGetDownloadSignResponse.code;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.NETWORK_ERROR;
                    break;
                case BDUSS_EXPIRE:
                    resultMessage = "getFileDownloadSign: get response BDUSS_EXPIRE. " + userGetDownloadSignResponse.code.getCode();
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.BDUSS_ERROR;
                    break;
                // Any code not listed above maps to SERVER_ERROR. Every outcome in this switch is
                // then reported under step 3.
                default:
                    resultMessage = "getFileDownloadSign: get response server error. " + userGetDownloadSignResponse.code;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }

            //上报结果
            reportFileShareResult(3, userGetDownloadSignResponse.code,
                    resultMessage,
                    shareFile.report,
                    userGetDownloadSignRequest,
                    userGetDownloadSignProcessor);
        }
        return tempTransResult;
    }

    /**
     * 下载出分片
     *
     * @param shareFile FShareFile
     * @param shareFilePart 需要下载的分片
     * @return 处理结果
     */
    private TRANSACTION_CODE downloadPart(FShareFile shareFile, FShareFilePart shareFilePart) {
        TRANSACTION_CODE tempTransResult;
        // Checked before each part, so a pause or cancel takes effect between parts.
        if (isPaused()) {
            tempTransResult = TRANSACTION_CODE.PAUSED;
        } else if (isCancelled()) {
            tempTransResult = TRANSACTION_CODE.CANCELLED;
        } else {
            //建立下载请求
            if (shareFile.filePath == null || shareFile.filePath.length() <= 0 ||
                    shareFile.url == null || shareFile.url.length() <= 0 ||
                    shareFilePart.getStart() == -1 || shareFilePart.getSize() <= 0 ||
                    shareFilePart.getSign() == null || shareFilePart.getSign().length() <= 0) {
                // A part needs a start offset, a positive size and a sign from its batch, and the
                // file needs a path and a url. Any gap here is thrown.
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadLoader error");
            }
            // Each part is fetched into shareFile.filePath using its own start and size.
            DownloadLoader bosDownloadRequest = new DownloadLoader(shareFile.filePath,
                    shareFile.url, shareFilePart.getStart(), shareFilePart.getSize(), shareFilePart.getSign());

            //包装成Processor运行
            markStartTime();

            //显示进度算法，最后一个分片按其相对首个分片的大小占比
            int partSize = shareFile.fileParts.size();
            // Progress weights every part as 100, except the last, which is weighted by its size
            // relative to the first part times 100.
            int partBaseSize = 100;
            int totalPartsSize = partBaseSize;
            int nowPartSize = partBaseSize;
            if (partSize > 1) {
                // Example: 5 parts with a first part of 262144 bytes and a last part of 131072
                // bytes give a last weight of 50 and a total of 50 + 4 * 100 = 450.
                nowPartSize = (int) (shareFile.fileParts.get(partSize - 1).getSize() * 100 / shareFile.fileParts.get(0).getSize());
                totalPartsSize = nowPartSize + (partSize - 1) * partBaseSize;
            }
            // nowPartSize becomes the weight of the part being fetched. It keeps the last-part
            // weight only when this part's num equals the part count.
            if (partSize != shareFilePart.getNum()) {
                nowPartSize = partBaseSize;
            }
            // Counts the parts before this one, so num is taken as 1-based, and 0 is clamped to 0.
            int uploadRatio = (shareFilePart.getNum() == 0 ? 0 : shareFilePart.getNum() - 1);

            // milli is progress in tenths of a percent before this part starts. Example: part 3 of
            // the 5 above gives 100 * 1000 * 2 / 450 = 444, so percent is 44.
            int milli = partBaseSize * 1000 * uploadRatio / totalPartsSize;
            int percent = milli / 10;
            LogUtil.I(getName(), "startDownloadPart. totalPartsSize:"
                    + totalPartsSize + " nowPartSize:" + nowPartSize
                    + " percent:" + percent
                    + " milli:" + milli);
            DownloadPartProcessor downloadPartProcessor = new DownloadPartProcessor(bosDownloadRequest);
            ProgressListener progressListener = new DownloadProgressListener(percent, milli, nowPartSize, totalPartsSize);
            downloadPartProcessor.setProgressListener(progressListener);
            // Listed in bosLoaders before execute so that cancel() can abort it mid-transfer.
            bosLoaders.add(downloadPartProcessor);
            DataResponse bosDownloadResponse = (DataResponse) downloadPartProcessor.execute();

            // A missing response is reported as ERROR, unlisted and thrown.
            if (bosDownloadResponse == null) {
                reportBosResult(BOS_RESP_CODE.ERROR, "startDownloadPart: init BOSDownloadResponse error",
                        shareFile.report,
                        bosDownloadRequest,
                        downloadPartProcessor);
                bosLoaders.remove(downloadPartProcessor);
                throw new FileTransactionNullPointerException(getName() + "startDownloadPart: init BOSDownloadResponse error");
            }
            // retryCount receives the raw numeric response code of each part.
            retryCount = bosDownloadResponse.responseCode.getCode();
            String resultMessage;
            //解析获取结果情况
            switch (bosDownloadResponse.responseCode) {
                // Both a full success and PART_SUCCESS count as the part being done.
                case SUCCESS:
                case PART_SUCCESS:
                    resultMessage = "startDownloadPart: get response success. " + bosDownloadResponse.responseCode;
                    LogUtil.I(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.SUCCESS;
                    break;
                case SEND_TIMEOUT:
                    resultMessage = "startDownloadPart: get response timeout. " + bosDownloadResponse.responseCode;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.TIMEOUT;
                    break;
                case GET_NETWORK_ERROR:
                    resultMessage = "startDownloadPart: get response network error. " + bosDownloadResponse.responseCode;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.NETWORK_ERROR;
                    break;
                default:
                    resultMessage = "startDownloadPart: get response server error. " + bosDownloadResponse.responseCode;
                    LogUtil.E(getName(), resultMessage);
                    tempTransResult = TRANSACTION_CODE.SERVER_ERROR;
                    break;
            }
            reportBosResult(bosDownloadResponse.responseCode,
                    resultMessage,
                    shareFile.report,
                    bosDownloadRequest,
                    downloadPartProcessor);
            // Unlisted only after the result has been reported.
            bosLoaders.remove(downloadPartProcessor);
        }
        return tempTransResult;
    }

    /**
     * 文件验证
     *
     * @param shareFile FShareFile
     * @return 结果
     */
    private TRANSACTION_CODE validateFile(FShareFile shareFile) {

        // Bad parameters are thrown, not returned as a code.
        if (shareFile == null || shareFile.filePath == null || shareFile.filePath.length() == 0 || shareFile.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }

        TRANSACTION_CODE tempTransResult = TRANSACTION_CODE.SUCCESS;

        File checkFile = new File(shareFile.filePath);
        // The check compares sizes only. Any length other than fileSize, or a missing file, gives
        // LOCAL_GET_FILE_ERROR.
        if (checkFile.exists()) {
            long length = checkFile.length();
            LogUtil.E("UserDownloadMultipartFileTransaction", "--validateFile--" + length + "|" + shareFile.fileSize);
            if (length != shareFile.fileSize) {
                tempTransResult = TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
            }
        } else {
            tempTransResult = TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
        }

        return tempTransResult;
    }

    @Override
    public String getName() {
        // A fixed tag used for every log line and as the prefix of exception messages.
        return "UserDownloadMultipartFileTransaction";
    }

    @Override
    public void cancel() {
        // Does nothing unless the pause or cancel state is already set. When it is, every
        // processor listed in fileShareLoaders and bosLoaders is cancelled.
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

        // The cancel branch repeats the pause branch for the cancelled state.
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

    /**
     * 用于下载进度回调。
     * 由于下载分为多个批次，所以，此处有计算。
     *
     */
    private class DownloadProgressListener implements ProgressListener {
        /**
         * baseMilli is the progress in tenths of a percent before this part. partSize is this
         * part's weight, and totalSize is the sum of all weights from downloadPart.
         */
        private final int baseMilli;
        private final int partSize;
        private final int totalSize;
        /**
         * The last value sent to listeners by this listener. It starts at 0 for each part.
         */
        private int percent = 0;

        DownloadProgressListener(int initedPercent, int baseMilli, int partSize, int totalSize) {
            this.baseMilli = baseMilli;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long processed, long total) {
            // Callbacks where processed exceeds total are ignored.
            if (total >= processed) {
                // Scales this part's fraction by its weight out of the total. Example: halfway
                // through part 3 above, mill = 0.5 * 1000 * 100 / 450 = 111, and (444 + 111) / 10
                // = 55 percent.
                int mill = (int) (processed * 1000 * partSize / total / totalSize);
                int value = (baseMilli + mill) / 10;
                // Listeners are notified only when the percentage rises, so repeated or smaller
                // values are never sent.
                if (value > percent) {
                    percent = value;
                    if (!(getListeners() == null)) {
                        for (FShareTransactionListener listener : getListeners()) {
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }
}
