/*
 * Screen showing the read-receipt detail of one message. For group or topic chats it shows two
 * tabs, read and unread, each a list of avatar rows, with an empty-state hint per tab; for a
 * one-to-one chat it shows a single receiver row with read status and time. onCreate builds and
 * attaches a ReceiptDetailPresenter; initParam takes the presenter's server and local detail
 * events, sets up the layout for the chat type and hands both events back to the presenter, while
 * the ReceiptDetailView methods below fill in counts, lists and the single row. isUnreadSelected
 * is shared between the tab clicks and the list callbacks to decide which empty hint is shown.
 * Pull to refresh asks the presenter to reload, and the spinner is forced off after five seconds.
 */
package com.baidu.hi.receipt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.emoji.ReplyTextFormatter;
import com.baidu.hi.ui.swaprefresh.CustomedSwipeRefreshLayout;
import com.baidu.hi.ui.swaprefresh.SwipeProgressView;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.MobileUtil;

import java.util.List;

/**
 * Description 回执详情页面
 */
public class ReceiptDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        ReceiptDetailPresenter.ReceiptDetailView {
    private static final String TAG = "ReceiptDetailActivity";
    /**
     * True while the content text is clamped to four lines; drives what the toggle button does
     * next.
     */
    private boolean isFold = false;
    private ReceiptDetailPresenter presenter;
    private CustomedSwipeRefreshLayout refreshLayout;
    private ChatInformation chatInformation;
    /**
     * Starts true, matching initParam, which shows the unread list and hides the read list for
     * group chats.
     */
    private boolean isUnreadSelected = true;

    private TextView msgSenderTxv;

    private TextView msgSendTimeTxv;

    TextView msgContentTxv;

    ImageButton msgHideImv;

    // group revceipt rl
    private RelativeLayout readOrNotLayoutMulti;

    // friend receipt ll
    private LinearLayout readOrNotLayoutSingle;

    private RelativeLayout readTab;

    private RelativeLayout unreadTab;

    private View readLine;

    private View unreadLine;

    private TextView unreadCountTxv;

    private TextView readCountTxv;

    private RelativeLayout noOneReaded;

    private RelativeLayout allReaded;

    private ListView readHeaders;

    private ListView unReadHeaders;

    private ImageView singleReveiverHeaderImv;

    private TextView singleReceiverNameTxv;

    private TextView singleReceiverStatusTxv;

    private TextView singleReceiverReadTime;

    // 在群/读者-未读者列表上只展示4列头像
    private final int numColumns = 4;

    // headerImageSpaceing 一排排个头像（或更多列）之间的间距
    private int headerImageSpaceing;
    private ReceiptDetailAdapter readAdapter;
    private ReceiptDetailAdapter unreadAdapter;

    /**
     * Clamps the content to four lines with a trailing ellipsis and shows the collapsed arrow;
     * also used by the post in initParam when the text first lays out longer than four lines.
     */
    void foldText() {
        isFold = true;
        msgContentTxv.setMaxLines(4);
        // Resolves to TextUtils.TruncateAt.END by enum name.
        msgContentTxv.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        msgHideImv.setBackgroundResource(R.drawable.login_account_arrow_normal);
    }

    /**
     * Removes the line limit and ellipsis so the whole message shows, and switches to the expanded
     * arrow.
     */
    private void expandText() {
        isFold = false;
        msgContentTxv.setMaxLines(Integer.MAX_VALUE);
        msgContentTxv.setEllipsize(null);
        msgHideImv.setBackgroundResource(R.drawable.login_account_arrow_pressed);
    }

    public void showUi(ReceiptDetail result) {
    }

    @Override
    public void setText(final String sender, String sendTime) {
        if (null != msgContentTxv) {
            CharSequence charSequence = ReplyTextFormatter.getInstance().format(sender);
            msgContentTxv.setText(charSequence);
        }
        if (null != msgContentTxv) {
            msgSendTimeTxv.setText(sendTime);
        }
    }

