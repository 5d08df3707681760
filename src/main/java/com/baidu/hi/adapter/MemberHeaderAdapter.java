/*
 * Lays out rows of member avatar cells, one row per ContactsSelectSort[] group, followed by one
 * extra settings row. getItemViewType separates the two kinds by position, and getView builds each
 * kind with its own holder. The fields type, imid and conversationState are set through setters
 * and read during binding and in the top-conversation switch listener. The setters do not refresh
 * the list by themselves.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ContactsSelectedHeaderContainer;
import com.baidu.hi.widget.Switch;

import java.util.ArrayList;

public class MemberHeaderAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Each array is one row of cells. The list is held by reference, so changes the caller makes
     * show up after the next refresh.
     */
    private final ArrayList<ContactsSelectSort[]> sortGroups;
    private View.OnClickListener clickListener;
    /**
     * Used as each cell's left margin, but only when a row view is first built; rows already
     * created keep their old spacing.
     */
    private int mHeaderImageSpaceing = 0;
    /**
     * imid is the id used for the follow check and for the top-conversation request. When type is
     * 0, the add cell is shown and request kind 1 is used; when type is 1, the file row is hidden.
     * conversationState 1 means the switch shows on.
     */
    long imid = 0L;
    int type = 0;
    int conversationState = 0;

    public MemberHeaderAdapter(final Context mContext, final ArrayList<ContactsSelectSort[]> sortGroups) {
        this.mContext = mContext;
        this.sortGroups = sortGroups;
    }

    @Override
    public int getCount() {
        // For example, 3 groups give 4 rows, and index 3 is the settings row.
        return sortGroups.size() + 1;  // plus the settings row at the end
    }

    @Override
    public Object getItem(final int i) {
        // The settings row has no backing item, so it returns null.
        if (i < sortGroups.size()) {
            return sortGroups.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(final int i) {
        return i;
    }

    @Override
    public int getItemViewType(final int position) {
        // Positions past the last group get view type 1, the settings row; every other position
        // gets view type 0.
        return position >= sortGroups.size() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        if (getItemViewType(position) == 0) {
            final ContactsSelectSort[] sorts = sortGroups.get(position);
            final int length = sorts.length;
            MemberHeaderHolder holder = null;
            if (view == null) {
                holder = new MemberHeaderHolder();
                // Each member row is built in code: an outer horizontal layout that holds one
                // padded, tinted strip of cells.
                view = new LinearLayout(mContext);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);

                final LinearLayout headeripll = new LinearLayout(mContext);
                final LinearLayout.LayoutParams head_params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int px_27 = mContext.getResources().getDimensionPixelSize(R.dimen.px_27);
                headeripll.setPadding(0, px_27, 0, px_27);

                headeripll.setLayoutParams(head_params);
                headeripll.setOrientation(LinearLayout.HORIZONTAL);
                headeripll.setGravity(Gravity.CENTER_VERTICAL);
                headeripll.setBackgroundColor(mContext.getResources().getColor(R.color.s_10));
                ((LinearLayout) view).addView(headeripll);

                // Every cell gets the fixed px_90 width, and all cells in the row share one layout
                // params object.
                final int headerwidth = mContext.getResources().getDimensionPixelSize(R.dimen.px_90);
                final LinearLayout.LayoutParams cllp = new LinearLayout.LayoutParams(headerwidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                cllp.leftMargin = mHeaderImageSpaceing;

                // Cells are inflated to match the number of members in the group being bound when
                // the row is created.
                holder.headerViews = new View[length];
                for (int i = 0; i < length; i++) {
                    final View headerView = LayoutInflater.from(mContext)
                            .inflate(R.layout.contacts_selected_header_container, null);
                    headeripll.addView(headerView, cllp);
                    holder.headerViews[i] = headerView;
                }
                view.setTag(holder);
            } else {
                holder = (MemberHeaderHolder) view.getTag();
            }
            for (int i = 0; i < length; i++) {
                boolean isAdd = false;
                // With type 0, the first cell of the first row becomes an add-member button, and
                // sorts[0] is not drawn there.
                if (position == 0 && i == 0 && type == 0) {
                    isAdd = true;
                }
                if (isAdd) {
                    ((ImageView) holder.headerViews[i].findViewById(R.id.img_id))
                            .setImageResource(R.drawable.contact_add_icon);
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id))
                            .setText(R.string.topic_add_member);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                } else {
                    // A blank head md5 sets the default icon directly instead of starting a load.
                    if (StringUtil.isNotBlank(sorts[i].getHeadMd5())) {
                        ImageLoader2.getInstance().loadImage(sorts[i].getHeadMd5(), R.drawable.default_headicon_online,
                                (ImageView) holder.headerViews[i].findViewById(R.id.img_id),
                                sorts[i].getFriendId(), false, "TopicMemeberHeaderAdapter");
                    } else {
                        ((ImageView) holder.headerViews[i].findViewById(R.id.img_id))
                                .setImageResource(R.drawable.default_headicon_online);
                    }
                    ((TextView) holder.headerViews[i].findViewById(R.id.txt_id))
                            .setText(sorts[i].getDisplayName());
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setPosition(position);
                    ((ContactsSelectedHeaderContainer) holder.headerViews[i]).setIndex(i);
                }
                // Every cell, including the add cell, gets the same shared listener, which may
                // still be null.
                holder.headerViews[i].setOnClickListener(this.clickListener);
            }
        } else {
            FriendSettingHolder mHolder = null;
            if (view == null) {
                mHolder = new FriendSettingHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.friend_data_not_stranger_bottom, null);
                mHolder.friendDataLayout = (RelativeLayout) view.findViewById(R.id.friend_data);
                mHolder.mTopConversationSetting = view.findViewById(R.id.top_conversation_switch);
                mHolder.fileLayout = (RelativeLayout) view.findViewById(R.id.friend_data_file);
                mHolder.mSearchChatInfoLayout = view.findViewById(R.id.search_chat_info_layout);
                mHolder.convDeleteLayout = (RelativeLayout) view.findViewById(R.id.friend_data_conv_delete);
                mHolder.followSettingLayout = (RelativeLayout) view.findViewById(R.id.follow_setting_layout);
                view.setTag(mHolder);
            } else {
                mHolder = (FriendSettingHolder) view.getTag();
            }

            // The switch is re-synced to conversationState on every bind: 1 means on, any other
            // value means off.
            if (conversationState == 1) {
                mHolder.mTopConversationSetting.setCheckedFast(true);
            } else {
                mHolder.mTopConversationSetting.setCheckedFast(false);
            }

            // The file row is hidden when type is 1; no branch here makes it visible again.
            if (type == 1) {
                mHolder.fileLayout.setVisibility(View.GONE);
            }

            // The follow-settings row shows only when imid belongs to a followed person.
            if (FollowLogic.getInstance().isFollowingPerson(imid)) {
                mHolder.followSettingLayout.setVisibility(View.VISIBLE);
            } else {
                mHolder.followSettingLayout.setVisibility(View.GONE);
            }

            // Row listeners are attached only after setClickListener has supplied one.
            if (clickListener != null) {
                mHolder.friendDataLayout.setOnClickListener(clickListener);
                mHolder.fileLayout.setOnClickListener(clickListener);
                mHolder.convDeleteLayout.setOnClickListener(clickListener);
                mHolder.mSearchChatInfoLayout.setOnClickListener(clickListener);
                mHolder.followSettingLayout.setOnClickListener(clickListener);
            }

            // A new listener is attached on each bind, and it reads the adapter's fields when it
            // fires.
            mHolder.mTopConversationSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // A change that matches the current state is ignored; for example, with
                    // conversationState 1, checking the switch returns at once.
                    if ((isChecked && conversationState == 1)
                                    || (!isChecked && conversationState == 0)) {
                        return;
                    }
                    ((Switch) buttonView).beginStateChange();
                    // The request is built from imid, uses kind 1 when type is 0 and 4 otherwise,
                    // and carries the current conversationState. conversationState itself changes
                    // only through setConversationState.
                    ChatTopInfo topInfo = new ChatTopInfo(imid, type == 0 ? 1 : 4);
                    topInfo.setTop(conversationState);
                    ConversationTopLogic.getInstance().addTopInBackground(topInfo);
                    ((Switch) buttonView).endStateChange();
                }
            });
        }

        return view;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setHeaderImageSpacing(int spacing) {
        mHeaderImageSpaceing = spacing;
    }

    static final class MemberHeaderHolder {

        View[] headerViews;
    }

    static final class FriendSettingHolder {

        RelativeLayout friendDataLayout;
        Switch mTopConversationSetting;
        RelativeLayout fileLayout;
        RelativeLayout mSearchChatInfoLayout;
        RelativeLayout convDeleteLayout;
        RelativeLayout followSettingLayout;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public void setConversationState(int conversationState) {
        this.conversationState = conversationState;
    }
}
