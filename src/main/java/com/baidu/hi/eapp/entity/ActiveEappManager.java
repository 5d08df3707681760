package com.baidu.hi.eapp.entity;

import android.support.v4.util.LongSparseArray;
import android.widget.ProgressBar;

import com.baidu.hi.utils.LogUtil;

/**
 * Process-wide registry, keyed by agentId, of opened apps, their update state and their progress
 * bars, plus one current app.
 */
public class ActiveEappManager {

    private static volatile ActiveEappManager instance;
    private final LongSparseArray<EappEntity> activeEapps;
    private final LongSparseArray<AppAgentState> agentStates;
    private final LongSparseArray<ProgressBar> progressBars;
    private EappEntity currentEapp;

    private ActiveEappManager() {
        LogUtil.d("eappdetail-special", "activeEapps is created");
        activeEapps = new LongSparseArray<>();
        agentStates = new LongSparseArray<>();
        progressBars = new LongSparseArray<>();
    }

    public static ActiveEappManager getInstance() {
        // Double-checked locking; instance is volatile, so another thread never sees a half-built
        // manager.
        if (null == instance) {
            synchronized (ActiveEappManager.class) {
                if (null == instance) {
                    instance = new ActiveEappManager();
                }
            }
        }
        return instance;
    }

    /**
     * 将点击的三方应用放入Array
     * @param app EApp实体
     */
    public void addActiveEapp(final EappEntity app) {
        // An app with the same agentId replaces the earlier entry.
        activeEapps.put(app.getAgentId(), app);
    }

    /**
     * 移除已被点击的应用
     * @param agentId 应用的ID;
     */
    public void removeActiveEapp(final long agentId) {
        activeEapps.remove(agentId);
    }

    /**
     * 根据{@code agentId}获取当前点击的应用
     * @param agentId 应用的ID;
     */
    public EappEntity getActiveEapp(final long agentId) {
        return activeEapps.get(agentId);
    }

    /**
     * 设置agentId对应应用的状态
     * @param agentId 应用的ID
     * @param state 应用状态
     */
    public void setActiveEappState(final long agentId, final int state) {
        EappEntity eapp = activeEapps.get(agentId);
        if (null != eapp) {
            eapp.setState(state);
        }
    }

    /**
     *
     * @param agentId 应用的ID
     * @return 应用的当前状态;
     */
    public int getActiveEappState(final long agentId) {
        EappEntity eapp = activeEapps.get(agentId);
        // 0 is returned both for an absent app and for a stored state of 0.
        return null != eapp ? eapp.getState() : 0;
    }

    /**
     * 将正在更新的应用的信息放入Array
     * @param data {@link AppAgentState}保存正在更新的应用的相关信息;
     */
    public void addAgentState(final AppAgentState data) {
        LogUtil.d("ActiveEapps", "-----add active eapp info-----agentId--->"
                + data.getAgentId() + "-----");
        // Keyed by the agentId field of data; a later entry for the same ID replaces this one.
        agentStates.put(data.agentId, data);
    }

    /**
     * 移除对应应用的信息
     * @param agentId 应用的ID
     */
    public void removeAgentState(final long agentId) {
        LogUtil.d("ActiveEapps", "-----delete active eapp info-----agentId--->"
                + agentId + "-----");
        agentStates.remove(agentId);
    }

    /**
     * 根据{@code agentId}获取对应应用的信息
     * @param agentId 应用的ID
     * @return {@link AppAgentState}，保存应用的信息包括应用ID, 应用状态, 应用更新进度;
     */
    public AppAgentState getAgentState(final long agentId) {
        return agentStates.get(agentId);
    }


    /**
     * 将eapp移出activeEapp、stateInfo、progressBar
     */
    public void removeEapp(final long agentId) {
        // currentEapp is not cleared here.
        removeActiveEapp(agentId);
        removeAgentState(agentId);
        removeProgressBar(agentId);
    }

    /**
     * @param agentId 应用的{@code agentId}信息
     * @return 是否存在对应的应用
     */
    public boolean hasActiveEapp(final long agentId) {
        return null != activeEapps.get(agentId);
    }

    /**
     * 将应用对应的{@link ProgressBar}保存到当前类
     * @param agentId 应用的{@code agentId}信息
     * @param progressBar 应用所属的{@link ProgressBar}
     */
    public void putProgressBar(final long agentId, final ProgressBar progressBar) {
        progressBars.put(agentId, progressBar);
    }

    /**
     * @param agentId 应用的{@code agentId}信息
     */
    public void removeProgressBar(final long agentId) {
        progressBars.remove(agentId);
    }

    /**
     * @param agentId 应用的{@code agentId}信息
     * @return {@link ProgressBar}对应应用的进度条
     */
    public ProgressBar getProgressBar(final long agentId) {
        return progressBars.get(agentId);
    }

    /**
     * 设置{@code agentId}对应应用的更新进度
     * @param agentId 应用的{@code agentId}信息
     * @param progress 应用的当前更新进度
     */
    public void setAgentProgress(final long agentId, final int progress) {
        AppAgentState data = agentStates.get(agentId);
        if (null != data) {
            data.setProgress(progress);
        }
    }

    /**
     * 清空保存的相关数据
     */
    public void clear() {
        // currentEapp is kept; only the three arrays are emptied.
        agentStates.clear();
        activeEapps.clear();
        progressBars.clear();
    }

    /**
     * 设置当前应用
     * @param app 应用对应的EappEntity
     */
    public void setCurrentEapp(EappEntity app) {
        this.currentEapp = app;
    }

    /**
     * 获取当前应用
     */
    public EappEntity getCurrentEapp() {
        return this.currentEapp;
    }

}
