package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

import java.lang.ref.WeakReference;

/**
 * One state of a plugin's installation: it takes the events sent to the plugin's state machine
 * while the plugin is in that state, and turns each into a command or a further event, within
 * the limits of its condition. The machine is held weakly: once it is gone, events are dropped.
 */
public abstract class InstallAction {

    private final WeakReference<PluginInstallManager2> manager;
    private final InstallCondition condition;

    public InstallAction(PluginInstallManager2 manager, InstallCondition condition) {
        this.manager = new WeakReference<>(manager);
        this.condition = condition;
    }

    public PluginInstallManager2 getManager() {
        return manager.get();
    }

    public InstallCondition getCondition() {
        return condition;
    }

    /** Handles an event in this state. */
    public abstract void dispatch(int action, int... cmds);

    /** An event sent to the plugin's state machine while it is in this state. */
    public void handleEvent(int event, int... params) {
        dispatch(event, params);
    }
}
