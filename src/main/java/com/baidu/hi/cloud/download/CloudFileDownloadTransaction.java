/*
 * Downloads one cloud-stored file to a local path in fixed-size byte ranges and reports combined
 * progress to the transaction's listeners. The steps run in order: an existing local copy is
 * checked, the file is cut into parts, and the parts are grouped by network type. Each group gets
 * its own download signature, and the group's parts are then fetched one after another. A final
 * existence check on the local file ends the run. Every step returns a TRANSACTION_CODE, and the
 * first code that is not SUCCESS ends the run. In-flight processors are kept in the inherited
 * fileShareLoaders and bosLoaders lists so that cancel() can reach them from another call.
 */
package com.baidu.hi.cloud.download;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.cloud.requests.DownloadGetSignLoader;
import com.baidu.hi.cloud.processors.DownloadGetSignProcessor;
import com.baidu.hi.cloud.responses.DownloadGetSignResponse;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.bos.loader.DownloadLoader;
import com.baidu.hi.file.bos.loader.ProgressListener;
import com.baidu.hi.file.bos.processor.BaseProcessor;
import com.baidu.hi.file.bos.processor.DownloadPartProcessor;
import com.baidu.hi.file.bos.response.DataResponse;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.FShareFilePart;
import com.baidu.hi.file.fileshare.listener.FShareTransactionListener;
import com.baidu.hi.file.fileshare.processor.AbstractHttpProcessor;
import com.baidu.hi.file.transaction.AbstractFileTransaction;
import com.baidu.hi.file.transaction.FileTransactionNullPointerException;
import com.baidu.hi.file.transaction.TRANSACTION_CODE;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one FShareFile for its whole life; the steps read its filePath, fileKey, fileId and
 * fileSize, and write its fileParts and url.
 */
public class CloudFileDownloadTransaction extends AbstractFileTransaction {
    private static final String TAG = "CloudFileDownloadTransaction";

    /**
     * Shared by every step; initPartList fills fileParts and requestDownloadSign overwrites url
     * once per group, so the steps only work in the order doWork calls them.
     */
    private final FShareFile shareFile;

    public CloudFileDownloadTransaction(FShareFile shareFile) {
        this.shareFile = shareFile;
    }

    /**
     * 按照步骤执行方法
     *
     * @return 执行事务所在步骤最终的结果
     */
    @Override
    public TRANSACTION_CODE doWork() {
        // ALREADY_EXIST is not SUCCESS, so a matching local copy ends the transaction here with no
        // network request.
        TRANSACTION_CODE result = checkFileExists(shareFile);
        if (result != TRANSACTION_CODE.SUCCESS) {
            return result;
        }

        result = initPartList(shareFile);
        if (result != TRANSACTION_CODE.SUCCESS) {
            return result;
        }
        // Throws rather than returns a code when the context or the part list is missing; the
        // exception leaves doWork unhandled.
        final List<List<FShareFilePart>> partListList = splitPartListByNetwork(shareFile);

        for (List<FShareFilePart> partList : partListList) {
            // The signature must come before the group's parts are downloaded, because
            // downloadPart throws when a part has no sign.
            result = requestDownloadSign(shareFile, partList);
            if (result != TRANSACTION_CODE.SUCCESS) {
                return result;
            }
            LogUtil.d(TAG, "CloudDownload::request sign finish. " + result);
            // Parts in a group are fetched one at a time on this thread, so at most one download
            // processor is in bosLoaders at once.
            for (FShareFilePart part : partList) {
                result = downloadPart(shareFile, part);
                //下载一分片文件
                if (result != TRANSACTION_CODE.SUCCESS) {
                    return result;
                }
                LogUtil.d(TAG, "CloudDownload::file part download finish. " + result);
            }
            LogUtil.d(TAG, "CloudDownload::file download finish. ");
        }

        // Runs only after every group succeeded; it checks that the file exists, not its md5.
        result = validateFile(shareFile);
        if (result != TRANSACTION_CODE.SUCCESS) {
            return result;
        }

        return TRANSACTION_CODE.SUCCESS;
    }


