/*
 * A screen that shows the files shared in one chat, pages through them, and searches them by
 * keyword, using a pull-to-refresh list and a search overlay. Requests go to FilePresenter and
 * FileSearchLogic, and answers come back as bus events or search callbacks that filter on gid,
 * targetType and the current offset before they touch the adapter. curIndex tracks list paging,
 * and page tracks search paging. The presenter's transfer sign is re-queried after status, delete
 * and add events so the transfer button stays in step. Long-press menus on list rows and on search
 * hits share one handler, which offers delete, share and forward.
 */
package com.baidu.hi.file.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.cache.EmployeeCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.file.data.bean.FileListItem;
import com.baidu.hi.file.otto.FileAddTransferingEvent;
import com.baidu.hi.file.otto.FileDeleteEvent;
import com.baidu.hi.file.otto.FileListGetEvent;
import com.baidu.hi.file.otto.FileStatusUpdateEvent;
import com.baidu.hi.file.otto.FileTransferingEvent;
import com.baidu.hi.file.transfer.FilePresenter;
import com.baidu.hi.file.widget.PullToRefreshBase;
import com.baidu.hi.file.widget.PullToRefreshListView;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.search.entity.json.FileSearchItemsJsonEntity;
import com.baidu.hi.search.highlight.FileSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.IconRoundImageView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Gets its layout, views, handler and listeners through the BaseActivity hooks (getLayoutId,
 * initView, initParam, initHandler, initListener). It implements OnClickListener for the header
 * buttons and OnRefreshListener for pulls at either end of the list.
 */
