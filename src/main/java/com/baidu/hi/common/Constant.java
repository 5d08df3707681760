/*
 * Holds the app's settings as interface fields, which Java makes public, static and final. They
 * cover server addresses read from DebugSetConfig, directory paths under external storage, and
 * many alias names that point at those same values. Fields that are not compile-time constants are
 * computed in textual order when the interface is first initialized. Each value is then fixed for
 * the life of the process, so a later change to what DebugSetConfig or Environment returns is not
 * seen. Aliases are built from the lowercase base fields, so changing one base path moves every
 * name built on it.
 */
package com.baidu.hi.common;

import android.os.Environment;

import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.ExpressionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reading any non-constant field here initializes all of them at once, including every
 * DebugSetConfig call, the external storage lookup and ExpressionHelper's expression folders.
 */
public interface Constant {

    /**
     * 定义当前使用到的Instruction 语义指令类别的code
     */
    class InstructionCodes {
        /**
         * A class nested in an interface is implicitly public and static. Both maps are plain
         * HashMaps filled once in the static block below, so they stay mutable and unsynchronized.
         */
        public static final Map<String, Integer> categoryIds = new HashMap<>();
        public static final Map<String, Integer> actionIds = new HashMap<>();

        static {
            // Keys are matched exactly and case-sensitively. get on an unknown name returns null,
            // which throws if unboxed into an int.
            categoryIds.put("telephone", 1);
            categoryIds.put("message", 2);
            categoryIds.put("alarm", 3);
            categoryIds.put("search", 4);
            categoryIds.put("custom_instruction", 5);
            categoryIds.put("instruction", 6);

            // The key search also appears in categoryIds with 4. The maps are separate, so a
            // lookup must use the one that fits whether the name is a category or an action.
            actionIds.put("call", 11);
            actionIds.put("send", 21);
            actionIds.put("insert", 31);
            actionIds.put("search", 41);

            actionIds.put("query", 51);   // 查询类型请求；
        }
    }

    // define server address here
    // passport 接口等
    String passDomain = DebugSetConfig.getInstance().getPassDomain();
    // 验证码地址
    String vcodeUrl = DebugSetConfig.getInstance().getVcodeUrl();
    // 公共账号API地址
    String pubAccountUrl = DebugSetConfig.getInstance().getPubAccountUrl();
    // 应用中心分享应用
    String shareAppUrl = DebugSetConfig.getInstance().getShareAppUrl();
    // 跳转待办应用的地址请求
    String todoAppUrl = DebugSetConfig.getInstance().getTodoAppUrl();
    // 应用更新的时间间隔
    long enterAppUpdateInterval = DebugSetConfig.getInstance().getEnterAppUpdateInterval();
    // 特殊的应用接口
    String eappUrl = DebugSetConfig.getInstance().getEappUrl();
    // 特殊的应用接口
    String eappAuthUrl = DebugSetConfig.getInstance().getEappAuthUrl();
    // 特殊应用绑定状态接口
    String eappBindStatusUrl = DebugSetConfig.getInstance().getEappBindStatusUrl();
    // logo广告请求
    String logoAdApiUrl = DebugSetConfig.getInstance().getLogoAdApiUrl();
    // voip 记录上传接口
    String voipRecordApiUrl = DebugSetConfig.getInstance().getVoipRecordApiUrl();
    // 交互式教程页面
    String tutorialDataUrl = DebugSetConfig.getInstance().getTutorialDataUrl();
    // 特殊应用绑定列表的接口
    String eappBindListUrl = DebugSetConfig.getInstance().getEappBindListUrl();
    // FE访问的测试地址
    String feDebugUrl = DebugSetConfig.getInstance().getFeDebugUrl();
    // 搜索fe 主页地址
    String searchUrl = DebugSetConfig.getInstance().getSearchUrl();
    /**
     * Like every getter in this block, each DebugSetConfig call runs once, at interface
     * initialization.
     */
    String searchMeetingsUrl = DebugSetConfig.getInstance().getSearchMeetingsUrl();
    String searchUrlType = DebugSetConfig.getInstance().getSearchUrlType();
    // 搜索界面 笔记搜索结果界面地址
    String searchNoteUrl = DebugSetConfig.getInstance().getSearchNoteUrl();
    // fshare在线转码服务地址, 带头尾的
    String fshareServerUrl = DebugSetConfig.getInstance().getFshareServerUrl();

