/*
 * Shows the members of a conference call as a grid of avatar cells, with the local user always
 * first and the others grouped by status. The fragment is the presenter's conference view: it
 * receives member lists through setMemberList, sorts them with sortMembers, and hands them to
 * MemberAdapter, which binds names, avatars, status covers and the mute and speaking icons.
 * Tapping a cell builds a status-dependent list of actions; one action opens a confirm dialog and
 * several open a list dialog, and both forward the choice to ConferencePresenter. Redraws come
 * from bus employee events, UIEvent message 36886, presenter callbacks and the end of a scroll.
 * The bus and handler registrations made in onCreate are undone in onDestroy.
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.presenter.BasePresenter;
import com.baidu.hi.voice.presenter.ConferencePresenter;
import com.baidu.hi.voice.presenter.InCallPresenter;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.DisplayNameSuffix;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.widget.CircleImageView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own ConferenceView and builds a new ConferencePresenter, with both hooks going
 * through public methods that a subclass can override.
 */
public class ConferenceFragment extends PresenterFragment implements ConferencePresenter.ConferenceView {
    /**
     * Created in onCreate, before onCreateView attaches it to the grid, so every callback here
     * shares this one adapter.
     */
    MemberAdapter adapter;
    /**
     * The local user's entry; sortMembers always puts it first, and the click handler compares
     * against it by reference to ignore taps on the user's own cell.
     */
    ConferenceMember selfMember;
    GridView gridView;
    TextView memberCountView;
    UserAccount account;
    /**
     * The most recently shown action or confirm dialog; it is dismissed whenever the member list
     * is redrawn so it cannot act on an outdated cell.
     */
    Dialog dialog;
    /**
     * Registered with UIEvent in onCreate and unregistered in onDestroy; it holds the fragment
     * only weakly.
     */
    private MessageHandler handler;
    private TextView emptyView;

    @Override
    public BaseView getContractView() {
        return getConferenceView();
    }

    @Override
    public BasePresenter createPresenter() {
        return createConferencePresenter();
    }

    public ConferencePresenter.ConferenceView getConferenceView() {
        return this;
    }

    public ConferencePresenter createConferencePresenter() {
        return new ConferencePresenter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate so the bus and UIEvent stop delivering to a
        // destroyed fragment.
        HiApplication.getInstance().unregisterBus(this);
        UIEvent.getInstance().unregisterHandler(handler);
    }

