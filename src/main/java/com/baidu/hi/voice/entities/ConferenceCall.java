/*
 * Holds the client-side state of one voice call, identified by its slot, and feeds call statistics
 * into a CallReport created with it. CallType, CallState and Direction are fixed sets of
 * constants, and each constant registers itself in a per-class list; CallState adds predicates
 * that group its states. setState drives the report, stamping the cid, the join and talk start
 * times and finally the duration as the state moves. Membership lives in a copy-on-write list that
 * addMember and addMembers merge into by imid and that replaceMembers swaps out whole. The
 * current, peer, remote and self members, the two-party versus multi-party type and the passive
 * flag together decide which member answers getPrimaryMember, getId, isOwner and the member
 * counts.
 */
package com.baidu.hi.voice.entities;

import android.support.annotation.NonNull;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.voice.utils.ContactInfoProvider;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConferenceCall {

    /**
     * Index of this call, passed in at construction; it is also the whole of what toString
     * returns.
     */
    private int slot;

    private String roomKey;

    private long id;
    /**
     * Conference id, 0 until setCid is called. setState copies it into the report on CONNECTED,
     * INCOMING and ACTIVE, so it must be set before those transitions to reach the report.
     */
    private long cid = 0;
    private CallType confType;
    private Direction direction;
    private int relayId = 0;
    private String callerId;
    private CallState state = CallState.INVALID;
    /**
     * Read back through getDisconnectReason only while the state is DISCONNECTED or IDLE; -1 until
     * set.
     */
    private int disconnectReason = -1;
    private int lastErrorCode = -1;
    private boolean recording = false;
    private boolean ended = false;//通话是否结束
    private boolean ready = false;//通话准备开始
    private final CallReport report;
    private ConferenceMember currentMember = null;
    private ConferenceMember peerMember = null;
    private ConferenceMember remoteMember = null;
    /**
     * Copy-on-write so readers can iterate while another thread adds members; replaceMembers
     * assigns a new list instead of mutating this one.
     */
    private List<ConferenceMember> members = new CopyOnWriteArrayList<>();
    private boolean passive;
    private ConferenceMember selfMember = null;
    private List<ConferenceMember> pendingMembers = null;
    /**
     * Public set that callers update directly; no method in this class reads it.
     */
    public final HashSet<Long> invitedIds = new HashSet<>();
    private int sessionCount = 0;
    private boolean active = true;
    private long timestamp;
    private long[] peerIds;
    private int mediaMode;
    private boolean visible = true;
    /**
     * Capability bits. setFlagBits keeps only the low two bits, so only the values 0 to 3 can ever
     * be stored.
     */
    private int flags;
    private int reconnectCount;
    private int mediaType;
    private long lastUpdateTime = 0;
    private boolean extraFlag;
    private int ringerType;
    private int addMemberState;
    private int addMemberError;
    private boolean locked;
    private int netState;
    /** elapsedRealtime when the call last became ACTIVE, 0 before */
    private long connectedTime;
    /**
     * Wall-clock creation time, unlike connectedTime, which uses the elapsed-realtime clock.
     */
    private final long startTimeStamp = System.currentTimeMillis();

    /**
     * Instantiates a new conference call.
     */
    public ConferenceCall(int slot) {
        this.slot = slot;
        report = new CallReport();
        // The report records whether notifications were enabled at the moment this object was
        // built; later changes are not tracked.
        boolean enabled = VoiceUtils.areNotificationsEnabled();
        report.setNotificationEnabled(enabled);
    }

    /**
     * Enum-like constant class: each private constructor call appends the instance to registry,
     * which fromValue then scans.
     */
    public static class CallType {
        private final int mIntValue;
        private final String label;

        @Override
        public String toString() {
            return label;
        }

        private static final Vector<CallType> registry = new Vector<CallType>();

        /**
         * Linear scan of the registered constants. An unknown value throws RuntimeException
         * instead of returning null: fromValue(2) gives DOUBLE_TO_MULTI, fromValue(3) throws.
         */
        public static CallType fromValue(int value) {

            for (int i = 0, size = registry.size(); i < size; ++i) {
                CallType item = registry.elementAt(i);
                if (item.mIntValue == value) {
                    return item;
                }
            }

            throw new RuntimeException("type not found [" + value + "]");
        }

        public final int value() {
            return mIntValue;
        }

        /**
         * Private, so the three constants below are the only instances and can be compared with
         * ==.
         */
        private CallType(int value, String name) {
            this.mIntValue = value;
            this.label = name;
            registry.add(this);
        }

        public static final CallType MULTI = new CallType(0, "Multi");
        public static final CallType DOUBLE = new CallType(1, "Double");
        public static final CallType DOUBLE_TO_MULTI = new CallType(2, "Double2Multi");
    }

    /**
     * Constant set of call states. Their numbers do not follow declaration order
     * (CONNECTING_FAILED_MEETING is 7), so compare instances rather than relying on order.
     */
    public static class CallState {
        private static final Vector<CallState> registry = new Vector<CallState>();

        private final int mIntValue;
        private final String label;

        @Override
        public String toString() {
            return label;
        }

        public final int value() {
            return mIntValue;
        }

        private CallState(int value, String name) {
            this.mIntValue = value;
            this.label = name;
            registry.add(this);
        }

        // 代表无效状态
        public static final CallState INVALID = new CallState(0, "Invalid");
        public static final CallState IDLE = new CallState(1, "Idel");
        public static final CallState CONNECTING = new CallState(2, "Connecting");
        public static final CallState CONNECTED = new CallState(3, "Connected");
        public static final CallState INCOMING = new CallState(4, "Incoming");
        public static final CallState JOINING = new CallState(5, "Joining");
        public static final CallState ACTIVE = new CallState(6, "Active");
        public static final CallState DISCONNECTED = new CallState(8, "Disconnected");
        public static final CallState REDIRECTING_PSTN = new CallState(9, "RedirectingPstn");
        public static final CallState REDIRECTED_PSTN = new CallState(10, "RedirectedPstn");
        public static final CallState NETWORK_PROBING = new CallState(11, "NetworkProbing");
        public static final CallState CONNECTING_FAILED_MEETING = new CallState(7, "ConnectingFailedMeeting");
        public static final CallState CANCELLED = new CallState(12, "Cancelled");

        /**
         * CONNECTING, CONNECTED, INCOMING, JOINING, ACTIVE and the two PSTN redirect states count
         * as in progress; INVALID, IDLE, DISCONNECTED, NETWORK_PROBING, CONNECTING_FAILED_MEETING
         * and CANCELLED do not.
         */
        public static boolean isInProgress(CallState state) {
            return state == CONNECTING || state == CONNECTED || state == REDIRECTING_PSTN || state == REDIRECTED_PSTN || state == INCOMING || state == JOINING || state == ACTIVE;
        }

        public static boolean isConnectedOrIncoming(CallState state) {
            return state == CONNECTED || state == INCOMING;
        }

        /**
         * The same set as isInProgress minus CONNECTING and JOINING.
         */
        public static boolean isLive(CallState state) {
            return state == CONNECTED || state == REDIRECTING_PSTN || state == REDIRECTED_PSTN || state == INCOMING || state == ACTIVE;
        }

        /**
         * Setup-side states: CONNECTING, CONNECTED and the PSTN redirects, but neither INCOMING
         * nor ACTIVE.
         */
        public static boolean isConnectingOrRedirected(CallState state) {
            return state == CONNECTING || state == CONNECTED || state == REDIRECTING_PSTN || state == REDIRECTED_PSTN;
        }

    }

    /**
     * Only two instances. Unlike CallType there is no lookup by value, so its registry is filled
     * but not read here.
     */
    public static class Direction {
        private final int mIntValue;
        private final String label;

        @Override
        public String toString() {
            return label;
        }

        private static final Vector<Direction> registry = new Vector<Direction>();

        private Direction(int value, String name) {
            this.mIntValue = value;
            this.label = name;
            registry.add(this);
        }

        public static final Direction INCOMING = new Direction(1, "Incoming");
        public static final Direction OUTGOING = new Direction(2, "Outgoing");
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public boolean isOwner() {
        return isOwnerInRoom();
    }

    public int getSlot() {
        return slot;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    /**
     * For a two-party call the result is getPrimaryMember().imid and the stored id is ignored, so
     * a primary member must exist by then.
     */
    public long getId() {
        if (getConfType() == CallType.DOUBLE) {
            return getPrimaryMember().imid;
        }
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean matchesCid(long cid) {
        if (cid == this.cid) {
            return true;
        }
        return false;
    }

    /**
     * DOUBLE is reported as 1 and MULTI as 2. DOUBLE_TO_MULTI or null still changes confType but
     * leaves the report's value as it was.
     */
    public void setConfType(CallType type) {
        confType = type;
        if (type == CallType.DOUBLE) {
            report.setConfType(1);
        } else if (type == CallType.MULTI) {
            report.setConfType(2);
        }
    }

    public CallType getConfType() {
        return confType;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public boolean isDoubleConf() {
        return (confType == CallType.DOUBLE);
    }

    /**
     * A two-party call is never passive, whatever setPassive stored.
     */
    private boolean isPassive() {
        return isDoubleConf() ? false : passive;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * Counts the members other than the local user (or, when the local user is not the
     * remote member, other than the remote member, plus the local user if absent).
     */
    public int countOtherMembers() {
        if (isDoubleConf() || getMembers().isEmpty()) {
            return 0;
        }
        int count = 0;
        // Example: when the local user is the remote member and the members have imids self, 5 and
        // 6, the result is 2.
        if (isSelfMember()) {
            for (ConferenceMember m : getMembers()) {
                if (m.imid != ContactInfoProvider.getInstance().getCurrentMember().imid) {
                    count++;
                }
            }
        } else {
            // Otherwise every member except the remote one counts, and the local user adds one if
            // not listed. Members 5 (remote) and 6 without self give 1 + 1 = 2; with no remote
            // member every listed member counts.
            boolean containsSelf = false;
            for (ConferenceMember m : getMembers()) {
                if (getRemoteMember() == null || m.imid != getRemoteMember().imid) {
                    count++;
                }
                if (m.imid == ContactInfoProvider.getInstance().getCurrentMember().imid) {
                    containsSelf = true;
                }
            }
            if (!containsSelf) {
                count++;
            }
        }
        return count;
    }

    public boolean isDoubleOrPassive() {
        return isDoubleConf() || isPassive();
    }

    public boolean areOthersInStatusThree() {
        return areOthersInStatus(3);
    }

    public boolean areOthersInStatusOne() {
        return areOthersInStatus(1);
    }

    /**
     * True if every call member except the local user has the given status;
     * false when there is nobody but the local user.
     */
    private boolean areOthersInStatus(int status) {
        // Goes through getCallMembers, so for a two-party call only the primary member is checked;
        // the local identity here comes from AccountUtil.
        List<ConferenceMember> callMembers = getCallMembers();
        if (callMembers == null || callMembers.size() == 0) {
            return false;
        }
        // A list holding only the local user counts as having nobody else.
        if (callMembers.size() == 1 && AccountUtil.getInstance().getImid() == callMembers.get(0).imid) {
            return false;
        }
        for (ConferenceMember m : callMembers) {
            if (AccountUtil.getInstance().getImid() != m.imid && m.getStatus() != status) {
                return false;
            }
        }
        return true;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;

        // The report's cid is refreshed on each of these transitions, so a cid set after the last
        // of them never reaches the report.
        if (state == CallState.CONNECTED || state == CallState.INCOMING
                || state == CallState.ACTIVE) {
            report.setCid(cid);
        }

        // Entering ACTIVE again restarts the join time, the talk start and connectedTime.
        if (state == CallState.ACTIVE) {
            report.setRid(relayId);
            report.setJoinTime(System.currentTimeMillis()); // 加入群组的时间
            report.setTalkStartTime(System.currentTimeMillis()); // 进入通话的时间
            connectedTime = android.os.SystemClock.elapsedRealtime();
        }

        if (state == CallState.DISCONNECTED) {
            // Duration is in whole seconds, truncated: a talk start of 1,000 ms and a disconnect
            // at 62,500 ms give 61. When the report's talk start is not positive, no duration is
            // written.
            if (report.getTalkStartTime() > 0) {
                long start = report.getTalkStartTime();
                long end = System.currentTimeMillis();
                int duration = (int) ((end - start) / 1000);
                report.setCallDuration(duration);
            }
        }
    }

    public int getDisconnectReason() {
        // The stored reason is exposed only after the call ended or went idle. In any other state
        // the result is 0, even if a reason was set.
        if (state == CallState.DISCONNECTED) {
            return disconnectReason;
        } else if (state == CallState.IDLE) {
            return disconnectReason;
        } else {
            return 0;
        }
    }

    public void setDisconnectReason(int disconnectReason) {
        this.disconnectReason = disconnectReason;
    }

    public void setLastErrorCode(int lastErrorCode) {
        this.lastErrorCode = lastErrorCode;
    }

    public ConferenceMember getCurrentMember() {
        // Passive calls ignore the stored currentMember: the remote member wins, with the self
        // member as fallback, and both may be null.
        return isPassive() ? (getRemoteMember() != null ? getRemoteMember() : getSelfMember()) : currentMember;
    }

    public void setCurrentMember(ConferenceMember currentMember) {
        this.currentMember = currentMember;
    }

    public ConferenceMember getPeerMember() {
        // For a passive call the peer is the first listed member whose imid differs from the local
        // user's. The stored peerMember is the fallback when the list is empty or holds only the
        // local user.
        if (isPassive()) {
            for (ConferenceMember member : getMembers()) {
                if (member.imid != ContactInfoProvider.getInstance().getCurrentMember().imid) {
                    return member;
                }
            }
            return peerMember;
        }
        return peerMember;
    }

    public void setPeerMember(ConferenceMember peerMember) {
        this.peerMember = peerMember;
    }

    public ConferenceMember getRemoteMember() {
        return remoteMember;
    }

    public void setRemoteMember(ConferenceMember remoteMember) {
        // Null is ignored, so once set, the remote member can be replaced but never cleared.
        if (remoteMember != null) {
            this.remoteMember = remoteMember;
        }
    }

    public ConferenceMember getSelfMember() {
        return selfMember;
    }

    public void setSelfMember(ConferenceMember selfMember) {
        this.selfMember = selfMember;
    }

    /**
     * Returns the current member for incoming calls, otherwise the peer member.
     */
    public synchronized ConferenceMember getPrimaryMember() {
        // For DOUBLE calls, getId, isOwnerInRoom and getCallMembers all go through this choice; a
        // null direction falls to getPeerMember.
        return getDirection() == Direction.INCOMING ? getCurrentMember() : getPeerMember();
    }

    /**
     * Add group members
     *
     * @param newMembers members to be added
     */
    public synchronized void addMembers(List<ConferenceMember> newMembers) {
        // Members whose imid is already present are merged, not added, so this path never adds a
        // second entry for an imid. A repeated imid inside newMembers merges into its first copy.
        for (ConferenceMember m : newMembers) {
            if (!mergeMember(m)) {
                members.add(m);
            }
        }
    }

    public synchronized void addMember(ConferenceMember member) {
        if (!mergeMember(member)) {
            members.add(member);
        }
    }

    /**
     * Matches by imid only. The existing entry keeps its identity and other fields and takes just
     * the new state and inviteType; false means nothing matched and the caller appends.
     */
    private boolean mergeMember(ConferenceMember newMember) {
        boolean merged = false;
        for (ConferenceMember m : members) {
            if (m.imid == newMember.imid) {
                merged = true;
                m.setState(newMember.getState());
                m.inviteType = newMember.inviteType;
                break;
            }
        }
        return merged;
    }

    public int countRingingMembers() {
        int count = 0;

        for (ConferenceMember m : members) {
            // Counts members whose status is 4.
            if (m.getStatus() == 4) {
                ++count;
            }
        }

        return count;
    }

    private boolean isOwnerInRoom() {
        boolean owner = false;
        if (isDoubleConf()) {
            // In a two-party call redirected to PSTN nobody is owner; otherwise the primary
            // member's own flag decides.
            if (getState() != CallState.REDIRECTED_PSTN) {
                owner = getPrimaryMember().isOwner();
            }
        } else {
            // Multi-party ownership is read from the room key: it must split on '-' into exactly
            // three parts, and the middle part, parsed as an integer, must be 0. "a-0-b" gives
            // true; "a-1-b" or "a-0" gives false; a non-numeric middle part throws
            // NumberFormatException.
            if (null != roomKey && roomKey.length() > 0) {
                String[] rooms = roomKey.split("-");
                if (rooms.length == 3) {
                    int isOwner = Integer.valueOf(rooms[1]);
                    owner = (0 == isOwner);
                }
            }
        }
        return owner;
    }

    public List<ConferenceMember> getCallMembers() {
        // Two-party calls get a new one-element list holding the primary member; multi-party calls
        // get the live member list itself.
        if (isDoubleConf()) {
            List<ConferenceMember> callMembers = new ArrayList<>();
            callMembers.add(getPrimaryMember());
            return callMembers;
        }
        return getMembers();
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    /**
     * Replace group membership
     *
     * @param newMembers new membership
     */
    public void replaceMembers(List<ConferenceMember> newMembers) {
        // Data held per member (direct-talk info, network type, delay, update time) is carried
        // from the old entry with the same imid, overwriting the new entry's values. New members
        // with no old match keep their own values.
        if (null != members && !members.isEmpty()) {
            for (ConferenceMember m : members) {
                for (ConferenceMember n : newMembers) {
                    if (n.imid == m.imid) {
                        n.directTalkInfo = m.directTalkInfo;//保留直接对讲成员信息
                        n.setNetworkType(m.getNetworkType());//保留成员网络类型
                        n.setNetworkDelay(m.getNetworkDelay());//保留网络延迟
                        n.setUpdateTime(m.getUpdateTime());
                        break;
                    }
                }
            }
        }
        // The new list is copied, so later changes the caller makes to newMembers do not
        // show up here.
        members = new CopyOnWriteArrayList<>(newMembers);
    }

    public List<ConferenceMember> getPendingMembers() {
        return pendingMembers;
    }

    public void setPendingMembers(List<ConferenceMember> pending) {
        this.pendingMembers = pending;
    }

    @NonNull
    public ConferenceMember extractMember(@NonNull ConferenceMember toFind,
                                          List<ConferenceMember> members) {
        // Works on a copy of the given list, which need not be this call's own. The first entry
        // with a matching imid is removed and the rest becomes the call's membership through
        // replaceMembers. Returns the removed entry, or toFind itself when no imid matched, in
        // which case the whole given list becomes the membership.
        List<ConferenceMember> tmp = new ArrayList<>(members);
        ConferenceMember member = toFind;
        for (Iterator<ConferenceMember> itr = tmp.iterator(); itr.hasNext(); ) {
            ConferenceMember m = itr.next();
            if (m.imid == toFind.imid) {
                member = m;
                tmp.remove(m);
                break;
            }
        }
        replaceMembers(tmp);
        return member;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private void setFlagBits(int flags) {
        // Masks to the low two bits: addFlags(6) on flags 1 stores (1 | 6) & 3 = 3.
        this.flags = 0x03 & flags;
    }

    public void setPeerIds(long[] peerIds) {
        this.peerIds = peerIds;
    }

    public void setMediaMode(int mediaMode) {
        this.mediaMode = mediaMode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean can(int what) {
        // True only when every bit of what is set: with flags 3, can(1) and can(3) are true and
        // can(4) is false; can(0) is always true.
        return what == (flags & what);
    }

    public void addFlags(int what) {
        setFlagBits(flags | what);
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isReady() {
        return ready;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public boolean isSelfMember() {
        // Two-party calls compare the current member's imid with the local user's. Multi-party
        // calls need a remote member equal to the local user, and a missing remote member gives
        // false.
        long im = ContactInfoProvider.getInstance().getCurrentMember().imid;
        if (isDoubleConf()) {
            return getCurrentMember().imid == im;
        } else {
            if (getRemoteMember() == null || getRemoteMember().imid != im)
                return false;
        }
        return true;
    }

    public int countParticipants() {
        // Starts at 1 for the local user, then adds each member who is someone else and not
        // invited as "transfer_invitee": members self, 5 and 6, where 6 is a transfer invitee,
        // give 2.
        int participants = 1;// 加上自己
        for (ConferenceMember m : members) {//不包括自己
            if (m.imid != AccountUtil.getInstance().getImid()) {
                if (m.inviteType == null || !m.inviteType.equals("transfer_invitee")) {
                    participants++;
                }
            }
        }
        return participants;
    }

    public ArrayList<ConferenceMember> getAudioMembers() {
        if (members == null) {
            return null;
        }
        // A new list of the members whose hasAudio is true; changing it does not touch the call.
        final ArrayList<ConferenceMember> audioMembers = new ArrayList<>();
        for (ConferenceMember m : members) {
            if (m.hasAudio()) {
                audioMembers.add(m);
            }
        }
        return audioMembers;
    }

    @Override
    public String toString() {
        // Only the slot, so two calls in the same slot print alike.
        return String.valueOf(getSlot());
    }

    public CallReport getReport() {
        return report;
    }

    public int getMediaMode() {
        return mediaMode;
    }

    public boolean isExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    /**
     * How the call rings (the ringer's mode), kept to stop the same ringtone later.
     */
    public int getRingerType() {
        return ringerType;
    }

    public void setRingerType(int ringerType) {
        this.ringerType = ringerType;
    }

    /**
     * 0 all invitations succeeded, 1 some, 2 none, 4 a member's client is too old.
     */
    public int getAddMemberState() {
        return addMemberState;
    }

    public void setAddMemberState(int addMemberState) {
        this.addMemberState = addMemberState;
    }

    public int getAddMemberError() {
        return addMemberError;
    }

    public void setAddMemberError(int addMemberError) {
        this.addMemberError = addMemberError;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getNetState() {
        return netState;
    }

    public void setNetState(int netState) {
        this.netState = netState;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    /**
     * The connecting hint shows while the call is still being set up.
     */
    public boolean needsConnectingHint() {
        // NETWORK_PROBING counts here although isInProgress excludes it.
        return state == CallState.CONNECTING || state == CallState.NETWORK_PROBING
                || state == CallState.CONNECTED;
    }

    /**
     * A call of a group or topic lets the member chooser search only that group.
     */
    public boolean isSearchRestricted() {
        // True for multi-party calls with a non-zero stored id; two-party calls are never
        // restricted, whatever id holds.
        return !isDoubleConf() && id != 0;
    }
}
