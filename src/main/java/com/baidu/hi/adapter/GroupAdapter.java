/*
 * Cursor adapter for the group list rows. Each row shows the remark, or else the group name, plus
 * a flag for corp groups, a scheme icon and the group avatar. The row's holder is built on first
 * bind, because views are created by the inherited newView. When clicks are enabled, tapping the
 * avatar opens GroupInfo for that group, reading the group id from the avatar's tag at click time.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;

public class GroupAdapter extends ResourceCursorAdapter {
    private boolean clickEnabled;
    private final boolean flagEnabled = false;
    private final Drawable flagDrawable;

    public GroupAdapter(Context context, Cursor c) {
        super(context, R.layout.group_item, c);
        clickEnabled = true;

        flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
        // setCompoundDrawables draws using the drawable's own bounds. Without setting them the
        // bounds stay empty and the flag would not appear.
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
    }

    @Override
    public void bindView( View view, final Context context, Cursor cursor ) {

        // The tag is empty on a freshly inflated view, so the holder is created and attached
        // during the first bind.
        GroupViewHolder holder =  (GroupViewHolder)view.getTag();
        if (holder == null) {
            holder = new GroupViewHolder();
            holder.headView = (ImageView)view.findViewById(R.id.group_head_image);
            holder.nameView = (TextView)view.findViewById(R.id.group_display_name);
            holder.schemeIcon = (ImageView) view.findViewById(R.id.group_scheme);
            view.setTag(holder);
        }
        long gid = BaseDao.getLong(cursor, "_id");
        int corpId = BaseDao.getInt(cursor, "corp_id");
        String remark = BaseDao.getString(cursor, "remark");
        String groupNickName = BaseDao.getString(cursor, "group_name");

        // A non-blank remark takes priority over the group's own name.
        if(StringUtil.isNotBlank(remark)){
            holder.nameView.setText(remark);
        } else {
            holder.nameView.setText(groupNickName);
        }

        // Groups with a corp id above 0 get the flag. Others clear it, because a recycled row may
        // still show it.
        if (corpId > 0) {
            holder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
        } else {
            holder.nameView.setCompoundDrawables(null, null, null, null);
        }

        int scheme = BaseDao.getInt(cursor, "scheme");
        // Schemes 2 and 4 show the notify icon and scheme 3 shows the shield. Any other value
        // hides the icon but still resets its image.
        switch(scheme) {
            case 2:
            case 4:
                holder.schemeIcon.setVisibility(View.VISIBLE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_notify_msg_icon,holder.schemeIcon);
                break;
            case 3:
                holder.schemeIcon.setVisibility(View.VISIBLE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.shield,holder.schemeIcon);
                break;
            default:
                holder.schemeIcon.setVisibility(View.GONE);
                ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_rcv_msg_icon, holder.schemeIcon);
                break;
        }

        String headName = BaseDao.getString(cursor, "head");
        headName = Group.normalizeHeadName(headName);
        // The display name is passed to the image loader together with the head name, the gid and
        // the default group icon.
        String displayName = Group.getDisplayName(remark, groupNickName);
        ImageLoader2.getInstance().loadImageWithUrl(headName, displayName, R.drawable.default_headicon_group, holder.headView, gid, true, "GroupAdapter");
        // The gid is stored on the avatar view so the click handler reads the current row's group,
        // even after the view is rebound to another row.
        holder.headView.setTag(R.id.tag_imageview_id, gid);

        if (clickEnabled) {
            holder.headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Long groupId = (Long) v.getTag(R.id.tag_imageview_id);
                    // A missing or zero id opens nothing.
                    if (groupId != null && groupId != 0) {
                        // The intent is built with the application context but started through the
                        // bind context.
                        Intent intent = new Intent(HiApplication.context, GroupInfo.class);
                        intent.putExtra("chat_intent_chatId", groupId.longValue());

                        context.startActivity(intent);
                    }
                }

            });
        }
    }

    /**
     * Only rows bound after this call are affected; listeners set earlier stay in place.
     */
    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public static class GroupViewHolder {
        public ImageView headView;
        TextView nameView;
        ImageView schemeIcon;
    }

}
