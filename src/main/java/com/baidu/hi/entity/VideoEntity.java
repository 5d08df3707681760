/*
 * Describes one video message: file id, original and compressed URLs, name, type, size, duration,
 * md5 and a thumbnail, plus per-instance UI flags. toXmlString writes the fields as a video
 * element with one nested thumb element. parseFromXml reads that element back into a new instance,
 * so a renamed attribute must change in both. The static helpers use no instance state: they
 * format sizes and durations for display, fit an ImageView into a bounded box, check a 200 MB
 * limit, copy a file into the public Movies folder and classify the active network.
 */
package com.baidu.hi.entity;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 视频文件的数据格式<br>
 * 
 * <pre>
 * data: &lt;video fid=""
 *                  original_video_url=""
 *                  compressed_video_url=""
 *                  name=""
 *                  type=""
 *                  size=""
 *                  d=""
 *                  md5=""
 *                  opType=""
 *                  lastModify=""
 *                  handled=""&gt;
 *       &lt;thumb thumb_url=""
 *                  w=""
 *                  h=""
 *                  md5=""
 *                  compression_type="" /&gt;
 *       &lt;/video&gt;
 * </pre>
 */
public class VideoEntity {

    // 视频文件id
    public String fid;
    // 视频压缩服务器地址
    public String compressedVideoUrl;
    // 视频原图服务器地址
    public String originalVideoUrl;
    // 视频文件名字
    public String videoName;
    // 视频文件类型
    public String videoType;
    // 视频文件大小
    public long videoSize;
    // 视频的时长 second
    public long videoDuration;

    /**
     * Bit rate of the original video, in bit/s.
     */
    public int videoBitrate;
    // 视频文件的md5
    public String videoMd5;
    // 视频缩略图的服务器地址
    private String thumbUrl;
    // 视频缩略图的x轴尺寸
    public int thumbSizeX;
    // 视频缩略图的y轴尺寸
    public int thumbSizeY;
    // 视频缩略图的md5
    public String thumbMd5;
    // 视频的最后修改时间
    private String lastModify;
    // 视频操作类型值
    private int opType;
    // 视频压缩类型
    public int compressionType;

    public boolean checked;

    public int uploadState;
    
    /**
     * Written and read as the handled attribute; 0 when the attribute is absent.
     */
    public int handled;

    /**
     * 通过视频信息构建视频的Xml数据内容
     * 
     * @return 视频的Xml数据内容
     */
    public String toXmlString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<video ");
        // fid, lastModify and thumb_url are written only when non-empty. Every other attribute is
        // always written, and a null string field appears as the text null through
        // StringBuilder.append.
        if (!TextUtils.isEmpty(fid)) {
            stringBuilder.append("fid").append("=\"").append(fid).append("\" ");
        }
        stringBuilder.append("original_video_url").append("=\"").append(originalVideoUrl)
                     .append("\" ").append("compressed_video_url").append("=\"")
                     .append(compressedVideoUrl).append("\" ").append("name").append("=\"")
                     .append(videoName).append("\" ").append("type").append("=\"")
                     .append(videoType).append("\" ").append("size").append("=\"").append(videoSize)
                     .append("\" ").append("d").append("=\"").append(videoDuration).append("\" ")
                     .append("md5").append("=\"").append(videoMd5).append("\" ")
                     .append("opType").append("=\"").append(opType).append("\" ");
        if (!TextUtils.isEmpty(lastModify)) {
            stringBuilder.append("lastModify").append("=\"").append(lastModify).append("\" ");
        }
        stringBuilder.append("handled").append("=\"").append(handled).append("\" ");
        // The opening tag is closed before the thumb child so that thumb nests inside video, and
        // the closing video tag follows the self-closed thumb.
        stringBuilder.append(">");

