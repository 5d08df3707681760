/*
 * Hosts a group settings fragment and a topic settings fragment in one container and switches
 * between them from the two center buttons of the navigation bar. Both fragments are created once
 * with the activity and reused for its whole life. setFragment hides the visible fragment and then
 * adds or shows the target, so each fragment keeps its view and state while hidden. initParam
 * shows the group fragment first, and currentFragment records which fragment is visible.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.widget.NaviBar;

/**
 * 群和话题设置。
 */
public class GroupSetting extends BaseActivity {

    /**
     * Callback that receives a group id together with an integer event type code.
     */
    public interface GroupEventListener {
        void onGroupEvent(long groupId, int eventType);

    }

    /**
     * Created eagerly so that the same instance is passed to setFragment on every switch, which
     * lets the equals check against currentFragment detect a repeat selection.
     */
    final GroupSettingFragment groupSettingFragment = GroupSettingFragment.newInstance();

    final TopicSettingFragment topicSettingFragment = TopicSettingFragment.newInstance2();

    private Fragment currentFragment;

    NaviBar naviBar;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_group;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
    }

    @Override
    protected void initParam(Context context) {
        naviBar.setCenterMenuVisibility(View.VISIBLE);
        naviBar.setCenterLeftBtnText(HiApplication.context.getString(R.string.title_activity_group));
        naviBar.setCenterRightBtnText(HiApplication.context.getString(R.string.title_activity_topic));
        naviBar.setBackVisibility(View.VISIBLE);
        setFragment(groupSettingFragment);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any checked id other than the left button selects the topic fragment.
        naviBar.setCenterBtnsCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.center_left_btn) {
                    naviBar.setCenterMenuChecked(true);
                    setFragment(groupSettingFragment);
                } else {
                    setFragment(topicSettingFragment);
                }
            }
        });
    }

    /**
     * 切换fragment。
     *
     * @param fragment
     *         目标fragment。
     */
    void setFragment(Fragment fragment) {
        // A transaction is begun on every call but is committed only when nothing is shown yet or
        // when the target differs from the visible fragment; reselecting the visible fragment
        // commits nothing.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            if (!fragment.equals(currentFragment)) {
                // 未添加
                if (!fragment.isAdded()) {
                    // 隐藏当前的fragment，add下一个到Activity
                    ft.hide(currentFragment).add(R.id.container, fragment).commit();
                } else {
                    // 隐藏当前的fragment，显示下一个内存中的fragment
                    ft.hide(currentFragment).show(fragment).commit();
                }
            }
        } else {
            // First call: there is nothing to hide, so the target is only added to the container.
            ft.add(R.id.container, fragment).commit();
        }
        // Updated even when nothing was committed, so it always names the fragment that is now
        // visible.
        currentFragment = fragment;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // Only direction value 4 closes the page; every other fling direction is ignored.
        if (direction == 4) {
            finish();
        }
    }
}