    /**
     * 初始化群-已读数据
     *
     * @param reads
     *         已读数据集合
     * @param readCount
     *         已读总数
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void initMultiReads(List<ReceiptDetailPersonData[]> reads, int readCount) {
        // Looked up lazily in case this callback arrives while the field is still null.
        if (readCountTxv == null) {
            readCountTxv = findViewById(R.id.read_count);
        }
        // A null or empty list shows 0 even if readCount is non-zero; otherwise readCount is
        // shown, not the list size.
        if (reads == null || reads.size() == 0) {
            readCountTxv.setText("0");
        } else {
            readCountTxv.setText(readCount + "");
        }
        // Builds a fresh adapter on each call, replacing the previous one on readHeaders.
        initReadAdapter();
        readAdapter.setPersonGroups(reads);
        // Sizes the list to the sum of its row heights so every row is laid out at once.
        setListViewHeight(readHeaders);
        // 空列表提示
        if (isUnreadSelected) {
            noOneReaded.setVisibility(View.GONE);
        } else {
            allReaded.setVisibility(View.GONE);
            if (reads == null || reads.size() == 0) {
                noOneReaded.setVisibility(View.VISIBLE);
            } else {
                noOneReaded.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化群-未读数据
     *
     * @param unReads
     *         未读数据集合
     * @param unreadCount
     *         未读总数
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void initMultiUnreads(List<ReceiptDetailPersonData[]> unReads, int unreadCount) {
        // Same lazy lookup as in initMultiReads.
        if (unreadCountTxv == null) {
            unreadCountTxv = findViewById(R.id.un_read_count);
        }
        if (unReads == null || unReads.size() == 0) {
            unreadCountTxv.setText("0");
        } else {
            unreadCountTxv.setText(unreadCount + "");
        }

        // Replaces the unread adapter and then resizes the list to its new rows.
        initUnreadAdapter();
        unreadAdapter.setPersonGroups(unReads);
        setListViewHeight(unReadHeaders);

        // 空列表提示
        if (isUnreadSelected) { // 切换到未读
            noOneReaded.setVisibility(View.GONE);
            if (unReads == null || unReads.size() == 0) {
                allReaded.setVisibility(View.VISIBLE);
            } else {
                allReaded.setVisibility(View.GONE);
            }
        } else {
            allReaded.setVisibility(View.GONE);
        }
    }

    @Override
    public void initSingle(Friend friend, boolean isReaded, String time) {
        if (friend != null) {
            // The imid stored as the tag is read back in onClick to open that user's profile.
            singleReveiverHeaderImv.setTag(friend.getImid());
            ImageLoader2.getInstance().loadImage(friend.getHeadUrl(), R.drawable.default_headicon_online,
                    singleReveiverHeaderImv, friend.getImid(), true, TAG);
            String name = friend.getShowName();
            // Names longer than 18 characters are cut to their first 17; an 18-character name
            // stays whole, a 20-character one becomes 17.
            if (name.length() > 18) {
                name = name.substring(0, 17);
            }
            // The read time shows only for a read message; otherwise its view is removed from the
            // layout.
            if (isReaded) {
                singleReceiverReadTime.setVisibility(View.VISIBLE);
                singleReceiverReadTime.setText(time);
            } else {
                singleReceiverReadTime.setVisibility(View.GONE);
            }
            singleReceiverNameTxv.setText(name);
            singleReceiverStatusTxv.setText(getResources().getString(isReaded ? R.string.receipt_msg_readed
                    : R.string.receipt_msg_unread));
        }
    }

    @Override
    public void showMultiView() {
        if (readOrNotLayoutMulti != null) {
            readOrNotLayoutMulti.setVisibility(View.VISIBLE);
        }
        if (readOrNotLayoutSingle != null) {
            readOrNotLayoutSingle.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a custom progress view drawn from the progress bitmap on a transparent background
     * instead of the default spinner.
     */
    private void initCustomedSwipeRefreshLayout() {
        refreshLayout = findViewById(R.id.swipe_container);
        SwipeProgressView progressView = new SwipeProgressView(this, refreshLayout);
        progressView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.progress));
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.TRANSPARENT);
        refreshLayout.setProgressView(progressView);
    }

    @Override
    public void stopLoading() {
        // Builds the refresh layout if needed, so a stop request arriving before initView does not
        // find it null.
        if (refreshLayout == null) {
            initCustomedSwipeRefreshLayout();
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void showError(int errRes) {
        CommonUtils.showToast(errRes);
    }

    @Override
    public void showSingleView() {
        if (readOrNotLayoutSingle != null) {
            readOrNotLayoutSingle.setVisibility(View.VISIBLE);
        }
        if (readOrNotLayoutMulti != null) {
            readOrNotLayoutMulti.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created, attached to the bus and initialised before super.onCreate
        // runs, so it already exists for the init methods that read from it.
        presenter = new ReceiptDetailPresenter();
        presenter.attach(this);
        presenter.init(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receipt_detail;
    }

    /**
     * Binds every view field by id; the read and unread lists are bound later, in initParam, and
     * only for group or topic chats.
     */
    @Override
    protected void initView(Context context) {
        msgSenderTxv = (TextView) this.findViewById(R.id.msg_sender);
        msgSendTimeTxv = (TextView) this.findViewById(R.id.msg_time);
        msgContentTxv = (TextView) this.findViewById(R.id.msg_content_detail);
        msgHideImv = (ImageButton) this.findViewById(R.id.msg_content_hide);
        readOrNotLayoutMulti = (RelativeLayout) this.findViewById(R.id.msg_read_or_not_multi);
        readOrNotLayoutSingle = (LinearLayout) this.findViewById(R.id.msg_read_or_not_Single);
        readTab = (RelativeLayout) this.findViewById(R.id.msg_read_or_not_header_read);
        unreadTab = (RelativeLayout) this.findViewById(R.id.msg_read_or_not_header_unread);
        readLine = this.findViewById(R.id.msg_read_or_not_header_unread_selected);
        // readLine and unreadLine are bound to the opposite tabs' underline ids, which onClick
        // relies on when it toggles them.
        unreadLine = this.findViewById(R.id.msg_read_or_not_header_read_selected);
        unreadCountTxv = (TextView) this.findViewById(R.id.un_read_count);
        readCountTxv = (TextView) this.findViewById(R.id.read_count);
        noOneReaded = (RelativeLayout) this.findViewById(R.id.no_data_in_listview_unread);
        allReaded = (RelativeLayout) this.findViewById(R.id.no_data_in_listview_readed);
        singleReveiverHeaderImv = (ImageView) this.findViewById(R.id.iv_avatar);
        singleReceiverNameTxv = (TextView) this.findViewById(R.id.tv_name);
        singleReceiverStatusTxv = (TextView) this.findViewById(R.id.tv_status);
        singleReceiverReadTime = (TextView) this.findViewById(R.id.tv_read_time);
        initCustomedSwipeRefreshLayout();
    }

    @Override
    protected void initParam(Context context) {
        // The sender label always shows the current user's display name.
        msgSenderTxv.setText(AccountUtil.getInstance().getNowUser().getDisplayName());
        ReceiptMsgDetailGettedEvent event = presenter.getDetailEvent();
        ReceiptMsgLocalDetailGettedEvent localEvent = presenter.getLocalDetailEvent();
        // The old chat information is kept for onRefresh, while the group check below uses the
        // event's current chat information.
        chatInformation = event.getOldChatInformation();
        // The two list views are assigned only in this branch, so the list and adapter code below
        // is meant for group or topic chats.
        if (event.getChatInformation().isGroupOrTopic()) {
            readHeaders = findViewById(R.id.read_headers);
            readHeaders.setVisibility(View.GONE);
            unReadHeaders = findViewById(R.id.unread_headers);
            unReadHeaders.setVisibility(View.VISIBLE);
            readOrNotLayoutSingle.setVisibility(View.GONE);
            readOrNotLayoutMulti.setVisibility(View.VISIBLE);
        } else {
            readOrNotLayoutSingle.setVisibility(View.VISIBLE);
            readOrNotLayoutMulti.setVisibility(View.GONE);
        }

        // Posted so the line count is read after layout; before layout TextView reports 0 lines.
        // More than four lines folds the text and shows the toggle button.
        msgContentTxv.post(new Runnable() {
            @Override
            public void run() {
                int lines = msgContentTxv.getLineCount();
                if (lines > 4) {
                    foldText();
                    msgHideImv.setVisibility(View.VISIBLE);
                } else {
                    msgHideImv.setVisibility(View.GONE);
                }
            }
        });

        // Guarantees the spinner is turned off five seconds after the screen opens, whatever the
        // presenter does.
        stopRefreshingDelay();

        if (event.getChatInformation().isGroupOrTopic()) {
            // Free width after four avatars, split into five gaps (both edges and between
            // columns); with a 1080 px screen and a 90 px avatar width, (1080 - 360) / 5 = 144 px.
            headerImageSpaceing = (MobileUtil.getScreenWidth() -
                    getResources().getDimensionPixelSize(R.dimen.px_90) * numColumns) / (numColumns + 1);
            initReadAdapter();
            initUnreadAdapter();
        }
        // The server detail is handed over before the local detail.
        presenter.handleServerDetail(event);
        presenter.handleLocalDetail(localEvent);
    }

    private void initReadAdapter() {
        readAdapter = new ReceiptDetailAdapter(this);
        readAdapter.setColumnCount(numColumns);
        readAdapter.setHeaderImageSpaceing(headerImageSpaceing);
        readHeaders.setAdapter(readAdapter);
    }

    private void initUnreadAdapter() {
        unreadAdapter = new ReceiptDetailAdapter(this);
        unreadAdapter.setColumnCount(numColumns);
        unreadAdapter.setHeaderImageSpaceing(headerImageSpaceing);
        unReadHeaders.setAdapter(unreadAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter from the bus; it stays registered until this point.
        presenter.detach(this);
    }

    @Override
    protected Handler initHandler() {
        // No handler is needed by this screen.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        msgHideImv.setOnClickListener(this);
        readTab.setOnClickListener(this);
        unreadTab.setOnClickListener(this);
        singleReveiverHeaderImv.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    public void showToast(String err) {

    }

    public boolean isNetworkConnected() {
        return false;
    }

    public boolean isOnline() {
        return false;
    }

    @Override
    protected void checkFling(int fling) {
        // Only fling code 4 closes the screen; other codes are ignored.
        if (fling == 4) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Pull to refresh is disabled while the click is handled and re-enabled at the end, so a
        // tap does not also start a refresh.
        refreshLayout.setEnabled(false);
        switch (v.getId()) {
            case R.id.iv_avatar:
                // Unboxes the imid tag set in initSingle and opens the profile screen with it.
                long userId = (long) v.getTag();
                Intent intent = new Intent();
                intent.setClass(this, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra("im_id", userId);
                startActivity(intent);
                break;
            case R.id.msg_content_hide:
                if (isFold) {
                    expandText();
                } else {
                    foldText();
                }
                refreshLayout.setEnabled(true);
                break;
            // Read tab: shows the read list, swaps the tab colours and shows unreadLine, which is
            // bound to the read tab's underline. The "no one read" hint depends on the read
            // adapter's current row count.
            case R.id.msg_read_or_not_header_read:
                isUnreadSelected = false;
                unReadHeaders.setVisibility(View.GONE);
                readHeaders.setVisibility(View.VISIBLE);
                unreadTab.setBackgroundColor(getResources().getColor(R.color.s_25));
                readTab.setBackgroundColor(getResources().getColor(R.color.s_28));

                readLine.setVisibility(View.GONE);
                unreadLine.setVisibility(View.VISIBLE);
                unreadLine.setBackgroundColor(getResources().getColor(R.color.line_4));
                allReaded.setVisibility(View.GONE);
                if (readAdapter.getCount() == 0) {
                    noOneReaded.setVisibility(View.VISIBLE);
                } else {
                    noOneReaded.setVisibility(View.GONE);
                }
                break;
            // Unread tab: the mirror of the read tab, using readLine (the unread tab's underline);
            // when the unread adapter is empty the "all read" hint is shown.
            case R.id.msg_read_or_not_header_unread:
                isUnreadSelected = true;
                readHeaders.setVisibility(View.GONE);
                unReadHeaders.setVisibility(View.VISIBLE);
                unreadTab.setBackgroundColor(getResources().getColor(R.color.s_28));
                readTab.setBackgroundColor(getResources().getColor(R.color.s_25));

                unreadLine.setVisibility(View.GONE);
                readLine.setVisibility(View.VISIBLE);
                readLine.setBackgroundColor(getResources().getColor(R.color.line_4));
                noOneReaded.setVisibility(View.GONE);
                if (unreadAdapter.getCount() == 0) {
                    allReaded.setVisibility(View.VISIBLE);
                } else {
                    noOneReaded.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onRefresh() {
        ReceiptLogger.I(TAG, "RECEIPT::onRefresh:: ");
        presenter.loadReceipt(chatInformation);
        stopRefreshingDelay();
    }

    private void stopRefreshingDelay() {
        // Calls stopLoading after 5000 ms whether or not loading has finished; an earlier
        // stopLoading from the presenter does not cancel it.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLoading();
            }
        }, 5000);
    }

    /**
     * Gives the list a fixed height equal to the sum of its rows' heights, for example three rows
     * of 120 px give 360 px; the adapter must be a ReceiptDetailAdapter or the cast fails.
     */
    private void setListViewHeight(ListView listView) {
        ReceiptDetailAdapter listAdapter = (ReceiptDetailAdapter) listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Each row is built fresh with no recycled view and measured with unspecified size
                // specs, so it reports its natural height.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
            ReceiptLogger.I(TAG, "RECEIPT::setListViewHeight:: totalHeight->" + totalHeight);
            listView.setLayoutParams(params);
        }
    }

}