        stringBuilder.append("<thumb ");
        if (!TextUtils.isEmpty(thumbUrl)) {
            stringBuilder.append("thumb_url").append("=\"").append(thumbUrl).append("\" ");
        }
        // compression_type is written on the thumb element, not on video; parseFromXml accepts it
        // on either.
        stringBuilder.append("w").append("=\"").append(thumbSizeX).append("\" ").append("h")
                     .append("=\"").append(thumbSizeY).append("\" ").append("md5").append("=\"")
                     .append(thumbMd5)
                     .append("\" ").append("compression_type").append("=\"")
                     .append(compressionType).append("\" ").append(" />").append("</video>");
        return stringBuilder.toString();
    }

    /**
     * 把视频的Xml内容解析成相应的视频信息
     * 
     * @param xmlContent the video xml content
     * @return the attached file data
     */
    public static VideoEntity parseFromXml(String xmlContent) {
        // Null or empty input returns null without creating a parser.
        if (!TextUtils.isEmpty(xmlContent)) {
            String logTag = "VideoEntity";
            // A fresh pull parser per call, so separate calls share no parser state.
            XmlPullParser xmlParser = Xml.newPullParser();
            VideoEntity videoEntity = null;
            try {
                xmlParser.setInput(new ByteArrayInputStream(xmlContent.getBytes()), "UTF-8");
                int event = xmlParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    // Reset on every event and set only by the closing video tag.
                    boolean isParsingOver = false;
                    switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("video".equals(xmlParser.getName())) {
                            videoEntity = new VideoEntity();
                            videoEntity.fid = xmlParser.getAttributeValue(null, "fid");
                            videoEntity.compressedVideoUrl = xmlParser.getAttributeValue(null,
                                    "compressed_video_url");
                            videoEntity.originalVideoUrl = xmlParser.getAttributeValue(null,
                                    "original_video_url");
                            videoEntity.videoName = xmlParser.getAttributeValue(null, "name");
                            // A leading dot is dropped, so .mp4 is stored as mp4 and
                            // getFileNameWithExtension does not double the dot.
                            String typeStr = xmlParser.getAttributeValue(null, "type");
                            // 判断格式中是否带有'.'
                            if (typeStr != null && typeStr.startsWith(".")) {
                                videoEntity.videoType = typeStr.substring(1);
                            } else {
                                videoEntity.videoType = typeStr;
                            }
                            String sizeStr = xmlParser.getAttributeValue(null, "size");
                            // An empty or missing numeric attribute keeps the default 0. A
                            // malformed value is logged and also leaves 0, so one bad attribute
                            // does not abort the parse; the same holds for every numeric attribute
                            // below.
                            if (!TextUtils.isEmpty(sizeStr)) {
                                try {
                                    videoEntity.videoSize = Long.parseLong(sizeStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video size Error", e);
                                }
                            }
                            String durationStr = xmlParser.getAttributeValue(null, "d");
                            if (!TextUtils.isEmpty(durationStr)) {
                                try {
                                    videoEntity.videoDuration = Long.parseLong(durationStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video size Error", e);
                                }
                            }
                            videoEntity.lastModify = xmlParser.getAttributeValue(null,
                                    "lastModify");
                            String opTypeStr = xmlParser.getAttributeValue(null, "opType");
                            if (!TextUtils.isEmpty(opTypeStr)) {
                                try {
                                    videoEntity.opType = Integer.parseInt(opTypeStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video size Error", e);
                                }
                            }
                            videoEntity.videoMd5 = xmlParser.getAttributeValue(null, "md5");
                            String compressionTypeStr = xmlParser.getAttributeValue(null,
                                    "compression_type");
                            if (!TextUtils.isEmpty(compressionTypeStr)) {
                                try {
                                    videoEntity.compressionType = Integer
                                            .parseInt(compressionTypeStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video compression type Error", e);
                                }
                            }
                            String isHandledStr = xmlParser.getAttributeValue(null,
                                    "handled");
                            if (!TextUtils.isEmpty(isHandledStr)) {
                                try {
                                    videoEntity.handled = Integer.parseInt(isHandledStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video handled Error", e);
                                }
                            }
                        } else if ("thumb".equals(xmlParser.getName()) && videoEntity != null) {
                            // A thumb seen before any video tag is ignored, since there is no
                            // instance yet to fill.
                            String thumbSize = xmlParser.getAttributeValue(null, "w");
                            if (!TextUtils.isEmpty(thumbSize)) {
                                try {
                                    videoEntity.thumbSizeX = Integer.parseInt(thumbSize);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video size Error", e);
                                }
                            }
                            thumbSize = xmlParser.getAttributeValue(null, "h");
                            if (!TextUtils.isEmpty(thumbSize)) {
                                try {
                                    videoEntity.thumbSizeY = Integer.parseInt(thumbSize);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video size Error", e);
                                }
                            }
                            videoEntity.thumbMd5 = xmlParser.getAttributeValue(null, "md5");
                            String thumbCompressionStr = xmlParser.getAttributeValue(null,
                                    "compression_type");
                            // A compression_type on thumb overwrites any value read from the video
                            // tag, because both go to the same field.
                            if (!TextUtils.isEmpty(thumbCompressionStr)) {
                                try {
                                    videoEntity.compressionType = Integer
                                            .parseInt(thumbCompressionStr);
                                } catch (NumberFormatException e) {
                                    LogUtil.E(logTag, "Parsing File video compression type Error", e);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("video".equals(xmlParser.getName())) {
                            // Returning on the first closing video tag ends the parse there;
                            // anything after it is not read.
                            isParsingOver = true;
                        }
                        break;
                    default:
                        break;
                    }
                    if (isParsingOver) {
                        return videoEntity;
                    }
                    event = xmlParser.next();
                }
                // Reached when the document ends without a closing video tag; returns the instance
                // built so far, or null if no video tag appeared.
                return videoEntity;
            } catch (XmlPullParserException e) {
                // Parse and read errors are logged and fall through to return null, discarding any
                // partly filled instance.
                LogUtil.E(logTag, "Parsing xml parser error.", e);
            } catch (IOException e) {
                LogUtil.E(logTag, "Parsing xml io error.", e);
            }
        }

        return null;
    }

    /**
     * 用于将视频的大小转化为KB MB GB的单位，最高到TB,保留小数点后一位
     * 
     * @param size 要转化的值
     * @return 几KB,几MB,几GB等
     */
    public static String formatFileSize(final long size) {
        // Divides by 1024 while the value exceeds 100, so the unit changes at 100 rather than
        // 1024: 150 bytes gives 0.146 and prints 0.1K.
        String[] units = {"B", "K", "M", "G", "T"};
        double value = size;
        int i = 0;
        for (; i < units.length && value > 100; i++) {
            value /= 1024;
        }
        // Truncates rather than rounds to one decimal: 5000 bytes becomes 4.88, then (int) 48.8
        // gives 48 and so 4.8K. Values up to 100 stay in bytes, so 80 gives 80.0B.
        return ((int) (value * 10)) * 1.0 / 10 + units[i];
    }

    /**
     * 用于将视频的时长转化为min:sec的单位，例如0:04/1:20 <br>
     * 最小为1s
     * 
     * @param duration the video duration
     * @return min:sec格式的值
     */
    public static String formatDuration(long duration) {
        // Seconds of 0 or 1 are shown as 1, so a zero-length video reads 00:01.
        long sec = duration % 60;
        if (sec <= 1) {
            sec = 1;
        }
        long min = duration / 60;
        // Minutes are zero-padded to two digits and not capped at 59; 125 seconds gives 02:05.
        String minStr = min < 10 ? ("0" + min) : (min + "");
        String secStr = sec < 10 ? ("0" + sec) : (sec + "");
        String retString = minStr + ":" + secStr;
        return retString;
    }

    /**
     * Fit the view with the ratio.
     * 
     * @param view the fit view
     * @param w the picture width
     * @param h the picture height
     * @param maxW the max width
     * @param maxH the max height
     */
    public static void fitViewToRatio(ImageView view, double w, double h, double maxW,
                                      double maxH) {
        if (view != null) {
            // Only boxes at least as tall as they are wide are handled; otherwise the view keeps
            // its current size.
            if (maxW > maxH) {
                return;
            }
            // l is the shorter picture side and r the long-to-short ratio, at least 1 for positive
            // sizes.
            double l = w > h ? h : w;
            double r = w > h ? w / l : h / l;
            // When the picture is no more elongated than the box, one bound shrinks to keep the
            // ratio. Example: w 100, h 150, maxW 200, maxH 400; r is 1.5, not above 2, and 100 <=
            // 200, so maxH becomes 300 and the view becomes 200 by 300.
            if (!(r > maxH / maxW)) {
                if (l <= maxW) {
                    maxH = maxW * r;
                } else {
                    maxW = maxH / r;
                }
            }
            // The short picture side gets the box's short bound and the long side the long bound,
            // so a landscape picture gets width maxH and height maxW, and a square gets equal
            // sides.
            int currentW = (int) (w < h ? maxW : maxH);
            int currentH = (int) (h < w ? maxW : maxH);
            // A zero result, for example from zero bounds, leaves the layout untouched.
            if (currentW == 0 || currentH == 0) {
                return;
            }
            // The existing layout params are changed in place and reassigned so the view lays
            // itself out again.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = currentW;
            layoutParams.height = currentH;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * check the file is larger than 200M
     * 
     * @param filePath the file
     * @return is too large
     */
    public static boolean isFileTooLarge(String filePath) {
        File file = new File(filePath);
        // 200 * 1024 * 1024 is 209,715,200 bytes, which still fits in int. File.length returns 0
        // for a missing file, so a missing path reports false.
        return file.length() > 200 * 1024 * 1024;
    }

    /**
     * 将视频导出到公有空间 内容拷贝结束后,需要告知媒体资料管理器,让文件可以在系统相册中查看到
     * 
     * @param sourceFilePath source
     * @param desFileName destination
     * @return success or failed
     */
    public static boolean exportVideoToMovies(String sourceFilePath, String desFileName) {
        File oldFile = new File(sourceFilePath);
        boolean result = false;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                                       .getAbsolutePath());
        // The target path is built from the public Movies folder and desFileName through
        // FileUtil.getUniqueFilePath before the source is checked.
        String newFilePath = FileUtil.getUniqueFilePath(dir + "/" + desFileName);
        File newFile = new File(newFilePath);
        if (oldFile.exists()) {
            // mkdirs also returns false when the folder already exists, so this only logs and the
            // copy is still attempted.
            if (!dir.mkdirs()) {
                LogUtil.e("VideoEntity", "mkdir fail" + dir.getName());
            }
            result = FileUtil.copyFileStreams(oldFile, newFile);
            // The media scan runs after the copy whatever its outcome, so the gallery can list the
            // new file. A missing source skips both steps and returns false.
            MediaScannerConnection.scanFile(HiApplication.context, new String[] {newFile.getAbsolutePath()},
                null, null);
        }
        return result;
    }

    /**
     * 获取网络类型，用于判断是否wifi
     * 
     * @return 2：无可用网络  0:WiFi  1:其他
     */
    public static int getNetworkType() {
        // Starts as 2, which also covers a null manager or no active network.
        int nwType = 2;
        ConnectivityManager connectManager = (ConnectivityManager) HiApplication.context
                                                                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectManager == null) {
            nwType = 2;
        } else {
            NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    nwType = 0;
                } else {
                    nwType = 1;
                }
            }
        }
        return nwType;
    }

    /**
     * 返回文件名+扩展名
     * 
     * @return 文件名+扩展名
     */
    @NonNull
    public String getFileNameWithExtension() {
        // An empty or null type falls back to the mp4 extension.
        return videoName + "." + (TextUtils.isEmpty(videoType) ? "mp4" : videoType);
    }

    @Override
    public String toString() {
        return "VideoEntity [fid=" + fid + ", originalVideoUrl=" + originalVideoUrl
               + ", compressedVideoUrl=" + compressedVideoUrl + ", videoName=" + videoName
               + ", videoType=" + videoType + ", videoSize=" + videoSize + ", videoDuration="
               + videoDuration + ", videoMD5=" + videoMd5 + ", thumbUrl=" + thumbUrl
               + ", thumbSizeX=" + thumbSizeX + ", thumbSizeY=" + thumbSizeY + ", thumbMD5="
               + thumbMd5 + ", lastModify=" + lastModify + ", opType=" + opType
               + ", compressionType=" + compressionType + ", handled=" + handled + "]";
    }
}
