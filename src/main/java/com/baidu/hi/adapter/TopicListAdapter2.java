/*
 * Shows the user's group chats as list rows. A ListUpdateHelper subclass loads topics from
 * TopicLogic through the listener built by createDataListener. Loading starts immediately in the
 * constructor, and updateListData only swaps in the new list before notifyDataChanged refreshes
 * the view. Each row shows a scheme icon chosen by topic.scheme, a width-limited name with a flag
 * when corpId is positive, a member line and a head image. Tapping the head image opens topic
 * details for that topic's id.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;

import java.util.List;

/**
 * 群聊列表 Adapter
 */
public class TopicListAdapter2 extends BaseAdapter {

    private final LayoutInflater mInflater;

    final Context context;
    /**
     * Null until the first load is published; getCount and getItem treat null as empty.
     */
    List<Topic> topics;

    // 昵称最大宽度
    private int maxNameWidth;

    // 群数据获取task
    private final TopicDataTask dataTask;

    private UpdateListDataListener<Topic> dataListener;
    private final Drawable flagDrawable;

    public TopicListAdapter2(Context context) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        dataTask = new TopicDataTask(createDataListener());
        flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // once to its intrinsic size.
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
        // The constructor triggers the first load, so callers do not need to call initTaskData.
        initTaskData();
    }

    private UpdateListDataListener<Topic> createDataListener() {
        // Memoized so the task and later calls share one listener.
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<Topic>() {
                @Override
                public List<Topic> loadListData(int stateId) {
                    return TopicLogic.getInstance().getTopicList();
                }

                @Override
                public boolean isListDataEmpty() {
                    return topics == null || topics.size() == 0;
                }

                @Override
                public void updateListData(List<Topic> data) {
                    // The list is replaced by reference; the adapter only sees it after
                    // notifyDataChanged runs.
                    topics = data;
                }

                @Override
                public void notifyDataChanged() {
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    /**
     * 更新数据
     */
    public void updateTaskData() {
        if (dataTask != null) {
            dataTask.requestUpdate();
        }
    }

    /**
     * 初始化加载数据
     */
    private void initTaskData() {
        if (dataTask != null) {
            dataTask.requestImmediateUpdate();
        }
    }

    /**
     * 设置列表是否处于滚动（忙碌）状态
     */
    public void setBusy(boolean isBusy) {
        if (dataTask != null) {
            dataTask.setScrolling(isBusy);
        }
    }

    @Override
    public int getCount() {
        // Returning 0 while topics is null keeps getView from being called before data arrives.
        return topics == null ? 0 : topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics == null ? null : topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        TopicViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.topic_list_item, parent, false);
            holder = new TopicViewHolder();
            holder.headImage = (ImageView)view.findViewById(R.id.topic_head_image);
            holder.schemeImage = (ImageView)view.findViewById(R.id.topic_scheme);
            holder.nameText = (TextView)view.findViewById(R.id.topic_display_name);
            holder.memberNumText = (TextView)view.findViewById(R.id.topic_member_num);
            view.setTag(holder);
        } else {
            holder = (TopicViewHolder)view.getTag();
        }
        // Reads topics directly because getCount already returns 0 while it is null.
        Topic topic = topics.get(position);
        if (holder != null && topic != null) {
            switch (topic.scheme) {
                // Schemes 2 and 4 show the notify icon and scheme 3 the shield. Every other value
                // hides the icon, but a placeholder is still set on it.
                case 2:
                case 4:
                    holder.schemeImage.setVisibility(View.VISIBLE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_notify_msg_icon,
                            holder.schemeImage);
                    break;
                case 3:
                    holder.schemeImage.setVisibility(View.VISIBLE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.shield, holder.schemeImage);
                    break;
                default:
                    holder.schemeImage.setVisibility(View.GONE);
                    ImageLoader2.getInstance().loadDefaultPlaceholder(R.drawable.group_rcv_msg_icon,
                            holder.schemeImage);
                    break;
            }

            // 计算昵称最大宽度
            if (maxNameWidth == 0) {
                // Screen width minus 129 dp. For example, a 1080 px screen at density 3 gives 1080
                // − 387 = 693 px.
                maxNameWidth = ImageLoader2.getInstance().getScreenWidth()
                        - (int)(ImageLoader2.getInstance().getScreenDensity() * 129.0F);
            }
            holder.nameText.setMaxWidth(maxNameWidth);
            holder.nameText.setText(topic.getDisplayName());
            // Positive corp ids get the flag; the else branch clears it so recycled rows don't
            // keep it.
            if (topic.corpId > 0) {
                holder.nameText.setCompoundDrawables(null, null, flagDrawable, null);
            } else {
                holder.nameText.setCompoundDrawables(null, null, null, null);
            }
            // The member line's format argument is the topic's notifyFlag.
            holder.memberNumText.setText(context.getString(R.string.topic_member_num, topic.notifyFlag));
            // 用于在图片加载后验证该View是否已被移用到别的位置
            view.setTag(R.id.tag_imageview_id, topic.tid);

            // Loads with a null source, so the head shows the fallback drawables for the topic.
            ImageLoader2.getInstance().loadImageWithFallback(null,
                    R.drawable.default_headicon_group,
                    R.drawable.ic_default_headicon_topic,
                    holder.headImage,
                    topic.tid,
                    false,
                    "TopicAdapter");

            // The click handler reads the topic id back from this tag, so a recycled image view
            // always opens the topic it currently shows.
            holder.headImage.setTag(R.id.tag_imageview_id, topic.tid);
            holder.headImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    long topicId = (Long)view.getTag(R.id.tag_imageview_id);
                    // Only positive ids start TopicData, passed as the im_id extra.
                    if (topicId > 0) {
                        Intent intent = new Intent(context, TopicData.class);
                        intent.putExtra("im_id", topicId);
                        context.startActivity(intent);
                    }
                }
            });
        }

        return view;
    }

    /**
     * 停止Task
     */
    public void stopTask() {
        // Cancels the helper's timer so no further updates reach this adapter.
        if (dataTask != null) {
            dataTask.cancelTimer();
        }
    }

    static class TopicViewHolder {

        /**
         * 头像
         */
        ImageView headImage;

        /**
         * name
         */
        TextView nameText;

        /**
         * 群成员人数
         */
        TextView memberNumText;

        /**
         * scheme 类型图标
         */
        ImageView schemeImage;
    }

    /**
     * 用于更新群数据
     * 
     */
    private static class TopicDataTask extends ListUpdateHelper<Topic> {

        TopicDataTask(UpdateListDataListener<Topic> adapter) {
            super(adapter);
        }
    }
}
