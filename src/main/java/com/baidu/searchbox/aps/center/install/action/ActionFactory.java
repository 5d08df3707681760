/*
 * Maps between numeric action types and the handler classes that carry them out. create builds a
 * handler bound to the given manager and condition, and getActionType reads the type back from a
 * handler instance. Types 1 to 4 round-trip through both methods. create turns 5 and every unknown
 * number into a fallback handler, which getActionType reports as 5.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 *用于创建各种命令的处理类
 *类型：1 下载，2 暂停，3 取消，4 恢复，5 兜底
 */
public class ActionFactory {
    /**
     *根据处理类的实例取对应的类型，未知时返回0
     */
    public static int getActionType(InstallAction action) {
        if (action instanceof PauseActionHandler) {
            return 2;
        } else if (action instanceof CancelActionHandler) {
            return 3;
        } else if (action instanceof ResumeActionHandler) {
            return 4;
        } else if (action instanceof DownloadActionHandler) {
            return 1;
        } else if (action instanceof FallbackActionHandler) {
            return 5;
        }
        // A null action also ends here, because instanceof is false for null.
        return 0;
    }
    /**
     *返回各种类型处理类的实例
     */
    public static InstallAction create(int action, PluginInstallManager2 manager,
                                    InstallCondition condition){
        InstallAction install = null;
        switch(action) {
            case 1:
                install = new DownloadActionHandler(manager, condition);
                break;
            case 3:
                install = new CancelActionHandler(manager, condition);
                break;
            case 2:
                install = new PauseActionHandler(manager, condition);
                break;
            case 4:
                install = new ResumeActionHandler(manager, condition);
                break;
            case 5:
                install = new FallbackActionHandler(manager, condition);
                break;
            // Any unlisted type, such as 0 or 9, gets a fallback handler, so create never returns
            // null.
            default:
                install = new FallbackActionHandler(manager, condition);
                break;
        }
        return install;
    }
}
