/*
 * Shows the detail page of one plugin, named by the package_name extra. On creation, and on a new
 * intent for another package, it decides what the page holds. An enabled plugin gets the view from
 * its PluginDetailController, and a visible but not enabled one closes the page. Otherwise a
 * loading view appears while PluginControlManager is asked for control data. That manager answers
 * through a handler registered in onCreate, which calls refreshDetail to decide again, falling
 * back to an error view with a retry button. Every lifecycle step is also reported to the UI
 * callback with the current package name.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.megapp.util.ActivityUtils;
import com.baidu.searchbox.aps.base.ui.PluginLoadingView;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.callback.UICallback;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.ui.ActionBarBaseActivity;
import com.baidu.searchbox.aps.center.ui.PluginIconUpdateManager;

public class PluginDetailActivity extends ActionBarBaseActivity {
    /**
     * Intent extra holding the plugin package; an empty or missing value finishes the activity.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    /**
     * Boolean extra; when true, installation starts each time addPluginView builds the plugin
     * view.
     */
    public static final String EXTRA_ACTION_START_INSTALL = "action_start_install";

    /**
     * The detail zone container that receives the plugin view; the error view is added to the same
     * container.
     */
    private LinearLayout mRoot;
    /**
     * Current controller, detached before a replacement is fetched and again on destroy.
     */
    private PluginDetailController mController;
    private Handler mHandler;
    private Handler mRefreshIconHandler;
    /**
     * Intent the page was built from; onNewIntent replaces it only when the package changes.
     */
    private Intent mIntent;
    private String mPackageName;

    private EmptyView mErrorView;
    /**
     * Added to the root container rather than the detail zone, so removeAllViews in onNewIntent
     * keeps it and only hides it.
     */
    private View mLoadingView;

    private void addPluginView() {
        if (mController != null) {
            mController.detach(PluginDetailActivity.this);
        }
        // A null controller closes the page.
        mController = PluginGroupHelper.getAvailablePlugin(this, mPackageName);
        if (mController == null) {
            finish();
            return;
        }
        if (mIntent == null) {
            finish();
            return;
        }
        boolean startInstall = mIntent.getBooleanExtra(EXTRA_ACTION_START_INSTALL, false);
        if (startInstall) {
            PluginInstallManager.getInstance(this).startInstall(mPackageName, null);
        }

        // The third argument is the layout weight; with MATCH_PARENT in both directions, the
        // plugin view fills the zone.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                16
        );
        mRoot.addView(mController.getPluginView(), lp);
    }

    /**
     * Enabled wins over visible. Only a plugin that is neither triggers a control request, and its
     * answer arrives later in mHandler.
     */
    private void checkAndLoadPluginView() {
        if (PluginGroupHelper.isPluginEnabled(this, mPackageName)) {
            addPluginView();
        } else if (PluginGroupHelper.isPluginVisible(this, mPackageName)) {
            finish();
        } else {
            showLoadingView();
            PluginControlManager.getInstance(PluginDetailActivity.this)
                    .requestControl(mPackageName);
        }
    }

    /**
     * Unregisters both handlers from the singleton managers so they stop posting to this activity
     * once it is destroyed.
     */
    private void clearHandler() {
        PluginControlManager.getInstance(this).setHandler(null);
        PluginIconUpdateManager.getInstance(this).setRefreshDetailIconHandler(null);
    }

    private void clearView() {
        if (mRoot != null) {
            mRoot.removeAllViews();
        }
        if (mController != null) {
            mController.detach(PluginDetailActivity.this);
        }
    }

    private void hideErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the error view with the network-error title, configuration hint, icon and retry
     * listener. requestLayout and invalidate get the new content measured and drawn.
     */
    private void initErrorView(View.OnClickListener listener) {
        if (mErrorView == null) {
            mErrorView = new EmptyView(PluginDetailActivity.this);
        }
        if (mErrorView != null) {
            mErrorView.setEmptyViewImage(ResourceUtils.getHostDrawableId("aps_center_common_icon_no_wifi"));
            mErrorView.setEmptyViewVisiblity(View.VISIBLE);
            mErrorView.setEmptyButtonVisiblity(View.VISIBLE);
            mErrorView.setDetailTitleText(getResources().getString(ResourceUtils.getHostStringId("aps_center_discovery_home_net_error")));
            mErrorView.setDeatilInfoShow();
            mErrorView.setDetailInfoText(
                    getResources().getString(ResourceUtils.getHostStringId("aps_center_discovery_home_check_net_config"))
            );
            mErrorView.setReloadClickListener(listener);
            mErrorView.requestLayout();
            mErrorView.invalidate();
        }
    }

    /**
     * Handler constructors without a Looper bind to the calling thread's looper, which is the main
     * thread in onCreate, so both callbacks run on the UI thread.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only messages whose what is 1 and whose obj is this page's package are acted on;
                // all others are ignored.
                if (msg.what == 1) {
                    String packageName = (String) msg.obj;
                    if (TextUtils.equals(packageName, mPackageName)) {
                        refreshDetail();
                    }
                }
            }
        };
        PluginControlManager.getInstance(this).setHandler(mHandler);

        mRefreshIconHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Same filter as above; an icon update for the current package refreshes the
                // controller's icon.
                if (msg.what == 1) {
                    String packageName = (String) msg.obj;
                    if (TextUtils.equals(packageName, mPackageName)) {
                        updateIcon();
                    }
                }
            }
        };
        PluginIconUpdateManager.getInstance(this).setRefreshDetailIconHandler(mRefreshIconHandler);
    }

    /**
     * Runs when a control answer arrives. Unlike checkAndLoadPluginView it does not request again,
     * so a plugin that is still neither enabled nor visible ends on the error view instead of
     * looping requests.
     */
    private void refreshDetail() {
        hideLoadingView();
        if (PluginGroupHelper.isPluginEnabled(this, mPackageName)) {
            addPluginView();
        } else if (PluginGroupHelper.isPluginVisible(this, mPackageName)) {
            finish();
        } else {
            showErrorView();
        }
    }

    /**
     * Created and added to the detail zone once, and again after onNewIntent clears the zone. Retry hides it, shows loading and requests
     * control again, but only when a package name is set.
     */
    private void showErrorView() {
        if (mErrorView == null) {
            initErrorView(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(mPackageName)) {
                        hideErrorView();
                        showLoadingView();
                        PluginControlManager.getInstance(PluginDetailActivity.this)
                                .requestControl(mPackageName);
                    }
                }
            });
            LinearLayout container = (LinearLayout) findViewById(
                    ResourceUtils.getHostIdId("aps_center_detail_zone")
            );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                    16
            );
            container.addView(mErrorView, lp);
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Created once and reused; later calls only make it visible again.
     */
    private void showLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = new PluginLoadingView(PluginDetailActivity.this);
            LinearLayout container = (LinearLayout) findViewById(
                    ResourceUtils.getHostIdId("aps_center_root")
            );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                    16
            );
            container.addView(mLoadingView, lp);
        }
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void updateIcon() {
        if (mController != null) {
            mController.refreshIcon();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A true result from ActivityUtils.finishActivity stops setup here.
        if (ActivityUtils.finishActivity(this)) {
            return;
        }

        setContentView(ResourceUtils.getHostLayoutId("aps_center_plugin_detail_main"));
        setCenterTitle(ResourceUtils.getHostStringId("aps_center_plugin_detail"));

        PluginIconUpdateManager.getInstance(this).clearRecord();

        mRoot = (LinearLayout) findViewById(ResourceUtils.getHostIdId("aps_center_detail_zone"));

        // Handlers are registered before the intent checks, so even an early finish leaves them
        // registered until onDestroy clears them.
        initHandler();

        mIntent = getIntent();
        if (mIntent == null) {
            finish();
            return;
        }
        mPackageName = mIntent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (TextUtils.isEmpty(mPackageName)) {
            finish();
            return;
        }

        // The created callback fires before the init check, so a page that then finishes still
        // reports its creation and, later, its destruction.
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityCreated(this, savedInstanceState, new UICallback.PageType(
                        2, mPackageName
                ));
        // A package that PluginInitManager has not initialised closes the page.
        if (!PluginInitManager.getInstance(this).hasInited(mPackageName)) {
            finish();
            return;
        }

        checkAndLoadPluginView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mPackageName can still be null here when onCreate finished early.
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityDestroyed(this, new UICallback.PageType(
                        2, mPackageName
                ));
        clearHandler();
        clearView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            finish();
            return;
        }
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        if (TextUtils.isEmpty(packageName)) {
            finish();
            return;
        }
        // A repeat request for the package already shown keeps the current page. The new intent,
        // including its start-install flag, is not stored.
        if (TextUtils.equals(packageName, mPackageName)) {
            return;
        }
        mIntent = intent;
        mPackageName = packageName;

        hideLoadingView();
        hideErrorView();
        // The detail zone is looked up again and emptied, which also drops the old error view.
        // Clearing mErrorView makes showErrorView create and add a fresh one.
        mRoot = (LinearLayout) findViewById(ResourceUtils.getHostIdId("aps_center_detail_zone"));
        mRoot.removeAllViews();
        mErrorView = null;

        checkAndLoadPluginView();
    }

    /**
     * This and the other lifecycle overrides only forward the event to the UI callback with
     * PageType(2, mPackageName), after the superclass call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityPaused(this, new UICallback.PageType(
                        2, mPackageName
                ));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityResumed(this, new UICallback.PageType(
                        2, mPackageName
                ));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same outState bundle the superclass filled is handed to the callback.
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivitySaveInstanceState(this, outState, new UICallback.PageType(
                        2, mPackageName
                ));
    }

    @Override
    protected void onStart() {
        super.onStart();
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityStarted(this, new UICallback.PageType(
                        2, mPackageName
                ));
    }

    @Override
    protected void onStop() {
        super.onStop();
        CenterCallbackController.getInstance(this).getUICallback()
                .onActivityStopped(this, new UICallback.PageType(
                        2, mPackageName
                ));
    }
}
