/*
 * Process-wide registry that groups showcase targets by screen class and picks which hints a
 * screen should display. Callers register targets with addTarget, ask getTargetResult for a
 * screen, then report each display through recordShow. recordShow bumps the count, drops targets
 * that have become invalid and notifies the Callback. The same Callback also resolves text keys
 * for resolveText. The per-class map and the config map are plain HashMaps with no locking.
 */
package com.baidu.hi.widget.showcase.target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 管理当前需要展示的提示
 */
public class TargetManager {

    /**
     * Supplied by the host through setListener. It receives every recorded show and resolves
     * string keys.
     */
    public interface Callback {
        void onTargetChanged(ShowcaseTarget target);

        String resolveString(String key);
    }

    private static TargetManager instance;

    private HashMap<Class<?>, List<ShowcaseTarget>> targetsByClass = new HashMap<>();

    private HashMap<String, TargetConfig> targetInfos;

    private Callback listener;

    private TargetManager() {
    }

    /**
     * Double-checked locking, so only the first caller creates the instance.
     */
    public static TargetManager getInstance() {
        if (instance == null) {
            synchronized (TargetManager.class) {
                if (instance == null) {
                    instance = new TargetManager();
                }
            }
        }
        return instance;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setTargetInfos(HashMap<String, TargetConfig> targets) {
        targetInfos = targets;
    }

    public HashMap<String, TargetConfig> getTargetInfos() {
        return targetInfos;
    }

    public void addTarget(ShowcaseTarget target) {
        List<ShowcaseTarget> targets = targetsByClass.get(target.getTargetClass());
        if (targets == null) {
            targets = new ArrayList<>();
            targetsByClass.put(target.getTargetClass(), targets);
        }
        // contains relies on each subclass's equals, which includes count. An otherwise identical
        // target with a different count is therefore stored as a separate entry.
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    /**
     * Only valid targets are considered, and one kind wins by priority: any overlay beats dialogs,
     * and any dialog beats tips. For example, two valid dialogs and one valid tip yield a DIALOG
     * result holding the two dialogs. Returns null when the class has nothing registered or no
     * valid target.
     */
    public TargetResult getTargetResult(Class<?> targetClass) {
        List<ShowcaseTarget> overlayList = new ArrayList<>();
        List<ShowcaseTarget> dialogList = new ArrayList<>();
        List<ShowcaseTarget> tipsList = new ArrayList<>();
        List<ShowcaseTarget> targets = targetsByClass.get(targetClass);
        if (targets != null && !targets.isEmpty()) {
            for (ShowcaseTarget target : targets) {
                if (!target.isInvalid()) {
                    if (target instanceof OverlayTarget) {
                        overlayList.add(target);
                    } else if (target instanceof DialogTarget) {
                        dialogList.add(target);
                    } else if (target instanceof TipsTarget) {
                        tipsList.add(target);
                    }
                }
            }
        }

        return overlayList.size() > 0 ? new TargetResult(TargetResult.Type.OVERLAY, overlayList) :
                dialogList.size() > 0 ? new TargetResult(TargetResult.Type.DIALOG, dialogList) :
                        tipsList.size() > 0 ? new TargetResult(TargetResult.Type.TIPS, tipsList) : null;
    }

    /**
     * Does nothing unless the class has a non-empty list. When it does, the count field is raised
     * directly.
     */
    public void recordShow(Class<?> targetClass, ShowcaseTarget target) {
        List<ShowcaseTarget> targets = targetsByClass.get(targetClass);
        if (targets != null && !targets.isEmpty()) {
            target.count += 1;
            if (target.isInvalid()) {
                // Removal finds the same object because equals returns true on identity, even
                // though the count has just changed.
                targets.remove(target);
            }
            // The listener hears about the change whether or not the target was removed.
            if (listener != null) {
                listener.onTargetChanged(target);
            }
        }
    }

    public void clear() {
        targetsByClass.clear();
    }

    /**
     * Returns null when no listener has been set.
     */
    public String resolveText(String key) {
        if (listener != null) {
            return listener.resolveString(key);
        }
        return null;
    }

}
