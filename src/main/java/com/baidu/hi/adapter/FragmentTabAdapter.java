/*
 * Pages a fixed array of StubbedFragment tabs, returning the same fragment instance for each
 * position. A null array becomes an empty one, so the pager shows no pages. destroyItem is
 * overridden with an empty body, so pages swiped out of range are never detached and each tab
 * fragment keeps its state.
 */
package com.baidu.hi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.baidu.hi.ui.StubbedFragment;

/**
 * 
 *	有底部导航标的tab页Adapter 
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {
    private final StubbedFragment[] fragments;

    /**
     * 构造函数
     * @param fm Fragment管理器
     * @param fragments 传递进入的Fragment数组
     */
    public FragmentTabAdapter(final FragmentManager fm, final StubbedFragment[] fragments) {
               super(fm);
               // The null fallback keeps getCount at 0 instead of throwing.
               this.fragments = fragments == null ? new StubbedFragment[0] : fragments;
    }

    @Override
    public Fragment getItem(final int position) {
               // Returns the stored instance; a position outside the array throws.
               return fragments[position];
    }

    @Override
    public int getCount() {
               return fragments.length;
    }

    /**
     * super.destroyItem is not called, so FragmentPagerAdapter never detaches the fragment when
     * its page leaves the offscreen range.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
              //重写此函数，不销毁Item
    }
}
