/*
 * Drives the plugin detail screen while a plugin or one of its dependencies is downloading or
 * installing. bind fills the header and resets the download area to defaults, then seeds it from
 * the progress cached in InstallStateCache. bindDownloadProgress applies later progress reports,
 * and refresh reapplies a new install state. applyInstallState decides which controls are active
 * and stores in the paused field what the pause button will do on its next click; togglePause
 * reads that field. appContext is set only in bind, so bind must run before the other entry
 * points, which use it for strings and for manager calls.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.ui.PluginActivityDialog;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.ui.PluginIconGrabber;

public class DownloadingStateUpdater extends DetailStateHandler {
    private Context appContext;
    // true while a download is running, so the pause button pauses it
    private boolean paused = false;
    /**
     * Package most recently reported as downloading: the plugin itself in bind, or whatever
     * package bindDownloadProgress receives, which may be a dependency.
     */
    private String currentPackageName;

    @Override
    public void bind(final PluginView contentView, PluginGroupManager.PluginGroup group, int installState) {

        Context context = contentView.getContext();
        appContext = context.getApplicationContext();

        final Plugin plugin = PluginDetailController.findActivePlugin(group);

        // With no active plugin in the group, no view is touched, though appContext has already
        // been set above.
        if (plugin == null) {
            return;
        }

        currentPackageName = plugin.getPackageName();

        Drawable ipic = PluginIconGrabber.loadIcon(context, plugin.iconUrl, plugin.getPackageName());
        ImageView picV = (ImageView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_icon"));
        picV.setImageDrawable(ipic);

        TextView nameV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_name"));
        nameV.setText(plugin.name);

        TextView versionV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_state"));

        // Only the update range (20 to 24) and the uninstalled range (10 to 14) set the state
        // label; any other value leaves its earlier text and icon.
        if (isUpdateState(installState)) {
            versionV.setText(ResourceUtils.getHostStringId("aps_center_plugin_has_update"));
            Drawable drawable = ResourceUtils.getHostDrawable("aps_center_plugin_state_update");
            // setCompoundDrawables draws with the drawable's own bounds, so they are set
            // explicitly from its minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            versionV.setCompoundDrawables(drawable, null, null, null);
        } else if (isUninstalledState(installState)) {
            versionV.setText(ResourceUtils.getHostStringId("aps_center_plugin_uninstalled"));
            Drawable drawable = ResourceUtils.getHostDrawable("aps_center_plugin_state_uninstalled");
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            versionV.setCompoundDrawables(drawable, null, null, null);
        }

        LinearLayout apkLayout = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_apk_size_zone"));
        String sApk = plugin.apkSize;
        boolean apkNotEmpty = !TextUtils.isEmpty(sApk);
        // The size zone shows only for a non-empty apkSize; null or empty hides it.
        if (apkNotEmpty) {
            apkLayout.setVisibility(View.VISIBLE);
            TextView apkV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_apk_size"));
            apkV.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));
            apkV.setText(sApk);
        } else {
            apkLayout.setVisibility(View.GONE);
        }

        TextView descV = (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_discription"));
        descV.setTextColor(ResourceUtils.getHostColor("aps_center_plugin_text_light"));
        descV.setText(plugin.description);

        // Hide every section that does not belong to the downloading view; the download area
        // itself stays hidden until showDownloadControls runs from applyInstallState or
        // bindDownloadProgress.
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_line2")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_tip")).setVisibility(View.GONE);
        findFeatureText(contentView).setVisibility(View.GONE);

        findDownloadingLayout(contentView).setVisibility(View.GONE);
        findCancelButton(contentView).setClickable(true);

        // Reset the controls to a neutral start so that values from an earlier bind do not show
        // before real progress arrives.
        findPauseButton(contentView).setImageDrawable(ResourceUtils.getHostDrawable("aps_center_plugin_option_pause"));
        findPauseButton(contentView).setClickable(true);
        findProgressBar(contentView).setProgress(0);
        String sDefaultSize = context.getString(ResourceUtils.getHostStringId("aps_center_plugin_default_size"));
        setProgressText(findProgressText(contentView), sDefaultSize, sDefaultSize);

        findSpeedText(contentView).setText(ResourceUtils.getHostStringId("aps_center_plugin_default_speed"));

        LinearLayout commandContainer = (LinearLayout) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_capability"));
        commandContainer.setVisibility(View.GONE);

        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_root")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_install_update_layout")).setVisibility(View.GONE);
        contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_dependence_list")).setVisibility(View.GONE);

        // Called with false and empty text here; only the installing branch of applyInstallState
        // passes true.
        DialogHelper.showProcessingDialog((Activity) contentView.getContext(), false, "");

        // Cached progress may belong to a dependency being fetched for this plugin:
        // data.packageName then differs from the plugin's package and the feature text names that
        // package instead. With no cached entry, the generic text is used and every figure starts
        // at zero.
        PluginInstallManager.DownloadProgressData data = InstallStateCache.getInstance(context).getDownloadProgress(plugin.getPackageName());
        if (data != null) {
            setDownloadStateText(appContext, contentView, plugin.getPackageName(), data.packageName);
            updateProgress(contentView, data.currentBytes, data.totalBytes, data.speed);
        } else {
            setDownloadStateText(appContext, contentView, plugin.getPackageName(), plugin.getPackageName());
            updateProgress(contentView, 0, 0, 0);
        }

        // Runs last so the chosen state decides which controls are visible and clickable,
        // overriding the defaults set above.
        applyInstallState(contentView, plugin, installState);
    }

    /**
     * Chooses the feature line by who is downloading. When workingPackage equals ownerPackage
     * (TextUtils.equals also treats two nulls as equal), the generic downloading string is used;
     * otherwise the dependence template is formatted with the working package's cached name. For
     * example, owner A fetching dependency B gives the template filled with B's name, or with an
     * empty name when PluginCache has none.
     */
    private void setDownloadStateText(Context context, PluginView contentView, String ownerPackage, String workingPackage) {
        String featureText;

        if (TextUtils.equals(ownerPackage, workingPackage)) {
            featureText = context.getString(ResourceUtils.getHostStringId("aps_center_plugin_state_downloading_common"));
        } else {
            String workingName = PluginCache.getInstance(workingPackage).getName(context);
            String fullFeatureText = context.getString(ResourceUtils.getHostStringId("aps_center_plugin_dependence_install_feature_text"));
            String name = TextUtils.isEmpty(workingName) ? "" : workingName;
            featureText = String.format(fullFeatureText, name);
        }

        findFeatureText(contentView).setText(featureText);
    }

    /**
     * True for install states 10 through 14, the range bind labels as uninstalled.
     */
    private boolean isUninstalledState(int installState) {
        switch (installState) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for install states 20 through 24, the range bind labels as having an update.
     */
    private boolean isUpdateState(int installState) {
        switch (installState) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies one live progress report. packageName is the package actually transferring, so the
     * feature line can name a dependency. showDownloadControls runs on every report, making the
     * area visible and replacing both click listeners each time; the paused field is not touched,
     * so the pause button keeps the meaning applyInstallState last gave it.
     */
    public void bindDownloadProgress(PluginView contentView, PluginGroupManager.PluginGroup group, String packageName, long currentLength, long totalLength, long speed) {
        Plugin plugin = PluginDetailController.findActivePlugin(group);

        if (plugin == null) {
            return;
        }

        currentPackageName = packageName;
        setDownloadStateText(appContext, contentView, plugin.getPackageName(), packageName);

        updateProgress(contentView, currentLength, totalLength, speed);

        showDownloadControls(contentView, plugin);
    }

    /**
     * Reapplies only the install state; the progress figures and the header stay as bind or the
     * last progress report left them.
     */
    @Override
    public void refresh(PluginView contentView, PluginGroupManager.PluginGroup group, int installState) {
        Plugin plugin = PluginDetailController.findActivePlugin(group);

        if (plugin == null) {
            return;
        }

        if (BaseConfiger.isDebug()) {
            Log.d("DownloadingStateUpdater", "update: packageName=" + plugin.getPackageName() + ", installState=" + installState);
        }

        applyInstallState(contentView, plugin, installState);
    }

    /**
     * Builds "current/total" and colors only the current part: the span runs from 0 to
     * currentSize.length(), so with "1.5M" and "4M" only "1.5M" of "1.5M/4M" takes the progress
     * color and "/4M" keeps the view's own color.
     */
    private void setProgressText(TextView progressTV, String currentSize, String totalSize) {
        SpannableStringBuilder sb = new SpannableStringBuilder(currentSize + "/" + totalSize);
        int downloadProgressColor = ResourceUtils.getHostColor("aps_center_plugin_download_progress");
        ForegroundColorSpan fcs = new ForegroundColorSpan(downloadProgressColor);
        sb.setSpan(fcs, 0, currentSize.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressTV.setText(sb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Reads the paused field at click time, not when the listener was attached, so the action
     * follows the latest applyInstallState: true pauses, false starts or resumes with the view's
     * callback.
     */
    private void togglePause(Plugin plugin, PluginInstallCallback callback) {
        toggleDownloading(plugin.getPackageName(), paused, callback);
    }

    /**
     * Maps the install state onto the download controls. Every branch sets paused, so a state
     * outside the listed values also resets it to false and shows the start icon, but without
     * calling showDownloadControls, leaving the download area as it was. Only the installing
     * branch detaches the listeners and locks both buttons; a later running or stopped state makes
     * them clickable again and reattaches listeners through showDownloadControls.
     */
    private void applyInstallState(final PluginView contentView, final Plugin plugin, int installState) {
        // download running: show the pause button
        if (installState == 20
                || installState == 23
                || installState == 10
                || installState == 13) {
            paused = true;
            findPauseButton(contentView).setImageDrawable(ResourceUtils.getHostDrawable("aps_center_plugin_option_pause"));
            findPauseButton(contentView).setClickable(true);
            findCancelButton(contentView).setClickable(true);
            showDownloadControls(contentView, plugin);
            DialogHelper.showProcessingDialog((Activity) contentView.getContext(), false, null);
        } else if (installState == 12
                || installState == 22) {
            // download stopped: show the start button
            paused = false;
            findPauseButton(contentView).setImageDrawable(ResourceUtils.getHostDrawable("aps_center_plugin_option_start"));
            findPauseButton(contentView).setClickable(true);
            findCancelButton(contentView).setClickable(true);
            showDownloadControls(contentView, plugin);
            DialogHelper.showProcessingDialog((Activity) contentView.getContext(), false, null);
        } else if (installState == 11
                || installState == 21) {
            // installing: lock the controls and show the progress dialog
            paused = false;
            findPauseButton(contentView).setClickable(false);
            findCancelButton(contentView).setClickable(false);
            resetDownloadControls(contentView);
            String installing = appContext.getString(ResourceUtils.getHostStringId("aps_center_plugin_installing"));
            DialogHelper.showProcessingDialog((Activity) contentView.getContext(), true, installing);
        } else {
            paused = false;
            findPauseButton(contentView).setImageDrawable(ResourceUtils.getHostDrawable("aps_center_plugin_option_start"));
            findPauseButton(contentView).setClickable(true);
            findCancelButton(contentView).setClickable(true);
            DialogHelper.showProcessingDialog((Activity) contentView.getContext(), false, null);
        }
    }

    /**
     * A zero total skips the division and shows an empty bar. Otherwise max * current is computed
     * in long before dividing, so partial progress is not truncated to zero: with max 100, current
     * 512 and total 2048 it gives 100 * 512 / 2048 = 25.
     */
    private void updateProgress(PluginView contentView, long currentLength, long totalLength, long speed) {
        if (totalLength == 0) {
            findProgressBar(contentView).setProgress(0);
        } else {
            findProgressBar(contentView).setProgress((int) (findProgressBar(contentView).getMax() * currentLength / totalLength));
        }

        String currentSize = new FileSize(currentLength).toString();
        String totalSize = new FileSize(totalLength).toString();
        setProgressText(findProgressText(contentView), currentSize, totalSize);
        // Speed uses the same FileSize formatting as the sizes, followed by "/S".
        String speedSize = new FileSize(speed).toString();
        findSpeedText(contentView).setText(speedSize + "/S");
    }

    /**
     * Hides the download area and the feature line and detaches both click listeners, so no pause
     * or cancel can fire while installation runs.
     */
    private void resetDownloadControls(PluginView contentView) {
        findDownloadingLayout(contentView).setVisibility(View.GONE);
        findFeatureText(contentView).setVisibility(View.GONE);
        findCancelButton(contentView).setOnClickListener(null);
        findPauseButton(contentView).setOnClickListener(null);
    }

    /**
     * Pauses the download before asking, with no callback. Confirming cancels the install for the
     * plugin's package; choosing keep restarts it through startInstall with the view's callback.
     * An empty plugin name is formatted into the message as an empty string. The paused field is
     * not changed here.
     */
    private void showCancelDialog(final Plugin plugin, final PluginInstallCallback callback) {
        toggleDownloading(plugin.getPackageName(), true, null);

        PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
        String nameStr = TextUtils.isEmpty(plugin.name) ? "" : plugin.name;
        builder.setTitle(ResourceUtils.getHostStringId("aps_center_plugin_cancel_title"));
        String content = appContext.getText(ResourceUtils.getHostStringId("aps_center_plugin_cancel_content_common")).toString();
        builder.setMessage(String.format(content, nameStr));

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PluginInstallManager.getInstance(appContext).cancelInstall(plugin.getPackageName());
            }
        };
        builder.setPositiveButton(ResourceUtils.getHostStringId("aps_center_plugin_cancel_cancel"), cancelListener);
        builder.setGravity(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
        DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                toggleDownloading(plugin.getPackageName(), false, callback);
            }
        };
        builder.setNegativeButton(ResourceUtils.getHostStringId("aps_center_plugin_cancel_keep"), keepListener);
        builder.show(appContext);
    }

    /**
     * Makes the download area and the feature line visible and attaches fresh listeners that
     * capture this plugin and the view's current install callback; each call replaces the
     * listeners from the previous one.
     */
    private void showDownloadControls(PluginView contentView, final Plugin plugin) {
        findDownloadingLayout(contentView).setVisibility(View.VISIBLE);
        findFeatureText(contentView).setVisibility(View.VISIBLE);

        final PluginInstallCallback callback = contentView.getInstallCallback();
        findCancelButton(contentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog(plugin, callback);
            }
        });

        findPauseButton(contentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePause(plugin, callback);
            }
        });
    }

    /**
     * The paused parameter hides the field of the same name: callers pass the action they want,
     * true for pauseInstall and false for startInstall with the callback.
     */
    private void toggleDownloading(String packageName, boolean paused, PluginInstallCallback callback) {
        if (BaseConfiger.isDebug()) {
            Log.d("DownloadingStateUpdater", "toggleDownloading: packageName=" + packageName + ", pause=" + paused);
        }

        if (paused) {
            PluginInstallManager.getInstance(appContext).pauseInstall(packageName);
        } else {
            PluginInstallManager.getInstance(appContext).startInstall(packageName, callback);
        }
    }

    /**
     * The progress text, speed text, bar and both buttons are looked up inside this layout; the
     * feature text is looked up on the whole view.
     */
    private View findDownloadingLayout(PluginView contentView) {
        return contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading"));
    }

    private TextView findProgressText(PluginView contentView) {
        return (TextView) findDownloadingLayout(contentView).findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading_progress"));
    }

    private TextView findSpeedText(PluginView contentView) {
        return (TextView) findDownloadingLayout(contentView).findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading_speed"));
    }

    private ProgressBar findProgressBar(PluginView contentView) {
        return (ProgressBar) findDownloadingLayout(contentView).findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading_progressbar"));
    }

    private View findCancelButton(PluginView contentView) {
        return findDownloadingLayout(contentView).findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading_cancel"));
    }

    private ImageButton findPauseButton(PluginView contentView) {
        return (ImageButton) findDownloadingLayout(contentView).findViewById(ResourceUtils.getHostIdId("aps_center_plugin_downloading_pause"));
    }

    private TextView findFeatureText(PluginView contentView) {
        return (TextView) contentView.findViewById(ResourceUtils.getHostIdId("aps_center_plugin_feature_txt"));
    }
}
