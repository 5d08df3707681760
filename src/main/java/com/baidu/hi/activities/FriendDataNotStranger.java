/*
 * Shows the detail page of a one-to-one conversation: a grid of member avatars in a ListView, plus
 * setting rows that all go through one click listener. initParam reads the conversation id, entry
 * source and type from the intent and works out the avatar spacing. onCreate then builds the
 * avatar rows and starts a background read of the conversation's pin flag. prepareAdapterData cuts
 * the member list into rows of numColumns and leaves the first cell free for an add button when
 * the type is TYPE_GENERAL. The pin flag reaches the adapter either from SetTopStatusTask or from
 * message 131091 through FriendDataHandler, and both paths end in refreshIsTopAdapter.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.MemberHeaderAdapter;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.file.view.FileListActivity;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.MobileUtil;
import com.baidu.hi.utils.ProgressDialogUtil;
import com.baidu.hi.widget.ContactsSelectedHeaderContainer;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 非陌生人数据页
 */
public class FriendDataNotStranger extends BaseActivity {
    /**
     * Intent extra keys read by initParam. TYPE_TAG carries TYPE_GENERAL or TYPE_STRANGER, and a
     * missing type falls back to TYPE_STRANGER.
     */
    public static final String FROM_TAG = "FriendDataNotStranger_from";
    public static final String IM_ID = "im_id";
    public static final String TYPE_TAG = "type";
    public static final int TYPE_STRANGER = 1;
    public static final int TYPE_GENERAL = 0;

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply under it closes this page.
     */
    private static final int REQUEST_DELETE = 101;

    //聊天原始的id（即进入聊天页面传递的chatId）
    long imid = 0;
    //从哪个页面进入详情页
    String from = "";
    /**
     * Stays TYPE_STRANGER until initParam overwrites it. It decides whether prepareAdapterData
     * reserves the add cell and whether a click on cell (0,0) opens contact selection.
     */
    int type = TYPE_STRANGER;
    /**
     * Avatar rows built by prepareAdapterData; each array is one ListView row, and clicks look an
     * entry up as get(position)[index].
     */
    ArrayList<ContactsSelectSort[]> mContactsSelectSortArray;
    private MemberHeaderAdapter mTopicMemeberHeaderAdapter;
    //私聊标题栏
    private NaviBar naviBar;
    //成员头像列表
    private ListView list_member_headers;
    //每行显示的头像数
    private int numColumns;
    //头像间距
    private int mHeaderImageSpaceing;

    private Dialog mDialog;

    /**
     * Handler returned by initHandler; it is created together with the activity, so it exists
     * before any message can arrive.
     */
    private final FriendDataHandler friendDataHandler = new FriendDataHandler(this);

