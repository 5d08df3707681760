/*
 * Keeps a cache that maps keywords to easter-egg drawables, and decides which image a registered
 * EggUi should show, now or later, for sent, received, unread, forwarded, system and other-chat
 * messages. The cache is filled from bundled resources first and then from egg entries stored by
 * cloud list sync; images not yet on disk are downloaded and added as each download completes. A
 * singleton listens on the cloud list channel, and an egg list sync response rebuilds the cache.
 * Matching lowercases the message and picks the cached keyword found at the greatest position.
 * Drawables that cannot be shown at once are parked in per-case fields or per-chat entries until
 * showPendingDrawable or removePendingDrawable hands them to the UI, which must first be
 * registered through registerUi.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.parser.JsonHelper;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.channel.CloudListProtocol;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.cloud.channel.CloudSyncListener;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.command.response.ListResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.listener.RefreshListener;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.util.CopyOnWriteMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 彩蛋的逻辑<p>
 * 1、彩蛋匹配的数据源集合生成<p>
 * 部分彩蛋图片是本地生成的，keyword是固定的<p>
 * 部分彩蛋图片是通过同步获得的，通过同步的彩蛋keyword，uniqueId是在同步列表中被定义好的<p>
 * <p>
 * 2、彩蛋匹配的算法<p>
 */
public class EasterEggLogic implements CloudSyncListener {

    /**
     * 外部调用的接口
     * SEND消息发送
     * RECEIVE消息接收
     * UNREAD好友列表或群列表未读消息
     * BACKGROUND后台接收了消息
     * SYSTEM_MSG系统消息中
     * OTHER其他会话中的消息
     * FORWARD消息转发
     */
    public enum EggMatchType {
        /**
         * The int keys are returned by getType, but the matching methods switch on the constants
         * themselves. Each method handles only part of the set: matchMessage covers SEND and
         * UNREAD, matchMessages covers RECEIVE, SYSTEM_MSG, FORWARD and OTHER, and
         * showPendingDrawable covers BACKGROUND, UNREAD and FORWARD.
         */
        SEND(0), RECEIVE(1), UNREAD(2), BACKGROUND(3), SYSTEM_MSG(4), OTHER(5), FORWARD(6);

        private final int key;

        EggMatchType(int key) {
            this.key = key;
        }

        public int getType() {
            return key;
        }
    }

    /**
     * 彩蛋协议中结构
     * URL：彩蛋图的图片url
     * KEY_WORD：彩蛋匹配的关键字
     * TYPE：彩蛋图的图片type
     */
    private enum DataOfEggItem {
        /**
         * Each key is a field name read from the JSON stored for a synced egg item in
         * loadSyncedEggs.
         */
        URL("url"), KEY_WORD("key"), TYPE("type");

        private final String key;

        DataOfEggItem(String key) {
            this.key = key;
        }

        String getType() {
            return this.key;
        }
    }

    /**
     * Callbacks into the screen that displays eggs. showEggDrawable carries a delay and is used
     * only for lucky system messages. getContext2 must be non-null for matchMessages to run, since
     * it feeds the foreground check for received messages.
     */
    public interface EggUi {
        void showEggDrawable(Drawable drawable, long delay);

        void showDrawable(Drawable drawable);

        void resetEggView();

        boolean isEggViewShown();

        Context getContext2();
    }

    //图片被从服务器同步下来，并被创建为EggItem时的临时存储结构
    private class EggItem {
        final String uniqueId;  //唯一标示符
        final String url;       //图片url
        final String type;      //图片type
        final String keyword;   //彩蛋匹配的关键字
        /**
         * Set only when the item is queued for download; it is the file the downloaded bitmap is
         * written to.
         */
        String path;         //路径

        EggItem(String uniqueId, String url, String type, String keyword) {
            this.uniqueId = uniqueId;
            this.url = url;
            this.type = type;
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return "keyword = [" + keyword + "] uniqueId = [" + uniqueId + "] url = [" + url + "] type = [" + type + "] " +
                    "path = [" + path + "]";
        }
    }

