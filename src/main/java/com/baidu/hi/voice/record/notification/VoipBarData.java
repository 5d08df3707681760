/*
 * Holds the conferences the yellow bar should announce and turns them into the bar's text. The
 * constructor filters and trims the incoming list, then keeps its own copy. VoipBarPresenter reads
 * and edits that copy through getConferences while it builds pages or drops ended meetings, and
 * looks conferences up through findConference.
 */
package com.baidu.hi.voice.record.notification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallInteractor;
import com.baidu.hi.voice.presenter.InCallPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * 小黄条事件  的简单封装
 */
class VoipBarData {
    /**
     * Owned copy made in the constructor. getConferences hands out this same list, and
     * VoipBarPresenter locks on it while iterating or removing entries.
     */
    @NonNull
    private final List<ConferenceInfo> conferences;

    /**
     * Edits the caller's list in place before copying it. During a call, entries matching its cid
     * and type are dropped, and so is every DOUBLE conference. Walking from the end keeps
     * remove(i) from skipping the next element. With no current call nothing is filtered.
     */
    VoipBarData(List<ConferenceInfo> conferences) {
        //移除当前通话对应的会议以及双人会议
        ConferenceCall current = InCallPresenter.getInstance().getCurrentCall();
        if (current != null) {
            for (int i = conferences.size() - 1; i >= 0; i--) {
                ConferenceInfo conference = conferences.get(i);
                if ((conference.cid == current.getCid() && conference.confType == current.getConfType())
                        || conference.confType == ConferenceCall.CallType.DOUBLE) {
                    conferences.remove(i);
                }
            }
        }
        // 小黄条最多支持 显示10路事件
        if (conferences.size() > 10) {
            // Truncates the caller's list in place: with 13 entries, indices 10–12 are cleared and
            // 10 remain, which is also the size the presenter checks afterwards.
            conferences.subList(10, conferences.size()).clear();
        }
        this.conferences = new ArrayList<>(conferences);
    }
    /**
     * 小黄条展示文本处理
     */
    public String getBarText() {
        // One conference chooses between naming the initiator (style1) and the generic text
        // (style2); two or more give style3 with the count; an empty list falls through to the
        // literal "unknown".
        if (conferences.size() == 1) {
            ConferenceInfo firstCon = getFirstConference();
            if (firstCon != null) {
                //会议发起人是自己
                if (firstCon.member.imid == AccountUtil.getInstance().getImid()) {
                    return HiApplication.context.getString(R.string.voip_notifiation_bar_style2);
                }
                //自己在成员中的状态为1时 显示发起人名称
                for (ConferenceMember member : firstCon.members) {
                    if (member.imid == AccountUtil.getInstance().getImid()) {
                        // State 1 on the own entry picks the initiator-name text. Any other state
                        // on the own entry stops the search, and the rejected-cid check decides.
                        if (member.getState() == 1) {
                            return HiApplication.context.getString(R.string.voip_notifiation_bar_style1, firstCon.member.getDisplayName());
                        }
                        break;
                    }
                }
                //被我拒绝过的会议 显示发起人名称
                return CallInteractor.rejectedCids.contains(firstCon.cid) ? HiApplication.context.getString(R.string.voip_notifiation_bar_style1, firstCon.member.getDisplayName()) : HiApplication.context.getString(R.string.voip_notifiation_bar_style2);
            }
        } else if (conferences.size() > 1) {
            return HiApplication.context.getString(R.string.voip_notifiation_bar_style3, conferences.size());
        }
        return "unknown";
    }

    @NonNull
    public List<ConferenceInfo> getConferences() {
        return conferences;
    }

    @Nullable
    private ConferenceInfo getFirstConference() {
        return conferences.isEmpty() ? null : conferences.get(0);
    }

    //按cid查找会议
    @Nullable
    public ConferenceInfo findConference(long cid) {
        // Linear scan that returns the first match on cid alone, ignoring confType.
        for (ConferenceInfo conference : conferences) {
            if (conference.cid == cid) {
                return conference;
            }
        }
        return null;
    }
}
