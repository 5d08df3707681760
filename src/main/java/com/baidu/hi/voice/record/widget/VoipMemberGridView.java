/*
 * Shows up to ten call members as avatars with optional names, in two rows inflated from a layout.
 * Slots 0–4 form the first row and 5–9 the second, whose container stays hidden unless more than
 * five members are given. setList copies the members, hides every slot, then bindMembers splits
 * them between the rows and fills each slot according to member type. setShowName takes effect
 * only on the next setList, since names are shown or hidden while binding.
 */
package com.baidu.hi.voice.record.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 多被叫
 */

public class VoipMemberGridView extends FrameLayout {

    private List<Member> list;
    private List<TextView> nameViews;//名字容器
    /**
     * Ten avatar slots in the order image1–5 then image11–15; nameViews follows the same order, so
     * one index selects both.
     */
    private List<CircleImageView> avatarViews;

    private LinearLayout avatarRowTwo;//第二行头像存放容器
    private TextView title;

    private boolean showName = true;

    public VoipMemberGridView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VoipMemberGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    @SuppressLint("WrongViewCast")
    private void init(Context context) {
        View.inflate(context, R.layout.voip_record_avatar_grid, this);
        list = new ArrayList<>();
        avatarViews = new ArrayList<>();
        nameViews = new ArrayList<>();
        title = (TextView) findViewById(R.id.title);
        avatarRowTwo = (LinearLayout) findViewById(R.id.layout_2);
        avatarViews.add((CircleImageView) findViewById(R.id.image1));
        avatarViews.add((CircleImageView) findViewById(R.id.image2));
        avatarViews.add((CircleImageView) findViewById(R.id.image3));
        avatarViews.add((CircleImageView) findViewById(R.id.image4));
        avatarViews.add((CircleImageView) findViewById(R.id.image5));
        avatarViews.add((CircleImageView) findViewById(R.id.image11));
        avatarViews.add((CircleImageView) findViewById(R.id.image12));
        avatarViews.add((CircleImageView) findViewById(R.id.image13));
        avatarViews.add((CircleImageView) findViewById(R.id.image14));
        avatarViews.add((CircleImageView) findViewById(R.id.image15));
        nameViews.add((TextView) findViewById(R.id.name1));
        nameViews.add((TextView) findViewById(R.id.name2));
        nameViews.add((TextView) findViewById(R.id.name3));
        nameViews.add((TextView) findViewById(R.id.name4));
        nameViews.add((TextView) findViewById(R.id.name5));
        nameViews.add((TextView) findViewById(R.id.name11));
        nameViews.add((TextView) findViewById(R.id.name12));
        nameViews.add((TextView) findViewById(R.id.name13));
        nameViews.add((TextView) findViewById(R.id.name14));
        nameViews.add((TextView) findViewById(R.id.name15));
        // Every slot starts hidden, so only bound members ever appear.
        resetViews();
    }

    private void resetViews() {
        avatarRowTwo.setVisibility(GONE);
        for (CircleImageView view : avatarViews) {
            view.setVisibility(GONE);
        }
        for (TextView textView : nameViews) {
            textView.setVisibility(GONE);
        }
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setList(List<Member> list) {
        this.list.clear();
        // Copies the caller's list, so later changes to it do not affect this view; a null list
        // throws.
        this.list.addAll(new ArrayList<>(list));
        resetViews();
        bindMembers();
    }

    private void bindMembers() {

        // Up to five members fit in the first row; with more, the members are split between the
        // rows with the odd one on top.
        int maxFirstLine = 5;
        if (list.size() > maxFirstLine) {
            avatarRowTwo.setVisibility(VISIBLE);
            int shown = Math.min(list.size(), 10);
            // Example: 7 members give shown = 7 and 7 >> 1 = 3, so 4 go in row one and 3 in row
            // two; 12 members are capped at 10, giving 5 and 5.
            maxFirstLine = shown - (shown >> 1);
        }
        // Makes the last second-row slot INVISIBLE rather than GONE, so it still takes up space;
        // the loop shows it again if a member lands there. 8 members give 4 == 8 >> 1 and skip
        // this, while 7 give 4 != 3 and apply it.
        if (maxFirstLine != list.size() >> 1) {
            avatarViews.get(9).setVisibility(INVISIBLE);
        }

        for (int index = 0; index < list.size() && index < 10; index++) {
            CircleImageView avatarView;
            TextView textView;
            Member member = list.get(index);
            if (index < maxFirstLine) {
                avatarView = avatarViews.get(index);
                textView = nameViews.get(index);
            } else {
                // Second-row members start at slot 5: with maxFirstLine 4, index 4 maps to slot 5
                // and index 6 to slot 7.
                avatarView = avatarViews.get(index + 5 - maxFirstLine);
                textView = nameViews.get(index + 5 - maxFirstLine);
            }
            if (showName) {
                textView.setVisibility(VISIBLE);
            } else {
                textView.setVisibility(GONE);
            }
            avatarView.setVisibility(VISIBLE);
            String txt;
            // Type 1 takes the label from getOtherInfo and draws at most its last four characters
            // on a plain colored avatar.
            if (member.getType() == 1) {
                txt = member.getOtherInfo();
                textView.setText(member.getOtherInfo());

                avatarView.setFillColorResource(android.R.color.transparent);
                avatarView.setImageResource(R.color.call_stranger_head);
                if (txt != null) {
                    if (txt.length() >= 4) {
                        txt = txt.substring(txt.length() - 4);
                    }
                    avatarView.setCenterText(txt);
                }
            } else if (member.isPhoneMember()) {
                // Phone members fall back to getOtherInfo when the name is blank; type 2 gets one
                // background color, and any other phone type gets the other.
                textView.setText(StringUtil.isNotBlank(member.getName()) ? member.getName() : member.getOtherInfo());
                avatarView.setImageResource(member.getType() == 2 ?
                        R.color.record_call_2 : R.color.record_call_9);
                avatarView.setCenterText(DisplayNameSuffix.tailOf(StringUtil.isNotBlank(member.getName()) ? member.getName() : member.getOtherInfo()));

            } else if (member.getType() == 4) {
                textView.setText(member.getName());
                // Center text is cleared because slots are reused across setList calls and may
                // still hold text from an earlier member.
                avatarView.setCenterText(null);
                avatarView.setImageResource(R.drawable.meeting_head);
            } else {
                avatarView.setCenterText(null);
                String name = member.getName();
                // A missing name falls back to the numeric imid.
                if (StringUtil.isNull(name)) {
                    name = String.valueOf(member.getImid());
                }
                textView.setText(name);
                ImageLoader2.getInstance().loadImage(member.getAvatarUrl(),
                        R.drawable.default_headicon_online, avatarView, member.getImid(), true, "friend_head");
            }
        }
    }

}
