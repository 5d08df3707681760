package com.baidu.hi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.cache.PublicAccountCache;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.widget.PullRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the conversation list (or, for {@link #TYPE_GROUP_ASSISTANT}, of the group
 * assistant's list), below any header views. The rows come from the conversation table; a refresh
 * asked for while updates are paused or disabled runs when they are allowed again.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The main conversation list. */
    public static final int TYPE_MAIN = 1;
    /** The conversations kept in the group assistant. */
    public static final int TYPE_GROUP_ASSISTANT = 2;

    /** The id of the pull-to-refresh header, always first. */
    static final int PULL_HEADER_ID = 0;

    private static final int VIEW_TYPE_ITEM = 0;
    /** A header's view type is its id plus this. */
    private static final int VIEW_TYPE_HEADER_BASE = 10000;

    public interface ItemClickListener {

        void onItemClick(Conversation conversation, ConversationViewHolder viewHolder);
    }

    public interface ItemLongClickListener {

        boolean onItemLongClick(Conversation conversation, ConversationViewHolder viewHolder);
    }

    public static class ConversationViewHolder extends RecyclerView.ViewHolder {

        public final ImageView headView;
        public final TextView tvName;
        public final TextView tvContent;
        public final TextView tvTime;
        public final TextView unreadCountView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            headView = (ImageView) itemView.findViewById(R.id.conversation_head);
            tvName = (TextView) itemView.findViewById(R.id.conversation_name);
            tvContent = (TextView) itemView.findViewById(R.id.conversation_content);
            tvTime = (TextView) itemView.findViewById(R.id.conversation_time);
            unreadCountView = (TextView) itemView.findViewById(R.id.conversation_unread_count);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final TextView tipTextView;
    private final ImageView tipImageView;
    private final int listType;
    private final List<Integer> headerIds = new ArrayList<>();
    private final List<View> headerViews = new ArrayList<>();
    private List<Conversation> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private View emptyView;
    private PullRefreshRecyclerView recyclerView;
    private RecyclerView.AdapterDataObserver headerObserver;
    private boolean listMoving = false;
    private boolean paused = false;
    /** A new adapter has no rows yet: they are read when its updates are first allowed. */
    private boolean refreshPending = true;
    private int groupContactUnreadCount = 0;

    public ConversationListAdapter(Context context, TextView tipTextView, ImageView tipImageView) {
        this(context, tipTextView, tipImageView, TYPE_MAIN);
    }

    /**
     * @param tipTextView  shows the total unread count; may be null
     * @param tipImageView shown while there are unread messages; may be null
     * @param listType     {@link #TYPE_MAIN} or {@link #TYPE_GROUP_ASSISTANT}
     */
    public ConversationListAdapter(Context context, TextView tipTextView, ImageView tipImageView, int listType) {
        this.context = context;
        this.tipTextView = tipTextView;
        this.tipImageView = tipImageView;
        this.listType = listType;
    }

    /**
     * Builds the shown text of each conversation ahead of binding, off the list's scrolling.
     */
    public static void preloadListData(List<Conversation> conversations) {
        if (conversations == null) {
            return;
        }
        for (Conversation conversation : conversations) {
            if (conversation != null) {
                conversation.getMsgBodySpan();
            }
        }
    }

    public int getListType() {
        return listType;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setRecyclerView(PullRefreshRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Shows the list's pull header as the first header, and keeps the empty view in step with the
     * rows.
     */
    public void registerHeaderObserver(PullRefreshRecyclerView list) {
        if (list.getPullHeader() != null && !headerIds.contains(PULL_HEADER_ID)) {
            headerIds.add(0, PULL_HEADER_ID);
            headerViews.add(0, list.getPullHeader());
            notifyItemInserted(0);
        }
        if (headerObserver == null) {
            headerObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateEmptyView();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateEmptyView();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateEmptyView();
                }
            };
            registerAdapterDataObserver(headerObserver);
        }
    }

    /**
     * Adds a header view under the given id, after the headers already there; a header already
     * under the id is replaced.
     */
    public void addHeaderView(int id, View view) {
        int index = headerIds.indexOf(id);
        if (index >= 0) {
            headerViews.set(index, view);
            notifyItemChanged(index);
            return;
        }
        headerIds.add(id);
        headerViews.add(view);
        notifyItemInserted(headerIds.size() - 1);
    }

    /**
     * @return false when no header has the id
     */
    public boolean removeHeaderView(int id) {
        int index = headerIds.indexOf(id);
        if (index < 0) {
            return false;
        }
        headerIds.remove(index);
        headerViews.remove(index);
        notifyItemRemoved(index);
        return true;
    }

    public void invalidateHeaderView(int id) {
        int index = headerIds.indexOf(id);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public int getHeadersCount() {
        return headerIds.size();
    }

    public int getItemCountWithoutHeaders() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        return headerIds.size() + items.size();
    }

    public List<Conversation> getCurrentList() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * @param position a position in the whole list, headers included
     * @return the conversation there, or null on a header
     */
    public Conversation getItem(int position) {
        int index = position - headerIds.size();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * @return the unread messages of all rows (a row the user marked unread counts its mark), plus
     *         the unread contacts of the group apps
     */
    public int getUnreadCount() {
        int count = 0;
        for (Conversation conversation : items) {
            count += Math.max(0, Math.max(conversation.getUnreadCount(), conversation.getMarkedUnreadCount()));
        }
        return count + Math.max(0, groupContactUnreadCount);
    }

    public void setGroupContactUnreadCount(int groupContactUnreadCount) {
        this.groupContactUnreadCount = groupContactUnreadCount;
        updateTip();
    }

    /**
     * True while the list or the tabs move (dragged or settling, as the scroll listeners pass it):
     * refreshes wait until they stop.
     */
    public void setListUpdateEnabled(boolean moving) {
        listMoving = moving;
        runPendingRefresh();
    }

    public void pauseUpdates() {
        paused = true;
    }

    /**
     * Allows updates again and reads the rows anew (a contact's data that arrived shows in them).
     */
    public void resumeUpdates() {
        paused = false;
        refreshListData();
    }

    private void runPendingRefresh() {
        if (refreshPending && !listMoving && !paused) {
            refreshListData();
        }
    }

    /**
     * Reads the rows again from the conversation table.
     */
    public void refreshListData() {
        if (listMoving || paused) {
            refreshPending = true;
            return;
        }
        refreshPending = false;
        // no user signed in (logged out), no conversation table: as ShareTargetListAdapter reads it
        ConversationDBUtil conversations = ConversationDBUtil.getInstance();
        List<Conversation> loaded = conversations == null ? null : listType == TYPE_GROUP_ASSISTANT
                ? conversations.getAssistantList() : conversations.getConversationList();
        if (loaded == null) {
            loaded = new ArrayList<>();
        }
        preloadListData(loaded);
        items = loaded;
        notifyDataSetChanged();
        updateEmptyView();
        updateTip();
    }

    /**
     * Puts a recalled or otherwise changed last message (from the bundle of the change) into its
     * row.
     */
    public void updateChatInfoInList(Bundle data) {
        if (data == null) {
            return;
        }
        long chatId = data.getLong("chat_id");
        int chatType = data.getInt("chat_type");
        for (int i = 0; i < items.size(); i++) {
            Conversation conversation = items.get(i);
            if (conversation.getTargetId() == chatId && conversation.getType() == chatType) {
                if (data.containsKey("msg_body")) {
                    conversation.setMsgBody(data.getString("msg_body"));
                }
                conversation.invalidateMsgBodySpan();
                notifyItemChanged(i + headerIds.size());
                break;
            }
        }
    }

    /**
     * Lets go of the views of a destroyed screen: an adapter kept for the next screen must not
     * hold them.
     */
    public void refreshHelperData() {
        if (headerObserver != null) {
            unregisterAdapterDataObserver(headerObserver);
            headerObserver = null;
        }
        int pullIndex = headerIds.indexOf(PULL_HEADER_ID);
        if (pullIndex >= 0) {
            headerIds.remove(pullIndex);
            headerViews.remove(pullIndex);
        }
        recyclerView = null;
        emptyView = null;
    }

    public void getRefreshHelperData() {
        refreshHelperData();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTip() {
        int unread = getUnreadCount();
        if (tipTextView != null) {
            tipTextView.setText(unread > 99 ? "99+" : String.valueOf(unread));
            tipTextView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
        if (tipImageView != null) {
            tipImageView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerIds.size()) {
            return VIEW_TYPE_HEADER_BASE + headerIds.get(position);
        }
        return VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType >= VIEW_TYPE_HEADER_BASE) {
            int index = headerIds.indexOf(viewType - VIEW_TYPE_HEADER_BASE);
            View header = headerViews.get(index);
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new HeaderViewHolder(header);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
        return new ConversationViewHolder(view);
    }

    /**
     * The chat's name as the contacts know it now (the group's or topic's display name, the
     * friend's shown name, the public account's name), else the name stored with the chat; the
     * group assistant's and the system messages' rows are named so.
     */
    private String displayName(Conversation conversation) {
        if (conversation.getSpecialType() == 1001) {
            return context.getString(R.string.group_assistant_title);
        }
        if (conversation.getSpecialType() == 1) {
            return context.getString(R.string.conversation_system_msg);
        }
        if (conversation.getType() == 7) {
            PublicAccount account = PublicAccountCache.getInstance().getPublicAccount(conversation.getOppositeUid());
            return account != null ? account.getDisplayName() : conversation.getOppositeDisplayName();
        }
        if (conversation.getType() == 2) {
            Group group = GroupLogic.getInstance().getGroup(conversation.getGid());
            return group != null ? group.getDisplayName() : conversation.getGroupName();
        }
        if (conversation.getType() == 6) {
            Topic topic = TopicLogic.getInstance().getTopicFromDb(conversation.getGid());
            return topic != null ? topic.getDisplayName() : conversation.getGroupName();
        }
        Friend friend = ContactManager.getInstance().getFriend(conversation.getOppositeUid());
        return friend != null ? friend.getDisplayName() : conversation.getOppositeDisplayName();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ConversationViewHolder)) {
            return;
        }
        final ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
        final Conversation conversation = getItem(position);
        if (conversation == null) {
            return;
        }
        viewHolder.tvName.setText(displayName(conversation));
        // the chat's head as the other lists of chats load it (contact, group, topic, public account)
        if (conversation.getSpecialType() == 1001) {
            viewHolder.headView.setImageResource(R.drawable.ic_conversation_assistant);
        } else {
            int type = conversation.getType();
            MergedMessageLogic.loadHeadIcon(type, type == 2 || type == 6 ? conversation.getGid() : conversation.getOppositeUid(),
                    viewHolder.headView);
        }
        viewHolder.tvContent.setText(conversation.getMsgBodySpan());
        viewHolder.tvTime.setText(conversation.formatDisplayTime(context, DateUtils.getToday(),
                DateUtils.getYesterday(), DateUtils.getDayBeforeYesterday()));
        // a chat the user marked unread shows as unread too
        int unread = Math.max(conversation.getUnreadCount(), conversation.getMarkedUnreadCount());
        viewHolder.unreadCountView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        viewHolder.unreadCountView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(conversation, viewHolder);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemLongClickListener != null && itemLongClickListener.onItemLongClick(conversation, viewHolder);
            }
        });
    }
}
