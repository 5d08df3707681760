/*
 * Implements a search screen over one chat's roaming message history. Typed text is debounced and
 * sent to RoamSearchManager, and its callback shows the results page by page in a list that can
 * load more. The chat id, chat type, optional member uid and member name arrive as string extras;
 * initParam reads them before any search starts. UI work from the callback and from incoming
 * update messages goes through a WeakHandler. The screen moves between an idle shortcut panel, a
 * no-result message, a result list with a count, an error GIF and a lazily inflated loading
 * overlay that swallows touches. Closing plays a slide-out animation and delays the real finish by
 * 300 ms.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.MoreRoamMsgSearchAdapter;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.msgsearch.MsgSearchLinksActivity;
import com.baidu.hi.msgsearch.MsgSearchMembersActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.GifView;
import com.baidu.hi.widget.PullRefreshListViewFooter;
import com.baidu.hi.widget.RoamMsgRearchListView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ChatSearchActivity extends BaseActivity {
    private static final String TAG = "ChatSearchActivity";

    private static final int ANIMATION_IN_DURATION = 300;
    private static final int ANIMATION_OUT_DURATION = 300;
    /**
     * Request code used when a result opens its chat; onActivityResult closes this screen too when
     * that chat returns RESULT_OK.
     */
    private static final int CHAT_SEARCH_REQUEST_CODE = 513;

    /**
     * Container slid in by showMenuAm on start and slid out by hideMenuAm in finish.
     */
    View menuContainer;
    RelativeLayout emptyMsgLayout;
    LinearLayout noMsgLayout;
    TextView noMsgRecord;
    LinearLayout msgNumberLayout;
    TextView relatedMsg;
    RoamMsgRearchListView listView;

    private TextView searchName;
    EditText search;
    private Button searchCancelBt;
    private ImageView searchDeleteBt;
    private TextView emptyMsgMembers;
    private TextView emptyMsgPics;
    private TextView emptyMsgFiles;
    private TextView emptyMsgLinks;

    Animation hideMenuAm;
    Animation showMenuAm;

    /**
     * Set from the intent extras in initParam. When fromUid is greater than zero the search is for
     * one member: the shortcut panel stays hidden, report arguments change, and the jump hint is
     * prefixed with fromName. chatId is parsed with Long.parseLong wherever a numeric id is
     * needed.
     */
    String fromName;
    long fromUid;
    String chatId;
    int type;

    GifView gifview;
    MoreRoamMsgSearchAdapter adapter;

    /**
     * A single handler is shared by the search callback, the debounce runnable and initHandler.
     * onDestroy clears it, so queued searches and delayed result rendering never run after
     * destruction.
     */
    final Handler handler = new WeakHandler(this);

    // 开始启动搜索
    private final Runnable startSearchingRoamMsg = new Runnable() {

        @Override
        public void run() {
            LogUtil.i(TAG, "searchRoamMsg :: query content->" + search.getText().toString());
            // Reads the text when it runs, not when it was scheduled, so the last edit within the
            // 300 ms debounce window is the one searched. The chat type is first mapped by
            // switchType.
            RoamSearchManager.getInstance().searchMsg(chatId, search.getText().toString(), callback, switchType(type), fromUid);
        }
    };

    /**
     * Loading overlay inflated from mCloudMsgSearchStub on first use. Dismissing sets it to null,
     * so the next show finds it again by id.
     */
    private View mCloudMsgSearchLoadingView;
    private ViewStub mCloudMsgSearchStub;

    private final PullRefreshListViewFooter.PullRefreshListViewListener pullRefreshListViewListener = new PullRefreshListViewFooter.PullRefreshListViewListener() {

        @Override
        public void onRefresh() {
        }

        @Override
        public void onStateChanged(int state) {
        }

        // Load-more asks for the next page with the current text. Unlike the text-change and
        // search-key paths, it does not call resetMsgPaging first.
        @Override
        public void loadMore() {
            LogUtil.i(TAG, "onMore::");
            searchRoamMsg();
        }
    };

    /**
     * Each outcome of a search request (results, no match, past the last page, network or server
     * error) returns the list footer to idle and then updates the visible state.
     */
    final RoamSearchManager.SearchCallback callback = new RoamSearchManager.SearchCallback() {

        @Override
        public void onResult(final String keywords, final SparseArray<HashMap<String, String>> matchResult) {
            LogUtil.i(TAG, "returnRearchResults::keywords->" + keywords);
            LogUtil.i(TAG, "returnRearchResults::matchResult->" + matchResult);

            // The error GIF is hidden at once. The rest of the result is applied after a 400 ms
            // delay.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    gifview.setVisibility(View.GONE);
                }
            });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissMsgSearchLoading();

                    // The text is read again after the delay. A stale result is dropped when its
                    // keywords no longer equal the box. For example, results for "ab" that arrive
                    // after the user typed "abc" are ignored, and a box cleared in the meantime
                    // shows the idle panel instead.
                    final String content = search.getText().toString();

                    if (TextUtils.isEmpty(content)) {
                        showEmptyListViewResult();
                    } else if (!TextUtils.isEmpty(keywords) && keywords.equals(content)) {
                        showFillListViewResult();
                        // isInit marks the first page, which needs no scroll restore. fromTop
                        // keeps the first visible row before later pages are appended.
                        boolean isInit = false;
                        int fromTop = 0;

                        // The total comes from the manager after this page arrived and fills the
                        // "related messages" count text.
                        final int totalCount = RoamSearchManager.getInstance().getMsgTotal();
                        relatedMsg.setText(String.format(
                                getString(R.string.roam_msg_search_related_msg), String.valueOf(totalCount)));
                        // The first page creates the adapter and attaches it.
                        // startSearchChatMessage only clears an existing adapter, so after a new
                        // search the first page still goes through the append branch.
                        if (adapter == null) {
                            adapter = new MoreRoamMsgSearchAdapter(ChatSearchActivity.this, matchResult, listView);
                            listView.setAdapter(adapter);
                            isInit = true;
                        } else {
                            fromTop = listView.getFirstVisiblePosition();
                            adapter.appendRecords(matchResult);
                        }
                        resetListViewFooter();

                        // Load-more stays on while fewer records are shown than the total. For
                        // example, 20 of 45 keeps it on; 45 of 45 turns it off.
                        if (adapter.getRecordCount() < totalCount) {
                            listViewRefreshAble(true);
                        } else {
                            listViewRefreshAble(false);
                        }

                        if (!isInit) {
                            // After an append, the old first visible row is put back at px_89
                            // pixels above the top. The call is posted so it runs after the list
                            // has laid out the new rows.
                            final int offset = getApplication().getResources().getDimensionPixelSize(R.dimen.px_89);
                            final int position = fromTop;
                            listView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(position, -offset);
                                }
                            }, 0);
                        }
                    }
                }
            }, 400);
        }


        @Override
        public void onEmpty(final String keywords) {
            LogUtil.i(TAG, "noResult::");

            final String content = search.getText().toString();

            if (TextUtils.isEmpty(content)) {
                showEmptyListViewResult();
                return;
            } else if (!keywords.equals(content)) {
                return;
            }

            // The no-result message appears only while nothing is listed. An empty later page
            // leaves the rows already shown in place.
            if (adapter==null||adapter.getRecordCount()==0) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        gifview.setVisibility(View.GONE);

                        // The localized template gets the typed text and is rendered as HTML into
                        // the no-result view.
                        String replaceText = String.format(getString(R.string.chat_search_no_related_msg), content);
                        noMsgRecord.setText(Html.fromHtml(replaceText));

                        showNoMsgListViewResult();
                        dismissMsgSearchLoading();
                        resetListViewFooter();
                        listViewRefreshAble(false);
                    }
                });
            }
        }

        @Override
        public void onOutOfRange(String keywords) {
            LogUtil.i(TAG, "noMore::");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    gifview.setVisibility(View.GONE);
                    dismissMsgSearchLoading();
                    resetListViewFooter();
                    listViewRefreshAble(false);
                }
            });
        }

        @Override
        public void onNetworkError() {
            LogUtil.i(TAG, "networkError::");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    dismissMsgSearchLoading();
                    resetListViewFooter();
                    if (adapter==null||adapter.getCount()==0) {
                        showNetworkErrorStatus();
                    } else {
                        CommonUtils.showReusableToast(R.string.network_not_available);
                    }
                }
            });
        }

        @Override
        public void onServerError() {
            LogUtil.i(TAG, "searchError::");

            handler.post(new Runnable() {

                @Override
                public void run() {
                    dismissMsgSearchLoading();
                    resetListViewFooter();
                    if (adapter==null||adapter.getCount()==0) {
                        emptyMsgLayout.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.GONE);
                        msgNumberLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        gifview.setType(6);
                        gifview.setVisibility(View.VISIBLE);
                    } else {
                        CommonUtils.showReusableToast(R.string.roam_msg_search_server_error);
                    }
                }
            });
        }
    };

    /**
     * Acts as the load-more switch. Both flags are always set to the same value.
     */
    void listViewRefreshAble(boolean isAble) {
        listView.setPullDownRefreshEnable(isAble);
        listView.setPullDownRefreshEnableImmediate(isAble);
    }

    /**
     * Ends any pending refresh or load-more on the footer; every callback outcome calls it before
     * changing state.
     */
    void resetListViewFooter() {
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Receives messages from WeakHandler. 17 shows the no-network toast. 131080, 131079 and 131078
     * pass an updated Friend, Topic or Group from msg.obj to the adapter so matching rows refresh;
     * they are ignored before the first result. 131072 behaves like a network error: the GIF with
     * type 1 when nothing is listed, a toast otherwise.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 17:
                CommonUtils.showReusableToast(R.string.alert_no_network);
                break;
            case 131080: {
                Friend mFriends = (Friend) msg.obj;
                if (adapter != null) {
                    adapter.updateUserRecord(mFriends);
                }
                LogUtil.i(TAG, "handleMessage::friends->" + mFriends);
                break;
            }
            case 131079: {
                Topic topic = (Topic) msg.obj;
                if (adapter != null) {
                    adapter.updateTopicRecord(topic);
                }
                LogUtil.i(TAG, "handleMessage::topic->" + topic);
                break;
            }
            case 131078: {
                Group group = (Group) msg.obj;
                if (adapter != null) {
                    adapter.updateGroupRecord(group);
                }
                LogUtil.i(TAG, "handleMessage::group->" + group);
                break;
            }
            case 131072:
                dismissMsgSearchLoading();
                if (adapter==null||adapter.getCount()==0) {
                    msgNumberLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    gifview.setType(1);
                    gifview.setVisibility(View.VISIBLE);
                } else {
                    CommonUtils.showReusableToast(R.string.roam_net_error);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // On API 23 and above, the status bar colour and navigation bar handling are applied to
        // the root view before the base onPostCreate runs.
        int version = Build.VERSION.SDK_INT;
        if (version>=23) {
            setCustomizeColor(0, true);
            setCustomizeNaviBar(R.id.chat_search_root);
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(true);
    }

    @Override
    protected void onDestroy() {
        // Pending debounce and result runnables are removed first. The shared RoamSearchManager
        // paging is reset so a later search screen does not continue this one's pages.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        RoamSearchManager.getInstance().resetMsgPaging();
        dismissMsgSearchLoading();
    }


    /**
     * 漫游消息搜索：取消尚未执行的搜索，延迟后重新发起
     */
    void searchRoamMsg() {
        // Debounce: each call cancels the search not yet run and schedules a new one 300 ms later.
        // Typing "a", "b", "c" within that window sends a single search for "abc". An empty box
        // cancels and shows the idle panel instead.
        handler.removeCallbacks(startSearchingRoamMsg);
        if (TextUtils.isEmpty(search.getText().toString())) {
            showEmptyListViewResult();
        } else {
            emptyMsgLayout.setVisibility(View.GONE);
            handler.postDelayed(startSearchingRoamMsg, 300);
        }
    }


    /**
     * adapter:<br/>
     * 单聊 0<br/>
     * 多人聊天 1<br/>
     * 话题聊天 2<br/>
     * 其他类型原样返回
     */
    int switchType(final int type) {

        // Unlisted types pass through unchanged. For example, 6 becomes 2 and 3 stays 3.
        int result = type;

        switch (type) {
            case 1: {
                result = 0;
                break;
            }
            case 2: {
                result = 1;
                break;
            }
            case 6: {
                result = 2;
                break;
            }
            default:
                break;
        }

        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_search;
    }

    @Override
    protected void initView(Context mContext) {
        // Binds every view field. initParam and initListener use these fields.
        menuContainer = findViewById(R.id.chat_search_menu);

        searchName = (TextView) findViewById(R.id.search_name);
        search = (EditText) findViewById(R.id.search_edit);

        searchDeleteBt = (ImageView) findViewById(R.id.search_delete);
        searchCancelBt = (Button) findViewById(R.id.cancel_bt);
        searchCancelBt.setVisibility(View.VISIBLE);

        emptyMsgLayout = (RelativeLayout) findViewById(R.id.empty_msg_layout);

        emptyMsgMembers = (TextView) findViewById(R.id.empty_msg_members);
        emptyMsgPics = (TextView) findViewById(R.id.empty_msg_pics);
        emptyMsgFiles = (TextView) findViewById(R.id.empty_msg_files);
        emptyMsgLinks = (TextView) findViewById(R.id.empty_msg_links);

        noMsgLayout = (LinearLayout) findViewById(R.id.no_msg_layout);
        noMsgRecord = (TextView) findViewById(R.id.no_msg_record);
        msgNumberLayout = (LinearLayout) findViewById(R.id.related_msg_layout);
        relatedMsg = (TextView) findViewById(R.id.related_msg);
        listView = (RoamMsgRearchListView) findViewById(R.id.roam_msg_search_listview);

        gifview = (GifView) findViewById(R.id.gif_view_no_network);
    }

    @Override
    protected void initParam(Context mContext) {
        // The animations must exist before startSearchAnimation posts showMenuAm.
        initSearchAnim();
        startSearchAnimation();

        RoamSearchManager.getInstance().onActivityDestroyed(this);
        // Load-more stays off until the first page decides whether more records exist.
        if (listView != null)
            listView.setPullDownRefreshEnableImmediate(false);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fromName = bundle.getString("name");
                // Ids and type arrive as strings. A missing key defaults to "0"; non-numeric text
                // makes parseLong or parseInt throw NumberFormatException.
                fromUid = Long.parseLong(bundle.getString("chatUserImid", "0"));
                chatId = bundle.getString("chat_intent_chatId");
                type = Integer.parseInt(bundle.getString("chat_intent_type", "0"));
            }
        }

        //init no search result & loading status
        showEmptyListViewResult();

        // A member name is shown as a label before the box, and the hint is cleared so the two do
        // not overlap.
        if (StringUtil.hasNonBlankText(fromName)) {
            searchName.setVisibility(View.VISIBLE);
            searchName.setText(fromName);
            search.setHint("");
        } else {
            searchName.setVisibility(View.GONE);
        }
    }

    /**
     * 界面初始化
     */
    private void initSearchAnim() {
        // The menu slides down from -height to 0 on show and back up to -height on hide.
        // setFillAfter keeps it at the end position once the animation stops.
        final int height = getResources().getDimensionPixelSize(R.dimen.h_26);

        showMenuAm = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                -height,
                Animation.ABSOLUTE,
                0
                );

        hideMenuAm = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                -height
                );

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        hideMenuAm.setDuration(ANIMATION_OUT_DURATION);
        hideMenuAm.setInterpolator(interpolator);
        hideMenuAm.setFillAfter(true);

        showMenuAm.setDuration(ANIMATION_IN_DURATION);
        showMenuAm.setInterpolator(interpolator);
        showMenuAm.setFillAfter(true);

        Animation alphaInAnimation = new AlphaAnimation(1, 0);
        alphaInAnimation.setDuration(ANIMATION_OUT_DURATION);
        alphaInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });

        Animation alphaOutAnimation = new AlphaAnimation(0, 1);
        alphaOutAnimation.setDuration(ANIMATION_IN_DURATION);
        alphaOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
    }

    private void startSearchAnimation() {
        // Posted so the slide starts after the container is laid out. The open event is reported
        // with member-search arguments (1, 1) or chat arguments (0, 0).
        menuContainer.post(new Runnable() {
            @Override
            public void run() {
                menuContainer.startAnimation(showMenuAm);
                if (fromUid > 0) {
                    searchReport(1, 1, 0);
                } else {
                    searchReport(0, 0, 0);
                }
            }
        });

        // The soft keyboard is toggled 300 ms later, once the slide-in of the same length has
        // finished.
        menuContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                if (null != inputm) {
                    inputm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 300);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    public void finish() {

        // The keyboard is hidden only if the box is still attached to a window.
        if (null != search && null != search.getWindowToken()) {
            InputMethodManager inputm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (null != inputm) {
                inputm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            }
        }

        menuContainer.post(new Runnable() {
            @Override
            public void run() {
                menuContainer.startAnimation(hideMenuAm);
            }
        });

        // The real close waits 300 ms, matching ANIMATION_OUT_DURATION, so hideMenuAm is seen
        // before cleanFinish ends the activity.
        menuContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatSearchActivity.super.cleanFinish();
            }
        }, 300);
    }

    /**
     * The clear button is shown only while the box holds text.
     */
    private void enableDeleteBt() {
        if (search.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    void startSearchChatMessage() {
        startSearchChatMessage(true);
    }

    /**
     * Offline: the overlay is dismissed, a toast is shown only when needTips is true, and the
     * error GIF appears. Online: the count and no-result layouts are hidden, old records are
     * cleared and a debounced search starts.
     */
    void startSearchChatMessage(boolean needTips) {
        if (!NetworkUtil.isConnected()) {
            dismissMsgSearchLoading();
            if (needTips) {
                CommonUtils.showReusableToast(R.string.alert_no_network);
            }
            showNetworkErrorStatus();
        } else {

            msgNumberLayout.setVisibility(View.GONE);
            noMsgLayout.setVisibility(View.GONE);

            enableDeleteBt();
            if (adapter != null) {
                adapter.clearAll();
            }

            searchChatMessage();
        }
    }

    /**
     * 开始搜索
     */
    private void searchChatMessage() {
        // The overlay is shown before the debounced search. A search report with status 1 is sent
        // only for non-blank text.
        showMsgSearchLoading();
        searchRoamMsg();
        if (StringUtil.hasNonBlankText(search.getText().toString())) {
            if (fromUid > 0) {
                searchReport(1, 1, 1);
            } else {
                searchReport(0, 0, 1);
            }
        }
    }

    void searchReport(int operate, int str, int status) {
        // Bot chats are reported with type 0; other chats are reported with their own type.
        boolean isBotChat = ContactManager.getInstance().isBotChat(Long.parseLong(chatId));
        if (isBotChat) {
            BusinessReport.reportSessionMsgSearch(0, operate, str, status);
        } else {
            BusinessReport.reportSessionMsgSearch(type, operate, str, status);
        }
    }

    /**
     * The count text is blanked until onResult fills it with the total.
     */
    void showFillListViewResult() {
        relatedMsg.setText("");
        msgNumberLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        emptyMsgLayout.setVisibility(View.GONE);
        noMsgLayout.setVisibility(View.GONE);
    }

    void showNoMsgListViewResult() {
        noMsgLayout.setVisibility(View.VISIBLE);
        emptyMsgLayout.setVisibility(View.GONE);
        msgNumberLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Idle state. For member searches the shortcut panel stays hidden. For type 1, Members is
     * hidden and Links is re-anchored to the right of Files with a 40 dp margin to fill the gap;
     * types 2 and 6 show Members. The adapter is dropped and paging reset, so the next result
     * builds a fresh list.
     */
    void showEmptyListViewResult() {
        dismissMsgSearchLoading();
        if (fromUid > 0) {
            emptyMsgLayout.setVisibility(View.GONE);
        } else {
            emptyMsgLayout.setVisibility(View.VISIBLE);
            switch (type) {
                case 1: {
                    emptyMsgMembers.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = CommonUtils.dpToPx(40);
                    lp.addRule(RelativeLayout.RIGHT_OF, emptyMsgFiles.getId());
                    emptyMsgLinks.setLayoutParams(lp);

                    break;
                }
                case 2:
                case 6: {
                    emptyMsgMembers.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        }

        noMsgLayout.setVisibility(View.GONE);
        msgNumberLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        adapter = null;
        RoamSearchManager.getInstance().resetMsgPaging();
    }


    /**
     * Uses GIF type 1, the same as message 131072.
     */
    void showNetworkErrorStatus() {
        //net error
        emptyMsgLayout.setVisibility(View.GONE);
        noMsgLayout.setVisibility(View.GONE);
        msgNumberLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        gifview.setType(1);
        gifview.setVisibility(View.VISIBLE);
    }

    void collapseSoftKeyboard() {
        InputMethodManager inputm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != inputm) {
            inputm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initListener(final Context mContext) {
        // Back with no active input closes on the first press only (repeat count 0). Back with
        // active input just clears focus. Search or Enter resets paging, searches at once and
        // hides the keyboard. Returning false lets the EditText still handle the key.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                boolean isSoftInputActive = null != inputManager && inputManager.isActive(
                        v);
                if (!isSoftInputActive && KeyEvent.KEYCODE_BACK == keyCode
                        && event.getRepeatCount() == 0) {
                    finish();
                } else if (isSoftInputActive && KeyEvent.KEYCODE_BACK == keyCode) {
                    search.clearFocus();
                } else if (isSoftInputActive && (KeyEvent.KEYCODE_SEARCH == keyCode
                        || KeyEvent.KEYCODE_ENTER == keyCode)) {
                    RoamSearchManager.getInstance().resetMsgPaging();
                    startSearchChatMessage();
                    inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit resets paging, and afterTextChanged starts a new search. Together with
                // the debounce, typing reaches the server as one first-page request.
                RoamSearchManager.getInstance().resetMsgPaging();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                startSearchChatMessage();
            }
        });

        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also fires the TextWatcher, which reaches the empty-text branch of
                // searchRoamMsg.
                search.setText("");
                showEmptyListViewResult();
            }
        });

        searchCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // The keyboard is collapsed once the user starts dragging the list.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 滚屏
                        collapseSoftKeyboard();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside any row, such as below the last item, collapses the keyboard.
                // Returning false keeps scrolling and item clicks working.
                final int pos = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (pos == AdapterView.INVALID_POSITION) {
                    collapseSoftKeyboard();
                }
                return false;
            }
        });
        listView.setPullRefreshListViewListener(pullRefreshListViewListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                collapseSoftKeyboard();
                // Every Chat in the tracked activities is finished before the chosen message's
                // chat is opened.
                for (BaseBridgeActivity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.cleanFinish();
                    }
                }
                final MoreRoamMsgSearchAdapter.ViewHolder viewHolder
                        = (MoreRoamMsgSearchAdapter.ViewHolder) view.getTag();

                if (viewHolder != null) {
                    // The row's chat type is mapped by the manager, and its imid, msgId2 and
                    // baseMsgId locate the message.
                    final int type = RoamSearchManager.getInstance().switchType(viewHolder.chatType);
                    LogUtil.i(TAG, "onItemClick::viewHolder->" + viewHolder);

                    String content = search.getText().toString();
                    // For a member search the hint becomes a localized string built from fromName
                    // and the query.
                    if (fromUid > 0 && StringUtil.hasNonBlankText(fromName)) {
                        content = getString(R.string.group_msg_members_roam_msg_location, fromName, content);
                    }
                    MessageLogic.getInstance().startChatAtMessage(ChatSearchActivity.this,
                            CHAT_SEARCH_REQUEST_CODE,
                            viewHolder.imid,
                            type,
                            viewHolder.msgId2,
                            viewHolder.baseMsgId,
                            content);
                    overridePendingTransition(R.anim.chat_search_fade_in, R.anim.chat_search_up_out);
                }
            }
        });

        gifview.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a finger lift or cancel retries. The touch is always consumed. Offline, the
                // retry waits one second and runs without a toast, so the GIF and overlay reappear
                // quietly.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        collapseSoftKeyboard();
                        showMsgSearchLoading();
                        if (!NetworkUtil.isConnected()) {
                            gifview.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    startSearchChatMessage(false);
                                }
                            }, 1000L);
                        } else {
                            startSearchChatMessage();
                        }
                    }
                    break;
                }
                return true;
            }
        });

        emptyMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseSoftKeyboard();
            }
        });

        emptyMsgMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Shortcut reports use the operate codes 1 to 4 (Members, Pictures, Files, Links),
            	// each with 0, 0.
            	searchReport(1, 0, 0);
                ActivityNavigator.startActivityWithLongAndIntExtras(
                        mContext,
                        MsgSearchMembersActivity.class,
                        "group_id",
                        Long.parseLong(chatId),
                        "chat_intent_type",
                        type);
            }
        });

        emptyMsgPics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report and the database lookup run in a task given to ThreadPoolManager. The
                // first message of the list for type 1, 2 or 6 becomes CURRENT_PICTURE_ITEM; other
                // types or an empty list leave that extra out.
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                    	searchReport(2, 0, 0);
                        List<MessageChat> messageSeqs = null;
                        switch (type) {
                            case 1: {
                                messageSeqs = MessageDBUtil.getInstance().getLatestList(Long.parseLong(chatId), type);
                                break;
                            }
                            case 2: {
                                messageSeqs = GroupMessageDBUtil.getInstance().findNewestMessage(Long.parseLong(chatId), type);
                                break;
                            }
                            case 6: {
                                messageSeqs = TopicMessageDBUtil.getInstance().findSystemMessages(Long.parseLong(chatId));
                                break;
                            }
                        }
                        Intent intent = new Intent(ChatSearchActivity.this, PictureWallActivity.class);
                        intent.putExtra("chat_id", Long.parseLong(chatId));
                        if (messageSeqs != null && !messageSeqs.isEmpty()) {
                            intent.putExtra("CURRENT_PICTURE_ITEM", messageSeqs.get(0).getMsgKeyOne());
                        }
                        intent.putExtra("chat_type", type);
                        startActivity(intent);
                    }
                });
            }
        });

        emptyMsgFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chatId that cannot be parsed is caught and logged, so the tap then opens
                // nothing.
                try {
                	searchReport(3, 0, 0);
                    Intent intent = new Intent(ChatSearchActivity.this, FileListActivity.class);
                    intent.putExtra("target_type", type);
                    intent.putExtra("gid", Long.parseLong(chatId));
                    startActivity(intent);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "", e);
                }

            }
        });

        emptyMsgLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchReport(4, 0, 0);
                ActivityNavigator.startActivityWithLongAndIntExtras(
                        ChatSearchActivity.this,
                        MsgSearchLinksActivity.class,
                        "chat_intent_chatId",
                        Long.parseLong(chatId),
                        "chat_intent_type",
                        type);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the base class's dispatchTouchProcess, and its result is
        // returned unchanged.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int flingDirection) {
        // Only fling direction 4 closes the screen; other directions are ignored.
        switch (flingDirection) {
            case 4: {
                finish();
                break;
            }
        }
    }

    /**
     * Holds the activity through a WeakReference. Messages arriving after the activity has been
     * collected are dropped instead of keeping it alive.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<ChatSearchActivity> activityRef;

        WeakHandler(final ChatSearchActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final ChatSearchActivity activity = activityRef.get();
            if (null != activity) {
                activity.handleMessage(msg);
            }
        }
    }

    void showMsgSearchLoading() {
        // 使用ViewStub进行延迟加载
        if (mCloudMsgSearchStub == null) {
            // The first call inflates the stub. The field stays non-null afterwards, so later
            // calls skip inflation and find the overlay by msg_loading_layout.
            mCloudMsgSearchStub = (ViewStub) findViewById(R.id.roam_msg_search_stub);
            if (mCloudMsgSearchStub != null) {
                mCloudMsgSearchLoadingView = mCloudMsgSearchStub.inflate();
            }
        }
        // 找出已加载的视图
        if (mCloudMsgSearchLoadingView == null) {
            mCloudMsgSearchLoadingView = findViewById(R.id.msg_loading_layout);
        }
        // 显示
        if (mCloudMsgSearchLoadingView != null) {
            mCloudMsgSearchLoadingView.setVisibility(View.VISIBLE);
            LogUtil.i(TAG, "showMsgSearchLoading() ### ");
            // 屏蔽其他操作
            mCloudMsgSearchLoadingView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        default:
                            return true;
                    }
                }
            });

        }
    }

    void dismissMsgSearchLoading() {
        // Setting the field to null makes repeated dismissals do nothing, and makes the next show
        // look the overlay up again.
        if (mCloudMsgSearchLoadingView != null) {
            mCloudMsgSearchLoadingView.setVisibility(View.GONE);
            mCloudMsgSearchLoadingView = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the chat opened from a result returns RESULT_OK, this screen removes itself from
        // the tracked activities and closes through orignalFinish, not the animated finish
        // override. overridePendingTransition(0, 0) suppresses the transition.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHAT_SEARCH_REQUEST_CODE: {
                    removeActivity(this);
                    orignalFinish();
                    overridePendingTransition(0, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
