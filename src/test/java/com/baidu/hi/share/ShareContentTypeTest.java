package com.baidu.hi.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.entity.ShareMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareContentTypeTest {

    /** A shared text, music, video or app item is read back from its share XML as the same kind. */
    @Test
    public void aSharedItemIsReadBackAsTheKindItWasSentAs() {
        for (ContentType type : new ContentType[]{ContentType.TEXT, ContentType.MUSIC, ContentType.VIDEO, ContentType.APP}) {
            ShareMessage sent = new ShareMessage();
            sent.setContentType(type);
            assertEquals(type, ShareMessage.parseShareMsg(sent.toShareXml()).getContentType());
        }
    }

    /** With the corp's share white list as it was stored, a page on a listed host may be shared. */
    @Test
    public void aPageOnAStoredWhiteListedHostMayBeShared() {
        SignedInUser.signIn(6901L).setCorpId(1L);
        PreferenceUtil.putUserStringDirect("KEY_SHARE_WHITE_LIST", "[\"docs.example.com\"]");
        SocialShareFactory.whiteList = null;

        assertTrue(SocialShareFactory.isWXShareEnabled("https://docs.example.com/a"));
    }
}
