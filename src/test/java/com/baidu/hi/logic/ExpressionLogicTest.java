/*
 * Passes parseEmotionsFromMsgBody a body holding one cface element and expects exactly one
 * CustomEmotion back, named from its n attribute and carrying its md5 attribute unchanged.
 */
package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;

import com.baidu.hi.entity.CustomEmotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Saving a sticker from a chat reads the sticker out of the message's body.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionLogicTest {

    @Test
    public void theStickerOfAChatMessageIsReadFromItsBody() {
        List<CustomEmotion> emotions = ExpressionLogic.getInstance().parseEmotionsFromMsgBody(
                "<msg><cface n=\"smile\" t=\"gif\" md5=\"0cc175b9c0f1b6a831c399e269772661\" o=\"0\" /></msg>");

        assertEquals(1, emotions.size());
        assertEquals("smile", emotions.get(0).getName());
        assertEquals("0cc175b9c0f1b6a831c399e269772661", emotions.get(0).getMd5());
    }
}
