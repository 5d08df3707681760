/*
 * Fills the nested meeting list that ChatListAdapter's meeting row builds. Each MeetingEntry
 * becomes one row with date, time and title. A view holder kept in the view's tag lets recycled
 * rows skip lookups, and the scroll callbacks do nothing.
 */
package com.baidu.hi.voicecontrol.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.voicecontrol.model.MeetingEntry;

import java.util.List;

@SuppressWarnings("deprecation")
class MeetingListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Held by reference; when it is null, getCount returns 0 and getItem returns null.
     */
    private final List<MeetingEntry> meetings;

    private final LayoutInflater inflater;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param meetings 数据
     */
    MeetingListAdapter(final Context context, final List<MeetingEntry> meetings) {
        this.meetings = meetings;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 返回条目数目
     *
     * @return 条目数目
     */
    @Override
    public int getCount() {
        return (meetings == null ? 0 : meetings.size());
    }

    @Override
    public Object getItem(final int position) {
        return (meetings == null ? null : meetings.get(position));
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("InflateParams") @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MeetingViewHolder holder;
        // A recycled row gets its holder from the tag. A new row is inflated with no parent, and
        // its holder is stored.
        if (null != convertView) {
            holder = (MeetingViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.voice_chat_listitem_meeting_item, null);
            holder = new MeetingViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        }

        // Date, time and meeting title are copied straight into the holder's views with no null
        // handling.
        MeetingEntry meeting = meetings.get(position);
        holder.dateView.setText(meeting.getDate());
        holder.timeView.setText(meeting.getTime());
        holder.title.setText(meeting.getMeetingTitle());
        return convertView;
    }

    @Override public void onScrollStateChanged(final AbsListView absListView, final int i) {

    }

    @Override public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {

    }

    /**
     * Caches the three TextViews of a meeting row.
     */
    static class MeetingViewHolder {

        /**
         * 日期
         */
        TextView dateView;

        TextView timeView;

        TextView title;
    }
}
