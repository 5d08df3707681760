/*
 * Shows followed people and recent contacts as one list of Conversation rows, with a title row
 * marked by id -101 before each section. The data listener does the work: loadListData builds the
 * combined list, updateListData copies it into items, and notifyDataChanged tells the callback and
 * refreshes the adapter. ContactListTaskHelper drives these calls, and initListData,
 * updateListData, setBusy and cancelListTask only forward to it.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.logic.ContactsSelectLogic;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

public class RecentContactAdapter extends BaseAdapter {

    final Context context;
    /**
     * Replaced only through the data listener's updateListData; getView and getItemViewType index
     * into it.
     */
    final List<Conversation> items = new ArrayList<>();

    /**
     * After each data change it is told 2 and the current item count, before the adapter
     * refreshes.
     */
    DataSetChangeListener callback;
    private final ContactListTaskHelper taskHelper;
    private UpdateListDataListener<Conversation> dataListener;

    public RecentContactAdapter(final Context context) {
        this.context = context;
        // dataListener is still null at this point, so createDataListener builds it once. It
        // captures this adapter's items and context.
        taskHelper = new ContactListTaskHelper(createDataListener());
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
    public int getItemViewType(final int position) {
        Conversation conversation = (Conversation)getItem(position);
        // Title rows carry id -101 and use view type 1. All other rows use view type 0, including
        // follow entries with id -102.
        return conversation != null && conversation.getId() == -101L ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(final int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        Conversation conversation = items.get(position);
        switch (getItemViewType(position)) {
            case 0:
                //最近联系人，follow 好友
                RecentContactHolder recentHolder = null;
                if (view == null) {
                    recentHolder = new RecentContactHolder();
                    view = LayoutInflater.from(context).inflate(R.layout.contact_recent_item, null);
                    recentHolder.avatarImage = view.findViewById(R.id.img_contact_header);
                    recentHolder.nameText = view.findViewById(R.id.txt_displayname);
                    view.setTag(recentHolder);
                } else {
                    recentHolder = (RecentContactHolder) view.getTag();
                }
                //填充数据
                final long itemId = conversation.getTargetImid();
                final String headId;
                String displayName = null;
                AbstractUserItem abstractUserItem = conversation.getUserItem();
                String convTitle = conversation.getName();
                String convImg = conversation.getAvatar();

                // A missing title or avatar is filled from the user item: its subtitle becomes the
                // title and its title becomes the avatar. For example, with name null, avatar "a1"
                // and user subtitle "X", the result is convTitle "X" and convImg "a1".
                if (abstractUserItem != null &&
                       (StringUtil.isNull(convTitle) || StringUtil.isNull(convImg))) {
                    convTitle = StringUtil.isNull(convTitle) ? abstractUserItem.getSubtitle() : convTitle;
                    convImg = StringUtil.isNull(convImg) ? abstractUserItem.getTitle() : convImg;
                }
                // A non-empty user-item subtitle is shown even when the conversation has its own
                // name.
                if (abstractUserItem != null && !TextUtils.isEmpty(abstractUserItem.getSubtitle())) {
                    displayName = abstractUserItem.getSubtitle();
                } else {
                    displayName = convTitle;
                }

                headId = convImg;

                recentHolder.nameText.setText(displayName);
                // The avatar key is the resolved convImg, with the default online icon resource
                // and the target imid passed along.
                ImageLoader2.getInstance().loadImage(headId, R.drawable.default_headicon_online,
                        recentHolder.avatarImage, itemId, true ,"ContactRecentAdapter");
                //设置点击监听器
                recentHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", itemId);
                        context.startActivity(intent);
                    }
                });
                break;
            case 1:
                //特殊标题行: 最近联系人 / follow
                CategoryHolder categoryHolder = null;
                if (view == null) {
                    categoryHolder = new CategoryHolder();
                    view = LayoutInflater.from(context).inflate(R.layout.view_contact_category, null);
                    categoryHolder.titleText = view.findViewById(R.id.contact_title);
                    view.setTag(categoryHolder);
                } else {
                    categoryHolder = (CategoryHolder) view.getTag();
                }
                categoryHolder.titleText.setText(conversation.getName());
                Drawable drawable = null;
                // Only titles with a positive type get the star. The follow title sets type 1; the
                // recent-contacts title does not set a type.
                if (conversation.getType() > 0) {
                    drawable = FollowLogic.getInstance().getFollowStarDrawable(context);
                }
                // The drawable is set on every bind, so a recycled title row drops a star it
                // showed before.
                categoryHolder.titleText.setCompoundDrawables(null, null, drawable, null);
                break;
            default:
                break;
        }

        return view;
    }


    public void setCallback(final DataSetChangeListener callback) {
        this.callback = callback;
    }

    private UpdateListDataListener<Conversation> createDataListener() {
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<Conversation>() {
                @Override
                public List<Conversation> loadListData(int pos) {
                    //这里需要返回结构包含"最近联系人标题"/"最近联系人列表"
                    List<Conversation> dataList = new ArrayList<Conversation>();
                    // The follow section is added only when there are followed people and the
                    // current corp exists and is authed.
                    List<Friend> follows = FollowLogic.getInstance().getFollowedPersons();
                    //有follow数据，并且不是公有云用户
                    if (!follows.isEmpty() && CorpLogic.getInstance().hasCurrentCorp()
                            && CorpLogic.getInstance().isCurrentCorpAuthed()) {
                        //follow使用 特殊标题行，复用最近联系人标题样式
                        Conversation followTitle = new Conversation();
                        // Id -101 makes this a title row; type 1 gives it the star.
                        followTitle.setId(-101L);
                        followTitle.setName(context.getString(R.string.follow_title));
                        followTitle.setType(1);
                        dataList.add(followTitle);
                        //放入follow好友列表，联系人列表样式
                        for (Friend follow : follows) {
                            Conversation iter = new Conversation();
                            // Id -102 makes these ordinary contact rows. The friend's subtitle and
                            // title map to name and avatar, the same mapping getView applies to
                            // user items.
                            iter.setId(-102L);
                            iter.setTargetImid(follow.getImid());
                            iter.setName(follow.getSubtitle());
                            iter.setAvatar(follow.getTitle());
                            dataList.add(iter);
                        }
                    }
                    //最近联系人列表
                    List<Conversation> recentContacts =
                            ContactsSelectLogic.getInstance().getRecentConversationList();
                    //有最近联系人
                    if (recentContacts != null && !recentContacts.isEmpty()) {
                        Conversation conversation = new Conversation();
                        conversation.setId(-101L);
                        conversation.setName(context.getString(R.string.recent_contact_title));
                        //添加 最近联系人特殊标题行，用于区分
                        dataList.add(conversation);
                        //最近联系人列表添加到dataList
                        dataList.addAll(recentContacts);
                    }
                    // The event carries the total row count, title rows included. For example, 2
                    // follows and 3 recent contacts give 1 + 2 + 1 + 3 = 7.
                    UIEvent.getInstance().sendWithArg(10500, dataList.size());
                    LogUtil.i("ContactRecentAdapter","ContactOpt::getListDataFromDB, size=" + dataList.size());
                    return dataList;
                }

                @Override
                public boolean isListDataEmpty() {
                    // Emptiness is judged from the rows currently shown, not from freshly loaded
                    // data.
                    if (items.size() == 0) {
                        LogUtil.i("ContactRecentAdapter","ContactOpt::isListDataEmpty true");
                        return true;
                    }
                    LogUtil.i("ContactRecentAdapter","ContactOpt::isListDataEmpty false");
                    return false;
                }

                @Override
                public synchronized void updateListData(List<Conversation> list) {
                    items.clear();
                    items.addAll(list);
                    LogUtil.i("ContactRecentAdapter","ContactOpt::setListDataToAdapter: " + items.size());
                }

                @Override
                public void notifyDataChanged() {
                    // The callback hears about the change before the adapter itself is refreshed.
                    if (callback != null) {
                        callback.notifyAdapterDataSetChanged(2, items.size());
                    }
                    notifyDataSetChanged();
                    LogUtil.i("ContactRecentAdapter","ContactOpt::notifyAdapterDataSetChanged");
                }

            };
        }
        return dataListener;
    }

    public void initListData() {
        LogUtil.d("ContactRecentAdapter","ContactOpt::initTaskListData");
        if (taskHelper != null) {
            taskHelper.requestImmediateUpdate();
        }
    }

    public void updateListData() {
        LogUtil.d("ContactRecentAdapter","ContactOpt::updateTaskListData");
        if (taskHelper != null) {
            taskHelper.requestUpdate();
        }
    }

    /**
     * The busy flag is passed on as the helper's scrolling state.
     */
    public void setBusy(boolean isBusy) {
        LogUtil.d("ContactRecentAdapter","ContactOpt::setIsBusy: "+isBusy);
        if (taskHelper != null) {
            taskHelper.setScrolling(isBusy);
        }
    }

    public void cancelListTask() {
        if (taskHelper != null) {
            taskHelper.cancelTimer();
        }
    }

    /**
     * Adds nothing to ListUpdateHelper; it only fixes the element type to Conversation.
     */
    private static class ContactListTaskHelper extends ListUpdateHelper<Conversation> {

        ContactListTaskHelper(UpdateListDataListener<Conversation> listener) {
            super(listener);
        }

    }

    // 最近联系人，follow姓名
    static class RecentContactHolder{
        ImageView avatarImage;
        TextView nameText;
    }

    // 特殊标题行，“最近联系人”，follow 标题
    static class CategoryHolder{
        TextView titleText;
    }
}
