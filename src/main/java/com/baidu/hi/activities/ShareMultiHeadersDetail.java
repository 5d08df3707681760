/*
 * Shows the forwarding targets picked in the multi-select share dialog as a vertical list of
 * headers. initParam reads a SparseArray of id lists from the "multi_select_id_key" extra and
 * hands it to a ShareHeaderAdapter on the RecyclerView that initView found. Tapping an item passes
 * its position and id to ShareMultiDialogLogic.openShareTarget, and the back button closes the
 * screen. initParam needs the RecyclerView from initView, and initListener needs the adapter
 * created in initParam.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ShareHeaderAdapter;
import com.baidu.hi.utils.ShareMultiDialogLogic;

import java.util.List;

/**
 * 消息转发对话框的成员详情
 */
public class ShareMultiHeadersDetail extends DialogActivity {
    /**
     * 返回按钮
     */
    private LinearLayout back;

    /**
     * 头像列表View
     */
    private RecyclerView topicMemberHeaderList;

    /**
     * 填充头像列表View的adapter
     */
    private ShareHeaderAdapter adapter;

    /**
     * 选中的转发目标id
     */
    private SparseArray<List<Long>> selectedIds;

    @Override
    protected int getLayoutId() {
        return R.layout.share_multi_dialog_topic_detail;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initView(final Context context) {

        // Turns off the swipe-back gesture, so the back button or the system back key closes this
        // screen instead.
        setSwipeBackEnable(false);
        back = (LinearLayout) findViewById(R.id.back);
        TextView dialogName = (TextView) findViewById(R.id.share_dialog_name);
        dialogName.setText(R.string.share_multi_to);
        topicMemberHeaderList = (RecyclerView) findViewById(R.id.list_topic_member_header);

        // A RecyclerView shows no items without a layout manager; the default LinearLayoutManager
        // lays the headers out vertically.
        topicMemberHeaderList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initParam(final Context context) {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("multi_select_id_key") != null) {
            // Only the SparseArray type is checked at runtime; the List<Long> element type is not
            // verified by this cast.
            selectedIds = (SparseArray<List<Long>>) extras.get("multi_select_id_key");
        }
        if (selectedIds != null) {
            // The adapter is built once; a later call reuses it and attaches it again.
            if (adapter == null) {
                adapter = new ShareHeaderAdapter(context, selectedIds);
            }
            topicMemberHeaderList.setAdapter(adapter);
        }

    }

    @Override
    protected Handler initHandler() {
        // Returns null because this screen posts no messages.
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareMultiHeadersDetail.this.onBackPressed();
            }
        });
        adapter.setItemClickListener(new ShareHeaderAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id, int type) {
                // The type argument is ignored; only position and id are forwarded, with this
                // activity as the context.
                ShareMultiDialogLogic.openShareTarget(position, id, ShareMultiHeadersDetail.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with finish() instead of the inherited back handling.
        finish();
    }
}
