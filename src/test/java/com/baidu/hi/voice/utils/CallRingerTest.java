/*
 * Verifies that CallRinger's failed and ringback tones are loaded from the app's raw sounds. The
 * shadow's create listener collects each MediaPlayer in creation order, so index 0 belongs to the
 * failed tone and index 1 to the ringback.
 */
package com.baidu.hi.voice.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRingerTest {

    /** The tones that the ringer plays by their resource ids are the app's own sounds. */
    @Test
    public void theRingerPlaysTheAppsSounds() {
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Gives every data source empty media info, since the shadow player does not accept a
        // source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        new CallRinger(app).playFailedTone(false);
        new CallRinger(app).playRingbackTone(false);

        assertEquals(2, players.size());
        assertEquals("raw/voip_failed", soundOf(app, players.get(0).getSourceUri()));
        assertEquals("raw/voip_ringback", soundOf(app, players.get(1).getSourceUri()));
    }

    /**
     * The source URI ends in the numeric resource id, which is resolved to its type and entry
     * name, for example "raw/voip_failed", so the test does not depend on generated id values.
     */
    private static String soundOf(Application app, Uri uri) {
        int id = Integer.parseInt(uri.getLastPathSegment());
        return app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id);
    }
}
