/*
 * Downloads a shared video in fixed-size parts and, once the whole file is on disk, moves it to a
 * new name and records that path on the video entity. doWork runs the stages in order: check the
 * local file, split the file into parts, group the parts by network type, then for each group
 * fetch a sign and download every part in it, and finally check the file length. Each stage first
 * checks the paused and cancelled flags, and any code other than SUCCESS ends the run and is
 * returned. One FShareFile carries path, parts, url and size through all stages.
 */
package com.baidu.hi.video.download;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.FILE_LOAD_TYPE;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.bos.util.BosFileUtil;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.DownloadPartProcessor;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.video.request.VideoGetDownloadSignLoader;
import com.baidu.hi.video.processor.VideoGetDownloadSignProcessor;
import com.baidu.hi.video.response.VideoGetDownloadSignResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as one file transaction; the inherited pause and cancel flags, listeners and processor
 * lists (fileShareLoaders, bosLoaders) are shared by doWork, cancel and the progress callbacks.
 */
public class VideoDownloadMultiplePartTransaction extends AbstractFileTransaction {

    /**
     * The error code of the latest part download, kept to decide whether to try again.
     */
    private int downloadErrorCode;


    // 是否是续点下载
    private boolean resumeDownload = false;

    /**
     * Base name and extension; buildShareFile joins them with a dot, e.g. "clip" and "mp4" give
     * "clip.mp4".
     */
    private String fileName;
    private String fileType;

    /**
     * Server-side id, sent with the sign request and used to update the local database path;
     * fileSize is the byte count that decides the part split and the final length check.
     */
    private String fileId;
    private long fileSize;

    /**
     * Video record that validateFile updates with the final path and the handled flag once the
     * length check passes.
     */
    private VideoEntity message;

    /**
     * Destination of the share plus the sharer's id and key, copied into the FShareFile; only
     * targetId and the share id (as uploaderUid) are sent with the sign request.
     */
    private long targetId;
    private int targetType;
    private long shareId;
    private String shareKey;

    /**
     * When set, doWork reuses this file object, and any part list it already holds, instead of
     * building a new one.
     */
    private FShareFile shareFile;

