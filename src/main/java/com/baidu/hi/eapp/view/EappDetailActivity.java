/*
 * Shows a detail screen for the eapp held as current in ActiveEappManager, with its logo, name and
 * description, plus one action button whose label and click behaviour follow the entity's numeric
 * state and whether a download record exists for it. Clicks go through networkDialogForDownload,
 * which checks connectivity and asks for confirmation off Wi-Fi before calling installEapp or
 * downloadEapp. Those register an AppAgentState, start work in EappInstallLogic and post a
 * ChangeStateEvent on the application bus. Between onCreate and onDestroy the activity listens on
 * that bus: progress events move the bar, state events reload the entity from EappDBUtil and
 * redraw it, and show/hide events toggle a loading overlay. The self field, the database row and
 * ActiveEappManager's per-agent entries form the shared state, and state changes are written to
 * both the database and the manager so they stay in step.
 */
package com.baidu.hi.eapp.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.EappCategoryDBUtil;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AppAgentState;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.event.EappShowHidedEvent;
import com.baidu.hi.eapp.event.UpdateProgressEvent;
import com.baidu.hi.eapp.controller.LoadingController;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappInstallLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.receiver.EappInstallationBroadcastReceiver;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

public class EappDetailActivity extends BaseActivity {
    private static final String TAG = "EappDetailActivity";
    private static final boolean IS_EAPP_DETAIL_ACTIVITY_LOG_SHOW = true;
    private NaviBar naviBar;
    private ImageView logoImg;
    RelativeLayout downloadLayout;
    private ProgressBar progressBar;
    private TextView installInfoTxt;
    private TextView descriptionTxt;
    private TextView eappNameTxt;
    LinearLayout downloadBtn;
    LinearLayout setCommonBtn;
    TextView downloadBtnTextView;
    /**
     * Loading overlay, shown and hidden only from onEappShowHidedEvent, so any bus post of that
     * event toggles it.
     */
    private final LoadingController eappEditFinishStub = new LoadingController();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which for an
     * activity is the main thread; the overlay uses it to post its view changes.
     */
    private final Handler mHandler = new Handler();
    /**
     * Entity shown on screen; null until initParam or onRestoreInstanceState sets it, and replaced
     * by updateUI whenever a matching state event arrives. Every click handler reads it.
     */
    EappEntity self;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the @Subscribe methods below; the matching unregisterBus in onDestroy stops
        // the bus from keeping a reference to a destroyed activity.
        HiApplication.getInstance().registerBus(this);
    }

    @Override
    protected void onResume() {
        // The receiver is registered only while the screen is in the foreground, paired with
        // unregister in onPause.
        EappInstallationBroadcastReceiver.register();
        if (self != null) {
            // Runs on every return to the foreground, not only on creation, so self's state is
            // corrected each time the screen becomes visible again.
            EappLogic.getInstance().correctNativeState(self);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        EappInstallationBroadcastReceiver.unregister();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        LogUtil.d("eappdetail-special", "ondestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back finishes the screen and may open MainActivity; returning true keeps the default
        // back handling from running as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            backtoMainActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eapp_install;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar);
        logoImg = (ImageView) findViewById(R.id.logo);
        downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
        installInfoTxt = (TextView) findViewById(R.id.download_info);
        descriptionTxt = (TextView) findViewById(R.id.description);
        eappNameTxt = (TextView) findViewById(R.id.name);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        downloadBtn = (LinearLayout) findViewById(R.id.download_btn);
        setCommonBtn = (LinearLayout) findViewById(R.id.set_common_btn);
        downloadBtnTextView = (TextView) findViewById(R.id.download_btn_textview);
    }

    @Override
    protected void initParam(final Context context) {
        try {
            // With no current entity the screen finishes at once and initialUI is not reached.
            self = ActiveEappManager.getInstance().getCurrentEapp();
            if (self == null) {
                LogUtil.d("eappdetail-special", "self is null");
                finish();
                return;
            }
        } catch (Exception e) {
            // The exception is only logged; execution falls through to initialUI with whatever
            // self holds.
            LogUtil.d("eappdetail-special", "activeEapps.getLocatedEntity");
        }

        initialUI(self);
    }

    /**
     * 更新 UI
     */
    private void updateUI() {
        // Reloads by agent id; if the row is missing, the old in-memory entity is kept and drawn
        // again.
        EappEntity eapp = (EappEntity) EappDBUtil.getInstance().get(self.getAgentId());
        if (eapp != null) {
            self = eapp;
        }
        initialUI(self);
    }


    private void initialUI(final EappEntity eapp) {
        if (eapp != null) {

            naviBar.setTitle(getResources().getString(R.string.public_account_titlebar_title));

            descriptionTxt.setText(eapp.getDescription());
            eappNameTxt.setText(eapp.getName());
            ImageLoaderManager.getInstance().displayRoundedEapp(eapp.getLogo(), logoImg);
            LogUtil.d("Eappdetailactivity",
                    "---EappDetailActivity.initialUI---eapp.agentId->" + eapp.getAgentId() + "---eapp.logoUrl->" + eapp.getLogo());
            // A non-null agent state means a download record is tracked for this agent. It takes
            // priority over the entity's stored state, so the progress layout is shown instead of
            // the button.
            AppAgentState agentState = ActiveEappManager.getInstance().getAgentState(eapp.getAgentId());
            // Once the entity counts as common, the set-common action is hidden.
            if (eapp.isCommon()) {
                setCommonBtn.setVisibility(View.GONE);
            } else {
                setCommonBtn.setVisibility(View.VISIBLE);
            }

            if (agentState != null) {
                downloadBtn.setVisibility(View.GONE);
                progressBar.setProgress(agentState.getProgress());
                installInfoTxt.setText(R.string.eapp_downloading);
                installInfoTxt.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.VISIBLE);
            } else {
                // Only states 0, 1, 5 and 6 change the views; any other value leaves them as they
                // were. For example, state 5 hides the progress layout and shows the button with
                // the enter-app label and entry icon, while states 1 and 6 both show the download
                // label and icon.
                switch (eapp.getState()) {
                    case 0:
                        progressBar.setProgress(0);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtnTextView.setText(R.string.download_install);
                        break;
                    case 1:
                        progressBar.setProgress(0);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtnTextView.setText(R.string.eapp_download);
                        downloadBtnTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eapp_detail_down, 0, 0, 0);
                        break;
                    case 5:
                        progressBar.setProgress(0);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtnTextView.setText(R.string.enter_app);
                        downloadBtnTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eapp_detail_entry, 0, 0, 0);
                        break;
                    case 6:
                        progressBar.setProgress(0);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtnTextView.setText(R.string.eapp_download);
                        downloadBtnTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eapp_detail_down, 0, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 更新进度 事件
     *
     * @param event 更新进度 事件
     */
    @Subscribe
    public void onUpdateProgressEvent(final UpdateProgressEvent event) {
        // The bus delivers progress for every agent, so events whose agent id differs from self's
        // are ignored.
        if (event != null && self != null && self.getAgentId() == event.getAgentId()) {
            LogUtil.d("EappDetailActivity", "self.agentId--->" + self.getAgentId() + "||event.agentId--->"
                    + event.getAgentId());
            progressBar.setProgress(event.getProgress());
        }
    }

    /**
     * 改变状态 事件
     *
     * @param event 改变状态 事件
     */
    @Subscribe
    public void onChangeStateEvent(final ChangeStateEvent event) {
        if (null == event || self == null) {
            return;
        }

        LogUtil.d("ChangeStateEvent", "-----ChangStateEvent-----agentId--->" + event.getAngentId()
                + "-----state--->" + event.getState() + "-----");
        // The event's own state is not used here; updateUI reads the stored row instead, so the
        // database must already hold the new state when the event is posted.
        if (self.getAgentId() == event.getAngentId()) {
            updateUI();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (self != null) {
            // Only the agent id is saved; the entity itself is reloaded from the database on
            // restore.
            outState.putLong("self_id", self.getAgentId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restores only when initParam left self null. getLong returns 0 if the key was never
        // written.
        if (self == null) {
            long self_id = savedInstanceState.getLong("self_id");
            final EappEntity eapp = (EappEntity) EappDBUtil.getInstance().get(self_id);
            if (eapp != null) {
                // If the package is already installed, state 5 is written to the database, to the
                // manager and to the entity, so the redraw shows the enter-app button.
                if (EappInstallLogic.getInstance().isPackageInstalled(this, eapp.getPackageName())) {
                    EappDBUtil.getInstance().setEappState(eapp.getAgentId(), 5);
                    ActiveEappManager.getInstance().setActiveEappState(eapp.getAgentId(), 5);
                    eapp.setState(5);
                }
                self = eapp;
                initialUI(self);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Handler initHandler() {
        // No handler is supplied to the base class; the loading overlay uses mHandler instead.
        return null;
    }

    @Override
    protected void initListener(final Context context) {
        naviBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
                backtoMainActivity();
            }
        });

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (self != null) {
                    // The entity is added to the active list before dispatching, whatever its
                    // state is.
                    ActiveEappManager.getInstance().addActiveEapp(self);
                    switch (self.getState()) {
                        case 0: {
                            // For state 0, an appMode of -1 only shows a not-supported toast. Any
                            // mode other than 3 takes the install path. Mode 3 takes the install
                            // path when its package is present, and otherwise the download path,
                            // which for mode 3 offers the app market.
                            if (self.getAppMode() == -1) {
                                HiApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HiApplication.context, R.string.eapp_not_supported, Toast.LENGTH_LONG).show();
                                    }
                                });

                            } else if (self.getAppMode() != 3) {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 0, true);
                            } else if (EappInstallLogic.getInstance().isPackageInstalled(
                                    HiApplication.context, self.getPackageName())) {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 0, true);
                            } else {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 0, false);
                            }
                        }
                        break;
                        case 1:
                            // For state 1 with mode 3 and the package already installed, state 5
                            // is stored in the database and the manager and a redraw event is
                            // posted, with no download. The posted state 0 does not matter,
                            // because onChangeStateEvent redraws from the database. The return has
                            // the same effect as the break.
                            if (self.getAppMode() == 3) {
                                if (EappInstallLogic.getInstance().isPackageInstalled(HiApplication.context, self.getPackageName())) {
                                    EappDBUtil.getInstance().setEappState(self.getAgentId(), 5);
                                    ActiveEappManager.getInstance().setActiveEappState(self.getAgentId(), 5);
                                    HiApplication.getInstance().postBusEvent(new ChangeStateEvent(
                                            self.getAgentId(), 0));
                                    return;
                                }
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 1, false);
                            } else {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 1, false);
                            }
                            break;
                        case 5:
                            // The new flag is cleared locally before the update. The callback
                            // lowers the stored new-count by one, for example from 3 to 2, unless
                            // the category has the fixed name checked below and the corp is
                            // official. This happens whether or not isSuccess is true.
                            if (self.isNew()) {
                                self.setNew(false);
                                EappLogic.getInstance().updateNewEapp(self, new EappLogic.UpdateCallback() {
                                    @Override
                                    public void onUpdated(final boolean isSuccess) {
                                        if (!EappCategoryDBUtil.getInstance().getNameById(self.getClassId())
                                                .equals("推荐应用") || !CorpLogic.getInstance().isOfficialCorp()) {
                                            PreferenceUtil.setNewNumExceptSuggested(PreferenceUtil.getNewNumExceptSuggested() - 1);
                                        }
                                        EappLogic.getInstance().removeNewMark(self);
                                    }
                                });
                            }

                            // The launch does not wait for the update callback; it runs right
                            // after updateNewEapp is called.
                            EappLogic.getInstance().startEapp(EappDetailActivity.this, self);
                            break;
                        case 6:
                            // State 6 always goes to the download path with install false;
                            // downloadEapp then branches on appMode.
                            if (self.getAppMode() != 3) {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 6, false);
                            } else {
                                networkDialogForDownload(self.getAgentId(), self.getAppMode(), 6, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        downloadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Clicking the progress layout cancels an in-progress download. The database gets
                // state 1, and the manager keeps state 0 if it held 0, otherwise it gets 1 (for
                // example, 6 becomes 1). The agent state is read before removeAgentState so the
                // posted event can still use its agent id and state. Without a tracked agent state
                // the click does nothing.
                final int newState = 1;
                AppAgentState agentState = ActiveEappManager.getInstance().getAgentState(self.getAgentId());
                if (agentState != null) {
                    EappDBUtil.getInstance().setEappState(self.getAgentId(), newState);
                    ActiveEappManager.getInstance().setActiveEappState(self.getAgentId(),
                            ActiveEappManager.getInstance().getActiveEappState(self.getAgentId()) == 0
                                    ? 0 : newState);
                    ActiveEappManager.getInstance().removeActiveEapp(
                            self.getAgentId());
                    ActiveEappManager.getInstance().removeAgentState(self.getAgentId());
                    ActiveEappManager.getInstance().removeProgressBar(self.getAgentId());
                    HiApplication.getInstance().postBusEvent(
                            new ChangeStateEvent(agentState.getAgentId(), agentState.getState()));
                    EappInstallLogic.getInstance().cancelDownload(self);
                }
            }
        });

        setCommonBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Offline, only a toast is shown and no request is made.
                if (!NetworkUtil.isConnected()) {
                    CommonUtils.showToast(R.string.chat_net_fail);
                } else {
                    // This activity receives its own show event, so the loading overlay appears.
                    // Both callbacks post a hide event to close it.
                    EappShowHidedEvent ev = new EappShowHidedEvent();
                    ev.setShow(true);
                    HiApplication.getInstance().postBusEvent(ev);

                    EappLogic.getInstance().reportAndSetCommon(self, new EappLogic.EditCallback() {
                        @Override
                        public void onEditSuccess() {
                            EappShowHidedEvent successEvent = new EappShowHidedEvent();
                            successEvent.setShow(false);
                            successEvent.setSuccess(true);
                            successEvent.setAgentId(self.getAgentId());
                            HiApplication.getInstance().postBusEvent(successEvent);

                            // Only the in-memory entity is marked common here. The button change
                            // goes through runOnMainThread so the view is touched on the main
                            // thread whichever thread delivers the callback.
                            self.setCommonType(1);
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCommonBtn.setVisibility(View.GONE);
                                    CommonUtils.showToast(R.string.eapp_added);
                                }
                            });
                        }

                        @Override
                        public void onEditFailed(final boolean reload) {
                            CommonUtils.showToast(R.string.cface_add_loading_fail);
                            EappShowHidedEvent failEvent = new EappShowHidedEvent();
                            failEvent.setShow(false);
                            HiApplication.getInstance().postBusEvent(failEvent);

                            // The eapp list is reloaded only when the failure callback asks for
                            // it.
                            if (reload) {
                                EappLogic.getInstance().reloadEapps();
                            }
                        }
                    }, 7);
                }
            }
        });

    }

    /**
     * EappShowHidedEvent event listener
     *
     * @param event EappShowHidedEvent
     */
    @Subscribe
    public void onEappShowHidedEvent(final EappShowHidedEvent event) {
        LogUtil.I("EappDetailActivity",
                "onEappShowHidedEvent:: event->" + event);
        // The event is dereferenced without a null check.
        if (event.isShow()) {
            // 显示加载框
            eappEditFinishStub.show(EappDetailActivity.this, mHandler, R.string.loading);
        } else {
            // 隐藏加载框
            eappEditFinishStub.hide(EappDetailActivity.this, mHandler);
        }
    }

    /**
     * Has three outcomes. Offline, it shows a toast. On Wi-Fi, it proceeds at once. On any other
     * connection, it shows a two-button dialog whose right button proceeds and whose left button
     * just closes. The install flag chooses between installEapp and downloadEapp, and state is
     * passed through unchanged.
     */
    void networkDialogForDownload(final long agentId, final int appMode, final int state, final boolean install) {
        if (NetworkUtil.isConnected()) {
            if (NetworkUtil.isWifiConnected()) {
                if (install) {
                    installEapp(agentId, appMode, state);
                } else {
                    downloadEapp(agentId, appMode, state);
                }
            } else {
                DialogLogic.getInstance().showTwoButtonDialog(getString(R.string.download_dialog_title),
                        getString(R.string.download_network_toast_content),
                        getString(R.string.download_button_cancel),
                        getString(R.string.download_button_continue), new DialogLogic.DialogCallback() {

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                if (install) {
                                    installEapp(agentId, appMode, state);
                                } else {
                                    downloadEapp(agentId, appMode, state);
                                }
                                return true;
                            }
                        });
            }
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HiApplication.context, R.string.download_net_fail, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    void installEapp(final long agentId, final int appMode, final int state) {
        // Only state 0 is handled; calls with any other state do nothing.
        if (state == 0) {
            if (appMode == 3) {
                // For mode 3 no progress record is created; state 5 is posted straight away so the
                // screen redraws from the database.
                EappInstallLogic.getInstance().installEapp(agentId);
                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(
                        agentId, 5));
            } else {
                // The agent state is added before the event is posted, so the redraw from
                // onChangeStateEvent takes the agent-state branch of initialUI and keeps the
                // progress layout visible, starting at 0.
                ActiveEappManager.getInstance().addAgentState(new AppAgentState(self.getAgentId(), 0, 0));
                downloadBtn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                EappInstallLogic.getInstance().installEapp(agentId);
                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(
                        agentId, 0));
            }
        }
    }

    void downloadEapp(final long agentId, final int appMode, final int state) {
        // Mode 3 only offers to open the app market, with no download in this app. On confirm,
        // state 0 shows the progress layout and any other state shows the button. The URL is then
        // opened and the given state is posted.
        if (appMode == 3) {
            DialogLogic.getInstance().showTopDialogIfActive("", getString(R.string.eapp_download_toast_content),
                    getString(R.string.eapp_download_button_cancel),
                    getString(R.string.eapp_download_button_goto), new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    if (state == 0) {
                        downloadBtn.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.VISIBLE);
                    } else {
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.GONE);
                    }
                    // The URL is read from the database row, not from self; a missing row makes
                    // currentEapp null.
                    EappEntity currentEapp = (EappEntity) EappDBUtil.getInstance().get(self.getAgentId());
                    goToAppMarket(currentEapp.getAppUrl());
                    HiApplication.getInstance().postBusEvent(new ChangeStateEvent(
                            self.getAgentId(), state));
                    return true;
                }
            }).show();


        } else { // 非APP 提供下载功能
            // Other modes download inside this app: the progress record is created with the given
            // state and progress 0 before the download starts and before the redraw event, as in
            // installEapp.
            ActiveEappManager.getInstance().addAgentState(new AppAgentState(self.getAgentId(), state, 0));
            downloadBtn.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            EappInstallLogic.getInstance().startDownload(self);
            HiApplication.getInstance().postBusEvent(new ChangeStateEvent(
                    self.getAgentId(), state));
        }
    }

    void goToAppMarket(final String url) {
        LogUtil.d("eappdetailactivity", "-----eappsearchanddownloadlogic.goToMarket-----url--->" + url);
        LogUtil.d("goToAppMarket", url);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed app can handle the VIEW intent. Checking
        // it first avoids ActivityNotFoundException and shows a toast instead.
        if (intent.resolveActivity(HiApplication.context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HiApplication.context,
                            R.string.eapp_download_fail_by_no_brower, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Every touch event goes to dispatchTouchProcess instead of super.dispatchTouchEvent.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int keyCode) {
        // Unlike the back key in onKeyDown, this path only finishes and does not call
        // backtoMainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    void backtoMainActivity() {
        // MainActivity is started only when getSecondActivity returns null.
        if (getSecondActivity() == null) {
            ActivityNavigator.startActivityWithAnim(this, MainActivity.class);
        }
    }
}
