/*
 * Feeds a list view of contact rows, each with a name, an avatar, an optional letter header and a
 * three-state check box, reading all state from the ContactsSelectSort entries it is given.
 * getView decides whether a row opens a section by asking getSectionForPosition for the row's
 * letter code, then comparing the row with the first position getPositionForSection finds for that
 * code. Selection lives in the entries themselves: selectAll and deselectAll flip every entry and
 * call notifyDataSetChanged so getView redraws the boxes. The list is held by reference and
 * replaced only through setContacts, which also triggers a redraw.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.List;
import java.util.Locale;

/**
 * 支持section、多选、全选、默认选中项为灰色等多种联系人选择功能的通用适配器
 */
public class ContactsSelectAdapter3 extends BaseAdapter implements
        SectionIndexer {
    private final Context mContext;
    /**
     * 需要显示的列表。
     */
    private List<ContactsSelectSort> contacts;

    /**
     * Read by getView; when false, no row shows a letter header. setSectionHeadersVisible changes
     * it without a redraw, so the change appears as rows are next bound.
     */
    private boolean showSectionHeaders = true;

    private boolean selectable = true;

    @SuppressLint("InflateParams")
    public ContactsSelectAdapter3(Context context, List<ContactsSelectSort> contacts, boolean isSelectable) {
        this.mContext = context;
        this.contacts = contacts;
    }

    /**
     * Swaps in a new list and redraws. The list is kept by reference, so later edits to it need
     * another notifyDataSetChanged.
     */
    public void setContacts(List<ContactsSelectSort> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static final class ContactViewHolder {
        TextView nameView;
        CircleImageView avatarView;
        TextView firstLetterView;
        TextView checkView;
        TextView strangerPhoneView;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactsSelectSort contact = contacts.get(position);
        ContactViewHolder viewHolder;
        // A recycled view is reused only if it holds the display-name view; any other view is
        // replaced with a freshly inflated row.
        if (convertView == null
                || convertView.findViewById(R.id.txt_displayname) == null) {
            viewHolder = new ContactViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.contacts_single_select_list_item, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_displayname);
            viewHolder.avatarView = (CircleImageView) convertView
                    .findViewById(R.id.img_contact_header);
            viewHolder.firstLetterView = (TextView) convertView
                    .findViewById(R.id.first_letter_catalog);
            viewHolder.checkView = (TextView) convertView
                    .findViewById(R.id.chk_is_select);
            viewHolder.strangerPhoneView = (TextView) convertView
                    .findViewById(R.id.contact_stranger_phone_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }
        // Reset first because a recycled row may still show the tail from an earlier contact; only
        // type 5 and restricted types turn it back on below.
        viewHolder.strangerPhoneView.setVisibility(View.GONE);
        // 获取序列号，判断是否要显示分组首部
        int section = getSectionForPosition(position);
        if (showSectionHeaders
                && position == getPositionForSection(section)) {
            viewHolder.firstLetterView.setVisibility(View.VISIBLE);
            String showStr = contact.getPinyinName();
            //@全部显示的时候需要显示"常用"两字
            String showall = mContext.getString(R.string.group_at_usually);
            // The "@" group is labelled with the usual-contacts string instead of the symbol.
            viewHolder.firstLetterView.setText(showStr.equals("@") ? showall : showStr);
        } else {
            viewHolder.firstLetterView.setVisibility(View.GONE);
        }
        String displayName = "";
        if (StringUtil.isNotBlank(contact.getDisplayName())) {
            displayName = contact.getDisplayName();
        } else {
            displayName = contact.getPhoneNum();
        }
        viewHolder.nameView.setText(displayName);
        Drawable managerDrawable = null;
        // Manager is checked before owner, so an entry flagged as both gets the admin flag. With
        // neither flag, the right-hand drawable is cleared, which also wipes any flag left on a
        // recycled row.
        if (contact.isGroupManager()) {
            managerDrawable = mContext.getResources().getDrawable(R.drawable.group_admin_flag);
        } else if (contact.isGroupOwner()) {
            managerDrawable = mContext.getResources().getDrawable(R.drawable.group_owner_flag);
        }
        viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                managerDrawable, null);
        //checkbox的显示，展示三种情况：不可选择，选择选中，选择未选中
        if (!contact.isSelectable() || contact.isFixed()) {
            viewHolder.checkView.setBackgroundResource(R.drawable
                    .chk_contacts_select_disabled);
        } else {
            if (contact.isSelected()) {
                viewHolder.checkView.setBackgroundResource(R.drawable
                        .chk_contacts_select_checked);
            } else {
                viewHolder.checkView.setBackgroundResource(R.drawable
                        .chk_contacts_select_unchecked);
            }
        }

        // Types 2 and 3 hide the letter header even on a section start, overriding the choice made
        // above.
        if (contact.getContactType() == 2) {
            viewHolder.firstLetterView.setVisibility(View.GONE);
            // The remark, normalized by Group, is the image source and the alias goes with it to
            // the loader, with the group icon as the default.
            String remark = Group.normalizeHeadName(contact.getRemark());
            ImageLoader2.getInstance().loadImageWithUrl(remark,
                    contact.getAlias(), R.drawable.default_headicon_group,
                    viewHolder.avatarView, contact.getTimestamp(), true, "ContactsSelectAdapter");
        } else if (contact.getContactType() == 3) {
            viewHolder.firstLetterView.setVisibility(View.GONE);
            ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic, viewHolder.avatarView, contact.getTimestamp(),
                    false, "ContactsSelectAdapter");
        } else {
            if (contact.getContactType() == 5) {
                String strangerName = contact.getDisplayName();
                if (null != strangerName) {
                    // Keeps only the last four characters, so "13812345678" becomes "5678".
                    // Shorter names show in full, and a null name leaves the tail view hidden.
                    if (strangerName.length() >= 4) {
                        strangerName = strangerName.substring(strangerName.length() - 4);
                    }
                    viewHolder.strangerPhoneView.setText(strangerName);
                    viewHolder.strangerPhoneView.setVisibility(View.VISIBLE);
                }
                // The avatar is filled with a plain colour instead of being loaded.
                viewHolder.avatarView.setImageResource(R.color.call_stranger_head);
            } else if (contact.isRestrictedType()) {
                // Type 6 gets its own avatar colour; every other restricted type shares one.
                if (contact.getContactType() == 6) {
                    viewHolder.avatarView.setImageResource(R.color.record_call_2);
                } else {
                    viewHolder.avatarView.setImageResource(R.color.record_call_9);
                }
                viewHolder.strangerPhoneView.setVisibility(View.VISIBLE);
                // Uses the same name-or-phone fallback as the title, shortened by
                // DisplayNameSuffix.tailOf for the tail view.
                String nameSuffix = StringUtil.isNotBlank(contact.getDisplayName()) ? contact.getDisplayName() : contact.getPhoneNum();
                viewHolder.strangerPhoneView.setText(DisplayNameSuffix.tailOf(nameSuffix));
            } else {
                // All remaining types load the avatar by head MD5, keyed on the friend id, with
                // the online default icon.
                ImageLoader2.getInstance().loadImage(
                        contact.getHeadMd5(),
                        R.drawable.default_headicon_online,
                        viewHolder.avatarView, contact.getFriendId(), true, "ContactsSelectAdapter");
            }
        }
        return convertView;
    }

    /**
     * The section code is the char value of the upper-cased first letter, so "zhang" gives 'Z',
     * code 90. Upper-casing uses the default locale, and an empty name makes charAt throw.
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the upper-cased first character as the section code.
        return contacts.get(position).getPinyinName()
                .toUpperCase(Locale.getDefault()).charAt(0);
    }

    /**
     * Does a linear scan for the first entry whose code matches, so each call is O(n) and getView
     * calls it for every row. Returns -1 when no entry has that code.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (contacts.get(i).getPinyinName()
                    .toUpperCase(Locale.getDefault())
                    .charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null, so callers get no section label array; rows are matched by letter code alone.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    public void setSectionHeadersVisible(boolean visible) {
        this.showSectionHeaders = visible;
    }

    /**
     * Marks every entry, fixed and unselectable ones included. Those still draw the disabled box
     * because getView checks them first.
     */
    public void selectAll() {
        for (ContactsSelectSort contact : contacts) {
            contact.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every entry's flag, fixed ones included, then redraws.
     */
    public void deselectAll() {
        for (ContactsSelectSort contact : contacts) {
            contact.setSelected(false);
        }
        notifyDataSetChanged();
    }
}
