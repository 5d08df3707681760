/*
 * Fills the plugin detail page for a plugin that is already installed, taking the plugin from the
 * group's installed entry or, failing that, from PluginDetailController.findActivePlugin. Each
 * bind looks up every view by its host resource name through ResourceUtils and sets it from the
 * Plugin's fields. It hides the tip, download progress, feature, update and plain feature-button
 * views, and shows the uninstall button only for removable plugins. A click on that button opens
 * UpdateStateUpdater's uninstall dialog. refresh simply binds again.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;

/**
 * The plugin page's handler while the plugin is installed (PluginDetailController picks it for
 * the INSTALLED state): the installed plugin's icon, name, "installed" state, size and
 * description, its commands and, for a removable plugin, the uninstall button, with the download
 * and update parts hidden.
 */
public class InstalledStateHandler extends DetailStateHandler {

    @Override
    public void bind(PluginView contentView, PluginGroup group, int stateCode) {
        Context context = contentView.getContext();
        Plugin plugin = group == null ? null : group.installPlugin;
        // A null group makes plugin null before the fallback, so findActivePlugin must cope with a
        // null group.
        if (plugin == null) {
            plugin = PluginDetailController.findActivePlugin(group);
        }
        // With no plugin found, the method returns before touching any view, so the page keeps
        // whatever an earlier bind showed.
        if (plugin == null) {
            return;
        }

        Drawable icon = PluginIconGrabber.loadIcon(context, plugin.iconUrl, plugin.getPackageName());
        ImageView iconV = (ImageView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_icon"));
        iconV.setImageDrawable(icon);

        TextView nameV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_name"));
        nameV.setText(plugin.name);

        TextView stateV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_state"));
        stateV.setText(ResourceUtils.getHostStringId("aps_center_plugin_installed"));
        stateV.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_installed_text_color"));
        Drawable drawable = ResourceUtils.getHostDrawable("aps_center_plugin_state_installed");
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
        // minimum size; without them the state icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        stateV.setCompoundDrawables(drawable, null, null, null);

        LinearLayout apkLayout = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_apk_size_zone"));
        // An empty or null apkSize hides the whole size zone rather than showing a blank value.
        if (!TextUtils.isEmpty(plugin.apkSize)) {
            apkLayout.setVisibility(View.VISIBLE);
            TextView apkV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_apk_size"));
            apkV.setText(plugin.apkSize);
        } else {
            apkLayout.setVisibility(View.GONE);
        }

        TextView descV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_discription"));
        descV.setText(plugin.description);

        // The views of other states are hidden on every bind, since the same content view may have
        // shown a download or feature state before.
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_tip")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_root")).setVisibility(View.GONE);

        // The install/update layout stays visible only to hold the uninstall button; the update
        // and feature buttons inside it are hidden.
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_install_update_layout")).setVisibility(View.VISIBLE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_update_new")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_btn")).setVisibility(View.GONE);
        // These final copies are captured by the click listener; it keeps the application context,
        // not the page's context.
        final Plugin installed = plugin;
        final Context appContext = context.getApplicationContext();
        Button uninstallBtn = (Button) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_btn_uninstall"));
        // A plugin that is not removable has its uninstall button hidden, although the listener
        // below is still set on it.
        uninstallBtn.setVisibility(plugin.removable ? View.VISIBLE : View.GONE);
        uninstallBtn.setText(ResourceUtils.getHostStringId("aps_center_plugin_uninstall"));
        // Each bind replaces the listener, so a click always acts on the plugin of the latest
        // bind.
        uninstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateStateUpdater.showUninstallDialog(appContext, installed);
            }
        });

        LinearLayout commandContainer = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_capability"));
        // The capability container is hidden before the plugin's commands are bound into it.
        commandContainer.setVisibility(View.GONE);
        CommandViewBuilder.bindCommands(context, commandContainer, plugin.getPackageName(), plugin.cmdList);
    }

    @Override
    public void refresh(PluginView contentView, PluginGroup group, int stateCode) {
        // Refreshing repeats the whole bind, including the plugin lookup, the icon load and the
        // new click listener.
        bind(contentView, group, stateCode);
    }
}
