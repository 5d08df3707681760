/*
 * Backs a ListView of share targets with rows of seven view types (0 to 6), loaded off the main
 * thread. The constructor reads its settings from SelectParameters and calls loadData, which runs
 * LoadItemsTask: loadItems queries conversations, filters them and builds recommended contact rows
 * in the background, then onDataLoaded assembles the final row list on the main thread and
 * notifies the list. getView inflates or reuses a row per type, fills names, avatars and flags,
 * and syncs checkbox state from each Conversation's selected flag and from the one-shot
 * selectedIds list. selectById and refreshCheckBox let the caller change selection and repaint a
 * single visible row.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.OnFinishCallback;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.entity.EmployeeRequestEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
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
 * 分享的List adapter
 */
public class ShareTargetListAdapter extends BaseAdapter {

    /**
     * When set before loading finishes, its finish() is called once the rows are in place.
     */
    OnFinishCallback shareActivity;
    /**
     * The displayed rows. This stays null until onDataLoaded runs, and getCount reports 0 until
     * then.
     */
    List<Conversation> items;
    /**
     * Written by loadItems on the worker thread and read by onDataLoaded on the main thread, which
     * may cut it down to its first five entries.
     */
    List<Conversation> recommendedItems; //推荐项数据
    /**
     * onDataLoaded rebuilds the rows only while this is false.
     */
    boolean loaded = false;
    boolean eappEnabled = false;
    private final Context context;
    private final LayoutInflater inflater;
    private final ListView listView;
    private boolean showCheckBox = true;
    /**
     * This value is passed to getConversationsByTypes, and its bits 0x40 and 0x80 control the
     * extra rows added in onDataLoaded.
     */
    int selectType;
    private SelectParameters selectParameters;
    /**
     * Taken from params.isMultiSelect() and passed as the second argument to
     * getConversationsByTypes. includeTopics likewise comes from isSingleSelect() and is the third
     * argument.
     */
    boolean includeGroups;
    boolean includeTopics;

    private final Drawable flagDrawable;
    List<Long> recentIds; //联系人id列表

    /**
     * Ids that should appear pre-checked. getView removes each id once it has applied it to a row,
     * so each id marks at most one conversation.
     */
    private List<Long> selectedIds;//已经被选中的人的id列表
    /**
     * When true, filterList keeps only entries whose imid resolves to a valid friend.
     */
    private boolean filterValid;

    private long fromId;
    private String fromTitle;
    Map<Long, String> nameMap; //联系人姓名列表

    public void setShareActivity(OnFinishCallback shareActivity) {
        this.shareActivity = shareActivity;
    }


    /**
     * Replaces any earlier list. The ids from all SparseArray keys are merged without their types,
     * so the same id under two keys appears twice. A null argument leaves an empty list.
     */
    public void setSelectedIds(SparseArray<List<Long>> legalChatItems) {
        selectedIds = new ArrayList<>();
        if (null == legalChatItems) {
            return;
        }
        for (int i = 0; i < legalChatItems.size(); i++) {
            selectedIds.addAll(legalChatItems.valueAt(i));
        }
    }

    public ShareTargetListAdapter(Context context, ListView listView,
                                  SelectParameters params) {
        this.selectParameters = params;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.selectType = params.getSelectType();
        this.includeGroups = params.isMultiSelect();
        this.includeTopics = params.isSingleSelect();
        this.filterValid = params.isVipOnly();
        this.fromId = params.getFromId();
        this.fromTitle = params.getNotice();
        this.recentIds = params.getVipIds();
        this.nameMap = params.getVipPersonName();
        // Loading starts before flagDrawable below is set; rows are drawn only after the
        // asynchronous result reaches onDataLoaded.
        loadData();
        // Bounds have to be set because setCompoundDrawables uses the drawable's existing bounds.
        flagDrawable = context.getResources().getDrawable(R.drawable.e_flag_icon);
        flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
    }

