/*
 * Shows the detail screen for a plugin that has an update available. bind fills the header with
 * the update label, lists those dependencies that carry a tip, sets up the uninstall and update
 * buttons, and hides the download area. The update button starts the install, then reads the
 * sticky state and hands it to the controller. refresh does nothing, so the view keeps whatever
 * bind drew. appContext is set in bind and used later by the click handlers.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.ui.PluginActivityDialog;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;

import java.util.List;

public class UpdateStateUpdater  extends DetailStateHandler  {
    private Context appContext;

    @Override
    public void bind(final PluginView contentView, PluginGroupManager.PluginGroup group, int installState) {
        Context context = contentView.getContext();
        appContext = context.getApplicationContext();

        final Plugin plugin = PluginDetailController.findActivePlugin(group);

        // With no active plugin, every view is left as it was.
        if (plugin == null) {
            return;
        }

        Drawable ipic = PluginIconGrabber.loadIcon(context, plugin.iconUrl, plugin.getPackageName());
        ImageView picV = (ImageView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_icon"));
        picV.setImageDrawable(ipic);

        TextView nameV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_name"));
        nameV.setText(plugin.name);

        TextView versionV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_state"));
        versionV.setText(ResourceUtils.getHostStringId("aps_center_plugin_has_update"));
        versionV.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_update_text_color"));
        Drawable drawable = ResourceUtils.getHostDrawable("aps_center_plugin_state_update");
        // setCompoundDrawables draws with the drawable's own bounds, so they are set explicitly
        // from its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        versionV.setCompoundDrawables(drawable, null, null, null);

        LinearLayout apkLayout = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_apk_size_zone"));
        String sApk = plugin.apkSize;
        boolean apkNotEmpty = !TextUtils.isEmpty(sApk);
        if (apkNotEmpty) {
            apkLayout.setVisibility(View.VISIBLE);
            TextView apkV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_apk_size"));
            apkV.setText(sApk);
        } else {
            apkLayout.setVisibility(View.GONE);
        }

        TextView descV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_discription"));
        descV.setText(plugin.description);

        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_line2")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_tip")).setVisibility(View.GONE);

        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_txt")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_root")).setVisibility(View.GONE);

        // Called with false and empty text, the same call the downloading handler's bind makes.
        DialogHelper.showProcessingDialog((Activity) contentView.getContext(), false, "");

        LinearLayout dependenceLayout = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_dependence_list"));
        // Cleared first so that rebinding does not stack rows left by an earlier call.
        dependenceLayout.removeAllViews();

        List<PluginCache.DependenceInfo> dependencies = PluginCache.getInstance(plugin.getPackageName()).getDependence(context);
        if (dependencies != null && dependencies.size() > 0) {

            LayoutInflater inflater = LayoutInflater.from(context);
            int totalDependences = 0;
            for (PluginCache.DependenceInfo d : dependencies) {
                // Entries that are null or lack a package name or tip add no row; totalDependences
                // counts only the rows added, so a list made only of such entries hides the whole
                // block.
                if (d != null && !TextUtils.isEmpty(d.packageName) && !TextUtils.isEmpty(d.tip)) {
                    LinearLayout lineLayout = (LinearLayout) inflater.inflate(ResourceUtils.getHostLayoutId("aps_center_plugin_detail_common_dependence_list_item"), null);
                    TextView tip = (TextView) lineLayout.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_detail_common_dependence_list_item_tip"));
                    tip.setText(d.tip);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the params are given here
                    // because the row was inflated without a parent.
                    dependenceLayout.addView(lineLayout, new LinearLayout.LayoutParams(-1, -2));

                    totalDependences += 1;
                }
            }

            if (totalDependences == 0) {
                dependenceLayout.setVisibility(View.GONE);
            } else {
                dependenceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            dependenceLayout.setVisibility(View.GONE);
        }

        Button uninstallBtn = (Button) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_btn_uninstall"));
        View installUpdateLayout = contentView.findViewById(ResourceUtils.getHostIdId("aps_center_install_update_layout"));
        installUpdateLayout.setVisibility(View.VISIBLE);
        View updateNewLayout = contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_update_new"));
        updateNewLayout.setVisibility(View.GONE);
        // Uninstall is shown only when the plugin is marked removable, but the listener is
        // attached in both cases.
        boolean showUninstallBtn = plugin.removable;
        uninstallBtn.setVisibility((showUninstallBtn ? View.VISIBLE : View.GONE));
        uninstallBtn.setText(ResourceUtils.getHostStringId("aps_center_plugin_uninstall"));
        uninstallBtn.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_update_text_color"));
        uninstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUninstallDialog(appContext, plugin);
            }
        });

        LinearLayout commandContainer = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_capability"));
        // Commands are bound into the container, which stays hidden in this state.
        commandContainer.setVisibility(View.GONE);
        CommandViewBuilder.bindCommands(context, commandContainer, plugin.getPackageName(), plugin.cmdList);

        final Button operationBtn = (Button) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_btn"));

        operationBtn.setVisibility(View.VISIBLE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_install_update_layout")).setVisibility(View.VISIBLE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_update_new")).setVisibility(View.GONE);
        operationBtn.setText(ResourceUtils.getHostStringId("aps_center_plugin_install_update"));
        operationBtn.setBackground(ResourceUtils.getHostDrawable("aps_center_plugin_common_install"));

        // Read once at bind time; the listener below keeps this callback reference.
        final PluginInstallCallback callback = contentView.getInstallCallback();

        operationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installPlugin(plugin, callback);
            }
        });
    }

    @Override
    public void refresh(PluginView contentView, PluginGroupManager.PluginGroup group, int installState) {
        // No action needed
    }

    /**
     * Static and given its own context, so it does not depend on appContext having been set.
     * Confirming calls uninstall with no callback; the negative button has no listener, so it
     * triggers no action of its own.
     */
    static void showUninstallDialog(final Context context, final Plugin plugin) {
        String title = context.getString(ResourceUtils.getHostStringId("aps_center_plugin_uninstall_dialog_title"));
        String format = context.getString(ResourceUtils.getHostStringId("aps_center_plugin_uninstall_common"));
        String nameStr = TextUtils.isEmpty(plugin.name) ? "" : plugin.name;
        String message = String.format(format, nameStr);

        PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
        builder.setTitle(title);
        builder.setMessage(message);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PluginInstallManager.getInstance(context).uninstall(plugin.getPackageName(), null);
            }
        };

        builder.setPositiveButton(ResourceUtils.getHostStringId("aps_center_plugin_uninstall_dialog_btn"), listener);
        builder.setGravity(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
        builder.setNegativeButton(ResourceUtils.getHostStringId("aps_center_plugin_cancel"), null);
        builder.show(context);
    }

    /**
     * Starts the install, then reads the package's sticky state and passes it to the controller
     * when one is attached; the read comes after startInstall so it sees any state that call
     * records. With no controller, the state is read but not applied.
     */
    private void installPlugin(final Plugin plugin, final PluginInstallCallback callback) {
        PluginInstallManager.getInstance(appContext).startInstall(plugin.getPackageName(), callback);
        int state = InstallStateCache.getInstance(appContext).getStickyState(plugin.getPackageName());
        PluginDetailController controller = getController();
        if (controller != null) {
            controller.updateState(state);
        }
    }
}
