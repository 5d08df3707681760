/*
 * Lists a chat's members so the user can pick one whose roamed messages to browse. initParam reads
 * the chat type and id from the intent, and for a group chat (type 2) asks for its members with a
 * progress dialog showing; events posted to the handler close the dialog and call release on the
 * adapter. Tapping a member in the list or a result in the search overlay opens
 * MembersRoamMsgActivity with the chat id, chat type and that member's imid. The overlay is built
 * on the first tap of the search line and searches group members for type 2 or friends for type 6.
 * While the overlay is showing, the back key closes it instead of the screen.
 */
package com.baidu.hi.msgsearch;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.BaseMember;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.search.SearchOverlay;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.LetterSearchBar;
import com.baidu.hi.widget.NaviBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息搜索 -- 群成员搜索界面
 */
public class MsgSearchMembersActivity extends BaseActivity
        implements ItemActionListener<BaseMember>, DataSetChangeListener {

    /**
     * Also sent as the chat_from value when opening the message screen.
     */
    private static final String TAG = "MsgSearchMembersActivity";

    private NaviBar naviBar;
    private TextView searchTv;
    // 成员列表
    RecyclerView memberListView;
    MemberSearchAdapter memberAdapter;
    private LetterSearchBar letterSearchBar;
    /**
     * Built with the activity but holds it only weakly, see MessageHandler.
     */
    private final MessageHandler mHandler = new MessageHandler(this);
    // 进度条对话框
    private ProgressDialog dialog;
    /**
     * Only 2 and 6 are handled specially: 2 loads and searches group members, 6 searches friends
     * in the list; other values load nothing and search nothing.
     */
    int chatType;
    /**
     * Read from the group_id extra and passed on as the chat id.
     */
    long id;
    // 搜索窗口
    SearchOverlay searchListView;
    private RelativeLayout mainContainer;
    Context mContext;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // 6.0以上，才需要对statusbar进行设置
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            setCustomizeNaviBar(R.id.navi_layout);
        }
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg_search_members;
    }

    @Override
    protected void initView(Context uiContext) {
        naviBar = (NaviBar) findViewById(R.id.navi_layout);
        // The editable field and cancel button are hidden; the static search line is shown instead
        // and opens the overlay when tapped.
        findViewById(R.id.search_edit).setVisibility(View.GONE);
        findViewById(R.id.cancel_bt).setVisibility(View.GONE);
        searchTv = (TextView) findViewById(R.id.search_tv);
        searchTv.setVisibility(View.VISIBLE);
        searchTv.setText(R.string.group_msg_search_choose_hint);

        findViewById(R.id.search_edit);
        memberListView = (RecyclerView) findViewById(R.id.groupMember_listView);
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(uiContext, LinearLayoutManager.VERTICAL, false);
        memberListView.setLayoutManager(layoutManager);
        letterSearchBar = (LetterSearchBar) findViewById(R.id.letter_search_bar);
        final TextView letterDialog = (TextView) findViewById(R.id.letter_search_dialog);
        letterSearchBar.setTextView(letterDialog);

    }

    @Override
    protected void initParam(Context uiContext) {
        mContext = this;
        // A missing chat type defaults to 0, which initMemberData treats as neither group nor
        // friend list.
        chatType = ActivityNavigator.getIntExtra(this, "chat_intent_type", 0);
        id = ActivityNavigator.getLongExtra(this, "group_id");
        // Uses memberListView, so initView must have run before this.
        initMemberData();
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    @Override
    public void onItemClick(BaseMember groupMember) {
        // Same four keys as the overlay's result click, so both paths open the message screen
        // identically.
        Map<String, String> map = new HashMap<>();
        map.put("chat_from", TAG);
        map.put("chat_intent_chatId", String.valueOf(id));
        map.put("chat_intent_type", String.valueOf(chatType));
        map.put("chatUserImid", String.valueOf(groupMember.imid));
        ActivityNavigator.startActivityWithMap(mContext, MembersRoamMsgActivity.class, map);
    }

    @Override
    public void onItemLongClick(BaseMember groupMember) {

    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The navi bar's forward action closes the screen.
                finish();
            }
        });
        searchTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onSearchClick();
            }
        });
        letterSearchBar.setOnTouchingLetterChangedListener(new LetterSearchBar.OnLetterSearchListener() {

            @Override
            public void onLetterSelected(String s, int i) {
                // Only the first character of the selected letter is used; -1 means no member
                // falls under it and nothing scrolls.
                final int position = memberAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    memberListView.scrollToPosition(position);
                    final LinearLayoutManager mLayoutManager =
                            (LinearLayoutManager) memberListView.getLayoutManager();
                    // scrollToPosition alone only brings the row into view; the offset call with 0
                    // pins it to the top edge.
                    mLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });
    }

    @Override
    public void notifyAdapterDataSetChanged(final int type, final int value) {

    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        final WeakReference<MsgSearchMembersActivity> activityRef;

        MessageHandler(MsgSearchMembersActivity activity) {
            activityRef = new WeakReference<MsgSearchMembersActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgSearchMembersActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

                case 4115:
                    // The failure event closes the dialog and shows a toast.
                    LogUtil.i(TAG, "data::GROUP_MEMBER_FAILED");
                    activity.closeDialog();
                    CommonUtils.showToast(R.string.group_member_get_failed);
                    break;
                case 4113:
                case 4114:
                case 4121:
                case 66045:
                    // Each of these events closes the dialog and calls release on the adapter, the
                    // same call made right after the adapter is created.
                    activity.closeDialog();
                    activity.memberAdapter.release();
                    break;
                case 99:
                    //否则当前讨论组被移除  退到上一个界面
                    final long groupId = UIEvent.getInstance().getFriendId(msg);
                    // Only removal of this screen's own chat finishes it; removal of any other
                    // chat is just logged.
                    if (groupId == activity.id) {
                        CommonUtils.showToast(R.string.chat_group_removed);
                        activity.finish();
                    }
                    LogUtil.i(TAG, "msg.arg1::" + msg.arg1 + ":gid::" + activity.id);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret;
        // mainContainer is null until onSearchClick runs, so before the first search the back key
        // always goes to the default handling.
        if ((mainContainer != null && mainContainer.isShown())
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && searchListView != null
                && searchListView.getSearchShown()) {
            // The overlay gets the key first, is then marked hidden, and the list is redrawn.
            searchListView.dispatchKey(event);
            searchListView.setSearchShown(false);
            memberAdapter.notifyDataSetChanged();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    @UiThread
    private void openDialog() {
        // The dialog is built once and reused; it is cancelable, so back dismisses it without
        // waiting for the members.
        if (dialog == null) {
            final String msg = getResources().getString(R.string.group_msg_search_members_dialog);
            dialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
            dialog.setMessage(msg);
            dialog.setIndeterminate(true); // progress amount is unknown
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    void closeDialog() {
        // No-op when the dialog was never opened or is already dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    void onSearchClick() {
        // Assigned here so onKeyDown can check whether the main container is showing.
        mainContainer = (RelativeLayout) findViewById(R.id.msg_search_members_container);

        final FrameLayout globalContainer =
                (FrameLayout) findViewById(R.id.msg_search_members_root);
        final RelativeLayout searchbox = (RelativeLayout) findViewById(R.id.search_box2);
        // The search box's top edge is passed as the overlay's vertical offset.
        float statusHeight = searchbox.getTop();

        // The overlay and its listener are built once; later taps only show it again.
        if (searchListView == null) {

            searchListView = new SearchOverlay(this, globalContainer, mainContainer,
                    statusHeight, new SearchOverlay.SearchEventListener() {
                @Override
                public void onQueryChanged(String keyword) {
                    // Any chat type other than 2 or 6 starts no search, so the overlay gets no
                    // results.
                    switch (chatType) {
                        case 2:
                            ContactLogic.getInstance().searchGroupMembers(keyword, id, false,
                                    searchListView.getGlobalSearchListener(), false);
                            break;

                        case 6:
                            ContactLogic.getInstance().searchFriendsInList(keyword, id, false,
                                    searchListView.getGlobalSearchListener(), false);
                            break;
                        default:
                            break;

                    }
                }

                @Override
                public void onResultClick(AdapterView<?> av, View v, int position, long id) {
                    final View headview = v.findViewById(R.id.friend_head);
                    LogUtil.i("NullP", "View ?:" + headview);
                    // The member's imid comes from the tag the result row keeps on its head view
                    // under tag_imageview_id.
                    final long imId = (Long) headview.getTag(R.id.tag_imageview_id);
                    Map<String, String> map = new HashMap<>();
                    map.put("chat_from", TAG);
                    // Qualified because the id parameter of onResultClick hides the activity's
                    // field.
                    map.put("chat_intent_chatId", String.valueOf(MsgSearchMembersActivity.this.id));
                    map.put("chat_intent_type", String.valueOf(chatType));
                    map.put("chatUserImid", String.valueOf(imId));
                    ActivityNavigator.startActivityWithMap(mContext, MembersRoamMsgActivity.class, map);

                }

                @Override
                public void onResultLongClick(AdapterView<?> av, View v, int position, long id) {

                }

                @Override
                public void showAmEndProcessor() {
                    searchTv.setVisibility(View.VISIBLE);
                }

                @Override
                public void hideAmEndProcessor() {
                    // the overlay's field takes the search line's place
                    searchTv.setVisibility(View.INVISIBLE);
                }
            });
        }
        // Shown on every tap with the same hint as the search line.
        searchListView.showWithHint(getString(R.string.group_msg_search_choose_hint));
        searchListView.setCancelVisible(true);
        searchListView.setCompactMode(true);

    }

    // 成员列表加载
    private void initMemberData() {
        switch (chatType) {
            // 群成员
            case 2: {
                final long giId = id;
                final Group group = GroupLogic.getInstance().getGroup(giId);
                // The dialog opens only when the group is known locally and getGroupMember returns
                // true; the handler closes it on the member or failure events.
                if (group != null && GroupMemberLogic.getInstance()
                        .getGroupMember(giId, 0, group.memberTimestamp)) {
                    openDialog();
                }
                break;
            }
            default:
                break;
        }
        // The adapter is created and attached once; later calls only call release on the existing
        // one.
        if (memberAdapter == null) {
            memberAdapter = new MemberSearchAdapter(mContext, id, chatType, this);
            memberAdapter.release();
            memberAdapter.setSelectListener(this);
            memberListView.setAdapter(memberAdapter);
        } else {
            memberAdapter.release();
        }
    }


}
