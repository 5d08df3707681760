/*
 * Shows topics as rows with avatar, name, member count and scheme icon, plus an optional checkbox
 * per row for selection. Alongside topics it keeps a SelectableContact list built in the
 * constructor, one per topic in the same order. That list holds each row's selected state and the
 * row view it was last bound to. getView reads selection from it and records the view, so
 * updateItem and syncSelection can set a checkbox directly. Rows carry the topic tid as a tag,
 * used to tell whether a recycled row still shows the same topic and to open the topic when its
 * avatar is tapped.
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

import com.baidu.hi.R;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.entity.SelectableContact;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * topic list adapter
 */
public class TopicListAdapter extends BaseAdapter {
    final Context context;
    private final LayoutInflater mInflater;
    private final List<Topic> topics;
    /**
     * Drawn right of the name for topics with corpId above zero. Its bounds are set once in the
     * constructor because setCompoundDrawables uses the drawable's own bounds.
     */
    private final Drawable flagIcon;
    /**
     * Pixel width cap for the name, computed on the first bound topic; 0 means not yet computed.
     */
    private int maxTitleWidth;

    private boolean selectionMode;
    private boolean avatarClickable;

    /**
     * Parallel to topics, so getEntity, updateItem and getView use the same position for both.
     */
    private List<SelectableContact> items;

    public TopicListAdapter(Context context, List<Topic> topicList) {
        this.selectionMode = false;
        this.avatarClickable = true;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        topics = topicList;
        // topicList must be non-null here, because buildEntities iterates it.
        items = buildEntities(topics);
        flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
        flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics == null ? null : topics.get(position);
    }

    /**
     * 获取SelectableContact
     *
     * @param position position
     * @return SelectableContact
     */
    public SelectableContact getEntity(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * 获取SelectableContact
     *
     * @param imId im id
     * @return SelectableContact
     */
    public SelectableContact findById(long imId) {
        // Linear scan returning the first entry with this imId, or null when none matches.
        SelectableContact item = null;
        Iterator<SelectableContact> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            SelectableContact tmpItem = iterator.next();
            if (tmpItem.getImId() == imId) {
                item = tmpItem;
                break;
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only read in getView, so visible rows show or hide checkboxes only when they are rebound.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * @param position position
     * @param item item
     */
    public void updateItem(int position, SelectableContact item) {
        // Copies the selection into the stored entry. The checkbox updated is in the row last
        // bound to the passed item, if it has one and it still shows this position's topic.
        this.items.get(position).setSelected(item.isSelected());
        View view = item.getView();
        if (view != null && ObjectUtils.equals(view.getTag(R.id.tag_imageview_id), topics.get(position).tid)) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (item.isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * 同步选中状态数据
     *
     * @param target target
     */
    public void syncSelection(SelectableContact target) {
        // Matches by imId rather than position and checks every entry, so all matching entries
        // take target's state. The checkbox set is the one in target's recorded view, with no tag
        // check on which topic that row now shows.
        for (SelectableContact item : items) {
            if (ObjectUtils.equals(item.getImId(), target.getImId())) {
                item.setSelected(target.isSelected());
                View view = target.getView();
                if (view != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (target.isSelected()) {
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.topic_list_item, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.topic_check_box);
            holder.headImage = (ImageView) convertView.findViewById(R.id.topic_head_image);
            holder.schemeIcon = (ImageView) convertView.findViewById(R.id.topic_scheme);
            holder.displayName = (TextView) convertView.findViewById(R.id.topic_display_name);
            holder.memberNum = (TextView) convertView.findViewById(R.id.topic_member_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Checkbox state is rewritten on every bind because a recycled row keeps the previous
        // topic's tick.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (items.get(position).isSelected()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        Topic topic = topics.get(position);
        if (topic != null) {
            // Schemes 2 and 4 share one icon, 3 shows another, and any other value hides the icon
            // while still setting its placeholder.
            switch (topic.scheme) {
                case 2:
                case 4:
                    holder.schemeIcon.setVisibility(View.VISIBLE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_notify_msg_icon, holder.schemeIcon);
                    break;
                case 3:
                    holder.schemeIcon.setVisibility(View.VISIBLE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.shield, holder.schemeIcon);
                    break;
                default:
                    holder.schemeIcon.setVisibility(View.GONE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_rcv_msg_icon, holder.schemeIcon);
                    break;
            }
            // Screen width less 145 dp, in pixels; for example, a 1080 px screen at density 3
            // gives 1080 − 435 = 645 px.
            if (maxTitleWidth == 0) {
                maxTitleWidth = ImageLoader2.getInstance().getScreenWidth()
                        - (int) (context.getResources().getDisplayMetrics().density * 145);
            }
            holder.displayName.setMaxWidth(maxTitleWidth);
            holder.displayName.setText(topic.getDisplayName());
            // Both branches set the drawables, so a recycled row does not keep a previous topic's
            // flag.
            if (topic.corpId > 0) {
                holder.displayName.setCompoundDrawables(null, null, flagIcon, null);
            } else {
                holder.displayName.setCompoundDrawables(null, null, null, null);
            }
            holder.memberNum.setText(context.getString(R.string.topic_member_num, topic.notifyFlag));
            // 显示头像
            ImageLoader2.getInstance().loadImage(topic.head, R.drawable.ic_default_headicon_topic,
                    holder.headImage, topic.tid, false, "TopicAdapter");
            // Stores tid under its own key beside the holder in the default tag, so updateItem can
            // tell whether the row still shows this topic.
            convertView.setTag(R.id.tag_imageview_id, topic.tid);
            // 显示头像
            ImageLoader2.getInstance().loadImageWithFallback(null,
                    R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic,
                    holder.headImage,
                    topic.tid,
                    false, "TopicAdapter");
            // The click handler reads tid from this tag instead of capturing position, so it opens
            // whichever topic the recycled view currently shows.
            holder.headImage.setTag(R.id.tag_imageview_id, topic.tid);
            if (avatarClickable) {
                holder.headImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a positive tid opens the details screen, passed as the im_id extra.
                        long tid = (Long) v.getTag(R.id.tag_imageview_id);
                        if (tid > 0){
                            Intent intent = new Intent(context, TopicData.class);
                            intent.putExtra("im_id", tid);
                            context.startActivity(intent);
                        }
                    }
                });
            }
            // Records the row view in its entry so updateItem and syncSelection can later reach
            // this row's checkbox.
            items.get(position).setView(convertView);
        }
        return convertView;
    }

    /**
     * 创建选择项集合
     *
     * @param topicList topicList
     * @return List<SelectableContact>
     */
    private List<SelectableContact> buildEntities(List<Topic> topicList) {
        // Assigns the field itself as well as returning it; each entry takes the topic's tid and
        // head.
        items = new ArrayList<SelectableContact>();
        for (Topic topic : topicList) {
            SelectableContact item = new SelectableContact(topic.tid, 6, topic.head);
            items.add(item);
        }

        return items;
    }

    /**
     * @param avatarClickable avatar attr
     */
    public void setAvatarClickable(boolean avatarClickable) {
        this.avatarClickable = avatarClickable;
    }

    public static class ViewHolder {
        public ImageView headImage;
        CheckBox checkBox;
        TextView displayName;
        TextView memberNum;
        ImageView schemeIcon;
    }
}
