/*
 * Connects the call layer's conference queries and member syncs to the yellow bar fragment.
 * Listener callbacks turn results into a VoipBarData and post fragment actions through BarHandler.
 * The handler runs them on the thread that called bind and drops them once the fragment or the
 * presenter is gone. Calls follow this order: bind from onCreateView, then refreshOnResume and
 * showMemberGrid, and release from onDestroyView. barData and pagerAdapter are read by listener
 * callbacks, a pool task and handler actions.
 */
package com.baidu.hi.voice.record.notification;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceCallbacks;
import com.baidu.hi.voice.presenter.CallListeners;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.RecordPagerAdapter;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 小黄条的显示逻辑管理
 */

public class VoipBarPresenter {
    private static volatile VoipBarPresenter instance = null;
    /**
     * Created in bind before the listeners are registered, so every callback finds a handler.
     */
    BarHandler barHandler;
    /**
     * Replaced whole by each query result; member syncs edit its list in place.
     */
    @Nullable
    VoipBarData barData;
    /**
     * Built by the handler action of showMemberGrid; member syncs are ignored while it is null.
     */
    RecordPagerAdapter pagerAdapter;

    //查询当前会议后，显示会议小黄条
    private final CallListeners.ContactsListener queryListener = new CallListeners.ContactsListener() {
        @Override
        public void onContactsChanged(List<ConferenceInfo> conferences) {
            LogUtil.d("VoipBarPresenter", "onQueryUsrConfFinish current meeting num:" + conferences.size());
            //会议的list数据列表
            barData = new VoipBarData(conferences);
            barHandler.post(new BarHandler.FragmentAction() {
                @Override
                public void apply(VoipBarFragment fragment) {
                    //有会议，回显
                    if (conferences.size() > 0) {
                        fragment.showMessageBar(barData);
                        //隐藏界面
                    } else {
                        fragment.hideMessageBar();
                        fragment.hidePager();
                    }
                }
            });
        }
    };
    //回调后刷新小黄条
    private final VoiceCallbacks.DismissListener callStateListener = new VoiceCallbacks.DismissListener() {
        @Override
        public void onDismissed() {
            // A dismissed call triggers the same query as resuming the screen.
            refreshOnResume();
        }
    };
    //会议成员更新的监听
    private final CallListeners.MembersListener memberListener = new CallListeners.MembersListener() {
        @Override
        public void onMembersSynced(long updateCid, List<ConferenceMember> members) {
            if (pagerAdapter != null && barData != null) {
                //成员为空时移除该会议
                if (members == null || members.isEmpty()) {
                    // A null or empty member list means the meeting ended: its page goes, and its
                    // barData entry is removed under the same lock showMemberGrid holds while
                    // reading the list.
                    pagerAdapter.removeFragment(updateCid);
                    List<ConferenceInfo> conferences = barData.getConferences();
                    synchronized (conferences) {
                        for (ConferenceInfo item : conferences) {
                            if (item.cid == updateCid) {
                                conferences.remove(item);
                                // break right after remove stops the for-each before it continues
                                // over the list it just changed.
                                break;
                            }
                        }
                    }
                    barHandler.post(new BarHandler.FragmentAction() {
                        @Override
                        public void apply(VoipBarFragment fragment) {
                            // With no pages left, a toast shows and the bar and pager close;
                            // otherwise the bar is redrawn so its text counts the remaining
                            // meetings.
                            if (pagerAdapter.getCount() == 0) {
                                CommonUtils.showToast(R.string.voice_pstn_redirect_over);
                                fragment.hideMessageBar();
                                fragment.hidePager();
                            } else {
                                fragment.showMessageBar(barData);
                            }
                        }
                    });
                } else {
                    // A non-empty list updates the page for updateCid in place.
                    pagerAdapter.updateMembers(updateCid, members);
                }
            }
        }
    };

