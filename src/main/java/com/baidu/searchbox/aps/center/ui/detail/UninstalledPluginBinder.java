/*
 * Fills the plugin detail view for a plugin that is not yet installed and wires its install
 * button. bind finds the group's active plugin and shows its icon, name, an uninstalled state
 * label and its description. It hides the areas this state does not use, shows the APK size and
 * dependency tips when present, and sets the install button to start installation through
 * PluginInstallManager. After starting, startInstall reads the sticky install state and passes it
 * to the controller from DetailStateHandler. refresh does nothing in this state.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;

import java.util.List;

public class UninstalledPluginBinder extends DetailStateHandler {

    /**
     * The application context is saved on each bind for the click handler's install call;
     * startInstall needs bind to have run first.
     */
    private Context mAppContext;

    @Override
    public void bind(PluginView pluginView, final PluginGroup group, int updateId) {
        Context ctx = pluginView.getContext();
        mAppContext = ctx.getApplicationContext();
        final Plugin plugin = PluginDetailController.findActivePlugin(group);
        // With no active plugin, the view is left as it was.
        if (plugin != null) {
            Drawable drawable = PluginIconGrabber.loadIcon(ctx, plugin.iconUrl, plugin
                    .getPackageName());

            ImageView icon = (ImageView) pluginView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_plugin_icon"));
            icon.setImageDrawable(drawable);

            TextView name = (TextView) pluginView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_plugin_name"));
            name.setText(plugin.name);

            TextView state = (TextView) pluginView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_plugin_state"));
            // The state label, its color and its leading icon all come from host resources looked
            // up by name.
            state.setText(ResourceUtils.getHostStringId("aps_center_plugin_uninstalled"));
            state.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));
            Drawable dv = ResourceUtils.getHostDrawable("aps_center_plugin_state_uninstalled");
            // setCompoundDrawables, unlike its WithIntrinsicBounds variant, does not size the
            // drawable, so bounds are set here to its minimum width and height.
            dv.setBounds(0, 0, dv.getMinimumWidth(), dv.getMinimumHeight());
            state.setCompoundDrawables(dv, null, null, null);

            TextView discription = (TextView) pluginView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_plugin_discription"));
            discription.setText(plugin.description);

            View line2 = pluginView.findViewById(ResourceUtils.getHostIdId
                    ("aps_center_line2"));
            // Each area the uninstalled state does not use is set GONE here explicitly instead of
            // being left in whatever visibility it had.
            line2.setVisibility(View.GONE);

            ///// 未安装时隐藏反馈处理相关视图 //////
            {
                View tip = pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_tip"));
                tip.setVisibility(View.GONE);

                // 隐藏功能文本视图
                View feature_view = pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_feature_txt"));
                feature_view.setVisibility(View.GONE);
                // 隐藏下载中视图
                View downloading_root = pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_downloading"));
                downloading_root.setVisibility(View.GONE);
                // 隐藏反馈处理控件
                View feature_root_layout = pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_feature_root"));
                feature_root_layout.setVisibility(View.GONE);
            }
            
            ///// 未安装情况插件能力按钮隐藏 //////
            LinearLayout capability_layout = (LinearLayout) pluginView.findViewById
                    (ResourceUtils.getHostIdId
                    ("aps_center_plugin_capability"));
            capability_layout.setVisibility(View.GONE);

            ///// 未安装情况显示apk大小 //////
            {
                LinearLayout apk_size_root = (LinearLayout) pluginView.findViewById(ResourceUtils
                        .getHostIdId
                        ("aps_center_apk_size_zone"));
                String apkSize = plugin.apkSize;
                // An empty or null size string hides the whole size zone rather than showing an
                // empty label.
                if (!TextUtils.isEmpty(apkSize)) {
                    apk_size_root.setVisibility(View.VISIBLE);
                    TextView qv = (TextView) pluginView.findViewById(ResourceUtils
                            .getHostIdId("aps_center_plugin_apk_size"));
                    qv.setText(apkSize);
                } else {
                    apk_size_root.setVisibility(View.GONE);
                }
            }

            /////// 未安装情况显示插件依赖列表 ////////
            {
                LinearLayout dependenceLayout =
                        (LinearLayout) pluginView.findViewById(ResourceUtils
                                .getHostIdId("aps_center_plugin_dependence_list"));
                // Old rows are removed first so rebinding does not duplicate dependency tips.
                dependenceLayout.removeAllViews();

                PluginCache tp = PluginCache.getInstance(plugin.getPackageName());
                List<PluginCache.DependenceInfo> dpLlist = tp.getDependence(ctx, plugin.version);

                if (dpLlist != null && dpLlist.size() > 0) {
                    LayoutInflater inflater = LayoutInflater.from(ctx);
                    int count = 0;
                    for (PluginCache.DependenceInfo dpInfo : dpLlist) {
                        // An entry needs both a name and a tip to be shown, though only the tip is
                        // displayed; e.g. three entries where one lacks a name give count 2 and a
                        // visible list, while three entries all lacking tips give count 0 and a
                        // hidden list.
                        if (dpInfo != null && !TextUtils.isEmpty(dpInfo.name)
                                && !TextUtils.isEmpty(dpInfo.tip)) {
                            LinearLayout itemlayout;
                            itemlayout = (LinearLayout) inflater.inflate(
                                    ResourceUtils.getHostLayoutId("aps_center_plugin_detail_common_dependence_list_item"),
                                    null);
                            TextView itemTip = (TextView) itemlayout.findViewById(ResourceUtils
                                    .getHostIdId("aps_center_plugin_detail_common_dependence_list_item_tip"));
                            itemTip.setText(dpInfo.tip);

                            // Each row spans the list's width and wraps its height; it was
                            // inflated without a parent, so it has no layout params of its own.
                            LinearLayout.LayoutParams itemlp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            dependenceLayout.addView(itemlayout, itemlp);

                            count++;
                        }
                    }

                    if (count == 0) {
                        dependenceLayout.setVisibility(View.GONE);
                    } else {
                        dependenceLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    dependenceLayout.setVisibility(View.GONE);
                }
            }
            /////// 插件未安装情况 安装/升级布局处理 // ////
            {
                // The view's context is cast to Activity, so this state requires the detail view
                // to be hosted directly in an Activity.
                DialogHelper.showProcessingDialog((Activity) pluginView.getContext(), false, "");
                Button uninstall = (Button) pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_feature_btn_uninstall"));
                uninstall.setVisibility(View.GONE);
                // 未安装情况下点击安装直接执行
                Button install = (Button) pluginView.findViewById(ResourceUtils.getHostIdId
                        ("aps_center_plugin_feature_btn"));
                install.setVisibility(View.VISIBLE);
                // 显示安装按钮所在布局，隐藏更新提示
                View updateLayout = pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_install_update_layout"));
                updateLayout.setVisibility(View.VISIBLE);
                View updateSummary = pluginView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_update_new"));
                updateSummary.setVisibility(View.GONE);
                install.setText(ResourceUtils.getHostStringId("aps_center_plugin_install"));
                install.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_uninstalled_text_color"));
                install.setBackground(ResourceUtils.getHostDrawable("aps_center_plugin_common_install"));

                // Captured once at bind time; each click passes this same callback to the install
                // manager.
                final PluginInstallCallback callback = pluginView.getInstallCallback();
                install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startInstall(plugin, callback);
                    }
                });
            }
        }
    }

    @Override
    public void refresh(PluginView pluginView, final PluginGroup group, int updateId) {

    }
    
    private void startInstall(Plugin plugin, PluginInstallCallback installCallback) {
		PluginInstallManager.getInstance(mAppContext).startInstall(plugin.getPackageName(),
				installCallback);
		// The sticky state is read right after starting, so the controller can switch the detail
		// view to the install state that now applies; when no controller is attached, the install
		// still runs but the view is not updated.
		int state = InstallStateCache.getInstance(mAppContext).getStickyState(plugin.getPackageName());
		PluginDetailController controller = getController();
		if (controller != null) {
			controller.updateState(state);
		}
	}
}