    /**
     * 检查文件是否已在本地存在,
     * 本地已存在且md5一致时放弃下载, 不一致时删除本地文件
     * @param shareFile 要检查存在的文件
     */
    private TRANSACTION_CODE checkFileExists(FShareFile shareFile) {
        //--- 0.事务各环节状态检查:中断
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // A pause or cancel is checked before the disk is touched, the same as at the start of
        // every later step.
        File file = new File(shareFile.filePath);
        if (file.exists()) {
            //1.计算md5
            String md5 = FileUtil.getFileMd5(shareFile.filePath);
            //2.和本地文件对比,是一致还是不一致而删除
            if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(shareFile.fileKey)) {
                // The md5 of the local file is compared case-insensitively with fileKey, so
                // fileKey is expected to hold the file's md5 as hex.
                LogUtil.d(TAG, "CloudDownload::isFileExist existed:" + md5);
                return TRANSACTION_CODE.ALREADY_EXIST;
            } else {
                // An empty md5 or a mismatch sends the file here; even when the delete fails, only
                // a log line is written and the method still returns SUCCESS.
                LogUtil.e(TAG, "CloudDownload::isFileExist deleted:" + shareFile.fileKey + "|" + md5);
                boolean delResult = file.delete();
                if (!delResult) {
                    LogUtil.e(TAG, "CloudDownload::isFileExist del file failed");
                }
            }
        }
        return TRANSACTION_CODE.SUCCESS;
    }

    /**
     * Cuts fileSize bytes into consecutive ranges of partSize, numbering parts from 1; with
     * fileSize 614400 and partSize 262144 it yields parts 1, 2 and 3 starting at 0, 262144 and
     * 524288 with sizes 262144, 262144 and 90112.
     */
    private static List<FShareFilePart> createFileParts(long fileSize, int partSize) {
        List<FShareFilePart> fileParts = new ArrayList<>();
        if (fileSize > 0) {
            long start;
            long size;
            // Rounds the part count up, so a remainder gets its own, shorter, last part.
            int num = (int)(fileSize / partSize);
            if (fileSize % partSize != 0) {
                num++;
            }
            for (int i = 0; i < num; i++) {
                // Casting to long before the multiply keeps the offset from overflowing int on
                // files larger than 2 GB.
                start = (long)partSize * i;
                // Only the last part can be shorter than partSize; each earlier part has exactly
                // partSize bytes.
                size = fileSize - start < partSize ? (fileSize - start) : partSize;
                FShareFilePart part = new FShareFilePart(i + 1);
                part.setStart(start);
                part.setSize(size);
                fileParts.add(part);
            }
        } else {
            // A file of size zero or less still gets one part of size 0, so later steps always
            // have at least one part to sign and download.
            FShareFilePart part = new FShareFilePart(1);
            part.setStart(0);
            part.setSize(0);
            fileParts.add(part);
        }
        return fileParts;
    }

    /**
     * 分片：字节为单位
     *
     * @param shareFile {@link FShareFile}
     * @return 分片是否完成
     */
    private TRANSACTION_CODE initPartList(FShareFile shareFile) {
        //--- 0.事务各环节状态检查:中断
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        // A part list already on shareFile is kept as it is, so parts and any state they hold
        // carry over between runs of the same FShareFile.
        if (shareFile.fileParts != null && !shareFile.fileParts.isEmpty()) {
            LogUtil.d(TAG, "CloudDownload::Already has part list.");
            return TRANSACTION_CODE.SUCCESS;
        }
        // Each part is 256 KB; downloadPart's progress math takes the first part's size as the
        // full part size.
        final List<FShareFilePart> fileParts = createFileParts(shareFile.fileSize, 256 * 1024);
        if (fileParts == null || fileParts.isEmpty()) {
            LogUtil.d(TAG, "CloudDownload::Can not get part list.");
            return TRANSACTION_CODE.PREPARE_PARTS_ERROR;
        }
        shareFile.fileParts = fileParts;
        LogUtil.d(TAG, "CloudDownload::Init part list success.");
        return TRANSACTION_CODE.SUCCESS;
    }

    /**
     * 按网络类型把分片分组, 每组共用一个下载签名
     */
    private List<List<FShareFilePart>> splitPartListByNetwork(FShareFile shareFile) {
        // HiApplication.context is needed only to read the current network type.
        if (HiApplication.context == null) {
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::download file but context is null."
            );
        }
        if (shareFile == null || shareFile.fileParts == null || shareFile.fileParts.isEmpty()) {
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::download file partList empty."
            );
        }
        final List<List<FShareFilePart>> partListList = new ArrayList<>();

        // N is the number of parts that share one signature: 10 on Wi-Fi, 5 on 4G, 1 on 2G and 2
        // for any other type.
        int N = 2;
        final BOSNetworkTypeUtil.NETWORK_TYPE networkType = BOSNetworkTypeUtil.getNetworkType(HiApplication.context);
        switch (networkType) {
            case TYPE_WIFI: N = 10; break;
            case TYPE_4G: N = 5; break;
            case TYPE_2G: N = 1; break;
            default: break;
        }
        final int partngSize = shareFile.fileParts.size();
        // Group count rounded up; 12 parts with N = 5 give 3 groups.
        int times = partngSize / N;
        if (partngSize % N != 0) {
            times++;
        }
        for (int i = 0; i < times; i++) {
            final int begin = N * i;
            // Clamps the last group to the parts left, so 12 parts with N = 5 give sublists [0,5),
            // [5,10) and [10,12).
            final int end = N < partngSize - begin ? N : (partngSize - begin);
            // List.subList returns a view backed by shareFile.fileParts, so setting a sign on a
            // part through a group changes the same object held in fileParts.
            final List<FShareFilePart> list = shareFile.fileParts.subList(begin, begin + end);
            partListList.add(list);
            LogUtil.d(TAG, "CloudDownload::partList sub list: " + list.toString());
        }
        return partListList;
    }
    /**
     * 为一组分片请求下载签名
     *
     * @param shareFile {@link FShareFile}
     * @param fileParts 本组分片
     * @return 返回执行的结果
     */
    private TRANSACTION_CODE requestDownloadSign(FShareFile shareFile, List<FShareFilePart> fileParts) {
        LogUtil.d(TAG, "CloudDownload::getFileDownloadSign");
        //--- 0.事务各环节状态检查:中断
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        //--- 1.发起请求
        //1.1 fid格式检查
        if (shareFile == null || TextUtils.isEmpty(shareFile.fileId)) {
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::request sign fid missing."
            );
        }
        //1.2 发起sign请求
        LogUtil.d(TAG, "CloudDownload::1. request sign ...");
        // Signs by fileId alone, so every group sends the same request and only the sign applied
        // to the parts differs.
        final DownloadGetSignLoader signLoader = new DownloadGetSignLoader(shareFile.fileId);
        LogUtil.d(TAG, "CloudDownload::sign load: " + signLoader.toString());
        final DownloadGetSignProcessor signProcessor = new DownloadGetSignProcessor(signLoader);
        // The processor sits in fileShareLoaders only while execute() runs, which lets cancel()
        // abort the blocking request.
        fileShareLoaders.add(signProcessor);
        final DownloadGetSignResponse signResponse = (DownloadGetSignResponse) signProcessor.execute();
        fileShareLoaders.remove(signProcessor);
        //--- 2.请求内容进行错误、异常及状态检查
        if (signResponse == null) {
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::request sign response is null."
            );
        }
        // When the loader reports cancelled but neither paused nor cancelled is set, the response
        // is read as usual by the switch below.
        if (signLoader.cancelled) {
            if (isPaused()) {
                return TRANSACTION_CODE.PAUSED;
            }
            if (isCancelled()) {
                return TRANSACTION_CODE.CANCELLED;
            }
        }
        //--- 3.成功发送消息给服务器
        LogUtil.d(TAG, "CloudDownload::sign response: " + signResponse.toString());
        workerCount = signResponse.code.getCode();
        //--- 4.服务器返回响应码
        TRANSACTION_CODE responseCode = TRANSACTION_CODE.SUCCESS;
        switch (signResponse.code) {
            case OK:
                if (TextUtils.isEmpty(signResponse.sign) || TextUtils.isEmpty(signResponse.url)) {
                    LogUtil.e(TAG, "CloudDownload::sign response OK but args error.");
                    responseCode = TRANSACTION_CODE.SERVER_ERROR;
                    break;
                }
                //4.1 设置下载结点
                final String endPoint = EndpointConfig.getEndpoint();
                // The full download URL is the configured endpoint plus the returned path; it is
                // stored on shareFile, so the last group's response is the one later parts use.
                shareFile.url = endPoint + signResponse.url;
                //4.2 设置签名
                for (FShareFilePart filePart : fileParts) {
                    // The sign is written only to this group's parts, which is why each group
                    // needs its own request before its parts download.
                    filePart.setSign(signResponse.sign);
                }
                break;
            // Both not-exist codes become NOT_EXISTED; codes the switch does not name become
            // SERVER_ERROR.
            case FILE_NOEXIST:
            case DOUBLE_FILE_NOEXIST:
                LogUtil.e(TAG, "CloudDownload::sign response file not exist." + signResponse.code);
                responseCode = TRANSACTION_CODE.NOT_EXISTED;
                break;
            case SHARE_EXPIRATION:
                LogUtil.e(TAG, "CloudDownload::sign response SHARE_EXPIRATION.");
                responseCode = TRANSACTION_CODE.SHARE_EXPIRATION;
                break;
            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudDownload::sign response SEND_TIMEOUT.");
                responseCode = TRANSACTION_CODE.TIMEOUT;
                break;
            case GET_NETWORK_ERROR:
                LogUtil.e(TAG, "CloudDownload::sign response GET_NETWORK_ERROR.");
                responseCode = TRANSACTION_CODE.NETWORK_ERROR;
                break;
            case BDUSS_EXPIRE:
                LogUtil.e(TAG, "CloudDownload::sign response BDUSS_EXPIRE.");
                responseCode = TRANSACTION_CODE.BDUSS_ERROR;
                break;
            default:
                LogUtil.e(TAG, "CloudDownload::sign response unknown error.");
                responseCode = TRANSACTION_CODE.SERVER_ERROR;
                break;
        }

        return responseCode;
    }

    /**
     * 下载一分片文件
     *
     * @param shareFile {@link FShareFile}
     * @param filePart  分片
     * @return 返回下载结果
     */
    private TRANSACTION_CODE downloadPart(FShareFile shareFile, FShareFilePart filePart) {
        LogUtil.d(TAG, "CloudDownload::startDownloadPart");
        //--- 0.事务各环节状态检查:中断
        if (isPaused()) {
            return TRANSACTION_CODE.PAUSED;
        }
        if (isCancelled()) {
            return TRANSACTION_CODE.CANCELLED;
        }
        //--- 1.发起下载一分片
        //1.1 filePath/url/sign检查
        if (TextUtils.isEmpty(shareFile.filePath)
                || TextUtils.isEmpty(shareFile.url)
                || TextUtils.isEmpty(filePart.getSign())
                || filePart.getStart() == -1 || filePart.getSize() < 0) {
            // A start of -1 or a negative size marks a part that was never filled in; size 0 is
            // allowed for empty files.
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::download file info missing. "
            );
        }
        //1.2 发起下载请求
        LogUtil.d(TAG, "CloudDownload::2. download a part of file ...");
        // Each part is a separate ranged download written into the same local file at the part's
        // start offset.
        final DownloadLoader downloadLoader = new DownloadLoader(shareFile.filePath, shareFile.url, filePart.getStart(), filePart.getSize(), filePart.getSign());
        LogUtil.d(TAG, "CloudDownload::download load: " + downloadLoader.toString());
        // 进度按百分之一分片计: 除最后一片外每片记100, 最后一片按其与首片的大小比例计
        int totalPartsSize = 100;
        // Progress is kept in thousandths: every part but the last counts 100 units, and the last
        // counts its size as a percentage of the first part's size.
        final int size = shareFile.fileParts.size();
        int nowPartSize = 100;
        if (size > 1) {
            // With 3 parts and a last part of 90112 bytes, nowPartSize is 90112 * 100 / 262144 =
            // 34 and totalPartsSize is 2 * 100 + 34 = 234; with one part both stay 100.
            nowPartSize = (int)(shareFile.fileParts.get(size - 1).getSize() * 100 / shareFile.fileParts.get(0).getSize());
            totalPartsSize = (size - 1) * 100 + nowPartSize;
        }
        // Only the part whose number equals the part count, which is the last, keeps the reduced
        // weight; every other part weighs 100.
        if (size != filePart.getNum()) {
            nowPartSize = 100;
        }
        int percent = 0;
        if (filePart.getNum() != 0) {
            // The base is the share of earlier parts in thousandths; for part 2 of the 234-unit
            // example it is 100000 / 234 = 427, or 42.7%.
            percent = (filePart.getNum() - 1) * 100000 / totalPartsSize;
        }
        LogUtil.d(TAG, "CloudDownload::totalPartsSize: " + totalPartsSize + " nowPartSize:" + nowPartSize + " percent:" + percent / 10 + " milli:" + percent);
        final DownloadPartProcessor downloadProcessor = new DownloadPartProcessor(downloadLoader);
        downloadProcessor.setProgressListener(new PartProgressListener(percent, nowPartSize, totalPartsSize));
        // Registered before execute() so cancel() can stop the download; every branch below
        // removes it, including the null response branch before it throws.
        bosLoaders.add(downloadProcessor);
        final DataResponse responseCode = (DataResponse) downloadProcessor.execute();
        //--- 2.请求内容进行错误、异常及状态检查
        if (responseCode == null) {
            bosLoaders.remove(downloadProcessor);
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::response null. "
            );
        }
        //--- 3.成功发送消息给服务器
        //--- 4.服务器返回响应码
        final TRANSACTION_CODE result;
        retryCount = responseCode.responseCode.getCode();
        // SUCCESS and PART_SUCCESS both count as a finished part; a timeout or network error
        // becomes its own code, and anything else becomes SERVER_ERROR.
        switch (responseCode.responseCode) {
            case SUCCESS:
            case PART_SUCCESS:
                result = TRANSACTION_CODE.SUCCESS;
                bosLoaders.remove(downloadProcessor);
                break;
            case SEND_TIMEOUT:
                LogUtil.e(TAG, "CloudDownload::download response SEND_TIMEOUT.");
                result = TRANSACTION_CODE.TIMEOUT;
                bosLoaders.remove(downloadProcessor);
                break;
            case GET_NETWORK_ERROR:
                LogUtil.e(TAG, "CloudDownload::download response GET_NETWORK_ERROR.");
                result = TRANSACTION_CODE.NETWORK_ERROR;
                bosLoaders.remove(downloadProcessor);
                break;
            default:
                LogUtil.e(TAG, "CloudDownload::download response unknown error.");
                result = TRANSACTION_CODE.SERVER_ERROR;
                bosLoaders.remove(downloadProcessor);
                break;
        }
        return result;
    }

    /**
     * A new listener is made for each part, so its remembered percent starts at 0 and the first
     * report of a new part always reaches the listeners.
     */
    private class PartProgressListener implements ProgressListener {
        private final int basePercent;
        private final int partSize;
        private final int totalSize;
        /**
         * Last whole percent sent, so listeners only see values that rise within a part.
         */
        private int percent = 0;

        PartProgressListener(int basePercent, int partSize, int totalSize) {
            this.basePercent = basePercent;
            this.partSize = partSize;
            this.totalSize = totalSize;
        }

        @Override
        public void onProgress(long p, long t) {
            // Reports where the byte count is above the total are dropped.
            if (t >= p) {
                // Adds the part's share, scaled by bytes done, to the base and turns thousandths
                // into whole percent; in the 234-unit example, part 2 finished gives (427 + 427) /
                // 10 = 85, and the last part finished gives (854 + 145) / 10 = 99.
                final int newPercent = (basePercent + (int)(1000 * p * partSize / t / totalSize)) / 10;
                // Repeated or smaller values are not sent, which limits callbacks to at most one
                // per whole percent.
                if (newPercent > percent) {
                    percent = newPercent;
                    if (CloudFileDownloadTransaction.this.getListeners() != null) {
                        for (FShareTransactionListener fileTransactionListener : CloudFileDownloadTransaction.this.getListeners()) {
                            if (fileTransactionListener != null) {
                                fileTransactionListener.onProgress(percent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 文件校验
     *
     * @param shareFile {@link FShareFile}
     */
    private TRANSACTION_CODE validateFile(FShareFile shareFile) {
        //--- 1.参数检查
        if (shareFile == null || TextUtils.isEmpty(shareFile.filePath)) {
            throw new FileTransactionNullPointerException(
                    TAG + "::CloudDownload::validateFile: param error"
            );
        }
        //--- 2.本地检查文件是否存在
        final File file = new File(shareFile.filePath);
        // A missing file becomes LOCAL_GET_FILE_ERROR rather than an exception.
        return file.exists() ? TRANSACTION_CODE.SUCCESS : TRANSACTION_CODE.LOCAL_GET_FILE_ERROR;
    }

    @Override
    public String getName() {
        return "CloudFileDownloadTransaction";
    }

    /**
     * 取消该动作
     * 根据不同的状态，取消不同的任务
     * 1）如果为暂停状态，可能有多个任务 在执行，将它们
     * 都取消掉。
     * 2）如果为取消状态，可能有多个任务 在执行，将它们
     * 都取消掉。
     */
    @Override
    public void cancel() {
        // Both the paused branch and the cancelled branch stop every processor still in flight in
        // both lists; when neither state is set, nothing is stopped.
        if (isPaused()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor httpProcessor : fileShareLoaders) {
                    httpProcessor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosProcessor : bosLoaders) {
                    bosProcessor.cancel();
                }
            }
        }
        // The requests stopped here return to the blocked step, which then reads isPaused() or
        // isCancelled() to pick PAUSED or CANCELLED.
        if (isCancelled()) {
            if (fileShareLoaders != null && fileShareLoaders.size() > 0) {
                for (AbstractHttpProcessor httpProcessor : fileShareLoaders) {
                    httpProcessor.cancel();
                }
            }
            if (bosLoaders != null && bosLoaders.size() > 0) {
                for (BaseProcessor bosProcessor : bosLoaders) {
                    bosProcessor.cancel();
                }
            }
        }
    }
}
