/*
 * Keeps one draft per conversation in a cache keyed "targetId@chatType", fills it lazily from the
 * database on a worker thread, pushes drafts into the input view on the main thread, and writes
 * every cached draft back to the database in one pass. If restoreDraft runs before the cache entry
 * exists, it records restorePending and pendingRestoreKey, and initCacheFromDB retries the restore
 * once it has loaded that key. In chat types 2 and 6, a typed '@' or the icon opens a member
 * picker, and handleActivityResult splices the picked ids into the cached draft at cursorPosition.
 * The receipt prefix logic also shifts cursorPosition, and the fields cursorPosition, fromIcon and
 * watchLock carry state between all of these calls.
 */
package com.baidu.hi.common.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ContactsSelectGroupAt;
import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.logic.ConversationSyncLogic;
import com.baidu.hi.receipt.ReceiptLogger;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ReceiptHintUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天草稿的缓存、恢复与保存，以及@群成员和回执前缀的处理
 */
public class DraftPresenter {

    private static final String LOG_TAG = "DraftPresenter";
    /*草稿内容缓存 key:会话的唯一标识, value:草稿*/
    private final Map<String, CachedDraft> draftCache;
    /*光标位置*/
    private int cursorPosition;
    /*标识暂存待发送的草稿是否已设置到View*/
    private boolean draftApplied;
    /**
     * Only stored and returned through setPendingId and getPendingId; no other method here reads
     * it.
     */
    private long pendingId;
    //是否是通过图标触发@群成员，默认是false
    private boolean fromIcon;

    /*从DB更新缓存延迟恢复的标志*/
    private volatile boolean restorePending;
    /**
     * Key of the conversation whose restore was asked for before its draft was cached;
     * initCacheFromDB retries only when the key it just loaded equals this one.
     */
    private volatile String pendingRestoreKey;
    /**
     * While true, onGroupAtTextChanged ignores a typed '@'. restoreDraft and the picker paths set
     * it, and restoreDraft ends by clearing it only for chat types 2 and 6.
     */
    private volatile boolean watchLock;
    /**
     * Set false when a cached draft is being applied, and true at the end of every restoreDraft
     * call, including the deferred branch.
     */
    private volatile boolean restored;
    private final DraftView view;

    public DraftPresenter(DraftView view) {
        this.view = view;
        // A ConcurrentHashMap because initCacheFromDB writes from a pool thread while main-thread
        // methods read; the putIfAbsent cast below depends on this type.
        draftCache = new ConcurrentHashMap<>();
    }

    /**
     * Drops only the in-memory drafts; nothing is written to the database here.
     */
    public void clearCache() {
        draftCache.clear();
    }

