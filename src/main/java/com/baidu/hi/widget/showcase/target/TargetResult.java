/*
 * Pairs one target kind with the list of targets of that kind that TargetManager selected. size
 * and getTargetAt read straight through to the stored list reference.
 */
package com.baidu.hi.widget.showcase.target;

import android.support.annotation.NonNull;

import java.util.List;

public class TargetResult {


    public enum Type {
        OVERLAY, DIALOG, TIPS,
    }

    private Type type;

    private List<ShowcaseTarget> targets;

    public TargetResult(@NonNull Type type, @NonNull List<ShowcaseTarget> targets) {
        this.type = type;
        this.targets = targets;
    }

    public List<ShowcaseTarget> getTargets() {
        return targets;
    }

    public Type getType() {
        return type;
    }

    public int size() {
        return targets.size();
    }

    /**
     * Index access follows List.get, so an index outside 0..size()-1 throws.
     */
    public ShowcaseTarget getTargetAt(int index) {
        return targets.get(index);
    }
}
