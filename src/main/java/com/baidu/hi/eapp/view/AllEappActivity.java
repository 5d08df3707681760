/*
 * Shows the full app list grouped by category. initParam binds an adapter, clears the
 * "new_app_list" preference and queues a background task. The task loads categories and visible
 * apps, groups them into one flat list of category headers, each followed by its apps, and posts
 * that list to the main thread. The same task is queued again on every EappShowHidedEvent, which
 * arrives through the event bus that the activity joins in onCreate and leaves in onDestroy.
 */
package com.baidu.hi.eapp.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GlobalSearchEappActivity;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.adapter.EappListAdapter;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.event.EappShowHidedEvent;
import com.baidu.hi.eapp.controller.LoadingController;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logreport.EappReport;
import com.baidu.hi.utils.LogReporter;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.widget.GifView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 全部应用列表页
 */
public class AllEappActivity extends BaseActivity {
    private static final String TAG = "AllEappActivity";
    
    /**
     * This empty list is only the first data set; each finished task replaces it with its own
     * result list.
     */
    private final List<EappItem> items = new ArrayList<>();
	EappListAdapter adapter;

    /**
     * This controller shows or hides a loading overlay through mHandler when show or hide events
     * arrive.
     */
    private final LoadingController eappEditFinishStub = new LoadingController();
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets the @Subscribe method receive events; the matching unregister is in
        // onDestroy.
        HiApplication.getInstance().registerBus(this);
    }
    
    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_all_eapp;
    }

    @Override
    protected void initView(Context context) {
        eappList = (ListView) findViewById(R.id.eapp_ltv);
        searchBox = (TextView) findViewById(R.id.search_box);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Operation 8 with searchEntry 2 gives a search report whose param entry is 2.
				EappReport log = new EappReport(8, 2);
	        	LogReporter.getInstance().reportLogDirect(log);
				cleanStartActivity(new Intent(AllEappActivity.this, GlobalSearchEappActivity.class));
			}
		});
    }

    @Override
    protected void checkFling(int direction) {
        // Only direction 4 closes the page; every other fling is ignored.
        switch(direction) {
        case 4:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void initParam(Context context) {
		// These ids go to the adapter as notification agent ids before the preference below is
		// cleared.
		final Set<Long> unlookedIds = NewFeatureFlags.loadIdSet(1000002L);
        PreferenceUtil.putNotificationString("new_app_list", "");
		adapter = new EappListAdapter(this);
		adapter.setDataSet(items);
		adapter.setNotificationAgentIds(unlookedIds);
		eappList.setAdapter(adapter);
		// Database reads run on the pool thread, and the adapter is touched only in the Runnable
		// posted back to the main thread.
		ThreadPoolManager.getInstance().addTask(getTask());
	}
    
	private Runnable getTask() {
		return  new Runnable() {
			@Override
			public void run() {
			 	List<EappCategoryJsonEntity> categories = EappCategoryDBUtil.getInstance().listAll();
			 	
				// When the current corp is not authed, only categories whose isUnAuthedCategory()
				// is true are kept, and EappLogic receives that filtered list.
				if(!CorpLogic.getInstance().isCurrentCorpAuthed()){
					List<EappCategoryJsonEntity> unAuthedEappCategoryList =  new ArrayList<EappCategoryJsonEntity>();
					for(EappCategoryJsonEntity eappCategoryJsonEntity : categories){
						if(eappCategoryJsonEntity.isUnAuthedCategory()){
							unAuthedEappCategoryList.add(eappCategoryJsonEntity);
						}
					}
					categories = unAuthedEappCategoryList;
				}
			 	
			 	EappLogic.getInstance().setCategories(categories);
			 	List<EappEntity> eapps = EappDBUtil.getInstance().getVisibleEapps();

                EappLogic.getInstance().removeHiddenEapps(eapps);
			 	final List<EappItem> result = classifyEappAfterSearchFromDB(eapps, categories);
				HiApplication.getInstance().runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.setDataSet(result);
                        View animationView = findViewById(R.id.hi_loading_animation_layout);
                        // An empty result shows the empty animation; otherwise the animation view,
                        // if it was ever inflated, is hidden.
                        if (adapter.getCount() ==0) {
                            showEmptyAnimation();
                        } else if (animationView != null) {
                            animationView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
					}
				});
			}
		};
	}
    
	@Subscribe
	public void onEappShowHidedEvent(EappShowHidedEvent event) {
		LogUtil.I(TAG, "onEappShowHidedEvent:: event->" + event);
		
        if (event.isShow()) {
        	// The overlay is shown or hidden according to the event, and the list is reloaded in
        	// both cases.
        	eappEditFinishStub.show(this, mHandler, R.string.loading);
        } else {
        	eappEditFinishStub.hide(this, mHandler);
        }
        
		ThreadPoolManager.getInstance().addTask(getTask());
	}

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        return dispatchTouchProcess(event);
    }

    void showEmptyAnimation() {
        // The stub is looked up and inflated only once, and the field then stays set, so later
        // calls go straight to the inflated layout.
        if (mAnimationViewStub == null) {
            mAnimationViewStub = (ViewStub) findViewById(R.id.hi_loading_animation_stub);
            if (mAnimationViewStub != null) {
                mAnimationViewStub.inflate();
            }
        }
        View animationView = findViewById(R.id.hi_loading_animation_layout);
        // The inflated layout must contain this view, since no null check guards it.
        animationView.setVisibility(View.VISIBLE);
        GifView gifView = (GifView) animationView.findViewById(R.id.gif_view);
        if (gifView != null) {
            gifView.setType(7);
        }
    }

    /**
     * 将EappEntity重新分类
     * 分类后的List里，存放的是ListView将要显示的 时候的分类标签以及分类所包含的应用集合，其中混有应用类别对象
     * @param eapps 数据库中取出的要展示的应用信息
     * @param categories 数据库中取出的类别信息，每个类别里都包含有应用的信息
     */
    List<EappItem> classifyEappAfterSearchFromDB(List<EappEntity> eapps, List<EappCategoryJsonEntity> categories) {
        //存放分类好的混合EappCategoryEntity和EappEntity的List
        List<EappItem> filteredEapps = new ArrayList<EappItem> ();

        // With no apps the result is empty even when categories exist.
        if (eapps == null || eapps.size() == 0) {
            return filteredEapps;
        }

        //没有分类就直接全量添加
        if (categories == null || categories.size() == 0) {
            // Without categories the apps are added in their given order, with no headers.
            filteredEapps.addAll(eapps);
        } else {
            List<EappCategoryEntity> catList = EappLogic.getInstance().toCategoryEntities(categories);

            // Header order follows the compareTo of EappCategoryEntity, not the order of
            // categories.
            Collections.sort(catList);

            //存放从数据库取出分类过的数据，按类别存放
            Map<Integer, List<EappEntity>> eappsHasCategory = new LinkedHashMap<Integer, List<EappEntity>> ();
            //存放含有应用的类别的ClassId
            Set<Integer> lastCategId = new HashSet<Integer> ();

            for (EappCategoryJsonEntity category : categories) {
                // There is one empty bucket per category classId, and an app whose classId has no
                // bucket is left out of the grouped output.
                eappsHasCategory.put(category.getClassId(), new ArrayList<EappEntity>());
            }

            //分类
            for (EappEntity eappEntity : eapps) {
                //检查该分类是否存在于分类内
                int classId = eappEntity.getClassId();

                if (eappsHasCategory.containsKey(classId)) {
                    List<EappEntity> tmpList = eappsHasCategory.get(classId);
                    tmpList.add(eappEntity);
                    eappsHasCategory.put(classId, tmpList);
                    lastCategId.add(classId);
                }
            }

            // This counts the categories that received at least one app.
            int hasCategorySize = lastCategId.size();

            //封装
            for (EappCategoryEntity categoryEntity : catList) {
            	LogUtil.I(TAG, "classifyEappAfterSearchFromDB:: categoryEntity->" + categoryEntity);
            	// Example: with categories A (id 1) and B (id 2) and apps x and y in class 1 and z
            	// in class 3, bucket 1 holds x and y, bucket 2 is empty and z is dropped. Bucket 1
            	// is then narrowed by A's agent ids.
            	final List<EappItem> temp = new ArrayList<EappItem>(EappLogic.getInstance().filterEappsByIds(eappsHasCategory.get(categoryEntity.getClassId()), categoryEntity.getAgentIds()));
            	LogUtil.I(TAG, "classifyEappAfterSearchFromDB:: temp->" + temp);
            	// A header is added only when its filtered apps are non-empty, so B in the example
            	// above gets no header.
            	if (temp.size() > 0 && hasCategorySize > 0) {
                    filteredEapps.add(categoryEntity);
                    filteredEapps.addAll(temp);
                    LogUtil.I(TAG, "classifyEappAfterSearchFromDB:: eapps->" + eappsHasCategory.get(categoryEntity.getClassId()));
                }
            }

            // 如果没有应用属于任何类别，则直接放全部非常用的应用信息
            if (hasCategorySize == 0) {
                //如果没有应用类目，就直接拼接
                for (int i = 0; i < eapps.size(); i++) {
                    EappEntity tmpEntity = eapps.get(i);
                    // In this fallback, apps marked common are skipped, unlike the no-category
                    // branch, which adds every app.
                    if (!tmpEntity.isCommon()) {
                        filteredEapps.add(tmpEntity);
                    }
                }
            }

        }

        return filteredEapps;
    }

    private TextView searchBox;
    private ListView eappList;
    private ViewStub mAnimationViewStub = null;
}
