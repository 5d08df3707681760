/*
 * Translates the text of a chat message by splitting it into segments: plain text to translate,
 * and URLs, at-mentions and emoji kept as they are. Text segments that are not already in the
 * app's language are sent one by one to an HTTP translation API with a signed form post. Each
 * finished segment raises a shared AtomicInteger under a lock on the segment list. The finisher
 * that brings the count up to the list size joins the segments, stores the sentence in
 * translationCache under the message key, and refreshItem records the state in stateCache and
 * posts a redraw to the list view. A separate method writes a system message about the translation
 * setting into one-to-one, group or discussion conversations on a pool thread, and each
 * getInstance call reloads the target-language index from preferences.
 */
package com.baidu.hi.logic;

import android.text.Html;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LinkPatterns;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * 翻译逻辑类
 */
public class TranslateLogic {

    /**
     * Created lazily by getInstance and shared by all callers; volatile so a thread reading it
     * sees a fully built object.
     */
    private static volatile TranslateLogic mInstance;

    //语言类型枚举
    public enum Language {
        /**
         * detectLanguage yields UNDEFINED for any character it does not recognise, and UNDEFINED
         * never equals the locale language, so such a character makes isSameLanguageAsLocale
         * return false.
         */
        UNDEFINED,
        CHINESE,
        JAPANESE,
        KOREAN,
        ENGLISH
    }

    //翻译API标准语言代码
    private final String[] languageCodes = {
            "hi", "zh", "en", "yue", "wyw", "jp", "kor", "fra", "spa", "th", "ara", "ru", "pt",
            "de", "it", "el", "nl", "pl", "bul", "est", "dan", "fin", "cs", "rom", "slo", "swe",
            "hu", "cht", "vie"};

    //翻译API标准语言代码对应的索引
    private static int currentIndex = 0;

    //消息的翻译结果缓存
    private final ConcurrentHashMap<String, String> translationCache = new ConcurrentHashMap<>();

    //消息的翻译状态缓存
    public enum State{
        /**
         * refreshItem writes SUCCESS or FAILURE. translateMessage treats a non-blank cached
         * sentence with SUCCESS or ACTIVE_SHOW_ORIGINAL as already translated.
         */
        PROCESS,
        SUCCESS,
        FAILURE,
        ACTIVE_SHOW_ORIGINAL
    }
    /**
     * Keyed by the message key string; refreshItem puts entries, and setState can only change a
     * key that is already present.
     */
    private final ConcurrentHashMap<String, State> stateCache = new ConcurrentHashMap<>();

    //多语言环境相关
    private Locale locale;

    /**
     * Every call, not just the first, reloads currentIndex from preferences, so a value set
     * through setCurrentIndex lasts only until the next getInstance.
     */
    public static TranslateLogic getInstance() {
        if (mInstance == null) {
            mInstance = new TranslateLogic();
        }
        //重新初始化index
        currentIndex = PreferenceUtil.getTranslateLanguageIndex();
        return mInstance;
    }

