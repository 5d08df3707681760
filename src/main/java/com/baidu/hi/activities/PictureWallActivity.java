/*
 * Shows the images and videos of one chat in a four-column grid that is paged from a server
 * endpoint, and runs forward, download, collect and delete on a checked selection. initParam reads
 * the chat and the starting entity from the intent and calls onRefresh, which posts a request;
 * parseRequest drops entries already shown, groups multi-image messages in oneMsgMultiImageMap and
 * hands the sorted page to the adapter on the UI thread. The first load is anchored on the
 * starting entity and then triggers one follow-up request in the other direction, guarded by
 * isFirstLoad. Downloads run on a pool thread one entity at a time, and Otto bus handlers complete
 * the video and file transfers through the shared videoDownList. UiHandler removes entries when
 * delete or recall messages for this chat arrive.
 */
package com.baidu.hi.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PictureWallAdapter;
import com.baidu.hi.cache.ImageResult;
import com.baidu.hi.c.callback.ImageCallback;
import com.baidu.hi.c.image.ImageRequest;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.MessageReadManager;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UrlPrefixer;
import com.baidu.hi.utils.ValueCallback;
import com.baidu.hi.video.download.DownloadTransactionCluster;
import com.baidu.hi.video.otto.OnVideoEvent;
import com.baidu.hi.widget.EmptyView;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.XRecyclerView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片墙
 *
 */
