package com.baidu.hi.common;

import android.os.Environment;

import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.hi.utils.ExpressionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields of an interface are implicitly public static final, so every value below is read once,
 * when Constant is first initialised; later changes inside DebugSetConfig are not seen here.
 */
public interface Constant {

    /**
     * 定义当前使用到的Instruction 语义指令类别的code
     */
    class InstructionCodes {
        /**
         * The maps are final, but their contents can still be changed. Action codes are the
         * category code times ten plus one: telephone 1 gives call 11, search 4 gives search 41.
         */
        public static final Map<String, Integer> categoryIds = new HashMap<>();
        public static final Map<String, Integer> actionIds = new HashMap<>();

        static {
            categoryIds.put("telephone", 1);
            categoryIds.put("message", 2);
            categoryIds.put("alarm", 3);
            categoryIds.put("search", 4);
            categoryIds.put("custom_instruction", 5);
            categoryIds.put("instruction", 6);

            actionIds.put("call", 11);
            actionIds.put("send", 21);
            actionIds.put("insert", 31);
            // "search" is a key in both maps, with 4 as a category and 41 as an action, so a
            // lookup must pick the right map.
            actionIds.put("search", 41);

            // Sits at 51, in the sixth decade, after the category codes that end at
            // custom_instruction 5.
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
    String searchMeetingsUrl = DebugSetConfig.getInstance().getSearchMeetingsUrl();
    String searchUrlType = DebugSetConfig.getInstance().getSearchUrlType();
    // 搜索界面 笔记搜索结果界面地址
    String searchNoteUrl = DebugSetConfig.getInstance().getSearchNoteUrl();
    // fshare在线转码服务地址, 带头尾的
    String fshareServerUrl = DebugSetConfig.getInstance().getFshareServerUrl();

    // 所有server的IP地址初始化
    String uuapServer = DebugSetConfig.getInstance().getUuapServer();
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
     * These derive from yunDir, so moving yunDir moves all five subfolders.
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
     * Holds the same path as audioDir but is a separate constant; editing one does not move the
     * other.
     */
    String audioDir2 = externalStorageDir + "/BaiduHi/audio/";

    /**
     * 头像
     */
    String headDir = imageDir + "head/";//头像路径
    String shareDir = imageDir + "share/";//分享图片路径

    /**
     * 大图
     */
    String xlargeDir = imageDir + "xlarge/"; // 超大图路径
    String largeDir = imageDir + "large/";//大图路径
    String middleDir = imageDir + "middle/";//中图路径
    String smallDir = imageDir + "small/";//小图路径
    String thumbnailDir = imageDir + "thumbnail/";//缩略图路径
    String easterEggDir = imageDir + "easteregg/";//彩蛋图路径
    /**
     * Copied from ExpressionHelper when Constant initialises, and not built under imageDir.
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
}
