/*
 * Runs a per-plugin install state machine that keeps one InstallAction handler for each state id,
 * creates it through ActionFactory the first time it is needed and reuses it afterwards.
 * handleEvent takes the shared lock, maps the event code to a state id (0–8 to 1, 10–12 to 2,
 * 20–21 to 3, 30–31 to 4, 40–45 to 5), switches to that handler and forwards the event to it.
 * switchInstaller reports state changes to InstallManager. dispatchCommand and
 * dispatchStatusChange turn codes into calls on the PluginInstallAction singleton, and only the
 * status path holds the lock.
 */
package com.baidu.searchbox.aps.center.install.manager;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.searchbox.aps.center.install.action.ActionFactory;
import com.baidu.searchbox.aps.center.install.action.InstallAction;

public class PluginInstallManager2 {
    /**
     * Handler that onEvent forwards to. It is replaced only by switchInstaller, and the
     * constructor sets it to state 1.
     */
    private InstallAction installer = null;
    /**
     * Handlers keyed by state id, so each state is created once per manager and the same object is
     * reused on every later switch to it.
     */
    private SparseArray<InstallAction> installers = new SparseArray<InstallAction>();

    /**
     * Monitor held by handleEvent and dispatchStatusChange. getLock exposes it so other code can
     * serialize with event handling for this plugin.
     */
    private Object lock = new Object();

    private Context context = null;

    private String pluginId = null;

    public PluginInstallManager2(Context context, String pluginId) {
        this.context = context.getApplicationContext();

        this.pluginId = pluginId;

        // Construction ends in state 1, and because this is the first creation of state 1, no
        // state-change notification is sent.
        initInstaller();
    }

    private void setInstaller(InstallAction installer) {
        this.installer = installer;
    }

    private void initInstaller() {
        switchInstaller(1);
    }

    /*
     * Switch to the installer state that handles the event, then forward the event to it.
     */
    private void routeEvent(int event, int... params) {
        // For example, event 11 selects state 2 and then forwards 11 to that handler. Codes with
        // no case, such as 9 or 13, return here without switching or forwarding.
        switch(event) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                switchInstaller(1);
                break;
            case 10:
            case 11:
            case 12:
                switchInstaller(2);
                break;
            case 20:
            case 21:
                switchInstaller(3);
                break;
            case 30:
            case 31:
                switchInstaller(4);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                switchInstaller(5);
                break;
            default:
                return;
        }
        onEvent(event, params);
    }

    public InstallAction getInstaller() {
        return installer;
    }

    public void switchInstaller(int id) {
        // Stays true for a cached handler, so switching to the state that is already current still
        // sends a notification.
        boolean change = true;
        InstallAction to = getInstallerById(id);
        if (to == null) {
            // First encounter the state, create.
            to = ActionFactory.create(id, this, new InstallCondition(context, pluginId));
            installers.put(id, to);
            // The only switch that sends no notification is the first creation of state 1, which
            // is the constructor's call. Later switches back to state 1 do notify.
            change = (id != 1);
        }
        if (change) {
            InstallManager.getInstance(context).notifyStateChanged(pluginId, id);
        }
        // This runs after the notification, so getInstaller still returns the previous handler
        // while notifyStateChanged is running.
        setInstaller(to);
    }

    public void onEvent(int event, int... params) {
        if (installer != null) {
            installer.handleEvent(event, params);
        }
    }

    public InstallAction getInstallerById(int id) {
        // return controller by id
        return installers.get(id);
    }

    public Object getLock() {
        return lock;
    }

    /*
     * Receive event type and analyze event, respond to the relevant event command.
     */
    public void dispatchCommand(int event, int... params) {
        // Uses the same code numbering as routeEvent, but calls PluginInstallAction directly
        // without switching state or taking the lock. Only codes 3, 8 and 44 pass params on, and
        // unknown codes are ignored.
        switch (event) {
            case 0:
                PluginInstallAction.getInstance(context).executeInit(pluginId);
                break;
            case 1:
                PluginInstallAction.getInstance(context).executeInstallSuccess(pluginId);
                break;
            case 2:
                PluginInstallAction.getInstance(context).executeCancelInstall(pluginId);
                break;
            case 3:
                PluginInstallAction.getInstance(context).executeErrorOver(pluginId, params);
                break;
            case 4:
                PluginInstallAction.getInstance(context).executeNeedRestart(pluginId);
                break;
            case 5:
                PluginInstallAction.getInstance(context).executeInstallRejected(pluginId);
                break;
            case 6:
                PluginInstallAction.getInstance(context).executeHasDownloadOver(pluginId);
                break;
            case 7:
                PluginInstallAction.getInstance(context).executeFrontManualInstall(pluginId);
                break;
            case 8:
                PluginInstallAction.getInstance(context).executeRetryExhausted(pluginId, params);
                break;
            case 10:
                PluginInstallAction.getInstance(context).executeStartDownload(pluginId);
                break;
            case 11:
                PluginInstallAction.getInstance(context).executeDownloadRequest(pluginId);
                break;
            case 12:
                PluginInstallAction.getInstance(context).executeFullDownload(pluginId);
                break;
            case 20:
                PluginInstallAction.getInstance(context).executeAutoPause(pluginId);
                break;
            case 21:
                PluginInstallAction.getInstance(context).executeManualPause(pluginId);
                break;
            case 30:
                PluginInstallAction.getInstance(context).executeDownloadSuccess(pluginId);
                break;
            case 31:
                PluginInstallAction.getInstance(context).executeDownloadComplete(pluginId);
                break;
            case 40:
                PluginInstallAction.getInstance(context).executeDownloadRetry(pluginId);
                break;
            case 41:
                PluginInstallAction.getInstance(context).executeInstallRetry(pluginId);
                break;
            case 42:
                PluginInstallAction.getInstance(context).executeDownloadAbort(pluginId);
                break;
            case 43:
                PluginInstallAction.getInstance(context).executeInstallError(pluginId);
                break;
            case 44:
                PluginInstallAction.getInstance(context).executeInitError(pluginId, params);
                break;
            case 45:
                PluginInstallAction.getInstance(context).executeDownloadError(pluginId);
                break;
            default:
                break;
        }
    }
    
    public void dispatchStatusChange(int status) {
        synchronized (lock) {
            // Status 1 starts an external install, 2 pauses and 3 stops. Each one passes this
            // manager to PluginInstallAction, and any other value does nothing.
            switch (status) {
                case 1:
                    PluginInstallAction.getInstance(context).sendExternalInstallAction(this);
                    break;
                case 2:
                    PluginInstallAction.getInstance(context).handleExternalPause(pluginId, this);
                    break;
                case 3:
                    PluginInstallAction.getInstance(context).handleExternalStop(this);
                    break;
                default:
                    break;
            }
        }
    }

    public void handleEvent(int event, int... params) {
        // Routing, the state switch and the handler's own handleEvent all run inside the lock.
        // Java monitors are reentrant, so a handler that calls back into this manager on the same
        // thread does not deadlock.
        synchronized (lock) {
            routeEvent(event, params);
        }
    }
}