    /**
     * 消息翻译入口函数
     * @param chatItem 消息项布局
     * @param chatInfo 消息
     * @param notifyOnly 翻译结果刷新时是否用NotifyDataSetChanged，反之用bindContent
     */
    public void translateMessage(final BaseChatItem chatItem, final ChatInformation chatInfo, final boolean notifyOnly) {
        // This text is used only to return early when the message is empty; the text that gets
        // segmented may come from atContent instead.
        String originalFull = chatInfo.getPlainDisplayText();

        //文字消息为空，不处理
        if (StringUtil.isNull(originalFull)) {
            return;
        }

        //定义一个临时事项的列表，要翻译的句子、不要翻译的url、at、emoji作为一个项单独进行处理
        final List<Map<String, String>> itemList = new ArrayList<>();

        //内存缓存中已存在该消息翻译，直接刷新ui
        if (StringUtil.hasNonBlankText(getCachedTranslation(chatInfo.getKeyString())) &&
                (getState(chatInfo.getKeyString())==State.SUCCESS || getState(chatInfo.getKeyString())==State.ACTIVE_SHOW_ORIGINAL)) {
            // refreshItem stores SUCCESS, so a message in ACTIVE_SHOW_ORIGINAL leaves this path in
            // SUCCESS state.
            LogUtil.d("TranslateLogic", "内存中已经有");
            refreshItem(State.SUCCESS, chatItem, chatInfo, notifyOnly);
        } else {
            //有at内容时从中解析出纯文本
            String original = originalFull;
            if (StringUtil.hasNonBlankText(chatInfo.atContent)) {
                // Parsing the HTML at-content gives plain text, so the mentions can be found by
                // atPattern like any other text.
                original = Html.fromHtml(chatInfo.atContent).toString();
            }
            LogUtil.d("TranslateLogic", "original: " + original);
            String tmp;

            //将不换行空格替换为普通空格，并去除换行
            original = original.replaceAll("\\u00A0", " ");
            // Line breaks are removed rather than replaced by spaces, so "a\r\nb" becomes "ab".
            original = original.replaceAll("\r|\n|\r\n", "");

            // Quote and reply markup is stripped before segmentation so it is neither translated
            // nor kept in the result.
            tmp = MessageUtil.quotePattern.matcher(original).replaceAll("");
            tmp = MessageUtil.replyPattern.matcher(tmp).replaceAll("");
            tmp = tmp.trim();
            original = tmp;
            // The matchers are built once and reset to each new remainder in the loop below.
            Matcher webURLMatcher = LinkPatterns.AUTOLINK_WEB_URL.matcher(original);
            Matcher atMatcher = ChatPatterns.atPattern.matcher(original);
            Matcher emojiMatcher = ReplyTextFormatter.getInstance().buildPattern().matcher(original);
            //循环解析消息
            while (original.length() > 0) {
                // length + 1 is past any real match start, so it stands for "not found" in the
                // comparisons below.
                int minIndex = original.length() + 1;
                int webURLIndex = original.length() + 1;
                int atIndex = original.length() + 1;
                int emojiIndex = original.length() + 1;
                boolean isMatched = false;

                // The remainder is a new string on every pass, so each matcher must be reset to it
                // before find.
                webURLMatcher.reset(original);
                atMatcher.reset(original);
                emojiMatcher.reset(original);
                if (webURLMatcher.find()) {
                    isMatched = true;
                    webURLIndex = webURLMatcher.start();
                    LogUtil.d("TranslateLogic", "匹配到网址");
                }

                if (atMatcher.find()) {
                    isMatched = true;
                    atIndex = atMatcher.start();
                    LogUtil.d("TranslateLogic", "匹配到at");
                }

                if (emojiMatcher.find()) {
                    isMatched = true;
                    emojiIndex = emojiMatcher.start();
                    LogUtil.d("TranslateLogic", "匹配到emoji");
                }

                //一段消息中先命中多个中类型的项，取先触发项来切割句子
                if (isMatched) {

                    //截取条件1：网址在最先出现
                    if (webURLIndex < atIndex && webURLIndex < emojiIndex) {
                        minIndex = webURLIndex;
                        //截取出要翻译的句子
                        tmp = original.substring(0, minIndex);

                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            // Type codes: 0 is text to translate, 1 URL, 2 at-mention, 3 emoji.
                            // buildSentence adds a space after types 1 and 2.
                            source.put("text_type", "0");
                            source.put("text", tmp);
                            itemList.add(source);
                        }

                        //截取网址
                        tmp = webURLMatcher.group();
                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "不需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            source.put("text_type", "1");
                            source.put("text", tmp);
                            itemList.add(source);
                        }
                        //start每次都从0开始寻找位置，所以每次截取后，原字符串对象也需要更新
                        tmp = original.substring(webURLMatcher.end());
                        tmp = tmp.trim();
                        original = tmp;


                        //截取条件2：at在最先出现
                    } else if (atIndex < webURLIndex && atIndex < emojiIndex) {
                        // Same steps as the URL branch, but the kept item is the at-mention and
                        // gets type 2.
                        minIndex = atIndex;
                        //截取出要翻译的句子
                        tmp = original.substring(0, minIndex);

                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            source.put("text_type", "0");
                            source.put("text", tmp);
                            itemList.add(source);
                        }

                        //截取at
                        tmp = atMatcher.group();
                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "不需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            source.put("text_type", "2");
                            source.put("text", tmp);
                            itemList.add(source);
                        }

                        //start每次都从0开始寻找位置，所以每次截取后，原字符串对象也需要更新
                        tmp = original.substring(atMatcher.end());
                        tmp = tmp.trim();
                        original = tmp;

                        //截取条件3：emoji在最先出现
                    } else if (emojiIndex < webURLIndex && emojiIndex < atIndex) {
                        // Same steps again for an emoji, which gets type 3 and no trailing space
                        // when joined.
                        minIndex = emojiIndex;
                        //截取出要翻译的句子
                        tmp = original.substring(0, minIndex);

                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            source.put("text_type", "0");
                            source.put("text", tmp);
                            itemList.add(source);
                        }