    // 所有server的IP地址初始化
    String uuapServer = DebugSetConfig.getInstance().getUuapServer();
    /**
     * voipServerPort stays an int and is copied unchanged to MEDIA_SERVER_PORT below.
     */
    String bosServer = DebugSetConfig.getInstance().getBosServer();
    String voipServerIp = DebugSetConfig.getInstance().getVoipServerIp();
    int voipServerPort = DebugSetConfig.getInstance().getVoipServerPort();
    String proxyUrl = DebugSetConfig.getInstance().getProxyUrl();
    String proxyAccList = DebugSetConfig.getInstance().getProxyAccList();
    String corpass2Url = DebugSetConfig.getInstance().getCorpass2Url();
    String noteCommonUrl = DebugSetConfig.getInstance().getNoteCommonUrl();
    String fileProxyUrl = DebugSetConfig.getInstance().getFileProxyUrl();
    String mergedMessagesUrl = DebugSetConfig.getInstance().getMergedMessagesUrl();
    // groupapp片状态的topic 初始化
    int groupAppTopic = DebugSetConfig.getInstance().getGroupAppTopic();
    // 当面通讯的域名 初始化
    String faceToFaceDomain = DebugSetConfig.getInstance().getFaceToFaceDomain();
    /**
     * Read once like the other server addresses; WEB_BASE_URL, MEETING_CODE_AUTH_URL,
     * DEVICE_LIST_URL and SHORT_URL_SERVER below reuse these values.
     */
    String nfcConfirmUrl = DebugSetConfig.getInstance().getNfcConfirmUrl();
    String deviceIdUrl = DebugSetConfig.getInstance().getDeviceIdUrl();
    String shortUrlServer = DebugSetConfig.getInstance().getShortUrlServer();
    String voiceScanAfterUrl = DebugSetConfig.getInstance().getVoiceScanAfterUrl();

    // define directory names here
    /**
     * 获取外部存储路径
     */
    String externalStorageDir = Environment.getExternalStorageDirectory().getPath();

    /**
     * 图片目录的路径
     */
    String imageDir = externalStorageDir + "/BaiduHi/image/";

    /**
     * 记录应用目录的文件夹路径
     */
    String appDir = externalStorageDir + "/BaiduHi/BaiduHi/";

    /**
     * .nomedia 文件路径
     */
    String nomediaFile = externalStorageDir + "/BaiduHi/BaiduHi/.nomedia";

    /**
     * 接收文件所存储的文件夹
     */
    String hiFileRecvDir = externalStorageDir + "/BaiduHi/HiFile_recv/";

    /**
     * 接收其他文件所存储的文件夹
     */
    String otherFileRecvDir = externalStorageDir + "/BaiduHi/OtherFile_recv/";

    /**
     * 云相关路径汇总
     */
    String yunDir = externalStorageDir + "/BaiduHi/yun/";//云的默认文件夹
    /**
     * Each sub-folder ends in a slash so a file name can be appended directly; for example yunDir
     * + doc/ gives <storage>/BaiduHi/yun/doc/.
     */
    String yunDocDir = yunDir + "doc/";//云文档的文件夹
    String yunImageDir = yunDir + "image/";//云图片的文件夹
    String yunAudioDir = yunDir + "audio/";//云音频的文件夹
    String yunVideoDir = yunDir + "video/";//云视频的文件夹
    String yunOtherDir = yunDir + "other/";//云其他的文件夹

    /**
     * 笔记放的地方
     */
    String notesDir = externalStorageDir + "/BaiduHi/notes/";

    /**
     * 合并消息存放目录
     */
    String mergedMsgDir = externalStorageDir + "/BaiduHi/mergedmsg/";

    /**
     * jsonDir 存放各类json的文件夹路径
     */
    String jsonDir = externalStorageDir + "/BaiduHi/json/";

