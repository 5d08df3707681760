/*
 * Extends SparseArray with putAll, which walks another SparseArray by index and puts each
 * key-value pair here, overwriting entries that share a key.
 */
package com.baidu.hi.utils;

import android.util.SparseArray;

import java.io.Serializable;

/**
 * !!SparseArray暂时无法序列化
 */
public class CopyableSparseArray<E> extends SparseArray<E> implements Serializable {

    public CopyableSparseArray(int initialCapacity) {
        super(initialCapacity);
    }

    public void putAll(SparseArray<E> other) {
        for (int i = 0; i < other.size(); i++) {
            put(other.keyAt(i), other.valueAt(i));
        }
    }
}