    public void setShowCheckBox(boolean show) {
        this.showCheckBox = show;
    }

    /**
     * 刷新指定位置的checkbox显示。
     *
     * @param lastSelect 上次选中的item。
     */
    public void refreshCheckBox(int lastSelect) {
        // Only rows on screen have child views; a row outside the visible range is skipped, and
        // getView applies its state when it scrolls back in.
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();
        if (lastSelect >= start && lastSelect <= end) {
            // Child indexes count from the first visible row. For example, with rows 10 to 15
            // visible, lastSelect 12 is child 2.
            ViewHolder holder = (ViewHolder) listView.getChildAt(lastSelect - start).getTag(R.id.tag_viewholder);
            if (holder != null) {
                Conversation conversation = items.get(lastSelect);
                boolean isSelected = conversation.isSelected();
                if (isSelected) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Scans every row and sets the selected flag on each one whose chat id matches. If id 42
     * appears both as a recommended row (type 5) and as a conversation row, both rows change and
     * the conversation row is returned. Returns null before loading, or when only type 5 rows
     * match.
     */
    public Conversation selectById(final long id, final boolean isChecked) {
        if (null == items || items.size() <= 0)
            return null;
        for (int i = 0; i < items.size(); i++) {
            Conversation item = items.get(i);
            if (null != item && item.getChatId() == id) {
                item.setSelected(isChecked);
                // 推荐项只更新选中状态，不返回
                if (item.getItemType() != 5) {
                    return item;
                }
            }
        }
        return null;
    }


    /**
     * 过滤掉无效的好友以及排除列表中的会话
     */
    void filterList(List<Conversation> items) {
        // Works in place on the caller's list. A null or empty list is left as it is.
        if (null == items || items.size() == 0) {
            return;
        }
        List<Conversation> entries = new ArrayList<>();
        // The kept entries are collected first and then copied back, so the list is not changed
        // while it is being read.
        if (filterValid) {
            for (int i = 0; i < items.size(); i++) {
                Conversation entry = items.get(i);
                Friend friend = ContactManager.getInstance().findFriend(entry.getImid());
                if (friend != null && friend.isValid()) {
                    entries.add(entry);
                }
            }
            items.clear();
            items.addAll(entries);
        }
        // Each exclude entity is compared against every entry by chat type and id.
        if (selectParameters != null && selectParameters.getExcludeList() != null &&
                selectParameters.getExcludeList().size() != 0) {
            List<SelectParameters.ExcludeEntity> list = selectParameters.getExcludeList();
            for (SelectParameters.ExcludeEntity entity : list) {
                if (entity != null) {
                    for (int i = 0; i < items.size(); i++) {
                        Conversation entry = items.get(i);
                        switch (entity.chatType) {
                            case 2:
                            case 6:
                                // For types 2 and 6, chatId is compared with the group id first.
                                // On a match the break leaves the switch; otherwise control falls
                                // through to the imid test below. So {chatType 2, chatId 100}
                                // removes a type 2 entry whose gid or whose imid is 100.
                                if (entry.getType() == entity.chatType && entry.getGid() == entity.chatId) {
                                    items.remove(entry);
                                    break;
                                }
                                // 群号未匹配时继续按imid比较
                            default:
                                if (entry.getType() == entity.chatType && entry.getImid() == entity.chatId) {
                                    items.remove(entry);
                                }
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Each call creates a new task and starts it on the shared thread pool, so calls made close
     * together can overlap.
     */
    public void loadData() {
        AsyncTask<String, Integer, List<Conversation>> task = new LoadItemsTask(this);
        if (task.getStatus() != AsyncTask.Status.RUNNING)
            executeAsyncTask(task);
    }

    /**
     * Runs on the LoadItemsTask worker thread. It returns the filtered conversations, or null when
     * ConversationDBUtil has no instance, and fills recommendedItems and eappEnabled as side
     * effects.
     */
    List<Conversation> loadItems() {
        List<Conversation> ret = null;
        if (ConversationDBUtil.getInstance() != null) {
            ret = ConversationDBUtil.getInstance()
                    .getConversationsByTypes(selectType, includeGroups, includeTopics);
        }
        filterList(ret);
        ConversationListAdapter.preloadListData(ret);
        eappEnabled = EappLogic.getInstance().hasShareExtension();

        // Duplicates and the current account's own imid are dropped while order is kept. For
        // example, [7, 7, own, 9] becomes [7, 9].
        if (recentIds != null && !recentIds.isEmpty()) {
            List<Long> realIds = new ArrayList<>();
            for (Long id : recentIds) {
                if (realIds.contains(id)) {
                    continue;
                }

                if (id == AccountUtil.getInstance().getImid()) {
                    continue;
                }
                realIds.add(id);
            }
            if (!realIds.isEmpty()) {
                recommendedItems = new ArrayList<>();
                List<EmployeeRequestEntity> employeeEntities = new ArrayList<>();
                for (long recentId : realIds) { //生成推荐联系人项
                    // A recommended row has item type 5 and conversation type 1. Its name comes
                    // from nameMap, and its head value comes from the friend record when one
                    // exists.
                    Conversation conversation = new Conversation(5);
                    conversation.setType(1);
                    conversation.setImid(recentId);
                    conversation.setName(nameMap.get(recentId));
                    Friend f = ContactManager.getInstance().getFriend(recentId);
                    if (f != null) {
                        conversation.setHeadUrl(f.headMd5);
                    }
                    recommendedItems.add(conversation);

                    // Ids that have no employee record are gathered so that a single
                    // queryBuddyEmployees call can request all of them.
                    if (EmployeeLogic.getInstance().getEmployeeById(recentId) == null) {
                        EmployeeRequestEntity employeeEntity = new EmployeeRequestEntity();
                        employeeEntity.setUid(recentId);
                        // The product 1000 * 60 * 60 * 2 equals 7,200,000.
                        employeeEntity.setIms(1000 * 60 * 60 * 2);
                        employeeEntities.add(employeeEntity);
                    }
                }
                if (!employeeEntities.isEmpty()) {
                    EmployeeLogic.getInstance().queryBuddyEmployees(employeeEntities, false);
                }
            }
        }
        return ret;
    }

    /**
     * Runs on the main thread with loadItems' result. The rows are, in order: type 0; type 3 if
     * enabled; type 4, up to five type 5 rows and a type 6 row when there are more than five; type
     * 1; then the conversations.
     */
    void onDataLoaded(List<Conversation> items) {
        if (!loaded) {
            this.items = new ArrayList<>();
            //add a new conversation item
            this.items.add(new Conversation(0));


            //add app link if needed
            if (eappEnabled && (selectType & 0x40) != 0 && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                // Added only when the share extension is present, bit 0x40 of selectType is set
                // and the current corp is authed.
                this.items.add(new Conversation(3));
            }
            if (recommendedItems != null && !recommendedItems.isEmpty() && (selectType & 0x80) != 0 && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                this.items.add(new Conversation(4));
                // With seven recommended contacts, only the first five are listed and a type 6 row
                // follows. With exactly five, all five are shown and no type 6 row is added.
                boolean showMore = recommendedItems.size() > 5;
                if (showMore) {
                    recommendedItems = recommendedItems.subList(0, 5);
                    this.items.addAll(recommendedItems);
                    this.items.add(new Conversation(6));
                } else {
                    this.items.addAll(recommendedItems);
                }
            }

            // The type 1 row always comes just before the conversations; isEnabled makes it the
            // only non-clickable type.
            this.items.add(new Conversation(1));
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
            // Called only after notifyDataSetChanged, so the callback runs with the rows already
            // published.
            if (shareActivity != null) {
                shareActivity.finish();
            }
        }
    }

    private void executeAsyncTask(
            AsyncTask<String, Integer, List<Conversation>> task) {
        // Uses the thread pool, so this load does not wait behind other tasks on AsyncTask's
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? 0 : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every item type must be in 0 to 6 to match getViewTypeCount; ListView reuses a
        // convertView only for a row of the same type.
        return items.get(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 1 rows are disabled; the type 4 row remains enabled.
        return getItemViewType(position) != 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        // The holder is built once per new view. Its fields are filled according to the row type
        // and left null for the others.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                case 3: {
                    convertView = inflater.inflate(R.layout.share_target_new_conversation_link,
                            parent,
                            false);
                    holder.rowLayout = (RelativeLayout) convertView
                            .findViewById(R.id.top_layout);
                    holder.moreTextView = (TextView) convertView.findViewById(R.id.new_conversation_link);
                }
                break;
                case 1:
                case 4: {
                    // Types 1 and 4 are plain TextViews created in code, px_36 tall, so no layout
                    // is inflated for them.
                    TextView letterView = new TextView(context);
                    convertView = letterView;
                    letterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelSize(R.dimen.px_36)));
                    letterView.setBackgroundResource(R.drawable.contacts_select_item_letter_bg);
                    letterView.setTextColor(Color.parseColor("#95a8b8"));
                    letterView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    letterView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.general_margin), 0, 0, 0);
                    holder.letterView = letterView;
                    break;
                }
                case 2:
                case 5: {
                    convertView = inflater.inflate(R.layout.share_multi_target_conversation_item,
                            parent,
                            false);
                    holder.rowLayout = (RelativeLayout) convertView
                            .findViewById(R.id.slide_rl);
                    holder.avatarView = (ImageView) convertView
                            .findViewById(R.id.iv_avatar);
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.tv_name);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_checkbox);
                }
                break;
                case 6: {
                    convertView = inflater.inflate(R.layout.share_target_vip_person_more, parent, false);
                    holder.moreTextView = (TextView) convertView.findViewById(R.id.share_target_more);
                }
                break;
                default:
                    break;
            }
            // The holder is stored under R.id.tag_viewholder; both the reuse branch below and
            // refreshCheckBox read it from there.
            if (convertView != null) {
                convertView.setTag(R.id.tag_viewholder, holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
        }
        if (type == 0) {
            holder.moreTextView.setText(R.string.share_target_new_conversation);
        } else if (type == 3) {
            holder.moreTextView.setText(R.string.send_to_app_apps);
        } else if (type == 6) {
            holder.moreTextView.setText(R.string.more);
        } else if (type == 4) {
            holder.letterView.setText(fromTitle);
        } else if (type == 5) {
            // Recommended rows take their name and head value from what loadItems stored on the
            // Conversation, not from a lookup here.
            final Conversation recentConversation = items.get(position);
            final long imid = recentConversation.getImid();
            ItemTag tag = new ItemTag();
            tag.entityId = imid;
            tag.entityType = 1;
            // The name tag "imid@friend" and avatar tag "imid@1" use the same patterns as type 1
            // conversation rows.
            holder.nameView.setTag(imid + "@friend");
            holder.avatarView.setTag(imid + "@1");
            String nameTxt = recentConversation.getName();
            String nameURL = recentConversation.getHeadUrl();

            holder.nameView.setCompoundDrawables(null, null, null, null);
            holder.nameView.setText(nameTxt);

            ImageLoader2.getInstance().loadImage(nameURL, R.drawable.default_headicon_online,
                    holder.avatarView, imid, true, "DOUBLE");

            holder.rowLayout.setTag(tag);
            boolean selected = recentConversation.isSelected();
            // 还是要设置一次CheckBox的选中状态
            if (showCheckBox) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // A set flag wins. Otherwise a pending id in selectedIds checks the row once and
                // is removed, and in every other case the row is cleared, so the flag and the
                // checkbox always agree after binding.
                if (selected) {
                    holder.checkBox.setChecked(true);
                } else {
                    if (null != selectedIds && selectedIds.contains(recentConversation.getChatId())) {
                        recentConversation.setSelected(true);
                        selectedIds.remove(recentConversation.getChatId());
                        holder.checkBox.setChecked(true);
                    } else {
                        recentConversation.setSelected(false);
                        holder.checkBox.setChecked(false);
                    }
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else if (type == 1) {
            holder.letterView.setText(R.string.share_nav_conversation);
        } else if (type == 2) {
            Conversation conversation = items.get(position);
            final long imid = conversation.getImid();
            // entityType selects the branch below: 2 is handled with GroupLogic, 6 with
            // TopicLogic, 7 with PublicAccount lookups, and every other type as a person.
            final int entityType = conversation.getType();
            int subType = conversation.getSubType();
            boolean selected = conversation.isSelected();
            ItemTag tag = new ItemTag();
            tag.entityId = imid;
            tag.entityType = entityType;
            tag.subType = subType;
            // Rows of types 2, 6 and 7 also carry the gid in their tag, and their name view gets
            // an empty tag instead of "imid@friend".
            if (entityType != 2 && entityType != 6 && entityType != 7) {
                holder.nameView.setTag(imid + "@friend");
            } else {
                tag.gid = conversation.getGid();
                holder.nameView.setTag("");
            }
            holder.avatarView.setTag(imid + "@" + entityType);
            String nameTxt = "";
            String nameURL = null;
            if (entityType == 7) {
                PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(imid);
                if (publicAccount != null) {
                    nameTxt = publicAccount.getName();
                }
                holder.nameView.setTextColor(HiApplication.context.getResources().getColor(R.color.name_color));
            } else {
                LogUtil.d("ConversationListAdapter", "tempFriend == null");
                holder.nameView.setTextColor(Color.BLACK);
                nameTxt = conversation.getName();
                nameURL = conversation.getHeadUrl();
                // Type 7 never reaches this point, so the friend fallback applies to every type
                // except 2 and 6. For type 1 it runs always; for other types only when the name or
                // head value is missing.
                boolean userNotSaved = entityType != 2 && entityType != 6;
                // With a friend found, the name becomes getSubtitle(), and getTitle() fills the
                // head value only if it was empty.
                if (userNotSaved && (StringUtil.isNull(nameTxt) || StringUtil.isNull(nameURL) || entityType == 1)) {
                    Friend friend = ContactManager.getInstance().getFriend(conversation.getImid());
                    nameTxt = friend != null ? friend.getSubtitle() : nameTxt;
                    nameURL = friend != null && StringUtil.isNull(nameURL) ? friend.getTitle() : nameURL;
                }
            }

            final long chatGid = conversation.getGid();


            if (entityType == 2) {
                String groupName = conversation.getGroupName();

                // The cached group's display name wins. Otherwise the stored group name is used,
                // and if that is empty the generic group title.
                Group group = GroupLogic.getInstance().getGroupFromCacheOrNull(chatGid);
                if (group != null) {
                    groupName = group.getDisplayName();
                } else {
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = context.getString(R.string.title_activity_group);
                    }
                }

                if (group != null && group.corpId > 0) {
                    holder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
                } else {
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }

                holder.nameView.setText(groupName);
                // A missing group produces an empty URL, so the loader falls back to the default
                // group icon drawable.
                nameURL = group == null ? "" : group.getHeadFileName();
                ImageLoader2.getInstance().loadImageWithUrl(nameURL, groupName, R.drawable.default_headicon_group, holder.avatarView, chatGid, true, "GROUP");
            } else if (entityType == 7) {
                holder.nameView.setCompoundDrawables(null, null, null, null);
                holder.nameView.setText(nameTxt);
                // The name comes from the public account cache above, while the avatar uses the
                // status text of the database record; without that record the default public icon
                // is shown.
                PublicAccount account = PublicAccountDBUtil.getInstance().findById(imid);
                if (account != null) {
                    String statusText = account.getStatusText();
                    ImageLoaderManager.getInstance().displayHeadiconPublic(statusText, holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_headicon_public);
                }
            } else if (entityType == 6) {
                String groupName = conversation.getGroupName();

                // Same order as for groups: the cached topic's display name, then the stored name,
                // then the generic topic title.
                Topic topic = TopicLogic.getInstance().getTopicFromCache(chatGid);
                if (topic != null) {
                    groupName = topic.getDisplayName();
                } else {
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = context.getString(R.string.title_activity_topic);
                    }
                }

                if (topic != null && topic.corpId > 0) {
                    holder.nameView.setCompoundDrawables(null, null, flagDrawable, null);
                } else {
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }

                holder.nameView.setText(groupName);
                // Topic avatars are loaded with a null URL and the two default drawables passed
                // in.
                ImageLoader2.getInstance().loadImageWithFallback(null, R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, holder.avatarView, chatGid, false, "TOPIC");
            } else {
                holder.nameView.setCompoundDrawables(null, null, null, null);
                holder.nameView.setText(nameTxt);
                ImageLoader2.getInstance().loadImage(nameURL, R.drawable.default_headicon_online, holder.avatarView, imid, true, "DOUBLE");
            }

            // 还是要设置一次CheckBox的选中状态
            if (showCheckBox) {
                // This applies the same rule as the recommended rows: the selected flag, then a
                // one-time match in selectedIds, otherwise unchecked.
                holder.checkBox.setVisibility(View.VISIBLE);
                if (selected) {
                    holder.checkBox.setChecked(true);
                } else {
                    if (null != selectedIds && selectedIds.contains(conversation.getChatId())) {
                        conversation.setSelected(true);
                        selectedIds.remove(conversation.getChatId());
                        holder.checkBox.setChecked(true);
                    } else {
                        conversation.setSelected(false);
                        holder.checkBox.setChecked(false);
                    }
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // The tag set on rowLayout is what lets a click handler read the row's entity id,
            // type, gid and subType.
            holder.rowLayout.setTag(tag);
        }
        return convertView;
    }


    /**
     * Fields are filled per view type: rowLayout, avatarView, nameView and checkBox for types 2
     * and 5; letterView for 1 and 4; moreTextView for 0, 3 and 6.
     */
    static class ViewHolder {
        RelativeLayout rowLayout;
        ImageView avatarView;
        TextView nameView;
        TextView letterView;
        CheckBox checkBox;
        TextView moreTextView;
    }

    /**
     * Calls loadItems on a worker thread and onDataLoaded on the main thread.
     */
    static class LoadItemsTask extends AsyncTask<String, Integer, List<Conversation>> {

        /**
         * A weak reference, so a pending task does not keep the adapter alive; if the adapter has
         * been collected, both steps do nothing.
         */
        private final WeakReference<ShareTargetListAdapter> adapterRef;

        LoadItemsTask(ShareTargetListAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<Conversation> doInBackground(String... params) {
            return loadEntries(params);
        }

        protected List<Conversation> loadEntries(String... params) {
            ShareTargetListAdapter adapter = adapterRef.get();
            // Returns null when the adapter is gone; onDataLoaded accepts null and then adds no
            // conversation rows.
            return adapter != null ? adapter.loadItems() : null;
        }

        @Override
        protected void onPostExecute(List<Conversation> entries) {
            applyEntries(entries);
        }

        protected void applyEntries(List<Conversation> entries) {
            ShareTargetListAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.onDataLoaded(entries);
            }
        }
    }

    /**
     * gid is set only for types 2, 6 and 7, and subType only on type 2 rows; recommended rows
     * carry only entityId and entityType 1.
     */
    public class ItemTag {
        public long entityId;
        public int entityType;
        public long gid;
        int subType;
    }
}
