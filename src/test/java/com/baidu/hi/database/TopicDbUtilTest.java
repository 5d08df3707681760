/*
 * Checks that storing a topic again through insertTopic keeps the member-count time set earlier by
 * updateMemberNum, reading it back through getUnvalidatedWithMemberTimestamp.
 */
package com.baidu.hi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baidu.hi.entity.Topic;
import com.baidu.hi.entity.TopicCount;
import com.baidu.hi.logic.TopicLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicDbUtilTest {

    @Before
    public void signIn() {
        SignedInUser.signIn(3104L);
    }

    /**
     * A topic's member-count time stays stored after its member time changes and the topic is
     * stored again with a new owner, as a transfer notice stores it.
     */
    @Test
    public void aTopicStoredAgainKeepsItsMemberCountTime() {
        Topic topic = new Topic();
        topic.tid = 990001L;
        topic.name = "standup";
        TopicDbUtil.getInstance().insertValue(topic);
        // 1234 is the value the loop below expects back in replyCount after the second update
        // (1300, last flag true) and the re-store with a new owner.
        TopicDbUtil.getInstance().updateMemberNum(990001L, 1234, 6, false, false);
        TopicDbUtil.getInstance().updateMemberNum(990001L, 1300, 6, false, true);

        Topic cached = TopicLogic.getInstance().getTopicFromDb(990001L);
        cached.ownerId = 3105L;
        TopicDbUtil.getInstance().insertTopic(cached, cached.tid);

        // Scans every returned count for this topic id; the return inside the loop skips the fail,
        // which is reached only if no row carries 990001.
        for (TopicCount count : TopicDbUtil.getInstance().getUnvalidatedWithMemberTimestamp()) {
            if (count.topicId == 990001L) {
                assertEquals(1234, count.replyCount);
                return;
            }
        }
        fail("topic not stored");
    }
}
