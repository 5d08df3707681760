/*
 * Lists share targets by id, naming each row from a caller-supplied map and adding its avatar once
 * contacts load. The constructor starts a background task that looks up a Friend for each id in
 * order. The task holds the adapter weakly and, on the UI thread, passes the list to setContacts,
 * which triggers a redraw. Until then contacts is null, so getView binds names only.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ImageLoader2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareTargetAdapter extends BaseAdapter {

    private final Context context;
    final List<Long> ids;
    private final Map<Long, String> vipPersonName;
    /**
     * Friends aligned with ids by position; null until the background load finishes, and getView
     * skips any null entry.
     */
    List<Friend> contacts;

    public ShareTargetAdapter(Context context, List<Long> ids, Map<Long, String> vipPersonName) {
        this.context = context;
        this.ids = ids;
        this.vipPersonName = vipPersonName;
        initData();
    }

    @Override
    public int getCount() {
        return ids == null ? 0 : ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids == null ? null : ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.share_target_conversation_item, parent, false);
            holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The name comes from vipPersonName keyed by this row's id, not from the Friend, so it
        // shows before contacts arrive.
        holder.nameView.setText(vipPersonName.get(ids.get(position)));

        if (contacts != null) {
            Friend contact = contacts.get(position);
            if (contact != null) {
                String url = contact.headMd5;
                ImageLoader2.getInstance().loadImage(url, R.drawable.default_headicon_online,
                        holder.avatar, contact.imId, true, "DOUBLE");
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView avatar;
    }


    /**
     * Runs from the constructor, so loading starts as soon as the adapter exists; the thread pool
     * executor lets it run alongside other AsyncTasks.
     */
    private void initData() {
        LoadContactsTask task = new LoadContactsTask(this);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Runs on the background thread and keeps ids order, so result index i belongs to ids.get(i).
     */
    List<Friend> loadContacts() {
        List<Friend> result = new ArrayList<>();
        for (Long item : ids) {
            result.add(ContactManager.getInstance().getFriend(item));
        }
        return result;
    }

    /**
     * Called from onPostExecute on the UI thread; notifyDataSetChanged makes visible rows rebind
     * and load avatars.
     */
    void setContacts(List<Friend> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * 后台加载联系人并刷新列表
     */
    static class LoadContactsTask extends AsyncTask<Integer, Void, List<Friend>> {
        /**
         * Weak, so a pending task does not keep the adapter alive; if the adapter is collected,
         * the load returns null and delivery is skipped.
         */
        private final WeakReference<ShareTargetAdapter> adapterRef;

        LoadContactsTask(ShareTargetAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<Friend> doInBackground(Integer... params) {
            return loadContacts(params);
        }

        protected List<Friend> loadContacts(Integer... params) {
            ShareTargetAdapter adapter = adapterRef.get();
            return adapter != null ? adapter.loadContacts() : null;
        }

        @Override
        protected void onPostExecute(List<Friend> result) {
            deliverContacts(result);
        }

        protected void deliverContacts(List<Friend> result) {
            ShareTargetAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.setContacts(result);
            }
        }
    }
}
