/*
 * Caches employee entities by uid in a two-level cache, filled either in bulk by buildAll or one
 * at a time on lookups. buildAll loads everything only when the current corporation is authorized;
 * otherwise it sets pendingBuild so that the next buildAll runs even on a non-empty cache.
 * getEmployee returns at once and loads a missing entry on a pool thread, while loadEmployee
 * queries on the calling thread.
 */
package com.baidu.hi.cache;

import android.os.SystemClock;

import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;

/**
 * Employee数据缓存类
 */
public class EmployeeCache {
    private static volatile EmployeeCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * 2250 employees are held strongly in access order; the least recently used overflow into up
     * to 4500 soft references.
     */
    final TwoLevelCache<Long, EmployeeEntity> employeeCache = new TwoLevelCache<>(2250);
    /**
     * Set when a build was skipped for an unauthorized corporation and cleared when a build
     * finally runs.
     */
    private boolean pendingBuild = false;

    private EmployeeCache() {
    }

    /**
     * 单实例模式
     *
     * @return 实例
     */
    public static EmployeeCache getInstance() {
        if (instance == null) {
            synchronized (EmployeeCache.class) {
                if (instance == null) {
                    instance = new EmployeeCache();
                }
            }
        }
        return instance;
    }

    /**
     * 清空
     */
    public void clear() {
        employeeCache.clear();
    }

    /**
     * 全员加入缓存
     *
     * @param doClear doClear
     */
    public void buildAll(boolean doClear) {
        LogUtil.d("EmployeeCache", "EmployeeCache::buildAllEmployeeCache " + !doClear + " cur cache isEmpty: " + employeeCache.isEmpty());
        // Proceeds when doClear is false, the cache is empty, or an earlier build was deferred;
        // doClear true with a filled cache and nothing pending does nothing. This method never
        // clears the cache itself.
        if (!doClear || employeeCache.isEmpty() || pendingBuild) {
            if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                pendingBuild = false;
                List<EmployeeEntity> aList = EmployeeLogic.getInstance().getAllEmployees();
                LogUtil.d("EmployeeCache", "EmployeeCache::buildAllEmployeeCache: " + aList.size());
                putEmployees(aList);
            } else {
                pendingBuild = true;
            }
        }
    }

    /**
     * 存放员工信息
     *
     * @param employee employee
     */
    public void putEmployee(EmployeeEntity employee) {
        if (employee != null) {
            employeeCache.put(employee.getUid(), employee);
        }
    }

    /**
     * 存放员工列表
     *
     * @param employees employees
     */
    public void putEmployees(List<EmployeeEntity> employees) {
        // employees must not be null; putEmployee skips null elements.
        for (EmployeeEntity employee : employees) {
            putEmployee(employee);
        }
    }

    /**
     * 获取员工信息，可能null
     *
     * @param imid imid
     * @return 员工信息
     */
    public EmployeeEntity getEmployee(final long imid) {
        return fetchEmployee(imid, false);
    }

    /**
     * 同步加载员工信息
     *
     * @param imid imid
     * @return 员工信息
     */
    public EmployeeEntity loadEmployee(final long imid) {
        return fetchEmployee(imid, true);
    }

    private EmployeeEntity fetchEmployee(final long imid, boolean sync) {
        // The async branch returns null on a miss, so callers of getEmployee must handle null even
        // for an existing employee until the pool task has finished.
        EmployeeEntity employee = employeeCache.get(imid);
        if (employee == null) {
            if (sync) {
                employee = EmployeeLogic.getInstance().getEmployeeById(imid);
                if (employee != null) {
                    employeeCache.put(imid, employee);
                }
            } else {
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        EmployeeEntity employee = EmployeeLogic.getInstance().getEmployeeById(imid);
                        if (employee != null) {
                            employeeCache.put(imid, employee);
                        }
                    }
                });
            }
        }
        return employee;
    }
}
