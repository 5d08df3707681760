/*
 * Parcelable callback given finished selections, grouped by int key in a SparseArray, along with
 * activities.
 */
package com.baidu.hi.share;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

/**
 * 选择完成回调接口。
 */

public interface SelectCallback<T> extends Parcelable {

    void onSelectFinish(Activity[] activities, SparseArray<List<T>> results);
}
