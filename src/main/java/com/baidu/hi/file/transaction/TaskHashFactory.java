package com.baidu.hi.file.transaction;

import com.baidu.hi.file.fileshare.FShareFile;

/**
 * Each method builds a throwaway transaction only to read the hashCode that the real task is
 * registered under. The arguments, including isUpload, must match those of the real task, or the
 * ids differ. If a class extends AbstractFileTransaction, building it here also registers it with
 * TransactionManager. Since it is never run, it is never unregistered.
 */
public class TaskHashFactory {
    /**
     * 根据 groupId、文件名以及文件size计算hashId
     *
     * @param groupId  groupId
     * @param fileName 文件名
     * @param fileSize 文件size
     * @param isUpload 上传、下载
     * @return hashId
     */
    public int hashGroupTask(final String groupId, final String fileName, long fileSize, final boolean isUpload) {
        return new PicWebAppUploadTransact(groupId, fileName, fileSize, isUpload).hashCode();
    }


    /**
     * 获取群上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传, 下载
     * @return hashId
     */
    public int hashGroupUploadTask(FShareFile file, boolean isUpload) {
        return new GroupUploadFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取fs上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传或下载
     * @return hashId
     */
    public int hashFShareUploadTask(FShareFile file, boolean isUpload) {
        return new FShareFileUploadTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取topic分片上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashTopicMultipartUploadTask(FShareFile file, boolean isUpload) {
        return new TopicUploadMultipartFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取topic上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashTopicUploadTask(FShareFile file, boolean isUpload) {
        return new TopicUploadFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取用户分片上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashUserMultipartUploadTask(FShareFile file, boolean isUpload) {
        return new UserUploadMultipartFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取用户单次上传任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashUserOneShotUploadTask(FShareFile file, boolean isUpload) {
        return new UserUploadOneShotFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取群文件下载任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashGroupDownloadTask(FShareFile file, boolean isUpload) {
        return new DownloadGroupFileTransaction(file, isUpload).hashCode();
    }

    /**
     * 获取分片下载任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashMultipartDownloadTask(FShareFile file, boolean isUpload) {
        return new MultipartFileDownloadTransaction(file, isUpload).hashCode();
    }


    /**
     * 获取topic分片下载任务hashId
     *
     * @param file     任务文件
     * @param isUpload 上传、下载
     */
    public int hashTopicMultipartDownloadTask(FShareFile file, boolean isUpload) {
        return new TopicDownloadMultipartFileTransaction(file, isUpload).hashCode();
    }
}
