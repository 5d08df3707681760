/*
 * Fills the nested contact list in the voice chat with one row per ContactEntity. Each row uses a
 * view holder kept in the view's tag, so recycled rows skip the findViewById lookups. Name,
 * department and email are passed through SearchHighlighter. The head image is loaded by one of
 * two loaders, chosen by the URL, and the phone icon is always hidden.
 */
package com.baidu.hi.voicecontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.highlight.SearchHighlighter;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;

import java.util.List;

/**
 * @ClassName: ContactListAdapter
 */
class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Held by reference; a null list gives a count of 0 and null items.
     */
    private final List<ContactEntity> contacts;

    private final LayoutInflater inflater;

    /**
     * 构造方法
     *
     * @param context  内容
     * @param contacts 联系人信息
     */
    public ContactListAdapter(final Context context, final List<ContactEntity> contacts) {
        this.contacts = contacts;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 返回条目数目
     *
     * @return 条目数目
     */
    @Override
    public int getCount() {
        return (contacts == null ? 0 : contacts.size());
    }

    @Override
    public Object getItem(final int position) {
        return (contacts == null ? null : contacts.get(position));
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("InflateParams") @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ContactViewHolder holder;
        // The holder is created and stored as the tag only when a row is inflated. A recycled row
        // gets its holder back from the tag.
        if (null != convertView) {
            holder = (ContactViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.voice_chat_listitem_contact_item, null);
            holder = new ContactViewHolder();
            holder.headIcon = (ImageView) convertView.findViewById(R.id.staff_head);
            holder.usernameView = (TextView) convertView.findViewById(R.id.staff_username);
            holder.deptView = (TextView) convertView.findViewById(R.id.staff_dept);
            holder.emailView = (TextView) convertView.findViewById(R.id.staff_email);
            holder.phoneView = (ImageView) convertView.findViewById(R.id.staffs_phone);
            convertView.setTag(holder);
        }

        ContactEntity contact = contacts.get(position);
        // A null name, department or email shows an empty string. Any other value goes through
        // SearchHighlighter.buildHighlight.
        holder.usernameView
                .setText(null == contact.getName() ? "" : SearchHighlighter.buildHighlight(contact.getName()));
        holder.deptView
                .setText(null == contact.getDepartment() ? "" : SearchHighlighter.buildHighlight(contact.getDepartment()));
        holder.emailView
                .setText(null == contact.getEmail() ? "" : SearchHighlighter.buildHighlight(contact.getEmail()));

        String headUrl = contact.getHeadUrl();
        // A non-empty URL containing "http" goes to the online head-icon loader. Anything else,
        // including null or empty, goes to ImageLoader2 with the default icon and the contact's
        // corp id.
        if (!TextUtils.isEmpty(headUrl) && headUrl.contains("http")) {
            ImageLoaderManager.getInstance().displayHeadiconOnline(headUrl, holder.headIcon);
        } else {
            ImageLoader2.getInstance().
                    loadImage(headUrl, R.drawable.default_headicon_online, holder.headIcon, contact.getCorpId(),
                            true, "friends");
        }

        // The phone icon is hidden in every row.
        holder.phoneView.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups.
     */
    static class ContactViewHolder {

        ImageView headIcon;
        /**
         * 用户名
         */
        TextView usernameView;

        /**
         * 所属部门
         */
        TextView deptView;

        /**
         * 邮箱
         */
        TextView emailView;

        /**
         * 手机
         */
        ImageView phoneView;
    }
}
