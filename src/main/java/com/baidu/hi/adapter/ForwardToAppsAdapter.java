/*
 * Lists the apps that offer a contact-selector extension for the given func. The constructor
 * starts a background task that reads the visible apps from the database and keeps those that have
 * that extension. It sorts them by the extension's order and hands the list back on the main
 * thread. The task holds the adapter only weakly, so an abandoned adapter can be collected and its
 * result is dropped. Until results arrive the count is 0, and an empty result leaves the current
 * items unchanged.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.db.EappDBUtil;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ForwardToAppsAdapter extends BaseAdapter {

  private final Context context;
  /**
   * Passed both to the extension lookup in the task and to the extension-name lookup for each row.
   */
  private final int func;

  /**
   * Stays null until the background task delivers a non-empty list.
   */
  List<EappEntity> items;

  public ForwardToAppsAdapter(Context context, int func) {
    this.context = context;
    this.func = func;
    this.initData();
  }

  @Override
  public int getCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(int position) {
    return items == null ? null : items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ForwardItemHolder holder;
    if (convertView == null) {
      holder = new ForwardItemHolder();
      convertView = LayoutInflater.from(context).inflate(R.layout.share_target_conversation_item, parent, false);
      holder.iconView = (ImageView) convertView.findViewById(R.id.iv_avatar);
      holder.titleView = (TextView) convertView.findViewById(R.id.tv_name);
      convertView.setTag(holder);
    } else {
      holder = (ForwardItemHolder) convertView.getTag();
    }

    String logo = items.get(position).getLogo();

    ImageLoaderManager.getInstance().displayEapp(logo, holder.iconView);

    // The row title is the extension name that EappLogic resolves for this app, the
    // "contact_selector" kind and func.
    holder.titleView.setText(EappLogic.getExtensionName(items.get(position), "contact_selector", func));
    return convertView;
  }

  private void initData() {
     ForwardAppsTask task= new ForwardAppsTask(this, func);
    if (task.getStatus() != AsyncTask.Status.RUNNING) {
      // Runs on the thread-pool executor, so the task does not queue behind other AsyncTasks on
      // the default serial executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


  }

  void setItems(List<EappEntity> result) {
    // An empty result is ignored, so a list shown earlier stays and a first empty load keeps the
    // count at 0.
    if (!result.isEmpty()) {
      items = result;
      notifyDataSetChanged();
    }
  }

  static class ForwardAppsTask  extends AsyncTask<Integer, Void, List<EappEntity>> {

    /**
     * Weak so a pending task does not keep the adapter, and through it the Context, alive.
     */
    private final WeakReference<ForwardToAppsAdapter> adapterRef;
    private final int func;

    ForwardAppsTask(ForwardToAppsAdapter adapter, int func) {
      adapterRef = new WeakReference<>(adapter);
      this.func = func;
    }

    @Override
    protected List<EappEntity> doInBackground(Integer... params) {
      LogUtil.d("ForwardToAppsAdapter", "func: " + func);
      List<EappEntity> extensionApps = new ArrayList<>();
      List<EappEntity> eapps = EappDBUtil.getInstance().getVisibleEappsWithCorpFilter();
      // Extensions are keyed by agent id for the comparator. Every app that gets sorted has an
      // entry, because an app is added only when its extension was found.
      final LongSparseArray<EappExtensionEntity> extensions = new LongSparseArray<>();
      for (EappEntity entity : eapps) {
        EappExtensionEntity extension = EappLogic.findContactSelectorExtension(entity, func);
        if (extension != null) {
          extensionApps.add(entity);
          extensions.put(entity.getAgentId(), extension);
        }
      }
      // Apps are ordered by CommonUtils.compare on the order value of their extension.
      Collections.sort(extensionApps, new Comparator<EappEntity>() {
        @Override
        public int compare(EappEntity lhs, EappEntity rhs) {
          return CommonUtils.compare(extensions.get(lhs.getAgentId()).getExtArgs().getOrder(),
                  extensions.get(rhs.getAgentId()).getExtArgs().getOrder());
        }
      });
      return extensionApps;
    }

    @Override
    protected void onPostExecute(List<EappEntity> result) {
      applyResult(result);
    }

    protected void applyResult(List<EappEntity> result) {
      // If the adapter has already been collected, the result is discarded.
      ForwardToAppsAdapter adapter = adapterRef.get();
      if (adapter != null) {
        adapter.setItems(result);
      }
    }
  }

  static class ForwardItemHolder {
    ImageView iconView;
    TextView titleView;
  }
}
