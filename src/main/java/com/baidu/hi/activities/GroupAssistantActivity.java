/*
 * Hosts GroupAssistantFragment under a title bar whose forward button opens GroupSetting, and
 * tells ConversationLogic to update the assistant tip when the screen is destroyed.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;

public class GroupAssistantActivity extends BaseActivity {
    private static final String TAG =  "GroupAssistantActivity";

    private NaviBar naviBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_assistant;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // Puts the fragment into the content container every time initView runs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new GroupAssistantFragment()).commit();
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected Handler initHandler() {
        return null;
	}

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupAssistantActivity.this, GroupSetting.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "GroupAssistantActivity::onDestroy::setAssistantAllHasRead()");
        // The assistant tip is updated before the base class is destroyed.
        ConversationLogic.getInstance().updateAssistantNoneTip();
        super.onDestroy();
    }

}
