/*
 * Shows the people the user follows as a RecyclerView list inside a block that is hidden when
 * nothing is followed. onCreate registers a weakly held handler with UIEvent and reads optional
 * layout ids from the arguments. onViewCreated binds the views and starts the first load. Each
 * load reads the followed persons on a ThreadPoolManager thread, then posts to the main looper to
 * either create the adapter or swap its data. Later reloads arrive as a UIEvent message. The
 * default wrap layout manager sizes the list to fit every row, so an outer scrolling container
 * does the scrolling.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ContactRecentAdapter;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.ui.NotificationFragment;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 关注用户列表
 */

public class FollowUserListFragment extends NotificationFragment {

    /**
     * Written on the pool thread and read inside the runnable posted to the main looper; each load
     * replaces the whole list.
     */
    List<Friend> followUsers;
    RecyclerView recyclerView;
    View layoutView;
    ContactRecentAdapter adapter;
    /**
     * Attached only when the adapter is first created, so a listener set after the first load has
     * finished never reaches the adapter.
     */
    ContactRecentAdapter.ItemClickListener itemListener;

    /**
     * 0 stands for no custom layout; onCreate then replaces it with the default list layout.
     */
    private int layoutId = 0;
    /**
     * Handed unchanged to the adapter, including 0 when no argument was supplied.
     */
    int adapterLayoutId = 0;

    /**
     * Registered with UIEvent in onCreate and unregistered in onDestroy, so reload messages are
     * only delivered between those two calls.
     */
    private final Handler handler = new UiHandler(this);

    /**
     * Keeps only a weak reference to the fragment, so a queued message does not keep a destroyed
     * fragment reachable; once it has been collected, messages are dropped.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<FollowUserListFragment> fragmentRef;

        UiHandler(FollowUserListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final FollowUserListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Only message code 10496 triggers a reload; every other code is ignored.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 10496:
                loadFollowUsers();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIEvent.getInstance().registerHandler(handler);
        if (getArguments() != null) {
            // A missing bundle and a stored value of 0 end the same way: layoutId stays 0 and
            // falls back to the default below.
            layoutId = getArguments().getInt("KEY_CUSTOM_LAYOUT", 0);
            adapterLayoutId = getArguments().getInt("KEY_CUSTOM_ADAPTER_LAYOUT", 0);
        }
        if (layoutId == 0) {
            layoutId = R.layout.fragment_follow_user_list;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        return inflater.inflate(layoutId, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutView = view.findViewById(R.id.follow_user_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.follow_user_listView);
        // wrapLayout is read only here, so setWrapLayout must be called before the view is created
        // for it to have any effect.
        recyclerView.setLayoutManager(wrapLayout ? new WrapContentLinearLayoutManager(getContext()) : new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        loadFollowUsers();
    }

    /**
     * The emptiness check runs on the calling thread and only hides the block; an adapter from an
     * earlier load keeps its old data. Otherwise the list is fetched on a pool thread and bound on
     * the main thread.
     */
    private void loadFollowUsers() {
        if (FollowLogic.getInstance().getFollowedPersonIds().isEmpty()) {
            layoutView.setVisibility(View.GONE);
        } else {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    followUsers = FollowLogic
                            .getInstance().getFollowedPersons();
                    // Adapter and view work is posted to the main looper because the fetch above
                    // runs on a pool thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The first load builds the adapter and attaches the listener; later
                            // loads reuse it and replace its friends list.
                            if (adapter == null) {
                                adapter = new ContactRecentAdapter(followUsers, adapterLayoutId);
                                if (itemListener != null) {
                                    adapter.setAvatarClickListener(itemListener);
                                    adapter.setItemClickListener(itemListener);
                                }
                                if (recyclerView != null) {
                                    recyclerView.setAdapter(adapter);
                                }
                            } else {
                                adapter.replaceFriends(followUsers);
                                adapter.notifyDataSetChanged();
                            }
                            if (layoutView != null) {
                                layoutView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    }

    public void setItemListener(ContactRecentAdapter.ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * 是否需要 wrap 布局，默认 wrap. 外层 Scroll 控制时使用
     */
    public void setWrapLayout(boolean wrapLayout) {
        // Defaults to true; see onViewCreated for when the value is read.
        this.wrapLayout = wrapLayout;
    }

    private boolean wrapLayout = true;

    @Override
    public void onDestroy() {
        UIEvent.getInstance().unregisterHandler(handler);
        super.onDestroy();
    }

    /**
     * Passing 0 for layout selects the default fragment layout; adapterLayout goes straight to the
     * adapter.
     */
    public static FollowUserListFragment newInstance(@LayoutRes int layout, @LayoutRes int adapterLayout) {
        FollowUserListFragment fragment = new FollowUserListFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_CUSTOM_LAYOUT", layout);
        args.putInt("KEY_CUSTOM_ADAPTER_LAYOUT", adapterLayout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns off its own vertical scrolling and forces the RecyclerView's height to fit all items,
     * estimated from the first item alone.
     */
    static class WrapContentLinearLayoutManager extends LinearLayoutManager {

        private int measuredHeight;

        WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            // Assumes every row is as tall as position 0. Example: a row measured at 40 px,
            // padding 8 and 8, margins 2 and 2 gives viewHeight 40+16+2=58 and a per-row height of
            // 60, so 5 items give 300 px; padding is counted once per row.
            if (getItemCount() > 0 && state.getItemCount() > 0) {
                // 获取 item 高度
                View view = recycler.getViewForPosition(0);
                RecyclerView.LayoutParams itemParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The row is measured with an UNSPECIFIED height so it reports its natural height,
                // not one limited by the parent.
                view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int viewHeight = view.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() + itemParams.topMargin;
                measuredHeight = (viewHeight + itemParams.bottomMargin) * getItemCount();
            } else {
                measuredHeight = 0;
            }
            // The EXACTLY spec makes the RecyclerView take the computed height whatever the parent
            // offered; with no items it collapses to 0.
            super.onMeasure(recycler, state, widthSpec, View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
        }

    }
}
