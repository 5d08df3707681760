/*
 * Base list screen: inflates a layout holding a list view and an empty view, links them so the
 * list shows the empty view when its adapter has no items, and turns item clicks into calls to an
 * overridable hook. The views are looked up in onViewCreated, so subclasses may call
 * setListAdapter and setEmptyText only after that point.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.hi.R;

public abstract class BaseListFragment extends Fragment implements
        AdapterView.OnItemClickListener {

    private ListView listView;

    private EmptyView emptyView;

    private ListAdapter listAdapter;

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_list, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.fragment_listView);
        emptyView = (EmptyView) view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
    }

    protected void setListAdapter(ListAdapter listAdapter) {
        this.listAdapter = listAdapter;
        listView.setAdapter(this.listAdapter);
    }

    protected void setEmptyText(CharSequence text) {
        emptyView.setText(text.toString());
    }

    /**
     * Does nothing by default; subclasses override it to react to a tapped row.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the fragment's own list view, not the adapter view from the callback.
        onListItemClick(listView, view, position, id);
    }
}
