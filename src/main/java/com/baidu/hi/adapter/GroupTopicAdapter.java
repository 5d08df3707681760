/*
 * Shows a list of group and topic entries as rows with a head image, a name, an optional flag icon
 * and an optional section divider. Clicking a row's head image opens a detail screen for that
 * entry. Subclasses decide where sections start through isSectionStart and can label the dividers
 * by overriding getSubtitle. setDataSet replaces the whole contents and refreshes the list, and
 * getView reads those items by position.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示群组 / topic
 */
public abstract class GroupTopicAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> items;
    /**
     * Shown to the right of the name for entries whose corpId is above zero; it is built once and
     * shared by every row.
     */
    private final Drawable flagDrawable;

    protected GroupTopicAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();

        // setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic size
        // is set here once. If the lookup returns null, rows simply show no flag.
        flagDrawable = ContextCompat.getDrawable(context, R.drawable.e_flag_icon);
        if (flagDrawable != null) {
            flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        }
    }

    /**
     * The items are copied into the adapter's own list, so adding to or removing from the caller's
     * list later does not change what is shown until the next call.
     */
    public void setDataSet(final List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The id is just the position, so ids are not stable across setDataSet calls.
        return i;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.setting_group_item, null);
        }

        // A holder is built when the view was freshly inflated or arrives without a tag, then
        // cached in the tag so findViewById runs once per view.
        GroupTopicHolder holder = (GroupTopicHolder) convertView.getTag();
        if (holder == null) {
            holder = new GroupTopicHolder();
            holder.headImage = convertView.findViewById(R.id.group_head_image);
            holder.nameText = convertView.findViewById(R.id.group_display_name);
            holder.dividerView = convertView.findViewById(R.id.group_scheme_divider);
            holder.dividerText = convertView.findViewById(R.id.group_scheme_divider_text);
            holder.settingIcon = convertView.findViewById(R.id.group_setting);
            convertView.setTag(holder);
        }

        // This is an unchecked cast; items are stored as T, so it holds for anything that came in
        // through setDataSet.
        final T item = (T) getItem(position);

        if (item instanceof Group) {
            Group g = (Group) item;
            final long gid = g.gid;

            // Both branches set the drawables explicitly, because a recycled row may still carry
            // the flag from the entry it showed before.
            if (g.corpId > 0) {
                holder.nameText.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }

            String remark = g.remark;
            String groupname = g.groupName;
            // A non-blank remark wins over the group name; for example, remark "Team A" with group
            // name "dev" shows "Team A".
            if (StringUtil.isNotBlank(remark)) {
                holder.nameText.setText(remark);
            } else {
                holder.nameText.setText(groupname);
            }

            String head = g.head;

            // The head image is loaded from the normalized head name, with the default group icon
            // resource, the gid and the display name passed along.
            ImageLoader2.getInstance().loadImageWithUrl(
                    Group.normalizeHeadName(head),
                    Group.getDisplayName(remark, groupname), R.drawable.default_headicon_group, holder.headImage,
                    gid,
                    true,
                    "CommonGroupSettingAdapt");
        } else if (item instanceof Topic) {
            Topic t = ((Topic) item);

            final String name = t.getDisplayName();
            holder.nameText.setText(name);

            if (t.corpId > 0) {
                holder.nameText.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }

            // Topics have no head source here: null is passed together with two default drawables.
            ImageLoader2.getInstance().loadImageWithFallback(
                    null, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic,
                    holder.headImage,
                    t.tid,
                    false,
                    "CommonGroupSettingAdapt");
        } else {
            // Items that are neither Group nor Topic go to this hook with the row's holder.
            bindCustomView(position, convertView, parent, item, holder);
        }

        // The settings icon is hidden on every row this adapter binds.
        holder.settingIcon.setVisibility(View.GONE);
        // Dividers depend on the subclass's isSectionStart; the text comes from getSubtitle, which
        // is empty unless overridden.
        if (isSectionStart(position, item)) {
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.dividerText.setText(getSubtitle(position, item));
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so that it captures this row's current item.
        // Without it, a recycled view would open the entry it showed earlier.
        holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(v, item);
            }
        });
        return convertView;
    }

    private void bindCustomView(int position, View convertView, ViewGroup parent, T item,
                                GroupTopicHolder holder) {
    }

    /**
     * Only Group and Topic open a screen: a group passes its gid under "chat_intent_chatId" and a
     * topic passes its tid under "im_id". Any other item is ignored.
     */
    void openDetail(View view, T item) {
        if (item instanceof Group) {
            Intent intent = new Intent(HiApplication.context, GroupInfo.class);
            intent.putExtra("chat_intent_chatId", ((Group) item).gid);
            context.startActivity(intent);
        } else if (item instanceof Topic) {
            Intent intent = new Intent(context, TopicData.class);
            intent.putExtra("im_id", ((Topic) item).tid);
            context.startActivity(intent);
        }
    }

    /**
     * By default the subtitle is an empty string, so a divider shows no text unless a subclass
     * supplies one.
     */
    protected String getSubtitle(int position, T item) {
        return "";
    }

    static class GroupTopicHolder {

        ImageView headImage;
        TextView nameText;
        View dividerView;
        TextView dividerText;

        ImageView settingIcon;
    }

    protected Context getContext() {
        return context;
    }

    public void sort(List<T> subTopics) {
    }

    /**
     * Called for every row in getView; returning true shows that row's divider.
     */
    protected abstract boolean isSectionStart(int position, T item);
}
