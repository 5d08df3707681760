/*
 * Process-wide, lazily created singleton through which transactions are registered, looked up and
 * removed by an int id. Each method forwards to a static method of TransactionRegistry, so the
 * manager holds no map of its own.
 */
package com.baidu.hi.file.transaction;

import java.util.List;

public class TransactionManager {

    private static volatile TransactionManager instance;

    private TransactionManager() {
    }

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static TransactionManager getInstance() {
        // Double-checked locking: the volatile field makes the unlocked check see a fully built
        // instance, and the second check inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (TransactionManager.class) {
                if (instance == null) {
                    instance = new TransactionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册事物
     *
     * @param tid         事物id
     * @param transaction 事物
     */
    public void register(int tid, AbstractFileTransaction transaction) {
        TransactionRegistry.put(tid, transaction);
    }

    /**
     * 根据事物id获取事物
     *
     * @param tid 事物id
     * @return 事物
     */
    public AbstractFileTransaction getTransaction(int tid) {
        return TransactionRegistry.get(tid);
    }

    /**
     * 解除被注册事物
     *
     * @param tid 事物id
     */
    public void unregister(int tid) {
        TransactionRegistry.remove(tid);
    }

    /**
     * 获取此时所有被注册的事物
     */
    public List<AbstractFileTransaction> getTransactions() {
        return TransactionRegistry.getAll();
    }
}
