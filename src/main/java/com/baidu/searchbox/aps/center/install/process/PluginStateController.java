/*
 * Applies start, pause and cancel requests to a per-package state object held by InstallManager.
 * Each public call first gets or creates that object and its InstallTaskState under the
 * controller's lock. Then, holding the object's own lock, it may raise one policy in the task
 * state to its manual value, caches the caller's callback and dispatches status 1, 2 or 3. The
 * stored state object and task state must exist together; finding the object without its task
 * state throws.
 */
package com.baidu.searchbox.aps.center.install.process;

import android.content.Context;
import android.util.Log;

import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.install.action.ActionFactory;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallOptions;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.manager.InstallTaskState;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;
import com.baidu.searchbox.aps.center.install.type.CancelType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;

public class PluginStateController {
    /**
     * Double-checked singleton; volatile ensures other threads see a fully built controller.
     */
    private static volatile PluginStateController instance;
    private Context appContext;

    /**
     * To create a new object
     * <p>
     * 生成一个新对象
     */
    private PluginStateController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static PluginStateController getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginStateController.class) {
                if (instance == null) {
                    instance = new PluginStateController(context);
                }
            }
        }
        return instance;
    }

    /**
     * 获取缓存，若缓存中没有，则创建新的，并缓存起来。<br>
     * <p>
     * Retrieve from the cache; if there is none, create a new one and cache it.
     *
     * @param packageName plugin's package name插件的包名
     * @param option      plugin's install info install下装插件时的相关信息
     * @return
     */
    private synchronized PluginInstallManager2 getOrCreatePluginState(String packageName,
                                                                   PluginInstallOptions
                                                                           option) {
        // Synchronized on the controller, so two calls for the same new package cannot both create
        // and store a state object through this method.
        PluginInstallManager2 state = InstallManager.getInstance(appContext)
                .getPluginInfo(packageName);
        // For a new package, all policies come from option (which must be non-null), and the note
        // is marked cancelled before the note and the state object are stored.
        if (state == null) {
            state = new PluginInstallManager2(appContext, packageName);
            InstallTaskState
                    note = new InstallTaskState(packageName);
            //在下载记录中加上参数信息
            note.startTime = option.delayMillis;
            note.autoCancelPolicy = option.cancelType;
            note.autoResumePolicy = option.resumeType;
            note.autoPausePolicy = option.pauseType;
            note.patchDownloadPolicy = option.downloadType;
            note.silentInstallPolicy = option.installType;
            //标记为取消状态
            note.markCancelled();
            //储存下载note
            InstallManager.getInstance(appContext).setTaskState(packageName, note);
            InstallManager.getInstance(appContext).setPluginInfo(packageName, state);
        } else {
            InstallTaskState note = InstallManager.getInstance(appContext)
                    .getTaskState(packageName);
            // A stored state object without a task state breaks this class's pairing rule, so it
            // fails fast.
            if (note == null) {
                throw new RuntimeException("Install parameters in cache can not be empty!");
            }
            //如果安装任务已经在进行中，则不将这个作为一个新的任务处理
            if (!note.isRunning()) {
                //更新安装参数
                note.startTime = option.delayMillis;
                // Reached only when the task is not running: an idle task takes the new option
                // values and is reset to cancelled, while a running task keeps its policies.
                note.autoCancelPolicy = option.cancelType;
                note.autoResumePolicy = option.resumeType;
                note.autoPausePolicy = option.pauseType;
                note.patchDownloadPolicy = option.downloadType;
                note.silentInstallPolicy = option.installType;
                //标记为取消状态
                note.markCancelled();
            }
        }
        return state;
    }

    /**
     * Apply plug-in start installation of state.
     * 应用启动安装的插件状态
     *
     * @param state   plugin's state插件的状态机
     * @param option  plugin's install options 安装插件的选项
     * @param callback plugin's install callback插件安装的回调
     */
    private void applyStartState(PluginInstallManager2 state, String packageName,
                                 PluginInstallOptions option, PluginInstallCallback callback) {
        // The action type is read from the state's installer before dispatch, so the option update
        // sees the state as it was before this request.
        updateStartInstallOption(packageName, option, ActionFactory.getActionType(state.getInstaller()));
        if (callback != null) {
            //缓存回调
            InstallManager.getInstance(appContext).addCallback(packageName, callback);
        }
        // The callback is cached before dispatch, so it is already registered when status 1 is
        // handled.
        state.dispatchStatusChange(1);
    }

    /**
     * 根据当前状态码更新启动安装的参数
     *
     * @param option  plugin's install options 安装插件的选项
     * @param action  current state code 当前状态码
     */
    private void updateStartInstallOption(String packageName, PluginInstallOptions option, int action) {
        // Only action 3 combined with MANUAL_RESUME_PLUGIN changes the note. For example, action 3
        // with a manual resume sets autoResumePolicy, while action 2, or a non-manual resume,
        // leaves it as stored.
        if (BaseConfiger.isDebug()) {
            Log.d("PInstallStateC", "updateStartInstallOptionIfNeed: packageName=" + packageName + ", currentStateCode=" + action);
        }
        InstallTaskState note = InstallManager.getInstance(appContext)
                .getTaskState(packageName);
        switch (action) {
            case 3:
                //用下载需要继续的方式来继续该包
                if (option.resumeType == ResumeType.MANUAL_RESUME_PLUGIN) {
                    if (BaseConfiger.isDebug()) {
                        Log.d("PInstallStateC", "updateStartInstallOptionIfNeed: option.resumeType == MANUAL_RESUME_PLUGIN");
                    }
                    //提高到手动继续的级别
                    note.autoResumePolicy = option.resumeType;
                }
                break;
            default:
                //do nothing
                break;
        }
    }

    /**
     * Apply a plug-in pause installation of state.
     * 应用暂停安装的插件状态
     *
     * @param state         plugin's state插件的状态机
     * @param option        plugin's install options 安装插件的选项
     * @param stateListener plugin's install callback插件安装的回调
     */
    private void applyPauseState(PluginInstallManager2 state, String packageName,
                                 PluginInstallOptions option, PluginInstallCallback stateListener) {
        // Same order as the start path: option update, callback caching, then status 2.
        updatePauseInstallOption(packageName, option, ActionFactory.getActionType(state.getInstaller()));
        if (stateListener != null) {
            //缓存回调
            InstallManager.getInstance(appContext).addCallback(packageName, stateListener);
        }
        state.dispatchStatusChange(2);
    }

    /**
     * Only action 2 with MANUAL_PAUSE_PLUGIN raises autoPausePolicy; the note is dereferenced only
     * in that case.
     */
    private void updatePauseInstallOption(String packageName, PluginInstallOptions option, int action) {
        InstallTaskState note = InstallManager.getInstance(appContext)
                .getTaskState(packageName);
        switch (action) {
            case 2:
                //用暂停需要继续的方式来暂停该包
                if (option.pauseType == PauseType.MANUAL_PAUSE_PLUGIN) {
                    //提高到手动暂停的级别
                    note.autoPausePolicy = option.pauseType;
                }
                break;
            default:
                //do nothing 其他保持原来的状态
                break;
        }
    }

    /**
     * Apply a plug-in Cancel installation of state.
     * 取消安装状态
     *
     * @param state         插件的状态机
     * @param option        安装插件的选项
     * @param stateListener 插件安装的回调
     */
    private void applyCancelState(PluginInstallManager2 state, String packageName,
                                  PluginInstallOptions option, PluginInstallCallback stateListener) {
        // Same order again, ending with status 3.
        updateCancelInstallOption(packageName, option, ActionFactory.getActionType(state.getInstaller()));
        if (stateListener != null) {
            //缓存回调
            InstallManager.getInstance(appContext).addCallback(packageName, stateListener);
        }
        state.dispatchStatusChange(3);
    }

    /**
     * Actions 2 and 3 both accept a manual cancel. For example, action 3 with MANUAL_CANCEL_PLUGIN
     * sets autoCancelPolicy, while action 1 leaves it unchanged.
     */
    private void updateCancelInstallOption(String packageName, PluginInstallOptions option, int action) {
        InstallTaskState note = InstallManager.getInstance(appContext)
                .getTaskState(packageName);
        switch (action) {
            case 2:
            case 3:
                //用取消自动操作的方式来取消该包
                if (option.cancelType == CancelType.MANUAL_CANCEL_PLUGIN) {
                    //提高到手动取消的级别
                    note.autoCancelPolicy = option.cancelType;
                }
                break;
            default:
                //do nothing 其他保持原来的状态
                break;
        }
    }

    /**
     * Start installing the plugin.
     *
     * @param packageName
     * @param option
     * @param callback
     */
    public void startInstall(String packageName, PluginInstallOptions option,
                             PluginInstallCallback callback) {

        //获取缓存中的插件或者创建一个新插件(缓存中没有的情况下)
        final PluginInstallManager2 state =
                getOrCreatePluginState(packageName, option);

        //使状态和记录发生"原子性"的变化
        synchronized (state.getLock()) {
            // The state object is fetched outside its own lock. The option update, callback
            // caching and dispatch then happen together under state.getLock(), so start, pause and
            // cancel calls for one package do not interleave.
            applyStartState(state, packageName, option, callback);
        }

    }

    /**
     * Ready to pause the plugin installation process.
     *
     * @param packageName
     * @param option
     * @param callback
     */
    public void pauseInstall(String packageName, PluginInstallOptions option,
                             PluginInstallCallback callback) {
        //获取缓存中的插件或者创建一个新插件(缓存中没有的情况下)
        final PluginInstallManager2 state =
                getOrCreatePluginState(packageName, option);
        //使状态和记录发生"原子性"的变化
        synchronized (state.getLock()) {
            // Callers must pass non-null option even for pausing, since a new state copies every
            // field from it.
            applyPauseState(state, packageName, option, callback);
        }

    }

    /**
     * Cancel installing the plugin.
     *
     * @param packageName
     * @param option
     * @param callback
     */
    public void cancelInstall(String packageName, PluginInstallOptions option,
                              PluginInstallCallback callback) {
        final PluginInstallManager2 state =
                getOrCreatePluginState(packageName, option);
        //使状态和记录发生"原子性"的变化
        synchronized (state.getLock()) {
            // Uses the same lock as start and pause, so a cancel cannot land between another
            // request's policy update and its dispatch.
            applyCancelState(state, packageName, option, callback);
        }
    }
}
