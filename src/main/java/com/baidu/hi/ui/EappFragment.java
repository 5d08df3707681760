/*
 * Shows the app list that EappPresenter delivers and rebuilds it when the presenter reports new
 * content. The presenter is attached in onCreate and, after its work is cancelled, detached in
 * onDestroy; the first query runs on lazy load. Results arrive in showClassifiedEapps, which
 * refills the common and suggested lists and the combined items list given to the adapter.
 * Deletions, re-shown apps, failed edits and init query again, while progress, state and unread
 * updates only redraw the rows.
 */
package com.baidu.hi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.EappPresenter;
import com.baidu.hi.eapp.adapter.EappListAdapter;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.DeleteEappEvent;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps tab of the main screen: the common apps, then the suggested ones, as
 * {@link EappPresenter} loads them; the list is loaded again whenever apps are deleted, shown again
 * or fail to be edited.
 */
public class EappFragment extends StubbedFragment implements EappPresenter.EappView {
    private static final String TAG = "EappFragment";

    private final EappPresenter presenter = new EappPresenter();
    private EappListAdapter adapter;
    /**
     * The rows shown: the common apps followed by the suggested ones.
     */
    private final List<EappItem> items = new ArrayList<>();
    private final List<EappItem> classifiedItems = new ArrayList<>();
    private final List<EappItem> suggestedItems = new ArrayList<>();
    private int unreadCountSum;
    private int newAppNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.attach(this);
    }

    @Override
    public void onDestroy() {
        presenter.cancelAll();
        presenter.detach();
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.eapp_fragment;
    }

    @Override
    void onLazyLoad() {
        super.onLazyLoad();
        presenter.queryEapp();
    }

    @Override
    void onRootViewInflated(View rootView) {
        ListView list = (ListView) rootView.findViewById(R.id.eapp_list);
        adapter = new EappListAdapter(getActivity());
        // The adapter gets the items field itself; showClassifiedEapps later clears and refills
        // that same list in place rather than replacing it.
        adapter.setDataSet(items);
        list.setAdapter(adapter);
        list.setEmptyView(rootView.findViewById(R.id.eapp_empty));
    }

    /**
     * True while the tab is in view, so the presenter only redraws a list that can be seen.
     */
    public boolean isViewVisible() {
        // All three must hold: the root view is ready, the fragment is shown, and its user-visible
        // hint is set.
        return isViewReady() && isVisible() && getUserVisibleHint();
    }

    public int getUnreadCountSum() {
        return unreadCountSum;
    }

    public int getNewAppNum() {
        return newAppNum;
    }

    private void notifyList() {
        // Updates that arrive before onRootViewInflated has built the adapter are dropped; the
        // adapter reads items once it exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Progress, state, single-app and unread updates change no list here; they only redraw the
     * rows as they stand.
     */
    @Override
    public void updateProgress(long agentId, int progress) {
        notifyList();
    }

    @Override
    public void changeState(long agentId, int state) {
        notifyList();
    }

    @Override
    public void showEappList(int msgUnreadCountSum, int newAppNum, List<EappItem> list, List<EappItem> list1, int eappCount) {
        LogUtil.d(TAG, "showEappList: " + eappCount + " apps");
        // The app count is only logged. Note the argument order: the unread sum and the new-app
        // count move behind the two lists.
        showClassifiedEapps(list, list1, msgUnreadCountSum, newAppNum);
    }

    @Override
    public void removeDeletedEapp(DeleteEappEvent event) {
        // A deletion is answered with a full query rather than by removing the row from items.
        presenter.queryEapp();
    }

    @Override
    public void showClassifiedEapps(List<EappItem> classified, List<EappItem> suggested, int msgUnreadCount, int newAppNum) {
        this.unreadCountSum = msgUnreadCount;
        this.newAppNum = newAppNum;
        // All three lists are cleared even when an argument is null, so a null list empties its
        // part of the screen.
        classifiedItems.clear();
        suggestedItems.clear();
        items.clear();
        if (classified != null) {
            classifiedItems.addAll(classified);
        }
        if (suggested != null) {
            suggestedItems.addAll(suggested);
        }
        // Common apps always come first: with 3 common and 2 suggested apps, rows 0–2 are common
        // and rows 3–4 are suggested.
        items.addAll(classifiedItems);
        items.addAll(suggestedItems);
        notifyList();
    }

    @Override
    public void showHidedEapp(EappEntity eapp) {
        presenter.queryEapp();
    }

    @Override
    public void updateEappView(long appAgentId) {
        notifyList();
    }

    @Override
    public void updateUnreadCount(long agentId, long appAgentId, int unreadCount) {
        notifyList();
    }

    @Override
    public void init() {
        presenter.queryEapp();
    }

    @Override
    public void update() {
        notifyList();
    }

    @Override
    public void refreshAfterDelete() {
        presenter.queryEapp();
    }

    @Override
    public void onEditFailed() {
        presenter.queryEapp();
    }

    /**
     * Edit mode starts from the lists as shown, so that the edit can be compared with them.
     */
    @Override
    public void startEditMode() {
        // Copies are passed, so later refills of these fields do not change the saved lists.
        presenter.saveViewDataSourceBeforeEdit(new ArrayList<>(classifiedItems));
        presenter.saveSuggestedViewDataSourceBeforeEdit(new ArrayList<>(suggestedItems));
    }
}