public class FileListActivity extends BaseActivity
        implements View.OnClickListener, PullToRefreshBase.OnRefreshListener {
    private static final String TAG = "FileListActivity";
    /**
     * Used both as the list fetch size and as the search page size, which also caps how many hits
     * finishSearchFiles puts on one page.
     */
    private static final int FILE_LIST_PAGE_SIZE = 15;    //列表每页数目

    private PullToRefreshListView fileListView;

    /**
     * Starts as the empty list handed to the adapter; onGetFileList later points the adapter at
     * the event's list instead, so the adapter's copy is the one kept current.
     */
    private List<FileListItem> fileList;
    private FileListAdapter fileListAdapter;

    private RelativeLayout searchLayout;
    private TextView searchTv;
    private ImageButton backBtn;
    private ImageButton openFileChooserBtn;
    private GifImageView transferingBtn;
    private ProgressBar progressBar;
    private TextView titleTxt;

    /**
     * Start offset for the next list fetch. It is reset to 0 on a pull from the start and moved
     * forward in onGetFileList, and only responses whose start equals it are applied.
     */
    private int curIndex = 0;

    /**
     * Built once per activity and returned by initHandler; it is also used to post search
     * load-more work.
     */
    final Handler handler = new ActivityHandler(this);

    int targetType;
    long gid;

    /**
     * Filled once in onCreate, so the "today/yesterday" row labels are relative to the day this
     * screen was created.
     */
    String today;
    String yesterday;
    String dayBeforeYesterday;

    // 搜索结果相关参数

    int page = 1;
    /**
     * Last query from the overlay, kept so load-more can repeat it with the next page number.
     */
    String queryWord;
    SearchOverlay searchListView;
    /**
     * Set after the first hit is opened for the current query; the report call then sends 1
     * instead of 0 as its last argument for every later click.
     */
    boolean isClickSearchResult = false;

    /**
     * On Android 6.0 and up the navigation bar is customised before the superclass finishes
     * post-creation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Android 6.0 修改沉浸色
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            setCustomizeNaviBar(R.id.navi_layout);
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three day strings are compared with each row's upload date in bindInfo.
        today = DateUtils.getToday();
        yesterday = DateUtils.getYesterday();
        dayBeforeYesterday = DateUtils.getDayBeforeYesterday();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_list;
    }

    @Override
    protected void initView(Context context) {
        searchLayout = (RelativeLayout) findViewById(R.id.search_box);
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);
        searchTv.setText(R.string.file_search_hint);

        fileListView = (PullToRefreshListView) findViewById(R.id.file_list);
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        transferingBtn = (GifImageView) findViewById(R.id.transfering_btn);
        openFileChooserBtn = (ImageButton) findViewById(R.id.open_file_chooser_btn);
        progressBar = (ProgressBar) findViewById(R.id.loading_pbr);
        RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.empty_list_view);
        fileListView.getRefreshableView().setEmptyView(emptyView);
        titleTxt = (TextView) findViewById(R.id.title_txt);
    }

    /**
     * Sets up the adapter and the list mode, then starts the first fetch. initView must already
     * have run, because fileListView and titleTxt are used here.
     */
    @Override
    protected void initParam(Context context) {
        // Registers for bus events before the first fetch so that FileListGetEvent and transfer
        // events are received; onDestroy unregisters.
        HiApplication.getInstance().registerBus(this);

        fileList = new ArrayList<>();
        fileListAdapter = new FileListAdapter(this, fileList);
        fileListView.getRefreshableView().setAdapter(fileListAdapter);
        // BOTH lets the user pull from the top to reload and from the bottom to load the next
        // page; onRefresh tells the two apart.
        fileListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Missing extras leave -1, and that fails the targetType > 0 && gid > 0 check below, so no
        // fetch is made.
        targetType = getIntent().getIntExtra("target_type", -1);
        gid = getIntent().getLongExtra("gid", -1L);

        if (targetType == 2) {
            titleTxt.setText(R.string.group_file_title);
        } else if (targetType == 6) {
            titleTxt.setText(R.string.topic_file_title);
        }else if (targetType == 1) {
            titleTxt.setText(R.string.file);
        }

        // First page is requested at curIndex 0, and the transfer sign is loaded so the transfer
        // button can be shown or hidden.
        if (targetType > 0 && gid > 0) {
            FilePresenter.getInstance().fetchFileList(targetType, gid, curIndex, FILE_LIST_PAGE_SIZE, fileListAdapter.fileList);
            FilePresenter.getInstance().loadTransferingSign(gid);
        }
    }

    /**
     * Receives messages forwarded by ActivityHandler; only what == 4164 is handled, by redrawing
     * the list, and other codes are ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 4164:
                fileListAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        searchTv.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        transferingBtn.setOnClickListener(this);
        openFileChooserBtn.setOnClickListener(this);
        fileListView.setOnRefreshListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiApplication.getInstance().unregisterBus(this);
    }

    /**
     * The chooser and transfer screens get the same chat id and type, under different extra keys.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.open_file_chooser_btn:
                Intent intent = new Intent(this, FileSendChooser.class);
                intent.putExtra("com.baidu.hi.file.view.FileFolder.chatImid", gid);
                intent.putExtra("com.baidu.hi.file.view.FileFolder.chatType", targetType);
                this.startActivity(intent);
                break;
            case R.id.search_tv:
                startSearch();
                break;
            case R.id.transfering_btn:
                Intent intent1 = new Intent(this, TransferingFileListActivity.class);
                intent1.putExtra("target_type", targetType);
                intent1.putExtra("gid", gid);
                this.startActivity(intent1);
                break;
        }
    }

    // 开始搜索文件列表
    private void startSearch() {
        // Reports entry into search with arguments (targetType, 0, -1) on each tap, before the
        // overlay is shown.
        BusinessReport.reportChatFileSearch(targetType, 0, -1);

        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_frame);
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root);
        float originYOfSearchBlock = searchLayout.getTop();

        // The overlay is created on the first tap and then reused, so the query, page and click
        // flags last across opens until showAmEndProcessor resets them.
        if (searchListView == null) {
            searchListView = new SearchOverlay(this, mainFrame, rootLayout, originYOfSearchBlock,
                    new SearchOverlay.SearchEventListener() {
                        @Override
                        public void onQueryChanged(final String query) {
                            queryWord = query;
                            // A new query restarts at page 1, so doSearchFiles reports it once and
                            // finishSearchFiles numbers its hits from 1.
                            page = 1;
                            doSearchFiles(query);
                            isClickSearchResult = false;
                        }

                        @Override
                        public void onResultClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            GlobalSearchAdapter.FileHolder holder =
                                    (GlobalSearchAdapter.FileHolder)view.getTag();
                            FileListItem item = holder.fileListItem;
                            FilePresenter.getInstance().setSelectedItem(item);
                            FilePresenter.getInstance().openOrDownloadFile(FileListActivity.this, item,
                                    targetType, gid);

                            // Sends 0 as the last report argument on the first opened hit for a
                            // query and 1 on later ones; onQueryChanged and showAmEndProcessor
                            // clear the flag.
                            if (!isClickSearchResult) {
                                isClickSearchResult = true;
                                BusinessReport.reportChatFileSearch(targetType, 1, 0);
                            } else {
                                BusinessReport.reportChatFileSearch(targetType, 1, 1);
                            }
                        }

                        @Override
                        public void onResultLongClick(
                                AdapterView<?> parent, View view, int position, long id) {
                            GlobalSearchAdapter.FileHolder holder =
                                    (GlobalSearchAdapter.FileHolder)view.getTag();
                            FileListItem item = holder.fileListItem;
                            onLongClickListener(position, FileListActivity.this, item);
                        }

                        @Override
                        public void showAmEndProcessor() {
                            page = 1;
                            isClickSearchResult = false;
                            searchTv.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void hideAmEndProcessor() {
                            // the overlay's field takes the search line's place
                            searchTv.setVisibility(View.INVISIBLE);
                        }
                    }
                    , true
                    ,new SearchOverlay.SearchRefreshListener() {
                        @Override
                        public void onRefresh() {}

                        @Override
                        public void onLoadMore() {
                            // Runs on the handler's thread. When offline, the footer is reset and
                            // page is left alone, so the same page can be asked for again later.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!NetworkUtil.isConnected()) {
                                        CommonUtils.showReusableToast(R.string.network_not_available);
                                        searchListView.resetListViewFooter();
                                    } else {
                                        // Moves to the next page before searching, so that a
                                        // page-1 query (for example) next asks for page 2.
                                        page++;
                                        doSearchFiles(queryWord);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStateChanged(int newState) {}
                    });
        }

        // Runs on every tap, whether or not the overlay was just created, and passes the hint and
        // no-result strings.
        searchListView.startShowAnimation(getString(R.string.file_search_hint),
                getString(R.string.file_search_no_result));

        searchListView.setCancelVisible(true);
    }

    // 按关键词搜索文件
    void doSearchFiles(String query) {
        // Only the first page of a non-blank query is reported, so load-more calls do not report
        // again.
        if (page == 1 && StringUtil.hasNonBlankText(query)) {
            BusinessReport.reportChatFileSearch(targetType, 1, -1);
        }

        // An empty query or no connection sends null results to finishSearchFiles, and the overlay
        // then shows an empty result.
        if (StringUtil.isNull(query)
                || !NetworkUtil.checkConnectedWithToast()) {
            finishSearchFiles(query, 0, 0, null);
            return;
        }

        // The search service takes its own type code, mapped from the chat target type.
        int type = changeTargetType(targetType);
        FileSearchLogic.getInstance().searchFiles(query, page, FILE_LIST_PAGE_SIZE,
                type, gid,
                new PagedSearchCallback<FileSearchItemsJsonEntity>() {
                    @Override
                    public void onSearchResult(String query,
                                               List<FileSearchItemsJsonEntity> items,
                                               int page, int total) {
                        LogUtil.d(TAG, "result size: " + items.size());
                        for (FileSearchItemsJsonEntity item : items) {
                            LogUtil.d(TAG, "result: " + item.getBody());
                        }

                        finishSearchFiles(query, page, total, items);
                    }

                    @Override
                    public void onSearchFailed(String query, int errorCode,
                                              int errorMessage, int page, int total) {
                        finishSearchFiles(query, page, total, null);
                    }
                });
    }

    /**
     * Maps the chat target type to the search type: 1 gives 2, 2 gives 3, 6 gives 4, and any other
     * value keeps the default 2.
     */
    private int changeTargetType(int type) {
        int result = 2;
        switch (type) {
            case 1:
                break;
            case 2:
                result = 3;
                break;
            case 6:
                result = 4;
                break;
        }

        return result;
    }

    // 结束搜索，将结果填充到搜索面板中
    void finishSearchFiles(String query, int page, int total,
                           List<FileSearchItemsJsonEntity> results) {
        // The search callback may not arrive on the UI thread, so the overlay is changed inside
        // runOnUiThread. The page parameter shadows the field of the same name here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the failure path and an empty success show zero results and skip the count
                // line.
                if (results == null || results.isEmpty()) {
                    searchListView.showGlobalResults(query, 0, null);
                    return;
                }

                searchListView
                        .setRelatedMsg(getString(R.string.file_search_result_count, total));

                SparseArray<HashMap<String, String>> files = new SparseArray<HashMap<String, String>>();
                // Numbers the hits across pages: page 1 starts at 1, and page 2 starts at
                // (2-1)*15+1 = 16, giving keys 44518 up to 44532 for a full page.
                int fileIndex = (page - 1) * FILE_LIST_PAGE_SIZE + 1;

                for (FileSearchItemsJsonEntity item : results) {
                    HashMap<String, String> fileMapping = new HashMap<String, String>();
                    fileMapping.put("id", String.valueOf(item.getId()));
                    fileMapping.put("name", item.getBody());
                    fileMapping.put("from_uid", String.valueOf(item.getFrom()));
                    fileMapping.put("from_name", item.getFromName());
                    fileMapping.put("chat_id", String.valueOf(item.getChatId()));
                    fileMapping.put("chat_type", String.valueOf(targetType));
                    fileMapping.put("create_time", item.getCreateTime());
                    fileMapping.put("size", String.valueOf(item.getSize()));
                    fileMapping.put("tag", item.getTag());
                    fileMapping.put("fn"
                            , item.getAnExtends().getFn());
                    fileMapping.put("fid"
                            , item.getAnExtends().getFid());
                    fileMapping.put("fm"
                            , item.getAnExtends().getFm());
                    fileMapping.put("up"
                            , item.getAnExtends().getUp());
                    fileMapping.put("ft"
                            , String.valueOf(item.getAnExtends().getFt()));
                    fileMapping.put("dt"
                            , String.valueOf(item.getAnExtends().getDt()));
                    fileMapping.put("canDelete"
                            , item.getAnExtends().isCanDelete() ? "1" : "0");
                    fileMapping.put("alreadyDownload"
                            , item.getAnExtends().isAlreadyDownload() ? "1" : "0");

                    fileMapping.put("match_keywords", query);
                    fileMapping.put("match_TYPE", "type_file");

                    // Checked before the put, so at most FILE_LIST_PAGE_SIZE hits go into the map
                    // even if the service returns more.
                    if (files.size() >= FILE_LIST_PAGE_SIZE) {
                        break;
                    }

                    // The keys are offset by a fixed 44502 from the running index, so hits from
                    // different pages get different keys.
                    files.put(44502 + fileIndex, fileMapping);
                    ++fileIndex;
                }

                searchListView.showGlobalResults(query, total, files);
            }
        });
    }

    /**
     * Does nothing without a valid chat. A pull from the end keeps curIndex, so the fetch asks for
     * the next page.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (targetType > 0 && gid > 0) {
            // A pull from the start resets the offset, so the fetch reloads the first page.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                curIndex = 0;
            }

            FilePresenter.getInstance().fetchFileList(targetType, gid, curIndex, FILE_LIST_PAGE_SIZE,
                    fileListAdapter.fileList);
        }
    }

    /**
     * Applies a page only if it is for this chat and type and its start matches curIndex; late
     * answers for an older offset are dropped.
     */
    @Subscribe
    public void onGetFileList(FileListGetEvent event) {
        if (event.imid == gid && event.targetType == targetType
                && event.start == curIndex) {
            // A positive curSize means rows came back, zero means there is nothing more, and a
            // negative value is shown as a network error.
            if (event.curSize > 0) {
                if (fileList.size() == 0 && event.fileList.size() == 0) {
                    fileListView.setVisibility(View.GONE);
                } else {
                    fileListAdapter.fileList = event.fileList;
                    fileListAdapter.notifyDataSetChanged();
                    // For target type 1 the offset goes up by one per page; other types move it by
                    // the number of items in the event's list, for example 0 to 15 after a full
                    // page.
                    if (targetType == 1 ){
                        curIndex++;
                    }else {
                        curIndex += event.fileList.size();
                    }
                }
            } else if (event.curSize == 0) {
                if (fileListAdapter == null || fileListAdapter.getCount() == 0) {
                    searchLayout.setVisibility(View.GONE);
                }
                Toast.makeText(this, R.string.file_get_list_no_more, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.file_list_network_error, Toast.LENGTH_LONG).show();
            }

            // Runs for every matching event, whatever the outcome, so the spinner and the pull
            // indicator are always cleared.
            progressBar.setVisibility(View.GONE);
            fileListView.onRefreshComplete();
        }
    }

    /**
     * Re-queries the transfer sign on every status change. Status 3 with a non-empty fid marks
     * that file as downloaded in the list and in the search overlay.
     */
    @Subscribe
    public void onGetFileStatus(FileStatusUpdateEvent event) {
        if (event == null) {
            LogUtil.E(TAG, "onGetFileStatus|event=null");
            return;
        }

        FilePresenter.getInstance().loadTransferingSign(gid);

        // Only the first row with a matching fid is marked, and the list is redrawn once for that
        // row.
        if (event.status == 3 && !TextUtils.isEmpty(event.fid)) {
            for (FileListItem item : fileListAdapter.fileList) {
                if (item.getFid().equals(event.fid)) {
                    item.setAlreadyDownload(true);
                    fileListAdapter.notifyDataSetChanged();
                    break;
                }
            }

            // 标记搜索列表中的已下载项为已下载
            if (searchListView != null) {
                searchListView.markDownloaded(event.fid);
            }
        }
    }

    /**
     * Redraws all rows; bindInfo reads uploader names on every bind, so names that were not ready
     * earlier can now appear.
     */
    @Subscribe
    public void updateEmployee(GetEmployeeEvent event) {
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Code 0 takes the first row with the event's fid out of the list and out of the search
     * results; any other code shows a failure toast.
     */
    @Subscribe
    public void onGetFileDelete(FileDeleteEvent event) {
        if (event == null) {
            LogUtil.E(TAG, "onGetFileDelete|event=null");
            return;
        }

        if (event.code == 0) {
            FilePresenter.getInstance().loadTransferingSign(gid);

            // Removing while iterating is followed at once by break, so the loop never steps again
            // after the list changes.
            for (FileListItem item : fileListAdapter.fileList) {
                if (item.getFid().equals(event.fid)) {
                    fileListAdapter.fileList.remove(item);
                    fileListAdapter.notifyDataSetChanged();
                    Toast.makeText(this, R.string.file_delete_success, Toast.LENGTH_LONG).show();
                    break;
                }
            }

            // 从搜索结果中剔除该文件
            if (searchListView != null) {
                searchListView.removeFileResult(event.fid);
            }
        } else {
            Toast.makeText(this, R.string.file_delete_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores events for other chats, then shows the transfer button only when the event's list is
     * non-empty.
     */
    @Subscribe
    public void onGetTransferingFileList(FileTransferingEvent event) {
        if (event == null || event.gid != gid) {
            LogUtil.E(TAG, "onGetTransferingFileList|event=null");
            return;
        }

        // A null list and an empty list both hide the button.
        if (event.fileList == null || event.fileList.size() == 0) {
            transferingBtn.setVisibility(View.GONE);
        } else {
            transferingBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new transfer re-queries the sign, and the answer later arrives as a FileTransferingEvent.
     */
    @Subscribe
    public void onGetTransferingFileAdd(FileAddTransferingEvent event) {
        if (event == null) {
            LogUtil.E(TAG, "onGetTransferingFileList|event=null");
            return;
        }

        FilePresenter.getInstance().loadTransferingSign(gid);
    }

    /**
     * Used for long presses on both list rows and search hits. It builds the menu for the item and
     * acts on the chosen type while the network is connected.
     */
    void onLongClickListener(final int position, final Context context, final FileListItem item) {
        LongClickMenuBuilder builder = new LongClickMenuBuilder(context);

        // Delete is offered only when the item allows it, while forward is always added.
        if (item.isCanDelete()) {
            builder.addDeleteItem();
        }

        builder.addForwardSecondaryItem();

        // The cloud entry needs share permission for the configured URL and a non-null fid.
        if (SharePermissionLogic.getInstance().isAgentAllowed(SharePermissionLogic
                .getInstance().getSdurl()) && item.getFid() != null) {
            builder.addForwardToCloudItem();
        }

        // labels and types come from the same builder, so the tapped index i picks the matching
        // type.
        String[] items = builder.getLabels();
        final Integer[] types = builder.getTypes();

        DialogLogic.getInstance().showListDialogWithRequest(position, context, item.getFn(), items,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                        // The connection is checked when an entry is tapped, not when the menu
                        // opens, and an offline tap only shows a toast.
                        if (!NetworkUtil.isNetworkConnected(HiApplication.context)) {
                            Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            switch (types[i]) {
                                case 21:
                                    confirmDelete(item);
                                    break;
                                case 25:
                                    // 单聊分享给上传者，群和讨论组分享给当前群
                                    long sharedId = gid;

                                    // Shares to the uploader in a target-type-1 chat and to the
                                    // chat id otherwise, as the comment above says.
                                    if (targetType == 1) {
                                        sharedId = item.getUpuid();
                                    }

                                    ShareToOtherPlatformUtil.openHiAppShare(context,
                                            item.getFid(), sharedId + "", null);
                                    break;

                                case 29:
                                    List<ChatInformation> messages = new ArrayList<>();
                                    ChatInformation messageInformation = FilePresenter.getInstance().buildItemMessage(item);
                                    messageInformation.setMsgType(targetType);
                                    // For types 6 and 2 the chat id becomes the message owner; any
                                    // other type sets it as the opposite uid.
                                    if (targetType == 6 || targetType == 2) {
                                        messageInformation.setOppositeOwner(gid);
                                    } else {
                                        messageInformation.setOppositeUid(gid);
                                    }
                                    messages.add(messageInformation);
                                    MessageLogic.getInstance().forwardMessages(FileListActivity.this, messages, false,false,false);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Left button just closes the dialog. The right button starts an async delete, and
     * onGetFileDelete handles the FileDeleteEvent that reports the result.
     */
    void confirmDelete(final FileListItem item) {
        DialogLogic.getInstance().showTwoButtonDialog(null,
                HiApplication.context.getString(R.string.delete_content),
                HiApplication.context.getString(R.string.fshare_button_cancel),
                HiApplication.context.getString(R.string.delete_confirm), new DialogLogic.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        // Passes gid and targetType so the presenter knows which chat the file
                        // belongs to.
                        FilePresenter.getInstance().deleteFileAsync(gid, targetType, item);
                        return true;
                    }
                });
    }

    /**
     * Inner class, so rows read the activity's targetType, gid and day strings. Its fileList is
     * replaced in onGetFileList.
     */
    class FileListAdapter extends BaseAdapter {
        final Context context;
        private final LayoutInflater inflater;
        /**
         * Package-visible so the activity can swap it and pass it to fetchFileList.
         */
        List<FileListItem> fileList;

        FileListAdapter(Context context, List<FileListItem> fileList) {
            this.context = context;
            this.fileList = fileList;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        /**
         * A negative index or a null list gives null. An index past the end returns the last item,
         * and an empty list gives null.
         */
        @Override
        public Object getItem(int i) {
            if (i < 0 || fileList == null) {
                return null;
            }

            int size = fileList.size();
            if (size > i) {
                return fileList.get(i);
            } else if (size != 0) {
                return fileList.get(size - 1);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view tag, then binds data and
         * listeners for position i on every call.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = this.inflater.inflate(R.layout.file_list_item, parent, false);
                holder = new ViewHolder();
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
                holder.iconImg = (IconRoundImageView) convertView.findViewById(R.id.item_icon);
                holder.operationIcon = (ImageView) convertView.findViewById(R.id.item_operationable);
                holder.nameTxt = (TextView) convertView.findViewById(R.id.item_name);
                holder.uploadTxt = (TextView) convertView.findViewById(R.id.item_upload);
                holder.infoTxt = (TextView) convertView.findViewById(R.id.item_info);
                holder.timeTxt = (TextView) convertView.findViewById(R.id.item_time);

                // The fid tag is set only when the row is first inflated, so a recycled row keeps
                // the fid of the position it was created for.
                holder.itemLayout.setTag(fileList.get(i).getFid());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Listeners are rebound on each call so clicks act on the current position's item, not
            // the one from before recycling.
            holder.bindInfo(i);
            holder.bindClickListeners(i);
            return convertView;
        }

        class ViewHolder {
            RelativeLayout itemLayout;
            IconRoundImageView iconImg;
            ImageView operationIcon;
            TextView nameTxt;
            TextView uploadTxt;
            TextView infoTxt;
            TextView timeTxt;

            /**
             * Fills icon, name, uploader, size, time and the downloaded mark. Every field except
             * name and uploader is rewritten on each bind.
             */
            @SuppressLint("SetTextI18n")
            void bindInfo(int position) {
                FileListItem item = fileList.get(position);

                // The default icon comes from the extension, then setFileInfo is given the item's
                // file type and the same extension.
                String ext = FileUtil.getFileExtension(item.getFn());
                int defIcon = FileUtil.getFileIconResIdByPath(ext);

                // 加载图片
                iconImg.setImageResource(defIcon);
                iconImg.setFileInfo(item.getFileType(), ext, false);

                if (!TextUtils.isEmpty(item.getFn())) {
                    nameTxt.setText(item.getFn());
                }

                // The uploader is the current user, a group member (target type 2), or a contact
                // (types 1 and 6). Any other case clears the text.
                if (item.getUpuid() == AccountUtil.getInstance().getImid()) {
                    uploadTxt.setText(getString(R.string.from) + ":" + AccountUtil.getInstance().getNowUser().getDisplayName());
                } else if (targetType == 2 && gid > 0) {
                    Friend employee = ContactManager.getInstance().getGroupMember(item.getUpuid(), gid);
                    if (employee != null) {
                        if (null == EmployeeCache.getInstance().getEmployee(item.getUpuid())) {
                            // 当没有缓存时，查询employee信息入缓存
                            EmployeeLogic.getInstance().queryEmployee(item.getUpuid());
                        }
                        uploadTxt.setText(getString(R.string.from) + ":" + employee.getShowName());
                    }
                } else {
                    // Only types 1 and 6 look up a contact; for other types friend stays null and
                    // the text is cleared.
                    AbstractUserItem friend = null;
                    if (targetType == 1 || targetType == 6) {
                        friend = ContactManager.getInstance().getContact(item.getUpuid());
                    }
                    if (friend != null) {
                        if (null == EmployeeCache.getInstance().getEmployee(item.getUpuid())) {
                            // 当没有缓存时，查询employee信息入缓存
                            EmployeeLogic.getInstance().queryEmployee(item.getUpuid());
                        }
                        uploadTxt.setText(getString(R.string.from) + ":" + friend.getSubtitle());
                    } else {
                        uploadTxt.setText("");
                    }
                }

                // Formatter turns the raw byte count into a readable size string for the given
                // context.
                infoTxt.setText(Formatter.formatFileSize(context, item.getFs()));

                // Shows HH:mm for today, a word for yesterday or the day before, and otherwise the
                // date without its first two characters, so yyyy-MM-dd becomes yy-MM-dd.
                try {
                    String date = DateUtils.formatWithThreadLocalFormat(item.getUploadTime(), "yyyy-MM-dd");
                    if (date.equals(today)) {
                        timeTxt.setText(DateUtils.formatTimeMillis(item.getUploadTime(), "HH:mm"));
                    } else if (date.equals(yesterday)) {
                        timeTxt.setText(R.string.yestoday);
                    } else if (date.equals(dayBeforeYesterday)) {
                        timeTxt.setText(R.string.day_before_yestoday);
                    } else {
                        timeTxt.setText(date.substring(2));
                    }
                } catch (Exception e) {
                    // If formatting fails, the current time is shown in place of the upload time.
                    timeTxt.setText(DateUtils.formatTimeMillis(System.currentTimeMillis(), "HH:mm"));
                }

                if (item.isAlreadyDownload()) {
                    operationIcon.setVisibility(View.VISIBLE);
                } else {
                    operationIcon.setVisibility(View.GONE);
                }
            }

            /**
             * Both listeners capture the item and the position at bind time.
             */
            void bindClickListeners(final int position) {
                final FileListItem item = fileList.get(position);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        FilePresenter.getInstance().setSelectedItem(item);
                        FilePresenter.getInstance().openOrDownloadFile(FileListActivity.this, item,
                                targetType, gid);
                    }
                });

                // Returns true so the long press is consumed and no click follows it.
                itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onLongClickListener(position, FileListAdapter.this.context, item);

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a finished
     * activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<FileListActivity> activityRef;

        ActivityHandler(FileListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive after the activity has been collected are dropped.
            FileListActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
