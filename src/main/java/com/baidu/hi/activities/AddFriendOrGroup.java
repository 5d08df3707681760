/*
 * Entry screen for adding contacts: three rows open AddFriend, AddGroupAdvanced or
 * AddPublicAccount, and opening the screen reports a statistics event. It has no handler or
 * parameters of its own; back handling and touch dispatch go through BaseActivity.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.StatEventReportUtil;

public class AddFriendOrGroup extends BaseActivity {

    /**
     * A search-box layout used purely as a button: initView hides its edit field and shows a hint
     * label instead, and a click opens AddFriend, where the real search happens.
     */
    private RelativeLayout add_hi_rl; // search_box2
    private RelativeLayout add_group_rl;
    private RelativeLayout add_public_rl;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        // The open event is reported once per onCreate, after the base setup has run.
        StatEventReportUtil.reportContactOpen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is empty.
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_friend_or_group;
    }

    @Override
    protected void initView(Context context) {
        add_hi_rl = (RelativeLayout) findViewById(R.id.search_box2);
        add_hi_rl.findViewById(R.id.search_edit).setVisibility(View.GONE);
        TextView tv_searchHint = (TextView) add_hi_rl.findViewById(R.id.search_tv);
        tv_searchHint.setVisibility(View.VISIBLE);
        tv_searchHint.setText(R.string.hint_search_friend);
        add_group_rl = (RelativeLayout) findViewById(R.id.add_group_rl);
        add_public_rl = (RelativeLayout) findViewById(R.id.add_public_rl);
    }

    @Override
    protected void initParam(Context context) {

    }

    @Override
    protected Handler initHandler() {
        // Returns null: this screen posts and receives no messages.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        add_hi_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddFriend.class);
                startActivity(intent);
            }
        });
        add_group_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddGroupAdvanced.class);
                startActivity(intent);
            }
        });
        add_public_rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AddFriendOrGroup.this, AddPublicAccount.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    @Override
    protected void checkFling(int keyCode) {
        // Only the back key finishes the screen here; other key codes are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
    }

}
