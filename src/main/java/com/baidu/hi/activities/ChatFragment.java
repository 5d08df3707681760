package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.audio.AudioMsgPresenter;
import com.baidu.hi.cache.FriendCache;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.cache.PublicAccountCache;
import com.baidu.hi.cache.TopicCache;
import com.baidu.hi.common.chat.DraftPresenter;
import com.baidu.hi.common.chat.listitem.ChatCallback;
import com.baidu.hi.common.chat.view.ChatView;
import com.baidu.hi.common.chat.viewstub.LoadingStubView;
import com.baidu.hi.common.message.ChatHistoryLoader;
import com.baidu.hi.common.message.AudioRecordListener;
import com.baidu.hi.common.message.ChatViewCallback;
import com.baidu.hi.common.message.ChatViewHost;
import com.baidu.hi.common.message.MessageSenderPresenter;
import com.baidu.hi.common.message.MsgReceiveProcessor;
import com.baidu.hi.email.notify.EmailNotifyManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.EasterEggLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsEvent;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.luckymoney.logic.LuckyMoneyTryOpenEvent;
import com.baidu.hi.presenter.AudioViewDelegate;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.receipt.ReceiptDetailActivity;
import com.baidu.hi.receipt.ReceiptMsgDetailGettedEvent;
import com.baidu.hi.ui.WatermarkDrawable;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.FontScaleManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.utils.ReceiptHintUtil;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.voiceinput.VoiceInputEditActivity;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.EasterEggView;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;

/**
 * One chat: its messages, and the input that sends text to it. Its arguments come through
 * {@link #setBundle(Bundle)} (keys "chat_intent_type", "chatUserImid", "chat_unread_nums",
 * "msg_location_info", "msg_body", "IS_MESSAGE_CHOOSER"...). Chat types: 1 single, 2 group, 6
 * topic, 7 public account. While shown it is the open chat of {@link MessageLogic}. It is the UI
 * controller of its message list: the list's items reach it to resend, reply, locate and so on.
 * It is also the view of the voice message recorder ({@link AudioMsgPresenter}), whose panel the
 * {@link AudioViewDelegate} draws: hold the record button to talk, release to send. Its list items
 * reach it as their {@link ChatCallback}, and while it shows, a sent or received text with a
 * keyword lets its egg fall over the list ({@link EasterEggLogic}). Its stored messages come in
 * pages through the {@link ChatHistoryLoader}, whose view ({@link ChatViewHost}) it is; what is
 * typed and left unsent is kept by the chat screen's {@link DraftPresenter}, which also puts the
 * members picked after an @ into the input.
 */
