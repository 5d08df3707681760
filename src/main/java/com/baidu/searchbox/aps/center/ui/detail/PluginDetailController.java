/*
 * Drives a plugin detail screen: it inflates and styles one PluginView, follows install-state
 * changes for the group's active plugin, and hands the view to one DetailStateHandler per display
 * state. Control enters through onViewAttached, which registers a listener and applies the cached
 * sticky state; every later change arrives on that listener, is posted to the UI thread, and goes
 * through updateState. updateState maps the numeric code to a PluginState and fetches or creates
 * the cached handler, binding it only when the display state changes, then refreshes it. Download
 * progress is forwarded only while the current handler is a DownloadingStateUpdater. detach clears
 * the back-references between the controller, its view and its handlers.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.activator.TargetActivatorProxy;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PluginDetailController {

    /**
     * Holds the application context of the constructor's argument; the inflation in bindViews uses
     * the original context instead.
     */
    private Context context;
    private PluginView pluginView;
    private PluginGroupManager.PluginGroup pluginGroup;
    /**
     * One handler per display state, filled lazily by getHandler and reused for every code that
     * maps to the same state.
     */
    private Map<PluginState, DetailStateHandler> controllers;
    /**
     * Display state last bound; starts as UNKNWON, which no code maps to, so the first getHandler
     * call always binds.
     */
    private PluginState state;
    /**
     * Last code applied by updateState; -1 until the first one.
     */
    private int stateCode;
    /**
     * Result code 3 restarts the reported package through TargetActivatorProxy; every other result
     * code is ignored.
     */
    private PluginInstallCallback installCallback = new PluginInstallCallback() {
        @Override
        public void onResult(String pkgName, int resultCode, String message) {
            // Both the reported package and this group's active package must be non-empty,
            // otherwise the result is dropped.
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(getPluginPackageName())) {
                return;
            }
            switch (resultCode) {
                case 3:
                    TargetActivatorProxy.doRestart(context, pkgName);
                    break;
            }
        }
    };
    /**
     * Both callbacks post their work to the UI thread before touching the view or the handler
     * cache.
     */
    private PluginStateChangeListener stateListener = new PluginStateChangeListener() {
        @Override
        public void onDownloadUpdate(String pkgName,
                final PluginInstallManager.DownloadProgressData progress) {
            CommonUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getCurrentHandler goes through getHandler, so it may create and bind a
                    // handler here; it is a DownloadingStateUpdater only when the current code is
                    // 10–14 or 20–24.
                    DetailStateHandler handler = getCurrentHandler();
                    if (handler instanceof DownloadingStateUpdater && progress != null) {
                        DownloadingStateUpdater updater = (DownloadingStateUpdater) handler;
                        // The package name passed on comes from the progress data, not from the
                        // callback's pkgName argument.
                        updater.bindDownloadProgress(pluginView, pluginGroup, progress.packageName,
                                progress.currentBytes, progress.totalBytes, progress.speed);
                    }
                }
            });
        }

        @Override
        public void onStateChanged(String pkgName, final int newStateCode) {
            CommonUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateState(newStateCode);
                }
            });
        }
    };

    /**
     * The view is styled here but shows no plugin data until a state code is applied, normally
     * from onViewAttached.
     */
    public PluginDetailController(Context context, PluginGroup pluginGroup) {
        this.context = context.getApplicationContext();
        this.pluginGroup = pluginGroup;
        this.state = PluginState.UNKNWON;
        this.stateCode = -1;
        this.controllers = new HashMap<PluginState, DetailStateHandler>();
        bindViews(context);
    }

    /**
     * A repeated code is ignored; otherwise the code is recorded, getHandler rebinds only on a
     * change of display state, and the handler is refreshed with the exact code. Example: 10 then
     * 11 both map to DOWNLOADING, so only refresh runs; 11 then 2 binds InstalledStateHandler and
     * then refreshes it.
     */
    public void updateState(int newStateCode) {
        if (this.stateCode == newStateCode) {
            return;
        }
        this.stateCode = newStateCode;
        DetailStateHandler handler = getHandler(newStateCode);
        handler.refresh(this.pluginView, pluginGroup, newStateCode);
    }

    /**
     * Returns null only for UNKNWON, which stateForCode never produces, so getHandler always
     * receives a handler.
     */
    private DetailStateHandler createHandler(PluginState state) {
        DetailStateHandler controller = null;
        switch (state) {
            case NOT_DOWNLOADED:
                controller = new UninstalledPluginBinder();
                break;
            case INSTALLED:
                controller = new InstalledStateHandler();
                break;
            case HAS_UPDATE:
                controller = new UpdateStateUpdater();
                break;
            case DOWNLOADING:
                controller = new DownloadingStateUpdater();
                break;
            default:
                break;
        }
        if (controller != null) {
            // Gives the handler its back-reference to this controller; detach clears it again.
            controller.setController(this);
        }
        return controller;
    }

    // Maps an install state code onto the state shown by the detail view.
    private PluginState stateForCode(int stateCode) {
        PluginState state;
        // Codes 10–14 and 20–24 all show as downloading; any unlisted code, including -1, falls
        // back to NOT_DOWNLOADED. Example: 22 gives DOWNLOADING, 5 gives NOT_DOWNLOADED.
        switch (stateCode) {
            case 1:
                state = PluginState.NOT_DOWNLOADED;
                break;
            case 2:
                state = PluginState.INSTALLED;
                break;
            case 3:
                state = PluginState.HAS_UPDATE;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                state = PluginState.DOWNLOADING;
                break;
            default:
                state = PluginState.NOT_DOWNLOADED;
                break;
        }
        return state;
    }

    /**
     * Inflates the common layout once, guarded by the null check, and applies host colors and
     * drawables looked up by name through ResourceUtils. The inflated root must be a PluginView,
     * and each looked-up ID must exist in it, because the results are cast and used without
     * checks.
     */
    private void bindViews(Context context) {
        if (this.pluginView == null) {
            View view = LayoutInflater.from(context).inflate(
                    ResourceUtils.getHostLayoutId("aps_center_plugin_detail_common"), null);
            this.pluginView = (PluginView) view;
            pluginView.setBackgroundColor(ResourceUtils
                    .getHostColor("aps_center_plugin_detail_out_layout_bg"));

            ImageView iv = (ImageView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_icon"));
            // Night mode is read only here at inflation, so the icon's half alpha is not updated
            // if the mode changes later.
            if (PluginManager.isInNightMode()) {
                iv.setAlpha(0.5f);
            }

            LinearLayout detail = (LinearLayout) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_head"));
            detail.setBackground(ResourceUtils.getHostDrawable("aps_center_plugin_content_bg"));

            RelativeLayout downloading = (RelativeLayout) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading"));
            downloading.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_content_bg"));

            TextView name = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_name"));
            name.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_dark"));

            TextView desp = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_state"));
            desp.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));


            pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_apk_size_line"))
                    .setBackgroundColor(ResourceUtils
                            .getHostColor("aps_center_plugin_apk_size_line"));
            TextView plugin_apk_size = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_apk_size"));
            plugin_apk_size.setTextColor(ResourceUtils
                    .getHostColor("aps_center_plugin_text_light"));

            pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_line1"))
                    .setBackgroundColor(ResourceUtils.getHostColor("aps_center_plugin_line"));
            TextView desp2 = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_discription"));
            desp2.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));

            pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_line2"))
                    .setBackgroundColor(ResourceUtils.getHostColor("aps_center_plugin_line"));
            TextView tip = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_tip"));
            tip.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));

            TextView type = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_feature_txt"));
            type.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_middle"));

            ImageButton cancel = (ImageButton) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading_cancel"));
            cancel.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_download_button_selector"));
            cancel.setImageDrawable(ResourceUtils.getHostDrawable("aps_center_plugin_option_cancel"));

            pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_line3"))
                    .setBackgroundColor(ResourceUtils.getHostColor("aps_center_plugin_line"));

            ImageButton download = (ImageButton) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading_pause"));
            download.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_download_button_selector"));
            download.setImageDrawable(ResourceUtils
                    .getHostDrawable("aps_center_plugin_option_pause"));

            pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_line4"))
                    .setBackgroundColor(ResourceUtils.getHostColor("aps_center_plugin_line"));

            ProgressBar bar = (ProgressBar) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading_progressbar"));
            bar.setProgressDrawable(ResourceUtils
                    .getHostDrawable("aps_center_progress_horizontal"));

            TextView speed = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading_speed"));
            speed.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_download_progress"));
            TextView progress = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_downloading_progress"));
            progress.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_middle"));

            LinearLayout featureDetailRoot = (LinearLayout) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_feature_root"));
            featureDetailRoot.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_content_bg"));
            RelativeLayout zeusModeRoot = (RelativeLayout) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_zeus_mode_night"));
            zeusModeRoot.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_download_button_selector"));
            Button updateBtn = (Button) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_update_btn"));
            updateBtn.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_option_install"));
            updateBtn.setTextColor(ResourceUtils
                    .getHostColor("aps_center_plugin_detail_update_root_btn_color"));
            Button install = (Button) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_feature_btn"));
            install.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_common_install"));
            install.setTextColor(ResourceUtils
                    .getHostColor("aps_center_plugin_detail_install_update_feature_btn_color"));
            Button uninstall = (Button) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_feature_btn_uninstall"));
            uninstall.setBackground(ResourceUtils
                    .getHostDrawable("aps_center_plugin_common_install"));
            uninstall.setTextColor(ResourceUtils
                    .getHostColor("aps_center_plugin_detail_install_update_featrue_btn_install_color"));
            TextView updateNew = (TextView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_update_new"));
            updateNew.setTextColor(ResourceUtils
                    .getHostColor("aps_center_plugin_detail_update_new_txt_color"));

            // Registers this controller on the view only after styling is complete; detach sets it
            // back to null.
            pluginView.setController(this);


        }
    }

    /**
     * Looks up the cached handler for the code's display state, creating and caching one on a
     * miss, and binds it only when the display state differs from the last one bound. The null
     * check also covers a key mapped to null.
     */
    private DetailStateHandler getHandler(int stateCode) {
        PluginState stateValue = stateForCode(stateCode);
        DetailStateHandler handler = null;
        if (this.controllers.containsKey(stateValue)) {
            handler = this.controllers.get(stateValue);
        }
        if (handler == null) {
            handler = createHandler(stateValue);
            this.controllers.put(stateValue, handler);
        }
        // Recording the state after binding means the next code of the same state goes straight to
        // refresh.
        if (this.state != stateValue) {
            handler.bind(this.pluginView, this.pluginGroup, stateCode);
            this.state = stateValue;
        }
        return handler;
    }

    /**
     * Picks the plugin the detail view shows, by priority: the download plugin, then the update
     * plugin, then the installed plugin; null for a null group or when all three are null.
     */
    public static Plugin findActivePlugin(PluginGroup pluginGroup) {
        if (pluginGroup != null) {
            Plugin avaliablePlugin = null;
            if (pluginGroup.downloadPlugin != null) {
                avaliablePlugin = pluginGroup.downloadPlugin;
            } else if (pluginGroup.updatePlugin != null) {
                avaliablePlugin = pluginGroup.updatePlugin;
            } else if (pluginGroup.installPlugin != null) {
                avaliablePlugin = pluginGroup.installPlugin;
            }
            return avaliablePlugin;
        }
        return null;
    }

    /**
     * Recomputed from the group's current fields on every call; null when there is no active
     * plugin.
     */
    private String getPluginPackageName() {
        Plugin plugin = findActivePlugin(pluginGroup);
        return plugin != null ? plugin.getPackageName() : null;
    }

    /**
     * Before any state is applied the code is -1, which maps to NOT_DOWNLOADED and creates and
     * binds that handler.
     */
    private DetailStateHandler getCurrentHandler() {
        return getHandler(this.stateCode);
    }

    /**
     * Listeners are keyed by package name; nothing is registered when the active plugin has no
     * name.
     */
    private void registerStateListener() {
        String pkgName = getPluginPackageName();
        if (!TextUtils.isEmpty(pkgName)) {
            PluginInstallManager.getInstance(context).addStateChangeListener(pkgName, stateListener);
        }
    }

    /**
     * Removes the same listener instance under the package name computed now.
     */
    private void unregisterStateListener() {
        String pkgName = getPluginPackageName();
        if (!TextUtils.isEmpty(pkgName)) {
            PluginInstallManager.getInstance(context).removeStateChangeListener(pkgName,
                    stateListener);
        }
    }

    public PluginView getPluginView() {
        return this.pluginView;
    }

    /**
     * Clears the view's and every cached handler's reference to this controller; the handlers stay
     * cached, and listener removal is left to onViewDetached.
     */
    public void detach(Context context) {
        if (this.pluginView != null) {
            this.pluginView.setController(null);
        }
        if (this.controllers != null) {
            Set<PluginState> keySet = this.controllers.keySet();
            if (keySet != null) {
                for (PluginState key : keySet) {
                    if (key == null) {
                        continue;
                    }
                    DetailStateHandler controller = this.controllers.get(key);
                    if (controller != null) {
                        controller.setController(null);
                    }
                }
            }
        }
    }

    /**
     * Registers the listener before reading the sticky state and applying it through updateState.
     * Without a package name nothing happens and the view stays unbound; if the sticky code equals
     * stateCode, updateState skips the refresh.
     */
    void onViewAttached() {
        String pkgName = getPluginPackageName();
        if (!TextUtils.isEmpty(pkgName)) {
            registerStateListener();
            int stickyState = InstallStateCache.getInstance(context).getStickyState(pkgName);
            if (BaseConfiger.isDebug()) {
                Log.d("PluginStateController", "onViewAttached: state=" + stickyState);
            }
            updateState(stickyState);
        }
    }

    /**
     * Keeps state and stateCode, so a later attach with an unchanged sticky code does not refresh
     * the view.
     */
    void onViewDetached() {
        unregisterStateListener();
    }

    /**
     * UNKNWON is only the initial value; stateForCode never returns it.
     */
    private enum PluginState {
        UNKNWON, NOT_DOWNLOADED, INSTALLED, HAS_UPDATE, DOWNLOADING;
    }

    /**
     * The same callback instance is returned on every call.
     */
    public PluginInstallCallback getInstallCallback() {
        return this.installCallback;
    }

    /**
     * Loads the active plugin's icon from its iconUrl into the icon view; does nothing when there
     * is no active plugin, no view or an empty URL.
     */
    public void refreshIcon() {
        Plugin plugin = findActivePlugin(pluginGroup);
        if (plugin == null) {
            return;
        }
        String iconUrl = plugin.iconUrl;
        if (this.pluginView != null && !TextUtils.isEmpty(iconUrl)) {
            Drawable drawable = PluginIconGrabber.loadIcon(context, iconUrl,
                    plugin.getPackageName());
            ImageView iconView = (ImageView) pluginView.findViewById(ResourceUtils
                    .getHostIdId("aps_center_plugin_icon"));
            iconView.setImageDrawable(drawable);
        }

    }
}