                        //截取emoji
                        tmp = emojiMatcher.group();

                        if (StringUtil.hasNonBlankText(tmp)) {
                            LogUtil.d("TranslateLogic", "不需要翻译: " + tmp);
                            Map<String, String> source = new HashMap<>();
                            source.put("text_type", "3");
                            source.put("text", tmp);
                            itemList.add(source);
                        }

                        //start每次都从0开始寻找位置，所以每次截取后，原字符串对象也需要更新
                        tmp = original.substring(emojiMatcher.end());
                        tmp = tmp.trim();
                        original = tmp;
                    }
                } else {
                    // No pattern matched, so the whole remainder becomes one text item and
                    // clearing it ends the loop.
                    LogUtil.d("TranslateLogic", "需要翻译: " + original);
                    Map<String, String> source = new HashMap<>();
                    source.put("text_type", "0");
                    source.put("text", original);
                    itemList.add(source);
                    original = "";
                }
            }

            // requestCount is raised before use, so it is 1-based. doneCount is shared with HTTP
            // callbacks, which finish in any order. If stripping left nothing, itemList is empty
            // and nothing is cached or refreshed.
            int requestCount = 0;
            final AtomicInteger doneCount = new AtomicInteger(0);
            //遍历消息切割组成的段落列表
            for (int i = 0; i < itemList.size(); i++) {
                requestCount++;
                Map<String, String> item = itemList.get(i);
                // A text item either stays as it is or goes to the API; all other types are
                // counted as done at once.
                if (item.get("text_type").equals("0")) {
                    String content = item.get("text");

                    //判断内容是否是hi的语言环境
                    if (currentIndex <= 0 && isSameLanguageAsLocale(content)) {
                        String sentence;
                        // Callbacks change itemList from other threads; taking the count and
                        // building under one lock means only the completion that reaches the list
                        // size gets a non-empty sentence.
                        synchronized (itemList) {
                            sentence = buildSentence(doneCount.incrementAndGet(), itemList);
                        }

                        // buildSentence returns "" until the final item is done, so only the last
                        // completion caches and refreshes.
                        if (StringUtil.isNotBlank(sentence)) {
                            LogUtil.d("TranslateLogic", "最终的句子: " + sentence);
                            cacheTranslation(chatInfo.getKeyString(), sentence);
                            refreshItem(State.SUCCESS, chatItem, chatInfo, notifyOnly);
                        }
                    } else {
                        //不是hi的语言环境
                        LogUtil.i("TranslateLogic", "不是hi语言");
                        // cc is the item count at request time and ci is the item's position. The
                        // callback writes the translation back at ci, and the callback that
                        // completes the last item builds and caches the sentence.
                        requestTranslation(requestCount, i, content, new TranslateCallback() {
                            @Override
                            public void onResult(final int cc, final int ci, String source) {
                                // Only a non-empty translation replaces the segment and counts as
                                // a completion.
                                if (!StringUtil.isNull(source)) {
                                    String sentence;
                                    synchronized (itemList) {
                                        // Writing back at index ci keeps the original segment
                                        // order whatever order the responses arrive in.
                                        Map<String, String> item = itemList.get(ci);
                                        item.put("text", source);
                                        itemList.set(ci, item);

                                        sentence = buildSentence(doneCount.incrementAndGet(), itemList);
                                    }

                                    if (StringUtil.isNotBlank(sentence)) {
                                        LogUtil.d("TranslateLogic", "最终的句子: " + sentence);
                                        cacheTranslation(chatInfo.getKeyString(), sentence);
                                        refreshItem(State.SUCCESS, chatItem, chatInfo, notifyOnly);
                                    }
                                }
                            }

                            @Override
                            public void onError(int code, Exception e) {
                                // An error on any one segment marks the whole message FAILURE.
                                LogUtil.e("TranslateLogic", "code: " + code, e);
                                refreshItem(State.FAILURE, chatItem, chatInfo, notifyOnly);
                            }
                        });
                    }
                } else {
                    // URL, at and emoji items are kept as they are; when such an item completes
                    // last, this builds the sentence.
                    String sentence;
                    synchronized (itemList) {
                        sentence = buildSentence(doneCount.incrementAndGet(), itemList);
                    }
                    if (StringUtil.isNotBlank(sentence)) {
                        LogUtil.d("TranslateLogic", "最终的句子: " + sentence);
                        cacheTranslation(chatInfo.getKeyString(), sentence);
                        refreshItem(State.SUCCESS, chatItem, chatInfo, notifyOnly);
                    }
                }
            }
        }
    }


    /**
     * 拼接成完整翻译句子
     * 每段翻译句子完成都会回调
     * @param requestCount 当前的段落索引
     * @param itemList 段落item列表
     * @return result 返回累计拼成的句子
     */
    String buildSentence(int requestCount, List<Map<String, String>> itemList) {
        // Returns "" unless requestCount equals the list size. Example: items [text "A ", URL "U",
        // text "B"] join to "A U B", because a space is added after the URL; an emoji gets no
        // space.
        String result = "";
        //判断相应回调次数是否与item数量吻合
        if (requestCount == itemList.size()) {
            StringBuilder s = new StringBuilder();
            for (Map<String, String> i : itemList) {
                s.append(i.get("text"));
                if (i.get("text_type").equals("1") || i.get("text_type").equals("2")) {
                    s.append(" ");
                }
            }
            result = s.toString();
        }
        return result;
    }

    /**
     * 刷新item中的消息的UI
     * @param state 翻译状态
     * @param chatItem 消息项聚合体布局
     * @param chatInfo 消息实体
     * @param notifyOnly 是否只用notifyDateSetChanged()
     */
    void refreshItem(final State state, final BaseChatItem chatItem, final ChatInformation chatInfo, final boolean notifyOnly) {
        //翻译状态更新
        stateCache.put(chatInfo.getKeyString(), state);

        // The state is recorded even when no redraw is possible, for example when there is no list
        // view or the display type is not translatable.
        if (chatItem != null && chatItem.getChatListView()!=null && isTranslatable(chatInfo)) {
            //在主线程刷新Item
            chatItem.getChatListView().post(new Runnable() {
                @Override
                public void run() {
                    // Callbacks arrive off the main thread, so the redraw is posted to the view. A
                    // full notifyDataSetChanged is used only when asked for, the message passes
                    // isMsgInOut and an adapter exists; otherwise only this item is rebound.
                    if (notifyOnly && chatInfo.isMsgInOut() && chatItem.getChatListView().getListAdapter() != null) {
                        chatItem.getChatListView().getListAdapter().notifyDataSetChanged();
                    } else {
                        chatItem.bindContent();
                    }
                }
            });
        }
    }

    /**
     * 判断消息是否是可以翻译的类型
     * @param chatInfo 消息实体
     * @return 是否可以翻译
     */
    public boolean isTranslatable(ChatInformation chatInfo) {
        // Exactly these seven display type codes count as translatable; for any other type
        // refreshItem still stores the state but does not redraw.
        return chatInfo.getDisplayMsgType() == 4
                || chatInfo.getDisplayMsgType() == 0
                || chatInfo.getDisplayMsgType() == 54
                || chatInfo.getDisplayMsgType() == 36
                || chatInfo.getDisplayMsgType() == 2
                || chatInfo.getDisplayMsgType() == 55
                || chatInfo.getDisplayMsgType() == 56;
    }

    //翻译回调接口
    interface TranslateCallback{
        /**
         * cc and ci are passed through from requestTranslation unchanged, so the caller can find
         * the segment again.
         */
        void onResult(int cc, int ci, String source);
        void onError(int code, Exception e);
    }

    /**
     * 请求翻译
     * @param cc 当前的提交翻译请求的段落索引号（1 开始）
     * @param ci 当前的在段落列表中的索引号（0 开始）
     * @param source 需要翻译的句子
     */
    private void requestTranslation(final int cc, final int ci, String source, final TranslateCallback callback) {
        // A non-zero index picks the code from languageCodes. Index 0 follows the app locale:
        // Locale.CHINA, which is zh_CN, maps to "zh", and any other locale, zh_TW included, maps
        // to "en".
        String language;
        //按照用户设置中的翻译语言代码翻译，未设置时按照APP的语言环境
        if (currentIndex != 0) {
            language = languageCodes[currentIndex];
        }else {
            language = locale.equals(Locale.CHINA) ? "zh" : "en";
        }

        final String q = source;
        // "auto" lets the service detect the source language.
        final String from = "auto";
        final String to = language;
        //应用ID
        final String appid = "YOUR_APP_ID";
        //盐
        final String salt = String.valueOf(System.currentTimeMillis());
        //密钥
        final String key = "YOUR_SECRET_KEY";
        //s = appid + q + salt + 密钥
        final String s = appid + q + salt + key;
        final String sign = CommonUtils.md5(s);

        Map<String, String> postData = new HashMap<>();
        postData.put("q", q);
        postData.put("from", from);
        postData.put("to", to);
        postData.put("appid", appid);
        postData.put("salt", salt);
        postData.put("sign", sign);
        // On success the first element of trans_result supplies dst. Text that is not JSON, or a
        // missing or empty array, throws and is reported through onError with code 0.
        HttpClientManager.getInstance().post("https://api.fanyi.baidu.com/api/trans/vip/translate", postData, null, new HttpCallback() {
            @Override
            public void receive(String result) {
                //解析，获取JSON中的目标语言的字段值
                String source;
                try {
                    JSONObject jsonObject = JSON.parseObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("trans_result");
                    JSONObject re = (JSONObject) jsonArray.get(0);
                    source = re.getString("dst");
                } catch (Exception e) {
                    callback.onError(0, e);
                    return;
                }
                callback.onResult(cc, ci, source);
            }

            @Override
            public void fail(int code, String msg) {
                // A transport failure passes the HTTP code with no exception.
                callback.onError(code, null);
            }
        });
    }

    /**
     * 句子内容的语言是否是和APP的语言一致
     * @param source 消息源
     * @return 是否是一致语言
     */
    private boolean isSameLanguageAsLocale(String source) {
        // Refreshes the locale field for requestTranslation. The expected language is Chinese only
        // for Locale.CHINA and English for every other locale.
        locale = HiApplication.getAppLocale();
        Language hiLanguage = locale.equals(Locale.CHINA) ? Language.CHINESE : Language.ENGLISH;
        // Blank text counts as matching the locale. Only ASCII digits 48 to 57 ('0' to '9') are
        // skipped; every other character must match the locale language.
        if (StringUtil.hasNonBlankText(source)) {
            //逐个字符遍历消息，若所有字符都符合语言环境，则不需要翻译
            for (int j = 0; j < source.length(); j++) {
                char sign = source.charAt(j);
                //排除数字干扰
                if (!(sign >= 48 && sign <= 57)) {
                    //识别语言类型
                    Language language = detectLanguage(sign);
                    LogUtil.d("TranslateLogic", "当前字符: " + sign + "   |    当前语言: " + language.name());

                    //一旦语言种类不一致，即需要翻译
                    if (hiLanguage != language) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 匹配语言
     * @param c 当前的字符
     * @return 当前字符的语言
     */
    private Language detectLanguage(char c) {
        // ASCII letters are checked first, so any Latin-script word such as "bonjour" counts as
        // ENGLISH, while accented letters fall through to the other checks.
        Language language = Language.UNDEFINED;

        if (isLetter(c)) {
            language = Language.ENGLISH;
        } else if (CommonUtils.isCjkChar(c)) {
            language = Language.CHINESE;
        } else if (CommonUtils.isJapaneseChar(c)) {
            language = Language.JAPANESE;
        } else if (CommonUtils.isHangulChar(c)) {
            language = Language.KOREAN;
        }
        return language;
    }

    /**
     * 判断字符是否是英文
     * @param c 当前的字符
     * @return 是否是英文
     */
    private boolean isLetter(char c) {
        // Only ASCII letters count; accented Latin letters do not.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    /**
     * Runs on the thread pool and picks a path by getMsgType: types 1 and 7 insert a message
     * directly, 2 goes to GroupLogic, 6 to TopicLogic, and any other type does nothing.
     */
    public void sendTranslateSettingMsg(final ChatInformation chatInfo) {
        LogUtil.d("TranslateLogic", "sendTransferSettingSysMsg");
        //在线程池中处理
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                String msg = HiApplication.context.getString(R.string.system_msg_translate_setting);
                int msgType = chatInfo.getMsgType();

                switch (msgType){
                    case 1:
                    case 7:
                        LogUtil.d("TranslateLogic", "双人会话或服务号会话: " + chatInfo.getChatId());
                        //生成消息对象
                        MessageChat message = MessageChat.createSimpleTextMessage(
                                0L,
                                chatInfo.getOppositeUid(),
                                msg,
                                0,
                                msgType,
                                22,
                                23
                        );
                        //存DB
                        long result = MessageDBUtil.getInstance().insert(message);
                        //消息状态变更
                        if (result > 0) {
                            // insert returns the new row id; only a positive id is set on the
                            // message and announced to listeners as a type-1 list-change event.
                            message.setMsgId(result);
                            MessageListState msgListChangeEvent = new MessageListState();
                            msgListChangeEvent.setEventType(1);
                            msgListChangeEvent.appendMessage(message);

                            //更新UI
                            TransactionChannelLogic.getInstance().dispatchNotification(msgListChangeEvent);
                        }
                        break;

                    case 2 : //群聊
                        LogUtil.d("TranslateLogic", "群会话: " + chatInfo.getChatId());
                        //保存群系统消息
                        GroupLogic.getInstance().saveSystemMessage(chatInfo.getChatId(),
                                chatInfo.getOppositeUid(),
                                21,
                                msg
                        );
                        break;

                    case 6 : //讨论组
                        LogUtil.d("TranslateLogic", "讨论组会话: " + chatInfo.getChatId());
                        // Shifting left by 20 multiplies the server time by 1,048,576; for example
                        // 1000 << 20 is 1,048,576,000.
                        long oneDayGap = ServerTimeLogic.getInstance().getServerTime() << 20;

                        //加入系统通知消息到讨论组中
                        TopicLogic.getInstance().handleSystemMessage(
                                chatInfo.getChatId(),
                                chatInfo.getOppositeUid(),
                                "",
                                20,
                                oneDayGap,
                                "",
                                "",
                                msg
                        );
                        break;

                    default:
                        break;
                }
            }
        });
    }


    /**
     * 单条消息翻译结果缓存
     * @param key 消息缓存key
     * @param translation 消息翻译结果
     */
    void cacheTranslation(String key, String translation) {
        // A blank key is ignored. Callers pass only non-blank sentences, which matters because
        // ConcurrentHashMap rejects null values.
        if (StringUtil.isNotBlank(key)) {
            translationCache.put(key, translation);
        }
    }


    /**
     * 清空所有翻译相关缓存
     */
    public void clearAll() {
        // Clears both the sentences and their states together, so translateMessage finds no cache
        // hit for any message afterwards.
        clearTranslationCache();
        clearStateCache();
    }


    /**
     * 清除消息翻译结果缓存
     */
    private void clearTranslationCache() {
        translationCache.clear();
    }


    /**
     * 清除消息翻译状态缓存
     */
    public void clearStateCache() {
        stateCache.clear();
    }

    /**
     * 从内存中获取已翻译的消息
     * @param key 消息缓存key
     * @return 消息的翻译结果
     */
    public String getCachedTranslation(String key) {
        // ConcurrentHashMap.get throws on a null key, so a blank or null key returns null instead.
        return StringUtil.isNotBlank(key)
                ? translationCache.get(key)
                : null;
    }

    /**
     * 获取消息翻译状态
     * @param key 消息缓存key
     * @return 消息翻译状态
     */
    public State getState(String key) {
        // Same guard as getCachedTranslation; null also covers a message that has never been
        // refreshed.
        return StringUtil.isNotBlank(key)
                ? stateCache.get(key)
                : null;
    }


    /**
     * 设置翻译结果缓存的状态
     * @param key 消息缓存key
     * @param state 缓存中消息翻译的状态
     */
    public void setState(String key, State state) {
        // replace changes only keys that already have a state, so calling it before refreshItem
        // has run for the message does nothing.
        stateCache.replace(key, state);
    }


    /**
     * 设置当前翻译的语言在语言列表中的index
     * @param index 语言列表index
     */
    public void setCurrentIndex(int index) {
        // Lasts only until the next getInstance call, which reloads the index from preferences.
        currentIndex = index;
    }
}
