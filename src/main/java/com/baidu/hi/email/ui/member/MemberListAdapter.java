/*
 * Feeds a list with an email's member entries. Each row shows the entry's address, or its name if
 * the address is empty. A type header is drawn above the first row of each run of equal type. Row
 * views are inflated once and reused through a MemberViewHolder stored in the view tag. Each row
 * is compared only with the row before it, so the list should keep equal types together to get one
 * header per type.
 */
package com.baidu.hi.email.ui.member;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.email.R;
import com.baidu.hi.email.ui.EmailMemberDetailActivity;

import java.util.ArrayList;

public class MemberListAdapter extends BaseAdapter {

    /** 调试标签. */
    private static final String TAG = MemberListAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;

    private final Context mContext;

    /**
     * The constructor assigns the caller's list directly, so later changes by the caller show up
     * after notifyDataSetChanged. The list may be null, which getCount treats as empty.
     */
    private final ArrayList<EmailMemberDetailActivity.MemberEntry> mMemberList;

    public MemberListAdapter(Context context, ArrayList<EmailMemberDetailActivity.MemberEntry> memberList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMemberList = memberList;
    }

    @Override
    public int getCount() {
        return mMemberList == null ? 0 : mMemberList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMemberList == null ? 0 : mMemberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the three child views of a row so that recycled rows skip findViewById.
     */
    static class MemberViewHolder {
        TextView memberView;
        TextView typeView;
        View typeContainer;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.hi_member_list_item, parent, false);
            MemberViewHolder holder = new MemberViewHolder();
            holder.typeContainer = view.findViewById(R.id.member_type_container);
            holder.typeView = (TextView) view.findViewById(R.id.member_type);
            holder.memberView = (TextView) view.findViewById(R.id.member);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        EmailMemberDetailActivity.MemberEntry memberEntry = mMemberList.get(position);
        MemberViewHolder holder = (MemberViewHolder) view.getTag();
        if (holder != null) {
            if (!TextUtils.isEmpty(memberEntry.address)) {
                holder.memberView.setText(memberEntry.address);
            } else {
                holder.memberView.setText(memberEntry.name);
            }
            Log.d(TAG, "NotifyMail::getView " + position);
            boolean needDrawType;
            // A header is shown on row 0 and wherever the type changes. For types [1, 1, 2],
            // headers appear at positions 0 and 2, and row 1 hides its container.
            if (position == 0) {
                needDrawType = true;
            } else {
                needDrawType = mMemberList.get(position - 1).type != memberEntry.type;
            }
            if (needDrawType) {
                holder.typeContainer.setVisibility(View.VISIBLE);
                setTypeLabel(holder.typeView, memberEntry.type);
            }else {
                holder.typeContainer.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void setTypeLabel(TextView typeView, int type) {
        // Returns early for a null view or a negative type. A type above 4 matches no case, so the
        // label keeps whatever text it had.
        if (typeView == null || type < 0) {
            return;
        }
        switch (type) {
            case 0:
                typeView.setText(mContext.getResources().getString(R.string.member_type_from));
                break;
            case 1:
                typeView.setText(mContext.getResources().getString(R.string.member_type_to));
                break;
            case 2:
                typeView.setText(mContext.getResources().getString(R.string.member_type_cc));
                break;
            case 3:
                typeView.setText(mContext.getResources().getString(R.string.member_type_bcc));
                break;
            case 4:
                typeView.setText(mContext.getResources().getString(R.string.member_type_replyto));
                break;
        }
    }
}
