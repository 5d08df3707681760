/*
 * A grid of AgentItem entries, backed by GridAdapter, that forwards item clicks to an
 * OperationListener. Each constructor runs initParam, initView, initHandler and initListener in
 * that order. initParam sets list to a new empty ArrayList, and initView then hands that list to
 * the adapter. Clicks are throttled and read their item from the adapter's gridItems rather than
 * from list.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.baidu.hi.adapter.GridAdapter;
import com.baidu.hi.entity.AgentItem;
import com.baidu.hi.listener.OperationListener;
import com.baidu.hi.utils.ClickThrottle;

import java.util.ArrayList;
import java.util.List;

public class OperationGridView extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{

    /**
     * Public and reassignable; setList changes only this field and does not pass the new list to
     * the adapter.
     */
    public List<AgentItem> list;
    private GridAdapter adapter = null;

    private OperationListener baseOperationListener;

    private OperationGridView(Context context, AttributeSet attrs, List<AgentItem> list) {
        super(context, attrs);

        this.list = list;

        initParam(context);
        initView(context);
        initHandler();
        initListener(context);
    }

    public OperationGridView(Context context, AttributeSet attrs){
        super(context, attrs);
        initParam(context);
        initView(context);
        initHandler();
        initListener(context);
    }

    private OperationGridView(Context context, List<AgentItem> list) {
        super(context);

        this.list = list;

        initParam(context);
        initView(context);
        initHandler();
        initListener(context);
    }

    private void initView(Context context){
        adapter = new GridAdapter(context, this, list);
        setAdapter(adapter);
    }

    private void initParam(Context context){
        list = new ArrayList<AgentItem>();
    }

    private void initListener(Context context){
        setOnItemClickListener(this);
        setOnItemSelectedListener(this);
    }

    private void initHandler() {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks rejected by ClickThrottle for this class are dropped before any lookup.
        if (!ClickThrottle.of(OperationGridView.class).canClick()) {
            return;
        }
        // With no listener set, clicks are ignored; a position past gridItems is skipped instead
        // of throwing.
        if(baseOperationListener != null && position < adapter.gridItems.size()){
            baseOperationListener.onOperationListener(adapter.gridItems.get(position));
        }
    }

    public void setBaseOperationListener(OperationListener baseOperationListener) {
        this.baseOperationListener = baseOperationListener;
    }

    public OperationListener getCallBackClick(){
        return baseOperationListener;
    }

    /**
     * Copies newList[begin, end) into the list argument, stopping early at newList's end. For
     * begin 2, end 6 and a four-item newList, only items 2 and 3 are added. begin > end or a null
     * newList adds nothing. The adapter is not refreshed here.
     */
    public void appendRange(int begin, int end , List<AgentItem> list, List<AgentItem> newList){
        if(begin > end || newList == null){
            return ;
        }
        List<AgentItem> temp = new ArrayList<AgentItem>();
        int len = newList.size();
        for(int i = begin;i < end && i < len;i ++){
            temp.add(newList.get(i));
        }
        list.addAll(temp);
    }

    public List<AgentItem> getList() {
        return list;
    }

    public void setList(List<AgentItem> list) {
        this.list = list;
    }

    /**
     * Every constructor creates the adapter, so this is always backed by one.
     */
    public void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }
}
