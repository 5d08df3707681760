/*
 * Shows the yellow bar and the member pager for ongoing conferences, driven by VoipBarPresenter.
 * The view's lifecycle bounds the presenter's: onCreateView binds it and registers its listeners,
 * onDestroyView releases them, and onResume asks it to query again. Presenter results arrive as
 * calls to showMessageBar, hideMessageBar and showPager. Tapping the bar requests the pager, and a
 * VoipEventCancelPanel from the bus hides it.
 */
package com.baidu.hi.voice.record.notification;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.VoipEventCancelPanel;
import com.baidu.hi.voice.record.RecordPagerAdapter;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.widget.CircleIndicator;
import com.squareup.otto.Subscribe;

/**
 * 语音小黄条的UI显示
 */
public class VoipBarFragment extends Fragment {
    /**
     * Set in onCreateView; every show and hide method looks up views through it, so they expect
     * the view to exist.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered on the bus from onCreate until onDestroy, so onChildCloseEvent receives the
        // cancel events that member pages post.
        super.onCreate(savedInstanceState);
        //注册界面显示事件
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //初始化界面事件
        VoipBarPresenter.getInstance().bind(this);
        // bind runs before inflation, so the presenter's handler already points at this fragment
        // when the view is returned.
        rootView = inflater.inflate(R.layout.voip_record_current_meet, container, false);
        return rootView;
    }

    //获取数据来显示界面消息条
    public void showMessageBar(@NonNull final VoipBarData data) {
        // Each call binds the click listener again and refreshes the text from the given data, for
        // example style3 with the count when several meetings remain.
        final View messageBar = rootView.findViewById(R.id.layout_message_bar);
        //设置为可见
        messageBar.setVisibility(View.VISIBLE);
        //事件的绑定动态
        messageBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoipBarPresenter.getInstance().showMemberGrid();
            }
        });
        TextView message = (TextView) rootView.findViewById(R.id.message);
        message.setText(data.getBarText());

        // If the pager is already open, the member pages are rebuilt from the new data so they
        // match the bar's count.
        if (isPagerShown()) {
            VoipBarPresenter.getInstance().showMemberGrid();
        }
        //活动重新更新
        if (getActivity() != null && getActivity() instanceof VoipRecordActivity) {
            ((VoipRecordActivity) getActivity()).showVoipBar(true);
        }
    }

    @Override
    public void onResume() {
        //会议界面再次激活，调用显示获取数据
        VoipBarPresenter.getInstance().refreshOnResume();
        // refreshOnResume starts a query only when voice is enabled and available.
        super.onResume();
    }

    public void hideMessageBar() {
        //隐藏小黄条
        rootView.findViewById(R.id.layout_message_bar).setVisibility(View.GONE);

        // Also tells a hosting VoipRecordActivity to hide its bar area; in any other activity only
        // the view changes.
        if (getActivity() != null && getActivity() instanceof VoipRecordActivity) {
            ((VoipRecordActivity) getActivity()).showVoipBar(false);
        }
    }

    //展示声音面板 点击小黄条功能触发的时候 才进行
    public void showPager(RecordPagerAdapter adapter) {
        View pager = rootView.findViewById(R.id.layout_pager);
        pager.setVisibility(View.VISIBLE);
        // Tapping the outer layer closes the pager. The body below gets a null click listener,
        // which still makes it clickable, so taps inside the body stop there.
        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePager();
            }
        });
        // Each opening brings a fresh adapter from the presenter that replaces the previous pages.
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        //适配器的初始化设置也在 点击小黄条的任务当中了
        viewPager.setAdapter(adapter);
        //指示器的设置
        CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        //内部的点击事件拦截
        rootView.findViewById(R.id.layout_pager_body).setOnClickListener(null);
    }

    /**
     * The visibility of layout_pager is the only record of whether the pager is open.
     */
    private boolean isPagerShown() {
        View pager = rootView.findViewById(R.id.layout_pager);
        return pager.getVisibility() == View.VISIBLE;
    }

    void hidePager() {
        rootView.findViewById(R.id.layout_pager).setVisibility(View.GONE);
    }

    /**
     * Removes the presenter's listeners before the view goes away, pairing with bind in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        //界面元素的显示销毁
        VoipBarPresenter.getInstance().release();
        super.onDestroyView();
    }

    //收到取消事件时隐藏声音面板
    @Subscribe
    public void onChildCloseEvent(VoipEventCancelPanel event) {
        hidePager();
    }

    @Override
    public void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }
}
