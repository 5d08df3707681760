/*
 * Feeds call-record rows to a RecyclerView and turns taps and swipes on a row into callbacks on
 * one OnRecordActionListener supplied by the owner. The adapter keeps its own copy of the items,
 * and each change is followed by a full notifyDataSetChanged. Holders share openedItem, the row
 * whose delete area is swiped open: opening a row closes the previous one, and closeOpenedItem
 * folds it from outside. Each bind rewires the listeners first and then redraws text, colours and
 * the avatar from the item's record.
 */
package com.baidu.hi.voice.record.list;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;
import com.baidu.hi.widget.list.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.RecordViewHolder> {

    /**
     * A private backing list. setItems replaces its contents instead of holding on to the caller's
     * list.
     */
    private final List<RecordListItem> items = new ArrayList<>();

    /**
     * Package-visible so that holders and closeOpenedItem share it. A single field, so at most one
     * swiped-open row is tracked.
     */
    SwipeRevealLayout openedItem;

    private final OnRecordActionListener actionListener;

    /**
     * Detail is fired by the more button, click by the row body, and delete by the swiped-out
     * delete area.
     */
    public interface OnRecordActionListener {
        void onItemDetail(RecordListItem item, RecyclerView.ViewHolder holder);
        void onItemClick(RecordListItem item, RecyclerView.ViewHolder holder);
        void onItemDelete(RecordListItem item, int position);
    }

    RecordListAdapter(OnRecordActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    @NonNull
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_voip_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        holder.bind(getItem(position), actionListener, position);
    }

    private RecordListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<RecordListItem> items) {
        this.items.clear();
        // The items are copied, so later changes the caller makes to its list do not reach the
        // adapter.
        this.items.addAll(new ArrayList<>(items));
        this.notifyDataSetChanged();
    }

    public void remove(int position) {
        // A full refresh, rather than a single-item removal, makes every visible holder rebind, so
        // each delete listener captures its new position. Rows below the removed one would
        // otherwise report positions one too high.
        items.remove(position);
        this.notifyDataSetChanged();
    }

    void closeOpenedItem() {
        if (null != openedItem) {
            // Closes with animation and forgets the row, so the next swipe has nothing left to
            // close.
            openedItem.setOpen(false, true);
            openedItem = null;
        }
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private final TextView numberView;
        private final CircleImageView avatarView;
        private final ImageView callTypeIcon;
        private final TextView timeView;

        /**
         * The item view itself is cast to the swipe layout, so the root of item_voip_record must
         * be a SwipeRevealLayout.
         */
        final SwipeRevealLayout swipeLayout;
        private final View deleteLayout;
        private final View itemLayout;

        private final View moreButton;

        RecordViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.text_name);
            numberView = (TextView) itemView.findViewById(R.id.text_number);
            avatarView = (CircleImageView)
                    itemView.findViewById(R.id.image_avatar);
            swipeLayout = (SwipeRevealLayout) itemView;
            deleteLayout = itemView.findViewById(R.id.layout_delete);
            itemLayout = itemView.findViewById(R.id.layout_item);
            moreButton = itemView.findViewById(R.id.image_more);

            callTypeIcon = (ImageView) itemView.findViewById(R.id.phone_dist);
            timeView = (TextView) itemView.findViewById(R.id.text_time);

        }

        void bind(final RecordListItem recordItem,
                  final OnRecordActionListener listener,
                  final int position) {

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemDetail(recordItem, RecordViewHolder.this);
                }
            });

            // When isStatic is true the row settles open: it is opened, any other open row is
            // closed, and this row becomes openedItem. When it is false this row is closed, and
            // openedItem is left as it was.
            swipeLayout.setOnAction(new SwipeRevealLayout.OnActionListener() {
                @Override
                public void onAction(boolean isStatic) {
                    swipeLayout.setOpen(isStatic, true);

                    if (isStatic) {
                        if (null != openedItem && swipeLayout != openedItem) {
                            openedItem.setOpen(false, true);
                        }
                        openedItem = swipeLayout;
                    }

                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured at bind time. remove rebinds all rows, so it
                    // is refreshed after each deletion.
                    listener.onItemDelete(recordItem, position);
                }
            });

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(recordItem, RecordViewHolder.this);
                }
            });

            bindContent(recordItem, listener, position);
        }

        void bindContent(final RecordListItem recordItem,
                         final OnRecordActionListener listener,
                         final int position) {
            // Name colour and centre text are reset on every bind because holders are recycled. A
            // row that showed a missed call would otherwise keep its highlight colour.
            mName.setText(recordItem.getRecord().getName());
            mName.setTextColor(0xFF3C3D3E);
            avatarView.setCenterText(null);

            // isCreator is checked first, so a record that is both creator and missed shows the
            // outgoing icon and plain colours.
            if (recordItem.getRecord().isCreator()) {
                timeView.setTextColor(0xFF9C9D9E);
                callTypeIcon.setImageResource(R.drawable.voip_record_out);
            } else if (recordItem.getRecord().wasMissed()) {
                mName.setTextColor(0xFFF96870);
                timeView.setTextColor(0xFFF96870);
                callTypeIcon.setImageResource(R.drawable.voip_record_in_red);
            } else {
                timeView.setTextColor(0xFF9C9D9E);
                callTypeIcon.setImageResource(R.drawable.voip_record_in);
            }

            timeView.setText(recordItem.getInfo());

            // Only group records show the member count, filled into a format resource from the
            // size of the member list.
            if (recordItem.getRecord().isGroupCall()) {
                numberView.setVisibility(View.VISIBLE);
                numberView.setText(HiApplication.context.getString(R.string.void_record_detail_member_number,
                        recordItem.getRecord().getMembers().size()));
            } else {
                numberView.setVisibility(View.GONE);
            }

            bindAvatar(recordItem);
        }

        private void bindAvatar(final RecordListItem recordItem) {
            // Group avatars use a fixed icon filled with the record's background colour.
            if (recordItem.getRecord().isGroupCall()) {
                avatarView.setImageResource(R.drawable.voip_record_friends);
                avatarView.setFillColorResource(recordItem.getRecord().getBackgroundColor());
            } else {
                Member member = recordItem.getRecord().getFirstOtherMember();
                if (member != null) {
                    final String phone = member.getOtherInfo();
                    // Strangers get a flat colour with the last four characters of their info as
                    // centre text. For example, "5551234567" gives "4567". A shorter string is
                    // shown whole, and a null string leaves no text.
                    if (member.getType() == Member.MemberType.STRANGER) { //陌生人 陌生人水印
                        avatarView.setFillColorResource(android.R.color.transparent);
                        avatarView.setImageResource(R.color.call_stranger_head);
                        if (phone != null) {
                            String phoneSuffix = phone.length() >= 4 ?
                                    phone.substring(phone.length() - 4) : phone;
                            avatarView.setCenterText(phoneSuffix);
                        }
                        return;
                    } else if (member.isPhoneMember()) {
                        // Phone contacts and phone numbers use different background colours. The
                        // centre text is the tail of the name, or of the number when the name is
                        // blank.
                        avatarView.setImageResource(member.getType() ==
                                Member.MemberType.PHONE_CONTACT ?
                                R.color.record_call_2 : R.color.record_call_9);
                        String phoneTitle = member.getName();
                        if (!StringUtil.isNotBlank(phoneTitle)) {
                            phoneTitle = phone;
                        }
                        avatarView.setCenterText(DisplayNameSuffix.tailOf(phoneTitle));

                        return;
                    } else if (member.getType() == Member.MemberType.MEETING) {
                        //会议
                        avatarView.setImageResource(R.drawable.meeting_head);
                        return;
                    }
                }

                // Friends, and records with no other member, fall through to loading the friend's
                // head photo. headphoto stays null when there is no friend or its photo is empty,
                // and the default head icon and the record's begin time are passed along with it.
                Friend friend = recordItem.getRecord().getFriendEntity();
                String headphoto = null;
                if (friend != null && !TextUtils.isEmpty(friend.headphoto)) {
                    headphoto = friend.headphoto;
                }
                ImageLoader2.getInstance().loadImage(headphoto, R.drawable.default_headicon_online, avatarView,
                        recordItem.getRecord().getRecord().getBeginTime(), true, "friend_head");
            }
        }
    }
}