    //会话id及其类型的组合
    class ChatKey {
        final long chatId;
        final int chatType;

        ChatKey(long chatId, int chatType) {
            this.chatId = chatId;
            this.chatType = chatType;
        }

        @Override
        public String toString() {
            // This string, chat type then id separated by a space, is the key of pendingDrawables;
            // for example type 2 and id 12345 give "2 12345". ChatKey defines no equals or
            // hashCode, so two instances with the same fields would not match each other as map
            // keys.
            return chatType + " " +chatId;
        }
    }


    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EasterEggLogic instance;
    private EggUi ui;

    /**
     * Always true, so initEggCache always goes on to load synced eggs after the bundled ones.
     */
    private final boolean isSync = true;                                        //控制是否使用彩蛋同步的图片
    /**
     * addToCache stores the keys lowercased. The copy-on-write map lets findKeyword iterate over a
     * snapshot of keys while download callbacks add entries.
     */
    private final Map<String, Drawable> eggCache = new CopyOnWriteMap<>();      //彩蛋数据源，key为keyword，v为Drawable

    /**
     * initEggCache binds images to these entries by index, so reordering or inserting entries
     * changes which image a keyword gets.
     */
    private final String[] keywords = new String[]{
            "鸡年大吉", "鸡年快乐", "金鸡报喜", "鸡年纳福", "鸡鸣喜报",
            "生日快乐", "birthday",
            "赞一个", "点个赞", "给你点赞", "百度一下", "谢谢老板",
            "么么哒", "错过几个亿", "likeLM", "android奥义，天降明远之术",
            "发鸡翅", "发个鸡翅", "发个红包", "红包雨"
    };    //需要使用的关键字


    /**
     * Each of these three fields holds at most one drawable, and a later match overwrites the
     * earlier one. showPendingDrawable clears a field after showing it, and registerUi resets all
     * three to null.
     */
    private Drawable backgroundDrawable = null;        //进入后台时收到的彩蛋
    private Drawable unreadDrawable = null;         //当前处于消息列表时收到的彩蛋
    private Drawable forwardDrawable = null;                                  //消息转发时命中的彩蛋

    /**
     * Filled by the OTHER case of matchMessages and keyed by the ChatKey string.
     * removePendingDrawable shows and removes an entry. A second match in the same chat replaces
     * the stored drawable.
     */
    private final Map<String, Drawable> pendingDrawables = new HashMap<>();//保存某个会话的彩蛋

    private SyncRefreshListener syncListener;
    /**
     * Set to true by registerUi and cleared only when an UNREAD match finds a drawable.
     * showPendingDrawable shows the unread egg only while this is false.
     */
    public boolean unreadPending = false;

    private CloudListProtocol syncManager;

    private EasterEggLogic() {
        // Registering under a fixed name lets the channel deliver list responses to onListResponse
        // for the whole life of the singleton.
        syncManager = CloudListProtocolChannel.getInstance();
        syncManager.addListener("EasterEggLogic", this);
    }