    //单例初始化
    public static VoipBarPresenter getInstance() {
        if (instance == null) {
            synchronized (EappLogic.class) {
                if (instance == null) {
                    instance = new VoipBarPresenter();
                }
            }
        }
        return instance;
    }
    //界面初始化
    public void bind(VoipBarFragment fragment) {
        //把fragment 绑定到handler，通过调用fragment的方法 显示或者隐藏小黄条
        barHandler = new BarHandler(fragment, this);
        //统一的监听管理
        registerListeners();
    }
    //统一的监听注册
    private void registerListeners() {
        // queryListener and memberListener go to InCallPresenter and the dismiss listener to
        // CallHandler; release removes the same three.
        InCallPresenter.getInstance().addListener(queryListener);
        CallHandler.getInstance().addReceiptListener(callStateListener);
        InCallPresenter.getInstance().addListener(memberListener);
    }
    //界面显示后生效的是否需要重新刷新界面
    public void refreshOnResume() {
        // Without voice enabled and available nothing is queried, and the bar keeps its last
        // state.
        if (VoiceUtils.isVoiceEnabled() && VoiceUtils.isVoiceAvailable()) {
            CallHandler.getInstance().queryRecentOfflineCalls(false);
        }
    }
    //小黄条的点击事件
    public void showMemberGrid() {
        // Without a network connection a tap only shows a toast, and no pager is built.
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.no_network);
        } else {
            if (barData != null) {
                final List<ConferenceInfo> conferences = barData.getConferences();
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        //每个会议一个成员页
                        final ArrayList<VoipMembersFragment> fragments = new ArrayList<>();
                        // Holding the list's lock keeps a concurrent member sync from removing an
                        // entry during the iteration.
                        synchronized (conferences) {
                            for (ConferenceInfo conference : conferences) {
                                VoipMembersFragment fragment = VoipMembersFragment.newInstance(conference.roomKey, conference.cid);
                                fragments.add(fragment);
                            }
                        }
                        // The adapter needs the fragment's child FragmentManager, so it is created
                        // in the handler action, replacing any previous adapter.
                        barHandler.post(new BarHandler.FragmentAction() {
                            @Override
                            public void apply(VoipBarFragment fragment) {
                                //界面初始化
                                pagerAdapter = new RecordPagerAdapter(fragment.getChildFragmentManager(), fragments);
                                fragment.showPager(pagerAdapter);
                            }
                        });
                    }
                });
            }
        }
    }

    public void release() {
        InCallPresenter.getInstance().removeListener(queryListener);
        CallHandler.getInstance().removeReceiptListener(callStateListener);
        InCallPresenter.getInstance().removeListener(memberListener);
    }
    //找会议
    @Nullable
    public ConferenceInfo findConference(long cid) {
        return barData == null ? null : barData.findConference(cid);
    }
    /**
     * handler 主View 界面的显示运行在主线程的
     */
    private static class BarHandler extends Handler {
        final WeakReference<VoipBarPresenter> presenterRef;
        /**
         * Weak references let the fragment and the presenter be collected while messages wait in
         * the queue.
         */
        final WeakReference<VoipBarFragment> fragmentRef;

        /**
         * Base action with an empty apply; each poster overrides apply with its fragment work.
         */
        static class FragmentAction {
            void apply(VoipBarFragment fragment) {
            }
        }
        /**
         * The no-argument Handler constructor ties it to the Looper of the creating thread, which
         * is the thread calling bind from onCreateView.
         */
        BarHandler(VoipBarFragment fragment, VoipBarPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipBarFragment fragment = fragmentRef.get();
            VoipBarPresenter presenter = presenterRef.get();
            // Messages arriving after either reference is cleared are dropped.
            if (fragment == null || presenter == null) {
                return;
            }
            ((FragmentAction) msg.obj).apply(fragment);
            super.handleMessage(msg);
        }
        //封装动作并发送消息
        void post(FragmentAction action) {
            // Message.obtain reuses pooled messages; the action travels in obj and handleMessage
            // casts it back.
            Message message = Message.obtain();
            message.obj = action;
            sendMessage(message);
        }
    }
}
