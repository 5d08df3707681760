/*
 * Shows a paged list of link messages from one chat, fetched from a server endpoint. initParam
 * reads the chat id and type from the intent, then initStartGetLinks finds the newest local
 * message of that chat on a worker thread and uses its key as the base id for the first request.
 * Each response is parsed into entities and posted to the UI thread, where the adapter is replaced
 * on a refresh or appended to on a later page, and lastBaseMsgId is moved on. Scrolling to the
 * bottom asks for the next page, guarded by the pageLoading flag, and touching the error view
 * retries. A long press on an item offers forwarding, saving to notes, or jumping to the message
 * in its chat.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.ChatSearchActivity;
import com.baidu.hi.activities.FriendDataNotStranger;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.SpecialFriendData;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.listitem.ChatItemShare;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.GifView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the item listener passed to LinksAdapter, so taps and long presses on rows come
 * back to onItemClick and onItemLongClick.
 */
public class MsgSearchLinksActivity extends BaseActivity implements ItemActionListener<PictureWallEntity> {

    private static final String TAG = "MsgSearchLinksActivity";

    /**
     * First loads and later pages all post to this one endpoint; only the direction and base id in
     * the body differ.
     */
    private static final String URL = Constant.SERVER_BASE_URL + "/picture/get/pictureviewer";

    private final Handler mHandler = new MsgSearchHandler(this);
    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory; once it is gone, messages are dropped.
     */
    private static class MsgSearchHandler extends Handler {
        private final WeakReference<MsgSearchLinksActivity> activityRef;

        MsgSearchHandler(MsgSearchLinksActivity activity) {
            this.activityRef = new WeakReference<MsgSearchLinksActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgSearchLinksActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Either of these two message codes just redraws the current rows; any other code
                // is ignored.
                case 4377:
                case 36886:
                    if (activity.linksAdapter != null) {
                        activity.linksAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built lazily and cached by getScrollToBottomListener.
     */
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Passed to locateChatMessage and matched again in onActivityResult.
     */
    private static final int CHAT_SEARCH_REQUEST_CODE = 513;
    /**
     * Positions in the long-press dialog, which must follow the order of the link_long_click_list
     * array.
     */
    private static final int FORWARD = 0;
    private static final int SHARE_NOTE = 1;
    private static final int LOCATION_CHAT_MESSAGE = 2;

    Context context;
    RecyclerView linkRecyclerview;
    RelativeLayout emptyListView;
    GifView gifview;
    LinksAdapter linksAdapter;

    /**
     * Both default to 0 when the intent lacks the extra.
     */
    long chatId;
    int chatType;
    /**
     * Base id for the next request: seeded from the newest local message, then replaced by the
     * adapter's last base id after each non-empty page.
     */
    long lastBaseMsgId;
    /**
     * Set by the scroll listener before a page request and cleared in hideSearchLoading, which
     * both the success and the error paths reach.
     */
    boolean pageLoading;

    private View roamMsgSearchLoadingView;
    private ViewStub roamMsgSearchStub;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_search_links;
    }

    @Override
    protected void initView(Context context) {
        linkRecyclerview = (RecyclerView) findViewById(R.id.search_links_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        linkRecyclerview.setLayoutManager(layoutManager);
        // Gives the item animator 300 ms for change and move animations.
        linkRecyclerview.getItemAnimator().setChangeDuration(300L);
        linkRecyclerview.getItemAnimator().setMoveDuration(300L);
        emptyListView = (RelativeLayout) findViewById(R.id.empty_list_view);
        gifview = (GifView) findViewById(R.id.gif_view_no_network);
    }

    @Override
    protected void initParam(Context context) {
        this.context = context;
        chatId = getIntent().getLongExtra("chat_intent_chatId", 0);
        chatType = getIntent().getIntExtra("chat_intent_type", 0);

        // Starts the first load at once, after chatId and chatType are set, since the worker reads
        // them.
        initStartGetLinks();

    }

    void initStartGetLinks() {
        // Offline, error view type 1 is shown and no request is sent; otherwise the overlay goes
        // up on the calling thread and the local lookup runs in the pool.
        if(!NetworkUtil.isConnected()) {
            showErrorView(1);
        } else {
            showSearchLoading();
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    List<MessageChat> messageChatList = null;
                    // Types 1 and 2 query their own message tables with the chat type, type 6
                    // queries the topic table by chat id alone; any other type finds nothing.
                    switch (chatType) {
                        case 1:
                            messageChatList = MessageDBUtil.getInstance().getLatestList(chatId, chatType);
                            break;
                        case 2:
                            messageChatList = GroupMessageDBUtil.getInstance().findNewestMessage(chatId,
                                    chatType);
                            break;
                        case 6:
                            messageChatList = TopicMessageDBUtil.getInstance().findSystemMessages(chatId);
                            break;
                        default:
                            break;
                    }
                    // Only the first entry's key is used; with no entries lastBaseMsgId keeps its
                    // earlier value, which is 0 on first launch.
                    if (messageChatList != null && !messageChatList.isEmpty()) {
                        lastBaseMsgId = messageChatList.get(0).getMsgKeyOne();
                    }
                    // refresh is true here, so the response replaces any existing adapter.
                    startGetLinks(true, lastBaseMsgId);
                }
            });
        }
    }