    /**
     * 视频文件夹
     */
    String videoDir = externalStorageDir + "/BaiduHi/video/";//视频文件夹
    /**
     * The send and receive folders sit under videoDir; below, VIDEO_DIR maps to the send folder
     * and VIDEO_DOWNLOAD_DIR to the receive folder.
     */
    String videoSndDir = videoDir + "snd/";//发送出去的视频文件夹
    String videoRevDir = videoDir + "rev/";//接收下来的视频文件夹

    /**
     * 二维码存放的位置
     */
    String qrDir = externalStorageDir + "/BaiduHi/qr/";

    /**
     * 音频记录、发送、接收目录
     */
    String audioDir = externalStorageDir + "/BaiduHi/audio/";

    /**
     * Same string as audioDir. AUDIO_CACHE_PATH and AUDIO_DECODE_PATH are built on this name, so
     * both folders land under AUDIO_PATH.
     */
    String audioDir2 = externalStorageDir + "/BaiduHi/audio/";

    /**
     * 头像
     */
    String headDir = imageDir + "head/";//头像路径
    /**
     * Shares the image root with the size folders, so head and shared images stay under imageDir
     * too.
     */
    String shareDir = imageDir + "share/";//分享图片路径

    /**
     * 大图
     */
    String xlargeDir = imageDir + "xlarge/"; // 超大图路径
    /**
     * Each size folder is imageDir plus a fixed name. They are the bases for many aliases further
     * down and for the PATH_PREFIX values.
     */
    String largeDir = imageDir + "large/";//大图路径
    String middleDir = imageDir + "middle/";//中图路径
    String smallDir = imageDir + "small/";//小图路径
    String thumbnailDir = imageDir + "thumbnail/";//缩略图路径
    String easterEggDir = imageDir + "easteregg/";//彩蛋图路径
    /**
     * These two come from ExpressionHelper rather than imageDir, so they follow whatever
     * ExpressionHelper defines; EMOTION_PATH, IMAGE_EMOTION_PATH and PATH_PREFIX_6 reuse gifDir.
     */
    String gifDir = ExpressionHelper.gifDir; //表情存放地址
    String pngDir = ExpressionHelper.pngDir; //表情存放地址

    /**
     * 通讯录相关的图片
     */
    String contactDir = imageDir + "tongxunlu/";//通讯录路径

    /**
     * http文件目录，列表和通讯录
     */
    String httpDir = imageDir + "http/";

    // ---- names the rest of the app reads ----

    /**
     * Base address of the servers that have no entry of their own in DebugSetConfig. It is a
     * setting (system property hi.api.server); by default it points at this machine.
     */
    String apiServer = System.getProperty("hi.api.server", "http://127.0.0.1");

