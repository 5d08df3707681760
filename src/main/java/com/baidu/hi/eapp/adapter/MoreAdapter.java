/*
 * Feeds a list view with EappEntity rows, inflating one row layout per item and reusing it through
 * an inner ViewHolder that shows the name, description, logo, a notification dot, and either an
 * install/download button or a progress area. A row click sets the entity as current in
 * ActiveEappManager and opens EappDetailActivity. A button click branches on the entity's state
 * and app mode, often into downloadWithNetworkCheck, which checks the connection and Wi-Fi before
 * calling applyStateChange or promptInstallOrDownload. Those methods swap the button and progress
 * views, register agent state, call EappInstallLogic and post a ChangeStateEvent. setDataSet must
 * run before the list draws, since getCount reads items directly.
 */
package com.baidu.hi.eapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.AppAgentState;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.event.ChangeStateEvent;
import com.baidu.hi.eapp.logic.EappInstallLogic;
import com.baidu.hi.eapp.view.EappDetailActivity;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.NetworkUtil;

import java.util.List;
import java.util.Set;

public class MoreAdapter extends BaseAdapter {

    /**
     * Context used to start EappDetailActivity and to build dialogs and their strings; inflation,
     * toasts and the market intent use HiApplication.context instead.
     */
    final Context context;

    /**
     * Backing list set by setDataSet; row i shows items.get(i).
     */
    private List<EappEntity> items;

    private final LongSparseArray<ProgressBar> progressBars = new LongSparseArray<>();

    /**
     * Agent ids whose rows show the notification image; while this is null, bind leaves that image
     * as the inflated or recycled view had it.
     */
    Set<Long> notificationAgentIds;