    public static EasterEggLogic getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from building two instances, each of
        // which would register another channel listener.
        if (null == instance) {
            synchronized (EasterEggLogic.class) {
                if (null == instance) {
                    instance = new EasterEggLogic();
                }
            }
        }
        return instance;
    }

    /**
     * <p/>
     * 初始化彩蛋缓存<p>
     * 有两种来源，第一种是本地代码生成的，tag为localEggs；第二种是下载下来的，tag为syncEggs
     *
     * @param isSyncList 是否请求了彩蛋同步
     */
    public void initEggCache(boolean isSyncList) {
        // A plain call reuses a non-empty cache; only a sync-driven call, or a call on an empty
        // cache, rebuilds it. The cache is cleared before refilling, so between the clear and the
        // adds findKeyword sees fewer keywords.
        if (!isSyncList && !eggCache.isEmpty()) {
            return;
        }
        LogUtil.d("EasterEggLogic", "init cache: 1. add localEggs");
        eggCache.clear();

        // Index 10 limits these bundled images to one tenth of the screen width; the later call
        // with 5 allows a fifth. Several keywords share a single Drawable instance.
        Drawable d = loadScaledDrawable(R.drawable.easteregg002, 10);
        addToCache(keywords[0], d);
        addToCache(keywords[1], d);
        addToCache(keywords[2], d);
        addToCache(keywords[3], d);
        addToCache(keywords[4], d);//新年彩蛋

        Drawable d2 = loadScaledDrawable(R.drawable.easteregg004, 10);
        addToCache(keywords[5], d2);
        addToCache(keywords[6], d2);//生日彩蛋

        Drawable d3 = loadScaledDrawable(R.drawable.easteregg005, 10);
        addToCache(keywords[7], d3);
        addToCache(keywords[8], d3);
        addToCache(keywords[9], d3);//点赞彩蛋

        Drawable d4 = loadScaledDrawable(R.drawable.easteregg006, 10);
        addToCache(keywords[10], d4);//百度一下彩蛋

        Drawable d5 = loadScaledDrawable(R.drawable.easteregg007, 10);
        addToCache(keywords[11], d5);//谢谢老板彩蛋

        Drawable d6 = loadScaledDrawable(R.drawable.easteregg008, 10);
        addToCache(keywords[12], d6);//么么哒彩蛋

        Drawable d7 = loadScaledDrawable(R.drawable.easteregg009, 10);
        addToCache(keywords[13], d7);//错过几个亿的彩蛋

        Drawable d9 = loadScaledDrawable(R.drawable.easteregg010, 10);
        addToCache(keywords[14], d9);//likeLM彩蛋

        Drawable d10 = loadScaledDrawable(R.drawable.easteregg100, 5);
        addToCache(keywords[15], d10);//android奥义彩蛋

        Drawable d3f = loadScaledDrawable(R.drawable.easteregg011, 10);
        addToCache(keywords[16], d3f);
        addToCache(keywords[17], d3f);//合并的发鸡翅彩蛋

        Drawable d3g = loadScaledDrawable(R.drawable.easteregg012, 10);
        addToCache(keywords[18], d3g);
        addToCache(keywords[19], d3g);//合并的红包雨彩蛋

        // The returned list is not needed here. Downloads started inside loadSyncedEggs finish
        // later and add their keywords from the loader callback.
        if (isSync) {
            //将同步后已存在的彩蛋加入到缓存中
            loadSyncedEggs();
        }
    }

    /**
     * 请求同步彩蛋
     */
    void requestEggList() {
        // Only asks the channel for the egg list; the answer arrives later through onListResponse.
        syncManager.sendListSync(Command.ListType.EGG.getType());
    }

    /**
     * <p/>
     * 命令回调<p>
     * 1、ListResponse
     * 2、ListSyncResponse
     */
    @Override
    public void onListResponse(BaseResponse response) {
        // 彩蛋列表响应
        ListResponse lr = (ListResponse) response;
        // Responses for other list types are ignored. Every egg response is logged, but only a
        // ListSyncResponse rebuilds the cache. It passes isSyncList true, which bypasses the early
        // return in initEggCache.
        if (lr != null && Command.ListType.EGG.getType().equals(lr.listType)) {
            LogUtil.d("EasterEggLogic", "EasterEggSync::receivedMessage: " + lr.command);
            logSyncCommand(lr);

            if (lr instanceof ListSyncResponse) {
                initEggCache(true);
            }
        }
    }

    /**
     * <p/>
     * 加载保留在数据库中的已同步的彩蛋<p>
     * 保留在数据库中意味着上次已经被同步过了，需要分为两步<p>
     * 1、目录文件已经保留，直接显示，加入缓存<p>
     * 2、目录文件还没有，开始下载文件<p>
     *
     * @return 返回需要下载的对象集合
     */
    List<EggItem> loadSyncedEggs() {
        LogUtil.d("EasterEggLogic", "init cache: 2.1 add syncEggs that already exist");

        //将已经存在的彩蛋加入到缓存中
        List<EggItem> list;
        // Entries come from the local cloud storage table for the egg list type. A null result
        // yields an immutable empty list, so callers must not add to the return value in that
        // case.
        List<CloudListItem> data = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.EGG.getType());

        if (null == data) {//队列为空
            list = Collections.emptyList();
        } else {
            list = new ArrayList<>();

            String data2, uniqueId, url, key, type, path, path2;
            String[] keywordsInit = null;
            Drawable drawable = null;

            // For each item: parse the stored JSON and skip the item on a parse error; require
            // non-blank url, key and type; then either load the image file already on disk or
            // queue the item for download.
            for (CloudListItem item : data) {
                uniqueId = item.getUniqueId();
                try {
                    JSONObject jsonObject = new JSONObject(item.getData());
                    data2 = item.getData();
                    LogUtil.d("EasterEggLogic", data2);
                    url = JsonHelper.getStringOrEmpty(jsonObject, DataOfEggItem.URL.getType());
                    key = JsonHelper.getStringOrEmpty
                            (jsonObject, DataOfEggItem.KEY_WORD.getType());
                    type = JsonHelper.getStringOrEmpty(jsonObject, DataOfEggItem.TYPE.getType());

                } catch (JSONException e) {
                    LogUtil.e("EasterEggLogic", "init cache: json error:" + e);
                    continue;
                }

                //这里需要对http返回的数据的合法性判断
                //这3个字段均不允许为null
                if (StringUtil.hasNonBlankText(url)
                        && StringUtil.hasNonBlankText(key)
                        && StringUtil.hasNonBlankText(type)) {

                    EggItem egg = new EggItem(uniqueId, url, type, key);
                    // The file name is uniqueId plus the type as extension: uniqueId a1 and type
                    // png give EGG_IMAGE_DIR followed by a1.png. downloadEggImages writes to this
                    // same path, so a later call finds the file and skips the download.
                    path = Constant.EGG_IMAGE_DIR + uniqueId + "." + type;//图片文件路径

                    File file = new File(path);
                    if (file.exists()) {//图片文件已经被下载了，直接创建drawabale
                        path2 = Constant.EGG_IMAGE_DIR + uniqueId + "." + type;
                        drawable = loadDrawableFromFile(path2);//从文件创建drawable
                        // A key such as "x,y" yields two cache entries for the same drawable. The
                        // null check covers the file disappearing between the two existence
                        // checks; in that case the item is neither cached nor queued.
                        keywordsInit = key.split(",");//关键字可能是多个，分割后
                        if (null != drawable) {
                            for (String keyword : keywordsInit) {//依次加入到缓存中
                                if (null == keyword) {
                                    continue;
                                }
                                addToCache(keyword, drawable);
                            }
                        }
                    } else {//图片文件不存在，加入下载列表
                        egg.path = path;
                        list.add(egg);
                    }
                } else {//字段不合法，打印错误日志
                    LogUtil.e("EasterEggLogic", "init cache: null string in egg item --> uniqueId = "
                            + item.getUniqueId());
                }
            }//for 结束

            // Downloads are started only for items whose file was missing. They run
            // asynchronously, so the list is returned before any of them finish.
            if (!list.isEmpty()) {
                //开始下载需要下载的文件
                downloadEggImages(list);

                LogUtil.d("EasterEggLogic", "init cache: 2.2 download syncEggs that do not exist:" + list.size());
            }
        }
        return list;
    }

    /**
     * 将获取到同步的彩蛋，下载存放到指定的文件夹中，并创建Drawable对象，保存到彩蛋缓存中
     */
    private void downloadEggImages(List<EggItem> data) {
        // One loader request is made per item. The anonymous listener captures eggItem, so each
        // completion writes to and caches from its own item's path and keywords.
        for (int i = 0; i < data.size(); i++) {
            final EggItem eggItem = data.get(i);
            ImageLoaderManager.getInstance().loadImage(eggItem.url, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed download is only logged. The item stays uncached until a later
                    // loadSyncedEggs call finds the file still missing and queues it again.
                    LogUtil.e("EasterEggLogic", "onLoadingFailed: " + failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(eggItem.path);
                        // The bitmap is always written as PNG at quality 100, whatever extension
                        // the type field gave the path.
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                        fileOutputStream.flush();
                        fileOutputStream.close();

                        //创建出图片后，将彩蛋缓存
                        if (StringUtil.hasNonBlankText(eggItem.keyword)
                                && StringUtil.hasNonBlankText(eggItem.type)
                                && StringUtil.hasNonBlankText(eggItem.uniqueId)) {

                            Drawable drawable = loadDrawableFromFile(eggItem.path);
                            String[] keywordsInit = eggItem.keyword.split(",");//关键字可能是多个，分割后

                            if (null != drawable) {
                                for (String keyword : keywordsInit) {//依次加入到缓存中
                                    if (null == keyword) {
                                        continue;
                                    }
                                    addToCache(keyword, drawable);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while writing or reloading the file is logged, and the
                        // item's keywords are then not cached.
                        LogUtil.e("EasterEggLogic", "onLoadingComplete", e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    private Drawable loadScaledDrawable(int resDrawable, int index) {
        // A resource id of 0 yields null, which addToCache then ignores.
        if (resDrawable == 0) {
            return null;
        }

        Bitmap expressionBitmap = BitmapFactory.decodeResource(HiApplication.context.getResources(), resDrawable);
        Drawable drawable;
        //宽度不超过屏幕宽度的1/index时直接使用，否则按比例缩小
        int with = expressionBitmap.getWidth();
        int height = expressionBitmap.getHeight();
        // Images no wider than the screen width divided by index are used as they are. Otherwise
        // the scale is that limit divided by the bitmap width, applied to both axes to keep the
        // aspect ratio. With a 1080 pixel screen and index 10 the limit is 108, so a 300 pixel
        // wide image is scaled by 0.36 to 108 pixels. The source bitmap is recycled after the
        // scaled copy is made.
        if (with > 0 && with <= ImageLoader2.getInstance().getScreenWidth() / index) {
            drawable = new BitmapDrawable(HiApplication.context.getResources(), expressionBitmap);
        } else {
            float scaleX = ((float) ImageLoader2.getInstance().getScreenWidth() / index)
                    / expressionBitmap.getWidth();
            Matrix matrix = new Matrix();//设置缩放比例
            matrix.postScale(scaleX, scaleX);
            // 建立新的bitmap，其内容是对原bitmap的缩放后的图
            Bitmap newBitmap = Bitmap.createBitmap(expressionBitmap, 0, 0, with, height, matrix, true);
            ImageUtils.recycleBitmap(expressionBitmap);
            drawable = new BitmapDrawable(HiApplication.context.getResources(), newBitmap);
        }
        return drawable;
    }

    /**
     * 从本地路径加载彩蛋的drawable对象
     *
     * @param path 路径
     * @return 彩蛋Drawable对象
     */
    Drawable loadDrawableFromFile(String path) {
        File file = new File(path);
        // The bitmap is requested at one sixth of the screen width in RGB_565. Null is returned
        // only when the file is absent.
        if (file.exists()) {
            Bitmap bitmap = ImageUtils.loadScaledBitmap(path, ImageLoader2.getInstance().getScreenWidth() / 6, Bitmap
                    .Config.RGB_565);
            return new BitmapDrawable(HiApplication.context.getResources(), bitmap);
        } else {
            return null;
        }
    }

    /**
     * <p/>
     * 匹配单条消息
     * 1、发送的消息
     * 2、消息列表未读消息
     *
     * @param msg  消息
     * @param type SEND发送、UNREAD未读
     * @return 是否匹配到
     */
    public boolean matchMessage(String msg, EggMatchType type) {
        boolean match = false;
        // Nothing is matched without a non-blank message and a registered UI. Types other than
        // SEND and UNREAD return false here without matching.
        if (!StringUtil.hasNonBlankText(msg) || null == ui) {
            return match;
        }

        String keyword;
        switch (type) {
            // For SEND, a found keyword is shown at once, and a message with no keyword clears an
            // egg already on screen. match is set to true whenever this case is reached, whether
            // or not a keyword was found.
            case SEND:
                LogUtil.d("EasterEggLogic", "match egg words-->send msg");
                keyword = findKeyword(msg);
                if (StringUtil.hasNonBlankText(keyword)) {
                    Drawable d = getDrawableForKeyword(keyword);
                    if(null != d) {
                        ui.showDrawable(d);
                    }
                } else if (ui.isEggViewShown()) {
                    ui.resetEggView();
                }
                match = true;
                break;
            // UNREAD shows nothing now. The drawable, or null when nothing matched, replaces
            // unreadDrawable, and a hit clears unreadPending so showPendingDrawable will show it.
            // This case leaves match false.
            case UNREAD:
                LogUtil.d("EasterEggLogic", "match egg words-->unread msg");
                keyword = findKeyword(msg);
                unreadDrawable = getDrawableForKeyword(keyword);

                if (null != unreadDrawable) {
                    unreadPending = false;
                }
                break;
        }
        return match;
    }

    /**
     * <p/>
     * 匹配多条消息
     * 1、接收的离线消息和在线消息
     * 2、消息转发队列
     * 3、其他会话的消息
     * 4、系统消息队列
     *
     * @param messages 消息集合
     * @param type     RECEIVE、OTHER、FORWARD、SYSTEM_MSG
     * @return 是否匹配到
     */
    public boolean matchMessages(List<ChatInformation> messages, EggMatchType type) {
        boolean match = false;
        // Requires a non-empty list, a registered UI and a non-null context from that UI.
        if (null == messages || messages.isEmpty() || null == ui || ui.getContext2() == null) {
            return match;
        }
        String keyword;
        ChatInformation msg;
        switch (type) {
            // RECEIVE stops at the first displayable message with a keyword. While the app is in
            // the background the drawable is kept in backgroundDrawable for
            // showPendingDrawable(BACKGROUND); in the foreground it is shown at once. Displayable
            // messages before that hit that have no keyword clear an egg already on screen.
            case RECEIVE:
                LogUtil.d("EasterEggLogic", "match egg words-->receive msg");

                for (int i = 0; i < messages.size(); i++) {
                    if (!isDisplayableMsgType(messages.get(i).getDisplayMsgType())) {
                        //如果该消息不支持彩蛋匹配，直接跳过该条消息的彩蛋判断
                        continue;
                    }

                    keyword = findKeyword(messages.get(i).getDisplayMsg());

                    if (null != keyword) {//匹配到了
                        if (!CommonUtils.isAppOnForeground(ui.getContext2())) {
                            // 当前在后台
                            backgroundDrawable = getDrawableForKeyword(keyword);
                        } else {
                            ui.showDrawable(getDrawableForKeyword(keyword));
                        }

                        match = true;//只对第一个匹配上的彩蛋处理
                        break;
                    } else if (ui.isEggViewShown()) {
                        ui.resetEggView();
                    }
                }
                break;
            // The first lucky-type message shows the image cached under likelm, the lowercased
            // form of keywords[14], after a 3000 ms delay. Message text is not matched in this
            // case.
            case SYSTEM_MSG:
                for (int i = 0; i < messages.size(); i++) {
                    msg = messages.get(i);
                    if (null != msg && msg.isLuckyType()) {
                        ui.showEggDrawable(getDrawableForKeyword("likelm"), 3000L);
                        match = true;
                        break;
                    }
                }
                break;
            // FORWARD does not stop at a hit. Every displayable message is checked, so
            // forwardDrawable ends up holding the drawable of the last matching message. A later
            // message without a keyword can still clear an egg on screen. This case never sets
            // match.
            case FORWARD:
                LogUtil.d("EasterEggLogic", "match egg words-->forward msg in current chat");

                for (int i = 0; i < messages.size(); i++) {
                    msg = messages.get(i);

                    if (!isDisplayableMsgType(msg.getDisplayMsgType())) {
                        //如果该消息不支持彩蛋匹配，直接跳过该条消息的彩蛋判断
                        continue;
                    }

                    keyword = findKeyword(msg.getDisplayMsg());
                    if (null != keyword) {
                        forwardDrawable = getDrawableForKeyword(keyword);
                    } else if (ui.isEggViewShown()) {
                        ui.resetEggView();
                    }
                }
                break;
            // OTHER parks the drawable for the first matching message under its chat, using the
            // message type as the chat type in the key. removePendingDrawable must be called with
            // the same pair to show it.
            case OTHER:
                for (int i = 0; i < messages.size(); i++) {
                    if (!isDisplayableMsgType(messages.get(i).getDisplayMsgType())) {
                        //如果该消息不支持彩蛋匹配，直接跳过该条消息的彩蛋判断
                        continue;
                    }

                    keyword = findKeyword(messages.get(i).getDisplayMsg());
                    if (null != keyword) {//匹配到了
                        pendingDrawables.put(new ChatKey(messages.get(i).getChatId(),
                                messages.get(i).getMsgType()).toString(), getDrawableForKeyword(keyword));
                        match = true;//只对第一个匹配上的彩蛋处理
                        break;
                    } else if (ui.isEggViewShown()) {
                        ui.resetEggView();
                    }
                }
                break;
        }
        return match;
    }

    /**
     * 遍历数据源
     *
     * @param msg 消息
     * @return 匹配到的keyword，空为null
     */
    String findKeyword(String msg) {
        // The message is lowercased so it can be compared with the lowercased cache keys. Each
        // key's first position in the text is compared, and the key that starts latest wins; a key
        // that does not occur gives -1 and never beats the initial -1. For the text "birthday,
        // likelm", likelm starts at 10 and birthday at 0, so likelm is returned. On equal
        // positions the key met first in the map's iteration order is kept. A hit is also reported
        // to the statistics utility.
        if (!StringUtil.hasNonBlankText(msg)) {
            return null;
        }
        //将消息转化为小写
        String text = msg.toLowerCase();
        String keyword = "";
        int index = -1;
        int temp;
        //遍历eggCache，找出在消息中出现位置最靠后的keyword
        for (String key : eggCache.keySet()) {
            temp = text.indexOf(key);
            if (temp > index) {
                index = temp;
                keyword = key;
            }
        }

        if (StringUtil.hasNonBlankText(keyword)) {
            LogUtil.d("EasterEggLogic", "match success, keyword = " + keyword);
            StatEventReportUtil.reportSurpriseSend(keyword);
            return keyword;
        } else {
            return null;
        }
    }

    /**
     * Replaces any previous UI and discards drawables parked for the old one. unreadPending goes
     * back to true, so an unread egg is shown only after a new UNREAD match. Per-chat
     * pendingDrawables are kept.
     */
    public void registerUi(EggUi ui) {
        this.ui = ui;
        unreadPending = true;
        backgroundDrawable = null;
        unreadDrawable = null;
        forwardDrawable = null;
        LogUtil.d("EasterEggLogic", "register EasterEggUi");
    }

    public void unregisterUi(EggUi ui) {
        // Only the currently registered UI can unregister itself, so a late call from an older
        // screen does not detach a newer one.
        if (this.ui == ui) {
            this.ui = null;
            LogUtil.d("EasterEggLogic", "unRegister EasterEggUi");
        }
    }

    /**
     * 展示某个会话缓存的彩蛋
     *
     * @param chatId   会话id
     * @param chatType 会话类型
     */
    public void removePendingDrawable(long chatId, int chatType) {
        // The key must be built from the same chat id and type pair used in the OTHER case. A
        // found entry is shown and then removed, so it appears once; this needs a registered UI.
        String str = new ChatKey(chatId, chatType).toString();
        if (pendingDrawables.get(str) != null) {
            ui.showDrawable(pendingDrawables.get(str));
            pendingDrawables.remove(str);
        }
    }

    /**
     * ui层被重新建立时，将缓存的彩蛋展示
     */
    public void showPendingDrawable(EggMatchType type) {
        // Each case shows its parked drawable at most once and then clears it. UNREAD also waits
        // until unreadPending is false. Other types do nothing.
        if (null == ui) {
            return;
        }

        switch (type) {
            case BACKGROUND:
                if (null != backgroundDrawable) {
                    ui.showDrawable(backgroundDrawable);
                    backgroundDrawable = null;
                }
                break;
            case UNREAD:
                if (!unreadPending && null != unreadDrawable) {
                    ui.showDrawable(unreadDrawable);
                    unreadDrawable = null;
                }
                break;
            case FORWARD:
                if (null != forwardDrawable) {
                    ui.showDrawable(forwardDrawable);
                    forwardDrawable = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取对应关键词的Drawable
     *
     * @param keyword 关键词
     * @return 对应keyword的Drawable，没有则null
     */
    private Drawable getDrawableForKeyword(String keyword) {
        // The lookup is exact, so the keyword must already be lowercase. findKeyword returns cache
        // keys, which already are.
        if (null == keyword || keyword.isEmpty()) {
            return null;
        } else {
            return eggCache.get(keyword);
        }
    }

    /**
     * 添加彩蛋Drawable到缓存中
     *
     * @param keyword  关键词
     * @param drawable 彩蛋
     */
    void addToCache(String keyword, Drawable drawable) {
        // Null keywords and null drawables are ignored. The keyword is lowercased both for the
        // lookup and for the stored key, so matching against lowercased message text works however
        // the keyword was spelled.
        if (null != keyword && null != drawable && getDrawableForKeyword(keyword.toLowerCase()) == null) {
            // An entry already found under the lowercased keyword blocks the put, so the first
            // drawable wins. Local eggs are added before synced ones, so a synced keyword with the
            // same spelling, ignoring case, cannot replace a local image.
            eggCache.put(keyword.toLowerCase(), drawable);
            // The log shows the keyword as given, before lowercasing.
            LogUtil.d("EasterEggLogic", "init cache: " + "  --add to cache，keyword = " + keyword);
        }
    }

    private void logSyncCommand(ListResponse response) {
        // Logs the list type, timestamp, local flag and every item. response.items is iterated
        // directly, so it must be non-null.
        LogUtil.d("EasterEggLogic", "EasterEggSync::type " + response.listType);
        LogUtil.d("EasterEggLogic", "EasterEggSync::timestamp " + response.timestamp);
        LogUtil.d("EasterEggLogic", "EasterEggSync::flag " + response.localFlag);

        for (CloudListItem item : response.items) {
            LogUtil.d("EasterEggLogic", "EasterEggSync::entity " + item.toString());
        }
    }

    //支持彩蛋匹配的消息类型
    public boolean isDisplayableMsgType(int msgType) {
        // Only these message type codes are matched. The RECEIVE, FORWARD and OTHER cases skip
        // messages of any other type.
        return msgType == 0
                || msgType == 2
                || msgType == 4
                || msgType == 36
                || msgType == 54
                || msgType == 55
                || msgType == 56;
    }

    void registerSyncListener() {
        // Hands CacheManager the shared listener with id 16 and the current server time.
        // SyncRefreshListener.refresh uses the same id when it updates the timestamp.
        CacheManager.getInstance().needRefreshCache(16,
                getSyncListener(), ServerTimeLogic.getInstance().getServerTime());
    }

    SyncRefreshListener getSyncListener() {
        // Created lazily once, so registerSyncListener and refresh pass the same listener
        // instance.
        if (syncListener == null) {
            syncListener = new SyncRefreshListener();
        }

        return syncListener;
    }

    class SyncRefreshListener implements RefreshListener {
        @Override
        public void refresh() {
            // Requests the egg list, then records the current server time for id 16 through
            // CacheManager.
            requestEggList();
            CacheManager.getInstance().updateTimestamp(16,
                    getSyncListener(), ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
