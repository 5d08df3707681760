/*
 * Lists the members of one chat, chosen by id and chatType, for message search. A letter header
 * sits above the first member of each section, and each avatar opens that member's profile. Data
 * comes through MemberListLoader, a ListUpdateHelper built with the listener from getDataListener.
 * Its loadListData reads members from the database. Its updateListData stores them, gives each a
 * sortLetter and sorts them with MemberComparator, and its notifyDataChanged refreshes the list.
 * The SectionIndexer methods work out where headers go from sortLetter.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMemberDBUtil;
import com.baidu.hi.database.TopicFriendDBUtil;
import com.baidu.hi.entity.BaseMember;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.listener.UpdateListDataListener;
import com.baidu.hi.ui.DataSetChangeListener;
import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ListUpdateHelper;
import com.baidu.hi.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MemberSearchAdapter extends RecyclerView.Adapter implements SectionIndexer {
    final long id;
    /**
     * Value 2 or 6 picks the database source, the member subclass cast and how names are shown.
     * Other values load no members.
     */
    final int chatType;

    final Context context;
    private final ItemActionListener clickListener;

    private UpdateListDataListener<BaseMember> dataListener;
    private final MemberListLoader memberLoader;
    private final CharacterParser characterParser;
    final MemberComparator memberComparator;


    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MemberItemViewHolder(inflater.inflate(R.layout.msg_search_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((MemberViewHolder) holder).bind(members.get(position), position, clickListener);
    }

    public MemberSearchAdapter(Context context, long id, int chatType, ItemActionListener clickListener) {
        this.context = context;
        this.id = id;
        this.chatType = chatType;
        this.clickListener = clickListener;

        // The listener reads id and chatType when a load runs; both are assigned above.
        memberLoader = new MemberListLoader(getDataListener());
        characterParser = CharacterParser.getInstance();
        memberComparator = new MemberComparator();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans in order for the first member whose upper-cased first sort letter has the char
        // code sectionIndex. Example: 66 matches the first member with sortLetter "B". Returns -1
        // if no member matches.
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = members.get(i).sortLetter;
            if (sortStr != null && sortStr.length() > 0) {
                char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
                if (firstChar == sectionIndex) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String sortStr = members.get(position).sortLetter;
        // Returns the char code of the first sortLetter character, so "A" gives 65. Returns -1
        // when sortLetter is null.
        return sortStr != null ? sortStr.charAt(0) : -1;
    }

    /**
     * Replaced as a whole by updateListData. It is null until the first load, and getItemCount
     * counts null as empty.
     */
    List<BaseMember> members;


    void loadAvatar(ImageView imageView, BaseMember member) {
        if (null == imageView || null == member) {
            return;
        }

        long imId = member.imid;
        final String filename;
        String markName;

        markName = member.friends == null ? null : member.friends.getHeadIcon();
        // Your own account uses the current user's head field. Everyone else uses the head icon
        // from the member's friends entry, or null when there is none.
        if (AccountUtil.getInstance().getImid() == imId) {
            filename = AccountUtil.getInstance().getNowUser().head;
        } else {
            filename = markName;
        }

        ImageLoader2.getInstance().loadImage(filename,
                R.drawable.default_headicon_online,
                imageView, imId, true, "MsgSearchMembersAdapter");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the imid that bindContent stored in the view tag, so the tag must be set
                // before the avatar can be clicked.
                long imid = (long) v.getTag(R.id.tag_imageview_id);
                // Your own avatar opens SelfData with info_type 0; any other member's opens
                // FriendData with info_type 1.
                if (imid == AccountUtil.getInstance().getImid()) {
                    Intent intent = new Intent(HiApplication.context, SelfData.class);
                    intent.putExtra("info_type", 0);
                    intent.putExtra("im_id", imid);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(HiApplication.context, FriendData.class);
                    intent.putExtra("info_type", 1);
                    intent.putExtra("im_id", imid);
                    context.startActivity(intent);
                }
            }
        });


    }

    private UpdateListDataListener<BaseMember> getDataListener() {
        // Created lazily, once, so the loader and later calls share one listener.
        if (dataListener == null) {
            dataListener = new UpdateListDataListener<BaseMember>() {
                @Override
                public List<BaseMember> loadListData(int index) {
                    List<BaseMember> list = new ArrayList<>();
                    // chatType 2 reads through GroupMemberDBUtil and 6 through TopicFriendDBUtil;
                    // any other type returns an empty list.
                    switch (chatType) {
                        case 2:
                            list.addAll(GroupMemberDBUtil.getInstance().getGroupMembers(id, new ArrayList<Long>()));
                            break;
                        case 6:
                            list.addAll(TopicFriendDBUtil.getInstance().listOtherMembers(id, 0));
                            break;
                    }
                    return list;
                }

                @Override
                public boolean isListDataEmpty() {
                    return members == null || members.isEmpty();
                }

                @Override
                public void updateListData(List<BaseMember> datas) {
                    // Keeps the loaded list itself, then sets sortLetter on each member before
                    // sorting. The sort order comes from getSortKey, not from the sortLetter just
                    // set.
                    members = datas;
                    assignSectionLetters(members);
                    Collections.sort(members, memberComparator);
                }

                @Override
                public void notifyDataChanged() {
                    notifyDataSetChanged();
                }
            };
        }
        return dataListener;
    }

    public void release() {
        if (memberLoader != null) {
            // Releasing asks the loader for an immediate update.
            memberLoader.requestImmediateUpdate();
        }
    }


    private class MemberListLoader extends ListUpdateHelper<BaseMember> {

        MemberListLoader(UpdateListDataListener<BaseMember> updateListDataListener) {
            super(updateListDataListener);
        }
    }

    private DataSetChangeListener selectListener;

    public void setSelectListener(DataSetChangeListener selectListener) {
        this.selectListener = selectListener;
    }

    void assignSectionLetters(@NonNull List<BaseMember> list) {
        String displayName;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            BaseMember member = list.get(i);
            // The cast depends on chatType: 6 means TopicMember and anything else means
            // GroupMember. A member of the other type here would throw ClassCastException.
            if (chatType == 6) {
                displayName = ((TopicMember) member).resolveName();
            } else {
                displayName = ((GroupMember) member).resolveName();
            }
            // Blank names, names whose pinyin is empty, and names whose pinyin starts with a
            // character outside A–Z all go under "#". Example: pinyin starting with "z" gives "Z",
            // and a name starting with "3" gives "#".
            if (StringUtil.isNotBlank(displayName)) {
                displayName = characterParser.toPinyin(displayName);

                if (TextUtils.isEmpty(displayName)) {
                    member.sortLetter = "#";
                } else {
                    String section = displayName.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (section.matches("[A-Z]")) {
                        member.sortLetter = section;
                    } else {
                        member.sortLetter = "#";
                    }
                }
            } else {
                member.sortLetter = "#";
            }
        }
    }

    class MemberComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareMembers((BaseMember) o1, (BaseMember) o2);
        }

        // "@" entries first, "#" entries last, the rest in alphabetical order
        public int compareMembers(BaseMember left, BaseMember right) {
            // The starting -1 is also the result when no branch matches, which only happens when
            // left is not "#" and right is "#". Example: "B" against "#" gives -1, so "B" sorts
            // first.
            int ret = -1;
            // Null members, then null sort keys, come before non-null ones.
            if (left == null && right != null) {
                ret = -1;
            } else if (left != null && right == null) {
                ret = 1;
            } else if (left == null || right == null) {
                ret = 0;
            } else if (left.getSortKey() == null && right.getSortKey() != null) {
                ret = -1;
            } else if (left.getSortKey() != null && right.getSortKey() == null) {
                ret = 1;
            } else if (left.getSortKey() == null || right.getSortKey() == null) {
                ret = 0;
            } else if (left.getSortKey().equals("@") && !right.getSortKey().equals("@")) {
                ret = -1;
            } else if (left.getSortKey().equals("#") && !right.getSortKey().equals("#")) {
                ret = 1;
            } else if (!left.getSortKey().equals("@") && right.getSortKey().equals("@")) {
                ret = 1;
            } else if (left.getSortKey().equals("#") || !right.getSortKey().equals("#")) {
                if (left.getSortKey().equals("@") && right.getSortKey().equals("@")) {
                    // Two "@" entries sort by weight, highest first. Weights 5 (left) and 2
                    // (right) compare as 2 against 5, giving -1, so the 5 comes first.
                    ret = Integer.compare(right.getSortWeight(), left.getSortWeight());
                } else {
                    // Otherwise plain string order; "A" against "C" is negative.
                    ret = left.getSortKey().compareTo(right.getSortKey());
                }
            }
            return ret;
        }
    }

    class MemberItemViewHolder extends MemberViewHolder {

        private final TextView letterView;
        private final ImageView headView;
        private final TextView nameView;

        MemberItemViewHolder(View itemView) {
            super(itemView);

            letterView = itemView.findViewById(R.id.first_letter_catalog);
            headView = itemView.findViewById(R.id.member_head);
            nameView = itemView.findViewById(R.id.member_display_name);
        }

        @Override
        void bindContent(BaseMember member, int position, ItemActionListener listener) {
            int section = getSectionForPosition(position);
            // The header letter appears only on the first position of its section. With
            // sortLetters A, A, B, position 1 maps to section 65, whose first position is 0, so
            // its header stays hidden.
            if (position == getPositionForSection(section)) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(member.sortLetter);
            } else {
                letterView.setVisibility(View.GONE);
            }

            switch (chatType) {
                case 2:
                    nameView.setText(((GroupMember) member).resolveName());
                    break;
                case 6:
                    nameView.setText(((TopicMember) member).resolveName());
                    break;
            }

            // The tag is set before loadAvatar because the avatar's click handler reads the imid
            // from it.
            headView.setTag(R.id.tag_imageview_id, member.imid);
            loadAvatar(headView, member);
        }
    }

    abstract class MemberViewHolder extends RecyclerView.ViewHolder {
        MemberViewHolder(View itemView) {
            super(itemView);
        }

        void bind(BaseMember member, int position, ItemActionListener listener) {
            // A tap anywhere on the row reports the member. Avatar taps are handled separately by
            // loadAvatar.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(member);
                }
            });

            bindContent(member, position, listener);
        }

        abstract void bindContent(BaseMember member, int position, ItemActionListener listener);
    }
}
