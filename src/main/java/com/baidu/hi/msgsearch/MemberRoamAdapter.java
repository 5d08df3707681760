/*
 * Backs a list view in which every row shows the same contact (avatar and display name from the
 * one Friend passed in) beside one roamed message: its text, and the entity's name field in the
 * time slot. Rows reuse inflated views through a ViewHolder kept in the view tag. The message list
 * passed to the constructor is the one that setDataSet appends to and that getLastItem reads, so
 * later pages extend the same list.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.ImageLoader2;

import java.util.List;

class MemberRoamAdapter extends BaseAdapter {
    private final List<MemberRoamEntity> messages;
    private final Context context;
    private final Friend friends;

    public MemberRoamAdapter(Context context, Friend friends, List<MemberRoamEntity> messages) {
        this.context = context;
        this.friends = friends;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        int ret = 0;
        // A null list reports zero rows, so the view never asks for an item.
        if (messages != null) {
            ret = messages.size();
        }
        return ret;
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation and view lookups happen only for a fresh row; a recycled row already carries
        // its holder as the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.global_search_roam_msg_search, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.messageView = (TextView) convertView.findViewById(R.id.tv_message);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_lastMessageTime);
            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Avatar and name come from the single contact, not from the message, so they are
        // identical on every row.
        loadAvatar(friends.imId, friends.headMd5, holder.avatarView);
        holder.nameView.setText(friends.getDisplayName());

        MemberRoamEntity message = messages.get(position);
        holder.messageView.setText(message.getContent());
        // The entity's name field holds the formatted day string built by the roam logic, which is
        // why it goes into the time view.
        holder.timeView.setText(message.getName());
        // Both ids are rewritten on every bind because a recycled holder may still hold the ids of
        // another position.
        holder.msgId2 = message.getMsgId2();
        holder.baseMsgId = message.getBaseMsgId();
        return convertView;
    }

    private void loadAvatar(long imId, String headUrl, ImageView imageView) {
        ImageLoader2.getInstance().loadImage(headUrl, R.drawable.default_headicon_online, imageView, imId,
                true, "friends");
    }

    public List<MemberRoamEntity> getDataSet() {
        return messages;
    }

    /**
     * Appends to the existing list rather than replacing it, so the constructor must have been
     * given a non-null, mutable list; a null page only triggers a redraw.
     */
    public void setDataSet(List<MemberRoamEntity> data) {
        if (data != null) {
            messages.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null both for a missing list and for an empty one.
     */
    public MemberRoamEntity getLastItem() {
        return messages != null && !messages.isEmpty() ? messages.get(messages.size() - 1) : null;
    }

    class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView messageView;
        TextView timeView;
        public long msgId2;
        public long baseMsgId;
    }
}
