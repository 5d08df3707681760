/*
 * Shows groups as rows with a display name, a corp flag, a message-scheme icon, an avatar and, in
 * edit mode, a checkbox. The constructor builds a second list of SelectableContact entries from
 * the same groups, so index N of both lists is the same group, and selection state is read by
 * position. getView stores each bound row view on its selection entry and tags the avatar with the
 * group id. updateItem and syncSelection use that stored view to flip a visible checkbox without a
 * rebind. When head clicks are enabled, tapping an avatar outside edit mode opens a group info
 * screen.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ObjectUtils;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    final Context context;
    private final LayoutInflater mInflater;
    private final List<Group> groups;
    boolean editMode = false;
    /**
     * Parallel to groups and built once in the constructor, so it lines up with groups only while
     * that list keeps the same size and order.
     */
    private List<SelectableContact> items;
    private final Drawable flagDrawable;
    private boolean headClickable = false;
    public GroupListAdapter(Context context, List<Group> groups) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.groups = groups;
        items = buildItems(groups);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the flag is sized
        // once here to its intrinsic size and reused for every row.
        flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        // Counts groups rather than items, so getView assumes items has at least as many entries
        // as groups.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups == null ? null : groups.get(position);
    }

    public SelectableContact getItemAt(int position) {
        // Reads the selection list, not groups, and uses the same positions as getItem.
        return items == null ? null : items.get(position);
    }

    /**
     * Linear scan that returns the first entry whose gid equals id, or null when no entry matches.
     */
    public SelectableContact findItemById(long id) {
        SelectableContact result = null;
        for (SelectableContact selectableFriend : items) {
            if (selectableFriend.getGid().longValue() == id) {
                result = selectableFriend;
                break;
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Copies the selected flag from originItem into the entry at position. The stored view is
     * touched only if its avatar tag still holds originItem's gid. A recycled row may by now show
     * another group, and checking it would mark the wrong row.
     */
    public void updateItem(final int position, SelectableContact originItem) {
        items.get(position).setSelected(originItem.isSelected());
        View view = originItem.getView();
        if (view != null && ObjectUtils.equals(((GroupViewHolder) view.getTag()).headImage.getTag(R.id.tag_imageview_id), originItem.getGid())) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (originItem.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * Matches by gid instead of position and does not stop at the first hit, so every entry with
     * that gid takes the new state. Unlike updateItem, it updates the stored view's checkbox
     * without checking the avatar tag.
     */
    public void syncSelection(SelectableContact originItem) {
        for (SelectableContact item : items) {
            if (ObjectUtils.equals(item.getGid(), originItem.getGid())) {
                item.setSelected(originItem.isSelected());
                View view = originItem.getView();
                if (view != null) {
                    GroupViewHolder holder = (GroupViewHolder) view.getTag();
                    if (originItem.isSelected()) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Standard holder reuse: a new row is inflated and its child views cached in the tag,
        // while a recycled row reuses the cached holder.
        GroupViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.group_item, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.group_check_box);
            viewHolder.headImage = (ImageView) convertView.findViewById(R.id.group_head_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.group_display_name);
            viewHolder.schemeView = (ImageView) convertView.findViewById(R.id.group_scheme);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        //编辑模式下显示选择框
        if (editMode) {
            // Checked state is set on every bind because a recycled row still carries the previous
            // group's checkbox state.
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if (items.get(position).isSelected()) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        Group item = groups.get(position);

        long gid = item.gid;
        int corpId = item.corpId;

        String remark = item.remark;
        String className = item.groupName;

        // A non-blank remark takes priority over the group name. For example, remark "Team" with
        // name "Dev Group" shows "Team", while a blank remark shows "Dev Group".
        if (StringUtil.isNotBlank(remark)) {
            viewHolder.nameView.setText(remark);
        } else {
            viewHolder.nameView.setText(className);
        }

        // Every bind sets or clears the right-hand flag, so a recycled row does not keep another
        // group's flag.
        if (corpId > 0) {
            viewHolder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            viewHolder.nameView.setCompoundDrawables(null, null, null, null);
        }
        // Schemes 2 and 4 show one icon and scheme 3 shows another. Any other value hides the view
        // but still loads an image into it.
        switch (item.scheme) {
            case 2:
            case 4:
                viewHolder.schemeView.setVisibility(View.VISIBLE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_notify_msg_icon, viewHolder.schemeView);
                break;
            case 3:
                viewHolder.schemeView.setVisibility(View.VISIBLE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.shield, viewHolder.schemeView);
                break;
            default:
                viewHolder.schemeView.setVisibility(View.GONE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_rcv_msg_icon, viewHolder.schemeView);
                break;
        }
        String headerName = Group.normalizeHeadName(item.head);
        String displayName = Group.getDisplayName(remark, className);
        ImageLoader2.getInstance().loadImageWithUrl(headerName, displayName, R.drawable.default_headicon_group, viewHolder.headImage, gid, true, "ShareGroupAdapter");
        // The gid tag is the link used later. updateItem compares it to confirm the row still
        // shows the same group, and the click listener reads it to choose which group to open.
        viewHolder.headImage.setTag(R.id.tag_imageview_id, gid);
        // The listener is added only when head clicks are enabled.
        if (headClickable) {
            viewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // It re-reads the editMode field at click time, so switching into edit mode
                    // turns clicks off without a rebind.
                    if (!editMode) {
                        Long cid = (Long) v.getTag(R.id.tag_imageview_id);
                        // A missing or zero id opens nothing.
                        if (cid != null && cid != 0) {
                            Intent intent;
                            // The intent is built against the application context but started with
                            // the adapter's own context.
                            intent = new Intent(HiApplication.context, GroupInfo.class);
                            intent.putExtra("chat_intent_chatId", cid.longValue());
                            context.startActivity(intent);
                        }

                    }
                }
            });
        }

        // 保留view，供updateItem更新选中状态
        items.get(position).setView(convertView);

        return convertView;
    }

    /**
     * Assigns the new list to items before filling it and creates one entry per group in group
     * order. Each entry gets the group id, the constant 2 and the normalised head name.
     */
    private List<SelectableContact> buildItems(List<Group> list) {
        List<SelectableContact> result = new ArrayList<>();
        items = result;
        for (Group group : list) {
            items.add(new SelectableContact(group.gid, 2, Group.normalizeHeadName(group.head)));
        }
        return items;
    }

    public void setHeadClickable(boolean headClickable) {
        this.headClickable = headClickable;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class GroupViewHolder {
        CheckBox checkBox;
        ImageView headImage;
        TextView nameView;
        ImageView schemeView;
    }
}
