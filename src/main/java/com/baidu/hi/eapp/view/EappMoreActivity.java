/*
 * Shows a list of apps that can be added, leaving out those already installed. Setup creates a
 * MoreAdapter over the shared items list and, when online, hands this activity to DataLoader as
 * the callback for UI_REFRESH_EVENT. loadData caches installed apps by agentId, and loadFinish
 * starts a search. Its results arrive on the event bus as SearchEappEvent and are filtered and
 * appended in updateUI. Other bus events redraw rows or move progress bars, and the loading
 * overlay comes from a ViewStub inflated on first use.
 */
package com.baidu.hi.eapp.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.adapter.MoreAdapter;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.event.SearchEappEvent;
import com.baidu.hi.eapp.event.UpdateProgressEvent;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.GifView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EappMoreActivity extends BaseActivity implements DataLoadListener {
    private static final String TAG = "EappMoreActivity";
    /**
     * Request code passed to DataLoader and checked in both loadData and loadFinish; both methods
     * ignore any other code.
     */
    private static final int UI_REFRESH_EVENT = 100;

    private MoreAdapter adapter;
    private ListView eappList;
    /**
     * Installed apps keyed by agentId. Only the key lookup in updateUI uses this map, so a
     * duplicate agentId simply replaces the earlier entry.
     */
    private final LongSparseArray<EappEntity> installedEapps = new LongSparseArray<>();
    /**
     * Backing list shared with the adapter. updateUI appends to it in place, so batches of results
     * accumulate rather than replace each other.
     */
    private final List<EappEntity> items = new ArrayList<>();
    private ViewStub mAnimationViewStub = null;
    private View mAnimationView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the @Subscribe methods below receive events. onDestroy undoes it so the
        // bus keeps no reference to a destroyed activity.
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    /**
     * 加载七彩石数据
     */
    @Override
    public void loadData(int dataFormat) {
        switch (dataFormat) {
            case UI_REFRESH_EVENT:
                // Fills installedEapps, which updateUI uses to drop installed entries, so this
                // must finish before search results arrive.
                List<EappEntity> installed = EappDBUtil.getInstance().getVisibleEapps();
                for (EappEntity entity : installed) {
                    installedEapps.put(entity.getAgentId(), entity);
                    LogUtil.d(TAG, "-----放入map的agentId--->" + entity.getAgentId() + "-----");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void loadFinish(int dataFormat) {
        switch (dataFormat) {
            case UI_REFRESH_EVENT:
                // The null keyword matters: updateUI only accepts results whose keyword is null,
                // so only searches started like this one fill the list.
                EappLogic.getInstance().searchEapps(null, 1, true);
                break;
            default:
                break;
        }
    }
    
    /**
     * 七彩石状态改变后刷新列表
     * @param event 事件
     */
    @Subscribe
    public void onChangeStateEvent(final ChangeStateEvent event) {
        LogUtil.d(TAG, "-onChangeStateEvent-agentId->" + event.getAngentId() + "-state->" + event.getState());
        // Only redraws existing rows; the items list itself is unchanged.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 搜索七彩石成功
     * @param event 事件
     */
    @Subscribe
    public void onSearchEappEvent(final SearchEappEvent event) {
        if (event != null) {
            updateUI(event.getResult(), event.getKeyWord(), event.isLast());
        }
    }
    
    /**
     * 更新下载进度
     * @param event 事件
     */
    @Subscribe
    public void onUpdateProgressEvent(final UpdateProgressEvent event) {
        if (event != null) {
            LogUtil.d(TAG, "-----agentId--->" + event.getAgentId() + "-----progress---> " + event.getProgress());
            updateProgress(event.getAgentId(), event.getProgress());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eapp_more;
    }

    @Override
    protected void initView(final Context context) {
        eappList = (ListView) findViewById(R.id.eapp_ltv);
    }

    @Override
    protected void initParam(final Context context) {
        // The notification id set is read before the preference below is cleared, and it is then
        // handed to the adapter.
        Set<Long> notificationAgentIds = NewFeatureFlags.loadIdSet(1000002L);
        PreferenceUtil.putNotificationString("new_app_list", "");

        adapter = new MoreAdapter(this);
        adapter.setDataSet(items);
        adapter.setNotificationAgentIds(notificationAgentIds);
        eappList.setAdapter(adapter);

        if (NetworkUtil.isConnected()) {
            // Both branches show the overlay, so mAnimationView exists by the time updateUI hides
            // it; the type passed sets the GifView's display.
            showLoadingAnimation(0);
            DataLoader.getInstance().loadWithCallback(this, UI_REFRESH_EVENT, this);
        } else {
            showLoadingAnimation(4);
        }
    }

    @Override
    protected Handler initHandler() {
        // This screen uses no handler.
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        // no op
    }


    /**
     * 更新下载进度
     * @param agentId id
     * @param progress 进度
     */
    private void updateProgress(final long agentId, final int progress) {
        // Progress bars are looked up through ActiveEappManager by agentId; when none is
        // registered for that id, the update is dropped.
        ProgressBar progressBar = ActiveEappManager.getInstance().getProgressBar(agentId);
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
    
    /**
     * 用搜索结果刷新七彩石列表，已安装的应用会被过滤掉
     * @param result 搜索结果
     */
    private void updateUI(final List<EappEntity> result, final String keyword, final boolean isLast) {
        // Results from keyword searches are ignored. The filtering below removes entries from the
        // event's own list before copying it.
        if (result != null && keyword == null) {
            for (int i = 0; i < result.size(); i++) {
                LogUtil.d(TAG, "-----search回来的agentId--->" + result.get(i).getAgentId() + "-----");
                // indexOfKey is negative when the agentId is absent, so only installed apps are
                // removed. Removal shifts later elements left, so i is decremented to recheck the
                // same index: with [A,B,C] and A installed, A is removed and B is checked next at
                // index 0.
                if (installedEapps.indexOfKey(result.get(i).getAgentId()) >= 0) {
                    LogUtil.d(TAG, "-----删除的agentId--->" + result.get(i).getAgentId() + "-----");
                    result.remove(i);
                    i--;
                }
            }
            items.addAll(result);
            LogUtil.d(TAG, "items.size->" + items.size());
            // The overlay is hidden as soon as any item exists. The empty-state animation shows
            // only when this was the last batch and nothing remains, so an empty earlier batch
            // leaves the loading view up.
            if (items.size() > 0) {
                mAnimationView.setVisibility(View.GONE);
                mAnimationViewStub.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else if (isLast) {
                LogUtil.d(TAG, "-----eapplogic.processResponseFromSearchList-----没有可用的应用");
                showLoadingAnimation(5);
            }
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }
    
    @Override
    protected void checkFling(final int rightToLeft) {
        // Only the value 4 closes the screen; every other value is ignored.
        if (rightToLeft == 4) {
            finish();
        }
    }
    
    private void showLoadingAnimation(final int type) {
        // The stub is looked up and inflated only on the first call. Once mAnimationViewStub is
        // set, later calls reuse the inflated layout, found below by its own id.
        if (mAnimationViewStub == null) {
            mAnimationViewStub = (ViewStub) findViewById(R.id.hi_loading_animation_stub);
            if (mAnimationViewStub != null) {
                mAnimationView = mAnimationViewStub.inflate();
            }
        }
        mAnimationView = findViewById(R.id.hi_loading_animation_layout);
        mAnimationView.setVisibility(View.VISIBLE);
        GifView gifView = (GifView) mAnimationView.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(type);
        }
    }
}