    /**
     * Receives the messages passed on by FriendDataHandler. Code 131091 carries a ChatTopInfo and
     * is applied only when it is for this conversation with chat type 1, so pin changes of other
     * chats are ignored. Code 10496 only redraws the avatar rows, and any other code is dropped.
     */
    void handleMessage(final Message msg) {
        switch (msg.what) {
            case 131091:
                ChatTopInfo topInfo = (ChatTopInfo) msg.obj;
                if (null != topInfo && topInfo.getChatId() == imid && topInfo.getChatType() == 1) {
                    refreshIsTopAdapter(topInfo.getTop());
                }
                break;
            case 10496:
                mTopicMemeberHeaderAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps after this call need imid, type and numColumns already set by initParam. The
        // pin query asks for chat type 1 with this conversation's id.
        super.onCreate(savedInstanceState);

        //初始化成员头像
        initMemberHeaderView();

        // 根据当前会话id获取是否置顶状态
        setConversationIsTopStatus(imid, 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.friend_data_not_stranger;
    }

    @Override
    protected void initView(Context context) {
        // naviBar has to be found before initParam runs, because initParam hides its forward
        // button.
        naviBar = findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        // A missing im_id gives 0, and a missing type gives TYPE_STRANGER.
        from = getIntent().getStringExtra(FROM_TAG);
        imid = getIntent().getLongExtra(IM_ID, 0);
        type = getIntent().getIntExtra(TYPE_TAG, TYPE_STRANGER);
        //头像宽度
        int headImageWidth = getResources().getDimensionPixelSize(R.dimen.px_90);
        int screenWidth = MobileUtil.getScreenWidth();
        //每行显示的头像数
        numColumns = 4;
        // The width left after numColumns avatars is split into numColumns + 1 equal gaps, one at
        // each edge and one between each pair. For example, a 1080 px screen with 180 px avatars
        // gives (1080 - 720) / 5 = 72 px. Integer division drops any remainder.
        mHeaderImageSpaceing = (screenWidth - headImageWidth * numColumns) / (numColumns + 1);
        naviBar.setForwardVisibility(View.GONE);
    }

    @Override
    protected Handler initHandler() {
        return friendDataHandler;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int state) {
        // Only fling state 4 closes the page; every other state is ignored.
        if (state == 4) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DELETE:
                // Only a RESULT_OK reply to REQUEST_DELETE closes the page. A cancelled reply, or
                // any other request code, leaves it open.
                if (resultCode == Activity.RESULT_OK) {
                    //屏蔽好友按钮
                    naviBar.setForwardVisibility(View.GONE);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Open popups and the delete confirmation dialog are dismissed before the activity is torn
        // down. mDialog is cleared so the dismissed dialog is not held.
        PopupManager.getInstance().dismissAll();
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    /**
     * 设置成员的头像
     */
    private void initMemberHeaderView() {
        // Each piece is created only once. A repeated call reuses the existing rows and adapter,
        // and only re-applies spacing, listener and id before attaching the adapter again.
        if (list_member_headers == null) {
            list_member_headers = findViewById(R.id.list_topic_member_header);
        }
        if (mContactsSelectSortArray == null) {
            // Rows come from the selected member list for imid. The type and numColumns that
            // prepareAdapterData reads must already be set.
            mContactsSelectSortArray = prepareAdapterData(ContactsSelectLogic.getInstance().getSelectedMemberSort(imid));
        }
        if (mTopicMemeberHeaderAdapter == null) {
            mTopicMemeberHeaderAdapter = new MemberHeaderAdapter(this, mContactsSelectSortArray);
            mTopicMemeberHeaderAdapter.setType(type);
        }
        mTopicMemeberHeaderAdapter.setHeaderImageSpacing(mHeaderImageSpaceing);
        mTopicMemeberHeaderAdapter.setClickListener(onClickListener);
        mTopicMemeberHeaderAdapter.setImid(imid);
        list_member_headers.setAdapter(mTopicMemeberHeaderAdapter);
    }

    /**
     * 设置会话置顶按钮的状态
     *
     * @param mIsTopStatus 置顶状态
     */
    void refreshIsTopAdapter(final int mIsTopStatus) {
        // Called from the handler and from SetTopStatusTask. It does nothing while the adapter is
        // null, so a pin result that arrives before the adapter exists is dropped.
        if (null != mTopicMemeberHeaderAdapter) {
            mTopicMemeberHeaderAdapter.setConversationState(mIsTopStatus);
            mTopicMemeberHeaderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据imid 获取会话当前是否置顶状态
     */
    private void setConversationIsTopStatus(final long id, final int chatType) {
        //查询数据库
        SetTopStatusTask task = new SetTopStatusTask(this, chatType, id);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            // The database read runs on the shared thread pool rather than the serial AsyncTask
            // executor, so it does not wait behind other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Splits the member list, in list order, into rows of at most numColumns entries; an empty
     * list yields no rows. index is the next free cell and i counts the members still to place, so
     * datas.get(memberNum - i) walks the list forward. When a row fills, it is added, i steps past
     * the member just placed, and the inner loop breaks so that the do-while allocates the next
     * row.
     */
    private ArrayList<ContactsSelectSort[]> prepareAdapterData(ArrayList<ContactsSelectSort> datas) {
        ArrayList<ContactsSelectSort[]> resultList = new ArrayList<>();
        ContactsSelectSort[] row;
        if (datas.size() >= 1) {
            int memberNum = datas.size();
            int index = 0;
            int i;
            //好友聊天数据页要显示添加按钮
            if (type == TYPE_GENERAL) {
                // With the add cell, the first member goes to cell 1 and cell 0 stays null. With
                // numColumns 4 and 5 members, the first row has 4 cells [null, m0, m1, m2] and is
                // added when index reaches 4. i is then 2, so the next row has 2 cells [m3, m4],
                // added after the loop.
                i = memberNum;
                do {
                    //如果不到行头像数，就不用循环了
                    if (memberNum < numColumns) {
                        // With fewer members than columns, one row holds them plus the add cell: 2
                        // members give [null, m0, m1]. 3 members fill all 4 cells, so that row is
                        // added inside the loop.
                        row = new ContactsSelectSort[i + 1];
                    } else {
                        if (i > numColumns) {
                            row = new ContactsSelectSort[numColumns];
                        } else {
                            row = new ContactsSelectSort[i];
                        }
                    }
                    for (; i > 0; i--) {
                        //第一行首位留给添加按钮
                        if (i == memberNum) {
                            row[++index] = datas.get(memberNum - i);
                            index++;
                        } else {
                            row[index] = datas.get(memberNum - i);
                            index++;
                        }
                        if (index != 0 && index % numColumns == 0) {
                            resultList.add(row);
                            i--;
                            index = 0;
                            break;
                        }
                    }
                } while (i != 0);
                //最后一行未满时补加
                if ((memberNum + 1) % numColumns != 0) {
                    resultList.add(row);
                }

            } else {
                i = memberNum;
                do {
                    //如果不到行头像数，就不用循环了
                    if (memberNum < numColumns) {
                        row = new ContactsSelectSort[i];
                    } else {
                        if (i > numColumns) {
                            row = new ContactsSelectSort[numColumns];
                        } else {
                            row = new ContactsSelectSort[i];
                        }
                    }
                    for (; i > 0; i--) {
                        row[index] = datas.get(memberNum - i);
                        index++;
                        if (index != 0 && index % numColumns == 0) {
                            resultList.add(row);
                            i--;
                            index = 0;
                            break;
                        }
                    }
                } while (i != 0);
                //最后一行未满时补加
                if (memberNum % numColumns != 0) {
                    resultList.add(row);
                }
            }
        }
        return resultList;
    }

    void handleShareSuccessMessage(Message msg) {
        // Only result code 200 shows the sent toast; other codes do nothing.
        if (msg.what == 200) {
            Toast.makeText(this, getString(R.string.sendok), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 成员头像及各设置项的点击处理
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Avatar cells are recognized by their type before the id switch. getPosition picks
            // the row and getIndex the column.
            if (v instanceof ContactsSelectedHeaderContainer) {
                ContactsSelectedHeaderContainer con = (ContactsSelectedHeaderContainer) v;
                int clickXIndex = con.getPosition();
                int clickYIndex = con.getIndex();
                //点击了添加按钮
                if (clickXIndex == 0 && clickYIndex == 0 && type == TYPE_GENERAL) {
                    long[] mPrivateChatFriendIds = new long[1];
                    mPrivateChatFriendIds[0] = imid;
                    new ActivityNavigator.ContactsSelectBuilder(FriendDataNotStranger.this)
                            .setStartFrom("start_from_value_chat")
                            .setDefaultSelectFriends(mPrivateChatFriendIds)
                            .setSelectMemberNum(2)
                            .setSelectMemberMaxNum(100)
                            .start();
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(FriendDataNotStranger.this, FriendData.class);
                //好友详情
                intent.putExtra("info_type", 1);
                intent.putExtra("FriendData_from", from);
                // Any other cell opens the friend detail page for the member stored at that row
                // and column.
                intent.putExtra("im_id", mContactsSelectSortArray.get(clickXIndex)[clickYIndex].getFriendId());
                startActivity(intent);
                return;
            }
            Intent intent;
            switch (v.getId()) {
                //聊天内容
                case R.id.search_chat_info_layout:
                    // Chat search receives the conversation id and chat type 1 as string values in
                    // its extras map.
                    Map<String, String> map = new HashMap<>();
                    map.put("chat_intent_chatId", String.valueOf(imid));
                    map.put("chat_intent_type", String.valueOf(1));
                    ActivityNavigator.startActivityWithMap(FriendDataNotStranger.this, ChatSearchActivity.class, map);
                    break;
                //删除会话
                case R.id.friend_data_conv_delete:
                    deleteConvForSure();
                    break;
                //文件
                case R.id.friend_data_file:
                    intent = new Intent(FriendDataNotStranger.this, FileListActivity.class);
                    intent.putExtra("target_type", 1);
                    intent.putExtra("gid", imid);
                    startActivity(intent);
                    break;
                //特关
                case R.id.follow_setting_layout:
                    intent = new Intent(FriendDataNotStranger.this, FollowSettingActivity.class);
                    intent.putExtra("KEY_USER_ID", imid);
                    startActivity(intent);
                    break;
                //详情
                case R.id.friend_data:
                    intent = new Intent();
                    intent.setClass(FriendDataNotStranger.this, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("FriendData_from", from);
                    intent.putExtra("im_id", imid);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 消息接收的handler
     */
    private static class FriendDataHandler extends Handler {

        /**
         * The weak reference lets the activity be collected while messages are still queued;
         * messages that arrive after that are dropped.
         */
        final WeakReference<FriendDataNotStranger> activityRef;

        FriendDataHandler(final FriendDataNotStranger activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FriendDataNotStranger activity = activityRef.get();
            if (null != activity) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * 弹出确认删除会话的对话框
     */
    void deleteConvForSure() {
        final Resources resources = getResources();
        String title = resources.getString(R.string.title_dialog_title);
        String message = resources.getString(R.string.conv_delete_dialog_hint);
        String leftText = resources.getString(R.string.cancel);
        String rightText = resources.getString(R.string.ok);
        // The left button returns without further work. The right button shows a progress dialog
        // and then asks MessageOperationLogic to clear chat type 1 for imid.
        mDialog = DialogLogic.getInstance().showFourFieldDialog(this, title, message, leftText, rightText, new DialogLogic.DialogCallback() {
            @Override
            public boolean leftLogic() {
                return true;
            }

            @Override
            public boolean rightLogic() {
                ProgressDialogUtil.showProgressDialog(FriendDataNotStranger.this, resources.getString(R.string.deleteing));
                MessageOperationLogic.getInstance().clearConversation(1, imid);
                return true;
            }
        });
        // Outside taps are turned off before showing, so the dialog cannot be closed by tapping
        // around it. If no dialog comes back, nothing is shown and mDialog stays null for
        // onDestroy.
        if (null != mDialog) {
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

    /**
     * 后台操作查询数据库的置顶状态
     */
    static class SetTopStatusTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Holds the activity weakly because the query may finish after the page is destroyed; in
         * that case applyTopStatus does nothing.
         */
        private final WeakReference<FriendDataNotStranger> activityRef;

        private final int mChatType;

        private final long mChatId;

        SetTopStatusTask(final FriendDataNotStranger activity, final int chatType, final long chatId) {
            this.activityRef = new WeakReference<>(activity);
            this.mChatType = chatType;
            this.mChatId = chatId;
        }

        @Override
        protected Integer doInBackground(Void... p) {
            return loadTopStatus(p);
        }

        @Override
        protected void onPostExecute(Integer result) {
            applyTopStatus(result);
        }

        protected Integer loadTopStatus(Void... p) {
            // Runs off the main thread and reads the pin flag for the chat id and chat type given
            // at construction.
            return ConversationDBUtil.getInstance().getTopFlag(mChatId, mChatType);
        }

        /**
         * Runs on the main thread after the query, and passes the flag to refreshIsTopAdapter only
         * if the activity still exists.
         */
        protected void applyTopStatus(Integer result) {
            FriendDataNotStranger activity = activityRef.get();
            if (null != activity) {
                activity.refreshIsTopAdapter(result);
            }
        }
    }
}
