/*
 * Shows the plugin center: a scrolling list split into an installed section and an uninstalled
 * section. Each section holds plugin groups from PluginGroupManager plus extra items supplied by
 * the UI callback. On resume, and whenever a network update or a data-manager message arrives, a
 * worker thread gathers the four lists and posts a task to the main thread. That task creates or
 * updates cached item views and then rebuilds the root layout from that cache. Handlers registered
 * in onCreate receive per-item download, pause, network, install and icon messages, and onDestroy
 * unregisters them, removes the update listener and releases the cached views.
 */
package com.baidu.searchbox.aps.center.ui.center;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.callback.UICallback;
import com.baidu.searchbox.aps.center.callback.UICallback.CommonCmd;
import com.baidu.searchbox.aps.center.callback.UICallback.ListItem;
import com.baidu.searchbox.aps.center.callback.UICallback.PageType;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.net.manager.PluginNetManager;
import com.baidu.searchbox.aps.center.ui.ActionBarBaseActivity;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;
import com.baidu.searchbox.aps.center.ui.PluginIconUpdateManager;
import com.baidu.searchbox.aps.center.ui.detail.PluginDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginCenterActivity extends ActionBarBaseActivity {

    /**
     * Used only for the debug log in getInstalledList.
     */
    private static final String TAG = "PluginCenterActivity";
    
    /**
     * Int extra read by handlePositionIntent; only View.FOCUS_DOWN has an effect, and a missing
     * extra defaults to FOCUS_UP, which does nothing.
     */
    public static final String FOCUS_EXTRA = "FOCUS";
    
    /**
     * Prefix for the map keys of extra items, so an item with id 7 is cached under "ex_7", apart
     * from plugin keys, which are bare package names.
     */
    private static final String EX_TAG = "ex_";

    /**
     * Container rebuilt on every refresh: each category header is followed by that section's
     * cached item views.
     */
    private LinearLayout mRoot;

    /**
     * Scrolled to the bottom by handlePositionIntent when the intent asks for FOCUS_DOWN.
     */
    private ScrollView mScrollView;

    /**
     * Created in initHandler from onCreate, so it is bound to the main looper;
     * refreshPluginListAsync posts all view work to it.
     */
    private Handler mHandler;

    /**
     * Touched by the main thread. Every access goes through
     * synchronized (this).
     */
    private Map<String, PluginCenterListItemView> mPluginListItemViewMap;

    /**
     * Latest launch intent; replaced by onNewIntent and set to null once a bottom scroll has been
     * scheduled, so later refreshes do not scroll again.
     */
    private Intent mIntent;

    /**
     * 以下update 监听部分用于接收升级更新动作
     */

    private PluginNetManager.UpdateListener mUpdateListener = new PluginNetManager.UpdateListener() {

        @Override
        public void onUpdated() {
            // Any update notification reloads the whole list, not one item; added in initListener
            // and removed in clearListener.
            refreshPluginListAsync();
        }
    };

    /**
     * Unregisters the three handlers set in initHandler, so the shared managers stop holding and
     * messaging handlers that belong to this destroyed instance.
     */
    private void clearHandler() {
        PluginCenterDataManager.getInstance(this).setRefreshPluginListHandler(null);
        PluginIconUpdateManager.getInstance(this).setRefreshCenterIconHandler(null);
        PluginCenterDataManager.getInstance(this).setRefreshPluginListItemHandler(null);
    }

    private void clearListener() {
        // Without this, a later update would still call refreshPluginListAsync on the destroyed
        // activity.
        PluginNetManager.getInstance(this).removeUpdateListener(mUpdateListener);
    }

    /**
     * Locked because every access to the map goes through synchronized (this).
     */
    private void clearView() {
        // Calls release on each cached view and skips null entries; the map itself is left filled.
        synchronized (this) {
            Set<String> packageNameSet = mPluginListItemViewMap.keySet();
            if (packageNameSet != null) {
                for (String packageName : packageNameSet) {
                    PluginCenterListItemView itemView = mPluginListItemViewMap.get(packageName);
                    if (itemView == null) {
                        continue;
                    }
                    itemView.release();
                }
            }
        }
    }

    /**
     * Returns null when no UI callback is set; later steps treat a null list like an empty one.
     */
    private List<ListItem> getExtraInstalledList() {
        UICallback callback = CenterCallbackController.getInstance(this).getUICallback();
        return callback == null ? null : callback.getExtraInstalledListItems(this);
    }

    /**
     * Same as the installed variant: null when no UI callback is set.
     */
    private List<ListItem> getExtraUninstalledList() {
        UICallback callback = CenterCallbackController.getInstance(this).getUICallback();
        return callback == null ? null : callback.getExtraUninstalledListItems(this);
    }

    /**
     * Runs on the refresh worker thread and never returns null. A group is kept only if its
     * package is not filtered, has finished init, and has an install plugin that is enabled,
     * visible and not marked needRemove.
     */
    private Map<String, PluginGroup> getInstalledList() {
        Map<String, PluginGroup> list = new HashMap<String, PluginGroup>();
        Map<String, PluginGroup> groupList = PluginGroupManager.getAllPluginGroup(this);
        if (groupList == null) {
            return list;
        }
        Set<String> keySet = groupList.keySet();
        if (keySet == null || keySet.size() == 0) {
            return list;
        }
        for (String key : keySet) {
            if (inFilterList(key)) {
                continue;
            }
            PluginGroup group = groupList.get(key);
            if (group == null) {
                continue;
            }
            // A package whose init has not finished is left out of both sections until a later
            // refresh.
            if (!PluginInitManager.getInstance(this).hasInited(key)) {
                continue;
            }
            // For example, an install plugin with enable true but visible false is skipped here.
            if (group.installPlugin == null || !group.installPlugin.enable || !group.installPlugin.visible
                    || group.installPlugin.needRemove) {
                continue;
            }
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "getInstalledList: " + group.installPlugin.toString());
            }
            list.put(key, group);
        }
        return list;
    }
    
    /**
     * Runs on the main thread at the end of each refresh task, after the views have been re-added.
     */
    private void handlePositionIntent() {
        if (mIntent == null) {
            return;
        }
        final int focus = mIntent.getIntExtra(FOCUS_EXTRA, View.FOCUS_UP);
        // A missing extra yields FOCUS_UP, so nothing happens and mIntent is kept.
        if (focus == View.FOCUS_DOWN) {
            (new Handler()).post(new Runnable() {
                
                @Override
                public void run() {
                    if (mScrollView != null) {
                        // Posting defers the scroll to a later message, after the current refresh
                        // task has finished adding views.
                        mScrollView.fullScroll(focus);
                    }
                }
            });
            // Cleared only after a FOCUS_DOWN scroll; onResume refreshes again and would otherwise
            // scroll to the bottom each time.
            mIntent = null;
        }
    }
    
    /**
     * Returns true only when the callback's filter set contains the name. An empty name, a missing
     * callback or a null set all mean the name is not filtered.
     */
    private boolean inFilterList(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        UICallback callback = CenterCallbackController.getInstance(this).getUICallback();
        if (callback == null) {
            return false;
        }
        Set<String> filterList = callback.getFilterList();
        if (filterList == null) {
            return false;
        }
        if (filterList.contains(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * mHandler takes the current thread's looper, which is the main one because this runs from
     * onCreate. The other three name the main looper explicitly, so messages sent from any thread
     * are handled on the UI thread.
     */
    private void initHandler() {
        mHandler = new Handler();

        Handler refreshPluginListHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 1 triggers a full reload; other codes are ignored.
                if (msg.what == 1) {
                    refreshPluginListAsync();
                }
            }
        };
        PluginCenterDataManager.getInstance(this).setRefreshPluginListHandler(refreshPluginListHandler);

        Handler iconUpdateHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Code 1 carries the package name in obj; an empty name is dropped.
                if (msg.what == 1) {
                    String packageName = (String) msg.obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        refreshIcon(packageName);
                    }
                }
            }
        };
        PluginIconUpdateManager.getInstance(this).setRefreshCenterIconHandler(iconUpdateHandler);

        /**
         * 此handler用于处理下载过程中的一些提示更新，包括：下载中、安装/更新中、在等待网络与非wifi情况下更新网络展示、暂停态展示。
         */
        Handler listItemAsyncHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Codes: 2 pause and 3 downloading, both with progress in arg1 and max in arg2; 4
                // network state; 5 installing. For example, what 3, obj "p", arg1 40, arg2 100
                // sets item p to DOWNLOADING at 40 of 100.
                if (msg.what == 2) {
                    String packageName = (String) msg.obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        int progress = msg.arg1;
                        int max = msg.arg2;
                        refreshPauseState(packageName, progress, max);
                    }

                } else if (msg.what == 3) {
                    String packageName = (String) msg.obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        int progress = msg.arg1;
                        int max = msg.arg2;
                        refreshDownloadState(packageName, progress, max);
                    }

                } else if (msg.what == 4) {
                    String packageName = (String) msg.obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        refreshNetState(packageName);
                    }

                } else if (msg.what == 5) {
                    String packageName = (String) msg.obj;
                    if (!TextUtils.isEmpty(packageName)) {
                        refreshInstallState(packageName);
                    }
                }

            }

        };
        PluginCenterDataManager.getInstance(this).setRefreshPluginListItemHandler(listItemAsyncHandler);
    }

    private void initListener() {
        // Paired with clearListener in onDestroy.
        PluginNetManager.getInstance(this).addUpdateListener(mUpdateListener);
    }

    /**
     * Views and colors are looked up by name from host resources, so this must follow
     * setContentView with the matching layout.
     */
    private void initView() {
        mRoot = (LinearLayout) findViewById(ResourceUtils.getHostIdId("aps_center_item_zone"));
        mRoot.setBackgroundColor(ResourceUtils.getHostColor("aps_center_actionbar_activity_layout_bg"));
        mScrollView = (ScrollView) findViewById(ResourceUtils.getHostIdId("aps_center_srollview"));
    }

    /**
     * Looks the view up under the lock and updates it outside the lock. A message for a package
     * with no cached view yet, such as one arriving before the first refresh, has no effect.
     */
    private void refreshDownloadState(String packageName, int progress, int max) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
        }
        if (itemView != null) {
            itemView.setState(PluginCenterListItemView.State.DOWNLOADING);
            itemView.setProgress(progress, max);
        }
    }

    /**
     * Installed extras show OPEN when the item has an open listener, otherwise ENTER; uninstalled
     * extras always show INSTALL.
     */
    private void refreshExtraPluginListItemView(ListItem listItem, PluginCenterListItemView itemView, boolean isInstalled) {
        if (isInstalled) {
            if (listItem.openListener != null) {
                itemView.setState(PluginCenterListItemView.State.OPEN);
            } else {
                itemView.setState(PluginCenterListItemView.State.ENTER);
            }
            
        } else {
            itemView.setState(PluginCenterListItemView.State.INSTALL);
        }
    }

    /**
     * The icon URL comes from the install plugin, then the download plugin, then the update
     * plugin. Extra items have a null group, so loadIcon gets a null URL and only the
     * package-style key.
     */
    private void refreshIcon(String packageName) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
        }
        if (itemView != null) {

            PluginGroup group = itemView.getGroup();
            String iconUrl = null;

            if (group != null) {
                if (group.installPlugin != null) {
                    iconUrl = group.installPlugin.iconUrl;
                } else if (group.downloadPlugin != null) {
                    iconUrl = group.downloadPlugin.iconUrl;
                } else if (group.updatePlugin != null) {
                    iconUrl = group.updatePlugin.iconUrl;
                }
            }

            itemView.updateIcon(PluginIconGrabber.loadIcon(this, iconUrl, packageName));
        }
    }

    /**
     * Switches the cached view to INSTALLING; unknown keys are ignored.
     */
    private void refreshInstallState(String packageName) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
        }
        if (itemView != null) {
            itemView.setState(PluginCenterListItemView.State.INSTALLING);
        }
    }

    /**
     * Switches the cached view to NET; unknown keys are ignored.
     */
    private void refreshNetState(String packageName) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
        }
        if (itemView != null) {
            itemView.setState(PluginCenterListItemView.State.NET);
        }
    }

    /**
     * Like refreshDownloadState, but shows PAUSE with the last progress.
     */
    private void refreshPauseState(String packageName, int progress, int max) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
        }
        if (itemView != null) {
            itemView.setState(PluginCenterListItemView.State.PAUSE);
            itemView.setProgress(progress, max);
        }
    }

    /**
     * A section header is added if either of its two lists is non-empty. For example, no installed
     * groups plus one installed extra still shows the installed header. Only views already in the
     * cache are added, and plugin order follows HashMap key iteration.
     */
    private void refreshPluginList(Map<String, PluginGroup> installedList,
            Map<String, PluginGroup> uninstalledList, List<ListItem> extraInstalledList, List<ListItem> extraUninstalledList) {

        // Cached views are still children of mRoot from the previous refresh; Android rejects
        // adding a view that already has a parent, so all children are removed first.
        mRoot.removeAllViews();
        PluginCategoryView categoryView;

        if ((installedList != null && installedList.size() > 0)
                || (extraInstalledList != null && extraInstalledList.size() > 0)) {
            categoryView = new PluginCategoryView(this);
            categoryView.setTitle(getResources().getString(ResourceUtils.getHostStringId("aps_center_plugin_category_installed")));
            mRoot.addView(categoryView);
            if (installedList != null) {
                Set<String> keySet = installedList.keySet();
                for (String name : keySet) {
                    PluginCenterListItemView itemView = null;
                    synchronized (this) {
                        if (mPluginListItemViewMap.containsKey(name)) {
                            itemView = mPluginListItemViewMap.get(name);
                        }
                    }
                    if (itemView != null) {
                        mRoot.addView(itemView);
                        // The state comes from the install state cache rather than from the group,
                        // so in-progress downloads survive a rebuild.
                        refreshPluginListItemView(name, itemView);
                    }
                }
            }
            
            

            if (extraInstalledList != null) {
                for (ListItem item : extraInstalledList) {
                    // Must build the same key as updatePluginListItemView(ListItem, boolean), or
                    // the view is not found and the item is silently omitted.
                    String name = EX_TAG + item.getId();
                    PluginCenterListItemView itemView = null;
                    synchronized (this) {
                        if (mPluginListItemViewMap.containsKey(name)) {
                            itemView = mPluginListItemViewMap.get(name);
                        }
                    }
                    if (itemView != null) {
                        mRoot.addView(itemView);
                        refreshExtraPluginListItemView(item, itemView, true);
                    }
                }
            }

        }

        if ((uninstalledList != null && uninstalledList.size() > 0)
                || (extraUninstalledList != null && extraUninstalledList.size() > 0)) {
            categoryView = new PluginCategoryView(this);
            categoryView.setTitle(getResources().getString(ResourceUtils.getHostStringId("aps_center_plugin_category_uninstalled")));
            mRoot.addView(categoryView);
            if (uninstalledList != null) {
                Set<String> keySet = uninstalledList.keySet();
                for (String name : keySet) {
                    PluginCenterListItemView itemView = null;
                    synchronized (this) {
                        if (mPluginListItemViewMap.containsKey(name)) {
                            itemView = mPluginListItemViewMap.get(name);
                        }
                    }

                    if (itemView != null) {
                        mRoot.addView(itemView);
                        refreshPluginListItemView(name, itemView);
                    }
                }
            }

            if (extraUninstalledList != null) {
                for (ListItem item : extraUninstalledList) {
                    String name = EX_TAG + item.getId();
                    PluginCenterListItemView itemView = null;
                    synchronized (this) {
                        if (mPluginListItemViewMap.containsKey(name)) {
                            itemView = mPluginListItemViewMap.get(name);
                        }
                    }
                    if (itemView != null) {
                        mRoot.addView(itemView);
                        refreshExtraPluginListItemView(item, itemView, false);
                    }
                }
            }
        }
    }

    /**
     * Gathering data happens on a worker thread. Creating or updating item views and attaching
     * them to mRoot is posted to mHandler. The maps must be filled before refreshPluginList runs,
     * because it only shows cached views.
     */
    private void refreshPluginListAsync() {

        // Each call starts its own named thread and posts its own task, so overlapping refreshes
        // rebuild the list once per call.
        CommonUtils.newThread(new Runnable() {

            @Override
            public void run() {
                final Map<String, PluginGroup> installedList = getInstalledList();
                final Map<String, PluginGroup> uninstalledList = getUninstalledList();
                
                final List<ListItem> extraInstalledList = getExtraInstalledList();
                final List<ListItem> extraUninstalledList = getExtraUninstalledList();
                
                Runnable task = new Runnable() {
                    
                    @Override
                    public void run() {
                        updatePluginListItemView(installedList, true);
                        updatePluginListItemView(uninstalledList, false);
                        updatePluginListItemView(extraInstalledList, true);
                        updatePluginListItemView(extraUninstalledList, false);
                        refreshPluginList(installedList, uninstalledList, extraInstalledList, extraUninstalledList);
                        // Runs after the views are back in mRoot, so a bottom scroll covers the
                        // new content.
                        handlePositionIntent();
                    }
                };
                mHandler.post(task);
                
            }
        }, "refreshPluginListAsync").start();
    }

    /**
     * Maps sticky codes from InstallStateCache: 1 INSTALL, 3 UPDATE, 2 OPEN or ENTER, 10 or 20
     * DOWNLOADING, 12 or 22 PAUSE, 11 or 21 INSTALLING, and any other value NET. For example, 21
     * gives INSTALLING and 0 gives NET.
     */
    private void refreshPluginListItemView(String packageName, PluginCenterListItemView itemView) {

        int stickyState = InstallStateCache.getInstance(this).getStickyState(packageName);

        if (stickyState == 1) {
            itemView.setState(PluginCenterListItemView.State.INSTALL);

        } else if (stickyState == 3) {
            itemView.setState(PluginCenterListItemView.State.UPDATE);

        } else if (stickyState == 2) {
            // An open listener exists only for installed groups whose default command belongs to
            // this package, as set in updatePluginListItemView.
            if (itemView.hasOpenClickListener()) {
                itemView.setState(PluginCenterListItemView.State.OPEN);
            } else {
                itemView.setState(PluginCenterListItemView.State.ENTER);
            }
            

        } else if (stickyState == 10 || stickyState == 20) {
            itemView.setState(PluginCenterListItemView.State.DOWNLOADING);

        } else if (stickyState == 12 || stickyState == 22) {
            itemView.setState(PluginCenterListItemView.State.PAUSE);

        } else if (stickyState == 11 || stickyState == 21) {
            itemView.setState(PluginCenterListItemView.State.INSTALLING);

        } else {
            itemView.setState(PluginCenterListItemView.State.NET);
        }
    }

    /**
     * Gets or creates the cached view under the lock, and calls init only once, on creation. Each
     * of the three listeners either wraps the item's callback or is set to null, so a reused view
     * keeps no listener from an earlier refresh.
     */
    private void updatePluginListItemView(final ListItem listItem, boolean isInstalled) {

        final String itemName = EX_TAG + listItem.getId();
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(itemName)) {
                itemView = mPluginListItemViewMap.get(itemName);
            }
            if (itemView == null) {
                itemView = new PluginCenterListItemView(this, itemName);
                itemView.init();
                mPluginListItemViewMap.put(itemName, itemView);
            }
        }

        // A null group marks an extra item; refreshIcon then finds no icon URL for it.
        itemView.setGroup(null);

        if (listItem.enterListener != null) {
            itemView.setEnterClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    listItem.enterListener.onClick();

                }
            });
        } else {
            itemView.setEnterClickListener(null);
        }

        if (listItem.openListener != null) {
            itemView.setOpenClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View clickedView) {
                    listItem.openListener.onClick();
                }
            });
        } else {
            itemView.setOpenClickListener(null);
        }

        if (listItem.installListener != null) {
            itemView.setInstallClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View clickedView) {
                    listItem.installListener.onClick();
                }
            });
        } else {
            itemView.setInstallClickListener(null);
        }

        // Colors by section, not by the item's own data.
        itemView.setColor(isInstalled);

        itemView.setTitle(listItem.name);
        itemView.setIcon(listItem.icon);

    }

    /**
     * Plugin variant: enter always opens the detail page with a "package_name" extra and the
     * callback's animations. Open is set only for installed groups with a matching default
     * command, and install is always cleared. Title and icon come from the install, then the
     * download, then the update plugin.
     */
    private void updatePluginListItemView(final String packageName, final PluginGroup group, boolean isInstalled) {
        PluginCenterListItemView itemView = null;
        synchronized (this) {
            if (mPluginListItemViewMap.containsKey(packageName)) {
                itemView = mPluginListItemViewMap.get(packageName);
            }
            if (itemView == null) {
                itemView = new PluginCenterListItemView(this, packageName);
                itemView.init();
                mPluginListItemViewMap.put(packageName, itemView);
            }
        }
        itemView.setGroup(group);
        itemView.setEnterClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(PluginCenterActivity.this, PluginDetailActivity.class);
                intent.putExtra("package_name", packageName);
                CommonUtils.startActivitySafely(PluginCenterActivity.this, intent);
                int enterAnim = CenterCallbackController.getInstance(PluginCenterActivity.this).getUICallback().getStartEnterAnim(PluginCenterActivity.this);
                int exitAnim = CenterCallbackController.getInstance(PluginCenterActivity.this).getUICallback().getStartExitAnim(PluginCenterActivity.this);
                overridePendingTransition(enterAnim, exitAnim);
            }
        });
        
        CommonCmd cmd = null;
        CommonCmd.OnClickListener listener = null;
        
        // An open action is looked for only in the installed section and only when an install
        // plugin exists.
        if (isInstalled) {
            if (group.installPlugin != null) {
                UICallback callback = CenterCallbackController.getInstance(this).getUICallback();
                if (callback != null) {
                    cmd = callback.parseDefaultCmd(this, packageName, group.installPlugin.cmdList);
                    if (cmd != null) {
                        // A command naming another package is ignored. For example, if
                        // parseDefaultCmd returns a command for package b while building a, no
                        // open listener is set, and sticky state 2 shows ENTER.
                        if (TextUtils.equals(cmd.getPackageName(), packageName)) {
                            listener = cmd.listener;
                        }
                    }
                }
    
            }
        }

        
        if (listener != null) {
            final CommonCmd.OnClickListener l = listener;
            itemView.setOpenClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View clickedView) {
                    l.onClick();
                }
            });
        } else {
            itemView.setOpenClickListener(null);
        }
        
        // Plugin groups never get an install listener; only extra items can.
        itemView.setInstallClickListener(null);
        
        itemView.setColor(isInstalled);
        
       

        // Uses the same precedence as refreshIcon, so title and icon come from the same plugin;
        // both stay null if the group has no plugin entry.
        String pluginName = null;
        String iconUrl = null;
        if (group.installPlugin != null) {
            pluginName = group.installPlugin.name;
            iconUrl = group.installPlugin.iconUrl;
        } else if (group.downloadPlugin != null) {
            pluginName = group.downloadPlugin.name;
            iconUrl = group.downloadPlugin.iconUrl;
        } else if (group.updatePlugin != null) {
            pluginName = group.updatePlugin.name;
            iconUrl = group.updatePlugin.iconUrl;
        }
        itemView.setTitle(pluginName);
        itemView.setIcon(PluginIconGrabber.loadIcon(this, iconUrl, packageName));

    }

    /**
     * Skips a null or empty list and null items.
     */
    private void updatePluginListItemView(final List<ListItem> list, boolean isInstalled) {
        if (list == null || list.size() == 0) {
            return;
        }
        
        for (ListItem listItem : list) {
            if (listItem == null) {
                continue;
            }
            
            updatePluginListItemView(listItem, isInstalled);
            
        }
        
    }
    
    /**
     * Skips empty package names and null groups.
     */
    private void updatePluginListItemView(final Map<String, PluginGroup> list, boolean isInstalled) {
        if (list == null || list.size() == 0) {
            return;
        }
        Set<String> keySet = list.keySet();
        if (keySet == null) {
            return;
        }
        for (String packageName : keySet) {
            if (TextUtils.isEmpty(packageName)) {
                continue;
            }
            PluginGroup group = list.get(packageName);
            if (group == null) {
                continue;
            }
            updatePluginListItemView(packageName, group, isInstalled);
        }
    }

    /**
     * A group is excluded when its install plugin is enabled and not needRemove, whether visible
     * or not. Otherwise it is included if its download plugin, or failing that its update plugin,
     * is enabled, visible and not needRemove. An enabled but hidden installed plugin therefore
     * appears in neither section.
     */
    private Map<String, PluginGroup> getUninstalledList() {
        Map<String, PluginGroup> list = new HashMap<String, PluginGroup>();
        Map<String, PluginGroup> groupList = PluginGroupManager.getAllPluginGroup(this);
        if (groupList == null) {
            return list;
        }
        Set<String> keySet = groupList.keySet();
        if (keySet == null || keySet.size() == 0) {
            return list;
        }
        for (String key : keySet) {
            if (inFilterList(key)) {
                continue;
            }
            PluginGroup group = groupList.get(key);
            if (group == null) {
                continue;
            }
            if (!PluginInitManager.getInstance(this).hasInited(key)) {
                continue;
            }
            if (group.installPlugin != null && group.installPlugin.enable && !group.installPlugin.needRemove) {
                continue;
            }
            if (group.downloadPlugin != null && group.downloadPlugin.enable && group.downloadPlugin.visible
                    && !group.downloadPlugin.needRemove) {
                list.put(key, group);
                // The update plugin is checked only when the download plugin does not qualify.
                continue;
            }
            if (group.updatePlugin != null && group.updatePlugin.enable && group.updatePlugin.visible
                    && !group.updatePlugin.needRemove) {
                list.put(key, group);
            }
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Set before super.onCreate so the entry animation comes from the UI callback.
        overridePendingTransition(CenterCallbackController.getInstance(this).getUICallback().getStartEnterAnim(this), CenterCallbackController.getInstance(this).getUICallback().getStartExitAnim(this));
        super.onCreate(savedInstanceState);
        CenterCallbackController.getInstance(this).getUICallback().onActivityCreated(this, savedInstanceState, new PageType(1, null));
        setContentView(ResourceUtils.getHostLayoutId("aps_center_plugin_center_main"));
        setCenterTitle(ResourceUtils.getHostStringId("aps_center_plugin_center_title"));
        initView();
        initHandler();
        initListener();
        // The handlers registered above run on the main looper and cannot fire until onCreate
        // returns, by which time this map exists.
        mPluginListItemViewMap = new HashMap<String, PluginCenterListItemView>();
        PluginIconUpdateManager.getInstance(this).clearRecord();
        // Stored so the first refresh, started by onResume, can apply the FOCUS extra.
        mIntent = getIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown reverses onCreate's setup: listener, handlers, then cached views.
        CenterCallbackController.getInstance(this).getUICallback().onActivityDestroyed(this, new PageType(1, null));
        clearListener();
        clearHandler();
        clearView();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows, and its refresh applies the new FOCUS extra; a null intent closes the
        // page instead.
        mIntent = intent;
        if (intent == null) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle event to the UI callback with the same page type used in every
        // other callback.
        CenterCallbackController.getInstance(this).getUICallback().onActivityPaused(this, new PageType(1, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CenterCallbackController.getInstance(this).getUICallback().onActivityResumed(this, new PageType(1, null));
        // Every return to the foreground reloads both sections.
        refreshPluginListAsync();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the UI callback add its own state to outState.
        CenterCallbackController.getInstance(this).getUICallback().onActivitySaveInstanceState(this, outState, new PageType(1, null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwards the start event to the UI callback.
        CenterCallbackController.getInstance(this).getUICallback().onActivityStarted(this, new PageType(1, null));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards the stop event to the UI callback.
        CenterCallbackController.getInstance(this).getUICallback().onActivityStopped(this, new PageType(1, null));
    }
}
