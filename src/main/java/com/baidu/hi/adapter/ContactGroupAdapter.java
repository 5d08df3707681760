/*
 * Shows the contact group menu of the contact selector as a list, with a search row at position 0
 * and one row per group or divider after it. Loading goes through a ListUpdateHelper subclass
 * built with a listener from this class. The listener reads the group list from
 * ContactsSelectLogic, stores it in items with a blank entry in front for the search row, and then
 * tells the external DataSetChangeListener and this adapter that the data changed. refreshData
 * asks the loader for an immediate update, and stopLoading cancels its timer.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.entity.ContactsGroupItem;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ListUpdateHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ContactGroupAdapter
 * @Description: 群聊联系人 左侧群组菜单列表
 */

public class ContactGroupAdapter extends BaseAdapter {

    private final Context mContext;
    private final GroupDataLoader loader;
    /**
     * Null until the first update. Once it is filled and non-empty, index 0 is a blank
     * ContactsGroupItem standing for the search row, so real groups start at index 1.
     */
    ArrayList<ContactsGroupItem> items;
    private UpdateListDataListener dataListener;

    DataSetChangeListener adapterNotifier;

    public ContactGroupAdapter(Context context) {
        mContext = context;
        loader = new GroupDataLoader(createDataListener());
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupItemHolder holder;
        // Position 0 inflates a fresh search bar on each call and ignores convertView. Its search
        // text visibility follows ContactsSelect.searchRowShown, so mContext must be a
        // ContactsSelect or the cast throws ClassCastException.
        if (position == 0) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_bar, parent, false);
            convertView.findViewById(R.id.search_edit).setVisibility(View.GONE);
            convertView.findViewById(R.id.search_tv).setVisibility(((ContactsSelect) mContext).searchRowShown ? View.VISIBLE : View.INVISIBLE);
        } else {
            // A recycled view is reused only when it contains the group name view and its holder
            // type matches the item's type. Any other view is inflated again.
            if (convertView == null || convertView.findViewById(R.id.contacts_group_list_item_name) == null ||
                    ((GroupItemHolder) convertView.getTag()).type != items.get(position).getItemType()) {
                holder = new GroupItemHolder();
                holder.type = items.get(position).getItemType();
                // Type 1 is a divider row with no name view. Every other type gets the group item
                // layout and a name view.
                if (holder.type == 1) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_selector_divider, null);
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_group_list_item, null);
                    holder.nameView = (TextView) convertView.findViewById(R.id.contacts_group_list_item_name);
                }
                convertView.setTag(holder);

            } else {
                holder = (GroupItemHolder) convertView.getTag();
            }
            if (holder.type != 1) {
                //更新数据
                String showName = String.format(mContext.getResources().getString(R.string.contacts_group_name), items.get(position).getGroupName(), items.get(position).getTotalCount());
                holder.nameView.setText(showName);
            }
        }
        return convertView;
    }

    public void refreshData() {
        if (loader != null) {
            loader.requestImmediateUpdate();
        }
    }

    public void setAdapterNotifier(DataSetChangeListener listener) {
        adapterNotifier = listener;
    }

    private UpdateListDataListener<ContactsGroupItem> createDataListener() {
        if (null == dataListener) {
            dataListener = new UpdateListDataListener<ContactsGroupItem>() {
                @Override
                public boolean isListDataEmpty() {
                    return items == null || items.isEmpty();
                }

                @Override
                public List<ContactsGroupItem> loadListData(int index) {
                    return ContactsSelectLogic.getInstance().getTeamSelectList();
                }

                @Override
                public void updateListData(List<ContactsGroupItem> source) {
                    // The incoming list must be an ArrayList or this cast fails. It is stored by
                    // reference, and the insert below modifies that same list.
                    items = (ArrayList<ContactsGroupItem>) source;
                    //组织数据页 添加 搜索条目
                    if (items != null && items.size() > 0) {
                        items.add(0, new ContactsGroupItem());
                    }
                }

                @Override
                public void notifyDataChanged() {
                    if (null != adapterNotifier) {
                        // The size passed on includes the search placeholder, so three groups
                        // report 4.
                        adapterNotifier.notifyAdapterDataSetChanged(4, items.size());
                    }
                    notifyDataSetChanged();

                }
            };
        }
        return dataListener;
    }

    /**
     * 停止listView及各子UI控件上自动更新内容的控件
     */
    public void stopLoading() {
        if (loader != null) {
            loader.cancelTimer();
        }
    }

    /**
     * Caches the row type and the name view. nameView stays null for divider rows.
     */
    static final class GroupItemHolder {
        TextView nameView;
        int type;
    }

    private static class GroupDataLoader extends ListUpdateHelper<ContactsGroupItem> {
        GroupDataLoader(UpdateListDataListener<ContactsGroupItem> dataListener) {
            super(dataListener);
        }
    }


}