    /**
     * Keeps the given list reference as is, with no copy, and asks the attached list to redraw.
     */
    public void setDataSet(final List<EappEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public MoreAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(final int i) {
        return 0;
    }

    /**
     * Builds or recycles a row, binds the entity at position i and attaches three new click
     * listeners on every call. A recycled view therefore acts on the entity it now shows, not the
     * one it was created for.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Inflate only when there is no view to recycle; the holder is stored as the view tag so
        // later calls reuse its cached views.
        if (view == null) {
            LogUtil.d("EappMoreAdapter", "angentId--->" + items.get(i).getAgentId());
            view = LayoutInflater.from(HiApplication.context)
                    .inflate(R.layout.eapp_search_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final EappEntity eapp = items.get(i);
        holder.bind(eapp);
        LogUtil.d("EappMoreAdapter", "---EappMoreAdapter.build---eapp.agentId->" + eapp.getAgentId()
                + "---eapp.logoUrl->" + eapp.getLogo()
                + "---position->" + i);
        // Hides the dot at once, then records the entity as current in ActiveEappManager before
        // opening the detail screen, which gets no extras and must read the entity from there.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                holder.setNotificationVisibility(View.GONE);
                ActiveEappManager.getInstance().setCurrentEapp(eapp);
                Intent intent = new Intent(context, EappDetailActivity.class);
                context.startActivity(intent);
            }
        });
        // The holder is read back from the button's tag, set in the ViewHolder constructor. The
        // entity and progress bar are registered with ActiveEappManager before any branch runs, so
        // they stay registered even when the branch ends in a toast or a closed dialog.
        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ViewHolder tagHolder = (ViewHolder) v.getTag();
                ActiveEappManager.getInstance().addActiveEapp(eapp);
                ActiveEappManager.getInstance().putProgressBar(eapp.getAgentId(), tagHolder.progressBar);
                // Only states 0 and 1 act here; any other state, such as 5 that bind shows as
                // completed and disabled, does nothing beyond the registration above.
                switch (eapp.getState()) {
                    case 0:
                        // App mode -1 stops with a not-supported toast posted to the main thread.
                        if (eapp.getAppMode() == -1) {
                            HiApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HiApplication.context, R.string.eapp_not_supported, Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                            break;
                        }
                        // For app mode 3, a package that EappInstallLogic reports installed goes
                        // straight to the network check; otherwise a dialog asks first.
                        if (eapp.getAppMode() == 3) {
                            LogUtil.d("EappMoreAdapter", "agentId--->" + eapp.getAgentId());
                            if (EappInstallLogic.getInstance().isPackageInstalled(context, eapp.getPackageName())) {
                                downloadWithNetworkCheck(tagHolder, eapp,
                                        eapp.getAppMode(), 0, true);
                            } else {
                                // The left button only returns true. The right button resets the
                                // row to the plain button, calls installEapp and posts a
                                // ChangeStateEvent with state 0, with no network check on this
                                // path.
                                DialogLogic.getInstance().showContextDialogNoShow(context,
                                        context.getResources().getString(R.string.eapp_install_dialog_title),
                                        context.getResources().getString(R.string.eapp_install_dialog_content),
                                        context.getResources().getString(R.string.eapp_delete_dialog_left_button),
                                        context.getResources().getString(R.string.eapp_delete_dialog_right_button),
                                        new DialogLogic.DialogCallback() {
                                            @Override
                                            public boolean leftLogic() {
                                                return true;
                                            }

                                            @Override
                                            public boolean rightLogic() {
                                                tagHolder.downloadBtn.setVisibility(View.VISIBLE);
                                                tagHolder.downloadLayout.setVisibility(View.GONE);
                                                tagHolder.progressBar.setVisibility(View.GONE);
                                                tagHolder.downloadInfoTxt.setVisibility(View.GONE);
                                                LogUtil.d("EappMoreAdapter",
                                                        "-----eappsearchanddownloadlogic.add-----agentId--->"
                                                                + eapp.getAgentId());
                                                EappInstallLogic.getInstance().installEapp(eapp.getAgentId());
                                                HiApplication.getInstance().postBusEvent(
                                                        new ChangeStateEvent(eapp.getAgentId(), 0));
                                                return true;
                                            }
                                        }).show();
                            }
                        } else {
                            // Other modes take the network check with state 0 and applyDirect
                            // true, so on Wi-Fi, or after the mobile-data prompt, applyStateChange
                            // runs at once.
                            downloadWithNetworkCheck(tagHolder, eapp, eapp.getAppMode(),
                                    0, true);
                        }
                        break;
                    case 1:
                        // State 1 with mode 3 and the package installed is marked 5 in both the
                        // database and ActiveEappManager, so the next bind shows the completed,
                        // disabled button; the event posted carries 0.
                        if (eapp.getAppMode() == 3
                                && EappInstallLogic.getInstance().isPackageInstalled(
                                HiApplication.context, eapp.getPackageName())) {
                            EappDBUtil.getInstance().setEappState(eapp.getAgentId(), 5);
                            ActiveEappManager.getInstance().setActiveEappState(eapp.getAgentId(), 5);
                            HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eapp.getAgentId(), 0));
                        } else if (eapp.getAppMode() != 3) {
                            downloadWithNetworkCheck(tagHolder, eapp, eapp.getAppMode(),
                                    1, false);
                        } else {
                            // Mode 3 without the package: the right dialog button resets the row,
                            // opens the app URL read fresh from EappDBUtil by agent id, and posts
                            // state 1.
                            DialogLogic.getInstance().showContextDialogNoShow(context,
                                    context.getResources().getString(R.string.eapp_install_dialog_title),
                                    context.getResources().getString(R.string.eapp_install_dialog_content),
                                    context.getResources().getString(R.string.eapp_delete_dialog_left_button),
                                    context.getResources().getString(R.string.eapp_delete_dialog_right_button),
                                    new DialogLogic.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            tagHolder.downloadBtn.setVisibility(View.VISIBLE);
                                            tagHolder.downloadLayout.setVisibility(View.GONE);
                                            tagHolder.progressBar.setVisibility(View.GONE);
                                            tagHolder.downloadInfoTxt.setVisibility(View.GONE);
                                            goToAppMarket(((EappEntity) EappDBUtil.getInstance()
                                                    .get(eapp.getAgentId())).getAppUrl());
                                            HiApplication.getInstance().postBusEvent(
                                                    new ChangeStateEvent(eapp.getAgentId(), 1));
                                            return true;
                                        }
                                    }).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Acts only while the entity is active in ActiveEappManager. The database always gets
        // state 1, while the active and posted state is 0 if the active entity was 0 and 1
        // otherwise; then the active entry, agent state and progress bar are removed and the
        // download is cancelled. Example: an active entity in state 3 is stored, set and posted as
        // 1; one in state 0 is stored as 1 but set and posted as 0.
        holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EappEntity active = ActiveEappManager.getInstance().getActiveEapp(eapp.getAgentId());
                if (active != null) {
                    EappDBUtil.getInstance().setEappState(eapp.getAgentId(), 1);
                    ActiveEappManager.getInstance().setActiveEappState(active.getAgentId(),
                            active.getState() != 0 ? 1 : 0);
                    ActiveEappManager.getInstance().removeActiveEapp(eapp.getAgentId());
                    ActiveEappManager.getInstance().removeAgentState(eapp.getAgentId());
                    ActiveEappManager.getInstance().removeProgressBar(eapp.getAgentId());
                    HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eapp.getAgentId(),
                            active.getState() != 0 ? 1 : 0));
                    EappInstallLogic.getInstance().cancelDownload(eapp);
                }
            }
        });
        return view;
    }

    /**
     * Gates a state change on the network. With no connection it shows download_net_fail on the
     * main thread; on Wi-Fi it proceeds at once; on any other connection it shows a four-field
     * dialog whose right button proceeds. applyDirect picks applyStateChange or
     * promptInstallOrDownload, and the other arguments pass through unchanged.
     */
    void downloadWithNetworkCheck(final ViewHolder holder,
                                  final EappEntity eapp,
                                  final int appMode,
                                  final int state,
                                  final boolean applyDirect) {
        if (NetworkUtil.isConnected()) {
            if (NetworkUtil.isWifiConnected()) {
                if (applyDirect) {
                    applyStateChange(holder, eapp, appMode, state);
                } else {
                    promptInstallOrDownload(holder, eapp, appMode, state);
                }
            } else {
                // The left callback starts nothing; only the right one carries on with the same
                // branch the Wi-Fi case takes.
                DialogLogic.getInstance().showFourFieldDialog(context, context.getString(R.string.download_dialog_title),
                        context.getString(R.string.download_network_toast_content),
                        context.getString(R.string.download_button_cancel),
                        context.getString(R.string.download_button_continue),
                        new DialogLogic.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                if (applyDirect) {
                                    applyStateChange(holder, eapp, appMode, state);
                                } else {
                                    promptInstallOrDownload(holder, eapp, appMode, state);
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

    /**
     * Acts only when state is 0; any other state returns with no change. Mode 3 resets the row to
     * the plain button. Other modes first add an AppAgentState for the agent id with both other
     * fields 0, which bind checks first, so a recycled row for this agent keeps the progress area.
     * Both paths then call installEapp and post state 0.
     */
    void applyStateChange(final ViewHolder holder,
                          final EappEntity eapp,
                          final int appMode,
                          final int state) {
        if (state == 0) {
            if (appMode == 3) {
                holder.downloadBtn.setVisibility(View.VISIBLE);
                holder.downloadLayout.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadInfoTxt.setVisibility(View.GONE);
                EappInstallLogic.getInstance().installEapp(eapp.getAgentId());
                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eapp.getAgentId(), 0));
            } else {
                ActiveEappManager.getInstance().addAgentState(new AppAgentState(eapp.getAgentId(),
                        0, 0));
                holder.downloadBtn.setVisibility(View.GONE);
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.downloadInfoTxt.setVisibility(View.VISIBLE);
                EappInstallLogic.getInstance().installEapp(eapp.getAgentId());
                HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eapp.getAgentId(), 0));
            }
        }
    }

    /**
     * Mode 3 asks in an install dialog whose right button resets the row, then calls installEapp
     * for state 0 or opens the stored app URL for state 1, posting that state; any other state
     * posts nothing. Other modes skip the dialog, add agent state carrying the given state, show
     * the progress area and call startDownload, the one call in this class that starts a download.
     */
    void promptInstallOrDownload(final ViewHolder holder,
                                 final EappEntity eapp,
                                 final int appMode,
                                 final int state) {
        final int downloadState = state;
        if (appMode == 3) {
            DialogLogic.getInstance().showContextDialogNoShow(context,
                    context.getString(R.string.eapp_install_title),
                    context.getString(R.string.eapp_install_toast_content),
                    context.getString(R.string.eapp_install_button_no),
                    context.getString(R.string.eapp_install_button_ok),
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            holder.downloadBtn.setVisibility(View.VISIBLE);
                            holder.downloadLayout.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.downloadInfoTxt.setVisibility(View.GONE);
                            if (downloadState == 0) {
                                EappInstallLogic.getInstance().installEapp(eapp.getAgentId());
                                HiApplication.getInstance().postBusEvent(
                                        new ChangeStateEvent(eapp.getAgentId(), downloadState));
                            } else if (downloadState == 1) {
                                goToAppMarket(((EappEntity) EappDBUtil.getInstance().get(eapp.getAgentId()))
                                        .getAppUrl());
                                HiApplication.getInstance().postBusEvent(
                                        new ChangeStateEvent(eapp.getAgentId(), downloadState));
                            }
                            return true;
                        }
                    }).show();
        } else {
            ActiveEappManager.getInstance().addAgentState(new AppAgentState(eapp.getAgentId(), state, 0));
            holder.downloadBtn.setVisibility(View.GONE);
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.downloadInfoTxt.setVisibility(View.VISIBLE);
            EappInstallLogic.getInstance().startDownload(eapp);
            HiApplication.getInstance().postBusEvent(new ChangeStateEvent(eapp.getAgentId(), downloadState));
        }
    }

