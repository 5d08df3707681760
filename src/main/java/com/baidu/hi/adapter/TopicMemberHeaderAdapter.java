/*
 * Backs a list whose rows are groups of member head cells, followed by one settings section for a
 * topic. Each ContactsSelectSort[] in contactsList becomes one horizontal row of
 * topicData.numColumns cells. The extra final position inflates topic_data_bottom with the topic's
 * switches and entries. The hosting TopicData supplies the column count, owner data, member counts
 * and the setters for the bottom section. The adapter's imid, conversationMode, deleteMode and
 * membersExpanded fields are set from outside and read both during binding and later inside the
 * switch listeners. setSortedContacts swaps the row data and refreshes the list, and all clickable
 * cells and bottom entries share the single itemClickListener.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.TopicData;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ContactsSelectedHeaderContainer;
import com.baidu.hi.widget.Switch;

import java.util.ArrayList;

/**
 * 数据馆内成员adapter
 */
public class TopicMemberHeaderAdapter extends BaseAdapter {
    /**
     * Log tag passed to ImageLoader2 when loading head images.
     */
    private static final String TAG = "TopicMemeberHeaderAdapter";

    /**
     * One array per row, indexed by column; a null element is an empty cell. The reference is the
     * caller's list, not a copy.
     */
    private ArrayList<ContactsSelectSort[]> contactsList;
    private View.OnClickListener itemClickListener;

    /**
     * Left margin of each head cell in pixels. It is read only when a row view is first built, so
     * later changes reach only newly created rows.
     */
    private int mHeaderImageSpaceing = 0;
    final TopicData topicData;
    /**
     * When true, the bottom section hides the view-all-members entry, provided there are more
     * members than firstShowMemberNum.
     */
    public boolean membersExpanded = false;
    /**
     * When true, every member cell except the signed-in user's shows its del_id badge.
     */
    public boolean deleteMode = false;
    private final Context mContext;

    /**
     * Topic id used by the top-conversation, follow and watermark listeners. They read the field
     * when they fire, so setImid also affects listeners that are already attached.
     */
    long imid;
    /**
     * Compared with 1 and 0 to set and guard the top-conversation switch.
     */
    int conversationMode;
    /**
     * Cached row count used to find the last member row. The constructor and setSortedContacts
     * keep it in step with contactsList.
     */
    private int dataSize;
    /**
     * 头像行的上下内边距
     */
    private final int headerPadding;

    public TopicMemberHeaderAdapter(Context context, ArrayList<ContactsSelectSort[]> contacts,
            TopicData topicData) {
        this.mContext = context;
        contactsList = contacts;
        this.topicData = topicData;
        // contacts must not be null, since its size is read here.
        dataSize = contacts.size();
        headerPadding = context.getResources().getDimensionPixelSize(R.dimen.px_27);
    }

