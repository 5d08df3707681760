/*
 * Fills a RecyclerView grid with one avatar and name cell per call member, and makes each avatar
 * open the detail screen that matches the member's kind. bindMember picks one of four branches in
 * a fixed order: type 1, then phone members, then type 4, then everyone else, who are handled by
 * imid. Each branch sets the name text, the avatar image or colour, and a click listener. Each
 * listener starts its activity from BaseActivity.getTopActivity and does nothing when that returns
 * null. The list is held as passed in.
 */
package com.baidu.hi.voice.record.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.MeetingDetailActivity;
import com.baidu.hi.activities.PhoneContactDetail;
import com.baidu.hi.activities.SelfData;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话成员头像网格的显示适配器
 */

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Kept as given by the caller; getItemCount treats null as empty, so binding is never reached
     * for a null list.
     */
    final List<Member> list;

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        CircleImageView avatarView;

        MemberViewHolder(View itemView) {
            super(itemView);
        }
    }

    MemberAdapter(Context context, List<Member> data) {
        this.inflater = LayoutInflater.from(context);
        this.list = data;
    }

    @Override
    @NonNull
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        bindMember(holder, position);
    }

    @NonNull
    public MemberViewHolder createMemberViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View itemView = inflater.inflate(R.layout.voip_record_avatar_grid_flat, parent, false);

        MemberViewHolder holder = new MemberViewHolder(itemView);
        holder.avatarView = (CircleImageView) itemView.findViewById(R.id.head_img);
        holder.nameView = (TextView) itemView.findViewById(R.id.name);
        return holder;
    }

    @SuppressLint("RecyclerView")
    public void bindMember(@NonNull final MemberViewHolder holder, final int position) {
        final Member member = list.get(position);
        // A recycled holder may still carry a phone or type-1 member's center text.
        holder.avatarView.setCenterText(null);
        // Type 1 is tested before isPhoneMember, so a member matching both is shown by this
        // branch.
        if (member.getType() == 1) {
            final String info = member.getOtherInfo();
            holder.nameView.setText(member.getOtherInfo());
            holder.avatarView.setFillColorResource(android.R.color.transparent);
            holder.avatarView.setImageResource(R.color.call_stranger_head);
            if (info != null) {
                // The center text is the last four characters of the info, or the whole string if
                // it is shorter, e.g. "0123456789" shows "6789"; a null info leaves it cleared.
                String centerText = info.length() >= 4 ? info.substring(info.length() - 4) : info;
                holder.avatarView.setCenterText(centerText);
            }
            holder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Context context = BaseActivity.getTopActivity();
                    if(context != null) {
                        Intent i = new Intent(context, PhoneContactDetail.class);
                        i.putExtra("phone_contact_detail_phone_key", info);
                        // This branch passes -1 as the contact type, while the phone branch below
                        // passes 2 or 1.
                        i.putExtra("phone_contact_detail_type_key", -1);
                        context.startActivity(i);
                    }
                }
            });
        } else if (member.isPhoneMember()) {
            // A blank name falls back to the other info string, which is also what the click
            // passes as the phone key.
            String name = StringUtil.isNotBlank(member.getName()) ? member.getName() : member.getOtherInfo();
            holder.nameView.setText(name);
            // Type 2 phone members get one fill colour and type key 2; all other phone members get
            // another colour and key 1.
            holder.avatarView.setImageResource((member.getType() == 2) ? R.color.record_call_2 : R.color.record_call_9);
            holder.avatarView.setCenterText(DisplayNameSuffix.tailOf(name));
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = BaseActivity.getTopActivity();
                    if(context != null) {
                        Intent i = new Intent(context, PhoneContactDetail.class);
                        i.putExtra("phone_contact_detail_phone_key", member.getOtherInfo());
                        i.putExtra("phone_contact_detail_type_key", (member.getType() == 2) ? 2 : 1);
                        context.startActivity(i);
                    }
                }
            });
        } else if (member.getType() == 4) {
            holder.nameView.setText(member.getName());
            holder.avatarView.setImageResource(R.drawable.meeting_head);
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseBridgeActivity context=BaseActivity.getTopActivity();
                    if (context != null) {
                        Map<String, String> map = new HashMap<>();
                        // The meeting detail screen receives the other info string as its _id
                        // entry.
                        map.put("_id", member.getOtherInfo());
                        ActivityNavigator.startActivityWithMap(context, MeetingDetailActivity.class, map);
                    }
                }
            });
        } else {
            ImageLoader2.getInstance().loadImage(member.getAvatarUrl(), R.drawable.default_headicon_online, holder.avatarView, member.getImid(), true,
                    "friend_head");
            // With more than two members the first cell is labelled with the self string and its
            // click opens SelfData, so the caller must place the user first; with two or fewer,
            // cell 0 is shown like any other member.
            if (position == 0 && list.size() > 2) {
                holder.nameView.setText(CommonUtils.getStringById(R.string.multi_conf_me));
            } else {
                String name = member.getName();
                // An empty name falls back to the numeric imid.
                if (StringUtil.isNull(name)) {
                    name = String.valueOf(member.getImid());
                }
                holder.nameView.setText(name);
            }
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = BaseActivity.getTopActivity();
                    if(context != null) {
                        // position is the value captured at bind time, so this test matches the
                        // label chosen above for the same cell.
                        if ((position == 0) && (list.size() > 2)) {
                            context.startActivity(new Intent(context, SelfData.class));
                        } else {
                            Intent intent = new Intent(context, FriendData.class);
                            intent.putExtra("info_type", 1);
                            intent.putExtra("im_id", member.getImid());
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
