/*
 * Checks that queryProgress on a shared file card that is still processing marks the card failed
 * when the server answers code 200 with empty data, so no entry for task 41.
 */
package com.baidu.hi.eapp.logic;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.bos.FILE_STATUS;
import com.baidu.hi.utils.HostMappedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressTransactionTest {

    /** A progress answer that doesn't name the shared file's task ends the share as failed. */
    @Test
    public void anAnswerWithoutTheTaskFailsTheShare() throws Exception {
        SignedInUser.signIn(6901L);
        // Every request path gets the same JSON, whose data holds no task entries.
        HostMappedService server = new HostMappedService(path -> "{\"code\":200,\"data\":{}}");
        try {
            BoothCard card = new BoothCard();
            card.setTaskId("41");
            card.setAgentId(5L);
            card.setStatus(FILE_STATUS.PROCESSING);
            ChatInformation share = new ChatInformation();
            share.setDisplayMsgType(52);
            share.setLinkEntity(card);
            share.sharedKey = "41";

            EnterpriseCloudLogic.getInstance().queryProgress(share);
            // Polls for at most 250 rounds of 20 ms, about five seconds, idling the main looper
            // each round so an answer posted to the main thread can change the card's status.
            for (int i = 0; i < 250 && card.getStatus() == FILE_STATUS.PROCESSING; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(FILE_STATUS.FAILED, card.getStatus());
        } finally {
            server.stop();
        }
    }
}
