/*
 * Hosts one lucky-money sending form, chosen by the launching intent, inside a ViewPager that
 * holds at most one page. setupFragments reads the form kind and the chat type and id from the
 * extras, sets the title, passes the chat values to the chosen fragment and keeps that fragment as
 * the current one. The current fragment then decides closing through onBackPressed in finish. It
 * also receives every touch on page 0 through dispatchTouchProcess, and dispatchFragmentTouchEvent
 * gives it the activity's normal dispatch path. setFragment lets a FragmentHost client replace the
 * current fragment.
 */
package com.baidu.hi.luckymoney;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.baidu.hi.R;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.widget.NaviBar;

import java.util.ArrayList;
import java.util.List;

public class LuckyMoneySend extends FragmentActivity implements FragmentHost {

    /**
     * Null when there were no extras or the start key matched no case; dispatchTouchEvent then
     * consumes every touch, and finish closes without asking.
     */
    private BaseDetailFragment fragment;
    ViewPager mViewPager;
    private NaviBar naviBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lucky_money_send);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // setupFragments needs naviBar already found, because each case sets its title.
        setupFragments();
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LuckyMoneyLogic.getInstance().openLuckyMoneyPage(LuckyMoneySend.this);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        StatusBarUtil.setupStatusBar(this, Color.TRANSPARENT, false);
    }

    @Override
    public void setFragment(BaseDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void finish() {
        // A fragment that returns false from onBackPressed keeps the activity open. Otherwise the
        // soft keyboard is hidden, the activity finishes and the slide-out animation is applied.
        if (fragment == null || fragment.onBackPressed()) {
            LuckyMoneyLogic.getInstance().hideSoftInput(this);
            super.finish();
            overridePendingTransition(R.anim.act_finish_in_from_left, R.anim.act_finish_out_to_right);
        }

    }

    private void setupFragments() {
        Bundle bundle =  getIntent().getExtras();
        if (bundle != null) {
            final String which = bundle.getString("key_start_for");
            final int chatType = bundle.getInt("key_chat_type");
            final long chatId = bundle.getLong("key_chat_id");
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            final SendPagerAdapter adapter = new SendPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(adapter);
            List<Fragment> fragments = new ArrayList<>();
            // Mapping null to the empty string avoids a NullPointerException from switching on a
            // null String and sends it to the default case, which adds no fragment.
            switch (which == null ? "" : which) {
                case "for_one_getter":
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_normal));
                    final OneGetterFragment oneFragment = new OneGetterFragment();
                    Bundle args = new Bundle();
                    // Each form receives the chat type and id under the same keys the activity
                    // read them with.
                    args.putInt("key_chat_type", chatType);
                    args.putLong("key_chat_id", chatId);
                    oneFragment.setArguments(args);
                    fragments.add(oneFragment);
                    fragment = oneFragment;
                    break;
                case "for_multi_getter_random":
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_random));
                    final MultiGetterFragment multiRandom = new MultiGetterFragment();
                    Bundle args2 = new Bundle();
                    args2.putInt("key_chat_type", chatType);
                    args2.putLong("key_chat_id", chatId);
                    multiRandom.setArguments(args2);
                    fragments.add(multiRandom);
                    fragment = multiRandom;
                    break;
                case "for_multi_getter_like":
                    naviBar.setTitle(getString(R.string.lucky_money_send_title_like));
                    final LikeMultiGetterFragment multiLike = new LikeMultiGetterFragment();
                    Bundle args3 = new Bundle();
                    args3.putInt("key_chat_type", chatType);
                    args3.putLong("key_chat_id", chatId);
                    multiLike.setArguments(args3);
                    fragments.add(multiLike);
                    fragment = multiLike;
                    break;
                default:
                    break;
            }
            adapter.setFragments(fragments);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This check comes before mViewPager is used, which also covers the case where there were
        // no extras and mViewPager was never assigned.
        if (fragment == null ) {
            return true;
        }
        if (mViewPager.getCurrentItem() == 0) {
            // On the first page the fragment decides what happens to the touch;
            // dispatchFragmentTouchEvent is its route back to the default dispatch.
            return fragment.dispatchTouchProcess(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchFragmentTouchEvent(MotionEvent ev) {
        // Goes straight to the framework's dispatch and skips this class's override, so calling it
        // from the fragment does not loop back into dispatchTouchProcess.
        return super.dispatchTouchEvent(ev);
    }

    private class SendPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragmentList = new ArrayList<>();

        SendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Replaces the list rather than copying it, then notifies the pager so it counts its pages
         * again.
         */
        void setFragments(List<Fragment> fragments) {
            this.fragmentList = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
