/*
 * Maps local file paths to ACTION_VIEW intents whose data is a FileProvider content URI and whose
 * MIME type follows the file extension, then launches them through startActivitySafely, which
 * shows a toast when no app can handle the intent. The same extensions drive getFileTypeIndex,
 * which sorts names into document, image, audio and video groups so buildLocalFilePath can choose
 * a cloud-file directory. Cache and temp paths are made unique by adding a "(n)" counter before
 * the extension. openOfficeFile hands a file to DocumentLogic and uses a stored per-package
 * preference value to pick its in-app viewer, a system app or a size check.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFile;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.DocumentLogic;

import java.io.File;
import java.util.Locale;

/** 打开文件工具类
 */
public class OpenFileUtil {
    /**
     * Built once when the class loads, from HiApplication.context, so that context must already be
     * set before any member here is touched; otherwise class initialisation fails with a
     * NullPointerException wrapped in ExceptionInInitializerError.
     */
    private static final String fileProviderAuthority = HiApplication.context.getPackageName() + ".fileprovider";

    public static final String[] officeExtensions = { "wps", "doc", "docx", "ppt", "pptx", "xls",
            "xlsx", "vsd", "pot", "pps", "rtf", "wps", "et", "dps", "pdf", "txt", "epub", "xlt",
            "xltx", "potx", "dot", "dotx", "ppsx", "ods", "ots", "odt", "odm", "csv", };

    public static final String[] imageExtensions = { "jpg", "jpeg", "bmp", "gif", "png", "cur",
            "svg", "svgz", "tif", "tiff", "ico", "jpe",

    };

    public static final String[] audioExtensions = { "m4a", "oga", "mp3", "wav", "ogg", "wma",
            "ra", "ape", "midi", "amr", };

    /**
     * These arrays are matched case-insensitively in getFileTypeIndex, so "MPEG" and "ASF" also
     * match lower-case extensions; createFileIntent does not read these arrays and keeps its own
     * case-sensitive lists.
     */
    public static final String[] videoExtensions = { "MPEG", "ASF", "mp4", "avi", "wmv", "flv",
            "mkv", "mov", "rmvb", };

    /** 创建打开任意类型文件的intent
     * @param context
     * @param localPath 文件本地路径
     * @return
     */
    public static Intent createOpenIntent(Context context, String localPath) {
        Intent intent = new Intent();
        // NEW_TASK allows starting from a non-Activity context, and GRANT_READ_URI_PERMISSION
        // gives the receiving app read access to the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        File file = new File(localPath);
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths, and none of the builders here catch it.
        uri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
        intent.setDataAndType(uri, "*/*");
        return intent;
    }

    private static Intent createApkIntent(Context context, String downloaedPath) {
        Intent in = new Intent();
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        in.setAction(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(downloaedPath));
        in.setDataAndType(uri, "application/vnd.android.package-archive");
        return in;
    }