    /**
     * Builds the request body and posts it; the answer goes to processResponse and a failure to
     * error view type 6. A refresh sends direction "3", a later page "2", each with the given base
     * id and the chat's id and type.
     */
    void startGetLinks(final boolean refresh, long base) {
        JSONObject params = new JSONObject();
        try {
            params.put("last_basemsgid", base);
            params.put("to_chat_id", chatId);
            params.put("to_chat_type", chatType);
            params.put("pic_size", 15);
            params.put("file_type", "6");
            if (refresh) {
                params.put("direction", "3");
            } else {
                params.put("direction", "2");
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }
        LogUtil.d(TAG, "params: " + params);
        HttpClientManager.getInstance().postFastJson(URL, (JSON) params, (HttpHeader[]) null, new HttpCallback() {
            @Override
            public void receive(String s) {
                processResponse(refresh, s);
            }

            @Override
            public void fail(int code, String url) {
                LogUtil.e(TAG, "code-->" + code + "  url-->" + url);
                // showErrorView also clears pageLoading through hideSearchLoading, so a later
                // scroll can try the page again.
                showErrorView(6);
            }
        });
    }

    /**
     * Any code other than 200 shows error view type 6. Otherwise the picture field is parsed into
     * entities and the view update is posted to the UI thread.
     */
    void processResponse(final boolean refresh, String s) {
        JSONObject result = JSONObject.parseObject(s);
        int code = result.getIntValue("code");
        if (code != 200) { //请求失败!
            showErrorView(6);
        } else {
            final List<PictureWallEntity> pictureList = JSONArray.parseArray(result.getString("picture"),
                    PictureWallEntity.class);
            for (PictureWallEntity entity : pictureList) {
                entity.getShareMessage();
                entity.getTextUrlMsg(context);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSearchLoading();
                    // An empty first load shows the empty view; an empty later page only shows a
                    // toast and leaves lastBaseMsgId unchanged, so the next scroll to the bottom
                    // asks for the same page again.
                    if (pictureList.isEmpty()) { //网络返回空数据!
                        if (refresh) {
                            showEmptyView();
                        } else {
                            CommonUtils.showReusableToast(R.string.pull_latest);
                        }
                    } else {
                        showRecyclerView();
                        // The first non-empty page, or any refresh, creates the adapter, and later
                        // pages append to it.
                        if (linksAdapter == null || refresh) {
                            linksAdapter = new LinksAdapter(context, pictureList, MsgSearchLinksActivity.this);
                            linkRecyclerview.setAdapter(linksAdapter);
                        } else {
                            linksAdapter.addEntities(pictureList);
                        }
                        // Read back from the adapter once it holds the new rows, so the next
                        // scroll continues after them.
                        lastBaseMsgId = linksAdapter.getLastBaseMsgId();
                    }
                }
            });
        }
    }

    /**
     * Safe to call from any thread because it posts its work to the UI thread; code becomes the
     * GIF view's type, and the list and empty view are hidden.
     */
    void showErrorView(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSearchLoading();
                gifview.setType(code);
                gifview.setVisibility(View.VISIBLE);
                emptyListView.setVisibility(View.GONE);
                linkRecyclerview.setVisibility(View.GONE);
            }
        });
    }

    @UiThread
    void showEmptyView() {
        emptyListView.setVisibility(View.VISIBLE);
        gifview.setVisibility(View.GONE);
        linkRecyclerview.setVisibility(View.GONE);
    }

    @UiThread
    void showRecyclerView() {
        emptyListView.setVisibility(View.GONE);
        gifview.setVisibility(View.GONE);
        linkRecyclerview.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @UiThread
    private void showSearchLoading() {
        // The body runs only while no overlay reference is held. The stub is found and inflated
        // only once.
        if (roamMsgSearchLoadingView == null) {
            if (roamMsgSearchStub == null) {
                roamMsgSearchStub = (ViewStub) findViewById(R.id.roam_msg_search_stub);
                if (roamMsgSearchStub != null) {
                    roamMsgSearchLoadingView = roamMsgSearchStub.inflate();
                }
            }
            // After hideSearchLoading clears the reference, the stub is already inflated and kept,
            // so later calls find the inflated layout by its id instead.
            if (roamMsgSearchLoadingView == null) {
                roamMsgSearchLoadingView = findViewById(R.id.msg_loading_layout);
            }

            if (roamMsgSearchLoadingView != null) {
                LogUtil.d(TAG, "showSearchLoading");
                roamMsgSearchLoadingView.setVisibility(View.VISIBLE);
            }

            if (roamMsgSearchLoadingView != null) {
                // The loading overlay consumes every touch event
                roamMsgSearchLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_DOWN:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                return true;
                            default:
                                return true;
                        }
                    }
                });
            }
        }
    }

    @UiThread
    void hideSearchLoading() {
        LogUtil.d(TAG, "hideSearchLoading");
        pageLoading = false;
        if (roamMsgSearchLoadingView != null) {
            roamMsgSearchLoadingView.setVisibility(View.GONE);
            roamMsgSearchLoadingView = null;
        }
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initListener(Context context) {
        linkRecyclerview.addOnScrollListener(getScrollToBottomListener());
        // Touching the error view retries the first load on lift or cancel; when offline the retry
        // waits 1000 ms, and if still offline it shows the error view again. Every touch event is
        // consumed.
        gifview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!NetworkUtil.isConnected()) {
                            gifview.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initStartGetLinks();
                                }
                            }, 1000);
                        } else {
                            initStartGetLinks();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private RecyclerView.OnScrollListener getScrollToBottomListener() {
        if (scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                }

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    // Requests the next page only when the list can no longer scroll down, has
                    // come to rest (state 0, idle) and no page request is pending. It uses the base
                    // id saved from the last page.
                    if (!view.canScrollVertically(1) && newState == 0 && !pageLoading) {
                        //已经在底部了
                        LogUtil.d(TAG, "is in end");
                        // Set before the request so further idle events at the bottom do not send
                        // duplicate requests while one is pending.
                        pageLoading = true;
                        startGetLinks(false, lastBaseMsgId);
                    }
                }
            };
        }
        return scrollListener;
    }

    /**
     * Only entries with a share message react to a tap; it is shared with type 7 and the message's
     * public id, URL, XML and app id.
     */
    @Override
    public void onItemClick(PictureWallEntity entity) {
        ShareMessage shareMessage = entity.getShareMessage();
        if (shareMessage != null) {
            ChatItemShare chatItemShare = new ChatItemShare();
            chatItemShare.shareChatItem(context, shareMessage.getPubIdAsLong(), 7,
                    shareMessage.getContentUrl(), shareMessage.toShareXml(), shareMessage.getAppId());
        }
    }

    @Override
    public void onItemLongClick(final PictureWallEntity entity) {
        // Dialog rows come from link_long_click_list; the chosen position selects forward, save to
        // notes or locate.
        String[] temp = getResources().getStringArray(R.array.link_long_click_list);
        String titlestring = getString(R.string.group_msg_search_links);
        DialogLogic.getInstance().showListDialog(context, titlestring, temp, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case FORWARD:
                        ChatInformation message = new ChatInformation();
                        // Link cards carry their share message as type 13; other entries go as
                        // type 0 with only the escaped text.
                        if (entity.isLinksCard()) {
                            message.setShareMessage(entity.getShareMessage());
                            message.setMsgType(13);
                        } else {
                            message.setMsgType(0);
                        }
                        message.setDisplayMsg(StringUtil.escapeXmlBasic(entity.getTextUrlMsg(context).toString()));
                        List<ChatInformation> list = new ArrayList<>();
                        list.add(message);
                        MessageLogic.getInstance().forwardMessages(MsgSearchLinksActivity.this, list,
                                false, true, false);
                        break;
                    case SHARE_NOTE:
                        ChatInformation info = new ChatInformation();
                        if (entity.isLinksCard()) {
                            info.setShareMessage(entity.getShareMessage());
                            info.setMsgType(13);
                        } else {
                            info.setMsgType(0);
                        }
                        // Unlike forwarding, newlines are removed from the text, and the note also
                        // gets the raw XML body, chat, sender and upload time.
                        info.setDisplayMsg(StringUtil.escapeXmlBasic(entity.getTextUrlMsg(context).toString().replace("\n", "")));
                        info.setMsgBody(entity.getMsgXml());
                        info.setChatType(chatType);
                        info.setChatId(chatId);
                        info.setFromUser(entity.getFromUser());
                        info.setMsgTime(String.valueOf(entity.getUploadTime()));

                        List<ChatInformation> infoList = new ArrayList<>();
                        infoList.add(info);

                        NotesLogic.getInstance().collectChatMessages(context, infoList);
                        break;
                    case LOCATION_CHAT_MESSAGE:
                        // Only with a connection: it closes the first open Chat activity found,
                        // then opens the message by its ids with request code 513 and a fade
                        // animation.
                        if (NetworkUtil.checkConnectedWithToast()) {
                            for (BaseBridgeActivity bridgeActivity : BaseBridgeActivity.activities) {
                                if (bridgeActivity instanceof Chat) {
                                    bridgeActivity.cleanFinish();
                                    break;
                                }
                            }
                            MessageLogic.getInstance().locateChatMessage(MsgSearchLinksActivity.this, CHAT_SEARCH_REQUEST_CODE, chatId,
                                    chatType, entity.getsMsgId2(), entity.getsBaseMsgId(), getString(R.string.group_msg_search_links));
                            overridePendingTransition(R.anim.chat_search_fade_in, R.anim.chat_search_up_out);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result from locating a message, this closes any open info and search screens of
        // the listed kinds, then removes and finishes itself with a slide-out animation.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHAT_SEARCH_REQUEST_CODE:
                    for (BaseBridgeActivity bridgeActivity : BaseBridgeActivity.activities) {
                        if (bridgeActivity instanceof TopicData || bridgeActivity instanceof GroupInfo
                                || bridgeActivity instanceof FriendDataNotStranger || bridgeActivity instanceof SpecialFriendData
                                || bridgeActivity instanceof ChatSearchActivity || bridgeActivity instanceof MsgSearchMembersActivity) {
                            bridgeActivity.cleanFinish();
                        }
                    }
                    removeActivity(this);
                    orignalFinish();
                    overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
                    break;
                default:
                    break;
            }
        }
    }

}