    /**
     * 获得草稿
     */
    public void prefetchDraft(long targetId, int chatType) {
        // Schedules a database load only when the key is missing; initCacheFromDB checks again,
        // since another task may fill the entry in the meantime.
        CachedDraft cachedDraft = draftCache.get(cacheKey(targetId, chatType));
        if (null == cachedDraft) {
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    initCacheFromDB(targetId, chatType);
                }
            });
        }
    }

    /**
     * 从 数据库恢复草稿缓存
     *
     * @param targetId 会话的唯一标识
     * @param chatType 会话类型
     */
    @WorkerThread
    void initCacheFromDB(final long targetId, final int chatType) {
        LogUtil.d(LOG_TAG, "initCacheFromDB start: " + targetId);
        // A draft already stored by storeDraft is not replaced by the database copy; putIfAbsent
        // below also covers a store that lands between this check and the insert.
        if (null == draftCache.get(cacheKey(targetId, chatType))) {
            // When no conversation is found, nothing is cached, so a deferred restore for this key
            // stays pending.
            Conversation conversation = ChatCache.getInstance().getChatOrLoad(targetId, chatType);
            if (null != conversation) {
                // An empty builder is still cached when no draft exists, so a waiting restore can
                // finish.
                SpannableStringBuilder content = new SpannableStringBuilder();
                if (null != conversation.getDraft()) {
                    //格式化草稿内容
                    content = (SpannableStringBuilder) ReplyTextFormatter.getInstance()
                            .format(conversation.getDraft());
                    //将@格式转换为具体的显示人名
                    content = ChatPatterns.applyAtSpans(HiApplication.context, content, chatType, targetId);
                }
                /*回执草稿加上回执前缀*/
                if (conversation.isDraftReceipt()) {
                    // Besides inserting the prefix, this moves the shared cursorPosition by the
                    // prefix length.
                    setReceiptPrefix(true, content);
                }
                ((ConcurrentHashMap<String, CachedDraft>) draftCache).putIfAbsent(cacheKey(targetId, chatType),
                        new CachedDraft(content, conversation.getDraftTime(), false));
                /*防止草稿缓存的异步加载导致在下一次进入聊天时草稿无法恢复，故缓存设值后按标志立即重试恢复*/
                if (restorePending && cacheKey(targetId, chatType).equals(pendingRestoreKey)) {
                    // Posted to the main thread because restoreDraft touches the view.
                    HiApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            restoreDraft(targetId, chatType);
                        }
                    });
                }
            }
        }
    }

    /**
     * 通过targetId和chatType判断来获取草稿然后往edittext上设置
     */
    @MainThread
    public void restoreDraft(final long targetId, final int chatType) {
        LogUtil.d(LOG_TAG, "restoreDraftFromCache start: " + targetId);
        CachedDraft cachedDraft = draftCache.get(cacheKey(targetId, chatType));
        /*草稿尚未缓存好，设标志稍后再尝试读取*/
        if (cachedDraft == null || view == null) {
            pendingRestoreKey = cacheKey(targetId, chatType);
            restorePending = true;
        } else {
            restorePending = false;
            restored = false;
            watchLock = true;
            // The cast holds for entries built by initCacheFromDB; entries from storeDraft keep
            // whatever Editable type the caller passed.
            SpannableStringBuilder draft = (SpannableStringBuilder) cachedDraft.getContent();
            // An empty draft leaves the view untouched unless the icon path asked for the restore.
            if (!TextUtils.isEmpty(draft) || fromIcon) {
                cachedDraft.setContent(draft);
                // Clamps a stale cursor; for example, a cursor of 12 or -1 with a draft of length
                // 5 both become 5.
                if (cursorPosition < 0 || cursorPosition > draft.length()) {
                    cursorPosition = draft.length();
                }

                // draftApplied reads false while the view is being filled and true afterwards, so
                // isDraftApplied tells a programmatic set apart.
                draftApplied = false;
                // The stored cursor is used once after handleActivityResult and then reset;
                // otherwise the caret goes to the end.
                view.setDraftContent(draft, useStoredCursor ? cursorPosition : draft.length());
                useStoredCursor = false;
                draftApplied = true;
                // The keyboard is toggled only when the user is not in audio input mode.
                if (!view.inputViaAudio()) {
                    view.toggleSoftKeyboard();
                }
            }
        }
        // Overrides the true set above: typed '@' detection is turned on only for chat types 2 and
        // 6 and stays off for every other type.
        watchLock = chatType == 2
                || chatType == 6 ? false : true;
        restored = true;
    }

    /***
     * 将草稿存入缓存
     * @param targetId 会话的唯一标识
     * @param chatType 会话类型
     * @param editable 草稿内容
     */
    public void storeDraft(long targetId, int chatType, Editable editable) {
        LogUtil.d(LOG_TAG, "storeDraftToCache " + targetId);
        String key = cacheKey(targetId, chatType);
        CachedDraft draft = draftCache.get(key);
        if (null == draft) {
            /*缓存不存在，直接存草稿*/
            draftCache.put(key, new CachedDraft(editable,
                    System.currentTimeMillis() << 20, false));
        } else {
            /*仅对改变过的草稿作更新*/
            if (draft.isDirty()) {
                // The entry now holds the caller's Editable object itself, so later edits to that
                // object show up in the cache.
                draft.setContent(editable);
                draft.setTimestamp(System.currentTimeMillis() << 20);
                draft.setDirty(false);
            }
        }
    }

    /**
     * 遍历所有草稿信息，然后更新到DB
     */
    public void saveAllDrafts() {
        LogUtil.d(LOG_TAG, "store all drafts to DB.");
        // Iterating a ConcurrentHashMap does not throw if another thread adds entries during the
        // loop.
        for (Map.Entry<String, CachedDraft> entry: draftCache.entrySet()) {
            String draftString = ChatPatterns.toPlainText(entry.getValue().getContent());
            boolean isReceipt = ReceiptHintUtil.hasReceiptSpan(entry.getValue().getContent());
            // Recovers both parts of the key; for example, "123@2" gives targetId 123 and chatType
            // 2.
            String[] split = entry.getKey().split("@");
            ConversationSyncLogic.getInstance().updateConversation(Long.parseLong(split[0]),
                    Integer.parseInt(split[1]), draftString, isReceipt,
                    TextUtils.isEmpty(draftString) ? 0 : entry.getValue().getTimestamp(), false);
        }
    }

    /**
     * 清空草稿
     * @param id 唯一id
     * @param chatType 聊天类型
     */
    public void clearDraft(final long id, final int chatType) {
        CachedDraft draft = draftCache.get(cacheKey(id, chatType));
        // Drafts that were never cached are not cleared, not even in the database.
        if (null != draft) {
            SpannableStringBuilder clearContent = new SpannableStringBuilder("");
            // Marking the entry dirty makes storeDraft overwrite it with empty content and a fresh
            // timestamp.
            draft.setDirty(true);
            storeDraft(id, chatType, clearContent);
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    // The database row is cleared off the calling thread, with an empty draft, no
                    // receipt flag and time 0.
                    ConversationDBUtil.getInstance().storeDraft(id, chatType, "", false, 0);
                }
            });
        }
    }

    /**
     * Set by handleActivityResult and reset by the next restoreDraft that applies content.
     */
    private boolean useStoredCursor;

    /**
     * 从@群成员选择界面返回时，解析结果，并设置到草稿中
     *
     * @param targetId 会话的唯一标识
     * @param chatType 会话类型
     * @param data     intent    传回的intent
     */
    public void handleActivityResult(long targetId, int chatType, Intent data) {
        //下次恢复草稿时使用记录的光标位置
        useStoredCursor = true;
        // No data means the picker returned nothing. On the typed path, cursorPosition was the
        // index of the '@', so adding one puts the caret after it.
        if (null == data) {
            /*没有返回数据：非图标触发时光标后移一位*/
            if (!fromIcon) {
                cursorPosition += 1;
            }
            fromIcon = false;
        } else {
            Bundle bundle = data.getExtras();
            CachedDraft cachedDraft = draftCache.get(cacheKey(targetId, chatType));
            // Assumes a cached entry exists for this conversation, as when the picker was opened
            // from a restored draft.
            SpannableStringBuilder draft = (SpannableStringBuilder) cachedDraft.getContent();
            if (bundle != null) {
                boolean isReceipt = bundle.getBoolean("isReceipt");
                // The picker's result decides fromIcon, which then steers the insert or replace
                // choices below.
                fromIcon = bundle.getBoolean("isFromIcon");
                boolean isReceiptCanceled = bundle.getBoolean("isReceiptCanceled");
                boolean isAtAll = bundle.getBoolean("isAtAll");
                long atAllContacts = 0L;
                if (isAtAll) {
                    atAllContacts = bundle.getLong("selectedAtAllId", 0L);
                }
                long[] atContacts = bundle.getLongArray("selectedIds");
                // A missing or empty id array becomes a zero-length one, so the loop below does
                // nothing.
                if(atContacts == null || atContacts.length <= 0)
                    atContacts = new long[0];
                // Adds or removes the receipt prefix in place, and cursorPosition moves by the
                // prefix length.
                setReceiptPrefix(isReceipt && !isReceiptCanceled, draftCache.get(cacheKey(targetId, chatType)).getContent());
                int receiptLen = HiApplication.context.getString(R.string.receipt_msg_in_edittext).length();
                //将@群成员的位置回退到回执消息的长度
                if (isReceipt && cursorPosition == 0) {
                    cursorPosition = receiptLen;
                }
                // The icon path inserts the at-all span at the cursor. The typed path replaces the
                // typed '@' with it, stepping back one when the cursor sits at the end so the
                // replace still covers a character. For example, "hi@" with the cursor at 3
                // becomes a replace of index 2.
                if (isAtAll && draft.length() >= cursorPosition) {
                    ReceiptLogger.I(LOG_TAG, "RECEIPT::restoreDraftFromCache:: setp 1");
                    String sAtId = "@[" + atAllContacts + "] ";
                    CharSequence value = ChatPatterns.applyAtSpans(HiApplication.context, sAtId, chatType, targetId);
                    if (fromIcon) {
                        draft.insert(cursorPosition, value);
                    } else {
                        if (cursorPosition == draft.length()) {
                            cursorPosition -= 1;
                        }
                        draft.replace(cursorPosition, cursorPosition + 1, value);
                    }
                    // Moves the cursor past the inserted span, so the next mention goes after it.
                    cursorPosition += value.length();
                }
                // With no ids picked, the caret moves one past the typed '@'.
                if (atContacts.length == 0) {
                    cursorPosition += 1;
                }
                for (int i = 0; i < atContacts.length; i++) {
                    ReceiptLogger.I(LOG_TAG, "RECEIPT::restoreDraftFromCache:: setp 2");
                    // On the typed path the first id reuses the typed '@'; every other id, and all
                    // of them after at-all or on the icon path, first gets a placeholder '@' for
                    // the span to replace.
                    if (i != 0 || isAtAll || fromIcon) {
                        draft.insert(cursorPosition, "@");
                    }
                    String sAtId = "@[" + atContacts[i] + "] ";
                    // A mention is written only when a character exists at the cursor to replace.
                    if (draft.length() >= cursorPosition + 1) {
                        CharSequence value = ChatPatterns.applyAtSpans(HiApplication.context, sAtId, chatType, targetId);
                        draft.replace(cursorPosition, cursorPosition + 1, value);
                        cursorPosition += value.length();
                    }
                }
                if (!fromIcon) {
                    // The keyboard is toggled only on the typed path.
                    view.toggleSoftKeyboard();
                }
            }
        }
    }

    /**
     * 编辑内容变化时，若没有回执标记则重置图标触发标记
     * @param editable 编辑框中的内容
     */
    public void handleEditableChanged(Editable editable) {
        // Once the text no longer has a receipt span, fromIcon is cleared.
        if (!ReceiptHintUtil.hasReceiptSpan(editable)) {
            resetReceiptFlag();
        }
    }

    /**
     * 监听输入框文本变化，群聊中输入@时打开@群成员选择界面
     *
     * @param targetId    会话的唯一标识
     * @param chatType    会话类型
     * @param s           变化后的文本
     * @param start       变化的起始位置
     * @param before      被替换的字符数
     * @param count       新增的字符数
     * @param selectionId 光标位置
     */
    public void onGroupAtTextChanged(long targetId, int chatType, CharSequence s, int start, int before, int count, int selectionId) {
        ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged s->" + s);
        ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged start->" + start);
        ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged before->" + before);
        ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged count->" + count);
        ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged WatchLock->" + watchLock);
        // Reacts only to pure insertions in chat types 2 and 6 while unlocked.
        if (0 == before && (2 == chatType || 6 == chatType) && !watchLock && count > 0) {
            // Index of the last inserted character; for example, typing one '@' at start 5 gives
            // 5.
            cursorPosition = start + count - 1;
            ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged lastGroupAtPosition->" + cursorPosition);
            // Accepts both the ASCII '@' and the full-width '＠' (U+FF20).
            if(s != null && (s.charAt(cursorPosition) == '@' || s.charAt(cursorPosition) == '\uff20')){
                if (cursorPosition - 1 >= 0) {
                    char c = s.charAt(cursorPosition - 1);
                    ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged c->" + c);
                    // An '@' right after an ASCII letter, digit or underscore, as in "a@", does
                    // not open the picker.
                    if (Character.isDigit(c) || (c<='z' && c>='a') || (c<='Z' && c>='A') || '_' == c) {
                        return;
                    }
                }
                List<Long> atIds = ChatPatterns.getAtUserIds(s);
                // With more than 50 existing mentions, only a toast is shown.
                if (atIds.size() > 50) {
                    ReceiptLogger.I(LOG_TAG, "RECEIPT::watchGroupAtOnTextChanged size->" + atIds.size());
                    CommonUtils.showToast(R.string.group_at_input_over_limit);
                } else {
                    // Locks detection until the next restoreDraft unlocks it, so text changes in
                    // the meantime do not reopen the picker.
                    watchLock = true;
                    // The view must be an Activity for this cast to work.
                    openGroupAtSelector((Activity) view, targetId, chatType, false, ReceiptHintUtil.hasReceiptSpan(s), atIds, selectionId);
                }
            }
        }
    }

    /**
     * 通过图标触发：群聊打开@群成员选择界面，其他会话给草稿加上回执前缀
     *
     * @param targetId    会话的唯一标识
     * @param chatType    会话类型
     * @param atIds       输入框中的内容
     * @param selectionId 光标位置
     */
    public void onGroupAtInput(long targetId, int chatType, CharSequence atIds, int selectionId) {
        // Set for every chat type, including ones that only get the receipt prefix.
        fromIcon = true;
        switch (chatType) {
            case 2:
            case 6:
                // Only a provisional value: openGroupAtSelector replaces it with selectionId
                // because isTextInput is true.
                cursorPosition = atIds.length() == 0 ? 0 : atIds.length() - 1;
                List<Long> existIds = ChatPatterns.getAtUserIds(atIds);
                if (existIds.size() > 50) {
                    CommonUtils.showToast(R.string.group_at_input_over_limit);
                } else {
                    watchLock = true;
                    // Here the view must be a Chat.
                    openGroupAtSelector((Chat) view, targetId, chatType, true, ReceiptHintUtil.hasReceiptSpan(atIds), existIds, selectionId);
                }
                break;
            default:
                // In non-group chats, text that already has the prefix only toggles the keyboard;
                // otherwise the text is formatted, prefixed and put back with the caret at the
                // end.
                if (ReceiptHintUtil.hasReceiptSpan(atIds)) {
                    view.toggleSoftKeyboardWithKpsConflict();
                } else {
                    CharSequence draft = ReplyTextFormatter.getInstance().format(atIds);
                    // The formatter's result must be a SpannableStringBuilder, because
                    // setReceiptPrefix casts to it.
                    setReceiptPrefix(true, draft);
                    int selectionEnd = draft.length();
                    draftApplied = false;
                    view.setDraftContent(draft, selectionEnd);
                    draftApplied = true;
                }
                break;
        }
    }

    /**
     * 设置草稿的回执前缀
     *
     * @param isPrefix true:添加前缀  false:去除前缀
     * @param edited   编辑框中的内容
     */
    private void setReceiptPrefix(boolean isPrefix, CharSequence edited) {
        CharSequence prefix = ReceiptHintUtil.createReceiptHint(HiApplication.context);
        if (isPrefix) {
            // Adding is skipped when a receipt span already exists, and removing is skipped when
            // none exists, so repeated calls do not stack prefixes.
            if (!ReceiptHintUtil.hasReceiptSpan(edited)) {
                if (TextUtils.isEmpty(edited)) {
                    // For empty text the cursor goes just after the prefix; otherwise it shifts,
                    // so with a 4-character prefix a cursor at 3 becomes 7.
                    cursorPosition = prefix.length();
                } else {
                    cursorPosition += prefix.length();
                }
                ((SpannableStringBuilder) edited).insert(0, prefix);
            }
        } else {
            if (ReceiptHintUtil.hasReceiptSpan(edited)) {
                // Removal assumes the prefix sits at the start of the text and has the length of a
                // freshly built hint.
                cursorPosition -= prefix.length();
                ((SpannableStringBuilder) edited).delete(0, prefix.length());
            }
        }

    }

    /**
     * 重置图标触发@群成员的标记
     */
    public void resetReceiptFlag() {
        fromIcon = false;
    }

    /**
     * 重置光标位置
     */
    public void resetCursor() {
        cursorPosition = 0;
    }

    /**
     * @param activity    需要打开@选择群成员界面的activity
     * @param chatType    群类型
     * @param chatId      群id或者是推送的群实体的id
     * @param isTextInput 是否是通过图标触发的
     * @param isReceipt   判断是否是回执消息
     * @param existIds    已@的群成员id列表，作为默认选中
     * @param position    光标位置
     */
    private void openGroupAtSelector(Activity activity, final long chatId, final int chatType, final boolean isTextInput,
                                     final boolean isReceipt, List<Long> existIds, final int position) {
        Intent startIntent = new Intent(activity, ContactsSelectGroupAt.class);
        // Mentions already in the text are passed as the default selection, as a primitive long
        // array.
        if (existIds.size() > 0) {
            long[] defaltSelectedFriends = new long[existIds.size()];
            for (int i = 0; i < existIds.size(); i++) {
                defaltSelectedFriends[i] = existIds.get(i);
            }
            startIntent.putExtra("key_default_select_friends", defaltSelectedFriends);
        }
        /*通过图标触发时，记录光标所在的位置*/
        if (isTextInput) {
            // Only the icon path records the caret position; the typed path keeps the '@' index
            // set in onGroupAtTextChanged.
            cursorPosition = position;
            LogUtil.I(LOG_TAG, "RECEIPT::gotoContactSelecter:: the position of cursor->" + cursorPosition);
        }
        startIntent.putExtra("key_imid", chatId);
        startIntent.putExtra("isReceipt", isReceipt);
        startIntent.putExtra("key_chat_type", chatType);
        // The result handler reads keys with the same names, isReceipt and isFromIcon, from the
        // returned bundle.
        startIntent.putExtra("isFromIcon", isTextInput);
        // The result comes back to the activity's onActivityResult with request code 10.
        activity.startActivityForResult(startIntent, 10);
    }

    private String cacheKey(long targetId, int chatType) {
        // For example, targetId 123 and chatType 2 give "123@2"; saveAllDrafts splits on '@' to
        // recover both parts.
        return String.valueOf(targetId) + "@" + String.valueOf(chatType);
    }

    public boolean isDraftApplied() {
        return draftApplied;
    }

    public long getPendingId() {
        return pendingId;
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * 标识草稿内容是否有被改变
     *
     * @param targetId 会话id
     * @param chatType 会话类型
     * @param dirty    是否有被改变
     */
    public void setDraftDirty(long targetId, int chatType, boolean dirty) {
        CachedDraft cachedDraft = draftCache.get(cacheKey(targetId, chatType));
        // Does nothing when the conversation has no cached draft.
        if (null != cachedDraft) {
            cachedDraft.setDirty(dirty);
        }
    }

    /**
     * Implemented by the chat screen. The '@' paths cast it to Activity and to Chat, so an
     * implementation must be both.
     */
    public interface DraftView {
        void toggleSoftKeyboardWithKpsConflict();

        void toggleSoftKeyboard();

        void setDraftContent(CharSequence content, int selection);

        boolean inputViaAudio();
    }

    /**
     * Holds one cached draft: its text, its time in the shifted-millisecond form or the database
     * draft time, and a dirty flag that decides whether storeDraft may overwrite it.
     */
    static class CachedDraft {
        private Editable content;
        private long timestamp;
        private boolean dirty;

        CachedDraft(Editable content, long timestamp, boolean dirty) {
            this.content = content;
            this.timestamp = timestamp;
            this.dirty = dirty;
        }

        Editable getContent() {
            return content;
        }

        void setContent(Editable content) {
            this.content = content;
        }

        long getTimestamp() {
            return timestamp;
        }

        void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        boolean isDirty() {
            return dirty;
        }

        void setDirty(boolean dirty) {
            this.dirty = dirty;
        }
    }

}
