/*
 * Builds the list of targets for sharing to a single chat. It holds a fixed link row, an optional
 * apps row, an optional section of preselected people capped at five with a more row, a
 * conversations title row, and then the conversations read from the database. The constructor
 * copies settings out of SelectParameters and calls loadData, which runs LoadItemsTask on the
 * thread pool. The task's background step calls queryItems to read, filter and prepare the
 * conversations and to build the preselected rows. Its main-thread step calls applyItems to
 * assemble displayItems and refresh. getView picks a layout and binding from each item's view
 * type, and for conversation rows it resolves names and avatars per chat type.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EmployeeRequestEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 单确定
 */
public class ShareSingleTargetListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;

    private final ListView listView;

    /**
     * Everything the list shows, including placeholder rows. It is null until applyItems runs, so
     * getCount returns 0 before that.
     */
    List<Conversation> displayItems;
    /**
     * Rows for preselected people built in queryItems; applyItems trims this to at most five.
     */
    List<Conversation> recentItems;

    /**
     * Bit set passed to the conversation query; applyItems also tests bits 0x40 and 0x80 to decide
     * on the apps row and the preselected section.
     */
    int selectType; // 显示哪些人
    boolean showGroups;
    boolean showTopics;
    /**
     * When true, filterExcluded keeps only conversations whose contact is a known friend who is
     * online.
     */
    private boolean filterOnline; // 显示在线
    /**
     * Written on the background thread in queryItems and read on the main thread in applyItems.
     */
    boolean eappEnabled;
    /**
     * applyItems does nothing once this is true.
     */
    boolean dataLoaded = false;

    private long fromId;
    private String headerTitle;
    /**
     * May hold duplicates and the current user's own id; queryItems drops both.
     */
    List<Long> preselectedIds;
    Map<Long, String> nameMap;     //预选联系人姓名

    private final Drawable flagDrawable;
    private SelectParameters params;

    public ShareSingleTargetListAdapter(Context context, final ListView listView,
                                   SelectParameters params) {
        this.params = params;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listView = listView;

        // These three values are passed unchanged to getConversationsByTypes in queryItems.
        selectType = params.getSelectType();
        showGroups = params.isMultiSelect();
        showTopics = params.isSingleSelect();

        filterOnline = params.isVipOnly();
        fromId = params.getFromId();
        headerTitle = params.getNotice();

        preselectedIds = params.getVipIds();
        nameMap = params.getVipPersonName();

        // Starts the asynchronous load; rows appear only when applyItems runs later on the main
        // thread.
        loadData();
        // flag shown after the names of enterprise groups and topics
        flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
        // Bounds are needed because getView uses setCompoundDrawables, which draws with the
        // drawable's own bounds; without them the flag would have zero size.
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
    }

    /**
     * Edits the given list in place and leaves a null or empty list alone. The online filter runs
     * first, then the exclude list.
     */
    void filterExcluded(List<Conversation> items) {
        if (items != null && items.size() != 0) {

            List<Conversation> removeArrayList = new ArrayList<>();
            // removeArrayList collects the conversations to keep: those whose contact is a known
            // friend who is online. Conversations with no friend found are dropped when the list
            // is replaced.
            if (filterOnline) {
                for (int i = 0; i < items.size(); i++) {
                    Conversation onConversationListItem = items.get(i);
                    Friend tempFriend = ContactManager.getInstance().findFriend(onConversationListItem.getContactId());
                    if (tempFriend != null) {
                        if (tempFriend.isOnline()) {
                            removeArrayList.add(onConversationListItem);
                        }
                    }
                }
                items.clear();
                items.addAll(removeArrayList);
            }
            // Each exclude entry removes conversations of the same chat type, matched on gid for
            // types 2 and 6 and on contact id for any other type. Example: an entry with chatType
            // 2 and chatId 100 removes a type-2 conversation whose gid is 100.
            if (params != null && params.getExcludeList() != null && params.getExcludeList().size() != 0) {
                for (SelectParameters.ExcludeEntity entity : params.getExcludeList()) {
                    if (entity == null) {
                        continue;
                    }
                    for (int i = 0; i < items.size(); i++) {
                        Conversation onConversationListItem = items.get(i);
                        switch (entity.chatType) {
                            case 2:
                            case 6: {
                                if (onConversationListItem.getType() == entity.chatType &&
                                        onConversationListItem.getGid() == entity.chatId) {
                                    items.remove(onConversationListItem);
                                }
                                break;
                            }
                            default:
                                if (onConversationListItem.getType() == entity.chatType &&
                                        onConversationListItem.getContactId() == entity.chatId) {
                                    items.remove(onConversationListItem);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    public void loadData() {
        LoadItemsTask loadTask = new LoadItemsTask(this);
        if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            executeAsyncTask(loadTask);
        }
    }

    /**
     * Runs on the background thread. It returns the filtered conversation list, or null when there
     * is no ConversationDBUtil instance. As side effects it sets eappEnabled and rebuilds
     * recentItems from preselectedIds.
     */
    List<Conversation> queryItems() {
        List<Conversation> items = null;
        if (null != ConversationDBUtil.getInstance()) {
            items = ConversationDBUtil.getInstance().getConversationsByTypes(selectType, showGroups, showTopics);
        }

        filterExcluded(items);

        ConversationListAdapter.preloadListData(items);

        eappEnabled = EappLogic.getInstance().hasShareExtension();
        if (preselectedIds != null && !preselectedIds.isEmpty()) {
            List<Long> preIds = new ArrayList<>();
            // Example: the preselected ids [5, 5, 9, own id] become [5, 9], keeping their order.
            for (Long preId : preselectedIds) {
                if (preIds.contains(preId)) {
                    continue;
                }
                if (preId == AccountUtil.getInstance().getImid()) {
                    continue;
                }
                preIds.add(preId);
            }
            if (!preIds.isEmpty()) {
                // recentItems is replaced only when at least one id remains; otherwise it keeps
                // any earlier value.
                recentItems = new ArrayList<>();
                List<EmployeeRequestEntity> refreshIds = new ArrayList<>();
                for (Long preId : preIds) {
                    // 加载单聊 & im姓名
                    Conversation info = new Conversation(5);
                    info.setContactId(preId);
                    info.setName(nameMap.get(preId));
                    // 加载im头像
                    Friend friend = ContactManager.getInstance().getFriend(preId);
                    if (friend != null) {
                        info.setHeadMd5(friend.headMd5);
                    }
                    recentItems.add(info);
                    // People not yet known to EmployeeLogic are collected and requested in a
                    // single batch after the loop.
                    if (EmployeeLogic.getInstance().getEmployeeById(preId) == null) {
                        EmployeeRequestEntity tempAccount = new EmployeeRequestEntity();
                        tempAccount.setUid(preId);
                        tempAccount.setIms(7200000L);
                        refreshIds.add(tempAccount);
                    }
                }
                if (!refreshIds.isEmpty()) {
                    EmployeeLogic.getInstance().queryBuddyEmployees(refreshIds, false);
                }
            }
        }
        return items;
    }

    /**
     * Runs on the main thread with the result of queryItems. Row order starts with the code-0 link
     * row. The code-3 apps row follows when eappEnabled is set, selectType has bit 0x40 and the
     * current corp is authed. The preselected section comes next (a code-4 title, up to five
     * people, and a code-6 more row when there were more than five) when recentItems is non-empty,
     * selectType has bit 0x80 and the corp is authed. Last come the code-1 title and the
     * conversations.
     */
    void applyItems(List<Conversation> items) {

        if (!dataLoaded) {
            displayItems = new ArrayList<>();
            displayItems.add(new Conversation(0));
            if (eappEnabled
                && (selectType & 0x40) != 0
                && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                displayItems.add(new Conversation(3));
            }
            if (recentItems != null && !recentItems.isEmpty()
                && (selectType & 0x80) != 0 && CorpLogic.getInstance().isCurrentCorpAuthed()) {

                displayItems.add(new Conversation(4));
                // Example: seven preselected people give the title row, the first five people and
                // a more row, and the field is cut to those five. Exactly five people give the
                // title and the five rows with no more row.
                if (recentItems.size() > 5) {
                    recentItems = recentItems.subList(0, 5);
                    displayItems.addAll(recentItems);
                    displayItems.add(new Conversation(6));
                } else {
                    displayItems.addAll(recentItems);
                }
            }
            displayItems.add(new Conversation(1));
            displayItems.addAll(items);

            notifyDataSetChanged();
        }
    }

    /**
     * Identifiers of a conversation row, stored as the tag of its row layout in getView.
     */
    public class ItemTag {
        public long contactId;
        public int chatType;
        int unreadFlags;
        public long gid;
    }

    /**
     * THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing on the
     * default serial executor.
     */
    private void executeAsyncTask(AsyncTask<String, Integer, List<Conversation>> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's layout is chosen from its Conversation's own view type.
        return displayItems.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // getView handles view types 0 to 7, and ListView requires every type to be below this
        // count.
        return 8;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        // Only type-1 title rows are not clickable; every other type, including the type-4 title,
        // stays enabled.
        return getItemViewType(position) != 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        ItemViewHolder holder;

        // Views are built once per recycled slot. The holder goes under the tag_viewholder key so
        // that plain tags on child views stay free for ItemTag and string tags.
        if (convertView == null) {
            holder = new ItemViewHolder();
            switch (type) {
                // Types 0, 3 and 7 share the link layout and differ only in their text.
                case 0:
                case 3:
                case 7:
                    convertView = inflater.inflate(R.layout.share_target_new_conversation_link,
                                                   parent, false);
                    holder.layoutView = (RelativeLayout) convertView.findViewById(R.id.top_layout);
                    holder.linkView = (TextView) convertView.findViewById(R.id.new_conversation_link);
                    break;

                case 1:
                case 4:
                    // Title rows are plain TextViews built in code, with a fixed height taken from
                    // px_36.
                    TextView titleView = new TextView(context);
                    titleView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelSize(R.dimen.px_36)));
                    titleView.setBackgroundResource(R.drawable.contacts_select_item_letter_bg);
                    titleView.setTextColor(Color.parseColor("#95a8b8"));
                    titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    titleView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.general_margin), 0, 0, 0);
                    holder.letterView = titleView;
                    convertView = titleView;
                    break;

                case 2:
                case 5:
                    convertView = inflater.inflate(R.layout.share_target_conversation_item,
                                                   parent, false);
                    holder.layoutView = (RelativeLayout) convertView.findViewById(R.id.slide_rl);
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                    holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                    break;
                case 6:
                    convertView = inflater.inflate(R.layout.share_target_vip_person_more,
                                                   parent, false);
                    holder.linkView = (TextView) convertView.findViewById(R.id.share_target_more);
                    break;
                // An unknown type leaves convertView null, so nothing is tagged and null is
                // returned.
                default:
                    break;
            }

            if (null != convertView) {
                convertView.setTag(R.id.tag_viewholder, holder);
            }
        } else {
            holder = (ItemViewHolder) convertView.getTag(R.id.tag_viewholder);
        }

        // Text is bound on every call, since a recycled view may have shown another row of the
        // same type.
        if (type == 0) {
            holder.linkView.setText(R.string.share_target_new_conversation);
        } else if (type == 3) {
            holder.linkView.setText(R.string.send_to_app_apps);
        } else if (type == 7) {
            holder.linkView.setText(R.string.phone_contact_title);
        } else if (type == 6) {
            holder.linkView.setText(R.string.more);
        } else if (type == 4) {
            holder.letterView.setText(headerTitle);
        } else if (type == 5) {
            // Preselected-person rows take their name and head from the Conversation built in
            // queryItems. The tag marks them as chat type 1 whatever the conversation's own type.
            Conversation conversation = displayItems.get(position);
            long contactId = conversation.getContactId();


            ItemTag tag = new ItemTag();
            tag.contactId = contactId;
            tag.chatType = 1;
            holder.nameView.setTag(contactId + "@friend");

            holder.avatarView.setTag(contactId + "@1");
            String name = conversation.getName();
            String imageUrl = conversation.getHeadMd5();


            // Clears any flag drawable left on a recycled name view.
            holder.nameView.setCompoundDrawables(null, null, null, null);
            holder.nameView.setText(name);
            ImageLoader2.getInstance().loadImage(imageUrl, R.drawable.default_headicon_online,
                                      holder.avatarView, contactId, true, "DOUBLE");
            holder.layoutView.setTag(tag);
        } else if (type == 1) {
            holder.letterView.setText(R.string.share_nav_conversation);
        } else if (type == 2) {
            Conversation conversation = displayItems.get(position);
            long contactId = conversation.getContactId();
            int chatType = conversation.getType();
            int unreadFlags = conversation.getUnreadFlags();

            ItemTag tag = new ItemTag();

            tag.contactId = contactId;
            tag.chatType = chatType;
            tag.unreadFlags = unreadFlags;
            // Types 2, 6 and 7 carry the gid in the tag and an empty name-view tag; other types
            // tag the name view with contactId@friend.
            if (chatType == 2 ||
                chatType == 6 ||
                chatType == 7) {
                tag.gid = conversation.getGid();
                holder.nameView.setTag("");
            } else {
                holder.nameView.setTag(contactId + "@friend");
            }

            holder.avatarView.setTag(contactId + "@" + chatType);
            String name, imageUrl = null;
            // Public account rows take their name from PublicAccountLogic, or an empty string, and
            // use the name_color color. Other rows reset to black, since the color stays on
            // recycled views.
            if (chatType == 7) {
                PublicAccount publicAccount = PublicAccountLogic.getInstance().getPublicAccount(contactId);
                if (publicAccount != null) {
                    name = publicAccount.getName();
                } else {
                    name = "";
                }
                holder.nameView.setTextColor(HiApplication.context.getResources().getColor(R.color.name_color));
            } else {
                LogUtil.d("ConversationListAdapter", "tempFriend == null");

                holder.nameView.setTextColor(Color.BLACK);
                name = conversation.getName();
                imageUrl = conversation.getHeadMd5();
                // For types other than 2 and 6, a friend lookup happens when the name or head is
                // missing, and always for type 1. It replaces the name with the friend's subtitle
                // and fills only a missing head with the friend's title.
                if ((chatType != 2 && chatType != 6)  &&
                    (StringUtil.isNull(name) || StringUtil.isNull(imageUrl) || chatType == 1)) {
                    Friend friend = ContactManager.getInstance().getFriend(conversation.getContactId());
                    if (friend != null) {
                        name = friend.getSubtitle();
                    }

                    if (friend != null) {
                        if (StringUtil.isNull(imageUrl)) {
                            imageUrl = friend.getTitle();
                        }
                    }
                }
            }
            long gid = conversation.getGid();

            long imgId;

            // Group rows take their name from the group if it is known, else from the stored group
            // name, else a default title. The flag appears only for a known group with corpId
            // above zero.
            if (chatType == 2) {
                name = conversation.getGroupName();
                Group group = GroupLogic.getInstance().getGroup(gid);
                if (null != group) {
                    name = group.getDisplayName();
                } else if (TextUtils.isEmpty(name)) {
                    name = context.getString(R.string.title_activity_group);
                }

                if (null != group && group.corpId > 0) {
                    holder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
                } else {
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }

                holder.nameView.setText(name);
                imgId = gid;
                // The group avatar is keyed by gid and uses the group's head file name, or an
                // empty string when the group is unknown.
                ImageLoader2.getInstance().loadImageWithUrl(null == group ? "" : group.getHeadFileName(), name,
                                          R.drawable.default_headicon_group, holder.avatarView, imgId, true, "GROUP");
            } else if (chatType == 7) {
                imgId = contactId;
                holder.nameView.setCompoundDrawables(null, null, null, null);
                holder.nameView.setText(name);
                // The public account avatar comes from the stored account's status text; without a
                // stored account a default icon is shown.
                PublicAccount account = PublicAccountDBUtil.getInstance().findById(contactId);
                if (account != null) {// 头像的加载
                    ImageLoaderManager.getInstance().displayHeadiconPublic(account.getStatusText(), holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_headicon_public);
                }
            } else if (chatType == 6) {
                name = conversation.getGroupName();
                // Topic rows mirror group rows but use getTopicOrFetch, and their avatars use only
                // the fallback drawables.
                Topic topic = TopicLogic.getInstance().getTopicOrFetch(gid);
                if (null != topic) {
                    name = topic.getDisplayName();
                } else if (TextUtils.isEmpty(name)) {
                    name = context.getString(R.string.title_activity_topic);
                }

                if (null != topic && topic.corpId > 0) {
                    holder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
                } else {
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }

                holder.nameView.setText(name);
                imgId = gid;
                ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group,
                                          R.drawable.ic_default_headicon_topic,
                                          holder.avatarView, imgId, false, "TOPIC");
            } else {
                // Every other chat type is shown as a person with the resolved name and head.
                imgId = contactId;
                holder.nameView.setCompoundDrawables(null, null, null, null);
                holder.nameView.setText(name);
                ImageLoader2.getInstance().loadImage(imageUrl, R.drawable.default_headicon_online,
                        holder.avatarView, imgId, true, "DOUBLE");
            }

            holder.layoutView.setTag(tag);
        }


        return convertView;
    }

    /**
     * Which fields are set depends on the type: letterView for 1 and 4, linkView for 0, 3, 6 and
     * 7, layoutView for 0, 2, 3, 5 and 7, and avatarView and nameView for 2 and 5.
     */
    static class ItemViewHolder {
        TextView letterView;
        RelativeLayout layoutView;
        ImageView avatarView;
        TextView nameView;
        TextView linkView;
    }

    @Override
    public int getCount() {
        return displayItems == null ? 0 : displayItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Integer 0 rather than null when nothing is loaded yet.
        return displayItems == null ? 0 : displayItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the adapter through a WeakReference, and as a static class has no hidden outer
     * reference, so a pending task does not keep the adapter reachable. If the adapter has been
     * collected, the background step returns null and the main-thread step does nothing.
     */
    static class LoadItemsTask extends AsyncTask<String, Integer, List<Conversation>> {

        private final WeakReference<ShareSingleTargetListAdapter> activityRef;

        @Override
        protected List<Conversation> doInBackground(String... strings) {
            return fetchItems(strings);
        }

        @Override
        protected void onPostExecute(List<Conversation> result) {
            onItemsLoaded(result);
        }

        LoadItemsTask(ShareSingleTargetListAdapter activity) {
            activityRef = new WeakReference<>(activity);
        }

        protected List<Conversation> fetchItems(String... namePart) {
            ShareSingleTargetListAdapter activity = activityRef.get();
            if (null != activity) {
                return activity.queryItems();
            } else {
                return null;
            }
        }

        protected void onItemsLoaded(List<Conversation> items) {
            ShareSingleTargetListAdapter activity = activityRef.get();
            if (null != activity) {
                activity.applyItems(items);
            }
        }

    }
}
