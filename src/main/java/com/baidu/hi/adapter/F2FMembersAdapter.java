/*
 * List adapter that shows each face-to-face member's nick and round avatar. setData only swaps the
 * list reference, so the caller must call notifyDataSetChanged itself. Rows are recycled, and
 * their child views are cached in a MemberViewHolder stored in the row's tag.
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
import com.baidu.hi.entity.F2FMembersEntity;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.RoundImageView;

import java.util.List;

/**
 * 当面说的成员列表适配器
 */
public class F2FMembersAdapter extends BaseAdapter {

    private List<F2FMembersEntity> data;

    private final Context context;

    public F2FMembersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list reference; the adapter does not copy it and does not notify.
     */
    public void setData(List<F2FMembersEntity> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.face_to_face_members_item, null);
            holder = new MemberViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
            holder.avatarView = (RoundImageView) convertView.findViewById(R.id.user_head);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        // data is not null here, because getCount returns 0 when it is, so no rows are requested.
        F2FMembersEntity memberEntity = data.get(position);
        long uid = memberEntity.getUid();
        String userNick = memberEntity.getUsername();
        String avatarMd5 = memberEntity.getAvatarMd5();

        // A blank nick clears whatever text the recycled row already shows.
        if (StringUtil.isNotBlank(userNick)) {
            holder.nameView.setText(userNick);

        } else {
            holder.nameView.setText("");
        }

        // The literal string "null" is treated as a missing avatar. Otherwise the image file name
        // is the md5 followed by ".jpg", loaded with the member's uid and the default head icon as
        // placeholder.
        if (StringUtil.isNotBlank(avatarMd5) && !avatarMd5.equals("null")) {
            String fileName = avatarMd5 + ".jpg";
            ImageLoader2.getInstance().loadImage(fileName, R.drawable.default_headicon_online, holder.avatarView, uid, true, "chat_head");
        } else {
            // Reset explicitly so a recycled row does not keep the previous member's avatar.
            holder.avatarView.setImageResource(R.drawable.default_headicon_online);
        }

        return convertView;
    }

    class MemberViewHolder {
        TextView nameView;
        RoundImageView avatarView;
    }
}
