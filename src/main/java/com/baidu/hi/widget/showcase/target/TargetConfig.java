/*
 * Holds per-screen settings: the class to attach hints to, its priority, a key, an enabled flag
 * and an offset. Each is set once in the constructor, and getters read back the class, priority,
 * flag and offset.
 */
package com.baidu.hi.widget.showcase.target;

public class TargetConfig {

    private Class<?> targetClass; //当前需要集成提示的界面

    private int priority; //优先级

    private String targetKey; //当前需要集成提示的界面标志

    private boolean enabled;

    private int mOffset;

    public TargetConfig(Class<?> targetClass, int priority, String targetKey, boolean enabled, int offset) {
        this.targetClass = targetClass;
        this.priority = priority;
        this.targetKey = targetKey;
        this.enabled = enabled;
        mOffset = offset;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getOffset() {
        return mOffset;
    }
}