    private static Intent createVideoIntent(Context context, String downloaedPath) {
        Intent video = new Intent(Intent.ACTION_VIEW);
        // Unlike the other builders, the audio and video intents carry FLAG_ACTIVITY_CLEAR_TOP
        // rather than FLAG_ACTIVITY_NEW_TASK.
        video.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        video.putExtra("oneshot", 0);
        video.putExtra("configchange", 0);

        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(downloaedPath));
        video.setDataAndType(uri, "video/*");
        return video;
    }

    private static Intent createAudioIntent(Context context, String downloaedPath) {
        Intent audio = new Intent(Intent.ACTION_VIEW);
        audio.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        audio.putExtra("oneshot", 0);
        audio.putExtra("configchange", 0);
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(downloaedPath));
        audio.setDataAndType(uri, "audio/*");
        return audio;
    }

    private static Intent createImageIntent(Context context, String filename) {
        Intent image = new Intent(Intent.ACTION_VIEW);
        image.addCategory(Intent.CATEGORY_DEFAULT);
        image.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        image.setDataAndType(uri1, "image/*");
        return image;
    }

    private static Intent createPptIntent(Context context, String filename) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        in.setDataAndType(uri1, "application/vnd.ms-powerpoint");
        return in;
    }

    private static Intent createExcelIntent(Context context, String filename) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        in.setDataAndType(uri1, "application/vnd.ms-excel");
        return in;
    }

    private static Intent createWordIntent(Context context, String filename) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        in.setDataAndType(uri1, "application/msword");
        return in;
    }

    private static Intent createChmIntent(Context context, String filename) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        in.setDataAndType(uri1, "application/x-chm");
        return in;
    }

    /**
     * With isUri true, the filename string is parsed as a URI exactly as given; otherwise the
     * local file is wrapped by FileProvider. Every caller in this class passes false.
     */
    private static Intent createTextIntent(Context context, String filename, boolean isUri) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (isUri) {
            in.setDataAndType(Uri.parse(filename), "text/plain");
        } else {
            Uri uri1 = FileProvider
                    .getUriForFile(context, fileProviderAuthority, new File(filename));
            in.setDataAndType(uri1, "text/plain");
        }
        return in;
    }

    private static Intent createPdfIntent(Context context, String filename) {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri1 = FileProvider.getUriForFile(context, fileProviderAuthority, new File(filename));
        in.setDataAndType(uri1, "application/pdf");
        return in;
    }

    /**
     * Thresholds are powers of 1024, printed with one decimal place in the default locale: 500
     * gives "500" plus the bytes string, 1536 gives "1.5K", and 3221225472 gives "3.0G". Some
     * locales print a comma, as in "1,5K". The product 1048576 * 1024 is 1073741824, which still
     * fits in an int.
     */
    public static String formatFileSize(long fileSize) {
        String mySize;
        if (fileSize < 1024) {
            mySize = "" + fileSize + HiApplication.context.getString(R.string.bytes);
        } else if (fileSize < 1048576) {
            mySize = String.format(Locale.getDefault(), "%.1fK", (double)fileSize / 1024);
        } else if (fileSize < 1073741824) {
            mySize = String.format(Locale.getDefault(), "%.1fM", (double)fileSize / 1048576);
        } else {
            mySize = String.format(Locale.getDefault(), "%.1fG", (double)fileSize / (1048576 * 1024));
        }
        return mySize;
    }

    /**
     * 获取当前格式的索引.
     * @param extension
     * @return 0=文档, 1=图片, 2=音频, 3=视频, -1=其他
     */
    public static int getFileTypeIndex(String extension) {
        // Null or empty input yields -1, the same code as an unknown extension.
        if (TextUtils.isEmpty(extension)) {
            return -1;
        }

        // Every dot is removed, not only a leading one: ".PDF" becomes "pdf", but "tar.gz" becomes
        // "targz" and returns -1.
        extension = extension.replace(".", "");
        extension = extension.toLowerCase(Locale.US);

        // Groups are searched in the order document, image, audio, video, and the first hit wins.
        for(String ext: officeExtensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return 0;
            }
        }
        for(String ext: imageExtensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return 1;
            }
        }
        for(String ext: audioExtensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return 2;
            }
        }
        for(String ext: videoExtensions) {
            if (ext.equalsIgnoreCase(extension)) {
                return 3;
            }
        }
        return -1;
    }

    public static String buildLocalFilePath(CloudFile cloudFile) {
        String path = "";
        // The extension is the text after the last dot of fileType; with no dot, lastIndexOf gives
        // -1 and the whole string is used. A null fileType throws NullPointerException.
        int fileType = getFileTypeIndex(cloudFile.fileType.substring(cloudFile.fileType.lastIndexOf(".") + 1));
        String record = Md5Util.md5(cloudFile.fileId);
        // Only the last path segment of the name and the type is kept, so a name such as "x/../y"
        // contributes just "y" to the built path.
        String fileName = lastPathSegment(cloudFile.fileName);
        String type = lastPathSegment(cloudFile.fileType);

        // The result is directory + name + "." + the fileId hash + type, with no dot before type:
        // name "report" and type "pdf" give yunDocDir + "report.<hash>pdf". Every value
        // getFileTypeIndex can return has a branch, so the empty initial path is never returned.
        if (fileType == 0) {
            path = Constant.yunDocDir
                    + fileName + "." + record + type;
        } else if (fileType == 1){
            path = Constant.yunImageDir
                    + fileName + "." + record + type;
        } else if (fileType == 2){
            path = Constant.yunAudioDir
                    + fileName + "." + record + type;
        } else if (fileType == 3) {
            path = Constant.yunVideoDir
                    + fileName + "." + record + type;
        } else if (fileType == -1) {
            path = Constant.yunOtherDir
                    + fileName + "." + record + type;
        }
        return path;
    }

    /**
     * 取路径的最后一段，作为单个文件名使用
     */
    private static String lastPathSegment(String name) {
        // Null passes through, and string concatenation in the callers then writes it as "null",
        // giving, for example, a cache path ending in "null.doc".
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * 如果同名文件已经存在，则添加数字标记文件名以做区分
     * @param sourcePath 文件源路径
     * @return 唯一的本地路径
     */
    private static String getUniqueFilePath(String sourcePath) {
        File file = new File(sourcePath);
        String result = sourcePath;
        // Loops until a candidate path does not exist: with "dir/b.doc" taken it tries
        // "dir/b(1).doc", then "dir/b(2).doc", and so on.
        while (file.exists()) {
            String filename = FileUtil.getFileNameWithoutExtension(result);
            String extension = FileUtil.getExtension(result);
            String dirPath = FileUtil.getDirPath(result);
            String newFileName;
            int end = filename.length();
            int i = 0, n = 1;
            int start = filename.lastIndexOf("(");
            int sign = filename.lastIndexOf(")");
            // Only a number inside the last pair of parentheses is treated as a counter: "b(1)"
            // gives n = 2 and cuts the name at "(", yielding "b(2)". For "b(x)" the parse fails
            // and is logged, and "(1)" is appended, giving "b(x)(1)".
            if (start > -1 && sign > start) {
                String sub = filename.substring(start + 1, sign);
                try {
                    n = Integer.parseInt(sub) + 1;
                    end = start;
                } catch (NumberFormatException e) {
                    LogUtil.e("OpenFileUtil", "renameLocalPath", e);
                }
            }

            //修改文件名
            newFileName = filename.substring(i, end) + "(" + n + ")";

            // With an empty extension no dot is added, so "dir/notes" becomes "dir/notes(1)".
            if (!TextUtils.isEmpty(extension)) {
                result = dirPath + newFileName + "." + extension;
            } else {
                result = dirPath + newFileName;
            }

            file = new File(result);
        }
        return result;
    }

    /** 获取缓存地址.
     * @param fileDir  用户目录号
     * @param fileName 文件名
     * @param extension 文件类型
     * @return 缓存地址.
     */
    public static synchronized String getCachePath(String fileDir, String fileName, String extension) {
        // synchronized serialises only callers of this method. With fileDir "123", fileName "b"
        // and extension "doc", the path is Constant.FILE_CACHE_DIR + "123/b.doc", numbered if taken.
        String path = Constant.FILE_CACHE_DIR + fileDir + File.separator + lastPathSegment(fileName) + "." + extension;
        return getUniqueFilePath(path);
    }

    /** 获取存储临时文件路径.
     * @param fileDir  用户目录号
     * @param fileName 文件名
     * @return 返回存储临时文件路径
     */
    public static String getTempFilePath(String fileDir, String fileName) {
        // Unlike getCachePath, this creates the folder first. With fileDir "123" and fileName "b",
        // the result is FILE_CACHE_DIR + "123/b.tmp", or "b(1).tmp" if that name is taken.
        String folder = Constant.FILE_CACHE_DIR + fileDir + File.separator;
        HiApplication.ensureFolder(folder);
        return getUniqueFilePath(folder + lastPathSegment(fileName) + ".tmp");
    }

    /**
     * 获得文件的扩展名
     * @param fileName 文件名
     * @return 扩展名
     */
    public static String getFileExtension(String fileName) {
        String retval = null;
        if (!TextUtils.isEmpty(fileName)) {
            // Returns the text after the last dot anywhere in the string: "a.tar.gz" gives "gz",
            // "a." gives an empty string, and "noext" gives null. A dot in a folder name, as in
            // "dir.v2/file", gives "v2/file".
            int index = fileName.lastIndexOf('.');
            if (index >= 0) {
                retval = fileName.substring(index + 1);
            }
        }
        return retval;
    }

    /**
     * 用相应类型的文件打开应用打开
     * @param context  context对象
     * @param path     文件本地地址
     * @param name     文件名
     * @param fileType
     * @param fileInfo
     * @param chatInformation
     * @return 文件路径带扩展名时 true，否则 false
     */
    public static boolean openOfficeFile(final Context context, final String path, String name, String fileType,
                                               final FShareFile fileInfo, ChatInformation chatInformation) {
        boolean result = false;
        String packageName = "com.baidu.hi.office";
        // A null fileType throws NullPointerException. Types not listed keep the default office
        // package.
        switch (fileType.toLowerCase(Locale.US)) {
            case "pdf":
                packageName = "com.baidu.hi.pdfviewer";
                break;
            case "jpg":
            case "png":
            case "jpeg":
                packageName = "com.baidu.hi.largeimageviewer";
                break;
            case "txt":
                packageName = "com.baidu.hi.txtreader";
                break;
            default:
                break;
        }
        // Only a path containing a dot is handled; otherwise nothing happens and false is
        // returned.
        if (path.lastIndexOf(".") != -1) {
                // Every occurrence of the path's extension, dot included, is removed from name:
                // path "/d/a.pdf" with name "a.pdf" gives "a", while a name with a different
                // extension is passed unchanged.
                DocumentLogic.getInstance(context).setDocumentInfo(packageName,
                                name.replace(path.substring(path.lastIndexOf(".")), ""), path,
                                chatInformation, fileInfo);
                // The stored value for the chosen package picks the route: 0 opens DocumentLogic's
                // viewer, 1002 together with the version flag opens a system app through
                // createOfficeIntent, and any other value goes to resolveFileSize.
                if (PreferenceUtil.getUserIntOrMinusOne(packageName) == 0) {
                    DocumentLogic.getInstance(context).openDocumentViewer();
                } else if (PreferenceUtil.hasAppVersionFlag(packageName)
                        && 1002 == PreferenceUtil.getUserIntOrMinusOne(packageName)) {
                    Intent intent = createOfficeIntent(context, path);
                    startActivitySafely(context, intent);
                } else {
                    DocumentLogic.getInstance(context).resolveFileSize();
                }
            // True is returned whichever branch runs, even when startActivitySafely could not
            // start anything.
            result = true;
        }
        return result;
    }

    /** 清除文档打开状态
     *
     */
    public static void clearPendingOpen() {
        DocumentLogic.clearContext();
    }

    /**
     * 根据文件分类打开 已下载的文件.
     *
     * @param context       上下文
     * @param downloaedPath 文件本地路径
     * @param contentType   文件类型
     * @param suffix        扩展名
     * @return 打开文件的intent，文件不存在时为null
     */
    public static Intent createFileIntent(Context context, String downloaedPath, String contentType,
                                          String suffix) {
        Intent intent = null;
        File file = new File(downloaedPath);

        // A missing file gives null, which startActivitySafely turns into a toast. The suffix
        // checks below are case-sensitive, so "MP3" skips the audio branch and ends in the generic
        // intent; a null suffix throws NullPointerException.
        if (!file.exists()) {
            return intent;
        }
        // m4a、mp3、wav、xmf、wma、ra、midi、amr
        if (suffix.equals("m4a") || suffix.equals("mp3") || suffix.equals("wav")
                || suffix.equals("xmf") || suffix.equals("wma") || suffix.equals("ra")
                || suffix.equals("midi") || suffix.equals("amr")) {
            return createAudioIntent(context, downloaedPath);
        }
        // 3gp、avi、wmv、mp4、flv、rmvb、mkv、mov
        if (suffix.equals("3gp") || suffix.equals("avi") || suffix.equals("wmv")
                || suffix.equals("mp4") || suffix.equals("flv") || suffix.equals("rmvb")
                || suffix.equals("mkv") || suffix.equals("mov")) {
            return createVideoIntent(context, downloaedPath);
        }
        // 图片：jpg、gif、png、jpeg、bmp、cur、svg、svgz、tif
        if (suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png")
                || suffix.equals("jpeg") || suffix.equals("bmp") || suffix.equals("cur")
                || suffix.equals("svg") || suffix.equals("svgz") || suffix.equals("tif")) {
            return createImageIntent(context, downloaedPath);
        }

        // Documents such as doc or pdf match none of these branches and fall through to the
        // generic intent below.
        if (suffix.equals("apk")) {
            return createApkIntent(context, downloaedPath);
        } else if (suffix.equals("chm")) {
            return createChmIntent(context, downloaedPath);
        } else if (suffix.equals("txt")) {
            return createTextIntent(context, downloaedPath, false);
        }
        // 其他文件

        LogUtil.d("CloudOpt", "CloudOpt::start opt process. ");

        // The fallback uses the caller's contentType as the MIME type, so which app is offered
        // depends on that value rather than on the suffix.
        intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(downloaedPath));
        intent.setDataAndType(uri, contentType);
        return intent;
    }

    /**
     * 打开文件.
     */
    public static boolean startActivitySafely(final Context context, final Intent intent) {
        // A null context returns false with no toast.
        if(context != null) {
            // resolveActivity checks that some installed activity matches, so startActivity is
            // never called for an intent that nothing can handle.
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            } else {
                // Posted through runOnMainThread so the toast can be shown even when this method
                // is called off the main thread.
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.fshare_result_unknown_type, Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 创建打开文件的intent.
     * @param downloadedPath 下载的路径
     * @return 对应的类型的intent
     */
    public static Intent createOfficeIntent(Context context, String downloadedPath) {
        if (downloadedPath == null) {
            return null;
        }
        // Extensions are compared case-sensitively, so "a.PDF" gives null. The extensions mapped
        // here are exactly the ones isPreviewable accepts.
        String extension = OpenFileUtil.getFileExtension(downloadedPath);
        if (extension == null) {
            return null;
        }

        if (extension.equals("ppt") || extension.equals("pptx")) {
            return createPptIntent(context, downloadedPath);
        } else if (extension.equals("xls") || extension.equals("xlsx")) {
            return createExcelIntent(context, downloadedPath);
        } else if (extension.equals("doc") || extension.equals("docx")) {
            return createWordIntent(context, downloadedPath);
        } else if (extension.equals("pdf")) {
            return createPdfIntent(context, downloadedPath);
        } else if (extension.equals("txt")) {
            return createTextIntent(context, downloadedPath, false);
        } else if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
            return createImageIntent(context, downloadedPath);
        }
        // Any other extension gives null, which startActivitySafely reports with a toast.
        return null;
    }

    /**
     * 判断是否支持预览，不支持直接跳转系统可打开的界面
     * @param extension 获得文件的扩展名
     */
    public static boolean isPreviewable(String extension) {
        // A null extension returns false, since each check calls equals on the literal.
        return "ppt".equals(extension) || "pptx".equals(extension) ||
                "doc".equals(extension) || "docx".equals(extension) ||
                "xls".equals(extension) || "xlsx".equals(extension) ||
                "pdf".equals(extension) || "txt".equals(extension) ||
                "jpg".equals(extension) || "jpeg".equals(extension) ||
                "png".equals(extension);
    }
}