    // servers
    // with its scheme: the picture wall builds its URLs on it
    String API_HOST = apiServer;
    String API_BASE_URL = apiServer + "/api/";
    /**
     * Four names holding the bare apiServer value with no path, like API_HOST and HI_URL_PREFIX.
     */
    String API_SERVER_URL = apiServer;
    String SERVER_BASE_URL = apiServer;
    String BASE_URL = apiServer;
    String APP_API_BASE_URL = apiServer + "/app/";
    String APP_CENTER_BASE_URL = apiServer + "/";
    String RELATIVE_GET_BASE_URL = apiServer + "/relative/";
    /**
     * From here most names copy the DebugSetConfig values above. EAPP_BASE_URL and EAPP_SERVER_URL
     * are both eappUrl, so the two cannot differ.
     */
    String PUBLIC_ACCOUNT_BASE_URL = pubAccountUrl;
    String EAPP_BASE_URL = eappUrl;
    String EAPP_SERVER_URL = eappUrl;
    String CORP_AUTH_URL = eappAuthUrl;
    String DEVICE_BIND_STATUS_URL = eappBindStatusUrl;
    /**
     * Takes deviceIdUrl, not eappBindListUrl.
     */
    String DEVICE_LIST_URL = deviceIdUrl;
    String SPLASH_CONF_URL = logoAdApiUrl;
    String SEARCH_URL = searchUrl;
    /**
     * Holds the search type string from DebugSetConfig, not an address.
     */
    String SEARCH_QT = searchUrlType;
    String MEETING_SEARCH_URL = searchMeetingsUrl;
    String NOTE_SEARCH_URL = searchNoteUrl;
    /**
     * Both note names share noteCommonUrl, and both file-proxy names share fileProxyUrl.
     */
    String NOTE_SERVER_URL = noteCommonUrl;
    String NOTE_API_BASE_URL = noteCommonUrl;
    String NOTE_FILE_SERVER_URL = fileProxyUrl;
    String FILE_PROXY_BASE_URL = fileProxyUrl;
    String FILE_SERVER_URL = fshareServerUrl;
    String FILE_SHARE_BASE_URL = fshareServerUrl;
    String BOS_ENDPOINT = bosServer;
    String PROXY_URL = proxyUrl;
    String WHITE_LIST_URL = proxyAccList;
    String SHORT_URL_SERVER = shortUrlServer;
    String WEB_BASE_URL = faceToFaceDomain;
    String MEETING_CODE_AUTH_URL = nfcConfirmUrl;
    String HI_APP_DEBUG_URL = feDebugUrl;
    String HI_URL_PREFIX = apiServer;
    /**
     * BEEP_SERVER_URL has no trailing slash and BEEP_URL_PREFIX has one, so a caller appending a
     * path must pick the matching name.
     */
    String BEEP_SERVER_URL = apiServer + "/beep";
    String BEEP_URL_PREFIX = apiServer + "/beep/";
    String CARD_AVATAR_URL = apiServer + "/card/avatar";
    String MEDIA_SERVER_HOST = voipServerIp;
    int MEDIA_SERVER_PORT = voipServerPort;
    /**
     * A second system property, with test when unset; like apiServer it is read only once, at
     * initialization.
     */
    String ENVIRONMENT = System.getProperty("hi.environment", "test");
    /**
     * A compile-time constant, unlike the other fields, so it is inlined into the code that reads
     * it, and changing it needs those callers recompiled.
     */
    long DEFAULT_TIMEOUT = 30000L;
    /**
     * groupAppTopic is an int widened to long here, and both names get the same value.
     */
    long GROUP_CONTACTS_APP = groupAppTopic;
    long TOPIC_APP_AGENT_ID = groupAppTopic;

