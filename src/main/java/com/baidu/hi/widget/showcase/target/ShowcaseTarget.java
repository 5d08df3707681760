/*
 * Base holder for one hint: the screen class it belongs to, its key, how often it has been shown
 * against a cap, and a time window. Subclasses add presentation data and decide equality.
 */
package com.baidu.hi.widget.showcase.target;

/**
 * 提示界面需要显示的目标
 */
public class ShowcaseTarget {

    protected Class<?> targetClass;//目标所在的类

    protected String key; //目标标识

    protected int count; //当前使用总次数

    protected int maxCount; //最大使用次数

    protected long startTime;

    protected long endTime;

    public ShowcaseTarget(Class<?> targetClass, String key, int count, int maxCount, long startTime, long endTime) {
        this.targetClass = targetClass;
        this.key = key;
        this.count = count;
        this.maxCount = maxCount;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    /**
     * Both bounds are inclusive, so the target stays in range while start <= now <= end.
     */
    public boolean isOutOfTimeRange() {
        return (startTime > System.currentTimeMillis() || endTime < System.currentTimeMillis());
    }

    /**
     * With maxCount 3, a target becomes invalid once count reaches 3. It is also invalid whenever
     * the time window excludes the current time.
     */
    public boolean isInvalid() {
        return count >= maxCount || isOutOfTimeRange();
    }


}
