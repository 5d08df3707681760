/*
 * Builds lists of local file entries and media items on a pool thread, and delivers each result by
 * posting a FileDataRetEvent through the application's event bus instead of returning it. Each
 * public load method wraps its work in a Runnable handed to ThreadPoolManager, so the call returns
 * at once and a subscriber receives the event later. The event's path field carries the scanned
 * directory, the album bucket as text, or a fixed marker string, so subscribers can tell results
 * apart; loadType and dataType get fixed numeric codes per method. listFiles is the only
 * synchronous piece: it scans one directory, sorts it and filters the entries by FILE_TYPE.
 */
package com.baidu.hi.file.data;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.CallInfo;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.file.bos.FileTypeDetector;
import com.baidu.hi.file.local.FileItem;
import com.baidu.hi.file.local.FileSortComparator;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.file.view.FileSendChooser;
import com.baidu.hi.utils.PhotoQuery;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件数据加载者,加载完之后使用eventbus进行消息通知.由订阅方接收和渲染.
 * 定义一系列的接口,进行不同的数据加载
 */


public class FileDataLoader {
    /**
     * 获取对应的虚拟目录
     */
    public void loadVirtualDirectories(final Context context) {
        // The Runnable reads string resources from context when it runs on the pool thread, so the
        // context must still be usable at that point.
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                List<FileItem> retList = new ArrayList<>();
                FileItem downloadsFileItem = new
                        FileItem(FileSendChooser.PATH_VIRTUAL_DOWNLOAD,
                        context.getResources().getString(R.string.file_send_choose_downloaded),
                        R.drawable.file_icon_download);
                FileItem albumFileItem = new
                        FileItem("virtual_album",
                        context.getResources().getString(R.string.file_send_choose_local_album),
                        R.drawable.file_icon_album);
                FileItem memFileItem = new
                        FileItem(FileSendChooser.PATH_VIRTUAL_MEMORY,
                        context.getResources().getString(R.string.file_send_choose_memory),
                        R.drawable.file_icon_memory);
                FileItem sdFileItem = new
                        FileItem(FileSendChooser.PATH_VIRTUAL_SD,
                        context.getResources().getString(R.string.file_send_choose_sd_card),
                        R.drawable.file_icon_sd);
                retList.add(downloadsFileItem);
                retList.add(albumFileItem);
                retList.add(memFileItem);
                // The SD card entry is added only when external storage is MEDIA_MOUNTED at the
                // moment the task runs, so the list holds three or four entries in a fixed order.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    retList.add(sdFileItem);
                }
                FileDataRetEvent event = new FileDataRetEvent();
                // The path is set to the literal "*" rather than a real directory, and that value
                // is what a subscriber sees for this listing.
                event.path = "*";
                event.fileList = retList;
                event.loadType = 102;
                HiApplication.getInstance().postBusEvent(event);
            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 获取文件列表
     *
     * @param path 路径
     */
    public void loadFiles(final String path, final FILE_TYPE fileType) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // listFiles never returns null, so the event always carries a list, which is empty
                // when the path is blank, missing, not a directory or has no visible entries.
                List<FileItem> retList = listFiles(path, fileType);
                FileDataRetEvent event = new FileDataRetEvent();
                event.path = path;
                event.loadType = 102;
                event.fileList = retList;
                event.fileType = fileType;
                HiApplication.getInstance().postBusEvent(event);
            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 列出指定目录下的文件列表
     *
     * @param rootPath 根目录
     * @return 文件列表
     */
    List<FileItem> listFiles(String rootPath, FILE_TYPE fileType) {
        // Every early exit returns this same empty list; File.listFiles yields null when rootPath
        // names a plain file or cannot be read, which also ends here.
        List<FileItem> retList = new ArrayList<>();
        if (TextUtils.isEmpty(rootPath)) {
            return retList;
        }
        File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            return retList;
        }
        // get all the file
        File[] files = rootFile.listFiles();
        if (null == files || files.length <= 0) {
            return retList;
        }
        // Sorting happens before filtering, so the returned items keep directories first and names
        // in case-insensitive order.
        Arrays.sort(files, new FileSortComparator());
        for (File file : files) {
            String fileName = file.getName();
            // skip hidden files and empty files
            if ((fileName.length() > 0 && fileName.startsWith(".")) || file.length() == 0) {
                continue;
            }

            // Directories get FOLDER here, but item.fileType is assigned only in the file branch,
            // so directory items keep the UNKNOWN default from FileItem.
            FILE_TYPE imType;

            FileItem item = new FileItem();
            item.filePath = file.getAbsolutePath();
            item.fileName = fileName;

            // This stays null for directories, and that null is what the DOCUMENT and OTHERS
            // checks below receive.
            String fileExtension = null;

            if (file.isDirectory()) {
                item.isDirectory = true;
                imType = FILE_TYPE.FOLDER;
            } else {
                item.isDirectory = false;
                fileExtension = FileUtil.getFileExtension(item.filePath);
                if (TextUtils.isEmpty(fileExtension)) {
                    imType = FILE_TYPE.OTHERS;
                } else {
                    imType = FileTypeDetector.detectFileType(fileExtension);
                }
                item.fileType = imType;
                item.fileSize = FileUtil.getFileSizeByPath(item.filePath);
                item.createTime = file.lastModified();
            }
            // Example: with NOT_FOLDER every file passes and every directory is dropped; with
            // FOLDER only directories pass, through the imType equality; with ALL every visible
            // entry passes.
            if (
                //所有文件
                    fileType == FILE_TYPE.ALL
                            //指定类型
                            || fileType == imType
                            //文档类型
                            || (fileType == FILE_TYPE.DOCUMENT && FileTypeDetector.isInSpecialList(fileExtension))
                            //不在已知的任何列表
                            || (fileType == FILE_TYPE.OTHERS && FileTypeDetector.isNotInKnownLists(fileExtension))
                            //排除文件夹
                            || (fileType == FILE_TYPE.NOT_FOLDER && imType != FILE_TYPE.FOLDER)
                    ){
                retList.add(item);
            }
        }
        return retList;
    }

    /**
     * 加载相册列表
     */
    public void loadAlbumFolders(final Context context) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // Album folders come back as CallInfo objects and go into folderList, not
                // fileList.
                List<CallInfo> albumFolders = PhotoQuery.getInstance().getAlbumList(context, 1000);
                FileDataRetEvent retEvent = new FileDataRetEvent();
                retEvent.folderList = albumFolders;
                retEvent.path = "virtual_album";
                retEvent.loadType = 102;
                HiApplication.getInstance().postBusEvent(retEvent);
            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 加载指定相册下的照片信息
     */
    public void loadAlbumPhotos(final Context context, final long bucket) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                List<Photo> albumFolders = PhotoQuery.getInstance()
                        .getPhotosInBucket(context, bucket);

                FileDataRetEvent retEvent = new FileDataRetEvent();
                retEvent.photoList = albumFolders;
                retEvent.dataType = 202;
                // The bucket and all-videos loaders set loadType 101, while the path-based loaders
                // and the file listings set 102.
                retEvent.loadType = 101;
                // The bucket id becomes the path as text, e.g. bucket 42 gives "42".
                retEvent.path = bucket + "";

                HiApplication.getInstance().postBusEvent(retEvent);

            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 加载指定路径下的照片信息
     */
    public void loadAlbumPhotosByPath(final Context context, final String rootPath) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                List<Photo> albumFolders = PhotoQuery.getInstance()
                        .getImagesByPathPrefix(context, rootPath);

                FileDataRetEvent retEvent = new FileDataRetEvent();
                retEvent.photoList = albumFolders;
                retEvent.dataType = 202;
                retEvent.loadType = 102;
                retEvent.path = rootPath;

                HiApplication.getInstance().postBusEvent(retEvent);

            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 加载所有视频信息
     */
    public void loadAllPhotos(final Context context) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // This queries getAllVideos and tags the result with dataType 201, the same code
                // loadPhotosByPath uses for its video query; the two image loaders use 202.
                List<Photo> albumFolders = PhotoQuery.getInstance().getAllVideos(context);

                FileDataRetEvent retEvent = new FileDataRetEvent();
                retEvent.photoList = albumFolders;
                retEvent.dataType = 201;
                retEvent.loadType = 101;
                retEvent.path = "0";
                HiApplication.getInstance().postBusEvent(retEvent);

            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }

    /**
     * 加载指定路径下的视频信息
     */
    public void loadPhotosByPath(final Context context, final String rootPath) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                List<Photo> albumFolders = PhotoQuery.getInstance()
                        .getVideosByPathPrefix(context, rootPath);

                FileDataRetEvent retEvent = new FileDataRetEvent();
                retEvent.photoList = albumFolders;
                retEvent.dataType = 201;
                retEvent.loadType = 102;
                retEvent.path = rootPath;
                HiApplication.getInstance().postBusEvent(retEvent);

            }
        };
        ThreadPoolManager.getInstance().addTask(mRunnable);
    }
}
