/*
 * Keeps a list of ConferenceInfo entries and answers lookups over it relative to the current
 * account, whose imid is read from AccountUtil on each comparison. setConferenceList must be
 * called before any find method, since each of them iterates conferenceList directly and a null
 * list would throw. The lookups find a one-to-one call by contact, a multi-party call by topic and
 * exact target set, a call where the account's status is 4, or a call by room key. Two helpers
 * read the account's own plat or status inside a given call.
 */
package com.baidu.hi.voice.conference;

import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.request.ContactItem;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceListManager extends ConferenceBaseState {

    private boolean selfHosted;
    private List<ConferenceInfo> conferenceList;

    public ConferenceListManager() {
    }

    public boolean isSelfHosted() {
        return selfHosted;
    }

    public void setSelfHosted(boolean selfHosted) {
        this.selfHosted = selfHosted;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * are seen by the lookups.
     */
    public void setConferenceList(List<ConferenceInfo> data) {
        conferenceList = data;
    }

    /**
     * 判断一对一会议是否已经激活
     */
    public ConferenceInfo findActiveConference(CallParams query) {
        // Returns the first DOUBLE conference with exactly two members where the current account
        // is one member and the other matches the query. Returns null if none matches. The phone
        // checks run only when the query has a phone, so an imid-only query matches by imid alone.
        ConferenceInfo res = null;
        // Entries are scanned in list order and the first match wins; an empty list yields null.
        for (ConferenceInfo info : conferenceList) {
            // Only DOUBLE entries with exactly two members are considered; a DOUBLE entry with any
            // other member count is skipped.
            if (info.confType == ConferenceCall.CallType.DOUBLE
                    && info.members.size() == 2) {
                final ConferenceMember member0 = info.members.get(0);
                final ConferenceMember member1 = info.members.get(1);
                // receiver is expected to be the current account, sender the other side
                ConferenceMember sender, receiver;
                // If member1 is not the account, member1 is taken as the other side; otherwise
                // member0 is. When neither member is the account, the receiver check below fails
                // and the entry is skipped.
                if (member1.imid != AccountUtil.getInstance().getImid()) {
                    sender = member1;
                    receiver = member0;
                } else {
                    sender = member0;
                    receiver = member1;
                }
                // Three ways to match the other side: by imid when it is not a phone member, by
                // phoneNumber when both it and the query are phone-based, or by mobile whenever the
                // query has a phone.
                if (receiver.imid == AccountUtil.getInstance().getImid()
                        && ((!sender.isPhoneMember() && sender.imid == query.getImid())
                        || (sender.isPhoneMember() && query.hasPhones()
                        && query.getContact().getPhone().equals(sender.phoneNumber))
                        || (query.hasPhones()
                        && query.getContact().getPhone().equals(sender.mobile)))) {
                    res = info;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Finds the multi-party conference whose members, apart from the current account,
     * are exactly the targets of the query.
     */
    public ConferenceInfo findConferenceByQuery(ConferenceQuery query) {
        ConferenceInfo result = null;
        for (ConferenceInfo info : conferenceList) {
            if (info.confType == ConferenceCall.CallType.MULTI
                    && info.id == query.getTopicId()) {
                List<ConferenceMember> members = info.members;
                int targeSize;
                // Counts every imid and phone target; for example 2 imids and 1 phone give 3, so
                // only a conference with exactly 4 members passes, the extra one being the account
                // itself.
                int localTargetSize = (query.hasImids() ? query.getImids().size() : 0) +
                        (query.hasPhones() ? query.getPhones().size() : 0);
                // -1 marks a size mismatch, and such an entry is skipped before any member is
                // compared.
                targeSize = members.size() == localTargetSize + 1 ? localTargetSize : -1;
                if (targeSize == -1) continue;
                int index = 0;
                for (; index < members.size(); index++) {
                    ConferenceMember one = members.get(index);
                    // The account's own entry is skipped without matching, which is why the member
                    // count must exceed the target count by one.
                    if (one.imid ==
                            AccountUtil.getInstance().getImid()) continue;
                    boolean flag = false;
                    // A phone member matches by phoneNumber or mobile only when the query has
                    // phones; a non-phone member, or a phone member when the query has no phones,
                    // falls through to the imid check.
                    if (one.isPhoneMember() && query.hasPhones()) {
                        for (ContactItem contact : query.getPhones()) {
                            // Null contacts and contacts with an empty phone never match, so they
                            // cannot pair with a member whose numbers are empty.
                            if (contact != null &&
                                    !TextUtils.isEmpty(contact.getPhone()) &&
                                    (contact.getPhone().equals(one.phoneNumber) ||
                                            contact.getPhone().equals(one.mobile))) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (query.hasImids()) {
                        for (Long imid : query.getImids()) {
                            if (imid == one.imid) {
                                flag = true;
                                break;
                            }
                        }
                    }
                    // The first member that matches no target ends the scan, leaving index below
                    // members.size().
                    if (!flag) {
                        break;
                    }
                }
                // index reaches members.size() only when every member other than the account
                // matched some target.
                if (index == members.size()) {
                    result = info;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first ACTIVE or INCOMING conference, in list order, where the account's member
     * entry has status 4, or null; the labeled break leaves both loops at once.
     */
    public ConferenceInfo findSharingConference() {
        ConferenceInfo conferenceInfo = null;
        search_conference:
        for (ConferenceInfo info : conferenceList) {
            if (info.state == ConferenceCall.CallState.ACTIVE
                    || info.state == ConferenceCall.CallState.INCOMING) {
                for (ConferenceMember member : info.members) {
                    if (member.imid == AccountUtil.getInstance().getImid()
                            && member.getStatus() == 4) {
                        conferenceInfo = info;
                        break search_conference;
                    }
                }
            }
        }
        return conferenceInfo;
    }

    /**
     * Returns the plat of the first member entry with the account's imid, or an empty string when
     * the account is not among the members.
     */
    public String getPlatOf(ConferenceInfo info) {
        String plat = "";
        for (ConferenceMember one : info.members) {
            if (one.imid == AccountUtil.getInstance().getImid()) {
                plat = one.plat;
                break;
            }
        }
        return plat;
    }

    /**
     * Returns the status of the account's first member entry; when the account is not a member the
     * default of 1 is returned.
     */
    public int getRoleOf(ConferenceInfo info) {
        int role = 1;
        for (ConferenceMember one : info.members) {
            if (one.imid == AccountUtil.getInstance().getImid() &&
                    one.imid == AccountUtil.getInstance().getImid()) {
                role = one.getStatus();
                break;
            }
        }
        return role;
    }

    /**
     * Returns the first entry whose roomKey equals sid, or null. equals is called on roomKey, so
     * every scanned entry needs a non-null roomKey, while a null sid simply matches nothing.
     */
    public ConferenceInfo findConferenceBySid(String sid) {
        ConferenceInfo result = null;
        for (ConferenceInfo conferenceInfo : conferenceList) {
            if (conferenceInfo.roomKey.equals(sid)) {
                result = conferenceInfo;
                break;
            }
        }
        return result;
    }
}
