/*
 * Backs a phone-contact search list in which the candidate contacts in headerContacts come first
 * and the regular contacts follow, forming one continuous range of positions. getItem and
 * getItemViewType both split positions at headerContacts.size(). getView picks the avatar
 * background from the contact's own getType() and shows the tail of the name inside the avatar. It
 * also colours the part of the first phone number that matches the current keyword. setKeyWord,
 * setHeaderContacts and setContacts replace state and call notifyDataSetChanged so the list
 * redraws.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.List;

public class ContactSearchAdapter extends BaseAdapter {

    /**
     * Caches the four child views found once per inflated row; it is stored in the row's tag so
     * recycled rows skip findViewById.
     */
    class ContactViewHolder {

        TextView nameView;
        TextView phoneView;
        ImageView selectIconView;
        CircleImageView headImageView;
    }

    private List<Contact> contacts;

    private List<Contact> headerContacts;

    private final LayoutInflater inflater;

    /**
     * Starts empty; an empty keyword makes indexOf return 0, so the span covers 0..0 and nothing
     * is coloured.
     */
    private String keyword = "";

    private final int highlightColor = Color.parseColor("#FF4A9EFF");

    public ContactSearchAdapter(@NonNull LayoutInflater inflater,
                                @NonNull List<Contact> contacts,
                                @NonNull List<Contact> headerContacts) {
        this.inflater = inflater;
        this.contacts = contacts;
        this.headerContacts = headerContacts;
    }

    @Override
    public int getCount() {
        return contacts.size() + headerContacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 header contacts, position 1 returns headerContacts.get(1) and position 2
        // returns contacts.get(0).
        int k = headerContacts.size();
        return position < k ? headerContacts.get(position) : contacts.get(position - k);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voice_phone_contact_item, null);
            viewHolder = new ContactViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            viewHolder.phoneView = (TextView) convertView.findViewById(R.id.contact_phone_num);
            viewHolder.selectIconView = (ImageView) convertView.findViewById(R.id.select_icon);
            viewHolder.headImageView = (CircleImageView) convertView.findViewById(R.id.head_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        // The name and avatar text fall back to the first phone number when the name is blank, so
        // every contact must carry at least one entry in getCellphone().
        Contact contact = (Contact)getItem(position);

        // 联系人名字内容
        viewHolder.nameView.setText(StringUtil.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0]);
        // 头像要根据类型不一样显示不一样的背景
        if (contact.getType() == 1) {
            viewHolder.headImageView.setImageResource(R.color.record_call_9);
            viewHolder.headImageView.setCenterText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0]));
        } else if (contact.getType() == 2) {
            viewHolder.headImageView.setImageResource(R.color.record_call_2);
            viewHolder.headImageView.setCenterText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0]));
        }
        // 联系人号码内容
        String cellphone = String.valueOf(contact.getCellphone()[0]);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(cellphone);
        // A null keyword skips highlighting entirely and the number is shown uncoloured.
        if (keyword != null && cellphone != null) {
            // Example: cellphone 13800001234 with keyword 0001 gives start 4 and end 8, colouring
            // "0001"; a keyword not found gives start -1, which is reset to an empty 0..0 span.
            int start = cellphone.indexOf(keyword);
            int end = start + keyword.length();
            if (start == -1 || end == -1) {
                start = 0;
                end = 0;
            }

            ForegroundColorSpan colour = new ForegroundColorSpan(highlightColor);
            spannableStringBuilder.setSpan(colour, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        viewHolder.phoneView.setText(spannableStringBuilder);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        int k = headerContacts.size();
        // type 2 为顶部候选联系人
        // type 1 为底部常规联系人
        return position < k ? 2 : 1;
    }

    public void setKeyWord(String keyword) {
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    public void setHeaderContacts(List<Contact> headerContacts) {
        this.headerContacts = headerContacts;
        notifyDataSetChanged();
    }

    public void setContacts(List<Contact> contacts, List<Contact> headerContacts) {
        this.contacts = contacts;
        this.headerContacts = headerContacts;
        notifyDataSetChanged();
    }

}
