/*
 * Displays the detail page of one call record: a member avatar grid, a list of per-call entries,
 * and tabs whose clicks are forwarded to the presenter. createEnterIntent stores the record's
 * member, phone and room id strings as extras. onCreate reads them back through loadData and hands
 * them to VoipRecordDetailPresenter. The presenter then drives the screen through the public
 * methods here, which fill the list and grid, toggle the chat and add-contact tabs, show a toast
 * or open a chat. The presenter is released in onDestroy.
 */
package com.baidu.hi.voice.record.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.record.list.RecordItem;
import com.baidu.hi.widget.NaviBar;

import java.util.List;

/**
 * 音视频通话记录详情Activity
 */
public class VoipRecordDetailActivity extends BaseActivity {

    /**
     * 打开语音通话记录详情页面{@link VoipRecordDetailActivity}
     *
     * @param context    跳转页面的上下文
     * @param recordItem 通话记录信息
     * @return 通话记录详情页面跳转的Intent
     */
    public static Intent createEnterIntent(Context context, RecordItem recordItem) {
        Intent intent = new Intent(context, VoipRecordDetailActivity.class);
        // These three extra keys must match the ones read in loadData.
        intent.putExtra("member_string", recordItem.getRecord().getImidMemberString());
        intent.putExtra("member_phone", recordItem.getRecord().getPhoneMemberString());
        intent.putExtra("member_roomId", recordItem.getRecord().getRoomIdString());
        return intent;
    }

    VoipRecordDetailPresenter mPresenter;

    private NaviBar mNaviBar;

    private RecordDetailAdapter mAdapter;
    private RecyclerView mVoipMemberGridFlatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before super.onCreate because initHandler dereferences it, so
        // it is already set if base setup asks for the handler.
        mPresenter = new VoipRecordDetailPresenter(this);
        super.onCreate(savedInstanceState);
        loadData();
    }

    public void loadData() {
        String memberString = getIntent().getStringExtra("member_string");
        String memberPhone = getIntent().getStringExtra("member_phone");
        String memberRoomId = getIntent().getStringExtra("member_roomId");
        // Extras are passed on unchanged and may be null when the intent was not built by
        // createEnterIntent.
        mPresenter.loadRecords(memberString,memberPhone,memberRoomId);
    }

    @Override
    protected void initView(Context context) {

        // 标题区域UI
        mNaviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mNaviBar.setTitle(getString(R.string.void_record_detail_title));
        mNaviBar.setForwardVisibility(View.GONE);

        // 会议成员UI
        mVoipMemberGridFlatView = (RecyclerView) findViewById(R.id.member_avatars);
        // The avatar grid shows five members per row.
        GridLayoutManager manager = new GridLayoutManager(this, 5);
        mVoipMemberGridFlatView.setLayoutManager(manager);

        // 初始化列表UI
        initList();

        // 通话列表的点击事件，拨打电话
        View callLayout = findViewById(R.id.layout_call);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.updateList();
            }
        });

        // 发送消息列表的点击事件
        View enterChat = findViewById(R.id.layout_chat);
        enterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.enterChat();
            }
        });

        // 添加企业联系人列表的点击事件
        if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.layout_add_hi_phone_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               mPresenter.addOtherPhoneContact();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voip_record_detail;
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return mPresenter.getHandler();
    }

    @Override
    protected void initListener(Context context) {

    }

    private void initList() {
        RecyclerView list = ((RecyclerView) findViewById(R.id.list));
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);
        mAdapter = new RecordDetailAdapter(new RecordDetailAdapter.Listener() {
        });
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base teardown runs.
        mPresenter.release();
        super.onDestroy();
    }

    /**
     * 加载数据，并显示到视图列表中
     * @param result 解析好的通话记录数据
     */
    public void onLoadData(List<ConferenceRecordItem> result) {
        mAdapter.setItems(result);

    }

    /**
     * 获取会议信息，并根据多人通话或双人通话设置上层区域的显示
     * @param result 会议记录信息
     */
    public void updateHeadPanel(List<ConferenceRecordItem> result) {
        // Only the first item decides the grid and title, and an empty result leaves the header
        // untouched.
        if(result.size() > 0) {
            ConferenceRecordItem item = result.get(0);
            List<Member> members;
            if (item.isGroup()) {
                // Group items list the user first, which MemberAdapter relies on to label cell 0
                // as self, and put the member count in the title; other items show only the other
                // members.
                members = item.getMembersSelfFirst();
                mNaviBar.setTitle(getString(R.string.void_record_detail_title_with_number, members.size()));
            } else {
                members = item.getOtherMembers();
            }
            mVoipMemberGridFlatView.setAdapter(new MemberAdapter(this, members));
        }
    }

    /**
     * 根据参数修改发送消息按钮是否显示
     * @param enabled 是否显示
     */
    public void updateChatTab(boolean enabled) {
        if (enabled) {
            findViewById(R.id.layout_chat).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_chat).setVisibility(View.GONE);
        }
    }

    /**
     * 根据添加联系人显示时间逻辑修改添加联系人列表的显示
     *
     * @param enabled 是否可以添加联系人
     */
    public void updateAddHiPhoneContactTab(boolean enabled) {
        if (enabled) {
            // The tab is shown only when enabled is true and the corporation is authenticated.
            if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.layout_add_hi_phone_contact).setVisibility(View.GONE);
        }
    }

    /**
     * 话题创建失败时，显示toast文本信息
     */
    public void showTopicCreateFailed() {
        Toast.makeText(this, R.string.topic_create_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     *  打开通话类型为话题的AIO页面
     * @param recordId 打开的话题的id
     */
    public void enterTopicAio(long recordId) {
        ActivityNavigator.startActivityWithLongAndIntExtras(this, Chat.class, "chatUserImid", recordId,
                "chat_intent_type", 6);
        // After the chat starts, the page returns RESULT_OK and finishes; both chat entry methods
        // end this way.
        closeAllRecordPage();
    }

    /**
     *  打开通话类型为双人聊天的AIO页面
     * @param imId 打开的AIO的im id
     */
    public void enterDoubleAIO(long imId) {
        ActivityNavigator.startActivityWithStringExtra(this, Chat.class, "chatUserImid", imId,
                "chat_from", "voip_record_detail");
        closeAllRecordPage();
    }

    private void closeAllRecordPage() {
        setResult(RESULT_OK);
        finish();
    }
}
