/*
 * Shows a fixed list of preselected contact ids as rows, each with a name, an avatar and a
 * checkbox, and keeps a parallel list of selectable entries that holds each row's checked state.
 * The constructor stores the ids and a name map keyed by id, then starts LoadContactsTask on the
 * thread pool. In the background the task looks up one Friend per id. Back on the main thread it
 * stores the results, builds the selection list at the same indexes, calls finish on the callback
 * if one was set, and refreshes. Until then, rows show names only with unchecked boxes. Callers
 * change checked state through updateSelection, by position, or syncSelection, by id.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.OnFinishCallback;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 多确定
 */
public class ShareMultiTargetConversationAdapter extends BaseAdapter {

    /**
     * Built from contacts after loading, with one entry per id in the same order, so index i here,
     * in contacts and in ids refers to the same person. It is null until loading finishes.
     */
    List<SelectableContact> selectItems;
    /**
     * Result of the background lookup; an entry is null when no friend was found for that id.
     */
    List<Friend> contacts;

    private final Context context;
    /**
     * Drives getCount and is stored as given, without copying.
     */
    final List<Long> ids;
    /**
     * Optional; its finish is called once contacts have loaded, but only if it was set before
     * then.
     */
    OnFinishCallback activity;

    /**
     * Maps each id to the name shown in its row; a missing key gives the row a null name.
     */
    private final Map<Long, String> vipPersonName;

    public void setActivity(OnFinishCallback activity) {
        this.activity = activity;
    }

    public ShareMultiTargetConversationAdapter(
            Context context, List<Long> ids, Map<Long, String> vipPersonName) {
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
    public Object getItem(int i) {
        // Returns the Long id at the position, not a Friend or a SelectableContact.
        return ids == null ? null : ids.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public SelectableContact getSelectItem(int position) {
        return selectItems == null ? null : selectItems.get(position);
    }

    /**
     * Linear search by id that returns null if nothing matches. selectItems is only assigned once
     * loading finishes, so this expects loading to have completed.
     */
    public SelectableContact findItemById(long id) {
        for (SelectableContact c : selectItems) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItemHolder holder;
        // Only new rows are inflated and have their child views looked up; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            holder = new ContactItemHolder();
            convertView = LayoutInflater.from(context).
                    inflate(R.layout.share_multi_target_conversation_item,
                            parent, false);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_checkbox);

            holder.checkBox.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (ContactItemHolder) convertView.getTag();
        }

        //initial the select state and data
        if (selectItems != null && selectItems.get(position).isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.nameView.setText(vipPersonName.get(ids.get(position)));
        //update icon
        if (contacts != null) {
            Friend friend = contacts.get(position);
            if (friend != null) {
                String headMd5 = friend.headMd5;
                ImageLoader2.getInstance().loadImage(
                        headMd5, R.drawable.default_headicon_online,
                        holder.avatarView, friend.imId, true, "DOUBLE");
            }
        }
        return convertView;
    }

    private void initData() {
        LoadContactsTask loadTask = new LoadContactsTask();
        if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The position indexes selectItems, so it must lie within the loaded list. The contact's view,
     * if any, must be a row created by getView so that its tag is a ContactItemHolder.
     */
    public void updateSelection(int position, SelectableContact contact) {
        selectItems.get(position).setSelected(contact.isSelected());
        View view = contact.getView();
        if (view != null) {
            ContactItemHolder holder = (ContactItemHolder) view.getTag();
            if (contact.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * Updates every entry whose id equals the contact's id, and for each match also sets the
     * checkbox on the contact's own view when it has one.
     */
    public void syncSelection(SelectableContact contact) {
        for (SelectableContact selectItem : selectItems) {
            if (ObjectUtils.equals(selectItem.getId(), contact.getId())) {
                selectItem.setSelected(contact.isSelected());
                View view = contact.getView();
                if (view != null) {
                    ContactItemHolder holder = (ContactItemHolder) view.getTag();
                    if (contact.isSelected()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    static class ContactItemHolder {
        ImageView avatarView;
        TextView nameView;
        CheckBox checkBox;
    }

    @SuppressLint("StaticFieldLeak")
    class LoadContactsTask extends AsyncTask<Integer,Integer,List<Friend>> {
        @Override
        protected List<Friend> doInBackground(Integer... voids) {
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(List<Friend> list) {
            onContactsLoaded(list);
        }
        protected List<Friend> loadContacts(Integer... voids) {
            List<Friend> list = new ArrayList<>();
            // One entry is added per id, nulls included, so the result lines up index by index
            // with ids.
            for(Long id : ids) {
                list.add(ContactManager.getInstance().getFriend(id));
            }
            return list;
        }

        protected void onContactsLoaded(List<Friend> result) {
            contacts = result;
            // buildSelectItems also assigns the field itself; this assignment stores the same list
            // again.
            selectItems = buildSelectItems(contacts);
            if (activity != null) {
                activity.finish();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Example: ids [11, 22] with friends [null, f] give the entries (11, 1, null) and (f's imid,
     * 1, f's title). Entries whose friend is missing take the id from ids at the same index.
     */
    List<SelectableContact> buildSelectItems( List<Friend> list) {
        selectItems = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Friend f = list.get(i);
            if (f == null) {
                selectItems.add(new SelectableContact(ids.get(i), 1, null));
                continue;
            }
            selectItems.add(new SelectableContact(f.getImid(), 1, f.getTitle()));
        }
        return selectItems;
    }
}