    /**
     * Opens url with an ACTION_VIEW intent. If no installed activity resolves the intent, the
     * eapp_download_fail_by_no_brower toast is shown instead; both outcomes are posted to the main
     * thread.
     */
    void goToAppMarket(final String url) {
        LogUtil.d("EappMoreAdapter", "-----eappsearchanddownloadlogic.goToMarket-----url--->" + url);
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Starting an activity from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(HiApplication.context.getPackageManager()) != null) {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    HiApplication.context.startActivity(intent);
                }
            });
        } else {
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HiApplication.context, R.string.eapp_download_fail_by_no_brower, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * Keeps the set reference without calling notifyDataSetChanged, so rows pick it up only on
     * their next bind.
     */
    public void setNotificationAgentIds(final Set<Long> notificationAgentIds) {
        this.notificationAgentIds = notificationAgentIds;
    }

    /**
     * Caches one row's views. As an inner class it reads the adapter's notificationAgentIds during
     * bind.
     */
    class ViewHolder {
        final RelativeLayout downloadLayout;
        final TextView downloadInfoTxt;
        final Button downloadBtn;
        final ProgressBar progressBar;
        private final ImageView logoImg;
        private final TextView nameTxt;
        private final TextView descriptionTxt;
        private final ImageView notificationImg;

        ViewHolder(View view) {
            logoImg = view.findViewById(R.id.express_thumbnail);
            nameTxt = view.findViewById(R.id.express_name);
            descriptionTxt = view.findViewById(R.id.express_description);
            downloadLayout = view.findViewById(R.id.download_button);
            progressBar = view.findViewById(R.id.express_download_progress);
            downloadInfoTxt = view.findViewById(R.id.express_download_info);
            notificationImg = view.findViewById(R.id.express_notification);
            downloadBtn = view.findViewById(R.id.express_download_btn);
            // Both click targets carry the holder as their tag so listeners can get it back from
            // the clicked view.
            downloadBtn.setTag(this);
            downloadLayout.setTag(this);
        }

        /**
         * An AppAgentState in ActiveEappManager takes priority over the entity's stored state and
         * shows the progress area at its saved progress. Otherwise states 0, 1 and 5 show the
         * button labelled install, download or completed, with completed disabled. Any other state
         * leaves the views as the recycled row had them.
         */
        void bind(EappEntity eapp) {
            nameTxt.setText(eapp.getName());
            descriptionTxt.setText(eapp.getDescription());
            ImageLoaderManager.getInstance().displayRoundedEapp(eapp.getLogo(), logoImg);
            if (notificationAgentIds != null) {
                if (notificationAgentIds.contains(eapp.getAgentId())) {
                    notificationImg.setVisibility(View.VISIBLE);
                } else {
                    notificationImg.setVisibility(View.GONE);
                }
            }
            AppAgentState appAgentState = ActiveEappManager.getInstance().getAgentState(eapp.getAgentId());
            if (appAgentState != null) {
                downloadBtn.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(appAgentState.getProgress());
                progressBar.setVisibility(View.VISIBLE);
                downloadInfoTxt.setVisibility(View.VISIBLE);
            } else {
                switch (eapp.getState()) {
                    case 0:
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        downloadInfoTxt.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setText(R.string.download_install);
                        downloadBtn.setEnabled(true);
                        break;
                    case 1:
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        downloadInfoTxt.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setText(R.string.download_download);
                        downloadBtn.setEnabled(true);
                        break;
                    case 5:
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        downloadInfoTxt.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        downloadBtn.setText(R.string.download_completed);
                        downloadBtn.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Used by the row click to hide the dot before the detail screen opens; bind shows it
         * again while the agent id is still in notificationAgentIds.
         */
        void setNotificationVisibility(int visibility) {
            notificationImg.setVisibility(visibility);
        }
    }
}
