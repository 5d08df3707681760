/*
 * Shows the friend list in a FollowUserListFragment built from two layouts. Tapping a friend opens
 * FollowSettingActivity with that friend's imid under KEY_USER_ID; a null friend is ignored. The
 * activity sends no handler messages, so initHandler returns null.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactRecentAdapter;
import com.baidu.hi.entity.Friend;

/**
 * 好友关注设置列表Activity.
 */
public class FollowUserListActivity extends BaseActivity implements ContactRecentAdapter.ItemClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_follow_user_list;
    }

    @Override
    protected void initView(Context context) {
    }

    @Override
    protected void initParam(Context context) {
        FollowUserListFragment fragment =
                FollowUserListFragment.newInstance(R.layout.fragment_follow_setting_user_list, R.layout.contact_recent_item2);
        fragment.setItemListener(this);
        fragment.setWrapLayout(false);
        // replace rather than add, so the content container holds only this fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
    }

    @Override
    public void onItemClick(int position, Friend friend, View view) {
        if (friend != null) {
            Intent intent = new Intent(this, FollowSettingActivity.class);
            intent.putExtra(FollowSettingActivity.KEY_USER_ID, friend.getImid());
            startActivity(intent);
        }
    }

}
