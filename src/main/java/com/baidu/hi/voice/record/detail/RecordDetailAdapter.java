/*
 * Shows the conference record items of one detail page as a vertical list with two row kinds.
 * Group items become a header row showing only the name; all other items become a body row with
 * header text and status. getItemViewType maps the group flag to 0 or 1, createRecordViewHolder
 * inflates the matching layout, and bindItem hands the item, listener and position to the holder's
 * own bind. setItems replaces the whole content and redraws the list.
 */
package com.baidu.hi.voice.record.detail;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 音视频通话详情记录区域的显示适配器
 */

public class RecordDetailAdapter extends RecyclerView.Adapter<RecordDetailAdapter.RecordViewHolder> {
    /**
     * Owned by the adapter and changed only through setItems.
     */
    private final List<ConferenceRecordItem> items = new ArrayList<>();

    public interface Listener {
    }

    private final Listener listener;

    public RecordDetailAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isGroup() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createRecordViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        bindItem(holder, position);

    }

    @NonNull
    public RecordDetailAdapter.RecordViewHolder createRecordViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecordDetailAdapter.RecordViewHolder holder;
        // Any view type other than 0 gets a body row, so an unknown value still produces a usable
        // holder.
        switch (viewType) {
            case 0:
                holder = new HeadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_record_head, parent, false));
                break;
            case 1:
            default:
                holder = new RecordDetailAdapter.BodyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_record_body, parent, false));
                break;
        }
        return holder;
    }

    public void bindItem(@NonNull RecordDetailAdapter.RecordViewHolder holder, int position) {
        holder.bind(getItem(position), listener, position);
    }

    private ConferenceRecordItem getItem(int position) {
        return items.get(position);
    }

    /**
     * 设置显示列表的适配内容
     * @param items 通话详情记录数据
     */
    public void setItems(List<ConferenceRecordItem> items) {
        this.items.clear();
        // The list passed in must not be null; its elements go into the adapter's own list, so
        // later changes to the caller's list do not show until setItems is called again.
        this.items.addAll(new ArrayList<>(items));
        notifyDataSetChanged();
    }

    /**
     * 声明该类为一个抽象类，方便多类型返回
     */
    abstract static class RecordViewHolder extends RecyclerView.ViewHolder {
        RecordViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(ConferenceRecordItem item, Listener listener, int position);
    }

    static class BodyViewHolder extends RecordViewHolder {
        private final TextView mName;
        private final TextView timeView;

        BodyViewHolder(View itemView) {
            super(itemView);
            mName = ((TextView) itemView.findViewById(R.id.text_name));
            timeView = (TextView) itemView.findViewById(R.id.text_time);
        }

        @Override
        public void bind(ConferenceRecordItem item, RecordDetailAdapter.Listener listener, int position) {
            // The status text is computed once and used both for display and for the colour test
            // below.
            final String status = item.getStatusText();
            mName.setText(item.getHeaderText());
            timeView.setText(status);
            boolean isUnregistered = status.equals(HiApplication.context.getString(R.string.void_record_not_response));
            // Both text views take the first ARGB value only when the status equals the
            // no-response string, and the second value otherwise.
            int color = isUnregistered ? -432016 : -6513250;
            mName.setTextColor(color);
            timeView.setTextColor(color);
        }
    }

    static class HeadViewHolder extends RecordViewHolder {
        private final TextView nameView;

        HeadViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.text_name);
        }

        @Override
        void bind(ConferenceRecordItem item, RecordDetailAdapter.Listener listener, int position) {
            nameView.setText(item.getName());
        }
    }
}
