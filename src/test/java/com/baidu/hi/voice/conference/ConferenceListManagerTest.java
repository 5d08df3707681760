/*
 * Checks that the conference list manager matches a call placed by imid only against a two-party
 * conference that has that imid among its members. A helper builds a DOUBLE conference holding the
 * signed-in user and one peer. The test then makes that conference the whole list and queries it
 * with two different call targets.
 */
package com.baidu.hi.voice.conference;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.request.CallParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConferenceListManagerTest {

    /**
     * Builds a DOUBLE-type conference whose member list has exactly two entries, self first and
     * then other, each set only by imid.
     */
    private static ConferenceInfo doubleConference(long self, long other) {
        ConferenceInfo info = new ConferenceInfo();
        info.confType = ConferenceCall.CallType.DOUBLE;
        ConferenceMember me = new ConferenceMember();
        me.imid = self;
        ConferenceMember peer = new ConferenceMember();
        peer.imid = other;
        info.members.add(me);
        info.members.add(peer);
        return info;
    }

    /** A call to a contact by imid skips a two-party conference with someone else and finds its own. */
    @Test
    public void anImidCallSkipsAConferenceWithAnotherMember() {
        long self = AccountUtil.getInstance().getImid();
        ConferenceListManager manager = new ConferenceListManager();
        ConferenceInfo withOther = doubleConference(self, self + 1000L);
        manager.setConferenceList(Collections.singletonList(withOther));

        // The peer is self + 1000, so a call to self + 2000 must find nothing, while a call to
        // self + 1000 must return the very same instance that was installed.
        assertNull(manager.findActiveConference(new CallParams(self + 2000L)));
        assertSame(withOther, manager.findActiveConference(new CallParams(self + 1000L)));
    }
}