    // directories
    String EXTERNAL_STORAGE_PATH = externalStorageDir;
    /**
     * MEDIA_ROOT_PATH is the BaiduHi folder on external storage. APP_ROOT_PATH is the nested
     * BaiduHi/BaiduHi folder, which also holds the .nomedia file.
     */
    String ROOT_PATH = externalStorageDir;
    String MEDIA_ROOT_PATH = externalStorageDir + "/BaiduHi/";
    String APP_ROOT_PATH = appDir;
    String NO_MEDIA_FILE = nomediaFile;
    /**
     * Working folders under appDir; for example APP_CACHE_PATH is
     * <storage>/BaiduHi/BaiduHi/cache/.
     */
    String APP_CACHE_PATH = appDir + "cache/";
    String APP_LOG_PATH = appDir + "log/";
    String APP_TEMP_PATH = appDir + "temp/";
    String APP_DOWNLOAD_PATH = appDir + "download/";
    /**
     * Aliases may refer to earlier fields because initializers run top to bottom; a name used
     * before its declaration would not compile.
     */
    String APK_DOWNLOAD_DIR = APP_DOWNLOAD_PATH;
    String PATCH_PATH = appDir + "patch/";
    String MULTIMEDIA_PATH = MEDIA_ROOT_PATH + "multimedia/";
    /**
     * Many names below point at one folder. IMAGE_PATH, IMAGE_CHAT_PATH, MIDDLE_IMAGE_DIR,
     * IMAGE_DIR and COMPRESSED_IMAGE_DIR are all middleDir, so a file written under one name shows
     * up under the others.
     */
    String CHAT_IMAGE_PATH = imageDir;
    String CHAT_IMAGE_DIR = imageDir;
    String APP_IMAGE_DIR = imageDir;
    String IMAGE_PATH = middleDir;
    String IMAGE_CHAT_PATH = middleDir;
    String MIDDLE_IMAGE_DIR = middleDir;
    String IMAGE_DIR = middleDir;
    String LARGE_IMAGE_DIR = largeDir;
    String LARGE_THUMB_SOURCE_DIR = largeDir;
    /**
     * All the full, origin and original names share xlargeDir.
     */
    String XLARGE_IMAGE_DIR = xlargeDir;
    String FULL_IMAGE_PATH = xlargeDir;
    String FULL_IMAGE_DIR = xlargeDir;
    String ORIGIN_IMAGE_DIR = xlargeDir;
    String ORIGINAL_IMAGE_PATH = xlargeDir;
    String IMAGE_ORIGINAL_PATH = xlargeDir;
    String SMALL_IMAGE_DIR = smallDir;
    String SMALL_THUMB_SOURCE_DIR = smallDir;
    String SECONDARY_IMAGE_PATH = smallDir;
    String THUMBNAIL_PATH = thumbnailDir;
    String THUMBNAIL_IMAGE_DIR = thumbnailDir;
    String THUMB_IMAGE_PATH = thumbnailDir;
    String IMAGE_THUMB_PATH = thumbnailDir;
    String IMAGE_THUMB_DIR = thumbnailDir;
    String THUMB_DIR = thumbnailDir;
    String THUMB_OUTPUT_DIR = thumbnailDir;
    /**
     * One level below thumbnailDir, at <storage>/BaiduHi/image/thumbnail/tiny/, so a recursive
     * walk of the thumbnail folder also reaches tiny images.
     */
    String TINY_IMAGE_PATH = thumbnailDir + "tiny/";
    String TINY_THUMB_DIR = TINY_IMAGE_PATH;
    String COMPRESSED_IMAGE_DIR = middleDir;
    String IMAGE_COMPRESS_DIR = COMPRESSED_IMAGE_DIR;
    String SHARED_IMAGE_DIR = shareDir;
    String SHARE_CACHE_DIR = shareDir + "cache/";
    String HEAD_ICON_PATH = headDir;
    String HEAD_IMAGE_DIR = headDir;
    String HEAD_IMAGE_PATH = headDir;
    String IMAGE_HEAD_PATH = headDir;
    String AVATAR_PATH = headDir;
    /**
     * Public-account heads are nested inside headDir, while PUBLIC_IMG_PATH sits directly under
     * imageDir.
     */
    String PUBLIC_ACCOUNT_HEAD_PATH = headDir + "public/";
    String PUBLIC_IMG_PATH = imageDir + "public/";
    String EMOTION_PATH = gifDir;
    String IMAGE_EMOTION_PATH = gifDir;
    String CUSTOM_STICKER_PATH = imageDir + "sticker/";
    String EGG_IMAGE_DIR = easterEggDir;
    String IMAGE_CACHE_DIR = httpDir;
    String IMAGE_CACHE_PATH = httpDir;
    String CACHE_IMAGE_PATH = httpDir;
    String TEMP_IMAGE_PATH = imageDir + "temp/";
    String DEFAULT_IMG_PATH = imageDir + "default/";
    String CROP_IMG_PATH = imageDir + "crop/";
    String SYS_IMAGE_PATH = imageDir + "sys/";
    String EAPP_ICON_CACHE_PATH = imageDir + "eapp/";
    String LOGO_DIR = imageDir + "logo/";
    String LOCATION_IMAGE_DIR = imageDir + "location/";
    String SCREENSHOT_PATH = imageDir + "screenshot/";
    /**
     * Saved and downloaded images go to BaiduHi/save, outside imageDir, so work on imageDir and
     * its sub-folders does not touch them.
     */
    String IMAGE_SAVE_DIR = externalStorageDir + "/BaiduHi/save/";
    String IMAGE_SAVE_PATH = IMAGE_SAVE_DIR;
    String IMAGE_DOWNLOAD_DIR = IMAGE_SAVE_DIR;
    String PHOTO_DIR = externalStorageDir + "/BaiduHi/photo/";
    String CAMERA_PHOTO_DIR = externalStorageDir + "/BaiduHi/camera/";
    String CAMERA_CACHE_DIR = CAMERA_PHOTO_DIR;
    /**
     * Group and personal codes get separate sub-folders of qrDir.
     */
    String GROUP_QRCODE_PATH = qrDir + "group/";
    String PERSONAL_QRCODE_PATH = qrDir + "personal/";
    String AUDIO_PATH = audioDir;
    String AUDIO_DIR = audioDir;
    String AUDIO_HOME = audioDir;
    String CHAT_VOICE_PATH = audioDir;
    /**
     * Built on audioDir2, which has the same value as audioDir, giving
     * <storage>/BaiduHi/audio/cache/.
     */
    String AUDIO_CACHE_PATH = audioDir2 + "cache/";
    String AUDIO_CACHE_DIR = AUDIO_CACHE_PATH;
    String VOICE_CACHE_DIR = AUDIO_CACHE_PATH;
    String AUDIO_DECODE_PATH = audioDir2 + "decode/";
    String VIDEO_PATH = videoDir;
    String CHAT_VIDEO_PATH = videoDir;
    /**
     * VIDEO_DIR is the send folder, not videoDir itself; EXCLUDED_VIDEO_DIR is the whole video
     * root.
     */
    String VIDEO_DIR = videoSndDir;
    String VIDEO_DOWNLOAD_DIR = videoRevDir;
    String EXCLUDED_VIDEO_DIR = videoDir;
    /**
     * These six share hiFileRecvDir, including DOWNLOAD_DIR and DOWNLOAD_PATH. By contrast
     * FILE_DOWNLOAD_DIR and FILE_DOWNLOAD_PATH use otherFileRecvDir.
     */
    String FILE_PATH = hiFileRecvDir;
    String FILE_DIR = hiFileRecvDir;
    String CHAT_FILE_PATH = hiFileRecvDir;
    String FILE_ROOT_PATH = hiFileRecvDir;
    String DOWNLOAD_DIR = hiFileRecvDir;
    String DOWNLOAD_PATH = hiFileRecvDir;
    String FILE_DOWNLOAD_DIR = otherFileRecvDir;
    String FILE_DOWNLOAD_PATH = otherFileRecvDir;
    /**
     * DOCUMENT_PATH is the cloud document folder, and DOWNLOAD_ROOT_DIR is the merged-message
     * folder.
     */
    String DOCUMENT_PATH = yunDocDir;
    String DOWNLOAD_ROOT_DIR = mergedMsgDir;
    /**
     * Local copies of received files opened for viewing, one folder per user.
     */
    String FILE_CACHE_DIR = appDir + "filecache/";
    String NOTES_FILE_DIR = notesDir;
    /**
     * CLOUD_IMAGE_DIR and CLOUD_PHOTO_DIR both use yunImageDir; CLOUD_VOICE_DIR uses yunAudioDir.
     */
    String CLOUD_IMAGE_DIR = yunImageDir;
    String CLOUD_VOICE_DIR = yunAudioDir;
    String CLOUD_VIDEO_DIR = yunVideoDir;
    String CLOUD_PHOTO_DIR = yunImageDir;
    String CLOUD_OTHER_DIR = yunOtherDir;

    /**
     * Prefixes of UrlPrefixer, by the display type ImageLoader2 maps to them: 1 large images, 2
     * middle, 3 small, 4 thumbnails, 5 heads, 6 expressions and stickers, 7 easter eggs, 8 shared
     * images.
     */
    String PATH_PREFIX_1 = largeDir;
    /**
     * The seven prefixes built on imageDir end in a slash and equal their folders above, so a path
     * such as <storage>/BaiduHi/image/large/x.jpg starts with PATH_PREFIX_1 and with no other of
     * them.
     */
    String PATH_PREFIX_2 = middleDir;
    String PATH_PREFIX_3 = smallDir;
    String PATH_PREFIX_4 = thumbnailDir;
    String PATH_PREFIX_5 = headDir;
    String PATH_PREFIX_6 = gifDir;
    String PATH_PREFIX_7 = easterEggDir;
    String PATH_PREFIX_8 = shareDir;
}
