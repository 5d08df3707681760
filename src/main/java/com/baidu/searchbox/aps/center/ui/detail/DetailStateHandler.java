/*
 * Abstract base for the per-state parts of the plugin detail view: PluginDetailController creates
 * one handler per display state, injects itself through setController, calls bind when that state
 * is entered and refresh for each new state code.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;

/**
 * Handles the detail view of a plugin for one of its states.
 */
public abstract class DetailStateHandler {

    private PluginDetailController controller;

    protected PluginDetailController getController() {
        return this.controller;
    }

    public abstract void bind(PluginView view, PluginGroup group, int stateCode);

    public abstract void refresh(PluginView view, PluginGroup group, int stateCode);

    public void setController(PluginDetailController controller) {
        this.controller = controller;
    }
    
}
