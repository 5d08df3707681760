/*
 * Lazily created singleton that forwards corp authorization checks to DepartmentDBUtil and returns
 * its boolean result unchanged. It keeps no state beyond the instance itself.
 */
package com.baidu.hi.eapp.logic;

import com.baidu.hi.eapp.db.DepartmentDBUtil;

public class CorpAuthDataLogic {

    private static volatile CorpAuthDataLogic instance = null;

    /**
     * 获取CorpAuthDataLogic  唯一实例化对象
     */
    public static CorpAuthDataLogic getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built object. The second check inside the lock stops two threads that both saw
        // null from each creating an instance.
        if (instance == null) {
            synchronized (CorpAuthDataLogic.class) {
                if (instance == null) {
                    instance = new CorpAuthDataLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数
     */
    private CorpAuthDataLogic() {
    }

    /**
     * @param authType   验证方式
     * @param corpId     企业号ID
     * @param appAgentId 应用ID
     */
    public boolean checkAuth(final int authType, final long corpId, final long appAgentId) {
        return DepartmentDBUtil.getInstance().updateEmployeeCount(authType, corpId, appAgentId);
    }

    /**
     * @param authKey    秘钥
     * @param corpId     企业号ID
     * @param appAgentId 应用ID
     */
    boolean checkAuthKey(final String authKey, final long corpId, final long appAgentId) {
        return DepartmentDBUtil.getInstance().updateVersion(authKey, corpId, appAgentId);
    }

}
