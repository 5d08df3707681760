/*
 * Binds a list of friends to RecyclerView rows, each showing an avatar and a display name. The
 * adapter keeps its own list, filled in the constructor and in replaceFriends. onCreateViewHolder
 * and onBindViewHolder delegate to the public inflateViewHolder and bindFriend. A tap on a row or
 * its avatar goes to the matching ItemClickListener when one is set. Otherwise a row tap opens
 * Chat and an avatar tap opens FriendData for that friend.
 */
package com.baidu.hi.adapter;

import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

public class ContactRecentAdapter extends RecyclerView.Adapter {
    /**
     * Elements are copied in, so later changes to the caller's list do not show here until
     * replaceFriends is called.
     */
    private final List<Friend> friends = new ArrayList<>();

    private final int layoutId;

    ItemClickListener avatarClickListener;

    ItemClickListener itemClickListener;

    public ContactRecentAdapter(List<Friend> friends, @LayoutRes int layoutId) {
        this.friends.addAll(friends);
        // A layoutId of 0 selects the default contact_recent_item layout.
        this.layoutId = layoutId == 0 ? R.layout.contact_recent_item : layoutId;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFriend((RecentViewHolder) holder, position);
    }

    @NonNull
    public RecentViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new RecentViewHolder(view);
    }

    public void bindFriend(@NonNull final RecentViewHolder holder, int position) {
        final Friend friend = friends.get(position);
        if (null != friend) {
            // The default online head icon is shown while the avatar loads or when it cannot be
            // loaded.
            ImageLoader2.getInstance().loadImage(friend.headMd5, R.drawable.default_headicon_online, holder.headerImage, friend.imId, true, "ContactRecentAdapter2");
            holder.displayName.setText(friend.getDisplayName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != itemClickListener) {
                        // The position is read at click time, so it reflects moves since binding.
                        // For a holder already removed from the adapter it can be
                        // RecyclerView.NO_POSITION (-1).
                        itemClickListener.onItemClick(holder.getAdapterPosition(), friend, v);
                    } else {
                        // Without an item listener, the row opens Chat with the friend's imid
                        // under the "chatUserImid" extra.
                        ActivityNavigator.startActivityWithLongExtra(v.getContext(), Chat.class, "chatUserImid", friend.getImid());
                    }
                }
            });
            holder.headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != avatarClickListener) {
                        avatarClickListener.onItemClick(holder.getAdapterPosition(), friend, v);
                    } else {
                        // Without an avatar listener, the avatar opens FriendData with info_type 1
                        // and the friend's im_id.
                        Intent intent = new Intent(v.getContext(), FriendData.class);
                        intent.putExtra("info_type", 1);
                        intent.putExtra("im_id", friend.getImid());
                        v.getContext().startActivity(intent);
                    }
                }
            });
        } else {
            // A null entry shows placeholder content and clears both listeners, so a recycled
            // holder keeps no clicks from an earlier friend.
            holder.headerImage.setImageResource(R.drawable.default_headicon_online);
            holder.displayName.setText("--");
            holder.itemView.setOnClickListener(null);
            holder.headerImage.setOnClickListener(null);
        }
    }

    /**
     * Replaces the contents without notifying. The caller must call a notify method for the
     * RecyclerView to redraw.
     */
    public void replaceFriends(List<Friend> friends) {
        this.friends.clear();
        this.friends.addAll(friends);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    public void setAvatarClickListener(ItemClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * itemView is the view that was tapped, either the whole row or the avatar.
     */
    public interface ItemClickListener {
        void onItemClick(int position, Friend friend, View itemView);
    }

    static class RecentViewHolder extends RecyclerView.ViewHolder {

        final ImageView headerImage;

        final TextView displayName;

        RecentViewHolder(View itemView) {
            super(itemView);
            headerImage = (ImageView) itemView.findViewById(R.id.img_contact_header);
            displayName = (TextView) itemView.findViewById(R.id.txt_displayname);
        }
    }
}
