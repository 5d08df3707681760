/*
 * Abstract base for selection screens that passes a finished selection, along with the screens
 * still to close, to an optional SelectCallback.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.util.SparseArray;

import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.swipe.SwipeBackActivity;

import java.util.List;

/**
 * 选择框的acitivity父类
 */
public abstract class SelectActivity extends SwipeBackActivity {

    /**
     * Set from outside through setSelectCallback; while it is null, both finish methods do
     * nothing.
     */
    private SelectCallback selectCallback;

    /**
     * 点击完成按钮,选择完成
     *
     * @param selectActivities 完成还需要关闭掉的activities
     * @param params           完成选择的结果
     */
    void onSelectPhoneNumFinish(final Activity[] selectActivities, final SparseArray<List<String>> params) {
        if (getSelectCallback() != null) {
            getSelectCallback().onSelectFinish(selectActivities, params);
        }
    }

    /**
     * 点击完成按钮,选择完成
     *
     * @param selectActivities 完成还需要关闭掉的activities
     * @param params           完成选择的结果
     */
    void onSelectFinish(final Activity[] selectActivities, final SparseArray<List<Long>> params) {
        // Same forwarding as the phone-number variant, but each key maps to Long ids instead of
        // strings.
        if (getSelectCallback() != null) {
            getSelectCallback().onSelectFinish(selectActivities, params);
        }
    }

    SelectCallback getSelectCallback() {
        return selectCallback;
    }

    public void setSelectCallback(final SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }
}
