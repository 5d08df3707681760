/*
 * Shows roaming-message search results for private chats, groups and discussion topics, one row
 * per record map held in a SparseArray. getView reads string fields from each map, such as type,
 * count and ids, to build the row, and copies identifiers onto the row's ViewHolder. The update
 * methods patch matching records in place from Friend, Group or Topic objects, mostly filling only
 * keys the record lacks. updateRecords runs those methods over whole lists, empties the lists and
 * refreshes the view once. In simple mode, group and topic rows show the conversation's own name
 * and avatar; otherwise they show the message sender.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.search.highlight.SearchHighlighter;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public class MoreRoamMsgSearchAdapter extends BaseAdapter {

    /**
     * Besides the views, holds the ids, counts and query of the bound row, kept in the row's tag
     * so code holding the row view can tell which conversation and message it shows.
     */
    public static final class ViewHolder {

        TextView displayName;

        TextView memberCountView;
        TextView messageView;
        TextView timeView;

        ImageView avatarView;

        public String name;
        public String count;
        public String chatId;
        public String query;
        public long imid;
        public int chatType;
        public long msgId2;
        public long baseMsgId;
        /**
         * Replaced on each bind by a copy of the bound record, so later changes to the adapter's
         * map do not reach it.
         */
        public HashMap<String, String> recordData = new HashMap<>();

        @Override
        public String toString() {
            return "ViewHolder [name=" + name + ", count=" + count + ", chatId=" + chatId + ", query=" + query
                    + ", imid=" + imid + ", chatType=" + chatType + ", msgId2=" + msgId2 + ", msgSbmid=" + baseMsgId
                    + "]";
        }
    }

    private Context context;
    private LayoutInflater mInflater;
    private SparseArray<HashMap<String, String>> records;
    private Drawable flagIcon;
    /**
     * Only the second constructor sets simpleMode; only the first sets mListView, which is passed
     * to the fallback avatar loader and is otherwise null.
     */
    private boolean simpleMode = false;
    private ListView mListView;

    public MoreRoamMsgSearchAdapter(Context context, SparseArray<HashMap<String, String>> records, ListView listView) {
        this.setup(context, records);
        this.mListView = listView;
    }

    public MoreRoamMsgSearchAdapter(Context context, SparseArray<HashMap<String, String>> records, boolean simpleMode) {
        this.setup(context, records);
        this.simpleMode = simpleMode;
    }

    /**
     * New records get keys that continue from the current size. Example: 3 existing records plus 2
     * new ones get keys 3 and 4. A null record is skipped but still uses up its key. Nothing
     * happens when this.records is null, and no redraw is triggered here.
     */
    public void appendRecords(SparseArray<HashMap<String, String>> records) {
        if (this.records != null) {
            int offset = this.records.size();
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> record = records.valueAt(i);
                if (record != null) {
                    this.records.append(offset + i, record);
                }
            }
        }
    }

    public void clearAll() {
        // Requires records to be non-null.
        records.clear();
        notifyDataSetChanged();
    }

    public int getRecordCount() {
        return records == null ? 0 : records.size();
    }

    private SparseArray<HashMap<String, String>> getRecords() {
        return this.records;
    }

    private void setup(Context context, SparseArray<HashMap<String, String>> records) {
        this.context = context;
        this.records = records;
        mInflater = LayoutInflater.from(context);

        flagIcon = context.getResources().getDrawable(R.drawable.e_flag_icon);
        // Bounds must be set because setCompoundDrawables draws a drawable using its existing
        // bounds, unlike setCompoundDrawablesWithIntrinsicBounds.
        flagIcon.setBounds(0, 0, flagIcon.getIntrinsicWidth(), flagIcon.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return (records == null ? 0 : records.size());
    }

    @Override
    public Object getItem(int i) {
        // Positions are resolved with valueAt, so rows follow key order rather than key values.
        return (records == null ? null : records.valueAt(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({ "InflateParams", "SetTextI18n" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.global_search_roam_msg_search, null);
            vh.displayName = (TextView) convertView.findViewById(R.id.tv_name);

            vh.memberCountView = (TextView) convertView.findViewById(R.id.tv_memNum);
            vh.messageView = (TextView) convertView.findViewById(R.id.tv_message);
            vh.timeView = (TextView) convertView.findViewById(R.id.tv_lastMessageTime);

            vh.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // The record must exist at this index, and the numeric fields parsed below (type, ids,
        // times) must be present and numeric, or valueOf throws NumberFormatException.
        HashMap<String, String> data = records.valueAt(position);
        vh.recordData = new HashMap<String, String>(data);
        String name;
        String count = data.get("count");

        int chatType = Integer.valueOf(data.get("type"));
        String head = data.get("head");
        name = data.get("name");
        // A count of "1" means a single matched message: its body is highlighted, its date shown
        // and its message ids parsed onto the holder. Any other count shows the related-message
        // count and clears the time left by a recycled row.
        if ("1".equals(count)) {
            String msgTime = data.get("msgTime");
            String msgId2 = data.get("s_msgid2");
            String msgSbmid = data.get("s_basemsgid");
            String body = data.get("body");
            vh.msgId2 = Long.valueOf(msgId2);
            vh.baseMsgId = Long.valueOf(msgSbmid);

            CharSequence chars = SearchHighlighter.buildHighlightUnescaped(body);
            vh.messageView.setText(chars);

            vh.timeView.setText(DateUtils.formatWithThreadLocalFormat(Long.valueOf(msgTime), "yyyy-MM-dd"));
        } else {
            vh.messageView.setText(String.format(context.getString(R.string.roam_msg_search_related_msg), count));
            vh.timeView.setText("");
        }

        vh.chatType = chatType;

        if (chatType == 0) {
            // 私聊
            vh.memberCountView.setText("");
            // Clears any flag icon a recycled group or topic row left behind.
            vh.displayName.setCompoundDrawables(null, null, null, null);

            String gid = data.get("suid");
            long imId = Long.valueOf(gid).longValue();
            vh.imid = imId;

            if (!TextUtils.isEmpty(name)) {
                vh.displayName.setText(name);
            }
            if (!TextUtils.isEmpty(head)) {
                loadHeadIcon(imId, head, vh.avatarView);
            }
            // Example: a record with a name but no head shows that name, then consults the friend
            // cache, whose display name replaces it; with no cached friend, the loader fills
            // avatar and name from the default icon and imId.
            if (TextUtils.isEmpty(head) || TextUtils.isEmpty(name)) {
                Friend friend = ContactManager.getInstance().getFriend(imId);
                if (friend != null) {
                    vh.displayName.setText(friend.getDisplayName());
                    loadHeadIcon(imId, friend.head, vh.avatarView);
                } else {
                    ImageLoader2.getInstance().loadLuckyMoneyAvatar(R.drawable.default_headicon_online, vh.avatarView,
                            vh.displayName, imId, mListView, "friends");
                }
            }
            vh.chatId = gid;

        } else if (chatType == 1) {
            // 群聊
            vh.memberCountView.setText("");
            String gid = data.get("gid");
            vh.imid = Long.valueOf(gid);
            vh.chatId = gid;
            String corp = data.get("corpId");
            if (TextUtils.isEmpty(corp)) {
                vh.displayName.setCompoundDrawables(null, null, null, null);
            } else {
                // A corpId above 0 puts the flag icon after the name; an empty, zero or negative
                // corpId clears it.
                int iCorp = Integer.valueOf(corp).intValue();
                if (iCorp > 0) {
                    vh.displayName.setCompoundDrawables(null, null, flagIcon, null);
                } else {
                    vh.displayName.setCompoundDrawables(null, null, null, null);
                }
            }

            if (simpleMode) {
                loadGroupHeadIcon(Long.valueOf(gid), head, name, vh.avatarView);
                vh.displayName.setText(name);
            } else {
                // Sender fields are used directly only when both fromHead and fromName are
                // present; otherwise the friend cache is tried, then the default-avatar loader.
                // "from" must be numeric in every case.
                String from = data.get("from");
                String fromHead = data.get("fromHead");
                String fromName = data.get("fromName");
                if (!TextUtils.isEmpty(fromHead) && !TextUtils.isEmpty(fromName)) {
                    vh.displayName.setText(fromName);
                    loadHeadIcon(Long.valueOf(from), fromHead, vh.avatarView);
                } else {
                    Friend friend = ContactManager.getInstance().getFriend(Long.valueOf(from));
                    if (friend != null) {
                        vh.displayName.setText(friend.getDisplayName());
                        loadHeadIcon(Long.valueOf(from), friend.head, vh.avatarView);
                    } else {
                        ImageLoader2.getInstance().loadLuckyMoneyAvatar(R.drawable.default_headicon_online,
                                vh.avatarView, vh.displayName, Long.valueOf(from), mListView, "friends");
                    }
                }
            }
        } else {
            // 讨论组
            String gid = data.get("gid");
            vh.imid = Long.valueOf(gid);
            vh.chatId = gid;
            // The member count appears in parentheses only when the record carries now_num, which
            // updateTopicRecord can fill in.
            if (data.containsKey("now_num")) {
                String now_num = data.get("now_num");
                vh.memberCountView.setText("(" + now_num + ")");
            } else {
                vh.memberCountView.setText("");
            }

            // A null topic is treated as having no company flag.
            Topic topic = TopicLogic.getInstance().getTopicOrFetch(Long.parseLong(gid));

            if (topic != null && topic.corpId > 0) {
                vh.displayName.setCompoundDrawables(null, null, flagIcon, null);
            } else {
                vh.displayName.setCompoundDrawables(null, null, null, null);
            }
            if (simpleMode) {
                loadTopicHeadIcon(vh.avatarView, Long.valueOf(gid), head);
                vh.displayName.setText(name);
            } else {
                String from = data.get("from");
                String fromHead = data.get("fromHead");
                String fromName = data.get("fromName");
                if (!TextUtils.isEmpty(fromHead) && !TextUtils.isEmpty(fromName)) {
                    vh.displayName.setText(fromName);
                    loadHeadIcon(Long.valueOf(from), fromHead, vh.avatarView);
                } else {
                    Friend friend = ContactManager.getInstance().getFriend(Long.valueOf(from));
                    if (friend != null) {
                        vh.displayName.setText(friend.getDisplayName());
                        loadHeadIcon(Long.valueOf(from), friend.head, vh.avatarView);
                    } else {
                        ImageLoader2.getInstance().loadLuckyMoneyAvatar(R.drawable.default_headicon_online,
                                vh.avatarView, vh.displayName, Long.valueOf(from), mListView, "friends");
                    }
                }
            }

        }

        // Stored after all branches so the holder reflects this record regardless of chat type.
        vh.name = name;
        vh.count = count;
        vh.query = data.get("query");

        return convertView;
    }

    private void loadHeadIcon(long imid, String head, ImageView imageView) {
        ImageLoader2.getInstance().loadImage(head, R.drawable.default_headicon_online, imageView, imid, true,
                "friends");
    }

    private void loadGroupHeadIcon(long gid, String head, String name, ImageView imageView) {
        // Sets image alpha back to fully opaque before loading.
        imageView.setAlpha(255);
        ImageLoader2.getInstance().loadImageWithUrl(head, name, R.drawable.default_headicon_group, imageView, gid,
                true, "groups");
    }

    private void loadTopicHeadIcon(ImageView view, long gid, String head) {
        view.setAlpha(255);
        ImageLoader2.getInstance().loadImageWithFallback(
                head,
                R.drawable.default_headicon_group,
                R.drawable.ic_default_headicon_topic,
                view, gid, false,
                "topics");

    }

    /**
     * Matches the first record whose gid equals model.gid, looking records up by key i for i from
     * 0 to size - 1; this lines up with positions only when keys run 0, 1, 2 without gaps. corpId
     * is overwritten when the model's is nonzero, while head and name are written only when
     * absent. The method returns true at the first match and false for a null model or no match;
     * records without gid, such as private chats, are skipped.
     */
    public synchronized boolean updateGroupRecord(Group model) {
        if (model == null) {
            return false;
        }
        SparseArray<HashMap<String, String>> records = getRecords();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> record = records.get(i);
                if (record != null) {
                    String id = record.get("gid");
                    if (!TextUtils.isEmpty(id)) {
                        if (Long.valueOf(id) == model.gid) {
                            LogUtil.i("MoreRoamMsgSearchAdapter", "notifyRoamMsgGroupDataChange::找到了");
                            if (model.corpId != 0) {
                                record.put("corpId", String.valueOf(model.corpId));
                            }

                            if (!record.containsKey("head")) {
                                record.put("head", model.getHeadFileName());
                            }

                            if (!record.containsKey("name")) {
                                record.put("name", model.getDisplayName());
                            }
                            // The map was already changed in place; put stores the same reference
                            // under the same key.
                            records.put(i, record);
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Same key-based matching as updateGroupRecord, comparing gid with model.tid. now_num is
     * filled from model.notifyFlag, and head and name are filled, each only when the key is
     * absent.
     */
    public synchronized boolean updateTopicRecord(Topic model) {
        if (model == null) {
            return false;
        }

        SparseArray<HashMap<String, String>> records = getRecords();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> record = records.get(i);
                if (record != null) {
                    String id = record.get("gid");
                    if (!TextUtils.isEmpty(id)) {
                        if (Long.valueOf(id) == model.tid) {
                            LogUtil.i("MoreRoamMsgSearchAdapter", "notifyRoamMsgTopicDataChange::找到了");
                            if (!record.containsKey("now_num")) {
                                record.put("now_num", String.valueOf(model.notifyFlag));
                            }

                            if (!record.containsKey("head")) {
                                record.put("head", model.getHeadFileName());
                            }

                            if (!record.containsKey("name")) {
                                record.put("name", model.getDisplayName());
                            }

                            records.put(i, record);
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Matches on suid against model.imId and fills name and head only when absent, so values that
     * came with the search result are kept.
     */
    public synchronized boolean updateUserRecord(Friend model) {
        if (model == null) {
            return false;
        }

        SparseArray<HashMap<String, String>> records = getRecords();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> record = records.get(i);
                if (record != null) {
                    String id = record.get("suid");
                    if (!TextUtils.isEmpty(id)) {
                        if (Long.valueOf(id) == model.imId) {
                            LogUtil.i("MoreRoamMsgSearchAdapter", "notifyRoamMsgDoubleDataChange::找到了");

                            if (!record.containsKey("name")) {
                                record.put("name", model.getDisplayName());
                            }

                            if (!record.containsKey("head")) {
                                record.put("head", model.getHead());
                            }

                            records.put(i, record);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies user, group and topic updates in that order, then clears each non-empty input list,
     * so the caller's lists are consumed. Calls notifyDataSetChanged once even when every list is
     * null or empty, and always returns true. The nested synchronized calls re-enter the same
     * adapter monitor.
     */
    public synchronized boolean updateRecords(List<Friend> upUserList, List<Group> upGroupList,
            List<Topic> upDiscussionList) {
        if (upUserList != null && upUserList.size() > 0) {
            for (int i = 0; i < upUserList.size(); i++) {
                final Friend f = upUserList.get(i);
                updateUserRecord(f);
            }
            upUserList.clear();
        }

        if (upGroupList != null && upGroupList.size() > 0) {
            for (int i = 0; i < upGroupList.size(); i++) {
                final Group g = upGroupList.get(i);
                updateGroupRecord(g);
            }

            upGroupList.clear();
        }

        if (upDiscussionList != null && upDiscussionList.size() > 0) {
            for (int i = 0; i < upDiscussionList.size(); i++) {
                final Topic t = upDiscussionList.get(i);
                updateTopicRecord(t);
            }

            upDiscussionList.clear();
        }
        notifyDataSetChanged();
        return true;
    }
}
