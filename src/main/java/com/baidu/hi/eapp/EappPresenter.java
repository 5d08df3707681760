/*
 * Drives the app list screen: queryEapp reads categories and visible apps from the local database
 * through a debounced task. It narrows the categories when the current corp is not authenticated
 * and builds a classified list (common section, recommended headers, fallback apps) and a
 * recommended list. Both lists, with unread and new-app counts, are posted to the view on the UI
 * thread. Editing needs a set order of calls: the caller first snapshots the current lists with
 * the save methods, then editEappsFinished sends the difference and, on success, stores the new
 * order and rebuilds both lists from the database. Otto subscriber methods forward bus events to
 * the owning view, and two of them act only while it is visible.
 */
package com.baidu.hi.eapp;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.baidu.hi.BasePresenter;
import com.baidu.hi.BaseView;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.beep.event.RefreshEapp;
import com.baidu.hi.eapp.model.EappItem;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappCategoryEntity;
import com.baidu.hi.eapp.entity.EappDivider;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappCategoryJsonEntity;
import com.baidu.hi.eapp.entity.json.EappEmptyEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.event.DeleteEappEvent;
import com.baidu.hi.eapp.event.EappShowHidedEvent;
import com.baidu.hi.eapp.event.GetAllEappEvent;
import com.baidu.hi.eapp.event.GetCorpEvent;
import com.baidu.hi.eapp.event.StartEditmodeEvent;
import com.baidu.hi.eapp.event.UpdateEappViewEvent;
import com.baidu.hi.eapp.event.UpdateProgressEvent;
import com.baidu.hi.eapp.event.UpdateUnreadCountEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.task2.DebounceTask;
import com.baidu.hi.ui.EappFragment;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EappPresenter extends BasePresenter<EappPresenter.EappView> {

    /**
     * Holds the work posted by queryEapp; cancelAll drops whatever is still queued in it.
     */
    private final DebounceTask taskRunner = new DebounceTask();
    /**
     * Passed to taskRunner with every query; it starts true and is set false once a load finds
     * more than one visible app, and nothing here sets it back.
     */
    boolean initialLoad = true;
    Dialog dialog = null;

    /**
     * Baseline for an edit: filled by saveViewDataSourceBeforeEdit, compared with the edited list
     * in editEappsFinished, and cleared on the main thread after a successful edit.
     */
    List<EappItem> viewDataSourceBeforeEdit = null;

    /*进入编辑模式前的建议应用数据*/
    List<EappItem> suggestedBeforeEdit = null;

    /**
     * The loading body is handed to the task runner; only the final showEappList call is
     * explicitly posted to the activity's UI thread.
     */
    public void queryEapp() {
        LogUtil.I("EappPresenter", "queryEapp::");
        taskRunner.postCallback(new Runnable() {
            @Override
            public void run() {
                final List<EappCategoryJsonEntity> allCategories = EappCategoryDBUtil.getInstance()
                        .listAll();
                List<EappCategoryJsonEntity> categories;
                // For an unauthenticated corp only categories flagged as unauthenticated are kept;
                // otherwise the full stored list is used as is.
                if (!CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    categories = new ArrayList<>();
                    for (EappCategoryJsonEntity categoryEntity : allCategories) {
                        if (categoryEntity.isUnAuthedCategory()) {
                            categories.add(categoryEntity);
                        }
                    }
                } else {
                    categories = allCategories;
                }

                // The narrowed category list is handed to EappLogic before the apps are read, and
                // the same list drives both classifications below.
                EappLogic.getInstance().setCategories(categories);
                List<EappEntity> eapps = EappDBUtil.getInstance()
                        .getVisibleEappsWithCorpFilter();
                EappLogic.getInstance().removeHiddenEapps(eapps);

                // Counted after hidden apps were removed; a null list counts as 0.
                int eappCount = eapps == null ? 0 : eapps.size();
                SharePermissionLogic.getInstance().setEappEntities(eapps);
                // Example: 0 or 1 app leaves initialLoad true for the next query; 2 or more switch
                // it off for good.
                if (eapps != null && eapps.size() > 1) {
                    initialLoad = false;
                }

                // Both lists come from the same apps and categories; the new-app count below uses
                // the apps and the recommended list, while the unread sum reads only the
                // classified list.
                final List<EappItem> suggested = classifySuggestedEappAfterSearch(eapps, categories);
                final List<EappItem> classified = classifyEappAfterSearch(eapps, categories);

                final int msgUnreadCountSum = EappLogic.getInstance().sumUnreadMsgCount(classified);
                final int newAppNum = EappLogic.getInstance().countNewEapps(eapps, suggested);

                LogUtil.I("EappPresenter", "run:: msgUnreadCountSum->" + msgUnreadCountSum + " newWappNum->" + newAppNum);

                // getActivity is null when the fragment is not attached; then the computed lists
                // are dropped without updating the view.
                FragmentActivity activity = ((EappFragment) getOwner()).getActivity();
                if (activity != null) {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int finalCount = eappCount;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception thrown by the view is logged and swallowed here, so it
                            // never reaches the activity's message loop.
                            try {
                                getOwner().showEappList(msgUnreadCountSum, newAppNum, classified, suggested, finalCount);
                            } catch (Exception e) {
                                LogUtil.e("EappPresenter", "NEWTAB::Eapp::initEappViewDetail exception. " + e.getMessage());
                            }
                        }
                    });
                }
            }
        }, initialLoad);
    }

    /**从普通模式的界面数据中提取常用应用
     */
    public List<EappItem> getCommonEappsFromNormalMode(List<EappItem> currentViewData) {
        List<EappItem> commonEapps = new ArrayList<>();
        // Null or empty input returns a new empty list, never null.
        if (currentViewData == null || currentViewData.size() == 0) {
            return commonEapps;
        }

        // Collects only the leading run of common items: the first EappEntity or
        // EappCategoryEntity that is not common ends the scan, while items of any other class are
        // passed over without being added. Example: [common header, common A, other item, common
        // B, plain category X] gives [common header, A, B].
        for (EappItem eappItem : currentViewData) {
            if (eappItem instanceof EappEntity) {
                if (((EappEntity) eappItem).isCommon()) {
                    commonEapps.add(eappItem);
                } else {
                    break;
                }
            } else if (eappItem instanceof EappCategoryEntity) {
                if (((EappCategoryEntity) eappItem).isCommon()) {
                    commonEapps.add(eappItem);
                } else {
                    break;
                }
            }
        }

        // An empty result is logged as an error but still returned.
        if (commonEapps.size() == 0) {
            LogUtil.e("EappPresenter", "getCommonEappsFromNormalMode :: the count of common eapp is 0.");
        }

        return commonEapps;
    }

    /**
     * Builds the classified list for the normal screen. Apps whose grouping key matches no
     * category stay out of the sections. An authenticated corp gets, in sorted category order, the
     * common category's header, apps and divider, and a header for each recommended category that
     * has apps. When no app fell into any category, every app not flagged common is appended at
     * the end.
     */
    List<EappItem> classifyEappAfterSearch(List<EappEntity> filteredEapps, List<EappCategoryJsonEntity> categories) {
        List<EappItem> temp = new ArrayList<>();

        // Without apps or without categories no grouping happens: the apps are returned unchanged,
        // followed by a divider when a current corp exists but is not authenticated; with no apps
        // the result is empty.
        if (filteredEapps == null || filteredEapps.size() == 0 || categories == null || categories.size() == 0) {
            if (filteredEapps != null && filteredEapps.size() != 0) {
                temp.addAll(filteredEapps);

                /*当前企业未认证时添加分隔项*/
                if (CorpLogic.getInstance().hasCurrentCorp() && !CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    temp.add(new EappDivider());
                }
            }

            return temp;
        }

        List<EappCategoryEntity> categoryEntities2 = EappLogic.getInstance().toCategoryEntities(categories);
        // The output follows this sort (EappCategoryEntity's own ordering), while the map below
        // keeps the stored order of categories.
        Collections.sort(categoryEntities2);

        //分类展示
        Map<Integer, List<EappEntity>> eapps = new LinkedHashMap<>();
        // Distinct keys that received at least one app, with every common app counted under 1; its
        // size decides recommended headers and the fallback below.
        Set<Integer> classIds = new HashSet<>();

        //初始化使得map依照categoryJsonEntity里面的顺序来
        for (EappCategoryJsonEntity category : categories) {
            eapps.put(category.getClassId(), new ArrayList<EappEntity>());
        }

        for (EappEntity eappItem : filteredEapps) {
            // Apps with commonType 1 are grouped under key 1, the class id of the common category;
            // all others under their own class id.
            int classId = eappItem.getCommonType() == 1 ? eappItem.getCommonType() : eappItem.getClassId();
            if (!eapps.containsKey(classId)) {
                //跳过不在分类中的应用
                continue;
            }

            List<EappEntity> list = eapps.get(classId);
            list.add(eappItem);
            eapps.put(classId, list);

            // Worked example: categories 1 (common) and 5, app A with commonType 1 and class 5,
            // app B with class 5. A goes into list 1 and list 5, B into list 5, so list 5 holds
            // [A, B] and classIds is {1, 5}, giving nums 2.
            if (classId != 1) {
                classIds.add(eappItem.getClassId());
            } else {
                //常用应用同时加入其自身的分类
                List<EappEntity> list1 = eapps.get(eappItem.getClassId());
                if (list1 != null) {
                    list1.add(eappItem);
                    eapps.put(eappItem.getClassId(), list1);
                }

                classIds.add(classId);
            }
        }

        int nums = classIds.size();
        //当前企业已认证时，按分类加入常用和推荐应用
        if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
            for (EappCategoryEntity categoryEntity : categoryEntities2) {
                if (categoryEntity.isCommon() || categoryEntity.isRecommended()) {
                    LogUtil.I("EappPresenter", "classifyEappAfterSearchFromDB1:: categoryEntity->" + categoryEntity);
                    List<EappEntity> temp1 = EappLogic.getInstance().filterEappsByIds(eapps.get(categoryEntity.getClassId()), categoryEntity.getAgentIds());
                    LogUtil.I("EappPresenter", "classifyEappAfterSearchFromDB1:: temp->" + temp1);
                    if (temp1.size() > 0) {
                        // The common header is always shown when it has apps, a recommended header
                        // only when at least one app found a category. Recommended apps themselves
                        // are not added here; they come from classifySuggestedEappAfterSearch.
                        if (nums >= 1 || categoryEntity.isCommon()) {
                            temp.add(categoryEntity);
                        }
                        LogUtil.I("EappPresenter", "classifyEappAfterSearchFromDB1:: eapps->" + eapps.get(categoryEntity.getClassId()));

                        if (categoryEntity.isCommon()) {
                            temp.addAll(temp1);
                            temp.add(new EappDivider());
                        }
                    } else if (categoryEntity.isCommon()) {
                        // A common category with no apps still gets its header plus an empty
                        // placeholder item.
                        temp.add(categoryEntity);
                        temp.add(new EappEmptyEntity());
                    }
                }
            }
        }

        //不存在分类应用时，直接把所有的非常用应用加进去
        if (nums == 0) {
            // Keeps the input order; the test here is isCommon, not the commonType value used for
            // grouping above.
            for (int i = 0; i < filteredEapps.size(); i++) {
                EappEntity eappEntity = filteredEapps.get(i);
                if (!eappEntity.isCommon()) {
                    temp.add(eappEntity);
                }
            }
        }

        return temp;
    }

    /**
     * Builds the recommended list: apps are grouped by their own class id only, with no extra key
     * for common apps, and for each recommended category in sorted order its filtered apps are
     * appended with no headers or dividers. It does not check corp authentication, and it returns
     * an empty list when apps or categories are missing.
     */
    List<EappItem> classifySuggestedEappAfterSearch(List<EappEntity> filteredEapps, List<EappCategoryJsonEntity> categories) {
        List<EappItem> temp = new ArrayList<>();

        if (filteredEapps == null || filteredEapps.size() == 0 || categories == null || categories.size() == 0) {
            return temp;
        }

        List<EappCategoryEntity> categoryEntities = EappLogic.getInstance().toCategoryEntities(categories);
        Collections.sort(categoryEntities);
        //分类展示
        Map<Integer, List<EappEntity>> eapps = new LinkedHashMap<>();

        //初始化使得map依照categoryJsonEntity里面的顺序来
        for (EappCategoryJsonEntity category : categories) {
            eapps.put(category.getClassId(), new ArrayList<EappEntity>());
        }

        for (EappEntity eappItem : filteredEapps) {
            int classId = eappItem.getClassId();
            if (!eapps.containsKey(classId)) {
                continue;
            }

            List<EappEntity> list = eapps.get(classId);
            list.add(eappItem);
            eapps.put(classId, list);
        }

        for (EappCategoryEntity categoryEntity : categoryEntities) {
            if (categoryEntity.isRecommended()) {
                LogUtil.I("EappPresenter", "classifySuggestedEappAfterSearchFromDB:: categoryEntity->" + categoryEntity);
                List<EappEntity> temp1 = EappLogic.getInstance().filterEappsByIds(eapps.get(categoryEntity.getClassId()), categoryEntity.getAgentIds());
                LogUtil.I("EappPresenter", "classifySuggestedEappAfterSearchFromDB:: temp->" + temp1);
                if (temp1.size() > 0) {
                    temp.addAll(temp1);
                    LogUtil.I("EappPresenter", "classifySuggestedEappAfterSearchFromDB:: eapps->" + eapps.get(categoryEntity.getClassId()));
                }
            }
        }

        return temp;
    }

    public void cancelAll() {
        taskRunner.cancelAll();
    }

    @Subscribe
    public void onChangeStateEvent(ChangeStateEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onChangeStateEvent");
        if (event != null) {
            EappView eappView = getOwner();
            // -1 marks an unset agent id or state; both must be set for the view to be told.
            if (eappView != null && event.getAngentId() != -1 && event.getState() != -1) {
                eappView.changeState(event.getAngentId(), event.getState());
            }
        }
    }

    @Subscribe
    public void onUpdateUnreadCountEvent(final UpdateUnreadCountEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onUpdateUnreadCountEvent");
        if (event != null) {
            EappView eappView = getOwner();
            // Forwarded when at least one of the two ids is non-zero; 0 on both means nothing to
            // update.
            if (eappView != null && (event.agentId != 0 || event.appAgentId != 0)) {
                eappView.updateUnreadCount(event.agentId, event.appAgentId, event.unreadCount);
            }
        }
    }

    @Subscribe
    public void onUpdateProgressEvent(final UpdateProgressEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onUpdateProgressEvent");
        // Progress updates are dropped while the fragment is not visible.
        if (isViewVisible()) {
            EappView eappView = getOwner();
            if (eappView != null && event != null) {
                eappView.updateProgress(event.getAgentId(), event.getProgress());
            }
        }
    }

    @Subscribe
    public void onGetAllEappEvent(GetAllEappEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onGetAllEappEvent");
        if (event != null) {
            UIEvent.getInstance().send(131110);
            EappView eappView = getOwner();
            if (eappView != null) {
                eappView.init();
            }
        }
    }

    @Subscribe
    public void onGetCorpEvent(GetCorpEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onGetCorpEvent");
        EappView eappView = getOwner();
        if (eappView != null && event != null) {
            // A corp change reloads the whole view through init.
            eappView.init();
        }
    }

    @Subscribe
    public void onRefreshEapp(RefreshEapp event) {
        LogUtil.d("EappPresenter", "otto_event::onGetCorpEvent");
        EappView eappView = getOwner();
        if (eappView != null && event != null) {
            eappView.init();
        }
    }

    @Subscribe
    public void onGetUpdateEappViewEvent(UpdateEappViewEvent event) {
        LogUtil.d("EappPresenter", "otto_event::onGetUpdateEappViewEvent");
        if (isViewVisible()) {
            EappView eappView = getOwner();
            if (eappView != null && event != null) {
                // Only handled while visible: the single app is refreshed first, then the view as
                // a whole.
                eappView.updateEappView(event.getAgentId());
                eappView.update();
            }
        }
    }

    private boolean isViewVisible() {
        return ((EappFragment) getOwner()).isViewVisible();
    }

    @Subscribe
    public void onDeleteEappEvent(final DeleteEappEvent event) {
        LogUtil.I("EappPresenter", "onDeleteEappEvent:: event->" + event);

        if (event != null) {
            EappView eappView = getOwner();
            if (eappView != null) {
                // The deleted app is taken out of the view's data before refreshAfterDelete
                // redraws it.
                eappView.removeDeletedEapp(event);

                /*删除后再更新界面中应用*/
                eappView.refreshAfterDelete();
            }
        }
    }

    @Subscribe
    public void onStartEditModeEvent(StartEditmodeEvent event) {
        LogUtil.I("EappPresenter", "onStartEditModeEvent::");
        EappView eappView = getOwner();
        if (eappView != null && event != null) {
            eappView.startEditMode();
        }
    }

    @Subscribe
    public void onEappShowHidedEvent(EappShowHidedEvent event) {
        LogUtil.I("EappPresenter", "onEappShowHidedEvent:: event->" + event);
        // Only successful unhide events are handled; failures are ignored.
        if (event.isSuccess()) {
            final long agentId = event.getAgentId();
            // The database lookup runs on the thread pool, and showHidedEapp is called from that
            // pool thread as well, not posted to the main thread.
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    EappEntity eapp = EappDBUtil.getInstance().getEappById(agentId);
                    EappView eappView = getOwner();
                    if (eappView != null) {
                        eappView.showHidedEapp(eapp);
                    }
                }
            });
        }
    }

    /**
     * Extracts the recommended section from view data: a category header counts only at index 0,
     * every EappEntity is kept, and all other items are dropped. A result with at most one item
     * means no recommended apps. Example: [header, A, B] stays [header, A, B]; [header, other
     * item] shrinks to [header] and becomes empty; [A] alone also gives an empty list.
     */
    public List<EappItem> getSuggestedEapps(List<EappItem> viewDataSource) {
        List<EappItem> suggestedEapps = new ArrayList<>();
        if (viewDataSource == null || viewDataSource.size() == 0) {
            return suggestedEapps;
        }

        /*只有一个分类项时返回空列表*/
        if (viewDataSource.size() == 1 && viewDataSource.get(0) instanceof EappCategoryEntity) {
            return suggestedEapps;
        }

        for (int i = 0; i < viewDataSource.size(); i++) {
            EappItem item = viewDataSource.get(i);
            if (item instanceof EappCategoryEntity && i == 0) {
                suggestedEapps.add(item);
            }

            if (item instanceof EappEntity) {
                suggestedEapps.add(item);
            }
        }

        if (suggestedEapps.size() <= 1) {
            //过滤后为空或只有一项，则视为推荐里面没有应用
            return new ArrayList<>();
        }

        return suggestedEapps;
    }

    public void saveSuggestedViewDataSourceBeforeEdit(List<EappItem> viewDataSource) {
        // Reset before the null check, so after any call the getter sees a list, empty for null or
        // empty input.
        suggestedBeforeEdit = new ArrayList<>();
        if (viewDataSource == null || viewDataSource.size() == 0) {
            return;
        }

        for (int j = 0; j < viewDataSource.size(); j++) {
            EappItem item = viewDataSource.get(j);
            // Entities are cloned so edits made to the shown items do not change the snapshot,
            // while other items are shared. An entity whose clone fails is left out and its stack
            // trace printed.
            if (item instanceof EappEntity) {
                try {
                    EappEntity cloneEntity = ((EappEntity) item).cloneEntity();
                    suggestedBeforeEdit.add(cloneEntity);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            } else {
                suggestedBeforeEdit.add(item);
            }
        }

        LogUtil.I("EappPresenter", "saveSuggestedViewDataSourceBeforeEdit:: suggestedBeforeEdit.size()->" + suggestedBeforeEdit.size());
    }

    public void saveViewDataSourceBeforeEdit(List<EappItem> viewDataSource) {
        viewDataSourceBeforeEdit = new ArrayList<>();
        if (viewDataSource == null || viewDataSource.size() == 0) {
            return;
        }
        for (int j = 0; j < viewDataSource.size(); j++) {
            EappItem item = viewDataSource.get(j);
            // Same copying rule as the recommended snapshot; this one is the baseline that
            // editEappsFinished compares against.
            if (item instanceof EappEntity) {
                try {
                    EappEntity cloneEntity = ((EappEntity) item).cloneEntity();
                    viewDataSourceBeforeEdit.add(cloneEntity);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            } else {
                viewDataSourceBeforeEdit.add(item);
            }
        }

        LogUtil.I("EappPresenter", "saveViewDataSourceBeforeEdit:: beforeEdit.size()->" + viewDataSourceBeforeEdit.size());
    }

    /**
     * Returns the stored list itself, not a copy, or a fresh empty list if nothing was saved yet.
     */
    public List<EappItem> getViewDataSourceBeforeEdit() {
        return viewDataSourceBeforeEdit == null ? new ArrayList<EappItem>() : viewDataSourceBeforeEdit;
    }

    public List<EappItem> getSuggestedBeforeEdit() {
        return suggestedBeforeEdit == null ? new ArrayList<EappItem>() : suggestedBeforeEdit;
    }

    /*编辑结果非空但没有agent_ids时返回false，否则发送请求并返回true*/
    public boolean editEappsFinished(final List<EappItem> editedEapps) {
        // The baseline comes from saveViewDataSourceBeforeEdit; if that never ran, the field
        // passed here is null.
        JSONObject jsonObject = EappLogic.getInstance().buildEditJson(viewDataSourceBeforeEdit, editedEapps);
        LogUtil.I("EappPresenter", "editEappsFinished:: jsonObject->" + jsonObject.toString());
        // A non-empty edit whose JSON has no agent_ids, or an empty array, stops here with false
        // and no request; a null or empty edit list skips this check and is still sent. A
        // JSONException is printed and the request goes ahead.
        if (editedEapps != null && editedEapps.size() != 0) {
            try {
                if (!jsonObject.has("agent_ids") || jsonObject.getJSONArray("agent_ids").length() == 0) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtil.I("EappPresenter", "editEappsFinished:: 准备发送请求");
        // true only means the request was handed to editEapps; the outcome arrives through these
        // callbacks.
        EappLogic.getInstance().editEapps(jsonObject, new EappLogic.EditCallback() {
            @Override
            public void onEditSuccess() {
                //操作成功后更新数据库
                EappLogic.getInstance().saveEditedOrder(viewDataSourceBeforeEdit, editedEapps);

                /*更新数据库中常用应用分类的agent_ids*/
                List<Long> commonAgentIds = new ArrayList<>();
                // Agent ids of edited entities with commonType 1, in edited order, replace the
                // stored ids of category 1; an edit with none of them writes an empty list.
                if (editedEapps != null) {
                    for (EappItem eappItem : editedEapps) {
                        if (eappItem instanceof EappEntity && ((EappEntity) eappItem).getCommonType() == 1) {
                            commonAgentIds.add(((EappEntity) eappItem).getAgentId());
                        }
                    }
                }
                EappCategoryDBUtil.getInstance().updateAgentIds(1, commonAgentIds);

                /*重新从数据库刷新界面*/
                List<EappEntity> eapps = EappDBUtil.getInstance()
                        .getVisibleEappsWithCorpFilter();
                // The lists are rebuilt from the database after the writes above, so the screen
                // shows what was stored rather than the edited list itself.
                EappLogic.getInstance().removeHiddenEapps(eapps);
                List<EappCategoryJsonEntity> categories = EappCategoryDBUtil.getInstance()
                        .listAll();
                final List<EappItem> suggested = classifySuggestedEappAfterSearch(eapps, categories);
                final List<EappItem> classified = classifyEappAfterSearch(eapps, categories);

                final int msgUnreadCountSum = EappLogic.getInstance()
                        .sumUnreadMsgCount(classified);
                final int newAppNum = EappLogic.getInstance().countNewEapps(eapps, suggested);

                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The snapshot is cleared before the view is updated, so the next edit
                        // needs a fresh save.
                        viewDataSourceBeforeEdit.clear();
                        getOwner().showClassifiedEapps(classified, suggested, msgUnreadCountSum, newAppNum);
                    }
                });
            }

            @Override
            public void onEditFailed(boolean needReload) {
                CommonUtils.showToast(R.string.send_intent_not_found_activity);
                // The view is told on the main thread; reloadEapps runs only when the callback
                // asks for it, after the notice has been posted.
                HiApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        getOwner().onEditFailed();
                    }
                });

                if (needReload) {
                    EappLogic.getInstance().reloadEapps();
                }
            }
        });
        return true;
    }

    /**
     * Callbacks the presenter drives; queryEapp and isViewVisible cast the owner to EappFragment,
     * so the implementing view must be that fragment.
     */
    public interface EappView extends BaseView {
        void updateProgress(long agentId, int progress);

        void changeState(long agentId, int state);

        /**
         * list is the classified list, list1 the recommended one, and eappCount the visible app
         * count after hidden apps were removed.
         */
        void showEappList(int msgUnreadCountSum, int newAppNum, List<EappItem> list, List<EappItem> list1, int eappCount);

        void removeDeletedEapp(DeleteEappEvent event);

        /**
         * Used after a successful edit; unlike showEappList it takes no app count.
         */
        void showClassifiedEapps(List<EappItem> classified, List<EappItem> suggested, int msgUnreadCount, int newAppNum);

        void showHidedEapp(EappEntity eapp);

        void updateEappView(long appAgentId);

        void updateUnreadCount(long agentId, long appAgentId, int unreadCount);

        void init();

        void update();

        /**
         * 重新刷新eapp列表
         */
        void refreshAfterDelete();

        void onEditFailed();

        void startEditMode();
    }
}
