/*
 * Shows a list of ContactsSelectSort entries in a RecyclerView, each as a single header row with a
 * display name and an avatar. Every position uses the same view type, so onCreateViewHolder and
 * onBindViewHolder just forward to createGroupHeader and bindGroupHeader. bindGroupHeader then
 * hands the entry at that position to bindSort, which fills the views. setItems swaps the whole
 * list and redraws.
 */
package com.baidu.hi.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.utils.ImageLoader2;

import java.util.ArrayList;

/**
 * 分享到多个群组的adapter
 */
public class ShareMultiTopicDetailAdapter extends RecyclerView.Adapter {
    public class GroupHeaderHolder extends RecyclerView.ViewHolder {
        final TextView nicknameView;
        final ImageView headView;

        GroupHeaderHolder(View itemView) {
            super(itemView);
            nicknameView = (TextView) itemView.findViewById(R.id.dialog_data_nickname);
            headView = (ImageView) itemView.findViewById(R.id.dialog_data_head_img);
        }
    }


    private ArrayList<ContactsSelectSort> items;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createGroupHeader is the only place holders are created.
        bindGroupHeader((GroupHeaderHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createGroupHeader(parent, viewType);
    }

    public ShareMultiTopicDetailAdapter(ArrayList<ContactsSelectSort> items) {
        this.items = items;
    }

    @NonNull
    public GroupHeaderHolder createGroupHeader(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout attributes on the layout's root are not applied as
        // RecyclerView layout params.
        final View itemView = View.inflate(parent.getContext(), R.layout.share_multi_dialog_group_header_item, null);
        return new GroupHeaderHolder(itemView);
    }

    public void bindGroupHeader(@NonNull GroupHeaderHolder holder, int position) {
        ContactsSelectSort sort = items.get(position);
        bindSort(holder.nicknameView, holder.headView, sort);
    }
    private void bindSort(TextView nicknameView, ImageView headView, ContactsSelectSort sort) {
        // A null image view or entry leaves the row unchanged; the name view itself is not checked
        // for null.
        if (null == headView || null == sort) {
            return;
        }

        long friendid = sort.getFriendId();
        String headMd5 = sort.getHeadMd5();
        // the current user's own head is taken from the account
        if (AccountUtil.getInstance().getImid() == friendid) {
            headMd5 = AccountUtil.getInstance().getNowUser().head;
        }

        nicknameView.setText(sort.getDisplayName());
        // The avatar is loaded by head md5 with the friend id as its key, falling back to the
        // default head icon.
        ImageLoader2.getInstance()
            .loadImage(headMd5, R.drawable.default_headicon_online, headView, friendid, true, "ShareMultiTopicDetailAdapter");
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    /**
     * Replaces the list reference rather than copying it, then refreshes every row.
     */
    public synchronized void setItems(ArrayList<ContactsSelectSort> newItems) {
        items = newItems;
        this.notifyDataSetChanged();
    }
}
