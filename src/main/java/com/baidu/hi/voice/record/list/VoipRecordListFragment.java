/*
 * Shows the call-record list. onCreateView builds a RecordListPresenter, asks it to load, sets up
 * the RecyclerView and adapter, and registers for bus events and UIEvent messages; onDestroyView
 * undoes all of this. The presenter sends results back through setRecords and removeRecord. Row
 * taps open the call dialog or the detail screen, or ask the presenter to delete. Employee-name
 * events and two UIEvent message codes only redraw the rows already present.
 */
package com.baidu.hi.voice.record.list;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.event.VoipEventRecordChange;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.record.VoipRecordActivity;
import com.baidu.hi.voice.record.detail.VoipRecordDetailActivity;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 通话记录列表
 */

public class VoipRecordListFragment extends Fragment {

    private RecordHandler handler;
    RecordListPresenter presenter;

    RecordListAdapter adapter;

    public VoipRecordListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voip_record_list, container, false);

        // The presenter is asked to load before setupList creates the adapter. setRecords
        // dereferences adapter, so records must not be delivered until setupList has returned.
        presenter = new RecordListPresenter(this);
        presenter.loadRecords();
        setupList(view);

        // Registration happens after the adapter exists, so bus and handler callbacks that refresh
        // the list find it set.
        handler = new RecordHandler(this);
        HiApplication.getInstance().registerBus(this);
        UIEvent.getInstance().registerHandler(handler);
        return view;
    }

    private void setupList(View parentView) {
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new RecordListAdapter(new RecordListAdapter.OnRecordActionListener() {
            @Override
            public void onItemClick(RecordListItem item, RecyclerView.ViewHolder holder) {
                CallDialogs.showCallSessionDialog(item.getRecord(), VoipRecordListFragment.this.getActivity());
            }

            @Override
            public void onItemDetail(RecordListItem item, RecyclerView.ViewHolder holder) {
                Intent intent = VoipRecordDetailActivity.createEnterIntent(
                        VoipRecordListFragment.this.getActivity(),
                        item.getRecord()
                );
                FragmentActivity activity = VoipRecordListFragment.this.getActivity();
                if (null != activity) {
                    // The activity, not this fragment, starts the detail screen for a result with
                    // VoipRecordActivity.REQUEST_CODE, so the result goes to the activity.
                    activity.startActivityForResult(intent, VoipRecordActivity.REQUEST_CODE);
                }
            }

            @Override
            public void onItemDelete(RecordListItem item, int position) {
                presenter.removeRecord(item.getRecord(), position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any change in scroll state folds the swiped-open row.
                adapter.closeOpenedItem();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    public void setRecords(List<RecordListItem> records) {
        adapter.setItems(records);
    }

    public void removeRecord(int position) {
        adapter.remove(position);

        // When the last row is gone, a ThreadPoolManager task posts a VoipEventRecordChange on the
        // bus after a delay of 1000 ms.
        if (adapter.getItemCount() == 0) {
            // 全删了，刷新外层列表
            ThreadPoolManager.getInstance().addDelayTask(new Runnable() {
                @Override
                public void run() {
                    HiApplication.getInstance().postBusEvent(new VoipEventRecordChange());
                }
            }, 1000L);
        }
    }

    @Override
    public void onDestroyView() {
        UIEvent.getInstance().unregisterHandler(handler);
        HiApplication.getInstance().unregisterBus(this);
        // Unregistering before presenter.release keeps events and messages from reaching a
        // fragment whose view is gone.
        presenter.release();

        super.onDestroyView();
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void updateEmpoyeeName(GetEmployeeEvent imBaseEvent) {
        if (imBaseEvent != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    static class RecordHandler extends Handler {
        /**
         * Only a weak reference is kept, so a queued message does not keep a destroyed fragment
         * alive. Once the fragment is collected, messages are dropped.
         */
        private final WeakReference<VoipRecordListFragment> fragmentRef;
        RecordHandler(final VoipRecordListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VoipRecordListFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }

            switch (msg.what) {
                // Both message codes lead to the same full redraw of the current rows.
                case 36886:
                case 131136:
                    fragment.refreshList();
                    break;
                default:
                    break;
            }
        }
    }
}