    @Override
    public int getCount() {
        // One position per row plus one for the bottom section. For example, 3 rows give a count
        // of 4: positions 0 to 2 are member rows and 3 is the bottom.
        return contactsList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The bottom position has no data item, so null is returned for it.
        return position < contactsList.size() ? contactsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a member row and type 1 is the bottom section. Together with a view type count
        // of 2, this makes ListView hand back only a convertView of the matching kind.
        return position < contactsList.size() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.d("TopicMemeberHeaderAdapter", "mTopicData.numColumns: " + topicData.numColumns);
        if (getItemViewType(position) == 0) {
            ContactsSelectSort[] list = contactsList.get(position);
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                // The row is built in code: an outer horizontal LinearLayout wraps an inner one
                // that holds the cells. The binding code below finds the inner layout as child 0.
                LinearLayout topLayout = new LinearLayout(mContext);
                convertView = topLayout;
                topLayout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                topLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout layout = new LinearLayout(mContext);
                layout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layout.setBackgroundColor(mContext.getResources().getColor(R.color.s_10));
                topLayout.addView(layout);
                // One LayoutParams object, sized by the px_90 dimension with the current spacing
                // as left margin, is reused for every cell in the row.
                LinearLayout.LayoutParams contactsSelectedHeadParams = new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.px_90),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                contactsSelectedHeadParams.leftMargin = mHeaderImageSpaceing;
                // The holder's array length is fixed to numColumns at creation time. The bind loop
                // indexes both this array and the row array up to the current numColumns, so each
                // row array needs at least that many elements.
                holder.headerViews = new View[topicData.numColumns];
                for (int i = 0; i < topicData.numColumns; ++i) {
                    RelativeLayout headerLayout = (RelativeLayout) LayoutInflater.from(mContext)
                            .inflate(R.layout.contacts_selected_header_container, null);
                    layout.addView(headerLayout, contactsSelectedHeadParams);
                    holder.headerViews[i] = headerLayout;
                }
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            LinearLayout layout = (LinearLayout) ((LinearLayout) convertView).getChildAt(0);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Only the last member row, at dataSize - 1, also gets bottom padding; every other row
            // pads the top only.
            if (position == dataSize - 1) {
                layout.setPadding(0, headerPadding, 0, headerPadding);
            } else {
                layout.setPadding(0, headerPadding, 0, 0);
            }
            layout.setLayoutParams(layoutParams);
            View dummyView;
            // 如果pos为0，则第一个显示添加按钮
            for (int i = 0; i < topicData.numColumns; ++i) {
                // Made visible first because a recycled cell may have been set to GONE as an empty
                // slot in its previous row.
                holder.headerViews[i].setVisibility(View.VISIBLE);
                // Row 0 column 0 is always the add-member cell, so whatever list[0] holds in the
                // first row is not shown.
                if (position == 0 && i == 0) {
                    ((ImageView) holder.headerViews[i].findViewById(R.id.img_id))
                            .setImageResource(R.drawable.contact_add_icon);
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id))
                            .setText(R.string.topic_add_member);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                    // Action cells never show the delete badge or the manager label, even in
                    // delete mode.
                    dummyView = holder.headerViews[i].findViewById(R.id.del_id);
                    dummyView.setVisibility(View.INVISIBLE);

                    dummyView = holder.headerViews[i].findViewById(R.id.tv_manager);
                    dummyView.setVisibility(View.INVISIBLE);
                } else if (topicData.isTopicOwner && position == 0 && i == 1) {
                    ((ImageView) holder.headerViews[i].findViewById(R.id.img_id))
                            .setImageResource(R.drawable.contact_del_icon);
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id))
                            .setText(R.string.topic_del_member);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                    // Reached only by the topic owner at row 0 column 1, which turns that slot
                    // into the delete-member cell. For other users the same slot shows list[1] as
                    // a normal member.
                    dummyView = holder.headerViews[i].findViewById(R.id.del_id);
                    dummyView.setVisibility(View.INVISIBLE);

                    dummyView = holder.headerViews[i].findViewById(R.id.tv_manager);
                    dummyView.setVisibility(View.INVISIBLE);
                } else {
                    // A null element marks an empty slot in a partial row. The cell is set to
                    // GONE, so it takes no space.
                    if ((list[i]) == null) {
                        holder.headerViews[i].setVisibility(View.GONE);
                    } else {
                        holder.headerViews[i].setVisibility(View.VISIBLE);
                        if (deleteMode
                                && list[i].getFriendId() != AccountUtil.getInstance().getImid()) {
                            dummyView = holder.headerViews[i].findViewById(R.id.del_id);
                            dummyView.setVisibility(View.VISIBLE);
                        } else {
                            dummyView = holder.headerViews[i].findViewById(R.id.del_id);
                            dummyView.setVisibility(View.INVISIBLE);
                        }
                        // A blank head MD5 skips the loader and sets the default head directly.
                        if (StringUtil.isNotBlank(list[i].getHeadMd5())) {
                            ImageLoader2.getInstance().loadImage(
                                    list[i].getHeadMd5(),
                                    R.drawable.default_headicon_online,
                                    (ImageView) holder.headerViews[i].findViewById(R.id.img_id),
                                    list[i].getFriendId(),
                                    true,
                                    TAG);
                        } else {
                            ((ImageView) holder.headerViews[i].findViewById(R.id.img_id))
                                    .setImageResource(R.drawable.default_headicon_online);
                        }
                        String tmpName = list[i].getDisplayName();
                        ((TextView) holder.headerViews[i].findViewById(R.id.txt_id))
                                .setText(tmpName);
                        // The manager label marks the topic owner's cell, matched by comparing the
                        // friend id with topicData.ownerId.
                        if (list[i] != null && list[i].getFriendId() != null && list[i].getFriendId() == topicData.ownerId) {
                            dummyView = holder.headerViews[i].findViewById(R.id.tv_manager);
                            dummyView.setVisibility(View.VISIBLE);
                        } else {
                            dummyView = holder.headerViews[i].findViewById(R.id.tv_manager);
                            dummyView.setVisibility(View.INVISIBLE);
                        }
                        ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                        ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                    }
                }
                // Every cell in the row, including empty and action cells, gets the same shared
                // listener, which may be null.
                holder.headerViews[i].setOnClickListener(itemClickListener);
            }
        } else {
            TopicDataBottomHolder topicDataBottomHolder;
            if (convertView == null) {
                topicDataBottomHolder = new TopicDataBottomHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.topic_data_bottom, null);
                topicDataBottomHolder.viewAllMemberLayout = convertView.findViewById(R.id.layout_view_all_member);
                topicDataBottomHolder.changeTitleLayout = convertView.findViewById(R.id.topic_change_title);
                topicDataBottomHolder.fileListLayout = convertView.findViewById(R.id.topic_data_file_list);
                topicDataBottomHolder.deleteConversationLayout = convertView.findViewById(R.id.topic_data_conv_delete);
                topicDataBottomHolder.viewAllMemberButton = convertView.findViewById(R.id.btn_view_all_member);
                topicDataBottomHolder.noDisturbSwitch = convertView.findViewById(R.id.switch_no_disturb);
                topicDataBottomHolder.followSwitch = convertView.findViewById(R.id.follow_group_setting_switch);
                topicDataBottomHolder.txtTopicName = convertView.findViewById(R.id.txt_topic_name);
                topicDataBottomHolder.topicSchemeLayout = convertView.findViewById(R.id.topic_scheme_layout);
                topicDataBottomHolder.topicSchemeValue = convertView.findViewById(R.id.topic_scheme_value);
                topicDataBottomHolder.mTopConversationSetting = convertView.findViewById(R.id.top_conversation_switch);
                topicDataBottomHolder.topConversationLayout = convertView.findViewById(R.id.top_conversation_layout);
                topicDataBottomHolder.mSearchChatInfoLayout = convertView.findViewById(R.id.search_chat_info_layout);
                topicDataBottomHolder.watermarkRelativeLayout = convertView.findViewById(R.id.watermark_layout);
                topicDataBottomHolder.watermarkSwitch = convertView.findViewById(R.id.watermark_switch);
                convertView.setTag(topicDataBottomHolder);
            } else {
                topicDataBottomHolder = (TopicDataBottomHolder) convertView.getTag();
            }
            // 1 表示置顶
            if (conversationMode == 1) {
                topicDataBottomHolder.mTopConversationSetting.setCheckedFast(true);
            } else {
                topicDataBottomHolder.mTopConversationSetting.setCheckedFast(false);
            }
            // Visibility changes only when there are more members than firstShowMemberNum.
            // Otherwise the entry keeps whatever visibility it already had, from the layout or a
            // previous bind.
            if (topicData.mMemberNum > topicData.firstShowMemberNum) {
                if (!membersExpanded) {
                    topicDataBottomHolder.viewAllMemberLayout.setVisibility(View.VISIBLE);
                } else {
                    topicDataBottomHolder.viewAllMemberLayout.setVisibility(View.GONE);
                }
            }
            // The watermark entry is configured by TopicData on every bind, whether or not a click
            // listener is set.
            topicData.setWatermarkSwitch(topicDataBottomHolder.watermarkRelativeLayout, topicDataBottomHolder.watermarkSwitch);

            // Click wiring and the name, scheme and follow setup all run only once a listener has
            // been set. A bottom view bound before setItemClickListener stays unconfigured until
            // it is bound again.
            if (itemClickListener != null) {
                topicDataBottomHolder.viewAllMemberButton.setOnClickListener(itemClickListener);
                topicDataBottomHolder.changeTitleLayout.setOnClickListener(itemClickListener);
                topicDataBottomHolder.fileListLayout.setOnClickListener(itemClickListener);
                topicDataBottomHolder.deleteConversationLayout.setOnClickListener(itemClickListener);
                topicDataBottomHolder.topicSchemeLayout.setOnClickListener(itemClickListener);
                topicDataBottomHolder.mSearchChatInfoLayout.setOnClickListener(itemClickListener);
                // 设置讨论组名称
                topicData.setTopicNameTextView(topicDataBottomHolder.txtTopicName);
                topicData.setTopicSchemeStatus(topicDataBottomHolder.topicSchemeValue, topicDataBottomHolder.topicSchemeLayout,
                        topicDataBottomHolder.noDisturbSwitch, topicDataBottomHolder.topConversationLayout);
                topicData.setTopicFollowSwitch(topicDataBottomHolder.followSwitch);
            }
            // Listeners are replaced on every bind, and they read imid and conversationMode from
            // the adapter when they fire.
            topicDataBottomHolder.mTopConversationSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Returns early when the switch already agrees with conversationMode (checked
                    // with 1, unchecked with 0), so setting the switch to match the stored mode
                    // sends nothing.
                    if ((isChecked && conversationMode == 1)
                            || (!isChecked && conversationMode == 0)) {
                        return;
                    }
                    // buttonView is cast to the project Switch to reach beginUpdate and endUpdate.
                    Switch switchBtn = (Switch) buttonView;
                    switchBtn.beginUpdate();
                    // Builds a ChatTopInfo for this topic's imid and passes it to
                    // ConversationTopLogic to apply in the background, between the switch's
                    // beginUpdate and endUpdate calls.
                    ChatTopInfo chatTopInfo = new ChatTopInfo(imid, 6);
                    chatTopInfo.setTop(conversationMode);
                    ConversationTopLogic.getInstance().addTopInBackground(chatTopInfo);
                    switchBtn.endUpdate();
                }
            });
            final View topicSchemeLayout = topicDataBottomHolder.topicSchemeLayout;
            final Switch noDisturbSwitch = topicDataBottomHolder.noDisturbSwitch;
            // A touch marks the next change as user-driven by setting keepToggle. Returning false
            // lets the switch still handle the touch itself.
            topicDataBottomHolder.noDisturbSwitch.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    noDisturbSwitch.keepToggle = true;
                    return false;
                }
            });
            topicDataBottomHolder.noDisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    noDisturbSwitch.beginUpdate();
                    // Only a change flagged by keepToggle is checked for network. If
                    // checkConnectedWithToast returns false, the switch is flipped back,
                    // keepToggle is cleared and no scheme is sent. Changes made without a touch
                    // skip this check.
                    if (noDisturbSwitch.keepToggle
                            && (!NetworkUtil.checkConnectedWithToast())) {
                        noDisturbSwitch.setCheckedFast(!isChecked);
                        noDisturbSwitch.keepToggle = false;
                        noDisturbSwitch.endUpdate();
                        return;
                    }
                    // Checked sends scheme 4 to TopicData and shows the scheme layout; unchecked
                    // sends scheme 1 and hides it.
                    if (isChecked) {
                        topicData.setScheme(4);
                        topicSchemeLayout.setVisibility(View.VISIBLE);
                    } else {
                        topicData.setScheme(1);
                        topicSchemeLayout.setVisibility(View.GONE);
                    }
                    noDisturbSwitch.endUpdate();
                }
            });
            topicDataBottomHolder.followSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked cancels the pending UN_FOLLOW_TOPIC list change for this imid;
                    // unchecked submits that change.
                    if (isChecked) {
                        // 取消列表
                        FollowLogic.getInstance().cancelListChange(Command.ListType.UN_FOLLOW_TOPIC, imid);
                    } else {
                        // 提交列表
                        FollowLogic.getInstance().submitListChange(Command.ListType.UN_FOLLOW_TOPIC, imid);
                    }
                }
            });
            topicDataBottomHolder.watermarkSwitch.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // On sends scheme 1 and off sends scheme 0 to TopicLogic for this imid.
                    if (isChecked) {
                        TopicLogic.getInstance().setTopicScheme(imid, 1);
                    } else {
                        TopicLogic.getInstance().setTopicScheme(imid, 0);
                    }
                }
            });
        }
        return convertView;
    }


    /**
     * 更新成员列表
     *
     * @param sortedContacts sort list
     */
    public synchronized void setSortedContacts(ArrayList<ContactsSelectSort[]> sortedContacts) {
        // The caller's list is held directly, not copied. dataSize is refreshed before the notify,
        // so the rebind's last-row padding check uses the new size.
        contactsList = sortedContacts;
        dataSize = contactsList.size();
        notifyDataSetChanged();
    }

    /**
     * 对每一列的item可以有个点击事件 也可以用于控制开关状态
     *
     * @param listener 点击监听
     */
    public void setItemClickListener(View.OnClickListener listener) {
        // Read on each bind, so rows bound before this call keep a null listener until they are
        // bound again.
        itemClickListener = listener;
    }

    public void setHeaderImageSpacing(int paramHeaderImageSpaceing) {
        // Applies only to row views created after this call, since the margin is read when a row
        // is built.
        this.mHeaderImageSpaceing = paramHeaderImageSpaceing;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public void setConversationMode(int conversationMode) {
        // The top switch reflects the new mode only on the next bind of the bottom section,
        // because nothing here calls notifyDataSetChanged.
        this.conversationMode = conversationMode;
    }

    public void setMembersExpanded(boolean membersExpanded) {
        // Like the mode setter, this takes effect only when the bottom section is next bound.
        this.membersExpanded = membersExpanded;
    }


    /**
     * 底部
     */
    final static class TopicDataBottomHolder {
        /**
         * 查看全部群成员按钮
         */
        LinearLayout viewAllMemberLayout;

        /**
         * 更改名字
         */
        RelativeLayout changeTitleLayout;

        /**
         * 聊天文件列表
         */
        RelativeLayout fileListLayout;

        /**
         * 清空聊天记录
         */
        RelativeLayout deleteConversationLayout;
        /**
         * 查看全部群成员按钮
         */
        Button viewAllMemberButton;

        /**
         * 讨论组是否免打扰
         */
        Switch noDisturbSwitch;
        /**
         * 水印开关
         */
        Switch watermarkSwitch;
        /**
         * 关注按钮
         */
        Switch followSwitch;
        /**
         * 讨论组名称
         */
        TextView txtTopicName;
        /**
         * 免打扰开关
         */
        View topicSchemeLayout;
        /**
         * 免打扰开关描述
         */
        TextView topicSchemeValue;
        /**
         * 水印布局
         */
        RelativeLayout watermarkRelativeLayout;


        /**
         * 置顶开关
         */
        Switch mTopConversationSetting;

        /**
         * 置顶开关布局
         */
        View topConversationLayout;


        /**
         * 查找聊天信息
         */
        RelativeLayout mSearchChatInfoLayout;
    }

    /**
     * 头部
     */
    final static class HeaderViewHolder {
        /**
         * 头像显示view
         */
        View[] headerViews;
    }
}
