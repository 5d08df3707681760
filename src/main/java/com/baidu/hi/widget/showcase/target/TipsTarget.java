/*
 * Defines a showcase target shown as a tip, with an id, text, an enabled flag and a position.
 * Equality and hash cover the id, text, enabled flag and every base field including count.
 * Position is left out of both, so two tips that differ only in position are equal.
 */
package com.baidu.hi.widget.showcase.target;

/**
 * Tips形式的提示
 */
public class TipsTarget extends ShowcaseTarget {

    private int mId;

    private String mText;

    private boolean enabled;

    private int position;

    public TipsTarget(Class<?> targetClass, int id, String key, String text, boolean enabled, int count, int maxCount, int position, long startTime, long endTime) {
        super(targetClass, key, count, maxCount, startTime, endTime);
        mId = id;
        mText = text;
        this.enabled = enabled;
        this.position = position;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TipsTarget target = (TipsTarget) o;

        if (count != target.count) return false;
        if (maxCount != target.maxCount) return false;
        if (!targetClass.equals(target.targetClass)) return false;
        if (!key.equals(target.key)) return false;
        if (enabled != target.isEnabled()) return false;
        if (mId != target.mId) return false;
        if (startTime != target.startTime) return false;
        if (endTime != target.endTime) return false;
        // Text is compared null-safely, so two tips with null text can still be equal.
        return mText != null ? mText.equals(target.mText) : target.mText == null;
    }

    @Override
    public int hashCode() {
        // A null text contributes 0, and the id is weighted by 31 before the base fields are mixed
        // in.
        int result = (mText != null ? mText.hashCode() : 0) + mId * 31;
        result = 31 * result + targetClass.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + count;
        // The enabled flag adds 1 inside the same step as maxCount rather than being multiplied in
        // separately.
        result = 31 * result + maxCount + (enabled ? 1 : 0);
        // The long difference is narrowed to int by the compound assignment, as in the other
        // targets.
        result += (startTime - endTime);
        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPosition() {
        return position;
    }
}
