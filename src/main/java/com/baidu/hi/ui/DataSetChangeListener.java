package com.baidu.hi.ui;

public interface DataSetChangeListener {
    void notifyAdapterDataSetChanged(int what, int arg1);
}
