package com.baidu.hi.widget.list;

/**
 * Callbacks for a pull-to-refresh header, through the pull, release, refreshing, completion and
 * reset stages.
 */
public interface RefreshCallback {
    /**
     * 拉动的时候，下拉头发生位移的时候回调
     *
     * @param translateY       Y轴方向上的位移
     * @param pullDownDistance 下拉头的高度
     */
    void onPullMove(float translateY, float pullDownDistance);

    /**
     * 下拉头开始拉动下拉操作
     */
    void pullToRefresh();

    /**
     * 下拉头下拉距离满足响应条件，可以刷新
     */
    void releaseToRefresh();

    /**
     * 正在刷新
     */
    void refreshing();

    /**
     * 刷新完成
     */
    void onRefreshComplete();

    /**
     * 结束刷新，或者取消刷新回调
     */
    void reset();
}
