/*
 * Feeds the ContactsSelect list of mixed rows: a search bar at position 0, then dividers,
 * contacts, group-style entries and a company header, each chosen by the entry's getSelectCount
 * value. loadListData builds the data through ContactsSelectLogic and can lead it with a
 * face-to-face group entry. updateListData then prepends an empty placeholder so that entry 0
 * lines up with the search bar. getView picks a layout and holder per type, reusing a recycled
 * view only when its stored type matches. The company header's expanded state and click listeners
 * are held by the adapter and applied each time that row binds.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.ContactsSelect;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.ContactsSelectAll;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;

import java.util.List;

/**
 * 选择人或群组的列表适配器.
 */
@SuppressLint("InflateParams")
public class ContactsSelectAllAdapter extends BaseAdapter {
    List<ContactsSelectAll> dataList;

    //多选开关
    private final boolean selectMode;

    final Context context;

    final ContactsSelect contactSelectActivity;

    /**
     * groupType is handed to ContactsSelectLogic when building entries, and showCreateGroup puts
     * the face-to-face entry at the top of the built list.
     */
    final boolean groupType;
    final boolean showCreateGroup;

    private final boolean showSearchBar = true;

    private boolean showLetters = true;

    private final boolean showDelete = true;

    ItemDeleteListener deleteListener;

    private final ListView listView;

    DataSetChangeListener updateListener;

    private final ContactsSelectAllLoader loader;

    private UpdateListDataListener<ContactsSelectAll> dataListener;

    /**
     * Kept on the adapter rather than the holder, so the header's expanded state survives
     * rebinding and recycling.
     */
    boolean isCompanyExpandedFlag = false;
    /**
     * Names shown in the company header; an empty value hides the matching layout in getView.
     */
    private String companyName;
    private String deptName;
    /**
     * Read when the header row binds, so a listener set after that applies only from the next
     * bind.
     */
    private View.OnClickListener contactTreeClickListener;
    private View.OnClickListener currentDeptClickListener;

