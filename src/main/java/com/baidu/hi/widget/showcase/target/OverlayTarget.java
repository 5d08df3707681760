/*
 * Defines a showcase target shown as an overlay, identified by a path and an id on top of the base
 * fields. Equality and hash cover the path, the id and all base fields, count included, so raising
 * the count changes both.
 */
package com.baidu.hi.widget.showcase.target;

/**
 * 以覆盖层形式的提示
 */
public class OverlayTarget extends ShowcaseTarget {

    private int mId;

    private String mPath;

    public OverlayTarget(Class<?> targetClass, String key, String path, int count, int maxCount, int id, long startTime, long endTime) {
        super(targetClass, key, count, maxCount, startTime, endTime);
        mPath = path;
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverlayTarget target = (OverlayTarget) o;

        if (count != target.count) return false;
        if (maxCount != target.maxCount) return false;
        if (!targetClass.equals(target.targetClass)) return false;
        if (mId != target.mId) return false;
        if (startTime != target.startTime) return false;
        if (endTime != target.endTime) return false;
        // The path is dereferenced directly, so a null path on this object makes equals throw.
        if (!mPath.equals(target.mPath)) return false;
        return key.equals(target.key);
    }

    public int getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        // The path hash and the id are summed first, and the base fields are then mixed in with
        // the usual multiply-by-31 steps.
        int result = (mPath.hashCode() + mId);
        result = 31 * result + targetClass.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + count;
        result = 31 * result + maxCount;
        // The long start-minus-end value is narrowed to int by the compound assignment.
        result += (startTime - endTime);
        return result;
    }
}
