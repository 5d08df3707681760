/*
 * Shows the sender, To and Cc addresses of a message as one list. onCreate binds the views and
 * reads the "from", "to" and "cc" string arrays from the intent. An AsyncTask parses each address
 * with Address.getEmailAddress into MemberEntry items tagged 0, 1 or 2 by role, in that order.
 * When the task finishes, the list adapter is set only if at least one address parsed and the
 * activity is not finishing.
 */
package com.baidu.hi.email.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.email.R;
import com.baidu.hi.email.ui.member.MemberListAdapter;
import com.baidu.hi.mail.eas.providers.Address;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 收件人邮件详细
 */
public class EmailMemberDetailActivity extends BaseActivity {

    static final String TAG = EmailMemberDetailActivity.class.getSimpleName();
    /** title */
    private Button mBackBtn;

    /** 收件人列表 */
    private ListView mListView;

    /** 三种邮件人：发件人、收件人、抄送人 */
    private String[] mFrom;
    private String[] mTo;
    private String[] mCc;

    /** 存放三种邮件人 */
    private final ArrayList<MemberEntry> mMemberList = new ArrayList<MemberEntry>();

    @Override
    protected int getLayoutId() {
        return R.layout.hi_member_detail;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void checkFling(int MotionEventFling) {
        if (MotionEventFling == 4) {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.setCustomizeNaviBar(R.id.member_title_layout);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initParam();
        initListener();
    }

    /***
     * 初始化 Member界面
     */
    private void initView() {
        mBackBtn = (Button) findViewById(R.id.back_btn);
        TextView titleTxt = (TextView) findViewById(R.id.title_text);
        if (null != titleTxt) {
            titleTxt.setText(R.string.member_detail);
            titleTxt.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.member_list);
    }

    /** 初始化Member界面的相关参数和member列表内容 */
    private void initParam() {
        Bundle mBundle = getIntent().getExtras();
        // Missing extras leave all three arrays null; renderMemberList skips them, so the list
        // stays empty.
        if (null != mBundle) {
            // 发件人
            mFrom = mBundle.getStringArray("from");
            // 收件人
            mTo = mBundle.getStringArray("to");
            // 抄送人
            mCc = mBundle.getStringArray("cc");
        }
        // 按位置 add 收件人
        initMemberData();
    }

    /** 添加 点击监听 */
    private void initListener() {

        mBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(TAG, "NotifyMail::Click back");
                finish();
            }
        });
    }

    /** 填充邮件成员地址 返回值统计收件人地址列表长度 */
    int fillAddressLists() {
        // Clearing first keeps a rerun from duplicating entries. The from, to, cc order fixes both
        // the list order and the type codes 0, 1, 2.
        mMemberList.clear();
        renderMemberList(mMemberList, mFrom, 0);
        renderMemberList(mMemberList, mTo, 1);
        renderMemberList(mMemberList, mCc, 2);

        // The count covers all three roles, e.g. one sender, three recipients and two Cc addresses
        // that all parse give 6.
        return mMemberList.size();
    }

    /**
     * 渲染界面List信息
     * @param count
     *            成员数量
     */
    void setData2List(int count) {
        LogUtil.d(TAG, "NotifyMail::Member size is " + count);
        // With zero members no adapter is set, so the ListView stays empty and only an error is
        // logged.
        if (count > 0) {
            MemberListAdapter adapter = new MemberListAdapter(this, mMemberList);
            mListView .setAdapter(adapter);
        } else {
            Log.e(TAG, "NotifyMail::Member size is Zero!");
        }
    }

    /** MemberDetail分线程处理 */
    private void initMemberData() {
        FillMembersTask task = new FillMembersTask(this);
        // A freshly built task reports PENDING, so it is always executed here, on the thread pool
        // executor.
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(task);
        }
    }
    /**
     * fillAddressLists runs in doInBackground and setData2List in onPostExecute. The activity is
     * held weakly and re-checked at each step, so a finished or collected activity is left alone.
     */
    private static class FillMembersTask extends AsyncTask<String, Integer, Integer> {
        private final WeakReference<EmailMemberDetailActivity> activityRef;

        FillMembersTask(final EmailMemberDetailActivity activity) {
            super();
            this.activityRef = new WeakReference<EmailMemberDetailActivity>(activity);
        }

        @Override
        protected Integer doInBackground(String... uri) {
            return countMembers(uri);
        }

        protected void onPostExecute(Integer result) {
            applyMemberCount(result);
        }


        protected Integer countMembers(String... uri) {
            EmailMemberDetailActivity activity = this.activityRef.get();
            if (null == activity || activity.isFinishing()) {
                return null;
            }
            return activity.fillAddressLists();
        }

        protected void applyMemberCount(Integer count) {
            final EmailMemberDetailActivity activity = activityRef.get();
            if (null == activity || activity.isFinishing()) {
                return;
            }
            activity.setData2List(count);
        }
    }

    private void executeAsyncTask(AsyncTask<String, Integer, Integer> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 渲染界面List信息
     * @param memberList
     *            管理成员类
     * @param list
     *            成员地址
     * @param index
     *            成员角色索引
     */
    private void renderMemberList(ArrayList<MemberEntry> memberList, String[] list, final int index) {
        // Null or empty arrays add nothing. Addresses that Address.getEmailAddress returns null
        // for are dropped, so the count can be below the total array length.
        if (null != list && 0 != list.length) {
            LogUtil.d(TAG, "NotifyMail::Member " + index + " size is " + list.length);
            // 遍历
            for (String member : list) {
                String name;
                String email;
                Address address = Address.getEmailAddress(member);
                if (null != address) {
                    name = address.getName();
                    email = address.getAddress();
                    memberList.add(new MemberEntry(name, email, index));
                }
            }
        }
    }

    /** 收件人对象类 */
    public static class MemberEntry {

        public final String name;

        public final String address;

        /**
         * Role code set by fillAddressLists: 0 for from, 1 for to, 2 for cc.
         */
        public final int type;

        MemberEntry(String name, String address, int type) {
            this.name = name;
            this.address = address;
            this.type = type;
        }
    }
}