    @Subscribe
    public void updateEmpoyeeName(GetEmployeeEvent getEmployeeEvent) {
        // The event's contents are not read; any non-null event only triggers a rebind of the
        // visible cells.
        if (getEmployeeEvent != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before onCreateView, which passes it to the grid.
        adapter = new MemberAdapter(getActivity());
        handler = new MessageHandler(this);

        HiApplication.getInstance().registerBus(this);
        UIEvent.getInstance().registerHandler(handler);

        // Runs last because it reads the current account, which is also kept in the account field
        // for the self cell's avatar.
        initSelfMember();
    }

    private void initSelfMember() {
        selfMember = new ConferenceMember();
        // Status 4 is the value countSpeaking counts, so the local user always adds one to the
        // speaking count shown in the header.
        selfMember.setStatus(4);
        account = AccountUtil.getInstance().getNowUser();
        // Only the imid is copied; cells, sorting and the remote-member check all identify the
        // local user by this value.
        selfMember.imid = account.imid;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voice_conf_grid_view, container, false);
        gridView = (GridView) view.findViewById(R.id.gridview);
        memberCountView = (TextView) view.findViewById(R.id.incall_all_member_count);
        gridView.setAdapter(adapter);
        // A transparent selector keeps tapped cells from showing a highlight.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ConferenceCall call = InCallPresenter.getInstance().getCurrentCall();
                // With no current call, a tap shows a toast and no action is offered.
                if (call == null) {
                    CommonUtils.showCustomToastShortRes(R.string.multi_conf_over);

                    return;
                }

                ConferenceMember member = (ConferenceMember) adapter.getItem(position);

                // getItem returns null past the end of the list, and the local user's cell never
                // gets actions.
                if (selfMember == member || null == member) {
                    return;
                }

                List<String> actions = new ArrayList<String>();
                // The first action depends on the member's status; statuses not listed here add
                // nothing at this point.
                switch (member.getStatus()) {
                case 1:
                    actions.add(getString(R.string.action_cancel_call));
                    break;
                case 3:
                case 6:
                    actions.add(getString(R.string.action_recall));
                    break;
                case 4:
                    actions.add(getString(member.isMuted() ? R.string.action_unmute
                            : R.string.action_mute));
                    break;
                case 1000:
                case 10001:
                    actions.add(getString(R.string.action_recall));
                    break;
                }
                // Only when the call's remote member has the local user's imid is kick-out
                // offered; otherwise the mute and unmute labels are removed. List.remove(Object)
                // does nothing when the label is absent.
                if (call.getRemoteMember() != null && call.getRemoteMember().imid == selfMember.imid) {
                    actions.add(getString(R.string.action_kick_out));
                } else {
                    actions.remove(getString(R.string.action_mute));
                    actions.remove(getString(R.string.action_unmute));
                }
                // A member whose mute value is 2 never gets a mute or unmute action, even when the
                // local user is the remote member.
                if(member.getMute() == 2){
                	actions.remove(getString(R.string.action_mute));
                    actions.remove(getString(R.string.action_unmute));
                }
                // Cancel-call is only kept while the member's imid is still in the call's invited
                // ids.
                if (!call.invitedIds.contains(member.imid)) {
                    actions.remove(getString(R.string.action_cancel_call));
                }

                // Example: an invited status-1 member seen by the remote member gives [cancel
                // call, kick out], so a list dialog opens. A status-4 member seen by anyone else
                // ends with an empty list, so the tap does nothing.
                if (!actions.isEmpty()) {
                    if (actions.size() == 1) {
                        showConfirmDialog(actions.get(0), member);
                    } else {
                        showActionDialog(actions, member);
                    }
                }

            }
        });

        emptyView = (TextView) view.findViewById(R.id.empty);
        gridView.setEmptyView(emptyView);
        return view;
    }

    /**
     * The tapped row is matched by comparing its label with each action string. The recall label
     * is routed to removeMember, cancel-call to cancelAddMember, and kick-out to
     * requestRemoveMember.
     */
    void showActionDialog(final List<String> actions, final ConferenceMember member) {
        dialog = DialogLogic.getInstance().showListDialog(getActivity(), null,
                actions.toArray(new String[0]), new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                        // 重呼
                        if (getString(R.string.action_recall).equals(
                                actions.get(index))) {
                            ((ConferencePresenter) getPresenter()).removeMember(member);
                            // 取消呼叫
                        } else if (getString(R.string.action_cancel_call)
                                .equals(actions.get(index))) {
                            ((ConferencePresenter) getPresenter()).cancelAddMember(member);
                            // 开启麦克风
                        } else if (getString(R.string.action_unmute).equals(
                                actions.get(index))) {
                            ((ConferencePresenter) getPresenter()).unmuteMember(member);
                            // 禁言
                        } else if (getString(R.string.action_mute).equals(
                                actions.get(index))) {
                            ((ConferencePresenter) getPresenter()).muteMember(member);
                            // 踢出
                        } else if (getString(R.string.action_kick_out).equals(
                                actions.get(index))) {
                            ((ConferencePresenter) getPresenter()).requestRemoveMember(member);
                        }
                    }
                });
    }

    /**
     * Only the recall, cancel-call and kick-out labels get a message. Any other single action
     * leaves message null, and no dialog is shown.
     */
    void showConfirmDialog(final String action, final ConferenceMember member) {
        String message = null;
        String type = null;
        if (getString(R.string.action_recall).equals(action)) {
            message = getString(R.string.action_recall_msg);
            type = "add_member";
        } else if (getString(R.string.action_cancel_call).equals(action)) {
            message = getString(R.string.action_cancel_call_msg);
            type = "cancel_add";
        } else if (getString(R.string.action_kick_out).equals(action)) {
            message = getString(R.string.action_kick_out_msg);
            type = "remove_member";
        }

        if (message != null) {
            // The chosen type is kept in a final copy so the anonymous callback below can branch
            // on it.
            final String finalType = type;
            dialog = DialogLogic.getInstance().showTopTwoButtonDialog(
                    null, message, getString(R.string.cancel), action,
                    new DialogLogic.DialogCallback() {
                        @Override
                        public boolean leftLogic() {
                            // The left button is the cancel label and only closes the dialog.
                            return true;
                        }

                        @Override
                        public boolean rightLogic() {
                            // The final else handles "remove_member", which is the only other type
                            // that can reach this callback because message and type are set
                            // together.
                            if ("add_member".equals(finalType)) {
                                ((ConferencePresenter) getPresenter()).removeMember(member);
                            } else if ("cancel_add".equals(finalType)) {
                                ((ConferencePresenter) getPresenter()).cancelAddMember(member);
                            } else {
                                ((ConferencePresenter) getPresenter()).requestRemoveMember(member);
                            }

                            return true;
                        }

                    }, false);
        }
    }

    /**
     * Skips dismissing while the dialog's activity is finishing. The dialog's context is cast to
     * ContextWrapper to reach that activity.
     */
    void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (baseContext instanceof Activity) {
                if (!((Activity) baseContext).isFinishing()) {
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * The weak reference lets a destroyed fragment be collected even while messages for it are
     * still queued.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<ConferenceFragment> activityRef;

        MessageHandler(ConferenceFragment conferenceFragment) {
            activityRef = new WeakReference<>(conferenceFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ConferenceFragment theActivity = activityRef.get();
            if (theActivity != null) {
                switch (msg.what) {
                // Message 36886 only redraws the grid; all other messages are ignored.
                case 36886:
                    theActivity.refreshAdapter();
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Contact-photo lookups are paused while the grid is being dragged or flung, then resumed
        // on idle, and the grid is rebound so cells scrolled in during the pause get their photos.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int newState) {
                final ContactInfoCache contactInfoCache = InCallPresenter.getInstance().getContactInfoCache();
                switch (newState) {
                    case SCROLL_STATE_IDLE:
                        contactInfoCache.resume();
                        adapter.refresh();
                        break;

                    case SCROLL_STATE_TOUCH_SCROLL:
                    case SCROLL_STATE_FLING:
                        contactInfoCache.pause();
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {

            }
        });
    }

    /**
     * INVISIBLE hides the grid but keeps its layout space, unlike GONE.
     */
    public void setVisible(boolean visible) {
        View v = getView();
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void setMemberList(final List<ConferenceMember> members) {
        // A null list is ignored and the grid keeps its previous contents.
        if (members != null) {
            // The local user is inserted into the caller's own list when the first entry has a
            // different imid. An empty list gets no insert, but sortMembers still puts the local
            // user first.
            if (members.size() > 0 && members.get(0).imid != selfMember.imid) {
                members.add(0, selfMember);
            }

            final List<ConferenceMember> sortedMembers = sortMembers(members);
            // Sorting and counting happen on the calling thread; only the view updates are posted
            // to the UI thread.
            final int speaking = countSpeaking(sortedMembers);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        memberCountView.setText(speaking + "/" + sortedMembers.size());
                        final Context context = getContext();
                        // sortMembers always includes the local user, so the size is at least 1.
                        // Example: 2 members give 2 columns and 83dp side padding; 5 members give
                        // 3 columns and 33dp padding.
                        if (sortedMembers.size() < 3) {
                            gridView.setNumColumns(sortedMembers.size());
                            if (context != null) {
                                gridView.setPadding(CommonUtils.dip2px(context, 83), 0,
                                        CommonUtils.dip2px(context, 83), 0);
                            }
                        } else {
                            gridView.setNumColumns(3);
                            if (context != null) {
                                gridView.setPadding(CommonUtils.dip2px(context, 33), 0,
                                        CommonUtils.dip2px(context, 33), 0);
                            }
                        }

                        adapter.setMembers(sortedMembers);
                        adapter.notifyDataSetChanged();
                        // Any open action dialog refers to the old list, so it is closed after
                        // every redraw.
                        dismissDialog(dialog);
                    }

                });
            }
        }
    }

    @Override
    public void showEmptyState() {
        LogUtil.voip("ConferenceFragment", "setOnlySelfHint");
        emptyView.setText(getResources().getString(R.string.voice_outgoing_call_waiting_join_multi));
    }

    @Override
    public void showConferenceId(final long imid) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<ConferenceMember> members = adapter.members;
                    for (ConferenceMember m : members) {
                        if (m.imid == imid) {
                            if(m.getStatus() == 1){
                                m.setStatus(10001);
                            }else if(m.getStatus() == 100) {
                                m.setStatus(10001);
                            }else if(m.getStatus() == 2) {
                                m.setStatus(10001);
                            }
                        }
                    }

                    adapter.setMembers(sortMembers(members));
                    adapter.notifyDataSetChanged();
                    dismissDialog(dialog);
                }
            });
        }
    }

    @Override
    public void onCallUpdated() {
        refreshAdapter();
    }

    @Override
    public void setMute(@ConferenceMember.MuteType int mute) {
        if (selfMember != null) {
            selfMember.setMute(mute);
            refreshAdapter();
        }
    }

    @Override
    public void showActiveCall(ConferenceCall call) {
        // Announces the mute resource aloud when the local user's mute value is 1 at the moment
        // the call becomes active.
        if(selfMember.getMute() == 1){
            VoiceUtils.speakResource(R.string.manage_mute);
        }
    }

    /**
     * Counts status-4 members. This always includes the local user, whose status is set to 4 in
     * initSelfMember.
     */
    private int countSpeaking(List<ConferenceMember> sortedMembers) {
        int count = 0;
        for (ConferenceMember m : sortedMembers) {
            if (m.getStatus() == 4) {
                count++;
            }
        }

        return count;
    }

    // 自己排第一，其余按状态分组排序
    List<ConferenceMember> sortMembers(List<ConferenceMember> members) {

        // The map records which imids are already placed, so each imid appears once. The order is:
        // the local user, status 4, the status-1 members accepted by addCallingMembers, statuses
        // 3, 6, 100 and 2, then everyone left.
        List<ConferenceMember> sortedMembers = new ArrayList<>();
        LongSparseArray<Boolean> map = new LongSparseArray<>();

        sortedMembers.add(selfMember);
        map.put(selfMember.imid, true);
        addMembersOfType(members, sortedMembers, map, 4);
        addCallingMembers(members, sortedMembers, map);
        // addMembersOfType skips type 1, so this call adds nothing; status-1 members are placed
        // only by addCallingMembers or by the final loop.
        addMembersOfType(members, sortedMembers, map, 1);
        addMembersOfType(members, sortedMembers, map, 3);
        addMembersOfType(members, sortedMembers, map, 6);
        addMembersOfType(members, sortedMembers, map, 100);
        addMembersOfType(members, sortedMembers, map, 2);

        // Catches members with any other status, and status-1 members whose state is 1 or 2.
        // Members marked "transfer_inviter" are never added here. Example: an unplaced
        // status-10001 member ends up after every grouped member.
        for (ConferenceMember m : members) {
            if (m.manage != null && m.manage.equals("transfer_inviter")) {
                continue;
            }
            if (map.get(m.imid) == null || map.get(m.imid) == false) {
                sortedMembers.add(m);
                map.put(m.imid, true);
            }
        }

        return sortedMembers;
    }

    /**
     * Adds, in list order, the not-yet-placed members with the given status. "transfer_inviter"
     * members are dropped unless the status is 4.
     */
    private void addMembersOfType(List<ConferenceMember> members,
                                  List<ConferenceMember> sortedMembers, LongSparseArray<Boolean> map, int type) {
        for (ConferenceMember m : members) {
            if(m.getStatus() == type && type != 1) {
                if(map.get(m.imid) == null || map.get(m.imid) != true) {
                    if (type != 4 &&
                            m.manage != null && m.manage.equals("transfer_inviter")) {
                        continue;
                    }
                    sortedMembers.add(m);
                    map.put(m.imid, true);
                }
            }
        }
    }

    /**
     * Places status-1 members whose state is neither 1 nor 2 and who are not "transfer_inviter";
     * the rest fall through to the final loop of sortMembers.
     */
    private void addCallingMembers(List<ConferenceMember> members,
                                   List<ConferenceMember> sortedMembers, LongSparseArray<Boolean> map) {
        for (ConferenceMember m : members) {
            if (m.getStatus() == 1) {
                if (map.get(m.imid) == null || map.get(m.imid) != true) {
                    if (m.getState() != 1
                            && m.getState() != 2
                            && (m.manage == null || !m.manage.equals("transfer_inviter"))) {
                        sortedMembers.add(m);
                        map.put(m.imid, true);
                    }
                }
            }
        }
    }

    /**
     * The adapter is created in onCreate, so this does nothing if a handler or presenter message
     * arrives before that.
     */
    void refreshAdapter() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one grid cell's subviews. boundMember is the member the cell was last bound to, and
     * it is used to detect recycled cells.
     */
    final static class ViewHolder {
        TextView displayName;
        CircleImageView header;
        TextView strangerPhoneText;
        ImageView addingStatusIcon;
        ImageView recallStatusIcon;
        ImageView muteIcon;
        ImageView speakingIcon;
        View statusCover;
        TextView statusText;
        ConferenceMember boundMember;
    }

    /**
     * 电话陌生人绑定视图
     */
    void bindMemberView(Contact info, final String phone, ViewHolder holder) {
        // With a contact, the avatar colour depends on whether the type is 2, and the name falls
        // back to the first cellphone when empty. The second setText replaces the first, and the
        // tail text is built from the same value.
        if(info != null){
            if (info.getType() == 2) {
                holder.header.setImageResource(R.color.record_call_2);
            } else {
                holder.header.setImageResource(R.color.record_call_9);
            }
            holder.displayName.setText(info.getName());
            holder.displayName.setText(StringUtil.isNotEmpty(info.getName()) ? info.getName() : info.getCellphone()[0]);
            holder.strangerPhoneText.setText(DisplayNameSuffix.tailOf(
                    StringUtil.isNotEmpty(info.getName()) ? info.getName() : info.getCellphone()[0]));
            holder.strangerPhoneText.setVisibility(View.VISIBLE);
        }else{
            // Example: "5551234" shows "1234" below the avatar. A number shorter than four digits
            // is shown whole, and a null number leaves that text as it was.
            if(phone != null) {
                String lastFourNumber = (phone.length() >= 4) ? phone.substring(phone.length() - 4) : phone;
                holder.strangerPhoneText.setText(lastFourNumber);
                holder.strangerPhoneText.setVisibility(View.VISIBLE);
            }
            holder.header.setImageResource(R.color.call_stranger_head);
            holder.displayName.setText(phone);
        }
    }

    /**
     * Inner class, so it reads selfMember and account from the fragment and calls its getString
     * and bindMemberView.
     */
    private class MemberAdapter extends BaseAdapter {
        List<ConferenceMember> members = new ArrayList<ConferenceMember>();
        private final Context mContext;

        MemberAdapter(Context context) {
            mContext = context;
        }

        /**
         * Replaces the reference rather than copying. showConferenceId reads this same list back
         * and edits its members in place.
         */
        void setMembers(List<ConferenceMember> members) {
            this.members = members;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end instead of throwing; getView and the click handler both
            // check for that.
            return position < members.size() ? members.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids do not follow a member when the list is
            // re-sorted.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            final ConferenceMember member = (ConferenceMember) getItem(position);
            // Only a freshly inflated cell starts its speaking and adding animations, and they
            // keep running while the cell is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.voice_conf_grid_view_item, null);
                holder.header = (CircleImageView) view.findViewById(R.id.header);
                holder.addingStatusIcon = (ImageView) view.findViewById(R.id.header_adding_status);
                holder.recallStatusIcon = (ImageView) view.findViewById(R.id.header_recall_status);
                holder.muteIcon = (ImageView) view.findViewById(R.id.header_mute);
                holder.displayName = (TextView) view.findViewById(R.id.displayName);
                holder.strangerPhoneText = (TextView) view.findViewById(R.id.stranger_phone_num);
                holder.speakingIcon = (ImageView) view.findViewById(R.id.layout_speakering);
                holder.statusCover = view.findViewById(R.id.header_status_cover);
                holder.statusText = (TextView) view.findViewById(R.id.header_status_cover_text);
                ((AnimationDrawable) holder.speakingIcon.getDrawable()).start();
                ((AnimationDrawable) holder.addingStatusIcon.getDrawable()).start();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A recycled view without a ViewHolder tag, or a position past the end, is returned
            // without binding.
            if(holder == null || member == null){
                return view;
            }
            // Stores the previous member before overwriting it, so the phone branch can tell a
            // plain refresh from a recycled cell.
            final ConferenceMember shownMember = holder.boundMember;
            holder.boundMember = member;

            // The local user shows the "me" label and the account's avatar rather than a contact
            // lookup.
            if (member.imid == selfMember.imid) {
                holder.displayName.setText(getString(R.string.multi_conf_me));
                ImageLoader2.getInstance().loadImage(account.head,
                        R.drawable.default_headicon_online, holder.header, selfMember.imid, true, "ConferenceFragment");
                holder.strangerPhoneText.setVisibility(View.INVISIBLE);
            } else if(member.isPhoneMember()) {
                final String phoneNumber = member.phoneNumber;
                // 拨入陌生人需要先查处名字和头像才显示
                final ViewHolder holderCopy = holder;
                // Reset only when the holder showed someone else, so a refresh of the same member
                // keeps the looked-up name instead of flashing the number.
                if (shownMember == null || !phoneNumber.equals(shownMember.phoneNumber)) {
                    bindMemberView(null, phoneNumber, holder);
                }
                // The contact lookup runs on the pool and binds on the UI thread. It is skipped if
                // the fragment has been detached by then, or if the holder now shows another member.
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        final Contact info = PhoneContactLogic.getInstance().findContactWithFallback(member.phoneNumber);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (holderCopy.boundMember == member) {
                                        bindMemberView(info, phoneNumber, holderCopy);
                                    }
                                }
                            });
                        }
                    }
                });
            }else {
                // Other members use their display name, and their photo is loaded through the
                // shared contact cache that the scroll listener pauses.
                holder.displayName.setText(member.getDisplayName());
                final ContactInfoCache contactInfoCache = InCallPresenter.getInstance().getContactInfoCache();
                contactInfoCache.findContactPhoto(member.imid, holder.header);
                holder.strangerPhoneText.setVisibility(View.INVISIBLE);
            }

            // Sets the cover, its text and the adding spinner per status. A status not listed here
            // leaves them as they were.
            switch (member.getStatus()) {
            case 0:
            case 100:
                holder.statusCover.setVisibility(View.VISIBLE);
                holder.statusText.setText(getString(R.string.multi_conf_header_status_offline));
                holder.addingStatusIcon.setVisibility(View.GONE);
                break;
            case 3:
                holder.statusCover.setVisibility(View.VISIBLE);
                String text = null;
                // Reject reason 13 shows the cover with empty text; unlisted reasons use the
                // generic rejected text.
                switch(member.getRejectReason()){
                case 2:
                    text = getString(R.string.multi_conf_header_status_rejected_busy_pstn);
                    break;
                case 4:
                    text = getString(R.string.multi_conf_header_status_rejected_timeout);
                    break;
                case 13:
                    text = "";
                    break;

                    default:
                        text = getString(R.string.multi_conf_header_status_rejected);
                        break;
                }

                holder.statusText.setText(text);
                holder.addingStatusIcon.setVisibility(View.GONE);
                break;

            case 1:
                // A status-1 member with state 1 or 2 is shown as offline, and state 4 as busy.
                // Any other state shows the cover with the adding spinner.
                switch(member.getState()) {
                case 1:
                case 2:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusText.setText(getString(R.string.multi_conf_header_status_offline));
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.multi_conf_header_status_rejected_busy_pstn);
                    holder.addingStatusIcon.setVisibility(View.GONE);
                    break;
                default:
                    holder.statusCover.setVisibility(View.VISIBLE);
                    holder.statusText.setText("");
                    holder.addingStatusIcon.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 4:
                holder.statusText.setText("");
                holder.statusCover.setVisibility(View.GONE);
                holder.addingStatusIcon.setVisibility(View.GONE);
                break;

            case 6:
                holder.statusCover.setVisibility(View.VISIBLE);
                holder.statusText.setText(getString(R.string.multi_conf_header_status_leaved));
                holder.addingStatusIcon.setVisibility(View.GONE);
                break;

            case 1000:
            case 10001:
                holder.statusCover.setVisibility(View.VISIBLE);
                holder.statusText.setText(getString(R.string.multi_conf_header_status_rejected_timeout));
                holder.addingStatusIcon.setVisibility(View.GONE);
                break;
            }

            // A muted member with status 4 gets the mute icon and the cover, which replaces
            // whatever the status switch set for the spinner. Otherwise the speaking icon follows
            // member.speaking.
            holder.recallStatusIcon.setVisibility(View.INVISIBLE);
            if (!(member.isMuted() && member.getStatus() == 4)) {
                holder.muteIcon.setVisibility(View.GONE);
                if(member.speaking){
                    holder.speakingIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.speakingIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.addingStatusIcon.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.VISIBLE);
                holder.speakingIcon.setVisibility(View.INVISIBLE);
                holder.statusCover.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Called when scrolling stops; it rebinds the visible cells so lookups skipped during the
         * scroll are retried.
         */
        void refresh() {
            notifyDataSetChanged();
        }
    }

}
