/*
 * One pager page for each conference in the yellow bar's panel; it shows the meeting's members and
 * lets the user join or close the panel. onCreateView reads cid and sid from its arguments, looks
 * the conference up in VoipBarPresenter's current data and asks CallHandler for the members.
 * Member lists later given to setMembers are stored on that conference, converted to grid Members
 * on the thread pool and shown on the UI thread. Both buttons post VoipEventCancelPanel, which
 * VoipBarFragment answers by hiding the pager.
 */
package com.baidu.hi.voice.record.notification;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.event.VoipEventCancelPanel;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.record.list.Member;
import com.baidu.hi.voice.record.widget.VoipMemberGridView;
import com.baidu.hi.voice.request.MemberQueryRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 多人会议
 */
public class VoipMembersFragment extends Fragment {
    /**
     * Filled from the arguments in onCreateView; the presenter passes the conference's roomKey as
     * sid.
     */
    long cid;
    String sid;
    VoipMemberGridView memberGrid;
    /**
     * Points at the ConferenceInfo inside the presenter's barData, so the assignment in setMembers
     * shows there too. It is null when the cid is no longer in that data, and joining then does
     * nothing.
     */
    ConferenceInfo conference;

    /**
     * The framework keeps arguments across fragment recreation, so cid and sid are read back from
     * the Bundle in onCreateView.
     */
    public static VoipMembersFragment newInstance(String sid, long cid) {
        VoipMembersFragment fragment = new VoipMembersFragment();
        Bundle args = new Bundle();
        args.putLong("conference_cid", cid);
        args.putString("conference_sid", sid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            cid = getArguments().getLong("conference_cid");
            sid = getArguments().getString("conference_sid");
        }
        View rootView = inflater.inflate(R.layout.voip_record_current_meet_grid, container, false);
        memberGrid = (VoipMemberGridView) rootView.findViewById(R.id.layout_avatar);
        //要显示的会议的数据
        conference = VoipBarPresenter.getInstance().findConference(cid);
        Activity activity = getActivity();
        if (activity != null) {
            memberGrid.setTitle(activity.getString(R.string.void_record_dialog_item_multi));
        }
        // Until members arrive, the grid shows an empty list under the generic multi-call title.
        memberGrid.setShowName(false);
        memberGrid.setList(new ArrayList<Member>());
        // Asks the server who is in; the answer reaches setMembers through the bar presenter.
        CallHandler.getInstance().getMemberByCid(new MemberQueryRequest(ConferenceCall.CallType.MULTI, 0L, cid, sid));
        //点击加入的动作
        rootView.findViewById(R.id.text_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins with the conference's stored members, which setMembers keeps current, then
                // posts the cancel event so the pager closes.
                if (conference != null) {
                    InCallPresenter.getInstance().joinExistedMultiFromRecord(conference.id, conference.cid, conference.roomKey, conference.members);
                    //加入之后 关闭面板
                    HiApplication.getInstance().postBusEvent(new VoipEventCancelPanel());
                }
            }
        });
        //取消按钮关闭面板
        rootView.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HiApplication.getInstance().postBusEvent(new VoipEventCancelPanel());
            }
        });
        return rootView;
    }

    //添加元素
    void addMember(List<Member> members, ConferenceMember conferenceMember) {
        Member member;
        // A phone member that matches a contact is named after it: its name if not blank, else its
        // first cellphone. Contact type 2 passes 2 as the last argument and any other type passes
        // 3. An unmatched number serves as both name and number.
        if (conferenceMember.isPhoneMember()) {
            Contact contact = PhoneContactLogic.getInstance().findContactWithFallback(conferenceMember.phoneNumber);
            if (contact != null) {
                String name = StringUtil.isNotBlank(contact.getName()) ? contact.getName() : contact.getCellphone()[0];
                if (contact.getType() == 2) {
                    member = new Member(name, contact.getCellphone()[0], 2);
                } else {
                    member = new Member(name, contact.getCellphone()[0], 3);
                }
            } else {
                member = new Member(conferenceMember.phoneNumber, conferenceMember.phoneNumber);
            }
        } else {
            // IM members use the friend record when one is found; otherwise they are built from
            // the imid, display name and phone in the sync.
            Friend contact = getContact(conferenceMember.imid);
            if (contact != null) {
                member = new Member(contact);
            } else {
                member = new Member(conferenceMember.imid, "", conferenceMember.getDisplayName(), conferenceMember.phoneNumber);
            }
        }
        members.add(member);
    }


    //按imid获取好友
    Friend getContact(long imid) {
        return ContactManager.getInstance().findFriend(imid);
    }

    //显示数据
    void showMembers(final List<Member> members) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread because setMembers builds the list on a pool thread; skipped
            // when the fragment has no activity or no grid yet.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (memberGrid == null) {
                        return;
                    }
                    // The title now carries the member count: 4 members fill the placeholder of
                    // void_record_dialog_title with 4.
                    memberGrid.setTitle(String.format(activity.getString(R.string.void_record_dialog_title), members.size()));
                    memberGrid.setShowName(false);
                    memberGrid.setList(members);
                }
            });
        }
    }

    //更新会议成员列表
    public void setMembers(final List<ConferenceMember> members) {
        // Updates the shared ConferenceInfo first, so a later join passes this list.
        if (conference != null) {
            conference.members = members;
        }
        // Contact lookups for each member run on the pool thread, and showMembers then moves back
        // to the UI thread.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                ArrayList<Member> list = new ArrayList<>();
                for (ConferenceMember conferenceMember : members) {
                    addMember(list, conferenceMember);
                }
                showMembers(list);
            }
        });
    }
}