    public ContactsSelectAllAdapter(final ContactsSelect context, final ListView listView, final boolean selectMode,
                                    final boolean showCreateGroup, final boolean groupType) {
        this.context = context;
        this.contactSelectActivity = context;
        this.listView = listView;
        this.selectMode = selectMode;
        this.showCreateGroup = showCreateGroup;
        this.groupType = groupType;
        loader = new ContactsSelectAllLoader(createListener());
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup arg2) {

        View v;

        // Row 0 is always the search bar, backed by the empty placeholder entry. It is inflated
        // fresh each time, and its divider is forced visible.
        if (position == 0) { // 搜索栏
            v = LayoutInflater.from(context).inflate(R.layout.search_bar, arg2, false);
            v.findViewById(R.id.search_edit).setVisibility(View.GONE);
            v.findViewById(R.id.search_tv).setVisibility(contactSelectActivity.searchRowShown ? View.VISIBLE : View.INVISIBLE);
            v.findViewById(R.id.divide).setVisibility(View.VISIBLE);
        } else {
            ItemViewHolder itemViewHolder = null;
            CompanyHeaderHolder headerHolder = null;
            // getSelectCount serves as the row type: 1 divider, 2 contact, 4 company header, and
            // 0, 5 and any other value a group-style row.
            int count = dataList.get(position).getSelectCount();
            // A recycled view is reused only if it contains contacts_group_list_item_name and its
            // holder's type equals this row's type. Otherwise a new view and both holders are
            // built, but only the one matching the type is filled and stored as the tag.
            if (convertView == null || convertView.findViewById(R.id.contacts_group_list_item_name) == null
                    || ((ItemViewHolder) convertView.getTag()).type != dataList.get(position).getSelectCount()) {

                itemViewHolder = new ItemViewHolder();
                headerHolder = new CompanyHeaderHolder();
                itemViewHolder.type = dataList.get(position).getSelectCount();

                if (itemViewHolder.type == 1) {
                    v = LayoutInflater.from(context).inflate(R.layout.contact_selector_divider, null);
                    itemViewHolder.nameView = (TextView) v.findViewById(R.id.contact_type);
                } else if (itemViewHolder.type == 2) { // 联系人项
                    v = LayoutInflater.from(context).inflate(R.layout.contacts_select_list_item, null);
                    itemViewHolder.nameView = (TextView) v.findViewById(R.id.txt_displayname);
                    itemViewHolder.headerImage = (ImageView) v.findViewById(R.id.img_contact_header);
                    itemViewHolder.firstLetterView = (TextView) v.findViewById(R.id.first_letter_catalog);
                    // Contact rows in this list never show a letter header.
                    itemViewHolder.firstLetterView.setVisibility(View.GONE);
                    itemViewHolder.selectBox = (TextView) v.findViewById(R.id.chk_is_select);
                    itemViewHolder.deleteButton = (TextView) v.findViewById(R.id.chk_is_delete);
                } else if (count == 4) { //类型为4的项为corp的入口项
                    v = LayoutInflater.from(context).inflate(R.layout.contact_tree_entrance, null);
                    headerHolder.contactTreeEntranceLayout = (LinearLayout) v.findViewById(R.id.contact_tree_entrance_layout);
                    headerHolder.mCompanyNameLayout = (LinearLayout) v.findViewById(R.id.company_name_layout);
                    headerHolder.mTriangleIndicator = (ImageView) v.findViewById(R.id.triangle_indicator);
                    headerHolder.mCorpRedirectLayout = (LinearLayout) v.findViewById(R.id.corp_redirect_layout);
                    headerHolder.mContactTreeLayout = (RelativeLayout) v.findViewById(R.id.corp_contact_tree_layout);
                    headerHolder.mCurrentDeptLayout = (RelativeLayout) v.findViewById(R.id.current_department_layout);
                    headerHolder.mCurrentCompanyName = (TextView) v.findViewById(R.id.company_name);
                    headerHolder.mCurrentDeptName = (TextView) v.findViewById(R.id.current_department);
                } else if (itemViewHolder.type == 0 || itemViewHolder.type == 5) {
                    v = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, null);
                    itemViewHolder.nameView = (TextView) v.findViewById(R.id.contacts_group_list_item_name);
                } else {
                    v = LayoutInflater.from(context).inflate(R.layout.contacts_group_list_item, null);
                    itemViewHolder.nameView = (TextView) v.findViewById(R.id.contacts_group_list_item_name);
                }

                if (count == 4) {
                    v.setTag(headerHolder);
                } else {
                    v.setTag(itemViewHolder);
                }

            } else {
                if (count == 4) {
                    headerHolder = (CompanyHeaderHolder) convertView.getTag();
                } else {
                    itemViewHolder = (ItemViewHolder) convertView.getTag();
                }
                v = convertView;
            }

            if (count == 4) {
                // Unless the current corporation is authenticated, the header view is returned as
                // inflated or recycled, with no names, state or listeners applied.
                if (CorpLogic.getInstance().isCurrentCorpAuthed()) {
                    // An empty company name hides the whole entrance layout, while an empty
                    // department name hides only the department row.
                    if (!TextUtils.isEmpty(companyName)) {
                        headerHolder.mCurrentCompanyName.setText(companyName);
                        headerHolder.contactTreeEntranceLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.contactTreeEntranceLayout.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(deptName)) {
                        headerHolder.mCurrentDeptName.setText(deptName);
                        headerHolder.mCurrentDeptLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.mCurrentDeptLayout.setVisibility(View.GONE);
                    }
                    // The arrow and the redirect section follow isCompanyExpandedFlag, so a rebind
                    // restores whatever state the user last toggled.
                    if (isCompanyExpandedFlag) {
                        headerHolder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                        headerHolder.mCorpRedirectLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                        headerHolder.mCorpRedirectLayout.setVisibility(View.GONE);
                    }
                    bindCompanyHeader(headerHolder);
                }
            } else {
                if (itemViewHolder.type != 1) {
                    if (itemViewHolder.type == 2) { //联系人项
                        final ContactsSelectAll contact = dataList.get(position);

                        // Visibility, name, checkbox and avatar are set only for entries with a
                        // friend id, and the avatar uses that id's long value as its key.
                        if (contact.getFriendId() != null) {
                            if (selectMode) {
                                itemViewHolder.selectBox.setVisibility(View.VISIBLE);
                                itemViewHolder.deleteButton.setVisibility(View.GONE);
                            } else {
                                itemViewHolder.selectBox.setVisibility(View.GONE);
                                itemViewHolder.deleteButton.setVisibility(View.VISIBLE);
                            }

                            itemViewHolder.nameView.setText(contact.getDisplayName());
                            // Fixed or unselectable entries get the disabled box regardless of
                            // their selected flag.
                            if (!contact.isSelectable() || contact.isFixed()) {
                                itemViewHolder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_disabled);
                            } else {
                                if (contact.isSelected()) {
                                    itemViewHolder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                                } else {
                                    itemViewHolder.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                                }
                            }

                            ImageLoader2.getInstance()
                                    .loadImage(contact.getHeadMd5(), R.drawable.default_headicon_online, itemViewHolder.headerImage, contact
                                                    .getFriendId().longValue(), true,
                                            "ContactsSelectAllAdapter");
                        }

                        // Re-attached on every bind so the callback carries the row's current
                        // position rather than the one the view was first built for.
                        itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                if (deleteListener != null) {
                                    deleteListener.deleteItem(position);
                                }
                            }
                        });
                    } else if (itemViewHolder.type == 5) {
                        // Type 5, which loadListData gives the face-to-face entry, shows only the
                        // sort key, and that key holds the topic string.
                        itemViewHolder.nameView.setText(dataList.get(position).getSortKey());
                    } else if (itemViewHolder.type == 6 || itemViewHolder.type == 7 || itemViewHolder.type == 8) {
                        itemViewHolder.nameView.setText(dataList.get(position).getSortKey());
                    } else {
                        // Remaining types show a name formatted from the contacts_group_name
                        // string with the sort key and the total count.
                        final String name =
                                String.format(
                                        context.getResources().getString(R.string.contacts_group_name),
                                        dataList.get(position).getSortKey(),
                                        dataList.get(position).getTotalCount());

                        itemViewHolder.nameView.setText(name);
                    }
                } else {

                    if (itemViewHolder.type == 0) {
                        final String name =
                                String.format(
                                        context.getResources().getString(R.string.contacts_group_name),
                                        dataList.get(position).getSortKey(),
                                        dataList.get(position).getTotalCount());

                        itemViewHolder.nameView.setText(name);
                    } else {
                        // Divider rows show their sort key as the section title.
                        itemViewHolder.nameView.setText(dataList.get(position).getSortKey());
                    }
                }
            }

        }
        return v;
    }

    static class ItemViewHolder {
        int type;
        TextView firstLetterView;
        ImageView headerImage;
        TextView nameView;
        TextView selectBox;
        TextView deleteButton;
    }

    public void setCompanyAndDept(String companyName, String deptName) {
        this.companyName = companyName;
        this.deptName = deptName;
    }

    public void setContactTreeClickListener(View.OnClickListener listener) {
        this.contactTreeClickListener = listener;
    }

    public void setCurrentDeptClickListener(View.OnClickListener listener) {
        this.currentDeptClickListener = listener;
    }


    class CompanyHeaderHolder {
        LinearLayout contactTreeEntranceLayout;
        LinearLayout mCompanyNameLayout;
        ImageView mTriangleIndicator;
        LinearLayout mCorpRedirectLayout;
        RelativeLayout mContactTreeLayout;
        RelativeLayout mCurrentDeptLayout;
        TextView mCurrentCompanyName;
        TextView mCurrentDeptName;
    }

    /**
     * The name row toggles the expanded flag and updates the arrow and redirect section directly,
     * without notifyDataSetChanged. The tree and department rows get whatever listeners the
     * adapter holds at bind time.
     */
    private void bindCompanyHeader(final CompanyHeaderHolder holder) {
        holder.mCompanyNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCompanyExpandedFlag = !isCompanyExpandedFlag;
                if (isCompanyExpandedFlag) {
                    holder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_expanded);
                    holder.mCorpRedirectLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.mTriangleIndicator.setImageResource(R.drawable.list_indicator_normal);
                    holder.mCorpRedirectLayout.setVisibility(View.GONE);
                }
            }
        });
        //各个item的点击事件在这关联
        holder.mContactTreeLayout.setOnClickListener(contactTreeClickListener);
        holder.mCurrentDeptLayout.setOnClickListener(currentDeptClickListener);
    }

    /**
     * 刷新指定位置的item状态.
     */
    public void refreshItemCheckState(final int position) {
        // Only on-screen rows are repainted, and the child index is the position minus the first
        // visible position, e.g. 12 − 10 gives child 2. The tag is cast to ItemViewHolder and its
        // selectBox is used, so position must be a contact row (type 2).
        final int start = listView.getFirstVisiblePosition();
        final int end = listView.getLastVisiblePosition();
        if (position >= start && position <= end) {
            final View v = listView.getChildAt(position - start);
            ItemViewHolder tag = null;
            if ((tag = (ItemViewHolder) v.getTag()) != null) {
                final ContactsSelectAll contact = dataList.get(position);
                if (contact.isSelected()) {
                    tag.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_checked);
                } else {
                    tag.selectBox.setBackgroundResource(R.drawable.chk_contacts_select_unchecked);
                }
            }
        }
    }

    public void setShowLetters(final boolean showLetters) {
        this.showLetters = showLetters;
    }


    /**
     * Receives the adapter position of the row whose delete button was tapped.
     */
    interface ItemDeleteListener {
        public void deleteItem(int position);
    }


    public void loadData() {
        if (loader != null) {
            loader.requestImmediateUpdate();
        }
    }

    public void setUpdateListener(final DataSetChangeListener updateListener) {
        this.updateListener = updateListener;

    }

    /**
     * 创建更新数据回调监听.
     */
    private UpdateListDataListener<ContactsSelectAll> createListener() {
        // Builds the listener once and caches it; the constructor passes it to the loader.
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<ContactsSelectAll>() {

                @Override
                public List<ContactsSelectAll> loadListData(final int times) {
                    // This local dataList shadows the field. It is the freshly built list and must
                    // accept an insertion at index 0.
                    final List<ContactsSelectAll> dataList =
                            ContactsSelectLogic.getInstance().buildSelectAllEntries(context,
                                    contactSelectActivity, groupType);

                    if (showCreateGroup) {
                        final ContactsSelectAll selectAll = new ContactsSelectAll();
                        selectAll.setDisplayName("MianDuiMianJianQunZu");
                        selectAll.setGroupId(101L);
                        selectAll.setSortKey(context.getString(R.string.face_to_face_create_group_topic));
                        // Type 5 makes getView render this entry as a group-style row showing only
                        // its sort key.
                        selectAll.setSelectCount(5);
                        dataList.add(0, selectAll);
                    }

                    return dataList;
                }

                @Override
                public boolean isListDataEmpty() {
                    return dataList == null || dataList.isEmpty();
                }

                @Override
                public void updateListData(final List<ContactsSelectAll> newList) {
                    // Stores the new list and, if it is non-empty, inserts an empty entry at index
                    // 0 to sit under the search bar. Example: 3 built entries plus the
                    // face-to-face entry give 4, and the placeholder makes 5 rows with the
                    // face-to-face entry at position 1. An empty list stays empty, so no search
                    // bar is drawn.
                    dataList = newList;
                    if (dataList.size() > 0) {
                        dataList.add(0, new ContactsSelectAll());
                    }
                }

                @Override
                public void notifyDataChanged() {
                    if (updateListener != null) {
                        // The reported size includes the placeholder and is sent before this
                        // adapter's own observers are refreshed.
                        updateListener.notifyAdapterDataSetChanged(5,
                                dataList.size());
                    }
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    /**
     * 停止数据加载.
     */
    public void stopLoading() {
        if (loader != null) {
            loader.cancelTimer();
        }
    }

    /**
     * Ties ListUpdateHelper to ContactsSelectAll with no added behavior.
     */
    private static class ContactsSelectAllLoader extends ListUpdateHelper<ContactsSelectAll> {
        ContactsSelectAllLoader(final UpdateListDataListener<ContactsSelectAll> listener) {
            super(listener);
        }
    }
}