    /**
     * Only stores the arguments; nothing touches disk or network until doWork runs.
     */
    public VideoDownloadMultiplePartTransaction(String fileName, String fileType,
                                                String fileId, long fileSize,
                                                long targetId, int targetType,
                                                long shareId, String shareKey,
                                                VideoEntity message) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.targetId = targetId;
        this.targetType = targetType;
        this.shareId = shareId;
        this.shareKey = shareKey;
        this.message = message;
    }


    /**
     * Signs are fetched per group right before that group's parts are downloaded. A failure in a
     * later group therefore leaves earlier groups downloaded and later ones untouched. Codes such
     * as PAUSED, CANCELLED or ALREADY_EXIST also end the run here, skipping validation.
     */
    @Override
    public TRANSACTION_CODE doWork() {
        TRANSACTION_CODE resultCode;
        FShareFile file;
        if (shareFile == null) {
            file = buildShareFile(fileName, fileType, fileId, fileSize, targetId, targetType, shareId,
                    shareKey);
        } else {
            file = shareFile;
        }
        // 检查本地文件情况
        resultCode = checkLocalFile(file, message);
        if (resultCode == TRANSACTION_CODE.SUCCESS) {
            // 初始化文件下载PART
            resultCode = preparePartList(file);
            if (resultCode == TRANSACTION_CODE.SUCCESS) {
                // True only for the first group's sign request, cleared after each successful one.
                boolean isFirst = true;
                // 此分包列表的处理
                for (List<FShareFilePart> needToDownload : buildSubPartLists(file)) {
                    // 从服务器获取下载令牌
                    resultCode = fetchDownloadSign(file, needToDownload, isFirst);
                    // 如果下载令牌获取失败,不再继续执行其他分包任务
                    if (resultCode != TRANSACTION_CODE.SUCCESS) {
                        return resultCode;
                    } else {
                        isFirst = false;
                    }

                    // 下载分包
                    for (FShareFilePart part : needToDownload) {
                        // 从BOS下载文件分包
                        resultCode = downloadPart(file, part);
                        // 如果分包下载失败,不再继续执行其他分包任务
                        if (resultCode != TRANSACTION_CODE.SUCCESS) {
                            return resultCode;
                        }
                    }
                }

                // 验证下载文件
                resultCode = validateFile(file, message);
                if (resultCode == TRANSACTION_CODE.SUCCESS) {
                    resultCode = TRANSACTION_CODE.SUCCESS;
                }
            }
        }
        return resultCode;
    }

    /**
     * Builds the task object for a fresh download; the path goes through buildDownloadPath, so a
     * name that resolves outside the download directory throws here before any network work. The
     * share id and key are stored in the uploader fields, which fetchDownloadSign reads back.
     */
    private FShareFile buildShareFile(String fileName, String fileType, String fileId, long fileSize,
                                      long targetId, int targetType, long shareId, String shareKey) {
        FShareFile file = new FShareFile();
        file.targetId = targetId;
        file.targetType = targetType;
        file.fileId = fileId;
        file.uploaderUid = shareId;
        file.uploadBaiduId = shareKey;
        // 文件全名,包含后缀名
        file.fileName = fileName + "." + fileType;
        // 文件绝对路径
        file.filePath = buildDownloadPath(file.fileName);
        // 文件类型
        file.fileType = FileTypeDetector.detectFileType(FileUtil.getFileExtension(fileType));
        // 下载文件
        file.loadType = FILE_LOAD_TYPE.DOWNLOAD;
        // 下载文件使用的空字段
        file.fileKey = null;
        // fileKey and downloadUrl stay null; the address used for parts is the separate url field,
        // set by fetchDownloadSign.
        file.downloadUrl = null;
        // 文件大小
        file.fileSize = fileSize;
        // 文件处理状态
        file.status = FILE_STATUS.PENDING;

        LogUtil.I(getName(), "prepareDownloadFShareFile: " + file.toString());

        return file;
    }

    /**
     * 本地文件检查.
     * 续点下载时本地文件大小相符则视为已存在;新下载时本地文件已存在则重命名;
     * 本地文件不存在时更新数据库中的路径
     *
     * @param file  -下载文件任务信息对象
     * @return -检查过程发生的错误,成功时值为{@code TRANSACTION_CODE.SUCCESS}
     */
    private TRANSACTION_CODE checkLocalFile(FShareFile file, VideoEntity videoEntity) {
        TRANSACTION_CODE resultCode;

        // 此任务被 Pause.
        if (isPaused()) {
            resultCode = TRANSACTION_CODE.PAUSED;
        }
        // 此任务被 Cancel.
        else if (isCancelled()) {
            resultCode = TRANSACTION_CODE.CANCELLED;
        }
        // 此为正常任务
        else {
            // 获取该文件的本地路径.
            if (file.filePath == null || file.filePath.length() == 0) {
                // A reused file object without a path gets one here, with the same directory check
                // as buildShareFile.
                file.filePath = buildDownloadPath(file.fileName);
            }

            // Three cases follow: an existing file on resume is either reported complete or kept,
            // an existing file on a fresh download leads to a unique rename, and a missing file
            // makes the database record for fileId point at the planned path.
            File localFile = new File(file.filePath);

            // 本地文件存在检查
            if (localFile.exists()) {
                // 如果此下载为续点下载,检查文件大小
                if (resumeDownload) {
                    // 文件长度相等,表示已下载完成.
                    if (localFile.length() == file.fileSize) {
                        // A resumed file whose length equals fileSize counts as finished, so
                        // doWork returns ALREADY_EXIST with no signing or validation. Any other
                        // length falls through and is treated as incomplete.
                        return TRANSACTION_CODE.ALREADY_EXIST;
                        // 否则看做下载没完成
                    }
                    // 如果此下载为新开文件,则将本地文件重命名
                } else {
                    //重命名附件，防止名称冲突
                    if (FileUtil.renameToUnique(file) && getListeners() != null) {
                        // 通知此下载被更名了
                        for (FShareTransactionListener mHandle : getListeners()) {
                            // Listeners receive file.filePath as it stands after renameToUnique,
                            // so they learn the path this download now uses.
                            if (mHandle != null) {
                                mHandle.onResult(TRANSACTION_CODE.RENAMED, file.filePath);
                            }
                        }
                    }
                }
            } else {
                // 更新本地数据库中的地址
                FileListDao.getInstance().updatePath(file.fileId, file.filePath);
            }
            // A resumed but incomplete file reaches here untouched, so preparePartList can measure
            // its length.
            resultCode = TRANSACTION_CODE.SUCCESS;
        }
        return resultCode;
    }


    /**
     * 初始化PART LIST,如果存在本地分包,则从本地分包处获取PART LIST
     *
     * @param file -下载文件任务信息对象
     * @return -分包情况
     */
    private TRANSACTION_CODE preparePartList(FShareFile file) {
        TRANSACTION_CODE resultCode;
        // 此任务被 Pause.
        if (isPaused()) {
            resultCode = TRANSACTION_CODE.PAUSED;
        }
        // 此任务被 Cancel.
        else if (isCancelled()) {
            resultCode = TRANSACTION_CODE.CANCELLED;
        }
        // 此为正常任务
        else {
            // 当该文件对象下的整体分包列表存在时.
            if (file.fileParts != null && !file.fileParts.isEmpty()) {
                // 如果是续点下载,切割resumeParts
                if (resumeDownload) {
                    // Resume start index: each full 262144-byte part already on disk is skipped.
                    // For example, 600000 bytes on disk gives 600000 / 262144 = 2, so the resume
                    // list starts at the third part and fetches that partial part again from its
                    // beginning.
                    int startNum = 0;
                    // 获取本地文件
                    File localFile = new File(file.filePath);
                    // 本地文件存在.
                    if (localFile.exists()) {
                        // 获取本地文件长度
                        long localFileSize = localFile.length();
                        // 如果已经下载了少许内容,从已经下载的部分重新计算开始下载的位置
                        if (localFileSize > 0) {
                            startNum = (int) (localFileSize / 262144L);
                        }
                    }
                    // 重新确定resume 列表.
                    file.thumbnailParts = file.fileParts.subList(startNum, file.fileParts.size());
                }
                // A part list already on the file object, e.g. from a reused shareFile, is kept as
                // it is; only the resume view is recut.
                LogUtil.I(getName(), "prepareFShareFileParts: Already has part list.");
                resultCode = TRANSACTION_CODE.SUCCESS;
            } else {
                // 按256KB切分此文件的分片数据
                List<FShareFilePart> partList = BosFileUtil.createFileParts(file.fileSize, 262144);

                // Without parts there is nothing to sign or download, so the run stops with
                // PREPARE_PARTS_ERROR.
                if (partList == null || partList.isEmpty()) {
                    LogUtil.I(getName(), "prepareDownloadFShareFile: Can not get part list.");
                    resultCode = TRANSACTION_CODE.PREPARE_PARTS_ERROR;
                } else {
                    file.fileParts = partList;
                    LogUtil.I(getName(), "prepareFShareFileParts: Init part list success.");
                    // 如果是续点下载,切割resumeParts
                    if (resumeDownload) {
                        // Same resume cut as above on the fresh list. thumbnailParts is a subList
                        // view of fileParts, so fileParts must not change structurally while the
                        // view is in use.
                        int startNum = 0;
                        // 获取本地文件
                        File localFile = new File(file.filePath);
                        // 本地文件存在.
                        if (localFile.exists()) {
                            // 获取本地文件长度
                            long localFileSize = localFile.length();
                            // 如果已经下载了少许内容,从已经下载的部分重新计算开始下载的位置
                            if (localFileSize > 0) {
                                startNum = (int) (localFileSize / 262144L);
                            }
                        }
                        // 重新确定resume 列表.
                        file.thumbnailParts = file.fileParts.subList(startNum, file.fileParts.size());
                    }
                    resultCode = TRANSACTION_CODE.SUCCESS;
                }
            }
        }
        return resultCode;
    }


    /**
     * 切片文件数据.
     *
     * @param downloadFile -需要切成子包的file
     * @return -subParts
     */
    private List<List<FShareFilePart>> buildSubPartLists(FShareFile downloadFile) {
        // The context is needed to read the network type; a missing context or empty part list
        // throws instead of returning a code.
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: Can not get context");
        }

        if (downloadFile == null || downloadFile.fileParts == null || downloadFile.fileParts.isEmpty()) {
            throw new FileTransactionNullPointerException(getName()
                    + "prepareSubFilePartLists: can not get Part List");
        }

        List<List<FShareFilePart>> subFilePartLists = new ArrayList<>();
        BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);

        // 根据当前网络状态来切割多个文件分包
        // 初始化每组文件Part数量
        int partsGroupSize = 2;
        // Group size sets how many parts share one sign request: 10 on Wi-Fi, 5 on 4G, 1 on 2G and
        // 2 on any other type.
        switch (networkType) {
            // 当前网络为wifi状态时,每组10个分包
            case TYPE_WIFI:
                partsGroupSize = 10;
                break;
            // 当前网络为4g状态时,每组5个分包
            case TYPE_4G:
                partsGroupSize = 5;
                break;
            // 当前网络呈2g状态时,每组1个分包
            case TYPE_2G:
                partsGroupSize = 1;
                break;
            default:
                break;
        }

        // 如果是续点下载,返回resumeParts
        if (resumeDownload) {
            // Group count is the ceiling of parts over group size. For example, 23 resume parts
            // with a group size of 5 give 23 / 5 = 4 plus one for the remainder: four groups of 5
            // and one of 3.
            int fileSize = downloadFile.thumbnailParts.size();
            // 此时总共需要请求的下载令牌次数.
            int subListCount = fileSize / partsGroupSize;
            if (fileSize % partsGroupSize != 0) {
                subListCount++;
            }
            // 切割resumeParts.
            for (int i = 0; i < subListCount; i++) {
                int startIndex = i * partsGroupSize;
                // The last group is clipped at the list end so subList never runs past it.
                int endIndex = (startIndex + partsGroupSize < fileSize) ? (startIndex + partsGroupSize)
                        : fileSize;
                // Groups are subList views, so their elements are the same part objects held in
                // fileParts; fetchDownloadSign sets signs on those objects.
                List<FShareFilePart> subList = downloadFile.thumbnailParts
                        .subList(startIndex, endIndex);

                subFilePartLists.add(subList);

                LogUtil.I(getName(), "prepareSubFilePartLists:"
                        + " resumePartList Sublist " + subList.toString());
            }
        }
        // 否则返回总分包列表
        else {
            // Fresh download: the same ceiling split over the full part list.
            int partsSize = downloadFile.fileParts.size();
            // 此时总共需要请求的下载令牌次数.
            int subListCount = partsSize / partsGroupSize;
            if (partsSize % partsGroupSize != 0) {
                subListCount++;
            }
            // 切割整体分包数据.
            for (int i = 0; i < subListCount; i++) {
                int startIndex = i * partsGroupSize;
                int endIndex = (startIndex + partsGroupSize < partsSize) ? (startIndex + partsGroupSize)
                        : partsSize;

                List<FShareFilePart> subList = downloadFile.fileParts.subList(startIndex, endIndex);

                subFilePartLists.add(subList);

                LogUtil.I(getName(), "prepareSubFilePartLists:" + " partList Sublist "
                        + subList.toString());
            }
        }
        return subFilePartLists;
    }


    /**
     * 向服务器发送拉取下载令牌的请求.
     *
     * @param file      -下载文件任务信息对象
     * @param needGetSign   -需要下载的分包列表
     * @param isFirstSign   -是首次请求该文件的下载令牌.
     * @return -请求执行状态, 成功时值为{@code TRANSACTION_CODE.SUCCESS}
     */
    private TRANSACTION_CODE fetchDownloadSign(FShareFile file, List<FShareFilePart> needGetSign,
                                                boolean isFirstSign) {
        TRANSACTION_CODE resultCode;
        // 此任务被 Pause.
        if (isPaused()) {
            resultCode = TRANSACTION_CODE.PAUSED;
        }
        // 此任务被 Cancel.
        else if (isCancelled()) {
            resultCode = TRANSACTION_CODE.CANCELLED;
        }
        // 此为正常任务
        else {
            // The sign request needs a stored database id and a server file id; if either is
            // missing it throws rather than returning an error code.
            if (file == null || file.fileDBId == -1 || file.fileId == null || file.fileId.length() <= 0) {
                throw new FileTransactionNullPointerException(getName()
                        + "getVideoDownloadSign: init VideoGetDownloadSignLoader error");
            }
            // Each call builds a new request for the same file, carrying the sharer id, target id,
            // file id and host.
            VideoGetDownloadSignLoader fShareUpLoader = new VideoGetDownloadSignLoader(file.uploaderUid,
                    file.targetId, file.fileId, EndpointConfig.getHost());

            // The processor is added to fileShareLoaders before execute so cancel can reach it
            // while it runs; it is not removed afterwards.
            VideoGetDownloadSignProcessor processor = new VideoGetDownloadSignProcessor(fShareUpLoader);
            // 保存以便取消使用.
            this.fileShareLoaders.add(processor);
            // 请求下载令牌
            VideoGetDownloadSignResponse fShareDownSignResponse = (VideoGetDownloadSignResponse) processor.execute();
            // 如果任务取消了,不再继续执行
            if (fShareUpLoader.cancelled) {
                // A cancelled request maps to PAUSED or CANCELLED from the transaction flags; if
                // neither flag is set the response is handled as usual.
                if (isPaused()) {
                    return TRANSACTION_CODE.PAUSED;
                } else if (isCancelled()) {
                    return TRANSACTION_CODE.CANCELLED;
                }
            }

            // A null response throws; every other outcome is turned into a code.
            if (fShareDownSignResponse == null) {
                throw new FileTransactionNullPointerException(getName()
                        + "getVideoDownloadSign: init VideoGetDownloadSignProcessor error");
            }

            // 保存错误码以判断是否需要重试.
            retryCount = fShareDownSignResponse.code.getCode();
            // 根据返回请求的状态反馈
            switch (fShareDownSignResponse.code) {
                // 请求成功
                case OK:
                {
                    // Success needs both a sign and a relative url. The url is stored once on the
                    // file and used by every part, while the sign is copied only into the parts of
                    // this group. Each later group overwrites file.url with its own response.
                    LogUtil.I(getName(), "getVideoDownloadSign: get response success. "
                            + fShareDownSignResponse.code);
                    // 保存此次批量签名任务中共用的signUrl
                    if (fShareDownSignResponse.sign != null && fShareDownSignResponse.sign.length() > 0
                            && fShareDownSignResponse.url != null && fShareDownSignResponse.url.length() > 0) {

                        // 此行返回的地址为相对地址,需要再加上endpoint执行get请求
                        file.url = EndpointConfig.getEndpoint() + fShareDownSignResponse.url;

                        // 赋予每个分包各自的令牌
                        for (FShareFilePart needGetFilePart : needGetSign) {
                            needGetFilePart.setSign(fShareDownSignResponse.sign);
                        }

                        resultCode = TRANSACTION_CODE.SUCCESS;
                    }
                    // 认为这个错误就是没有返回url和sign
                    else {
                        // An OK reply lacking the url or sign is treated as a server error.
                        resultCode = TRANSACTION_CODE.SERVER_ERROR;
                    }
                }
                break;
                // 该文件不存在
                case FILE_NOEXIST:
                {
                    // Each remaining reply code maps to one transaction code that doWork returns
                    // unchanged.
                    LogUtil.I(getName(), "getVideoDownloadSign: get response file not existed"
                            + " on server. " + fShareDownSignResponse.code);
                    resultCode = TRANSACTION_CODE.NOT_EXISTED;

                }
                break;
                // share文件过期
                case SHARE_EXPIRATION:
                {
                    LogUtil.I(getName(), "getVideoDownloadSign: get response file share expiration"
                            + " on server. " + fShareDownSignResponse.code);
                    resultCode = TRANSACTION_CODE.SHARE_EXPIRATION;
                }
                break;
                // 超时
                case SEND_TIMEOUT: {
                    LogUtil.I(getName(), "getVideoDownloadSign: get response timeout. "
                            + fShareDownSignResponse.code);
                    resultCode = TRANSACTION_CODE.TIMEOUT;
                }
                break;
                // 网络问题
                case GET_NETWORK_ERROR:
                {
                    LogUtil.I(getName(), "getVideoDownloadSign: get response network error. "
                            + fShareDownSignResponse.code);
                    resultCode = TRANSACTION_CODE.NETWORK_ERROR;
                }
                break;
                // 服务器错误
                default:
                {
                    LogUtil.I(getName(), "getVideoDownloadSign: get response server error. "
                            + fShareDownSignResponse.code);
                    resultCode = TRANSACTION_CODE.SERVER_ERROR;
                }
                break;
            }
        }
        return resultCode;
    }


    /**
     * 下载一个Part的数据
     *
     * @param file -下载文件任务信息对象
     * @param part -当前要下载的文件分包
     * @return -下载执行状态, 成功时值为{@code TRANSACTION_CODE.SUCCESS}
     */
    private TRANSACTION_CODE downloadPart(FShareFile file, FShareFilePart part) {
        TRANSACTION_CODE resultCode;
        // 此任务被 Pause.
        if (isPaused()) {
            resultCode = TRANSACTION_CODE.PAUSED;
        }
        // 此任务被 Cancel.
        else if (isCancelled()) {
            resultCode = TRANSACTION_CODE.CANCELLED;
        }
        // 此为正常任务
        else {
            // The part must have a sign from fetchDownloadSign, a start offset and a positive
            // size, and the file a path and url; any missing value throws.
            if (file.filePath == null || file.filePath.length() <= 0 || file.url == null
                    || file.url.length() <= 0 || part.getStart() == -1 || part.getSize() <= 0
                    || part.getSign() == null || part.getSign().length() <= 0) {
                throw new FileTransactionNullPointerException(getName()
                        + "startDownloadPart: init BOSDownloadLoader error");
            }

            // One loader per part, built from the file path, the shared url, this part's byte
            // range and its sign.
            DownloadLoader fShareDownloadLoader = new DownloadLoader(file.filePath, file.url,
                    part.getStart(), part.getSize(), part.getSign());
            // Progress weights: a full part counts 100 and the last part counts its size relative
            // to the first. For example, 4 parts whose last holds 65536 of 262144 bytes give rate
            // = 6553600 / 262144 = 25 and totalSize = 300 + 25 = 325.
            int partsSize = file.fileParts.size();
            int totalSize = 0;
            int partSize = 0;
            // 以首个分包大小为100计算总量,最后一个分包按比例折算
            if (partsSize > 1) {
                long lastSize = file.fileParts.get(partsSize - 1).getSize();
                long partSizeOnly = file.fileParts.get(0).getSize();
                long rate = (100 * lastSize) / (partSizeOnly);
                totalSize = (int) (100 * (partsSize - 1) + rate);
                partSize = (int) rate;
            } else {
                totalSize = 100;
                partSize = 100;
            }
            // Part numbers are treated as counting from 1, so only the part whose number equals
            // the part count uses the reduced weight; every other part weighs 100.
            if (partsSize != part.getNum()) {
                partSize = 100;
            }

            // Start offset in tenths of a percent: (num - 1) * 100000 / totalSize. In the example
            // above, part 2 starts at 100000 / 325 = 307, which is 30 whole percent.
            int progressPercent = 0;
            if (part.getNum() != 0) {
                progressPercent = (part.getNum() - 1) * 100000 / (totalSize);
            }

            int percent = progressPercent / 10;

            LogUtil.I(getName(), "startDownloadPart." + " totalPartsSize:" + totalSize
                    + " nowPartSize:" + partSize + " percent:" + percent + " milli:" + progressPercent);

            // 定义下载逻辑处理实例.
            DownloadPartProcessor fShareDownProcessor = new DownloadPartProcessor(
                    fShareDownloadLoader);

            // 首先要设置进度监听者.
            fShareDownProcessor.setProgressListener(new ProgressListener(percent, progressPercent,
                    partSize, totalSize));

            // 保存以便中途取消操作.
            this.bosLoaders.add(fShareDownProcessor);

            // 开始下载分包数据
            DataResponse bosDownloadResponse = (DataResponse) fShareDownProcessor.execute();

            // The processor leaves bosLoaders on every outcome, this null case included, so the
            // list holds only a download still in progress.
            if (bosDownloadResponse == null) {
                // 移除已结束的请求.
                this.bosLoaders.remove(fShareDownProcessor);

                throw new FileTransactionNullPointerException(getName()
                        + "startDownloadPart: init BOSDownloadResponse error");
            }

            // 保存错误码以判断是否需要重试.
            downloadErrorCode = bosDownloadResponse.responseCode.getCode();

            // 根据返回请求的状态反馈
            switch (bosDownloadResponse.responseCode) {
                // 下载成功
                case SUCCESS:
                // Both SUCCESS and PART_SUCCESS count as success for this part; the other codes
                // map to TIMEOUT, NETWORK_ERROR or SERVER_ERROR and end the run.
                case PART_SUCCESS: {
                    LogUtil.I(getName(), "startDownloadPart: get response success. "
                            + bosDownloadResponse.responseCode);
                    // 移除已结束的请求.
                    bosLoaders.remove(fShareDownProcessor);
                    resultCode = TRANSACTION_CODE.SUCCESS;
                }
                break;
                // 超时
                case SEND_TIMEOUT: {
                    LogUtil.I(getName(), "startDownloadPart: get response timeout. "
                            + bosDownloadResponse.responseCode);
                    // 移除已结束的请求.
                    bosLoaders.remove(fShareDownProcessor);
                    resultCode = TRANSACTION_CODE.TIMEOUT;
                }
                break;
                // 网络问题
                case GET_NETWORK_ERROR: {
                    LogUtil.I(getName(), "startDownloadPart: get response network error. "
                            + bosDownloadResponse.responseCode);
                    // 移除已结束的请求.
                    bosLoaders.remove(fShareDownProcessor);
                    resultCode = TRANSACTION_CODE.NETWORK_ERROR;
                }
                break;
                // 服务器错误
                default: {
                    LogUtil.I(getName(), "startDownloadPart: get response server error. "
                            + bosDownloadResponse.responseCode);
                    // 移除已结束的请求.
                    bosLoaders.remove(fShareDownProcessor);
                    resultCode = TRANSACTION_CODE.SERVER_ERROR;
                }
                break;
            }
        }
        return resultCode;
    }


    /**
     * 验证下载后本地文件是否合法
     *
     * @param file -下载文件任务信息对象
     * @return -验证执行状态, 成功时值为{@code TRANSACTION_CODE.SUCCESS}
     */
    private TRANSACTION_CODE validateFile(FShareFile file, VideoEntity videoEntity) {
        TRANSACTION_CODE resultCode;

        // Bad arguments throw; a missing file or one of the wrong length returns
        // LOCAL_GET_FILE_ERROR.
        if (file == null || file.filePath == null || file.filePath.length() == 0 || file.fileSize <= 0) {
            throw new FileTransactionNullPointerException(getName() + "validateFile: param error");
        }

        File localFile = new File(file.filePath);
        // Matching fileSize is the only check made. The file then moves to a name built from
        // current milliseconds, the video's md5 and an .mp4 suffix, and that path becomes both
        // file.filePath and the entity's originalVideoUrl, with handled set to 1.
        if (localFile.exists() && localFile.length() == file.fileSize) {
            String newFilePath = buildDownloadPath(System.currentTimeMillis() + videoEntity.videoMd5 + ".mp4");
            FileUtils.moveFile(file.filePath, newFilePath, true);
            file.filePath = newFilePath;
            videoEntity.originalVideoUrl = file.filePath;
            videoEntity.handled = 1;
            resultCode = TRANSACTION_CODE.SUCCESS;
        } else {
            resultCode = TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
        }
        return resultCode;
    }

    /**
     * 生成下载目录下的文件路径,路径必须位于下载目录之内
     *
     * @param name -文件名
     * @return -文件路径
     */
    private String buildDownloadPath(String name) {
        // Returns the plain joined path, but only after checking its canonical form; a name such
        // as "../x.mp4" resolves above the download directory, fails the prefix test and throws.
        String path = Constant.DOWNLOAD_DIR + name;
        try {
            String base = new File(Constant.DOWNLOAD_DIR).getCanonicalPath();
            // The trailing separator makes the prefix test match only entries inside the
            // directory, so a sibling whose name merely begins with the same text is rejected.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            if (target.startsWith(base)) {
                return path;
            }
        } catch (IOException e) {
            // An IOException from canonicalization is logged and still ends in the exception
            // below, so a path is returned only when the check passes.
            LogUtil.I(getName(), "buildDownloadPath: " + e.getMessage());
        }
        throw new FileTransactionNullPointerException(getName()
                + "buildDownloadPath: invalid file name");
    }

    @Override
    public String getName() {
        return "VideoDownloadMultiplePartTransaction";
    }

    /**
     * 任务取消操作.
     */
    @Override
    public void cancel() {
        // 取消只针对有网络请求的部分进行
        // 当前已经PAUSE.
        if (isPaused()) {
            // Acts only when the transaction is already marked paused or cancelled; with neither
            // flag set this does nothing. It cancels every sign processor ever added, since
            // fetchDownloadSign never removes them, and any download processor still in
            // bosLoaders.
            if (fileShareLoaders != null
                    && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor fileShareLoader : fileShareLoaders) {
                    fileShareLoader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }

        // 当前已经CANCEL.
        if (isCancelled()) {
            // Same cancellation under the cancelled flag; the next stage check in doWork then ends
            // the run.
            if (fileShareLoaders != null
                    && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor fileShareLoader : fileShareLoaders) {
                    fileShareLoader.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosLoader : bosLoaders) {
                    bosLoader.cancel();
                }
            }
        }
    }

    /**
     * 下载进度监听器.
     */
    private class ProgressListener implements com.baidu.hi.file.bos.loader.ProgressListener {

        /**
         * Last whole percent sent to listeners; it starts at the part's start percent and only
         * rises.
         */
        private int percent;

        /**
         * Where this part begins, in tenths of a percent of the whole file.
         */
        private final int offset;

        /**
         * Weight of this part, in the units downloadPart computes (100 per full part); totalSize
         * is the weight of the whole file.
         */
        private final int partSize;

        private final int totalSize;

        /**
         * @param percent 进度百分比
         */
        ProgressListener(int percent, int offset, int partSize, int totalSize) {
            super();
            this.percent = percent;
            this.offset = offset;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        /**
         * 文件下载进度回调
         *
         * @param uploaded       -已经处理的字节
         * @param totalToUpload  -总处理字节
         */
        @Override
        public void onProgress(long uploaded, long totalToUpload) {
            // 转化成百分数
            if (totalToUpload >= uploaded) {
                // Scales this part's bytes to tenths of a percent of the file and adds the part's
                // offset. In the running example, the end of part 2 gives 1000 * 100 / 325 = 307
                // plus 307 = 614, or 61 percent, matching 200 of 325 weight units.
                int progress = (int) (1000 * uploaded * partSize / totalToUpload / totalSize) + offset;
                progress = progress / 10;
                // Listeners hear only increases, so repeated or smaller values cause no events;
                // callbacks reporting more bytes than the total are skipped by the check above.
                if (progress > percent) {
                    percent = progress;

                    LogUtil.I(getName(), "Download Progress: " + percent);

                    // 通知下载进度
                    if (getListeners() != null) {
                        for (FShareTransactionListener mHandle : getListeners()) {
                            if (mHandle != null) {
                                mHandle.onProgress(percent);

                            }
                        }
                    }
                }
            }
        }
    }
}
