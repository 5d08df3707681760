/*
 * Shows message-search results that contain links as a RecyclerView list, picking for each entity
 * either a card row (when isLinksCard is true) or a plain-text row. Both holder kinds share
 * LinkViewHolder.bind, which fills in the sender's avatar and name and a relative time, then hands
 * off to bindContent. Text rows start clamped to five lines. A SpannableTextView line-end callback
 * decides whether to show the "more" or "collapse" control, and the adapter-wide expandedPosition
 * remembers the one row that is expanded. Taps on links are resolved by hand into UrlSpan clicks,
 * while long presses and card taps go to the ItemActionListener.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.widget.RoundImageView;

import java.util.List;

public class LinksAdapter extends RecyclerView.Adapter {

    final Context context;
    /**
     * Positions index straight into this list; addEntities appends to it in place.
     */
    private final List<PictureWallEntity> entities;
    final ItemActionListener<PictureWallEntity> clickListener;
    private final LayoutInflater inflater;
    /**
     * Adapter position of the single text row shown in full, or -1 when every text row is clamped
     * to five lines.
     */
    int expandedPosition = -1;
    /**
     * These date strings are computed once in the constructor. bind compares each formatted upload
     * date to them by string equality, so the labels follow the day the adapter was created.
     */
    final String today;
    final String yesterday;
    final String dayBeforeYesterday;
    final Drawable linkDownArrow;
    final Drawable linkUpArrow;

    LinksAdapter(Context context, List<PictureWallEntity> entities, ItemActionListener<PictureWallEntity> clickListener) {
        this.context = context;
        this.entities = entities;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);

        today = DateUtils.getToday();
        yesterday = DateUtils.getYesterday();
        dayBeforeYesterday = DateUtils.getDayBeforeYesterday();

        // Bounds are set here because setCompoundDrawables draws a drawable with its existing
        // bounds. Without them the arrow would have empty bounds and would not show.
        linkDownArrow = context.getResources().getDrawable(R.drawable.link_down_arrow);
        linkDownArrow.setBounds(0, 0, linkDownArrow.getIntrinsicWidth(), linkDownArrow.getIntrinsicHeight());
        linkUpArrow = context.getResources().getDrawable(R.drawable.link_up_arrow);
        linkUpArrow.setBounds(0, 0, linkUpArrow.getIntrinsicWidth(), linkUpArrow.getIntrinsicHeight());
    }

    @NonNull
    @Override
    public LinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinkViewHolder holder;
        // getItemViewType returns 1 for card entities; any other type falls back to the text
        // layout.
        switch (viewType) {
            case 1:
                holder = new LinkCardViewHolder(inflater.inflate(R.layout.msg_search_link_card_item, parent, false));
                break;
            case 2:
                holder = new LinkTextViewHolder(inflater.inflate(R.layout.msg_search_link_text_item, parent, false));
                break;
            default:
                holder = new LinkTextViewHolder(inflater.inflate(R.layout.msg_search_link_text_item, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder made by onCreateViewHolder is a LinkViewHolder, so this cast holds.
        LinkViewHolder linkViewHolder = (LinkViewHolder) holder;

        linkViewHolder.bind(entities.get(position), position, clickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for card entities and 2 for all others, matching the cases in
        // onCreateViewHolder.
        return entities.get(position).isLinksCard() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return entities == null ? 0 : entities.size();
    }

    public long getLastBaseMsgId() {
        // Gives the sBaseMsgId of the last entity, or 0 when the list is empty.
        return entities.isEmpty() ? 0 : entities.get(getItemCount() - 1).getsBaseMsgId();
    }

    public void addEntities(List<PictureWallEntity> list) {
        // Adds to the end of the list and refreshes the whole list. expandedPosition keeps
        // pointing at the same row because nothing before it moves.
        entities.addAll(list);
        notifyDataSetChanged();
    }

    abstract class LinkViewHolder extends RecyclerView.ViewHolder {

        final RoundImageView headView;
        final TextView nameView;
        final TextView timeView;

        LinkViewHolder(View itemView) {
            super(itemView);

            headView = itemView.findViewById(R.id.link_head);
            nameView = itemView.findViewById(R.id.link_name);
            timeView = itemView.findViewById(R.id.link_time);
        }

        @SuppressLint("SetTextI18n")
        void bind(PictureWallEntity entity, int position, ItemActionListener<PictureWallEntity> listener) {
            long fromUser = entity.getFromUser();
            // A sender that is not found as a contact gets the default avatar and an empty name.
            Friend friend = ContactManager.getInstance().getFriend(fromUser);
            // A sender that isn't found as a contact shows the default avatar and an empty name.
            if (friend != null) {
                ImageLoader2.getInstance().loadImage(friend.headIcon, R.drawable.default_headicon_online,
                        headView, fromUser, true, "FriendData");
                nameView.setText(friend.resolveName());
            } else {
                headView.setImageResource(R.drawable.default_headicon_online);
                nameView.setText("");
            }

            long uploadTime = entity.getUploadTime();
            try {
                String time = DateUtils.formatTimeMillis(uploadTime, "HH:mm");
                String date = DateUtils.formatWithThreadLocalFormat(uploadTime, "yyyy-MM-dd");

                // Example: for an upload on the day before the adapter was built, date equals
                // yesterday, so the row shows the yesterday label then a time such as 09:30.
                // Uploads older than the day before yesterday show only the date.
                if (date.equals(today)) {
                    timeView.setText(time);
                } else if (date.equals(yesterday)) {
                    timeView.setText(context.getString(R.string.yestoday) + " " + time);
                } else if (date.equals(dayBeforeYesterday)) {
                    timeView.setText(context.getString(R.string.day_before_yestoday) + " " + time);
                } else {
                    timeView.setText(date);
                }

            } catch (Exception e) {
                // If formatting fails, the row shows the current time, so a recycled row does not
                // keep another row's time.
                timeView.setText(DateUtils.formatTimeMillis(System.currentTimeMillis(), "HH:mm"));
            }
            // Runs after the shared fields are filled, so subclasses only handle their own views.
            bindContent(entity, position, listener);
        }

        abstract void bindContent(PictureWallEntity entity, int position, ItemActionListener<PictureWallEntity> listener);
    }

    class LinkCardViewHolder extends LinkViewHolder {

        final LinearLayout cardRoot;
        final RelativeLayout cardContent;
        final TextView titleView;
        final ImageView imageView;
        final TextView descriptionView;

        LinkCardViewHolder(View itemView) {
            super(itemView);

            cardRoot = itemView.findViewById(R.id.link_card_root);
            cardContent = itemView.findViewById(R.id.link_card_content);
            titleView = itemView.findViewById(R.id.link_title);
            imageView = itemView.findViewById(R.id.link_img);
            descriptionView = itemView.findViewById(R.id.link_description);
        }

        @Override
        void bindContent(PictureWallEntity entity, int position, ItemActionListener<PictureWallEntity> listener) {
            ShareMessage shareMessage = entity.getShareMessage();
            if (shareMessage == null) {
                return;
            }
            titleView.setText(shareMessage.getTitle());
            descriptionView.setText(shareMessage.getDigest());
            ImageLoaderManager.getInstance().displayChatThumbnail(shareMessage.getThumbUrl(), imageView);
            // Only the content area opens the item. Both the content and the surrounding root
            // report long presses, and returning true stops a click from firing after the long
            // press.
            cardContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(entity);
                }
            });
            cardContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onItemLongClick(entity);
                    return true;
                }
            });

            cardRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onItemLongClick(entity);
                    return true;
                }
            });
        }
    }

    class LinkTextViewHolder extends LinkViewHolder {

        final LinearLayout textRoot;
        final SpannableTextView textView;
        final TextView moreView;

        LinkTextViewHolder(View itemView) {
            super(itemView);

            textRoot = itemView.findViewById(R.id.link_text_root);
            textView = itemView.findViewById(R.id.link_text);
            moreView = itemView.findViewById(R.id.link_more);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        void bindContent(final PictureWallEntity entity, int position, ItemActionListener<PictureWallEntity> listener) {
            final List<String> urlList = entity.getUrlList();
            final List<Integer> urlIndexList = entity.getUrlIndexList();

            // Hidden on every bind and shown only by the line-end callback, so a recycled row
            // never keeps another row's control.
            moreView.setVisibility(View.GONE);
            // The expanded row gets unlimited lines and no ellipsis. Every other row is cut to
            // five lines with a trailing ellipsis.
            if (expandedPosition == position) {
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
            } else {
                textView.setMaxLines(5);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }

            final SpannableStringBuilder text = entity.getTextUrlMsg(context);
            textView.setText(text);
            textView.setCallback(new SpannableTextView.LineEndListener() {
                @Override
                public void onLineEnd(int lineNum, long oriIndex) {
                    // At the fifth line, count the links cut off by the ellipsis
                    if (lineNum == 5) {
                        if (text.length() > oriIndex) {
                            // Counts the links that start before oriIndex. Example: urlIndexList
                            // [10, 50, 120] with oriIndex 80 moves past 10 and 50 and stops at
                            // 120, so currNum is 2 and "more" reports 3 - 2 = 1 hidden link.
                            int currIndex;
                            currIndex = urlIndexList.get(0);
                            int currNum = 0;
                            while (oriIndex > currIndex && currNum < urlList.size()) {
                                currNum ++;
                                if (currNum < urlIndexList.size()) {
                                    currIndex = urlIndexList.get(currNum);
                                }
                            }

                            moreView.setVisibility(View.VISIBLE);
                            moreView.setCompoundDrawables(linkDownArrow, null, null, null);
                            // currNum reaches urlList.size() when no link starts after the cut.
                            // The control then offers the whole message instead of a link count.
                            if (currNum < urlList.size()) {
                                moreView.setText(context.getString(R.string.group_msg_search_link_more, (urlList.size() - currNum)));
                            } else {
                                moreView.setText(context.getString(R.string.group_msg_search_link_all_msg));
                            }
                        }
                    } else if (lineNum > 5) {
                        moreView.setVisibility(View.VISIBLE);
                        moreView.setCompoundDrawables(linkUpArrow, null, null, null);
                        moreView.setText(context.getString(R.string.group_msg_search_link_collapse_msg));
                    }
                }
            });
            textView.setOnTouchListener(new View.OnTouchListener() {

                // Set on ACTION_DOWN and read on ACTION_UP of the same gesture to measure how long
                // the press lasted.
                long startTime = 0;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        startTime = System.currentTimeMillis();
                    }
                    TextView textView = (TextView) view;
                    CharSequence charSequence = textView.getText();
                    if (charSequence instanceof SpannedString && action == MotionEvent.ACTION_UP) {
                        SpannedString spanStr = (SpannedString) charSequence;

                        // Only a short tap counts as a click on a link
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - startTime > 300) {
                            return false;
                        }

                        // Turns the touch point into layout coordinates by removing the padding
                        // and adding the scroll, then asks the layout which character offset lies
                        // under it.
                        int x = (int) motionEvent.getX();
                        int y = (int) motionEvent.getY();
                        x -= textView.getTotalPaddingLeft();
                        y -= textView.getTotalPaddingTop();
                        x += textView.getScrollX();
                        y += textView.getScrollY();

                        Layout layout = textView.getLayout();
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // Looks for spans covering that offset and clicks the first one found,
                        // consuming the event. Returning false in other cases leaves the event to
                        // the view's own handling, including long press.
                        UrlSpan[] urlSpans = spanStr.getSpans(off, off, UrlSpan.class);
                        if (urlSpans.length != 0) {
                            urlSpans[0].onClick(textView);
                            return true;
                        }
                    }
                    return false;
                }
            });
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses getAdapterPosition rather than the bound position, since rows may have
                    // moved after binding. Tapping the expanded row collapses it. Tapping another
                    // row expands that row and rebinds the previous one, so the previous row goes
                    // back to five lines.
                    if (expandedPosition == getAdapterPosition()) {
                        expandedPosition = -1;
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        int preExpandedPosition = expandedPosition;
                        expandedPosition = getAdapterPosition();
                        notifyItemChanged(preExpandedPosition);
                        notifyItemChanged(expandedPosition);
                    }
                }
            });
            // Long presses on the text and on the row root both report the entity. Returning true
            // stops a click from following.
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onItemLongClick(entity);
                    return true;
                }
            });
            textRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onItemLongClick(entity);
                    return true;
                }
            });
        }
    }
}
