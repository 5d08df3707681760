/*
 * Supplies a RecyclerView with a horizontal row of chat heads, one per ChatSession in the given
 * list, and serves AutoLocateHorizontalView through its callback interface. Binding a head loads
 * an avatar chosen by the session's chat type and sets an unread badge. It also forwards taps, by
 * position, to the listener set through setChatHeadItemListener. The most recently inflated item
 * view is kept for getHeadView. updateItemAlpha makes a holder fully opaque or dims it, depending
 * on the auto-locate flag.
 */
package com.baidu.hi.common.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.AutoLocateHorizontalView;

import java.util.List;

/**
 * 聊天头像适配器
 */
public class ChatHeadsAdapter extends RecyclerView.Adapter implements AutoLocateHorizontalView.AdapterCallback {

    /**
     * Set through setChatHeadItemListener. While null, taps on heads are ignored.
     */
    ChatHeadItemListener chatHeadItemListener;//头像的监听
    /**
     * This field is overwritten on every inflation, so it holds only the latest created item view.
     * It is null until the first view is created.
     */
    private View view;

    public interface ChatHeadItemListener {
        void onHeadClick(int position);
    }

    /**
     * The list is stored as given, not copied, so changes the caller makes are what getItemCount
     * and binding read.
     */
    private final List<ChatSession> chatSessions;

    private final Context context;

    public ChatHeadsAdapter(Context context, List<ChatSession> chatSessions) {
        this.context = context;
        this.chatSessions = chatSessions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    @SuppressLint({"SetTextI18n", "RecyclerView"})
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateViewHolder, which always creates a
        // HeadViewHolder.
        HeadViewHolder headViewHolder = (HeadViewHolder)holder;
        bindHeadView(headViewHolder, position);
    }

    @NonNull
    public HeadViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //inflate你的Cell item 视图,创建了ViewHolder实例
        view = LayoutInflater.from(context).inflate(R.layout.chat_two_head, parent, false);
        return new HeadViewHolder(view);
    }


    /**
     * 对头像的逻辑处理
     */
    @SuppressLint({"SetTextI18n", "RecyclerView"})
    public void bindHeadView(@NonNull HeadViewHolder holder, int position) {
        // The position must be a valid index into chatSessions, because the list is read directly.
        final ChatSession chatSession = chatSessions.get(position);
        LogUtil.D("HeadsAdapter", "---onBIndViewHolder--" + chatSessions.size());
        long headUserImid = chatSession.getChatId();
        ImageView headMongoliaImg = holder.headImage;
        // A new click handler is attached on every bind. It captures the bound position and reads
        // the listener field at tap time, so a listener set after binding still receives taps.
        headMongoliaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatHeadItemListener != null) {
                    chatHeadItemListener.onHeadClick(position);
                }
            }
        });
        TextView unReadNumView = holder.unreadView;
        // The chat type picks the avatar source. Type 2 loads the group portrait and type 6 loads
        // the topic fallback with no URL. Type 7 uses the public account display path, and every
        // other type uses the friend-based load.
        switch (chatSession.getChatType()) {
            case 2:
                Group group = chatSession.getChatView().getGroup(false);
                // A group that is not loaded gives empty strings rather than null to the loader.
                String portraitName = group == null ? "" : group.getHeadFileName();
                String groupName = group == null ? "" : group.groupName;
                ImageLoader2.getInstance().loadImageWithUrl(portraitName, groupName,
                        R.drawable.default_headicon_group, headMongoliaImg, headUserImid,
                        true, "GROUP");
                break;

            case 6:
                ImageLoader2.getInstance().loadImageWithFallback(null,
                        R.drawable.default_headicon_group, R.drawable.ic_default_headicon_topic, headMongoliaImg,
                        headUserImid, false, "TOPIC");
                break;
            case 7:
                PublicAccount publicAccount = chatSession.getChatView().getPublicAccount(false);
                // The public account's status text is what is passed as the portrait name here.
                String portraitNamePublic = publicAccount == null ? "" : publicAccount.getStatusText();
                ImageLoaderManager.getInstance().displayHeadiconPublic(portraitNamePublic, headMongoliaImg);
                break;
            default:
                Friend friend = chatSession.getChatView().getFriend(false);
                // The friend's title is passed as the portrait name. It is empty when no friend is
                // returned.
                String portraitNameFriend = friend == null ? "" : friend.getTitle();
                ImageLoader2.getInstance().loadImage(portraitNameFriend, R.drawable.default_headicon_online,
                        headMongoliaImg, headUserImid,
                        true, "DOUBLE");
                break;
        }
        //未读消息的数目
        int unreadCount = chatSession.getUnreadCount();
        // Counts above 99 show "99+", counts from 1 to 99 show the number, and zero or
        // ChatSession's initial -1 hides the badge. For example, 150 shows "99+" and 7 shows "7".
        if (unreadCount > 0) {
            unReadNumView.setVisibility(View.VISIBLE);
            if (unreadCount > 99) {
                unReadNumView.setText("99+");
            } else {
                unReadNumView.setText(unreadCount + "");
            }
        } else {
            unReadNumView.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return chatSessions.size();
    }

    /**
     * Caches the head image, the unread badge and the overlay layer, each looked up once when the
     * holder is created.
     */
    public static class HeadViewHolder extends RecyclerView.ViewHolder {
        final ImageView headImage;
        final TextView unreadView;
        final View layerView;

        HeadViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView)itemView.findViewById(R.id.head_img);
            unreadView = (TextView)itemView.findViewById(R.id.unread_nums);
            layerView = itemView.findViewById(R.id.mongolia_layer);

        }
    }

    @Override
    public View getHeadView() {
        return view;
    }

    /**
     * With isAutoLocate true, the head and its overlay layer are fully opaque. With it false, the
     * head is dimmed to roughly a quarter opacity and the overlay is hidden. The cast assumes the
     * holder came from this adapter.
     */
    @Override
    public void updateItemAlpha(boolean isAutoLocate, int mSelectedPos, RecyclerView.ViewHolder viewHolder, int i) {
        if (isAutoLocate) {
            ((HeadViewHolder)viewHolder).headImage.setAlpha(1.0f);
            ((HeadViewHolder)viewHolder).layerView.setAlpha(1.0f);
        } else {
            ((HeadViewHolder)viewHolder).headImage.setAlpha(0.25490198f);
            ((HeadViewHolder)viewHolder).layerView.setAlpha(0f);
        }
    }

    /**
     * Passing null stops tap handling. Rebinding is not needed, because each click handler reads
     * this field when tapped.
     */
    public void setChatHeadItemListener(ChatHeadItemListener chatHeadItemListener) {
        this.chatHeadItemListener = chatHeadItemListener;
    }
}