public class PictureWallActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private static final String TAG = "PictureWallActivity";
    /**
     * Base of both server endpoints used here, the page query and the batch delete.
     */
    private static final String HOST = Constant.API_HOST;
    /**
     * Intent extra key whose long value becomes last_basemsgid for the very first page request.
     */
    public static final String CURRENT_PICTURE_ITEM = "CURRENT_PICTURE_ITEM";

    /**
     * Grid column count, also handed to the adapter so its layout matches the GridLayoutManager.
     */
    private static final int SPAN_COUNT = 4;
    /**
     * Sent as pic_size on every page request, for forward and backward pages alike.
     */
    private static final int PAGE_SIZE = 32;

    XRecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the shown entities, the check mode and the checked selection; it is created in
     * initParam, so any code that runs before initParam would see null here.
     */
    PictureWallAdapter pictureWallAdapter;
    EmptyView emptyView;

    private NaviBar naviBar;
    private LinearLayout toolLayout;

    /**
     * The most recent confirmation or info dialog; it is dismissed before a new one is shown so
     * that two never stack.
     */
    private Dialog actionDialog;
    /**
     * Created lazily on the first download and reused for later downloads.
     */
    ProgressDialog downloadDialog;

    /**
     * Returned from initHandler; UiHandler keeps a strong reference to this activity.
     */
    private final UiHandler uiHandler = new UiHandler(this);

    /**
     * Pending delayed refresh scheduled by scrolling to the top; it is cancelled before a new one
     * is scheduled, so a burst of top scrolls yields one refresh.
     */
    Future scrollTime;
    /**
     * Chat identity from the intent, defaulting to 0; it is sent in every request and compared
     * against incoming delete and recall messages.
     */
    long chatId;
    int chatType;
    /**
     * 0 when the extra is absent, in which case the first request is anchored on 0.
     */
    private long currentEntityId;

    /**
     * Entities whose download finishes only when a bus event arrives; each carries its
     * downloadCallback, and onVideoEvent or onGetFileStatus removes it and reports true.
     */
    private final List<PictureWallEntity> videoDownList = new ArrayList<>();

    /**
     * Maps msgKey to every loaded entity of a message that holds several images; it is only ever
     * added to, and delete uses it to widen a selection to the sibling images.
     */
    final HashMap<String, List<PictureWallEntity>> oneMsgMultiImageMap = new HashMap<>();
    /**
     * True until the first successful non-empty page; it decides the anchor and the direction, and
     * it lets exactly one follow-up request run.
     */
    final AtomicBoolean isFirstLoad = new AtomicBoolean(true);

    /**
     * Number of toolbar actions in the current check-mode session; it is reset when check mode is
     * entered and is sent with every report.
     */
    private int optCount = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picture_wall;
    }

    @Override
    protected void initView(Context context) {
        // Registered here and unregistered in onDestroy, so the two @Subscribe handlers only
        // receive events while the activity is alive.
        HiApplication.getInstance().registerBus(this);

        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        recyclerView = (XRecyclerView) findViewById(R.id.rv_content);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.disableItemAnimations();
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setDistanceToTriggerSync(35);
        // Loads the next page when the grid stops at the bottom and schedules a refresh when it
        // stops at the top.
        recyclerView.addOnScrollListener(getScrollToBottomListener());

        toolLayout = (LinearLayout) findViewById(R.id.bottom_layout);

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        recyclerView.setEmptyView(emptyView);
    }

    @Override
    protected void initParam(Context context) {
        chatId = getIntent().getLongExtra("chat_id", 0L);
        chatType = getIntent().getIntExtra("chat_type", 0);
        currentEntityId = getIntent().getLongExtra(CURRENT_PICTURE_ITEM, 0);

        // The adapter must exist before onRefresh below, because request and parseRequest read it.
        pictureWallAdapter = new PictureWallAdapter(SPAN_COUNT, chatId, chatType);
        recyclerView.addItemDecoration(pictureWallAdapter.getLabelIndexer());
        recyclerView.setAdapter(pictureWallAdapter);

        // Starts the first load: forward=true together with isFirstLoad sends direction "3",
        // anchored on currentEntityId.
        onRefresh();
    }

    /**
     * Sends one delete request for all entities as a JSON array of {pic_id, to_chat_id,
     * to_chat_type} objects. The callback gets true only for a response with code 200; no
     * connection, an empty list, a non-200 code or a transport failure give false.
     */
    void batchDelete(@NonNull final List<PictureWallEntity> entities,
                                @NonNull final ValueCallback<Boolean> callback) {
        if (!NetworkUtil.checkConnectedWithToast()) {
            callback.onResult(false);
            return;
        }

        if (entities.isEmpty()) {
            callback.onResult(false);
            return;
        }

        // Example: three entities produce a JSON array of three objects that share chatId and
        // chatType and differ in pic_id.
        final String url = HOST + "/picture/del/pictureviewer";
        JSONArray args = new JSONArray();
        for (PictureWallEntity p : entities) {
            JSONObject params = new JSONObject();
            params.put("pic_id", p.getPicId());
            params.put("to_chat_id", chatId);
            params.put("to_chat_type", chatType);
            args.add(params);
        }
        LogUtil.d(TAG, "batchDelete args: " + args);
        HttpClientManager.getInstance().postFastJson(url, args, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                JSONObject jsonObject = JSONObject.parseObject(response);
                int code = jsonObject.getIntValue("code");
                if (code == 200) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void fail(int exception, String message) {
                callback.onResult(false);
            }
        });
    }

    /**
     * Synchronized on the activity, as is parseRequest. After the first load, forward requests
     * anchor on the adapter's first real entity and backward requests on its last entity; an empty
     * adapter or a null entity gives anchor 0.
     */
    synchronized void request(final boolean forward, final boolean userTriggering) {
        long lastBaseMsgId;
        // On the first load the adapter is ignored and the anchor comes from the intent, whatever
        // the direction.
        if (isFirstLoad.get()) {
            lastBaseMsgId = currentEntityId;
        } else {
            if (pictureWallAdapter != null && !pictureWallAdapter.isEmpty()) {
                PictureWallEntity last = forward
                        ? pictureWallAdapter.firstRealEntity()
                        : pictureWallAdapter.lastEntity();
                lastBaseMsgId = (last != null) ? last.getsBaseMsgId() : 0L;
            } else {
                lastBaseMsgId = 0L;
            }
        }

        final String url = HOST + "/picture/get/pictureviewer";
        JSONObject args = new JSONObject();
        args.put("last_basemsgid", lastBaseMsgId);
        args.put("to_chat_id", chatId);
        args.put("to_chat_type", chatType);
        // The file_type value is passed through as given.
        args.put("file_type", "2,4");
        // 翻页一次加载的
        args.put("pic_size", PAGE_SIZE);
        // First load with forward=true sends "3"; otherwise forward sends "2" and backward "1".
        // For example, the initial onRefresh sends "3", and the follow-up request(false, false)
        // from parseRequest sends "1", anchored on the adapter's last entity.
        if (isFirstLoad.get() && forward) {
            args.put("direction", "3");
        } else {
            args.put("direction", forward ? "2" : "1");
        }

        LogUtil.w(TAG, "requestWall=> forward:" + forward
                + ", lastBaseMsgId=" + lastBaseMsgId
                + ", isFirstLoad:" + isFirstLoad.get()
                + ", userTriggering:" + userTriggering
                + ", args=" + args);
        HttpClientManager.getInstance().postFastJson(url, args, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                // A parse error shows the empty text; in every outcome the spinner is hidden
                // afterwards.
                try {
                    parseRequest(response, forward, userTriggering);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "request parse json error", e);
                    setEmptyText(R.string.picture_wall_empty);
                }
                showRefreshing(false);
            }

            @Override
            public void fail(int exception, String message) {
                // On failure the items already shown stay; only the empty text and the spinner
                // change.
                setEmptyText(R.string.picture_wall_empty);
                showRefreshing(false);
            }
        });
    }

    @Override
    protected Handler initHandler() {
        return uiHandler;
    }

    /**
     * Filters, groups and sorts one page, then inserts it on the UI thread. A non-200 code or an
     * empty page returns early and leaves isFirstLoad set, so no follow-up request is made in that
     * case.
     */
    @WorkerThread
    synchronized void parseRequest(String response, final boolean forward, final boolean userTriggering) {
        JSONObject jsonObject = JSONObject.parseObject(response);
        int code = jsonObject.getIntValue("code");
        if (code != 200) {
            setEmptyText(R.string.picture_wall_empty);
            return;
        }

        String listJson = jsonObject.getString("picture");
        // FastJSON maps each element of the "picture" array onto a PictureWallEntity.
        final List<PictureWallEntity> pictures = JSONArray.parseArray(listJson, PictureWallEntity.class);

        // An empty page sets the empty text only when nothing is shown yet; otherwise it toasts
        // only for user-triggered requests, so the automatic follow-up stays silent.
        if (pictures.isEmpty()) {
            if (pictureWallAdapter.isEmpty()) {
                setEmptyText(R.string.picture_wall_empty);
            } else {
                if (userTriggering) {
                    CommonUtils.showToast(R.string.pull_latest);
                }
            }
            return;
        }
        LogUtil.d(TAG, "requestWall size=" + pictures.size()
                + ", first=" + pictures.get(0).getsBaseMsgId()
                + ", last=" + pictures.get(pictures.size() - 1).getsBaseMsgId());

        // Entries the adapter already holds are removed, so pages that overlap never duplicate
        // items; each new entry is prepared before it is grouped or shown.
        for (Iterator<PictureWallEntity> itr = pictures.iterator(); itr.hasNext();) {
            PictureWallEntity p = itr.next();
            if (pictureWallAdapter.contains(p)) {
                itr.remove();
            } else {
                p.prepare();

                if (p.includeMultiImage()) {
                    List<PictureWallEntity> messageList;
                    // Fetch or create the list for this message key, then put it back so the first
                    // sibling creates the entry; for example, three images of one message end up
                    // in a single list of three.
                    if (oneMsgMultiImageMap.containsKey(p.getMsgKey())) {
                        messageList = oneMsgMultiImageMap.get(p.getMsgKey());
                    } else {
                        messageList = new ArrayList<>();
                    }
                    messageList.add(p);
                    oneMsgMultiImageMap.put(p.getMsgKey(), messageList);
                }
            }
        }

        // Sorted by PictureWallEntity's own ordering before insertion, because the server order is
        // not relied on.
        Collections.sort(pictures);
        // The adapter is only touched on the UI thread; the local lists are handed over whole.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read before insertion, so the jump to the last item happens only when the grid
                // goes from empty to filled.
                boolean isEmpty = pictureWallAdapter.isEmpty();

                // Forward pages go before the current items and backward pages after them, which
                // matches the anchors chosen in request.
                if (forward) {
                    pictureWallAdapter.prependItems(pictures);
                } else {
                    pictureWallAdapter.appendItems(pictures);
                }

                if (isEmpty) {
                    // 首次有数据时滚动到最后一项
                    recyclerView.scrollToPosition(pictureWallAdapter.getItemCount() - 1);
                }

                // getAndSet flips the flag once, so only the first successful page fires the
                // backward follow-up request(false, false), and it does so without a toast.
                if (isFirstLoad.getAndSet(false)) {
                    // getAndSet保证只在首次加载后再向后补充加载一次
                    request(false, false);
                }
            }
        });
    }

    @Override
    protected void initListener(Context context) {
        // The navigation bar's forward button toggles check mode.
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeForwardMenu();
            }
        });

        // Each toolbar child's index becomes its tag, and onClick reads the tag as the action: 0
        // forward, 1 download, 2 collect, 3 delete. Reordering the layout's children therefore
        // changes which action a button runs.
        for (int i = 0; i < toolLayout.getChildCount(); i++) {
            toolLayout.getChildAt(i).setTag(i);
            toolLayout.getChildAt(i).setOnClickListener(this);
        }
    }

    void changeForwardMenu() {
        // Check mode is not entered while the grid is empty.
        if (pictureWallAdapter == null || pictureWallAdapter.isEmpty()) {
            return;
        }

        // A true result is treated as entering check mode: the counter restarts and the cancel
        // title and the toolbar appear.
        if (pictureWallAdapter.toggleCheckMode()) {
            optCount = 0;
            naviBar.setForwardTitle(getString(R.string.cancel));
            toolLayout.setVisibility(View.VISIBLE);
        } else {
            // Leaving check mode without any action still sends a report, with action 0 and count
            // 0.
            if (optCount == 0) {
                actionReport(0, 0);
            }

            naviBar.setForwardTitle(getString(R.string.choose));
            toolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posted through emptyView so that it can be called from parseRequest, which runs on a worker
     * thread.
     */
    void setEmptyText(@StringRes final int textRes) {
        emptyView.post(new Runnable() {
            @Override
            public void run() {
                emptyView.setText(textRes);
            }
        });
    }

    /**
     * Hops to the UI thread for the same reason, since the HTTP callbacks and parseRequest call
     * it.
     */
    void showRefreshing(final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isShow);
            }
        });
    }

    /**
     * Pull-to-refresh and the top-scroll task both end here. In check mode no request is made, so
     * the list cannot change under a selection.
     */
    @UiThread
    @Override
    public void onRefresh() {
        LogUtil.d(TAG, "onRefresh");
        if (pictureWallAdapter.isCheckMode()) {
            showRefreshing(false);
        } else {
            showRefreshing(true);
            request(true, true);
        }
    }

    /**
     * Loads an older page (forward=false) when the grid stops at the bottom; in check mode it only
     * hides the spinner.
     */
    @UiThread
    void onLoadMore() {
        LogUtil.d(TAG, "onLoadMore");
        if (pictureWallAdapter.isCheckMode()) {
            showRefreshing(false);
        } else {
            showRefreshing(true);
            request(false, true);
        }
    }

    private RecyclerView.OnScrollListener getScrollToBottomListener() {
        return new RecyclerView.OnScrollListener() {
            // Updated on every scroll and read when scrolling stops; both start at 0 before the
            // first scroll.
            private int lastVisibleItem, firstVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager mLayoutManager =
                        (GridLayoutManager) recyclerView.getLayoutManager();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                GridLayoutManager mLayoutManager =
                        (GridLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                LogUtil.d(TAG, "onScrollStateChanged:" + newState
                        + ", firstVisibleItem=" + firstVisibleItem
                        + ", lastVisibleItem=" + lastVisibleItem
                        + ", visibleItemCount=" + visibleItemCount
                        + ", totalItemCount=" + totalItemCount);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && visibleItemCount > 0) {
                    // The pre-decrement turns the count into the last index: with 40 items,
                    // stopping with item 39 visible loads more. Bottom is checked first, so a
                    // short list where items 0 to 9 are all visible only loads more.
                    if (lastVisibleItem == --totalItemCount) {
                        onLoadMore();
                    } else if (firstVisibleItem == 0) {
                        // 滚动到顶部时延迟刷新
                        if (scrollTime != null) {
                            scrollTime.cancel(false);
                        }

                        scrollTime = ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                            @Override
                            public void run() {
                                onRefresh();
                            }
                        }, 200L);
                    }
                }
            }
        };
    }

    /**
     * Filters expired items before an action. For type 2 it also removes BOS entities from the
     * caller's unexpired list, so they count as unusable. If nothing is left, an info dialog is
     * shown and the callback is never called; if some were dropped, a confirm dialog passes only
     * the unexpired ones; otherwise the full selection passes straight through.
     */
    void showExpiredDialog(@NonNull final List<PictureWallEntity> selected,
                           @NonNull final List<PictureWallEntity> unexpired,
                           @NonNull final ValueCallback<List<PictureWallEntity>> callback,
                           int type) {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        if (type == 2) { //收藏
            for (Iterator<PictureWallEntity> itr = unexpired.iterator(); itr.hasNext();) {
                if (itr.next().isFromBos()) {
                    itr.remove();
                }
            }
        }
        if (unexpired.isEmpty()) {
            actionDialog = DialogLogic.getInstance().showStringResDialog(
                    R.string.title_dialog_title,
                    R.string.picture_wall_all_expired,
                    R.string.ok,
                    null);
        } else {
            // Example: 5 selected with 2 expired gives 3 unexpired, so the dialog is shown and
            // confirming hands those 3 to the callback.
            if (unexpired.size() != selected.size()) {
                // 选项中包含超过时限的图片
                int text = R.string.picture_wall_image_invalid_forwarded;
                switch (type) {
                    case 1:
                        //下载
                        text = R.string.picture_wall_image_invalid_download;
                        break;
                    case 2:
                        //收藏
                        text = R.string.picture_wall_image_invalid_collect;
                        break;
                    default:
                        break;
                }
                actionDialog = DialogLogic.getInstance().showFourResDialog(
                        R.string.title_dialog_title,
                        text,
                        R.string.cancel,
                        R.string.long_click_items_go,
                        new DialogLogic.DefaultDialogCallback() {
                            @Override
                            public boolean rightLogic() {
                                callback.onResult(unexpired);
                                return super.rightLogic();
                            }
                        });
            } else {
                callback.onResult(selected);
            }
        }
    }

    /**
     * Runs the action at once on Wi-Fi; on any other connection it asks first and runs the action
     * only from the continue button.
     */
    @UiThread
    private void networkConfirm(@NonNull final Runnable runnable) {
        if (NetworkUtil.isWifiConnected()) {
            runnable.run();
        } else {
            DialogLogic.getInstance().showFourFieldDialog(this,
                    getString(R.string.fshare_title_toast),
                    getString(R.string.fshare_networktoast_content),
                    getString(R.string.fshare_button_cancel),
                    getString(R.string.fshare_button_continue),
                    new DialogLogic.DefaultDialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            runnable.run();
                            return true;
                        }
                    });
        }
    }

    /**
     * Shared handler for the four toolbar buttons. It requires a non-empty selection and a
     * connection, dismisses any open dialog, counts the operation, splits out the unexpired
     * entities and dispatches on the button's tag.
     */
    @Override
    public void onClick(View view) {
        final List<PictureWallEntity> selected = pictureWallAdapter.getCheckedEntities();
        if (selected.isEmpty()) {
            CommonUtils.showToast(R.string.picture_wall_select_after_operation);
            return;
        } else if (!NetworkUtil.checkConnectedWithToast()) {
            return;
        }

        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        // Counted before the branch runs, so even a cancelled dialog counts as an operation for
        // the exit report in changeForwardMenu.
        optCount++;
        final List<PictureWallEntity> unexpired = new ArrayList<>();
        for (PictureWallEntity p : selected) {
            if (!p.isExpired()) {
                unexpired.add(p);
            }
        }

        // The tag was set to the child index in initListener.
        final int actionType = (int) view.getTag();
        switch (actionType) {
            case 0:
                // 转发
                actionReport(2, selected.size());
                // Raw ValueCallback, so the list is cast in onResult.
                showExpiredDialog(selected, unexpired, new ValueCallback (){
                    @Override
                    public void onResult(Object obj) {
                        showForwardMenu((List<PictureWallEntity>) obj);
                    }

                    public void showForwardMenu(final List<PictureWallEntity> items) {
                        String[] forwardItemsStr = getResources().getStringArray(R.array.forward_msg_selection);
                        DialogLogic.getInstance().showListDialog(
                                PictureWallActivity.this,
                                getString(R.string.long_click_items_forward),
                                forwardItemsStr,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The selection is cleared before forwarding. Position 0
                                        // forwards the messages one by one and position 1 as a
                                        // merged forward; an empty chatInfos skips the call but
                                        // still sends the report.
                                        List<ChatInformation> chatInfos = PictureWallEntity.makeList(items);
                                        pictureWallAdapter.clearChecked(true);
                                        switch (position) {
                                            case 0:
                                                if (!chatInfos.isEmpty()) {
                                                    MessageLogic.getInstance().forwardMessages(PictureWallActivity.this, chatInfos, true, false, false);
                                                }
                                                actionReport(7, selected.size());
                                                break;
                                            case 1:
                                                // 合并转发
                                                if (!chatInfos.isEmpty()) {
                                                    MergedMessageLogic.getInstance().selectAndForwardList(PictureWallActivity.this, chatInfos, false, false);
                                                }
                                                actionReport(8, selected.size());
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                    }
                }, actionType);
                break;
            case 1:
                // 下载
                actionReport(3, selected.size());
                // The all-expired case is checked here before the network prompt, so the user is
                // not asked about mobile data for nothing; showExpiredDialog repeats the same
                // check afterwards.
                if (unexpired.isEmpty()) {
                    actionDialog = DialogLogic.getInstance().showStringResDialog(
                            R.string.title_dialog_title,
                            R.string.picture_wall_all_expired,
                            R.string.ok,
                            null);
                } else {
                    networkConfirm(new Runnable() {
                        @Override
                        public void run() {
                            showExpiredDialog(selected, unexpired, new ValueCallback (){
                                @Override
                                public void onResult(Object obj) {
                                    startDownload((List<PictureWallEntity>) obj);
                                }

                                public void startDownload(final List<PictureWallEntity> items) {
                                    // Checks are cleared and the progress dialog is shown on the
                                    // UI thread before the pool task starts.
                                    pictureWallAdapter.clearChecked(true);
                                    if (downloadDialog == null) {
                                        downloadDialog = new ProgressDialog(PictureWallActivity.this);
                                        downloadDialog.setCancelable(true);
                                        downloadDialog.setMessage(getString(R.string.downloading));
                                    }
                                    downloadDialog.show();
                                    ThreadPoolManager.getInstance().submitTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Downloads run one at a time: each waits on its own
                                            // latch for up to 10 seconds. A timeout or an
                                            // interrupt moves on without counting a success. For
                                            // example, with 3 items where one never calls back,
                                            // the loop spends 10 s on it and logs 2/3.
                                            final AtomicInteger successCount = new AtomicInteger(0);
                                            for (final PictureWallEntity p : items) {
                                                final CountDownLatch downloadLatch = new CountDownLatch(1);
                                                download(p, new ValueCallback<Boolean>() {
                                                    @Override
                                                    public void onResult(Boolean obj) {
                                                        onDownloaded(obj);
                                                    }

                                                    public void onDownloaded(@NonNull Boolean result) {
                                                        if (result) {
                                                            successCount.incrementAndGet();
                                                        }
                                                        LogUtil.d(TAG, "download result:" + result + ", file=" + p.getFileName());
                                                        downloadLatch.countDown();
                                                    }
                                                });
                                                try {
                                                    downloadLatch.await(10, TimeUnit.SECONDS);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            LogUtil.w(TAG, "download success: " + successCount.get() + "/" + items.size());
                                            // The completion toast is shown whatever the success
                                            // count.
                                            CommonUtils.showToast(R.string.download_completed);
                                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Dismissed on the main thread, and skipped when the
                                                    // activity is finishing.
                                                    if (!isFinishing()) {
                                                        downloadDialog.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }, actionType);
                        }
                    });
                }
                break;
            case 2:
                // 收藏
                actionReport(5, selected.size());
                showExpiredDialog(selected, unexpired, new ValueCallback (){
                    @Override
                    public void onResult(Object obj) {
                        shareToNotes((List<PictureWallEntity>) obj);
                    }

                    // Reports action 10 only once the expiry check has passed, then hands the
                    // remaining items to notes collection.
                    public void shareToNotes(final List<PictureWallEntity> items) {
                        actionReport(10, selected.size());
                        pictureWallAdapter.clearChecked(true);
                        List<ChatInformation> chatInfos = PictureWallEntity.makeList(items);
                        NotesLogic.getInstance().collectChatMessages(PictureWallActivity.this, chatInfos);
                    }
                }, actionType);
                break;
            case 3:
                // 删除
                boolean includeMultiImage = false;
                boolean includaRichMsg = false;
                for (PictureWallEntity p : selected) {
                    if (p.includeMultiImage()) {
                        includeMultiImage = true;
                        break;
                    } else if (p.isRichMsg()){
                        includaRichMsg = true;
                    }
                }

                int textRes;
                if (includeMultiImage) {
                    textRes = R.string.picture_wall_delete_multi_image;
                } else if (includaRichMsg) {
                    textRes = R.string.picture_wall_delete_rich_image;
                } else {
                    textRes = R.string.msg_delete_for_sure;
                }

                final boolean multiImage = includeMultiImage;
                actionDialog = DialogLogic.getInstance().showFourFieldDialog(
                        PictureWallActivity.this,
                        getString(R.string.title_dialog_title),
                        getString(textRes),
                        getString(R.string.cancel), getString(R.string.ok),
                        new DialogLogic.DefaultDialogCallback() {
                            @Override
                            public boolean rightLogic() {
                                // Works on a copy of the selection. For multi-image cases, every
                                // sibling recorded under the same msgKey is added once, so
                                // selecting 1 of 3 images of a message deletes all 3.
                                final List<PictureWallEntity> newList = new ArrayList<>(selected);
                                if (multiImage) {
                                    for (PictureWallEntity p : selected) {
                                        if (oneMsgMultiImageMap.containsKey(p.getMsgKey())) {
                                            List<PictureWallEntity> messageList = oneMsgMultiImageMap.get(p.getMsgKey());
                                            for (PictureWallEntity item : messageList) {
                                                if (!newList.contains(item)) {
                                                    newList.add(item);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The adapter is changed only after the server confirms the
                                // delete.
                                batchDelete(newList, new ValueCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean obj) {
                                        onBatchDeleted(obj);
                                    }

                                    public void onBatchDeleted(@NonNull Boolean result) {
                                        if (result) {
                                            actionReport(9, selected.size());
                                            // batchDelete's callback thread is not assumed, so the
                                            // adapter update is posted to the main thread.
                                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pictureWallAdapter.clearChecked(true);
                                                    pictureWallAdapter.removeItems(newList);
                                                }
                                            });
                                            MessageReadManager.getInstance().setAllReadAsync(chatId, chatType);
                                            // The batch delete message is built from the original
                                            // selection, while the adapter removal uses the
                                            // widened newList.
                                            List<ChatInformation> chatInfos = PictureWallEntity.makeList(selected);
                                            MessageOperationLogic.getInstance().sendBatchDeleteMsgRaw(chatInfos);
                                            CommonUtils.showToast(R.string.file_delete_success);
                                        } else {
                                            CommonUtils.showToast(R.string.conv_delete_fail);
                                        }
                                    }
                                });
                                return true;
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Each report carries the chat type, the action code, the item count and the running optCount.
     */
    void actionReport(int actionType, int count)  {
        BusinessReport.reportPicWall(chatType, actionType, count, optCount);
    }

    /**
     * Fetches one entity and reports the result through the callback. Null message data gives
     * false. BOS entities not shown as files start a video download, and BOS entities shown as
     * files start a file-share download; both queue the entity in videoDownList and finish in a
     * bus handler. Other entities are fetched as images and copied into the download directory.
     */
    @WorkerThread
    void download(@NonNull final PictureWallEntity entity, @NonNull final ValueCallback<Boolean> callback) {
        final MessageChat messageChat = entity.toMessageChat();
        if (messageChat == null) {
            callback.onResult(false);
            return;
        }

        if (entity.isFromBos()) {
            if (!entity.showByFile()) {
                // The callback rides on the entity so that onVideoEvent can find it when the video
                // file appears.
                entity.downloadCallback = callback;
                videoDownList.add(entity);
                ChatInformation chatInformation = entity.toChatInformation();
                ThreadPoolManager.getInstance().submitTask(new DownloadTransactionCluster(chatInformation, false));
            } else {
                final FShareFile fShareFile = entity.getBosFile();
                if (fShareFile != null) {
                    // onGetFileStatus matches this entity by fid once the file-share transfer
                    // reports status 3.
                    entity.downloadCallback = callback;
                    videoDownList.add(entity);
                    FShareLogic.getInstance().downloadFile(this, fShareFile, entity.toChatInformation());
                } else {
                    callback.onResult(false);
                }
            }
        } else {
            // A local path selects the chat-image route below and the prefix-8 path after success.
            final boolean localPath = !TextUtils.isEmpty(messageChat.getLocalPath());
            final ImageCallback imageCallback = new ImageCallback() {
                @Override
                public void onImageResponse(ImageResult imageResult) {
                    // On success the expected path is tried first, then the prefix-2 path as a
                    // fallback; the file is copied only if one of them exists. A failed result
                    // never calls the callback, so the latch in onClick waits out its 10 seconds.
                    if (imageResult.isSucceeded()) {
                        String newPath;
                        if (localPath) {
                            newPath = UrlPrefixer.prependPrefix8(messageChat.getLocalPath());
                        } else {
                            newPath = UrlPrefixer.prependPrefix1(messageChat.getDisplayFileName());
                        }
                        if (!(new File(newPath).exists())) {
                            newPath = UrlPrefixer.prependPrefix2(messageChat.getDisplayFileName());
                        }
                        LogUtil.d(TAG, "download success path=" + newPath);
                        if ((new File(newPath)).exists()) {
                            LogUtil.d(TAG, "download copy: " + FileUtils.copyFileToDirectory(newPath, Constant.IMAGE_DOWNLOAD_DIR, null));
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    }
                }
            };

            ImageRequest request = new ImageRequest(
                    messageChat.getDisplayFileName(),
                    true,
                    3,
                    entity.getFromUser(),
                    entity.getsBaseMsgId(),
                    entity.getsMsgId2(),
                    0,
                    entity.getCutCount(),
                    entity.getChatType());
            // With a local file, the request points at that file and uses display type 8 through
            // getChatImage; otherwise getImage fetches by display name.
            if (localPath) {
                request.fileFullName = messageChat.getLocalPath();
                request.displayImageType = 8;
                ImageTransferManager.getInstance().getChatImage(request, imageCallback);
            } else {
                ImageTransferManager.getInstance().getImage(request, imageCallback);
            }
        }
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    /**
     * Handles only events with eventCode 0 and a non-empty path that exists on disk. Under the
     * videoDownList lock, the first pending entity whose video name occurs in the path is removed,
     * its file is copied to the video folder under its name with extension, and its callback gets
     * true.
     */
    @Subscribe
    public void onVideoEvent(OnVideoEvent event) {
        if (event != null && !TextUtils.isEmpty(event.videoPath) && event.eventCode == 0) {
            if ((new File(event.videoPath)).exists()) {
                synchronized (videoDownList) {
                    for (Iterator<PictureWallEntity> iterator = videoDownList.iterator(); iterator.hasNext(); ) {
                        PictureWallEntity p = iterator.next();
                        VideoEntity videoEntity = p.getVideoEntity();
                        if (videoEntity != null && event.videoPath.contains(videoEntity.videoName)) {
                            iterator.remove();
                            // 视频下载完成后需要复制到video文件夹
                            FileUtils.copyFileToDirectory(event.videoPath, Constant.VIDEO_DOWNLOAD_DIR, videoEntity.getFileNameWithExtension());
                            if (p.downloadCallback != null) {
                                p.downloadCallback.onResult(true);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For status 3 with a non-empty fid, the first pending entity with the same fid gets true and
     * leaves videoDownList; events without a match change nothing.
     */
    @Subscribe
    public void onGetFileStatus(FileStatusUpdateEvent event) {
        if (event == null) {
            LogUtil.E(TAG, "onGetFileStatus|event=null");
            return;
        }

        if (event.status == 3
                && !TextUtils.isEmpty(event.fid)) {
            synchronized (videoDownList) {
                for (Iterator<PictureWallEntity> iterator = videoDownList.iterator(); iterator.hasNext(); ) {
                    PictureWallEntity p = iterator.next();
                    if (event.fid.equals(p.getFid())) {
                        if (p.downloadCallback != null) {
                            p.downloadCallback.onResult(true);
                        }
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Static, so it does not hold the implicit outer reference; it keeps the activity in an
     * explicit field.
     */
    private static class UiHandler extends Handler {
        private final PictureWallActivity activity;

        UiHandler(PictureWallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Carries chat id and type in the bundle and a list of message ids in obj. Only
                // messages for this chat are handled; each id is removed with second id 0, and the
                // toast shows how many were actually removed, for example 2 of 3 ids present gives
                // 2.
                case 65617: {
                    Bundle data = msg.getData();
                    long chatId = data.getLong("chat_id");
                    int chatType = data.getInt("chat_type");
                    LogUtil.d(TAG, "delete msg:" + chatId + "," + chatType);
                    if (chatId == activity.chatId && chatType == activity.chatType
                            && activity.pictureWallAdapter != null
                            && msg.obj instanceof List) {
                        List<Long> mId2List = (List<Long>) msg.obj;
                        int count = 0;
                        for (long mId2 : mId2List) {
                            if (activity.pictureWallAdapter.removeByMsgId(mId2, 0L)) {
                                count++;
                            }
                        }

                        if (count > 0) {
                            CommonUtils.showCustomToastShort(HiApplication
                                    .context.getString(R.string.picture_wall_msg_recall, count));
                        }
                    }
                    break;
                }

                // A single recall carries base and second message ids; the entry is removed by
                // both, and the toast shows 1 only when removal succeeded.
                case 589825: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        long chatId = data.getLong("chat_id");
                        int chatType = data.getInt("chat_type");
                        int msgType = data.getInt("origin_msg_type");
                        long msgId2 = data.getLong("msg_id_2");
                        long baseMsgId = data.getLong("base_msg_id");
                        LogUtil.d(TAG, "recall msg:" + chatId + "," + chatType + ", " + msgType + ", " + msgId2 + ", " + baseMsgId);
                        if (chatId == activity.chatId && chatType == activity.chatType
                                && activity.pictureWallAdapter != null
                                && activity.pictureWallAdapter.removeByMsgId(baseMsgId, msgId2)) {
                            CommonUtils.showCustomToastShort(HiApplication
                                    .context.getString(R.string.picture_wall_msg_recall, 1));
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

}