public class ChatFragment extends Fragment implements ChatView, ChatViewCallback,
        ChatListView.ChatListUiController, AudioRecordListener, AudioMsgPresenter.AudioMsgView,
        ChatCallback, EasterEggLogic.EggUi, ChatViewHost {
    private static final String TAG = "ChatFragment";

    public static final int CHAT_TYPE_SINGLE = 1;
    public static final int CHAT_TYPE_GROUP = 2;
    public static final int CHAT_TYPE_TOPIC = 6;
    public static final int CHAT_TYPE_PUBLIC = 7;

    private Bundle bundle = new Bundle();
    private int chatType = CHAT_TYPE_SINGLE;
    private long chatImid;

    private ChatListView chatListView;
    private ChatMessageAdapter adapter;
    private EditText input;
    private View sendButton;
    private View tipView;
    private View emptyView;
    private View strangeFriendBar;
    private View toolbar;
    private View navigation;
    private TextView title;
    private TextView newMessagesView;
    /** The message the next sent text replies to, while the reply tip shows. */
    private ChatInformation replyMessage;

    private MessageSenderPresenter senderPresenter;
    private MsgReceiveProcessor receiveProcessor;
    private AudioMsgPresenter audioMsgPresenter;
    private AudioViewDelegate audioViewDelegate;
    private View voiceSwitch;
    /** While a recording runs, the slide of the finger is handed on to the panel's hints. */
    private boolean audioDispatchAble;
    private ChatHistoryLoader historyLoader;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LoadingStubView loadingView = new LoadingStubView();
    private boolean loadedOnce;
    /** The keyword animation over the list. */
    private EasterEggView eggView;
    /** Eggs of one animation; they fall for EGG_FALL_MS, then the view goes. */
    private static final int EGG_COUNT = 20;
    private static final long EGG_FALL_MS = 3000L;
    private static final long EGG_SHOW_MS = 6000L;
    /** Ends the fall of the running animation. */
    private final Runnable eggFallEnd = new Runnable() {
        @Override
        public void run() {
            eggView.setAnimFinish(true);
        }
    };
    /** Hides the running animation. */
    private final Runnable eggHide = new Runnable() {
        @Override
        public void run() {
            resetEggView();
        }
    };

    @Override
    public void setBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
        chatType = this.bundle.getInt("chat_intent_type", CHAT_TYPE_SINGLE);
        chatImid = this.bundle.getLong("chatUserImid", 0L);
        // Kept as the arguments too, so that a fragment the system recreates opens the same chat.
        if (!isStateSaved()) {
            setArguments(this.bundle);
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getChatType() {
        return chatType;
    }

    public long getChatImid() {
        return chatImid;
    }

    public boolean isMessageChooser() {
        return bundle.getBoolean("IS_MESSAGE_CHOOSER", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (chatImid == 0L && getArguments() != null) {
            setBundle(getArguments());
        }
        senderPresenter = new MessageSenderPresenter(this);
        senderPresenter.setChatInfo(chatImid, chatType);
        senderPresenter.attach();
        receiveProcessor = new MsgReceiveProcessor(this);
        receiveProcessor.setChatInfo(chatImid, chatType);
        receiveProcessor.init();
        audioMsgPresenter = new AudioMsgPresenter(this);
        audioViewDelegate = new AudioViewDelegate(getActivity(), audioMsgPresenter);
        historyLoader = new ChatHistoryLoader(this, chatType, chatImid);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        title = (TextView) view.findViewById(R.id.chat_title);
        chatListView = (ChatListView) view.findViewById(R.id.chat_listview);
        input = (EditText) view.findViewById(R.id.chat_input);
        sendButton = view.findViewById(R.id.chat_send);
        tipView = view.findViewById(R.id.chat_tip);
        emptyView = view.findViewById(R.id.chat_empty);
        strangeFriendBar = view.findViewById(R.id.chat_strange_friend);
        toolbar = view.findViewById(R.id.chat_toolbar);
        navigation = view.findViewById(R.id.chat_navigation);
        newMessagesView = (TextView) view.findViewById(R.id.chat_new_messages);
        voiceSwitch = view.findViewById(R.id.chat_voice_switch);
        eggView = (EasterEggView) view.findViewById(R.id.chat_easter_egg);
        chatListView.setUiController(this);

        // the adapter that reads the font size and follows its changes
        adapter = new ChatMessageAdapter(getActivity(), chatListView);
        adapter.setItemCallback(this);
        chatListView.setAdapter(adapter);
        chatListView.chatMessageItemClick = adapter;
        chatListView.setUnReadMsgNums(bundle.getInt("chat_unread_nums", 0));

        String draft = bundle.getString("msg_body");
        if (!TextUtils.isEmpty(draft)) {
            input.setText(draft);
            input.setSelection(draft.length());
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DraftPresenter drafts = getDraftPresenter();
                if (drafts != null) {
                    drafts.setDraftDirty(chatImid, chatType, true);
                    drafts.onGroupAtTextChanged(chatImid, chatType, s, start, before, count, input.getSelectionStart());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        newMessagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewMessages();
            }
        });
        voiceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVoiceInput();
            }
        });
        view.findViewById(R.id.chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        View info = view.findViewById(R.id.chat_info);
        info.setVisibility(chatType == CHAT_TYPE_SINGLE || chatType == CHAT_TYPE_GROUP || chatType == CHAT_TYPE_TOPIC
                ? View.VISIBLE : View.GONE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatInfo();
            }
        });
        setTitle(resolveTitle());
        setStrangeFriendVisible(isStrangeFriend(false) ? View.VISIBLE : View.GONE);
        showWatermark();
        if (isMessageChooser() && getActivity() instanceof Chat) {
            adapter.enterChooserMode();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageLogic.getInstance().setCurrentChat(chatType, chatImid, chatImid);
        receiveProcessor.resume();
        // the chat shown is read: its row and the badge show it, the server is told
        MessageReadManager.getInstance().setAllReadAsync(chatImid, chatType);
        // The read detail of a receipt that this chat asked for opens when its answer arrives.
        HiApplication.getInstance().registerBus(this);
        EasterEggLogic eggs = EasterEggLogic.getInstance();
        eggs.registerUi(this);
        eggs.initEggCache(false);
        eggs.removePendingDrawable(chatImid, chatType);
        eggs.showPendingDrawable(EasterEggLogic.EggMatchType.FORWARD);
        DraftPresenter drafts = getDraftPresenter();
        if (drafts != null) {
            drafts.prefetchDraft(chatImid, chatType);
            drafts.restoreDraft(chatImid, chatType);
        }
        if (!loadedOnce) {
            loadedOnce = true;
            onLoadMore();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        receiveProcessor.pause();
        HiApplication.getInstance().unregisterBus(this);
        EasterEggLogic.getInstance().unregisterUi(this);
        DraftPresenter drafts = getDraftPresenter();
        if (drafts != null && input != null) {
            drafts.storeDraft(chatImid, chatType, new SpannableStringBuilder(input.getText()));
            drafts.saveAllDrafts();
        }
        if (MessageLogic.getInstance().isChatting(chatImid, chatType)) {
            MessageLogic.getInstance().reset();
        }
        // what arrived while it was shown is read too
        MessageReadManager.getInstance().setAllReadAsync(chatImid, chatType);
    }

    @Override
    public void onDestroy() {
        if (senderPresenter != null) {
            // sends still in flight keep the presenter as listener: it no longer takes this chat
            // as its own, so their acks are stored without reaching the closed screen
            senderPresenter.setChatInfo(0, -1);
            senderPresenter.detach();
        }
        if (receiveProcessor != null) {
            receiveProcessor.unregister();
        }
        if (audioMsgPresenter != null) {
            audioMsgPresenter.destory();
        }
        if (adapter != null) {
            FontScaleManager.getInstance().unRegisterOnFontChangeListener(adapter);
        }
        super.onDestroy();
    }

    /**
     * Sends the typed text (its mentions as the member ids), as a reply while a message is being
     * replied to, and lets go of its draft; nothing is sent for blank input.
     */
    void sendText() {
        String text = ChatPatterns.toPlainText(input.getText());
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (replyMessage != null) {
            senderPresenter.sendReply(replyMessage, text, hasReceiptMark(), false);
        } else {
            senderPresenter.sendText(text, hasReceiptMark(), false);
        }
        DraftPresenter drafts = getDraftPresenter();
        if (drafts != null) {
            drafts.clearDraft(chatImid, chatType);
        }
        EasterEggLogic.getInstance().matchMessage(text, EasterEggLogic.EggMatchType.SEND);
    }

    /** The input holds the receipt mark (the @ picker's receipt switch, a receipt draft): a text sent goes as a receipt. */
    private boolean hasReceiptMark() {
        return input != null && ReceiptHintUtil.hasReceiptSpan(input.getText());
    }

    /**
     * The name of the chat: the friend's, group's, topic's or public account's.
     */
    String resolveTitle() {
        switch (chatType) {
            case CHAT_TYPE_GROUP: {
                Group group = getGroup(false);
                return group == null ? String.valueOf(chatImid) : group.getDisplayName();
            }
            case CHAT_TYPE_TOPIC: {
                Topic topic = getTopic(false);
                return topic == null ? String.valueOf(chatImid) : topic.getDisplayName();
            }
            case CHAT_TYPE_PUBLIC: {
                PublicAccount account = getPublicAccount(false);
                return account == null ? String.valueOf(chatImid) : account.getName();
            }
            default: {
                Friend friend = getFriend(false);
                return friend == null ? String.valueOf(chatImid) : friend.getDisplayName();
            }
        }
    }

    @Override
    public void addMessage(ChatInformation ci) {
        if (ci == null) {
            return;
        }
        adapter.addOrdered(ci);
        onListChanged(true);
    }

    @Override
    public void addMessages(List<ChatInformation> hiMessages) {
        if (hiMessages == null || hiMessages.isEmpty()) {
            return;
        }
        for (ChatInformation ci : hiMessages) {
            adapter.addOrdered(ci);
        }
        onListChanged(true);
    }

    @Override
    public void prependMessages(List<ChatInformation> less) {
        if (less == null || less.isEmpty()) {
            onRefreshComplete();
            return;
        }
        for (ChatInformation ci : less) {
            adapter.addOrdered(ci);
        }
        onListChanged(false);
        onRefreshComplete();
    }

    @Override
    public void insertItemIntoEnd(ChatInformation informationOfUntreatedState) {
        if (informationOfUntreatedState == null) {
            return;
        }
        adapter.addMessage(informationOfUntreatedState);
        onListChanged(true);
    }

    private void onListChanged(boolean scrollToEnd) {
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
        if (scrollToEnd && chatListView != null) {
            chatListView.refreshAndScrollToEnd();
        }
    }

    @Override
    public void updateMessageStatus(ChatInformation hiMessage) {
        if (hiMessage != null) {
            adapter.updateMessage(hiMessage);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the page of stored messages before the oldest shown (the newest page at first); a chat
     * opened at a message (from a search, a receipt or the chat list) loads the pages around it.
     */
    @Override
    public void onLoadMore() {
        MsgLocationInfo location = bundle.getParcelable("msg_location_info");
        if (location != null && adapter.getCount() == 0) {
            long msgId2 = 0;
            try {
                msgId2 = Long.parseLong(location.getExtraIds());
            } catch (NumberFormatException e) {
                LogUtil.d(TAG, "location without a second id: " + location.getExtraIds());
            }
            historyLoader.loadAround(location.getTime(), msgId2);
        } else {
            historyLoader.loadOlder();
        }
    }

    @Override
    public void onRefreshComplete() {
        if (emptyView != null && adapter != null) {
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void clearInput() {
        if (input != null) {
            input.setText("");
        }
    }

    @Override
    public void clearEditText() {
        clearInput();
    }

    @Override
    public void dismissReplyMsgView() {
        replyMessage = null;
        hideTipView();
    }

    @Override
    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null || input == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    @Override
    public void hideTipView() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void resetState() {
        hideKeyboard();
        hideTipView();
        if (adapter != null && adapter.isChooserMode()) {
            adapter.exitChooserMode();
        }
    }

    /** The chat's info from its top bar: the single chat's, the group's or the topic's data screen. */
    private void openChatInfo() {
        Intent intent;
        if (chatType == CHAT_TYPE_GROUP) {
            intent = new Intent(getActivity(), GroupInfo.class).putExtra("chat_intent_chatId", chatImid);
        } else if (chatType == CHAT_TYPE_TOPIC) {
            intent = new Intent(getActivity(), TopicData.class).putExtra(TopicData.IMID_TAG, chatImid);
        } else {
            intent = new Intent(getActivity(), FriendDataNotStranger.class).putExtra(FriendDataNotStranger.IM_ID, chatImid)
                    .putExtra(FriendDataNotStranger.TYPE_TAG, isStrangeFriend(false)
                            ? FriendDataNotStranger.TYPE_STRANGER : FriendDataNotStranger.TYPE_GENERAL);
        }
        startActivity(intent);
    }

    @Override
    public void setNavigationVisible(boolean visible) {
        if (navigation != null) {
            navigation.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setStrangeFriendVisible(int visible) {
        if (strangeFriendBar != null) {
            strangeFriendBar.setVisibility(visible);
        }
    }

    @Override
    public void setTitle(String name) {
        if (title != null) {
            title.setText(name);
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the message the search or the receipt pointed at.
     */
    @Override
    public void showLocation(int selectedPos, MsgLocationInfo msgLocationInfo) {
        bundle.putParcelable("msg_location_info", msgLocationInfo);
        if (chatListView != null && selectedPos >= 0 && selectedPos < chatListView.getCount()) {
            chatListView.setSelection(selectedPos);
        }
    }

    @Override
    public void showSendFail() {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.conversation_list_send_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void uploadImageProgress(int progress, String str) {
        if (adapter != null) {
            adapter.onProgress(str, progress);
        }
    }

    @Override
    public void uploadImageThumbnail(String sn, String imageUrl) {
        LogUtil.d(TAG, "uploadImageThumbnail: " + sn);
        notifyDataSetChanged();
    }

    /**
     * 0 while the other side of a single chat is offline, else 1.
     */
    @Override
    public int getChaterState(boolean forceRefresh) {
        Friend friend = getFriend(forceRefresh);
        return friend != null && friend.isOnline() ? 1 : 0;
    }

    @Override
    public Friend getFriend(boolean forceRefresh) {
        if (chatType != CHAT_TYPE_SINGLE) {
            return null;
        }
        return forceRefresh ? FriendCache.getInstance().loadFriend(chatImid) : FriendCache.getInstance().getFriend(chatImid);
    }

    @Override
    public Group getGroup(boolean forceRefresh) {
        if (chatType != CHAT_TYPE_GROUP) {
            return null;
        }
        return forceRefresh ? GroupCache.getInstance().loadGroup(chatImid, true) : GroupCache.getInstance().getGroup(chatImid, true);
    }

    @Override
    public PublicAccount getPublicAccount(boolean forceRefresh) {
        if (chatType != CHAT_TYPE_PUBLIC) {
            return null;
        }
        return forceRefresh ? PublicAccountCache.getInstance().loadPublicAccount(chatImid)
                : PublicAccountCache.getInstance().getPublicAccount(chatImid);
    }

    @Override
    public Topic getTopic(boolean forceRefresh) {
        if (chatType != CHAT_TYPE_TOPIC) {
            return null;
        }
        return forceRefresh ? TopicCache.getInstance().getTopic(chatImid) : TopicCache.getInstance().getTopicAsync(chatImid);
    }

    @Override
    public boolean isEditing() {
        return input != null && input.getText().length() > 0;
    }

    @Override
    public boolean isLoading() {
        return historyLoader.isLoading();
    }

    /**
     * A single chat with someone who is not among the contacts.
     */
    @Override
    public boolean isStrangeFriend(boolean forceRefresh) {
        if (chatType != CHAT_TYPE_SINGLE) {
            return false;
        }
        Friend friend = getFriend(forceRefresh);
        return friend == null || !friend.isContact();
    }

    @Override
    public ChatListView getChatListView() {
        return chatListView;
    }

    @Override
    public ChatMessageAdapter getAdapter() {
        return adapter;
    }

    // What arrives for the chat (MsgReceiveProcessor), on whatever thread it came on.

    private void onUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Messages the server took back (e.g. cards replaced by newer ones) leave the list.
     */
    @Override
    public void showAndReceiveNeedDeleteMsg(final List<ChatInformation> list) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : list) {
                    adapter.removeMessage(info);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showAndReceiveChatInformationList(final List<ChatInformation> list) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                addMessages(list);
                EasterEggLogic.getInstance().matchMessages(list, EasterEggLogic.EggMatchType.RECEIVE);
            }
        });
    }

    @Override
    public void showAndReceiveOtherChatInformationList(boolean isCircleGroup, List<ChatInformation> list,
                                                       int msgType, long sid) {
        LogUtil.d(TAG, "messages of another chat: " + msgType + "/" + sid + " " + list.size());
    }

    /**
     * Sent messages of this chat whose state changed.
     */
    @Override
    public void showAndSendChatInformationList(final List<ChatInformation> list) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                for (ChatInformation info : list) {
                    updateMessageStatus(info);
                }
            }
        });
    }

    // The list's UI controller.

    /**
     * The chat was opened at a message (from a search or a receipt) rather than at its end: new
     * messages wait below until the user goes to them.
     */
    @Override
    public boolean isHistoryMode() {
        // the chat list's location (its @ and receipt counts) names no message
        MsgLocationInfo location = bundle.getParcelable("msg_location_info");
        return location != null && !TextUtils.isEmpty(location.getExtraIds());
    }

    @Override
    public void onUnreadShown() {
        if (newMessagesView != null && chatListView != null) {
            newMessagesView.setText(getString(R.string.receipt_msg_unread_num, chatListView.getUnReadMsgNums()));
            newMessagesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUnreadHidden() {
        if (newMessagesView != null) {
            newMessagesView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the message the chat was opened at for its end: the messages that waited are shown.
     */
    void showNewMessages() {
        bundle.remove("msg_location_info");
        for (ChatInformation waiting : chatListView.pendingMessages) {
            adapter.addOrdered(waiting);
        }
        chatListView.clearPendingMessages();
        chatListView.setUnReadMsgNums(0);
        onUnreadHidden();
        onListChanged(true);
    }

    @Override
    public int getHeaderCount() {
        return chatListView == null ? 0 : chatListView.getHeaderViewsCount();
    }

    /**
     * Until a page came back short, a pull to the top loads the page before.
     */
    @Override
    public boolean hasMoreHistory() {
        return historyLoader.hasMore();
    }

    @Override
    public void loadMoreHistory() {
        loadedOnce = true;
        onLoadMore();
    }

    @Override
    public void onChatClick() {
        hideKeyboard();
    }

    /**
     * The unread message at the top of the list has been seen.
     */
    @Override
    public void onVisibleMessageRead() {
        if (adapter == null) {
            return;
        }
        for (ChatInformation info : adapter.getMessages()) {
            if (info instanceof ChatMessage) {
                ((ChatMessage) info).unreadHandled = true;
            }
        }
    }

    /**
     * The next text sent replies to this message; the tip above the input names it.
     */
    @Override
    public void showReplyMessage(ChatInformation chatMessage) {
        if (chatMessage == null) {
            return;
        }
        replyMessage = chatMessage;
        if (tipView instanceof TextView) {
            ((TextView) tipView).setText(getString(R.string.msg_reply, chatMessage.getDisplayMsg()));
        }
        tipView.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    /**
     * Sends again a message that failed (the list item has already taken it out of the list).
     */
    @Override
    public void sendFailMessage(ChatInformation chatMessage) {
        senderPresenter.sendFailMessage(chatMessage);
    }

    @Override
    public void startCommonLoading(String hint) {
        Activity activity = getActivity();
        if (activity != null) {
            ProgressDialogUtil.showProgressDialog(activity, hint);
        }
    }

    /**
     * Ends the loading and tells its outcome.
     */
    @Override
    public void dismissCommonLoading(String hint) {
        ProgressDialogUtil.dismissProgressDialog();
        Activity activity = getActivity();
        if (activity != null && !TextUtils.isEmpty(hint)) {
            Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTipShown(int resId) {
        if (tipView instanceof TextView) {
            ((TextView) tipView).setText(resId);
        }
        if (tipView != null) {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A request about the other side of this chat was answered: whether they are a contact is
     * read again.
     */
    @Override
    public void onRequestResult(int type, long peerUid, long fixId) {
        LogUtil.d(TAG, "onRequestResult: " + type + "/" + peerUid + "/" + fixId);
        if (peerUid == chatImid) {
            setStrangeFriendVisible(isStrangeFriend(true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dialog 12: the mail needs signing in first; confirming goes to sign in, and the chat opens
     * the mail waiting in {@link EmailNotifyManager} when that returns (see Chat).
     */
    @Override
    public void showDialog(final int id) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (id != Chat.REQUEST_MAIL_AUTH) {
            LogUtil.w(TAG, "showDialog: no dialog " + id);
            return;
        }
        DialogLogic.getInstance().showFourFieldDialog(activity, getString(R.string.mail_login_title),
                getString(R.string.dialog_msg_login_timeout), getString(R.string.cancel), getString(R.string.ok),
                new DialogLogic.DialogCallback() {
                    @Override
                    public boolean rightLogic() {
                        EmailNotifyManager.getInstance().gotoAuthed(activity, id);
                        return true;
                    }

                    @Override
                    public boolean leftLogic() {
                        return true;
                    }
                });
    }

    /**
     * The message of the list with those ids (the server's base id is a message's msgKeyOne), or
     * -1.
     */
    int findMessage(long baseMsgId, long msgId2) {
        List<ChatInformation> all = adapter.getMessages();
        for (int i = 0; i < all.size(); i++) {
            ChatInformation info = all.get(i);
            if (info != null && info.getMsgKeyOne() == baseMsgId && info.getMsgKey2() == msgId2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls to the quoted message and highlights it. The quote's click handler calls this from
     * its own thread, so the list is moved on the UI thread.
     */
    @Override
    public void locateQuotedMessage(final int position, final long baseMsgId, final long msgId2) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                int index = findMessage(baseMsgId, msgId2);
                LogUtil.d(TAG, "locateQuotedMessage from " + position + ": " + index);
                if (index < 0) {
                    return;
                }
                adapter.setHighlight(0, baseMsgId);
                adapter.notifyDataSetChanged();
                chatListView.setSelection(index + getHeaderCount());
            }
        });
    }

    /**
     * Asks who has read the receipt message that the item at position names.
     */
    @Override
    public void showReceiptReadDetail(int position, long baseMsgId, long msgId2) {
        int index = findMessage(baseMsgId, msgId2);
        LogUtil.d(TAG, "showReceiptReadDetail from " + position + ": " + index);
        if (index < 0) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.receipt_msg_deleted, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        ChatInformation receipt = adapter.getMessages().get(index);
        MessageOperationLogic.getInstance().getReceiptMsgDetailFromServer(receipt);
        MessageOperationLogic.getInstance().getReceiptMsgDetailFromLocal(receipt);
    }

    /**
     * The answer to a read detail this chat asked for (see {@link #showReceiptReadDetail}, or the
     * receipt notice of a sent message): the read detail screen shows it. An answer that names no
     * message (the request failed) only tells so.
     */
    @Subscribe
    public void onReceiptDetailArrived(ReceiptMsgDetailGettedEvent event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (event.getChatInformation() == null) {
            Toast.makeText(activity, R.string.receipt_msg_get_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        ActivityNavigator.startActivity(activity, ReceiptDetailActivity.class);
    }

    // The voice message: the voice switch swaps the input for the record button, whose panel the
    // delegate draws; the recorder (AudioMsgPresenter) reaches the panel through these members.

    /**
     * Shows the record button (hold to talk, release to send) in place of the text input, or the
     * input again.
     */
    void toggleVoiceInput() {
        boolean voice = !audioViewDelegate.isAudioLayoutVisible();
        if (voice) {
            hideKeyboard();
            // The record panel is made before the first press, which posts to it.
            audioViewDelegate.initView();
        }
        audioViewDelegate.setAudioLayoutVisible(voice, audioMsgPresenter.isVoiceChat());
        input.setVisibility(voice ? View.GONE : View.VISIBLE);
        sendButton.setVisibility(voice ? View.GONE : View.VISIBLE);
    }

    /**
     * A touch anywhere on the chat screen (Chat hands it on): the list of send modes closes when
     * it falls outside it.
     */
    void onScreenTouch(MotionEvent event) {
        if (audioViewDelegate != null) {
            audioViewDelegate.dismissModeListOnTouch(event);
        }
    }

    /**
     * The recognized text, edited (VoiceInputEditActivity, request 14 of the panel), is sent.
     */
    void onVoiceTextEdited(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && audioViewDelegate != null) {
            audioViewDelegate.setRecognizedText(data.getCharSequenceExtra(VoiceInputEditActivity.KEY_VOICE_RESULT), true);
        }
    }

    @Override
    public void countdownReminder(final int seconds) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                audioViewDelegate.setCountdownTip(seconds);
            }
        });
    }

    /**
     * The recording has ended (finished, or too short): the panel sends it or drops it.
     */
    @Override
    public void closeShield() {
        audioViewDelegate.onAudioEnd();
    }

    @Override
    public void sendTextMsg(String text) {
        senderPresenter.sendText(text, hasReceiptMark(), false);
    }

    @Override
    public void setVolume(final float volume) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                audioViewDelegate.setWaveAmplitude(volume);
            }
        });
    }

    /**
     * The recorded voice message, stored and on its way: it shows in the list.
     */
    @Override
    public void sendAudioMessage(final ChatInformation chatInformation) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                addMessage(chatInformation);
            }
        });
    }

    /**
     * The recording's length, as m:ss.
     */
    @Override
    public void changeTime(long time) {
        long seconds = time / 1000L;
        final String shown = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        onUiThread(new Runnable() {
            @Override
            public void run() {
                audioViewDelegate.setRecordTime(shown);
            }
        });
    }

    @Override
    public boolean isStrangeFriend() {
        return isStrangeFriend(false);
    }

    /**
     * The send mode can't change while the panel shows.
     */
    @Override
    public void setButtonAble(boolean canDispatch) {
        audioViewDelegate.setModeSwitchEnabled(canDispatch);
    }

    @Override
    public void setStrangeFriendVisible() {
        setStrangeFriendVisible(View.VISIBLE);
    }

    /**
     * The finger's height while recording: above the record button the release cancels, and the
     * panel says so.
     */
    @Override
    public void setChatAudioTip(float rawY) {
        Activity activity = getActivity();
        View recordButton = activity == null ? null : activity.findViewById(R.id.chat_audio_send);
        if (!audioDispatchAble || recordButton == null) {
            return;
        }
        int[] location = new int[2];
        recordButton.getLocationOnScreen(location);
        if (rawY < location[1]) {
            audioViewDelegate.onSlideUpCancelHint();
        } else {
            audioViewDelegate.onSlideDownResetHint();
        }
    }

    @Override
    public void setDispatchAble(boolean canDispatch) {
        audioDispatchAble = canDispatch;
    }

    /**
     * A recording starts.
     */
    @Override
    public void initAudioMsgParams() {
        audioDispatchAble = true;
        audioViewDelegate.onAudioStart();
    }

    @Override
    public void setAudioText(final CharSequence audioText) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                audioViewDelegate.setAudioText(audioText);
            }
        });
    }

    @Override
    public void recordCompleteCancel() {
        audioViewDelegate.cancelRecording();
    }

    @Override
    public void changeAudioSendText(int resId) {
        Activity activity = getActivity();
        View recordButton = activity == null ? null : activity.findViewById(R.id.chat_audio_send);
        if (recordButton instanceof TextView) {
            ((TextView) recordButton).setText(resId);
        }
    }

    @Override
    public void recordShort() {
        audioViewDelegate.onMsgSendFinish();
    }

    @Override
    public void closeAudioMsgSendUi() {
        audioViewDelegate.onMsgSendFinish();
    }

    /**
     * A phone call is ringing or going on.
     */
    @Override
    public boolean isOnTheCall() {
        return VoiceUtils.isInCall();
    }

    // The list items' callback. A tapped red envelope (plain, like or magic) is try-opened, and
    // its result opens the envelope screen; the name in an envelope notice, or a public account's
    // envelope notice, asks for that envelope's details, which open the details screen.

    /** The envelope this chat try-opens, until its result arrives. */
    private String tryingMoneyId;
    /** The details request this chat made, until its answer arrives. */
    private int detailsTransaction;

    @Override
    public void onMessageAction(ChatMessageEntity entity, ChatInformation information) {
        tryOpenLuckyMoney(entity);
    }

    @Override
    public void onMessageToggle(ChatMessageEntity entity, boolean expanded) {
        tryOpenLuckyMoney(entity);
    }

    @Override
    public void onMagicLuckyMoneyClick(ChatMessageEntity entity, ChatInformation information) {
        tryOpenLuckyMoney(entity);
    }

    @Override
    public void onChannelToggle(LuckyMoneyOpenNotify openNotify, boolean expanded) {
        requestLuckyMoneyDetails(openNotify.getChatType(), openNotify.getChatId(), openNotify.getMoneyId());
    }

    @Override
    public void onChannelSelected(FinishNotify finishNotify) {
        requestLuckyMoneyDetails(finishNotify.getChatType(), finishNotify.getChatId(), finishNotify.getMoneyId());
    }

    @Override
    public void onActionWithId(int activeId, long topicImid, String content) {
        requestLuckyMoneyDetails(activeId, topicImid, content);
    }

    private void tryOpenLuckyMoney(ChatMessageEntity entity) {
        tryingMoneyId = entity.id;
        LuckyMoneyLogic.getInstance().tryOpenLuckyMoney(AccountUtil.getInstance().getNowUser().getBduss(),
                chatType, chatImid, AccountUtil.getInstance().getImid(), entity);
    }

    private void requestLuckyMoneyDetails(int type, long id, String moneyId) {
        detailsTransaction = LuckyMoneyLogic.getInstance().requestDetailList(type, id, moneyId);
    }

    /**
     * The server's answer to the envelope this chat try-opened: an envelope that can be opened
     * shows its open button, a finished, expired or unknown one its state, one the user already
     * got its details.
     */
    @Subscribe
    public void onLuckyMoneyTried(LuckyMoneyTryOpenEvent event) {
        if (tryingMoneyId == null || !tryingMoneyId.equals(event.getMoneyId())) {
            return;
        }
        tryingMoneyId = null;
        boolean like = event.getMoneyType() == 3;
        LM_CHANNEL_CODE code = LM_CHANNEL_CODE.parse(event.getResponseCode());
        switch (code) {
            case RESULT_SUCCESS:
                showLuckyMoney(like ? LuckyMoneyActivity.OPEN_ENVELOPE_LIKE_FRAGMENT
                        : LuckyMoneyActivity.OPEN_ENVELOPE_FRAGMENT, event);
                break;
            case RESULT_TRY_OPEN_NO_MORE:
            case RESULT_TRY_OPEN_EXPIRED:
            case RESULT_TRY_OPEN_NOT_EXIST:
                showLuckyMoney(like ? LuckyMoneyActivity.ENVELOPE_LIKE_FRAGMENT : LuckyMoneyActivity.ENVELOPE_FRAGMENT,
                        event);
                break;
            case RESULT_TRY_OPEN_DUPLICATED:
                requestLuckyMoneyDetails(event.getFromChatType(), event.getFromChatId(), event.getMoneyId());
                break;
            default:
                showLuckyMoneyError(code);
                break;
        }
    }

    /** The details this chat asked for open the details screen of the envelope's kind. */
    @Subscribe
    public void onLuckyMoneyDetails(LuckyMoneyDetailsEvent event) {
        if (detailsTransaction == 0 || event.getTransactionID() != detailsTransaction) {
            return;
        }
        detailsTransaction = 0;
        if (event.isSuccess()) {
            showLuckyMoney(event.getMoneyType() == 3 ? LuckyMoneyActivity.ENVELOPE_LIKE_DETAIL_LINKED_FRAGMENT
                    : LuckyMoneyActivity.ENVELOPE_DETAIL_LINKED_FRAGMENT, event);
        } else {
            showLuckyMoneyError(LM_CHANNEL_CODE.parse(event.getResponseCode()));
        }
    }

    private void showLuckyMoney(int fragment, Parcelable event) {
        Activity activity = getActivity();
        if (activity != null) {
            startActivity(new Intent(activity, LuckyMoneyActivity.class)
                    .putExtra(LuckyMoneyActivity.FRAGMENT_KEY, fragment)
                    .putExtra(LuckyMoneyActivity.PARCELABLE_KEY, event));
        }
    }

    /**
     * As the envelope screens tell a refusal: not allowed, no network, or the server failed; an
     * envelope whose details don't exist or aren't the user's to see ends silently.
     */
    private void showLuckyMoneyError(LM_CHANNEL_CODE code) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int text = R.string.lucky_money_system_error;
        if (code == LM_CHANNEL_CODE.RESULT_QUERY_DETAIL_NOT_EXIST || code == LM_CHANNEL_CODE.RESULT_QUERY_DETAIL_NOT_ALLOW) {
            return;
        } else if (code == LM_CHANNEL_CODE.RESULT_TRY_OPEN_NOT_ALLOW) {
            text = R.string.lucky_money_forbbiden_get;
        } else if (code == LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR || code == LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT) {
            text = R.string.network_error;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A member's avatar was long-pressed (in a group or topic chat): the member's mention goes into
     * the input at the cursor, as the members picked after an @ do.
     */
    @Override
    public void onAvatarLongClick(ChatInformation information) {
        int at = input.getSelectionStart() < 0 ? input.length() : input.getSelectionStart();
        input.getText().insert(at, ChatPatterns.applyAtSpans(getActivity(),
                "@[" + information.getOppositeUid() + "] ", chatType, chatImid));
    }

    /**
     * A tap on a message closes the keyboard; More in a message's menu closes it before the batch
     * selection.
     */
    @Override
    public void hideInputMethod() {
        hideKeyboard();
    }

    @Override
    public boolean isInputVisible() {
        return toolbar != null && toolbar.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isIdle() {
        return !historyLoader.isLoading();
    }

    // The keyword animation (EasterEggLogic's view).

    @Override
    public void showEggDrawable(final Drawable drawable, long delay) {
        if (drawable == null || eggView == null) {
            return;
        }
        eggView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startEggs(drawable);
            }
        }, delay);
    }

    @Override
    public void showDrawable(Drawable drawable) {
        if (drawable == null || eggView == null) {
            return;
        }
        startEggs(drawable);
    }

    /** The eggs fall over the list for a while, then the view goes. */
    void startEggs(Drawable drawable) {
        eggView.stopAnim();
        eggView.removeAllViews();
        eggView.setEggDrawable(drawable);
        eggView.setEggNum(EGG_COUNT);
        eggView.setAnimFinish(false);
        eggView.setVisibility(View.VISIBLE);
        eggView.startAnimation();
        eggView.removeCallbacks(eggFallEnd);
        eggView.removeCallbacks(eggHide);
        eggView.postDelayed(eggFallEnd, EGG_FALL_MS);
        eggView.postDelayed(eggHide, EGG_SHOW_MS);
    }

    @Override
    public void resetEggView() {
        if (eggView == null) {
            return;
        }
        eggView.stopAnim();
        eggView.removeAllViews();
        eggView.setVisibility(View.GONE);
    }

    @Override
    public boolean isEggViewShown() {
        return eggView != null && eggView.getVisibility() == View.VISIBLE;
    }

    @Override
    public Context getContext2() {
        return getActivity();
    }

    /** The chat screen's drafts, while this chat shows in it. */
    private DraftPresenter getDraftPresenter() {
        Activity activity = getActivity();
        return activity instanceof Chat ? ((Chat) activity).getDraftPresenter() : null;
    }

    /**
     * A group or topic whose watermark flag is 1 shows its messages over the signed-in user's name.
     */
    private void showWatermark() {
        Group group = getGroup(true);
        Topic topic = getTopic(true);
        UserAccount me = AccountUtil.getInstance().getNowUser();
        if (me != null && (group != null && group.watermark == 1 || topic != null && topic.watermark == 1)) {
            chatListView.setBackground(new WatermarkDrawable(getActivity(), me.getDisplayName()));
        }
    }

    // The view of the message loading code (ChatHistoryLoader).

    @Override
    public List<ChatInformation> getMessageList() {
        return adapter.getMessages();
    }

    @Override
    public int getUnreadCount() {
        return chatListView.getUnReadMsgNums();
    }

    @Override
    public void refreshList() {
        onListChanged(false);
    }

    /** The server id (msgKeyOne) of the oldest stored message shown, or 0. */
    @Override
    public long getFirstTimeId() {
        for (ChatInformation info : adapter.getMessages()) {
            if (info != null && info.getMsgId() > 0) {
                return info.getMsgKeyOne();
            }
        }
        return 0;
    }

    /** The server id (msgKeyOne) of the newest stored message shown, or 0. */
    @Override
    public long getLastTimeId() {
        List<ChatInformation> all = adapter.getMessages();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) != null && all.get(i).getMsgId() > 0) {
                return all.get(i).getMsgKeyOne();
            }
        }
        return 0;
    }

    @Override
    public void showLoading() {
        if (getView() != null) {
            loadingView.showLoading(getView(), getString(R.string.loading));
        }
    }

    @Override
    public void hideLoading() {
        if (getView() != null) {
            loadingView.hideLoading(getView(), null);
        }
        onRefreshComplete();
    }

    @Override
    public void setUnreadBadge(int unread) {
        chatListView.setUnReadMsgNums(unread);
        if (unread > 0) {
            onUnreadShown();
        } else {
            onUnreadHidden();
        }
    }

    @Override
    public void setTitle2(String title) {
        setTitle(title);
    }

    /**
     * The pages around the message the chat was opened at are in (timeId and msgId its ids): the
     * list goes to it and highlights it.
     */
    @Override
    public void updateRange(int sourceType, long timeId, long msgId) {
        List<ChatInformation> all = adapter.getMessages();
        for (int i = 0; i < all.size(); i++) {
            ChatInformation info = all.get(i);
            if (info != null && info.getMsgKeyOne() == timeId && (msgId <= 0 || info.getMsgKey2() == msgId)) {
                adapter.setHighlight(0, timeId);
                showLocation(i + getHeaderCount(), (MsgLocationInfo) bundle.getParcelable("msg_location_info"));
                return;
            }
        }
        LogUtil.d(TAG, "located message not stored: " + sourceType + " " + timeId + "/" + msgId);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }
}
